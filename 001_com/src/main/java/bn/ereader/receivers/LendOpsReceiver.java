/*
 * Forwards lending operation results to a LendOpsListener. The broadcast's action identifies the
 * operation, and the error status code and description extras go with it, arriving as null when
 * absent.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives lending operation results and passes them to the listener.
 */
public class LendOpsReceiver extends BroadcastReceiver {

  private LendOpsListener listener = null;

  public final void setListener(LendOpsListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    intent.getStringExtra("com.bn.intent.extra.lending.op.ean");
    String errorStatusCode = intent.getStringExtra("com.bn.intent.extra.error.statuserrcode");
    intent.getStringExtra("com.bn.intent.extra.error.code");
    intent.getStringExtra("com.bn.intent.extra.error.text");
    String errorDesc = intent.getStringExtra("com.bn.intent.extra.error.desc");
    // The listener is called without a null check, so setListener has to run before the receiver
    // gets broadcasts.
    listener.onLendOpResult(action, errorStatusCode, errorDesc);
  }
}
