/*
 * Hides the soft keyboard through InputMethodManager and then runs an optional runnable once.
 * hideKeyboard posts two messages to a main-looper handler: an immediate hide request and a
 * one-second fallback. The hide request carries a ResultReceiver whose results are delivered on
 * the same handler. The receiver either retries the hide or posts the runnable after the
 * configured delay, and the runnable is cleared after its first run, so whichever path reaches it
 * first is the only one that runs it.
 */
package com.lorvoro.viewutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard, retrying once if the first attempt did not hide it,
 * and then runs an optional runnable after a configurable delay.
 */
public class HideKeyboardHelper {
    private InputMethodManager imm;
    private Activity activity;
    /**
     * Count of hide results received since the last hideKeyboard call; a retry is only issued
     * while it is still below 2.
     */
    private int attemptCount;
    private ResultReceiver resultReceiver;
    private Handler handler;
    private int delay;
    private Runnable runnable;

    public HideKeyboardHelper(final Activity activity) {
        this(activity, null);
    }

    /**
     * A null activity or a missing input method service throws, so imm, handler and resultReceiver
     * are always set on a constructed helper.
     */
    public HideKeyboardHelper(final Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
        if (activity == null) {
            throw new IllegalArgumentException();
        } else {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                throw new IllegalArgumentException();
            } else {
                handler = new MyHandler();
                resultReceiver = new MyResultReceiver(handler);
                attemptCount = 0;
            }
        }
    }

    /**
     * Delay in milliseconds between the final hide result and the runnable; it stays 0 unless set,
     * and this is returned for chaining.
     */
    public HideKeyboardHelper setRunnableDelayAfterHide(int delay) {
        this.delay = delay;
        return this;
    }

    public void hideKeyboard() {
        attemptCount = 0;
        // fallback: run the runnable after a second even if no hide result arrives
        handler.sendEmptyMessageDelayed(0, 1000);
        // request the hide
        handler.sendEmptyMessage(1);
    }

    /**
     * Nulling the runnable after its run makes it one-shot: later hideKeyboard calls, the fallback
     * message or a late result find nothing left to run.
     */
    private void runTheRunnableIfItHasNotBeenRun() {
        if (runnable != null) {
            runnable.run();
            runnable = null;
        }
    }

    private class MyResultReceiver extends ResultReceiver {

        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            attemptCount++;
            // retry once if the keyboard is not reported as hidden
            if (attemptCount < 2 && resultCode != InputMethodManager.RESULT_HIDDEN && resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                // Example: the first result reports the keyboard shown, so attemptCount becomes 1
                // and the hide is re-sent in 200 ms; the second result, whatever its code, makes
                // it 2 and takes the else branch.
                handler.sendEmptyMessageDelayed(1, 200);
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        runTheRunnableIfItHasNotBeenRun();
                    }
                }, delay);
            }
        }
    }

    private class MyHandler extends Handler {

        private MyHandler() {
            // Binding to the main looper runs hide requests and result handling on the UI thread,
            // whichever thread built the helper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                runTheRunnableIfItHasNotBeenRun();
            } else if (msg.what == 1) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
            }
        }

    }
}
