/*
 * b matches cls by exact class and ignores the extras; when no initializer matches, it throws
 * IllegalArgumentException.
 */
package A0

import X.a_2
import X.d_2

// InitializerViewModelFactory: creates a class through its initializer.
class w_2(vararg val a: d_2) {
    fun b(cls: Class<*>, extras: a_2): Any {
        val initializer = a.firstOrNull { it.a == cls }
            ?: throw IllegalArgumentException("No initializer set for given class ${cls.name}")
        return initializer.b()
    }
}
