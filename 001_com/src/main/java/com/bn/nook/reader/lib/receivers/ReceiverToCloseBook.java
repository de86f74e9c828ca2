/*
 * Sends message code 4 to the registered reader activity when the broadcast arrives, and does
 * nothing if no reader activity is registered.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class ReceiverToCloseBook extends BroadcastReceiver
{
    private static final String TAG = ReceiverToCloseBook.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
    	ReaderActivity activity = ReaderApplication.getActivity();
    	if(activity != null) {
    		activity.sendMessage(4, 0, 0, null);
    	}
    }
}
