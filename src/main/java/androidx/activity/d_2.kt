/*
 * Kinds other than 1 make run do nothing.
 */
package androidx.activity

// Runnables over an activity; kind 1 is the back-press fallback, the plain Activity.onBackPressed().
class d_2(val a: f.h, val b: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        when (b) {
            1 -> a.onBackPressed()
        }
    }
}
