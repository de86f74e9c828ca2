/*
 * On the broadcast, starts a background-priority thread that loads the "pdfhost" native library
 * and then reads the app's files directory, so onReceive itself returns at once.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverOnBootCompleted extends BroadcastReceiver
{
    private static final String TAG = ReceiverOnBootCompleted.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
    	final Context appContext = ctx;
    	Thread thread = new Thread()
    	{
    		public void run()
    		{
    			// Lowers this thread's priority so the load does not compete with foreground work.
    			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    			try {
    	    		System.loadLibrary("pdfhost");
    		   		String dataDir = appContext.getFilesDir().getPath();
    		   		if(dataDir != null && dataDir.length() > 0) {
    		   		    int len = dataDir.length();
    		   		}
    		    } catch (Exception ex) {
    		    	// Only the exception's message is logged at debug level, and the thread then
    		    	// ends.
    		    	Log.d(TAG, "onReceive: " + ex.getMessage());
    		    }
    		}
    	};
    	thread.start();
    }
}
