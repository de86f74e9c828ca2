/*
 * Forwards every broadcast it receives to OpenRecentBookActivity by retargeting the same intent,
 * keeping its action and extras. FLAG_ACTIVITY_NEW_TASK is set because a receiver's context is not
 * an activity; setFlags also replaces any existing flags.
 */
package com.lorvoro.home.widget.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OpenRecentBookReceiver extends BroadcastReceiver{
    public static final String TAG = OpenRecentBookReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "Received action: " + action);
        intent.setClass(context, OpenRecentBookActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        
    }
    

}
