/*
 * Acts as store owner, extras provider and lifecycle owner: its store map, extras and registry d
 * are made with the activity and never replaced. Each lazy property is built once, on first read
 * and under a lock, so reads on other threads get the same object.
 */
package f

import android.app.Activity
import androidx.activity.F_2
import androidx.activity.m_2
import androidx.activity.v_2
import androidx.lifecycle.O_2
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.y_2
import java.util.concurrent.Executor

// The app's base activity (a ComponentActivity); its lazy properties are built by m_2.
open class h : Activity(), O_2, androidx.lifecycle.h {
    val i = Executor { it.run() } // Executor of the fully-drawn reporter
    val d = y_2() // Lifecycle registry
    private val store = mutableMapOf<String, Any>()
    private val extras = X.a_2()

    val e by lazy { m_2(this, 1).invoke() as v_2 } // Fully-drawn reporter
    val g by lazy { m_2(this, 2).invoke() as F_2 } // Back-press dispatcher
    val j by lazy { m_2(this, 3).invoke() as SavedStateHandlesVM }

    override fun d() = store

    override fun c() = extras
}
