/*
 * Picks the ViewModelProvider.Factory for a lazily resolved store owner, using the owner's default
 * factory when it offers one and the fragment's otherwise.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class LazyOwnerFactoryProvider(
    private val fragment: Fragment,
    private val lazy: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading value resolves the owner on first use, and later calls reuse the same owner.
        val owner = lazy.value
        // Prefer the owner's default factory, otherwise use the fragment's.
        val factoryProducer = {
            val resolved = owner as? HasDefaultViewModelProviderFactory
            resolved?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
        }
        // The factory is looked up on every invoke and is never cached.
        return factoryProducer()
    }
}
