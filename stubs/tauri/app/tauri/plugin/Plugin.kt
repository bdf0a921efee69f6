// Stand-in for Tauri's host API (app.tauri.plugin): the plugin base class, one call and its JSON answer.
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/** Tauri constructs a plugin with the app's Activity, then calls load once, and onDestroy when the Activity is destroyed. */
abstract class Plugin(private val activity: Activity) {
    open fun load(webView: WebView) {}

    open fun onDestroy() {}
}

/** The JSON object a call resolves with. */
class JSObject : JSONObject()

/** One call from the WebView: its JSON args and the answer sent back to whoever made it. */
class Invoke(private val args: String, private val answer: (String) -> Unit) {
    fun <T> parseArgs(cls: Class<T>): T = ObjectMapper().readValue(args, cls)

    /**
     * Answers go to the given function as text; Tauri sends them to the WebView instead.
     */
    fun resolve(data: JSObject = JSObject()) = answer("resolve $data")

    fun reject(message: String) = answer("reject $message")
}
