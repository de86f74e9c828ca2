/*
 * Answers any broadcast it receives by broadcasting RUNNING_AND_SIGNEDIN, without reading the
 * incoming intent.
 */
package com.lorvoro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.util.ActivityHelper;

public class UserRegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent sendIntent = new Intent("com.lorvoro.action.RUNNING_AND_SIGNEDIN");
    	// 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so stopped apps receive the broadcast too.
    	sendIntent.addFlags(32);
    	ActivityHelper.sendBroadcast(context, sendIntent);
	}
}
