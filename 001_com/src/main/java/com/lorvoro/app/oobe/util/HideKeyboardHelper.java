/*
 * Hides the soft keyboard for an activity and then runs a given callback once, whether or not the
 * input method answers. hideKeyboard queues a one-second timeout as message 0 and an immediate
 * hide request as message 1 on a main-looper handler. The hide request passes a ResultReceiver,
 * whose reply either runs the callback or retries the hide 200 ms later. The callback is cleared
 * after it first runs, so the timeout and the reply cannot both run it.
 */
package com.lorvoro.app.oobe.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

public class HideKeyboardHelper  {

	private Activity activity;
	private InputMethodManager imm;
	private ResultReceiver imeRR;
	private Handler handler;
	private Runnable runnable;
	
	/**
	 * This count is never reset, but once the callback has run, runnable is null, so a later
	 * hideKeyboard call on the same helper runs nothing.
	 */
	private int attemptCount;
	
	public HideKeyboardHelper(final Activity activity, final Runnable runnable) {
		this.activity = activity;
	    this.imm = (InputMethodManager) activity.getSystemService (Activity.INPUT_METHOD_SERVICE);
		this.handler = new MyHandler();
		this.imeRR = new MyResultReceiver(handler);
		
		this.runnable = runnable;
		this.attemptCount = 0;
	}
	
	public void hideKeyboard() {
		//imm may never call back, so add a 1 second timeout
		handler.sendEmptyMessageDelayed(0, 1000);
		
		handler.sendEmptyMessage(1);
	}
	
	private void runTheRunnableIfItHasNotBeenRun() {
		if (runnable != null) {
			runnable.run();
			runnable = null;
		}
	}
	
	private class MyResultReceiver  extends ResultReceiver {
		
		public MyResultReceiver(final Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			attemptCount++;
			// For example, a first reply that is not hidden gives a count of 1 and schedules a
			// retry; the second reply gives a count of 2 and runs the callback whatever its
			// result.
			if (attemptCount >= 2 || resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
			runTheRunnableIfItHasNotBeenRun();
			} else {
			handler.sendEmptyMessageDelayed(1, 200);
			}
		}
	}
	
	private class MyHandler extends Handler {
		
		private MyHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				runTheRunnableIfItHasNotBeenRun();
			} else if (msg.what == 1) {
				imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 
						InputMethodManager.HIDE_IMPLICIT_ONLY, imeRR);
			}
		}
	}
}
