/*
 * Owns two fixed thread pools and runs BaseTask instances on them. startTasks creates the pools of
 * five and three threads, addTask hands a task to the five-thread pool after giving it the
 * Application, and cancelTasks shuts both pools down. startTasks must run before addTask, and
 * again after cancelTasks, because a shut-down pool rejects new tasks and cannot be restarted.
 */
package com.bn.nook.reader.tasks;

import android.app.Application;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.content.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();

    private Application mApplication;
    private ExecutorService mExecutorService;
    private ExecutorService mMainExecutorService;

    public TaskManager(Application application) {
        mApplication = application;
    }

    public void addTask(BaseTask task) {
        // Before startTasks the executor is null, and the resulting exception is caught in addTask
        // and only logged, so the task never runs.
        addTask(task, mExecutorService);
    }

    public void cancelTasks() {
        if (Constants.DBG) {
            Log.e(TAG, " [DRP][TASK]        [CANCEL TASKS] ");
        }
        if (mExecutorService != null) {
            mExecutorService.shutdown();

            try {
                // Waits up to one second for running tasks to finish, since shutdown already
                // refuses new ones; shutdownNow then tries to interrupt whatever is still running
                // and drops queued tasks.
                if (!mExecutorService.awaitTermination(1L, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {

                // If this thread is interrupted while waiting, pending work is abandoned at once.
                mExecutorService.shutdownNow();
                e.printStackTrace();
            }
        }

        if (mMainExecutorService != null) {
            mMainExecutorService.shutdown();

            try {
                if (!mMainExecutorService.awaitTermination(1L, TimeUnit.SECONDS)) {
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

    private void addTask(BaseTask task, ExecutorService executor) {
        if (Constants.DBG) {
            Log.e(TAG, " [DRP][TASK]        [ADD TASK] " + task.toString() + " task");
        }
        try {
            task.setApp(mApplication);
            executor.execute(task);
        } catch (Exception e) {
            Log.e(TAG, " [DRP][TASK]        [Failed to add] " + task.toString() + " task");
        }
    }

}
