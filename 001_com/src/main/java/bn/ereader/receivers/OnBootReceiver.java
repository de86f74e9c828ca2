/*
 * On any broadcast it receives, logs it and passes the context to BootSyncStarter.schedule.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.ENABLED) {
			DebugLog.log("OnBootReceiver", "Received boot complete");
		}
		BootSyncStarter.schedule(context);
	}

}
