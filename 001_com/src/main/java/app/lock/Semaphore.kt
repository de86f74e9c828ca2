/*
 * Declares a permit counter whose acquire may suspend, whose release does not suspend, and which
 * reports its available permits.
 */
package app.lock

interface Semaphore {

    val availablePermits: Int

    suspend fun acquire()

    fun release()
}
