/*
 * Answers the broadcast by starting the activity that handles the lookup history action.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverForLookupwordsIntent extends BroadcastReceiver
{
    private static final String TAG = ReceiverForLookupwordsIntent.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Open the Lookupwords reader.
    	Intent newIntent = new Intent("com.bn.nook.reader.action.lookuphistory");
    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver's context is not an Activity, and Android requires this flag for
		// startActivity from such a context.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
    }
}
