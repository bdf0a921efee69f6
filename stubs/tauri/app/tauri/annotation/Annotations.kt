// Stand-in for Tauri's host API (app.tauri.annotation): the annotations the plugin is marked with.
package app.tauri.annotation

/** A plugin class that Tauri loads. */
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** A method that the WebView invokes as `plugin:<name>|<method>`. */
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** A class that a command's JSON arguments are parsed into. */
@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
