package app.executor

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Thread pool that runs page tile tasks, keeping track of the running and the queued ones.
 */
class TaskExecutor(
	coreSize: Int,
	maxPoolSize: Int,
	keepAliveTime: Long,
	timeUnit: TimeUnit,
	blockingQueue: PriorityBlockingQueue<Runnable>,
) : PausableThreadPoolExecutor(coreSize, maxPoolSize, keepAliveTime, timeUnit, blockingQueue) {

	/** Currently executing tasks */
	private val running = ArrayList<PdfTileRunnable>()

	/** Tasks that need to run but can't because runnable is still running */
	private val queued = ArrayList<PdfTileRunnable>()

	companion object {

		@JvmStatic var generation = 1

		@JvmStatic private val instanceLazy = lazy { createInstance() }

		@JvmStatic fun getInstance() = instanceLazy.value

		@JvmStatic fun getActiveGeneration() = generation

		@JvmStatic private fun createInstance(): TaskExecutor {
			// With one core thread and at most one thread, tiles run one at a time in the priority
			// queue's order.
			return TaskExecutor(
				1,
				1,
				1L,
				TimeUnit.SECONDS,
				PriorityBlockingQueue<Runnable>()
			)
		}

		/** Java reads and sets it as isPoolEnabled and setEnabledState (the page tiles' cleanup). */
		@get:JvmName("isPoolEnabled") @set:JvmName("setEnabledState")
		@JvmStatic var isEnabled = true
	}

	/**
	 * Removes running tasks that are no longer on the current page, keeping those still near it queued.
	 * Remove any runnables in the queue that we are no longer waiting for.
	 * Starts queued tasks that are on the current page.
	 */
	@Synchronized
	fun drainQueue() {
		// Cancel out runnables that are no longer on the current page
		val iterator = ArrayList(running).iterator()
		// Looping over a snapshot lets running and queued change inside the loop.
		while (iterator.hasNext()) {
			val runnable = (iterator.next() as PdfTileRunnable)
			if (!runnable.isOnCurrentPage) {
				running.remove(runnable)
				remove(runnable)
				// A task off the current page but still near it waits in queued until its page is
				// current again.
				if (runnable.isNearCurrentPage) queued.add(runnable)
			}
		}

		// Run queued runnables that are on the current page, drop those no longer near it
		val qIterator = ArrayList(queued).iterator()
		while (qIterator.hasNext()) {
			val runnable = qIterator.next() as PdfTileRunnable
			if (!runnable.isNearCurrentPage) {
				queued.remove(runnable)
			} else if (runnable.isOnCurrentPage) {
				running.add(runnable)
				runnable.computePageIndex(); execute(runnable)
				queued.remove(runnable)
			}
		}
	}

	override fun beforeExecute(t: Thread?, r: Runnable?) {
		super.beforeExecute(t, r)
		// This runs on the worker thread, so the list takes the same lock as the @Synchronized
		// methods.
		synchronized(this) {
			running.remove(r)
		}
	}

	/**
	 * Removes all tracked tasks from the pool and resets the generation counter.
	 */
	@Synchronized
	fun reset() {
		for (r in running) {
			remove(r)
		}
		running.clear(); queued.clear()
		// generation goes back to 1 together with PdfTileRunnable's own state.
		generation = 1; PdfTileRunnable.reset()
	}

	/**
	 * Add a Runnable to our execution queue
	 */
	@Synchronized
	fun enqueue(command: Runnable) {
		val task1 = command as PdfTileRunnable

		// Cancel a running task of the same kind for the same tile
		for (r in running) {
			val task2 = r as PdfTileRunnable
			if (task2.tileNumber == task1.tileNumber && task2.tileIndex == task1.tileIndex) {
				if (task2.javaClass == task1.javaClass) {
					remove(r); running.remove(r); break
				}
			}
		}
		// New tasks are only queued here. drainQueue decides when they reach the pool.
		queued.add(command)
	}

	@Synchronized
	fun cancelOptional(force: Boolean) {
		// This pulls only scaled tasks, and only when force is true, and drops them from running.
		running.removeAll { runnable ->
			val optional = runnable is PdfTileScaledRunnable && force
			if (optional) remove(runnable)
			optional
		}
	}
}
