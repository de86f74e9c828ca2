// Stand-in for the Airship SDK's callback receiver (com.urbanairship.AirshipReceiver). It turns the
// broadcasts below into the callbacks that an app overrides: channel created, updated or failed, a
// push received (after its in-app message, if any, is scheduled and its inbox message kept for the inbox's refresh), and a notification or one of its
// buttons opened.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

    /** The channel id of ACTION_CHANNEL_UPDATED; without one, registration failed. */
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    /** True on ACTION_CHANNEL_UPDATED when the channel was just created. */
    public static final String EXTRA_CHANNEL_CREATED = "com.urbanairship.push.EXTRA_CHANNEL_CREATED";
    /** The push's extras (a Bundle) on ACTION_PUSH_RECEIVED and ACTION_NOTIFICATION_OPENED. */
    public static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_BUNDLE";
    /** The id of the posted notification, when one was posted. */
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    /** The id of the tapped button on ACTION_NOTIFICATION_OPENED, when a button was tapped. */
    public static final String EXTRA_BUTTON_ID = "com.urbanairship.push.EXTRA_BUTTON_ID";
    public static final String EXTRA_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_BUTTON_FOREGROUND";

    public static class NotificationInfo {
        private final PushMessage mMessage;
        private final int mNotificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            mMessage = message;
            mNotificationId = notificationId;
        }

        public PushMessage getMessage() {
            return mMessage;
        }

        public int getNotificationId() {
            return mNotificationId;
        }
    }

    public static class ActionButtonInfo {
        private final String mButtonId;
        private final boolean mForeground;

        public ActionButtonInfo(String buttonId, boolean foreground) {
            mButtonId = buttonId;
            mForeground = foreground;
        }

        public String getButtonId() {
            return mButtonId;
        }

        public boolean isForeground() {
            return mForeground;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
            if (channelId == null) {
                onChannelRegistrationFailed(context);
            } else if (intent.getBooleanExtra(EXTRA_CHANNEL_CREATED, false)) {
                onChannelCreated(context, channelId);
            } else {
                onChannelUpdated(context, channelId);
            }
        } else if (ACTION_PUSH_RECEIVED.equals(action)) {
            PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
            if (UAirship.isFlying()) {
                UAirship.shared().getLegacyInAppMessageManager().onPushReceived(context, message);
                UAirship.shared().getInbox().onPushReceived(message);
            }
            onPushReceived(context, message, intent.hasExtra(EXTRA_NOTIFICATION_ID));
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            Bundle bundle = intent.getBundleExtra(EXTRA_PUSH_BUNDLE);
            NotificationInfo info = new NotificationInfo(new PushMessage(bundle), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
            if (buttonId == null) {
                onNotificationOpened(context, info);
            } else {
                onNotificationOpened(context, info, new ActionButtonInfo(buttonId, intent.getBooleanExtra(EXTRA_BUTTON_FOREGROUND, true)));
            }
        }
    }

    protected void onChannelCreated(Context context, String channelId) {
    }

    protected void onChannelUpdated(Context context, String channelId) {
    }

    protected void onChannelRegistrationFailed(Context context) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** True when the app handled the tap itself. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }
}
