/*
 * Relays an alarm broadcast to GamesPlayedService and copies the
 * BootCompletedReceiver.PACKAGE_UPDATED flag (false when absent). That flag is set only on the
 * alarm queued for a package change, so the service can tell that run from the repeating one.
 */
package com.adobe.mobile_playpanel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartPlayedFromBrowserReceiver extends BroadcastReceiver {

	 @Override
	    public void onReceive(Context context, Intent intent)
	    {
		
	        Intent i = new Intent(context, GamesPlayedService.class);
	        boolean isPkgUpdated = intent.getExtras().getBoolean(BootCompletedReceiver.PACKAGE_UPDATED, false);
	                
	        i.putExtra(BootCompletedReceiver.PACKAGE_UPDATED, isPkgUpdated);
	               
	        context.startService(i);
	    }
}
