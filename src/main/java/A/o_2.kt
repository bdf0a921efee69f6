/*
 * Kind 1 appends h(c, b) to the observer list of b's registry d; other kinds do nothing.
 */
package A

import androidx.activity.F_2

// Runnables posted to the main thread; kind 1 registers the dispatcher's observer on the activity's lifecycle.
class o_2(val a: Int, val b: f.h, val c: F_2) : Runnable {
    override fun run() {
        when (a) {
            1 -> b.d.a(androidx.activity.h(c, b))
        }
    }
}
