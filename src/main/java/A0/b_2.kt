/*
 * k reuses a cls instance stored under key; otherwise b creates one from c, and it replaces the
 * entry.
 */
package A0

import X.a_2

// ViewModelProvider: the store's entry under a key, created through the factory when missing.
class b_2(val a: MutableMap<String, Any>, val b: w_2, val c: a_2) {
    fun k(cls: Class<*>, key: String): Any {
        val existing = a[key]
        if (cls.isInstance(existing)) return existing!!
        val created = b.b(cls, c)
        a[key] = created
        return created
    }
}
