/*
 * Lets callers hold back tasks in the pool: pause sets a flag under a lock, and before each task
 * beforeExecute blocks the worker on a condition until resume clears the flag and signals. Tasks
 * already running are not stopped.
 */
package app.executor

import com.bn.nook.cloud.iface.Log
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Thread pool that can be paused and resumed.
 */
abstract class PausableThreadPoolExecutor(
    coreSize: Int,
    maxPoolSize: Int,
    keepAliveTime: Long,
    timeUnit: TimeUnit,
    blockingQueue: PriorityBlockingQueue<Runnable>) : ThreadPoolExecutor(
    coreSize,
    maxPoolSize,
    keepAliveTime,
    timeUnit,
    blockingQueue
    ) {

    /**
     * Indicates whether the pool is paused
     */
    private var paused = false

    private val logTag = "PausableThreadPoolExecutor"

    /* Lock and condition used for pausing */
    private val pauseLock = ReentrantLock()
    private val resumeCondition = pauseLock.newCondition()

    override fun beforeExecute(t: Thread?, r: Runnable?) {
        super.beforeExecute(t, r)
        pauseLock.lock()
        try {
            // Loops so a spurious wakeup, or a new pause before the lock is reacquired, keeps the
            // worker waiting.
            while (paused) resumeCondition.await()
        } catch (ie: InterruptedException) {
            // Interruption ends the wait and the task runs even while paused; the interrupt flag
            // is restored on the worker.
            if (t != null) t.interrupt()
        } finally {
            pauseLock.unlock()
        }
    }

    fun pause() {
        Log.i(logTag, "pause")

        pauseLock.lock()
        try {
            paused = true
        } finally {
            pauseLock.unlock()
        }
    }

    fun resume() {
        Log.i(logTag, "resume")

        pauseLock.lock()
        try {
            paused = false
            resumeCondition.signalAll()
        } finally {
            pauseLock.unlock()
        }
    }
}
