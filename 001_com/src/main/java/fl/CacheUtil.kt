package fl

import cl.CacheResult

object CacheUtil {
  // Returns the cached result if there is one, otherwise loads it and caches a successful value.
  @JvmStatic
  suspend fun <V : Any, F> CacheAccess<V>.getOrLoad(
    key: String,
    loader: suspend () -> CacheResult<V, F>,
  ): CacheResult<V, F> {
    get2(key)?.let { CacheResult.fromCached(it) }?.let { return it }
    // Only successful loads are stored; failures are returned uncached, so the next call loads
    // again.
    return loader().also { if (it is CacheResult.Success<V>) put2(key, it.value) }
  }
}
