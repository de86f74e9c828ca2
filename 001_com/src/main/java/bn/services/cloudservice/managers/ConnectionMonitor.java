/*
 * Turns system connectivity-change broadcasts into connected and disconnected transitions for a
 * CloudServiceCallbacks listener. onReceive combines the broadcast's noConnectivity extra with the
 * active network from ConnectivityManager. It keeps the disconnected flag and last network type
 * between broadcasts so the listener hears only about edges: a notifier thread starts once when
 * connectivity is lost and once when it returns. A change of network type alone is just recorded.
 */
package bn.services.cloudservice.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bn.ereader.util.DebugLog;

public class ConnectionMonitor extends BroadcastReceiver {
  private static String TAG = "ConnectionMonitor";
  
  CloudServiceCallbacks listener = null;
  
  /**
   * -1 means no known network type; it is also stored on disconnect when no network info exists.
   */
  private int lastNetworkType = -1;
  
  /**
   * Starts false, so a first broadcast that finds a network raises no Connected event, while a
   * first one without a network does raise Disconnected.
   */
  private boolean disconnected = false;

  public ConnectionMonitor(CloudServiceCallbacks listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
      boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
      NetworkInfo info = null;
      if (connectivityManager == null) {
        noConnectivity = true;
      } else {
        info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
          if (DebugLog.enabled)
            DebugLog.log(TAG, "Intent:  noConnectivity:" + noConnectivity + " type:" + info
                .getType() + " isConnectedOrConnecting : " + info
                .isConnectedOrConnecting()); 
        } else {
          if (DebugLog.enabled)
            DebugLog.log(TAG, "Intent:  noConnectivity:true type:null  isConnectedOrConnecting : null"); 
          // Connectivity counts only when the extra says so and the active network is connected;
          // either one reporting otherwise forces the disconnected branch.
          noConnectivity = true;
        } 
      } 
      if (!noConnectivity) {
        // info is non-null and connected here, because every path that leaves noConnectivity false
        // went through that check.
        if (this.disconnected) {
          this.disconnected = false;
          this.lastNetworkType = info.getType();
          if (DebugLog.enabled)
            DebugLog.log(TAG, "Action:  Connected"); 
          if (this.listener != null)
            (new ConnectedNotifier(this)).start(); 
        } 
        // Right after a reconnect the types already match, so this only logs and records a plain
        // switch between network types; the listener is not told.
        if (this.lastNetworkType != info.getType()) {
          if (DebugLog.enabled)
            DebugLog.log(TAG, "Action:  Switched networks from " + this.lastNetworkType + " to " + info
                .getType()); 
          this.lastNetworkType = info.getType();
        } 
      } else if (!this.disconnected) {
        this.disconnected = true;
        this.lastNetworkType = (info == null) ? -1 : info.getType();
        if (DebugLog.enabled)
          DebugLog.log(TAG, "Action:  Disconnected"); 
        if (this.listener != null)
          (new DisconnectedNotifier(this)).start(); 
      } 
    } 
  }
}
