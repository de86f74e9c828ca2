/*
 * Receives UA channel and push callbacks: channel events are only logged, each incoming push
 * refreshes the message inbox and sends either an in-app or a new-message broadcast, and
 * notification taps become deep-link or message-screen launches. A tap on the notification body
 * tries, in order, the "URL" extra, the rich message id, then the "^d" or "^u" action value. A
 * button tap first checks that the button id is the one expected for the push's interactive type,
 * then reads that button's "^d" link from the interactive JSON payload. Both open handlers return
 * true only when something was launched, so UA's default handling runs otherwise.
 */
package com.lorvoro.app.ua;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.encore.D;
import com.lorvoro.util.AndroidUtils;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentReceiver extends AirshipReceiver {

    private static final String TAG_UA = "UA";

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        Log.d(TAG_UA, String.format("onChannelCreated. channelId:%s", channelId));
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        Log.d(TAG_UA, String.format("onChannelUpdated. channelId:%s", channelId));
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.d(TAG_UA, String.format("onChannelRegistrationFailed"));
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        // The inbox is refreshed on every push, in-app or not, before the type is checked.
        UAirship.shared().getInbox().fetchMessages();
        // The presence of this bundle key alone picks the in-app path; its value is not inspected
        // here.
        if (message.getPushBundle().containsKey("com.urbanairship.in_app")) {
            Log.d(TAG_UA, "In-App Message Received: " + message.getPushBundle());
            // Parse Bundle and store the Campaign information in Shared Pref
            UaUtils.parseBundleAndStoreInPref(message.getPushBundle(), context);
            // Parsing and storing run before the broadcast, so the campaign data is already
            // written when the intent goes out.
            AndroidUtils.sendBroadcastForO(context, new Intent("com.lorvoro.action.IN_APP_MEESAGE_RECEIVED"));
        } else {
            AndroidUtils.sendBroadcastForO(context, new Intent("com.lorvoro.action.NEW_MESSAGE"));

            if (D.D) {
                String alert = message.getAlert();
                String pushId = message.getRichPushMessageId();  // pushId is the same thing as richPushMessageId
                Bundle extras = message.getPushBundle();

                boolean isRichPush = !TextUtils.isEmpty(pushId);
                // A push without this extra logs 0 as its id.
                int notifId = extras.getInt("com.urbanairship.push.NOTIFICATION_ID", 0);

                Log.d(TAG_UA, String.format("ACTION_PUSH_RECEIVED. alert:%s, pushId:%s, isRich:%s, notifId:%s", alert, pushId, isRichPush, notifId));
            }
        }
    }

    /**
     * This is called when the user taps directly on a notification (ie, not from a button action on the notification).
     */
    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        boolean processedUrl = false;
        if (notificationInfo != null) {
            PushMessage message = notificationInfo.getMessage();
            String alert = message.getAlert();
            String pushId = message.getRichPushMessageId();  // pushId is the same thing as richPushMessageId
            Bundle extras = message.getPushBundle();

            boolean isRichPush = !TextUtils.isEmpty(pushId);
            // A non-null "URL" extra takes priority over the rich message id and the action
            // payload, even when the push is also rich.
            String url = extras.getString("URL");

            Log.d(TAG_UA, String.format("ACTION_NOTIFICATION_OPENED. alert:%s, pushId:%s, isRich:%s, url:%s", alert, pushId, isRichPush, url));

            if (url != null) {
                processedUrl = CommonLaunchUtils.handleDeepLinkFull(context, url, null, pushId);
            } else if (isRichPush) {
                // Launching the message screen is counted as handled without checking a result.
                UaUtils.launchMessageActivity(context, pushId);
                processedUrl = true;
            } else {
                // fallback and check UA's Action payload (as deeplink may be present there)
                Map<String, ActionValue> actions = message.getActions();
                // If "^d" exists but its string is null, nothing is launched and "^u" is not
                // tried, because "^u" is only checked when "^d" is absent.
                ActionValue actionValue = actions.get("^d");  // deeplink field
                if (actionValue != null) {
                    url = actionValue.getString();
                    if (url != null) {
                        processedUrl = CommonLaunchUtils.handleDeepLinkFull(context, url, null, pushId);
                    }
                } else {
                    actionValue = actions.get("^u");  // url field
                    if (actionValue != null) {
                        url = actionValue.getString();
                        if (url != null) {
                            processedUrl = CommonLaunchUtils.handleDeepLinkFull(context, url, null, pushId);
                        }
                    }
                }
            }
            if (!processedUrl) {
                Log.d(TAG_UA, "did not process url");
            }
        }
        // false means UA proceeds with its default handling
        return processedUrl;
    }

    /**
     * Called when user taps on a button in a notification.
     */
    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        // Each interactive type maps to the single button id that is acted on. For example, type
        // "ua_yes_no_foreground" with button "yes" passes, while its "no" button yields actionId
        // "yes", fails the check and returns false.
        Map<String, String> buttonActions = new HashMap<>();
        buttonActions.put("ua_yes_no_foreground", "yes");
        buttonActions.put("ua_yes_no_background", "yes");
        buttonActions.put("ua_accept_decline_foreground", "accept");
        buttonActions.put("ua_shop_now", "shop_now");
        buttonActions.put("ua_buy_now", "buy_now");
        buttonActions.put("ua_follow", "follow");
        buttonActions.put("ua_opt_in", "opt_in");
        buttonActions.put("ua_unfollow", "unfollow");
        buttonActions.put("ua_opt_out", "opt_out");
        buttonActions.put("ua_remind_me_later", "remind");
        buttonActions.put("ua_download", "download");
        buttonActions.put("ua_share", "share");

        buttonActions.put("ua_download_share", "download");
        buttonActions.put("ua_remind_share", "remind");
        buttonActions.put("ua_opt_in_share", "opt_in");
        buttonActions.put("ua_opt_out_share", "opt_out");
        buttonActions.put("ua_follow_share", "follow");
        buttonActions.put("ua_unfollow_share", "unfollow");
        buttonActions.put("ua_shop_now_share", "shop_now");
        buttonActions.put("ua_buy_now_share", "buy_now");
        buttonActions.put("ua_more_like_less_like", "more_like");
        buttonActions.put("ua_like_dislike", "like");
        buttonActions.put("ua_like", "like");
        buttonActions.put("ua_like_share", "like");

        buttonActions.put("custom_open_the_app", "custom_button_open_the_app");
        buttonActions.put("custom_shop_the_sale", "custom_button_shop_the_sale");

        buttonActions.put("custom_learn_more", "custom_button_learn_more");
        buttonActions.put("custom_buy_now_or_no_thanks", "custom_button_buy_now");
        buttonActions.put("custom_go", "custom_button_go");
        buttonActions.put("custom_explore_now", "custom_button_explore_now");
        buttonActions.put("custom_explore_free_samples", "custom_button_explore_free_samples");
        buttonActions.put("custom_shop_bestsellers", "custom_button_shop_bestsellers");
        buttonActions.put("custom_shop_new_releases", "custom_button_shop_new_releases");
        buttonActions.put("custom_shop_the_collection", "custom_button_shop_the_collection");
        buttonActions.put("custom_opt_in_or_no_thanks", "custom_button_opt_in");
        buttonActions.put("custom_opt_in_or_remind_me_later", "custom_button_opt_in");

        boolean processedUrl = false;
        String pushId = null;
        String deeplink = null;
        if (notificationInfo != null && actionButtonInfo != null) {
            PushMessage message = notificationInfo.getMessage();
            String alert = message.getAlert();
            pushId = message.getRichPushMessageId();
            String type = message.getInteractiveNotificationType();  // matches the string ids of notification actions
            String buttonId = actionButtonInfo.getButtonId();
            // actionId is null for an unknown or null type, which is then rejected.
            String actionId = buttonActions.get(type);
            if (actionId == null || !actionId.equals(buttonId)) {
                // action type from UA doesn't match the buttonId - bag it
                Log.d(TAG_UA, "Action not found: " + type);
                // action has not been performed
                return false;
            }

            // the interactive actions payload is keyed by the action ids stored in buttonActions
            String interactiveActions = message.getInteractiveActionsPayload();
            // A null or empty payload skips parsing, so deeplink stays null and the method returns
            // false.
            if (!TextUtils.isEmpty(interactiveActions)) {
                try {
                    // For a payload such as {"yes":{"^d":"link"}} and actionId "yes", deeplink
                    // becomes "link". A missing actionId key or "^d" field throws JSONException.
                    JSONObject object = new JSONObject(interactiveActions);
                    JSONObject buttonObject = object.getJSONObject(actionId);
                    deeplink = buttonObject.getString("^d");  // deeplink field
                } catch (JSONException e) {
                    // no deeplink for this button; deeplink stays null
                }
            }

            Log.d(TAG_UA, String.format("Notification action: alert: \"%s\", type: \"%s\", pushId: \"%s\", buttonId: \"%s\", deeplink: \"%s\"",
                    alert, type, pushId, buttonId, deeplink));
        }

        // deeplink is also null when either info argument was null, so such taps return false.
        if (deeplink != null) {
            processedUrl = CommonLaunchUtils.handleDeepLinkFull(context, deeplink, null, pushId);
        }

        // false means UA will also handle the notification button
        return processedUrl;
    }

}
