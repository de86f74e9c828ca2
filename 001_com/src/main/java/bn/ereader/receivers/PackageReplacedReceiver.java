/*
 * On package replacement, logs and starts a new thread running PackageReplacedTask with this
 * receiver, so onReceive returns without waiting for that work.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

public class PackageReplacedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DebugLog.enabled)
      DebugLog.logInfo("PackageReplacedReceiver", "onReceive");

    (new Thread(new PackageReplacedTask(this))).start();
  }
}
