/*
 * Runs background tasks on a fixed pool of five threads and gives each task the application before
 * it is queued. A second pool of two threads is also created. start must be called before addTask;
 * until then the pool is null, execute throws, and the exception is only printed, so the task
 * never runs.
 */
package com.bn.nook.reader.lib.util;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();
    private ExecutorService mExecSvc;
    private ExecutorService mMainExecSvc;
    private Application mApplication;

    public TaskManager(Application app) {
        mApplication = app;
    }

    public void addTask(BaseTask task) {
        addTask(task, mExecSvc);
    }

    public void start() {
        try {
            mExecSvc = Executors.newFixedThreadPool(5);
        } catch (Exception e) {
        }

        try {
            mMainExecSvc = Executors.newFixedThreadPool(2);
        } catch (Exception e) {
        }
    }

    private void addTask(BaseTask task, ExecutorService execSvc) {
        try {
            task.setApp(mApplication);
            execSvc.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
