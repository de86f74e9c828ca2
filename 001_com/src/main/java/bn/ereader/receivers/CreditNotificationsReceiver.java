package bn.ereader.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of credit card notifications by ean and cancels them.
 */
public class CreditNotificationsReceiver extends BroadcastReceiver {

  /**
   * Shared by all instances and static callers and keyed by ean. A later notification for the same
   * ean replaces the earlier entry.
   */
  private static ConcurrentHashMap notifications = new ConcurrentHashMap<String, CreditNotification>();;

  /**
   * This method cancels a notification with the specified id.
   * 
   * @param notificationId The id of the notification.
   */
  private static void cancelNotification(Context context, int notificationId) {
    if (DebugLog.enabled)
      DebugLog.log("CreditNotificationsReceiver", "Canceling notification with id " + notificationId);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(notificationId);
  }

  /**
   * This method removes the credit card notification associated with the ean.
   * 
   * @param ean The ean of the content associated with the notification.
   */
  public static void removeNotification(Context context, String ean) {
    if (DebugLog.enabled)
      DebugLog.log("CreditNotificationsReceiver", "Removing ean " + ean);

    if (notifications.containsKey(ean)) {
      // Cancels the posted notification first, while the entry still holds its id.
      cancelNotification(context, ((CreditNotification) notifications.get(ean)).notificationId);
      notifications.remove(ean);
    }
  }

  /**
   * This method removes all notification.
   * 
   * @param startUpdateAndDownload If true, each removed entry is also passed to
   *                                AppUtils.updateCreditCardNotification
   */
  public static void removeAllNotifications(Context context, boolean startUpdateAndDownload) {
    if (DebugLog.enabled)
      DebugLog.log("CreditNotificationsReceiver",
          "Removing all CC notifications, download = " + startUpdateAndDownload);

    // A live view of the map. ConcurrentHashMap iteration does not throw if entries change during
    // the loop.
    Collection<CreditNotification> values = notifications.values();

    for (CreditNotification notification : values) {
      cancelNotification(context, notification.notificationId);

      // The update call gets true for every removed entry.
      if (startUpdateAndDownload) {
        AppUtils.updateCreditCardNotification(context,
            notification.ean, 
            notification.productType, 
            true);
      }
    }
    // Cleared only after every entry has been cancelled and, if asked, updated.
    notifications.clear();
  }

  /**
   * Records the notification carried by the intent so it can later be cancelled by ean.
   */
  public static void addNotification(Intent intent) {
    // Intents without an ean are ignored. A missing product type or notification id defaults to 0.
    if (intent.hasExtra("EXTRA_EAN")) {
      String ean = intent.getStringExtra("EXTRA_EAN");
      int productType = intent.getIntExtra("EXTRA_PRODUCT_TYPE", 0);
      int notificationId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", 0);

      CreditNotification notification = new CreditNotification(ean, productType, notificationId);
      notifications.put(ean, notification);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (DebugLog.enabled)
      DebugLog.log("CreditNotificationsReceiver", "Broadcast received with action " + action);

    if ("bn.ereader.intent.action.REQUIRES_CREDIT_CARD".equals(action)) {
      addNotification(intent);

    } else if ("bn.ereader.intent.action.REMOVE_CC_NOTIFICATION".equals(action)) {
      // This only stops tracking the ean. The posted notification is not cancelled here.
      if (intent.hasExtra("EXTRA_EAN"))
        notifications.remove(intent.getStringExtra("EXTRA_EAN"));
    }
  }
}
