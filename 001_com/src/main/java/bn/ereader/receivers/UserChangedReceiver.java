/*
 * Calls onUserChanged for every broadcast received, whatever its action or extras, once
 * setListener has supplied a non-null listener.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserChangedReceiver extends BroadcastReceiver {

  private UserChangedListener listener = null;

  public final void setListener(UserChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (listener != null) {
      listener.onUserChanged();
    }
  }
}
