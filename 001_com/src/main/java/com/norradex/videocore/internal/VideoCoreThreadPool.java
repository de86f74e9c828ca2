package com.norradex.videocore.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores the Global Thread Pool that is used to execute Async Tasks.
 */
public final class VideoCoreThreadPool
{
	// Global thread pool we can use to do background work.
	private static final ExecutorService CACHED_EXECUTOR =
			Executors.newCachedThreadPool();

	/**
	 * @return A global thread pool that can be used.
	 */
	public static ExecutorService getThreadPoolExecutorService()
	{
		// One pool is shared by all callers; a cached pool starts threads as needed and reuses
		// idle ones.
		return CACHED_EXECUTOR;
	}
}
