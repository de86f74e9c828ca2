/*
 * Handles broadcasts for the reader: a finish request for the current reader activity, and boot
 * completion. A finish request may restart the app or the activity, relaunch the reader with the
 * product it had open, or just finish it, chosen by the intent extras in that order of precedence.
 * On boot it warms up on a background thread by loading a class by name and touching the app files
 * directory, logging any failure.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ReaderUtils;

public class ReaderStaticReceiver extends BroadcastReceiver {
    private static final String TAG = ReaderStaticReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The reader activity is fetched from the application and may be null when none is
		// running.
		ReaderActivity readerActivity = (ReaderActivity) ReaderApplication.getReaderActivity();

        if (Constants.DBG)
            Log.d(TAG, "onReceive: " + System.currentTimeMillis());

		if (action.equals("com.bn.intent.action.FINISH_READER")) {
			// The restart extra wins over the relaunch extra; a running activity is flagged to
			// restart once destroyed before it is finished.
			if (intent.getBooleanExtra("restart", false)) {
			    if (readerActivity == null) {
			        /*
			         * No reader activity is available, so restart the
			         * whole application instead.
			         */
			        CommonLaunchUtils.restartApp(NookApplication.getContext());
			    } else {
	                readerActivity.setRestartOnDestroyed(true);
	                readerActivity.finish();
			    }
			} else if (intent.getBooleanExtra("com.bn.intent.extra.FINISH_READER_RELAUNCH", false)) {
		        if (readerActivity != null) {
                    // The product is read before finish so the relaunch reuses what was open; with
                    // no activity, nothing happens.
                    ParcelableProduct p = readerActivity.getParcelableProduct();

                    readerActivity.finish();

                    if (p != null) {
                        if (Constants.DBG)
                            Log.d(TAG, "onReceive: Relaunch reader with the same product");

                        ReaderUtils.launchReader(context, p);
                    } else {
                        Log.w(TAG, "onReceive: Invalid product!");
                    }
			    }
			} else if (readerActivity != null) {
		          readerActivity.finish();
			}
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            final Context appContext = context;

            Thread t = new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        // Class.forName also runs the class's static initialization; getFilesDir
                        // creates the directory if needed, and an empty path is only logged.
                        Class.forName("com.draverel.util.AdobeNativeInterface");
                        String path = appContext.getFilesDir().getPath();
                        if (path == null || path.length() == 0) {
                            if (Constants.DBG)
                                Log.d(TAG, "Thread.run: " + "Could not create files directory");
                        }
                    } catch (Exception e) {
                        if (Constants.DBG)
                            Log.d(TAG, "onReceive", e);
                        else
                            Log.d(TAG, "onReceive: " + e.getMessage());
                    }
                }
            };
            t.start();
        }
	}
}
