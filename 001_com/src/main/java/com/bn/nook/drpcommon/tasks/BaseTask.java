/*
 * Runs a subclass's work and reports the outcome to an optional Handler: run calls onRun, then
 * onComplete on success or onFailed on any Throwable. Both ask getMessage for a message and send
 * an empty one with code 5000 or 5001 when it returns null.
 */
package com.bn.nook.drpcommon.tasks;

import android.app.Application;
import android.os.Handler;

public abstract class BaseTask implements //
		Runnable {

	protected Handler mHandler;

	@Override
	public void run() {
		try {
			onRun();
			// onComplete is inside the try, so an exception thrown while sending also triggers
			// onFailed.
			onComplete();
		} catch (Throwable e) {
			onFailed();
		}
	}

	/**
	 * The body is empty, so the Application passed in by TaskManager is dropped unless a subclass
	 * overrides this.
	 */
	public void setApp(Application app) {

	}

	/*
	 * Override it to do your task.
	 */
	protected abstract void onRun() //
			throws Throwable;

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	protected void onComplete() {
		if (mHandler != null) {
			android.os.Message msg = getMessage(5000);
			if (msg == null) {
				mHandler.sendEmptyMessage(5000);
			} else {
				mHandler.sendMessage(msg);
			}
		}
	}

	protected void onFailed() {
		if (mHandler != null) {
			android.os.Message msg = getMessage(5001);
			if (msg == null) {
				mHandler.sendEmptyMessage(5001);
			} else {
				mHandler.sendMessage(msg);
			}
		}
	}

	protected abstract android.os.Message getMessage(int awhat);

}
