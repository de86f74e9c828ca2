/*
 * Turns the fetch-reading-position-done broadcast into one of two ReadingPositionListener
 * callbacks: the ean and position string when a value came back, or a not-found call when the
 * value extra is absent.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReadingPositionReceiver extends BroadcastReceiver {

  private ReadingPositionListener listener;

  public final void setListener(ReadingPositionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The action is matched ignoring case; broadcasts with any other action get no callback.
    if (intent.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do.get.readposition.done")) {
      String result = intent.getStringExtra("com.bn.intent.extra.getreadposition.value");
      String ean = intent.getStringExtra("com.bn.intent.extra.getreadposition.ean");
      if ((result != null) && (listener != null)) {
        listener.onReadingPositionFetched(ean, result);

      } else if (result == null && listener != null) {
        listener.onReadingPositionNotFound();

      }
    }
  }
}
