/*
 * Owns two fixed thread pools and submits BaseTask instances to them after passing each one the
 * Application. addTask uses the five-thread pool and addMainTask the three-thread one. startTasks
 * must run before any add, because it creates the pools. stopTasks lets running and queued tasks
 * finish, while cancelTasks waits up to a second per pool and then forces it down.
 */
package com.bn.nook.drpcommon.tasks;

import android.app.Application;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TaskManager {

	private static final String TAG = "TaskManager";

	private ExecutorService mExecutorService;
	private ExecutorService mMainExecutorService;
	private Application mApplication;

	public TaskManager(Application application) {
		mApplication = application;
	}

	public void addMainTask(BaseTask task) {

		if (Constants.DBG) {
			Log.d(TAG, " [DRP][TASK]        [ADD MAIN TASK] ");
		}

		addTask(task, mMainExecutorService);
	}

	public void addTask(BaseTask task) {
		addTask(task, mExecutorService);
	}

	public void cancelTasks() {

		if (Constants.DBG) {
			Log.e(TAG, " [DRP][TASK]        [CANCEL TASKS] ");
		}

		if (mExecutorService != null) {
			mExecutorService.shutdown();
			try {
				// After one second, shutdownNow interrupts the running workers, and queued tasks
				// that have not started never run.
				if (!mExecutorService.awaitTermination(1, TimeUnit.SECONDS)) {
					mExecutorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				mExecutorService.shutdownNow();
				e.printStackTrace();
			}
		}

		if (mMainExecutorService != null) {
			mMainExecutorService.shutdown();
			try {
				if (!mMainExecutorService.awaitTermination(1, TimeUnit.SECONDS)) {
					mMainExecutorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				mMainExecutorService.shutdownNow();
				e.printStackTrace();
			}
		}

	}

	public void startTasks() {

		if (Constants.DBG) {
			Log.e(TAG, " [DRP][TASK]        [START TASKS] ");
		}

		try {
			// Calling startTasks again replaces the fields without shutting down the pools they
			// held.
			mExecutorService = Executors.newFixedThreadPool(5);
		} catch (Exception e) {
			Log.e(TAG, " [DRP][TASK]        [Failed to start thread pool] ", e);
		}

		try {
			mMainExecutorService = Executors.newFixedThreadPool(3);
		} catch (Exception e) {
			Log.e(TAG, " [DRP][TASK]        [Failed to start thread pool] ", e);
		}

	}

	public void stopTasks() {

		if (Constants.DBG) {
			Log.e(TAG, " [DRP][TASK]        [STOP TASKS] ");
		}

		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}

		if (mMainExecutorService != null) {
			mMainExecutorService.shutdown();
		}

	}

	private void addTask(BaseTask task, ExecutorService aService) {
		if (Constants.DBG) {
			Log.e(TAG, " [DRP][TASK]        [ADD TASK] " + task.toString() + " task");
		}
		// Before startTasks the pool is null and execute throws NullPointerException, and after a
		// stop or cancel it throws RejectedExecutionException. Either is only logged, so the task
		// never runs and its Handler gets no message.
		try {
			task.setApp(mApplication);
			aService.execute(task);
		} catch (Exception e) {
			Log.e(TAG, " [DRP][TASK]        [Failed to add] " + task.toString() + " task");
		}
	}

}
