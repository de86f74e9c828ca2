package fl

import cl.CloseableCache
import cl.TrimMemoryListener

/**
 * Combines scoped entry access with closing and memory-trim callbacks; entries are reached only
 * through withCache.
 */
interface ScopedCache<V : Any> : CloseableCache, TrimMemoryListener {
  /**
   * Performs operations on the cache.
   *
   * Control over the cache and its entries is only provided within [block].
   *
   * Never store access or reference to the cache and/or its entries outside of the [block]
   *
   * @param block The block receiving the [CacheAccess] for manipulation.
   */
  suspend fun <T> withCache(block: suspend CacheAccess<V>.() -> T): T
}
