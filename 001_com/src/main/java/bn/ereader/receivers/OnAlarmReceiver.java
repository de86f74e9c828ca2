/*
 * On each alarm broadcast, logs the time when debug logging is on, then starts the sync through
 * BookActions.startSync with the context and a true flag.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;

import java.util.Date;

/**
 * Receives the alarm that triggers the sync service
 * 
 */

public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.ENABLED) {
			DebugLog.log("OnAlarmReceiver", "Received alarm to start sync service at "
					+ new Date());
		}
		BookActions.startSync(context, true);
	}

}
