/*
 * Runs background work and reports the outcome to an optional Android Handler: run calls onRun,
 * then onComplete, which posts code 5000, and a Throwable from either step leads to onFailed,
 * which posts 5001. Subclasses build the message in getMessage, and a null result falls back to an
 * empty message carrying only the code.
 */
package com.bn.nook.reader.tasks;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

public abstract class BaseTask implements Runnable {
    protected Handler mHandler;

    @Override
    public void run() {
        // onComplete is inside the try, so a failure while posting success also triggers onFailed.
        try {
            this.onRun();

            this.onComplete();

        } catch (Throwable t) {
            this.onFailed();
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setApp(Application application) {
    }

    protected abstract void onRun() throws Throwable;

    protected abstract Message getMessage(int request_code);


    protected void onComplete() {
        if (mHandler != null) {
            final Message msg = getMessage(5000);
            if (null == msg) {
                mHandler.sendEmptyMessage(5000);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    protected void onFailed() {
        if (mHandler != null) {
            final Message msg = getMessage(5001);
            if (null == msg) {
                mHandler.sendEmptyMessage(5001);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }
}
