/*
 * a keeps observers in call order, duplicates included; nothing here notifies them.
 */
package androidx.lifecycle

// LifecycleRegistry: keeps the observers added with a().
class y_2 {
    val b = mutableListOf<Any>()

    fun a(observer: Any) {
        b.add(observer)
    }
}
