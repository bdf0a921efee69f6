/*
 * Checks f.h's lazy properties: e's callback reports the activity fully drawn, and g's dispatcher
 * ends up as the only observer in registry d. j must sit in the view-model store under a fixed
 * key. A new activity is built for each test.
 */
package androidx.activity

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class M2Test {
    private val activity = Robolectric.buildActivity(f.h::class.java).setup().get()

    @Test
    fun reporterCallbackReportsFullyDrawn() {
        activity.e.b.invoke()
        assertTrue(shadowOf(activity).reportFullyDrawn)
    }

    @Test
    fun dispatcherIsRegisteredAtOnceOnTheMainThread() {
        val dispatcher = activity.g
        assertEquals(listOf(dispatcher), activity.d.b.map { (it as h).a })
    }

    @Test
    fun dispatcherBuiltOffTheMainThreadIsRegisteredWhenTheMainLooperRuns() {
        lateinit var dispatcher: F_2
        // When the dispatcher is built on another thread, the observer is expected only after the
        // main looper runs.
        thread { dispatcher = activity.g }.join()
        assertEquals(0, activity.d.b.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(dispatcher), activity.d.b.map { (it as h).a })
    }

    @Test
    fun savedStateHandlesVMIsKeptInTheStore() {
        val vm = activity.j
        // Asserts that the lazy property, a fresh kind-3 build and the store entry are one object.
        assertSame(vm, m_2(activity, 3).invoke())
        assertSame(vm, activity.d()["androidx.lifecycle.internal.SavedStateHandlesVM"])
    }
}
