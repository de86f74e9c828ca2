package com.lorvoro.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

//==============================================================================
/* Helper class for hiding the soft-keyboard (InputMethod) upon entry to an
*  Activity.
*  
*  This helper will ensure that the specified runnable is executed once, after
*  the InputMethod has either been hidden or was already hidden, some maximum
*  amount of time has elapsed or some maximum number of attempts have been
*  made to hide the InputMethod.
*  
*  Upon entering the Activity, call hideKeyboard() to start the hiding process.
*  
*  The process logic is:
*  
*     - An async message to run the runnable is always sent with a specified
*       maximum wait time (MAX_NO_TIME_IN_MILLIS, currently 1 second).
*     - If no other process is triggered to finish the process the runnable
*       will ALWAYS be run in MAX_NO_TIME_IN_MILLIS milliseconds.  Likewise
*       if the primary message queue is currently paused, the runnable will
*       not be called until the message queue is unpaused.
*     
*     - If the above signal has not triggered the process, an attempt to hide
*       the InputMethod gets made.
*     - If the InputMethod was hidden or was already hidden, the runnable
*       is run.
*     - Otherwise, if this is the second attempt at trying to hide the
*       InputMethod the runnable will be run, otherwise a delayed
*       (MAXIMUM_TIME_TO_WAIT_PER_ATTEMPT_IN_MILLIS, currently .2 seconds)
*       attempt to hide the InputMethod will be made again.
*
*  EXAMPLE USAGE: 
*
*  @Override
*  protected void onPostCreate(Bundle savedInstanceState)
*  {
*     super.onPostCreate(savedInstanceState);
*     
*     new HideKeyboardHelper(this, new Runnable()
*     {
*        @Override
*        public void run()
*        {
*           setContentView(R.layout.activity_main);
*        }
*      }).hideKeyboard();   
*  }
*/
//==============================================================================

public class HideKeyboardHelper
{
	private static final int MAXIMUM_TIME_TO_WAIT_PER_ATTEMPT_IN_MILLIS = 200;
	private static final int MAX_NO_TIME_IN_MILLIS = 1000;
	/**
	 * Message codes for the handler: 0 is the fallback that runs the runnable, 1 is one hide
	 * attempt.
	 */
	private static final int MAGIC_NUMBER_RUNNABLE_KILLER = 0;
	private static final int MAGIC_NUMBER_ATTEMPT = 1;
	
	private ResultReceiver rr;
	private InputMethodManager imm;
	private Handler handler;
	private int attemptCount;
	private Activity activity;
	private Runnable runnable;
	
	//--------------------------------------------------------------------------
	public HideKeyboardHelper(Activity activity, Runnable runnable)
	{
		this.activity = activity;
		this.runnable = runnable;
		
		this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.handler = new MyHandler();
		this.rr = new MyResultReceiver(handler);
		this.attemptCount = 0;
	}
	
	//--------------------------------------------------------------------------
	public void hideKeyboard()
	{
		attemptCount = 0;
		// The fallback is queued before the first attempt, so the runnable still runs if the input
		// method never reports a result. It is never removed, but the null check makes it a no-op
		// later.
		handler.sendEmptyMessageDelayed(MAGIC_NUMBER_RUNNABLE_KILLER,MAX_NO_TIME_IN_MILLIS);
		handler.sendEmptyMessage(MAGIC_NUMBER_ATTEMPT);
	}
	
	//==========================================================================
	private class MyHandler extends Handler
	{
		//----------------------------------------------------------------------
		private MyHandler()
		{
			// Bound to the main looper, so messages, the result callback and the runnable all run
			// on the UI thread. This holds wherever the helper was built.
			super(Looper.getMainLooper());
		}

		//----------------------------------------------------------------------
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MAGIC_NUMBER_RUNNABLE_KILLER)
			{
				runTheRunnableIfItHasNotBeenRun();
			}
			else if (msg.what == MAGIC_NUMBER_ATTEMPT)
			{
				imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(),0,rr);
			}
		}
	}
	
	//==========================================================================
	private class MyResultReceiver extends ResultReceiver
	{
		//----------------------------------------------------------------------
		public MyResultReceiver(Handler handler)
		{
			super(handler);
		}
		
		//----------------------------------------------------------------------
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Counts results, not sends, so there are at most two attempts. If the first result is
			// not hidden, the attempt is retried after 200 ms. The second result runs the runnable
			// whatever its code.
			attemptCount++;
			if (attemptCount < 2
					&&
					(resultCode != InputMethodManager.RESULT_HIDDEN 
					&& 
		    		 resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN))
		    {
				handler.sendEmptyMessageDelayed(MAGIC_NUMBER_ATTEMPT,MAXIMUM_TIME_TO_WAIT_PER_ATTEMPT_IN_MILLIS);
		    }
			else
			{
				runTheRunnableIfItHasNotBeenRun();
			}
		}
	}
	
	//--------------------------------------------------------------------------
	private void runTheRunnableIfItHasNotBeenRun()
	{
		// Clearing the field makes the runnable run at most once, whichever path fires first. Both
		// paths run on the main looper, so they cannot overlap.
		if (runnable != null)
		{
			runnable.run();
			runnable = null;
		}
	}
}
