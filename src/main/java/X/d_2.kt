/*
 * Each b call builds a new instance, and a class without a no-argument constructor throws.
 */
package X

// ViewModelInitializer: creates one view-model class with its no-argument constructor.
class d_2(val a: Class<*>) {
    fun b(): Any = a.getDeclaredConstructor().newInstance()
}
