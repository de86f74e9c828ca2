package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * Receives thumbnail image update broadcasts and passes the ean to the listener.
 */
public class ThumbImageUpdatedReceiver extends BroadcastReceiver {

  private ThumbImageListener listener = null;

  public final void setListener(ThumbImageListener listener) {
    this.listener = listener;
  }

  /**
   * The intent must carry extras, because the bundle is read without a null check.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    if (DebugLog.enabled)
      DebugLog.log("ThumbImageUpdatedReceiver", "onReceive() method has been triggered!");

    // Get data from intent
    String ean = intent.getExtras().getString("INTENT_KEY_EAN");

    // Pass the ean on to the listener
    if ((listener != null) && (ean != null)) {
      // Updates without an ean, or with no listener set, are dropped.
      listener.onThumbImageUpdated(ean);
    }
  }
}
