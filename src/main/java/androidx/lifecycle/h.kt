/*
 * f.h returns the same extras object on every call.
 */
package androidx.lifecycle

// HasDefaultViewModelProviderFactory: an owner whose c() gives its default creation extras.
interface h {
    fun c(): X.a_2
}
