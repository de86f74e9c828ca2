/*
 * Runs submitted Runnables on one shared fixed pool of ten threads; extra tasks wait in its queue
 * until a thread frees.
 */
package com.adobe.mobile_playpanel.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static ExecutorService executorService = Executors.newFixedThreadPool(10);
	public ThreadPool() {
	}
	
	public static void submitTask(Runnable runnable) {
		executorService.submit(runnable);
	}
	
}
