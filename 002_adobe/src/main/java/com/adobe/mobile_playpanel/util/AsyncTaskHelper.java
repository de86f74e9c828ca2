package com.adobe.mobile_playpanel.util;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so that several of them run side by side instead of
 * one after the other on the serial executor.
 */
public final class AsyncTaskHelper {
    private AsyncTaskHelper() {}

    @SafeVarargs
    public static <P, Q, R> AsyncTask<P, Q, R> execute(AsyncTask<P, Q, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
