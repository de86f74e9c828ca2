/*
 * Turns the cloud-shutdown-complete broadcast into a callback on the CloudShutdownListener
 * supplied through setListener. Broadcasts with any other action are ignored.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

public class CloudReceiver extends BroadcastReceiver {

  private CloudShutdownListener listener = null;

  public final void setListener(CloudShutdownListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DebugLog.enabled)
      DebugLog.log("CloudReceiver", " onReceive");

    String action = intent.getAction();
    if (action.equals("bn.ereader.intent.action.INTENT_CLOUD_SHUTDOWN_COMPLETE")) {
      // The listener is null until setListener runs, so a broadcast arriving before then is
      // dropped.
      if (listener != null)
        listener.onCloudShutdownComplete();
    }
  }
}
