/*
 * Unpacks an epub download result from the intent extras and hands the ean, numeric status, status
 * code, message and two flags to the EpubDownloadListener supplied through setListener. Nothing is
 * reported while no listener is set or when the ean read below is null.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bn.ereader.util.DebugLog;

/**
 * Receives epub download results and passes them to the listener.
 */
public class EpubDownloadedReceiver extends BroadcastReceiver {

  private EpubDownloadListener listener = null;

  public final void setListener(EpubDownloadListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (DebugLog.enabled)
      DebugLog.log("EpubDownloadedReceiver", "onReceive() method has been triggered!");

    // Get data from intent
    Bundle extras = intent.getExtras();
    String ean = extras.getString("EXTRA_EAN,");
    int status = extras.getInt("EXTRA_STATUS");
    String statusMessage = extras.getString("EXTRA_STATUS_MESSAGE");
    String statusCode = extras.getString("EXTRA_STATUS_CODE");
    // Missing boolean extras read as false, so unless the sender sets these keys the dialog is not
    // suppressed and the download is not marked as auto-initiated.
    boolean suppressErrorDialog = extras.getBoolean("EXTRA_STATUS_SUPPRESS_ERROR_DIALOG");
    boolean initiatedByAutoDownload = extras.getBoolean("EXTRA_INITITATED_BY_AUTO_DOWNLOAD");

    // Pass the result on to the listener
    if ((listener != null) && (ean != null)) {
      // The status code is passed before the message, the reverse of the order they are read
      // above.
      listener.onEpubDownloaded(
        ean,
        status,
        statusCode,
        statusMessage,
        initiatedByAutoDownload,
        suppressErrorDialog);
    }
  }
}
