/*
 * A zero-argument function whose kind value picks one of four bodies: kinds 0 to 2 cast source to
 * f.h and work on it, while any other kind fetches a SavedStateHandlesVM for source. Kind 1 passes
 * a new kind-0 instance to v_2, and invoking that inner instance runs reportFullyDrawn.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.O_2
import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function0

// Several initializer lambdas merged into one class; kind selects which one runs.
class m_2(val source: O_2, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        // Kinds 0 to 2 throw ClassCastException when source is not an f.h.
        0 -> (source as f.h).reportFullyDrawn()
        1 -> run {
            val activity = source as f.h
            v_2(activity.i, m_2(activity, 0))
        }
        2 -> run {
            val activity = source as f.h
            val fallback = d_2(activity, 1)
            val dispatcher = F_2(fallback)
            // On API 33 and above, the h wrapper goes to activity.d.a at once when already on the
            // main looper and is posted there otherwise. The dispatcher is returned either way, so
            // the posted step may run after the caller already has it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    activity.d.a(h(dispatcher, activity))
                } else {
                    Handler(Looper.getMainLooper()).post(A.o_2(1, activity, dispatcher))
                }
            }
            dispatcher
        }
        else -> run {
            // The extras come from c() only when source is an androidx.lifecycle.h, and the key
            // string names the stored model.
            val factories = A0.w_2(X.d_2(SavedStateHandlesVM::class.java))
            A0.b_2(source.d(), factories, if (source is androidx.lifecycle.h) source.c() else X.a_2.b).k(SavedStateHandlesVM::class.java, "androidx.lifecycle.internal.SavedStateHandlesVM") as SavedStateHandlesVM
        }
    }
}
