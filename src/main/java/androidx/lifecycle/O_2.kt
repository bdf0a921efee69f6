/*
 * The map is live: f.h returns its own store, so entries put into it stay there.
 */
package androidx.lifecycle

// ViewModelStoreOwner: d() returns its view-model store.
interface O_2 {
    fun d(): MutableMap<String, Any>
}
