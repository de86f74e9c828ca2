/*
 * Receives a broadcast and, when debug logging is enabled, logs that it fired; it takes no other
 * action, whether or not a listener is held.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

public class LendMeActivityReceiver extends BroadcastReceiver {

	private LendMeListener listener = null;

	public LendMeActivityReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.ENABLED) {
			DebugLog.log("LendMeActivityReceiver", "onReceive() method has been triggered!");
		}
		if (listener != null) {

		}
	}
}
