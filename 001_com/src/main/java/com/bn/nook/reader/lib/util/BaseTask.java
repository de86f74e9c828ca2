/*
 * Runnable template for background work: run calls the subclass's onRun, then reports the result
 * through the optional Handler. getMessage lets a subclass build the message for a result id, and
 * returning null sends an empty message with that id instead. setHandler and setApp must be called
 * before run for the report and mApplication to be available.
 */
package com.bn.nook.reader.lib.util;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

/**
 * Base task class for background work that reports completion (5000)
 * or failure (5001) to a handler.
 */
public abstract class BaseTask implements Runnable {
    protected Application mApplication;
    protected Handler mHandler;

    /**
     * Any Throwable from onRun, or from onComplete and its getMessage call, is reported as
     * failure. A Throwable from onFailed propagates out of run.
     */
    @Override
    public void run() {
        try {
            onRun();
            onComplete();
        }
        catch (Throwable t) {
            onFailed();
        }
    }

    public void setApp(Application app) {
        mApplication = app;
    }


    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    protected void onComplete() {
        if (mHandler != null) {
            final Message msg = getMessage(5000);
            if (msg == null) {
                mHandler.sendEmptyMessage(5000);
            }
            else {
                mHandler.sendMessage(msg);
            }
        }
    }

    protected void onFailed() {
        if (mHandler != null) {
            final Message msg = getMessage(5001);
            if (msg == null) {
                mHandler.sendEmptyMessage(5001);
            }
            else {
                mHandler.sendMessage(msg);
            }
        }
    }

    protected abstract void onRun() throws Throwable;
    protected abstract Message getMessage(int msgId);
}
