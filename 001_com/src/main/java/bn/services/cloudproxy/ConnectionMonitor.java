/*
 * Watches network connectivity broadcasts and turns them into connect and disconnect
 * notifications, fired only on a change, for the CloudService it was built with. onReceive keeps
 * two pieces of state between broadcasts, notConnected and connectionType. A notification thread
 * starts only when the state flips between disconnected and connected. A change of network type
 * while connected is only logged. Because notConnected starts false, the first connected broadcast
 * starts no thread, but the first disconnected one does.
 */
package bn.services.cloudproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bn.ereader.util.DebugLog;

public class ConnectionMonitor extends BroadcastReceiver {

	private static String TAG = ConnectionMonitor.class.getSimpleName();

	CloudService httpManager = null;

	private boolean notConnected = false;
	/**
	 * Last seen network type, or -1 when unknown or when there is no active network; for example,
	 * the first connected broadcast on type 1 logs a switch from -1 to 1.
	 */
	private int connectionType = -1;

	public ConnectionMonitor(CloudService hMgr) {
		super();
		httpManager = hMgr;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A null active network overrides the extra, so netInfo is non-null whenever
			// noConnectivity ends up false, and the getType() calls in that branch cannot fail.
			if (netInfo == null) {
				noConnectivity = true;
				DebugLog.log(TAG, "Intent:  noConnectivity:"+noConnectivity + " type:null " + " isConnectedOrConnecting : null");
			}
			else{
				DebugLog.log(TAG, "Intent:  noConnectivity:"+noConnectivity + " type:"+netInfo.getType() + " isConnectedOrConnecting : " +netInfo.isConnectedOrConnecting());
			}

			if (!noConnectivity) {

				// Only the transition out of the disconnected state notifies; further connected
				// broadcasts skip this block.
				if (notConnected) {
					notConnected = false;
					connectionType = netInfo.getType();
					DebugLog.log(TAG, "Action:  Connected");

					if (httpManager != null) {
						Thread t = new NetworkConnectedThread(this);
						t.start();
					}
				}
				if (connectionType != netInfo.getType()) {
					DebugLog.log(TAG, "Action:  Switched networks from " + connectionType + " to " + netInfo.getType());
					connectionType = netInfo.getType();
				}
			} else if (!notConnected) {
				notConnected = true;
				// The extra can report no connectivity while an active network still exists, in
				// which case that network's type is kept rather than -1.
				connectionType = (netInfo == null) ? -1 : netInfo.getType();
				DebugLog.log(TAG, "Action:  Disconnected");

				if (httpManager != null) {
					Thread t = new NetworkDisconnectedThread(this);
					t.start();
				}
			}
		}
	}
}
