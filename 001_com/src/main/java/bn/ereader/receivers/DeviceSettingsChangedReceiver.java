package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.pushnotif.PushNotifications;

/**
 * Receives device settings change broadcasts.
 */
public class DeviceSettingsChangedReceiver extends BroadcastReceiver {
  
  /**
   * The intent is never examined. Any settings broadcast triggers a push notification settings
   * update.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    
    //Pass the settings change on to push notifications
    PushNotifications.updateSettings();
    
  }
  
}
