/*
 * Forwards each boot-completed broadcast to AppAnalytics with only the context; the intent's
 * action and extras are never read.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.AppAnalytics;

/**
 * Receives boot completed broadcasts.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    AppAnalytics.onBootCompleted(context);
  }
}
