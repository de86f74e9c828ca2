/*
 * Relays download progress broadcasts to a DownloadListener. onReceive reads the book's ean and an
 * integer progress value from the intent extras and calls onDownloadProgress with them. Intents
 * without extras or an ean, and any broadcast arriving before setListener, are dropped silently.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * Receives download progress broadcasts and passes them to the listener.
 */
public class DownloadProgressUpdatedReceiver extends BroadcastReceiver {

  private DownloadListener listener = null;

  public final void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (DebugLog.enabled)
      DebugLog.log("DownloadProgressUpdatedReceiver", "onReceive() method has been triggered!");

    // Get data from intent
    if (DebugLog.enabled)
      DebugLog.log("progress", "1.0");
    if ((intent != null) && (intent.getExtras() != null)) {

      if (DebugLog.enabled)
        DebugLog.log("progress", "1.1");
      String ean = intent.getExtras().getString("INTENT_KEY_EAN");
      // Bundle.getInt returns 0 for a missing key, so a broadcast with an ean but no progress
      // value reports 0.
      int progressValue = intent.getExtras().getInt("INTENT_DOWNLOAD_PROGRESS_VALUE");

      if (DebugLog.enabled) {
        DebugLog.log("progress", "ean           = " + ean);
        DebugLog.log("progress", "progressValue = " + progressValue);
      }

      if ((listener != null) && (ean != null)) {
        if (DebugLog.enabled)
          DebugLog.log("progress", "1.2");
        listener.onDownloadProgress(ean, progressValue);
      }
    }
  }
}
