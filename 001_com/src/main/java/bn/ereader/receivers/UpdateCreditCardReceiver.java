package bn.ereader.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.app.ui.CreditCardAlertActivity;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

/**
 * Records the credit card notification and shows the credit card alert
 * when the user has no default credit card.
 */
public class UpdateCreditCardReceiver extends BroadcastReceiver {

  /**
   * Used both to build the alert intent and to start the alert for a result.
   */
  private Activity activity;

  public UpdateCreditCardReceiver(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    //Keep track of the notification for this ean
    CreditNotificationsReceiver.addNotification(intent);
    
    // check if the user has already default credit card
    Intent intentCreditCard = new Intent(activity, CreditCardAlertActivity.class);
    boolean hasDefaultCreditCard = Preferences.getBoolean(
        "userHasDefaultCreditCard",
        false);

    DebugLog.log("UpdateCreditCardReceiver", "Broadcast received, USER_HAS_DEFAULT_CREDIT_CARD_KEY = " + hasDefaultCreditCard);
    if (!hasDefaultCreditCard) {
      // Request code 0 is what this activity receives back in onActivityResult.
      activity.startActivityForResult(intentCreditCard, 0);
    }
  }
}
