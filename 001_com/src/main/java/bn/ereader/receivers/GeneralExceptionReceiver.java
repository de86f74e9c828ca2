package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * Receives exception broadcasts and passes the message to the listener.
 */
public class GeneralExceptionReceiver extends BroadcastReceiver {

  private ExceptionListener listener = null;

  public final void setListener(ExceptionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (DebugLog.enabled)
      DebugLog.log("ConnectionExceptionReceiver", "onReceive() method has been triggered!");

    // Get data from intent
    String message = intent.getExtras().getString("INTENT_KEY_MSG");
    // The intent must carry extras. A missing error code reads as 0.
    Integer appErrorCode = intent.getExtras().getInt("INTENT_KEY_APP_ERROR_CODE");

    // Pass the message on to the listener
    if (listener != null) {
      appErrorCode.intValue();
      // Only the message reaches the listener.
      listener.onGeneralException(message);
    }
  }
}
