/*
 * Holds no data; b is a single shared instance.
 */
package X

// CreationExtras; b is the empty one.
class a_2 {
    companion object {
        val b = a_2()
    }
}
