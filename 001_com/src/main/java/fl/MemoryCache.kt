/*
 * Keeps entries in a map guarded by one mutex: withCache locks it, runs the block against a handle
 * that reads and writes the map directly, and unlocks even if the block throws. Trimming and
 * closing launch coroutines that go through withCache, so they wait for any block holding the
 * lock.
 */
package fl

import cl.CloseableCache
import cl.TrimMemoryListener
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MemoryCache<V : Any> : ScopedCache<V> {

  private val entries = mutableMapOf<String, Any?>()
  private val mutex = Mutex(false)

  override fun onTrimMemory(level: TrimMemoryListener.TrimLevel) {
    if (level == TrimMemoryListener.TrimLevel.Background) {
      GlobalScope.launch {
        withCache { clear2() }
      }
    }
  }

  override fun close() {
    GlobalScope.launch {
      withCache { entries.values.forEach { if (it is CloseableCache) it.close() } }
    }
  }

  override suspend fun <T> withCache(block: suspend CacheAccess<V>.() -> T): T {
    mutex.lock(null)
    try {
      return CacheHandle().block()
    } finally {
      mutex.unlock(null)
    }
  }

  private inner class CacheHandle : CacheAccess<V> {

    override suspend fun clear2() = entries.clear()

    @Suppress("UNCHECKED_CAST")
    override suspend fun get2(key: String): V? = entries[key] as? V

    override suspend fun put2(key: String, value: V?) {
      // A null value removes the key, so the map never holds null.
      value?.let { entries[key] = it } ?: entries.remove(key)
    }
  }

}
