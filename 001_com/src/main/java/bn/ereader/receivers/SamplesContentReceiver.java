/*
 * Hands the list of sample eans carried by a broadcast to the SamplesListener; nothing happens
 * until setListener has been called.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Passes the sample eans received in a broadcast on to the listener.
 */
public class SamplesContentReceiver extends BroadcastReceiver {

  private SamplesListener listener = null;

  public final void setListener(SamplesListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (listener != null) {
      // The list is null when the extra is missing, and that null is still passed to the listener.
      ArrayList<String> eans = intent.getStringArrayListExtra("bn.ereader.extra_sample_eans");
      listener.onSamplesReceived(eans);
    }
  }
}
