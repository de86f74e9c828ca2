/*
 * Reports profile-switch broadcasts to the ProfileSwitchListener supplied through setListener,
 * passing the new profile id and the switch timestamp from the extras. Broadcasts with other
 * actions, or received while no listener is set, are ignored.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bn.ereader.util.DebugLog;

public class ProfileSwitchReceiver extends BroadcastReceiver {

  private ProfileSwitchListener listener = null;

  public final void setListener(ProfileSwitchListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DebugLog.enabled)
      DebugLog.log("ProfileSwitchReceiver", " onReceive");

    String action = intent.getAction();
    if (action.equals("bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST")) {
      if (listener != null) {
        Bundle extras = intent.getExtras();
        extras.getLong("bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_OLD_ID");
        // Bundle.getLong yields 0 for a missing key, so an absent id or timestamp reaches the
        // listener as 0.
        listener.onProfileSwitched(
          extras.getLong("bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_NEW_ID"),
          extras.getLong("bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST_TIMESTAMP"));
      }
    }
  }
}
