package fl

/**
 * A type-safe, asynchronous interface for managing key-value cache entries.
 *
 * Implementations of this interface are responsible for handling access to entries and their
 * synchronization. All operations are suspendable.
 */
interface CacheAccess<V : Any> {

  /** Clears all entries from the backing cache. **/
  suspend fun clear2()

  /**
   * Fetches the value for the given [key].
   * Returns `null` if no entry exists for that key.
   */
  suspend fun get2(key: String): V?

  /**
   * Updates or creates a value for a [key]; a `null` value removes the entry.
   */
  suspend fun put2(key: String, value: V?)
}
