/*
 * Connects the app to the Urban Airship push and in-app messaging SDK and keeps it in step with
 * the device, the current profile and the push preference. onInitialize either disables the SDK's
 * components when feature 41 is off, or calls takeOff; once the SDK is ready it sets the
 * notification look, tags, action overrides and notification button groups. In-app messages are
 * held back. Each legacy message gets a custom-event trigger, and per-screen flags from a push
 * bundle are serialized into shared preferences. The event fires only when the current activity's
 * screen has a true flag, and showing a message clears the flags. A push's canonical ID waits in a
 * static field until the next non-push short-name deep link uses it.
 */
package com.lorvoro.app.ua;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bn.authentication.AuthenticationManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.Report;
import com.lorvoro.util.LocalizationUtils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionArguments;
import com.urbanairship.actions.ActionRegistry;
import com.urbanairship.actions.ActionResult;
import com.urbanairship.actions.DeepLinkAction;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.automation.Triggers;
import com.urbanairship.iam.InAppMessage;
import com.urbanairship.iam.InAppMessageListener;
import com.urbanairship.iam.InAppMessageScheduleInfo;
import com.urbanairship.iam.LegacyInAppMessage;
import com.urbanairship.iam.LegacyInAppMessageManager;
import com.urbanairship.iam.ResolutionInfo;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.TagEditor;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationActionButton;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class UaUtils {

    private static final String TAG = "UA";
    /**
     * Receivers made by registerInAppMsgReceiver, keyed by the activity's toString().
     * unRegisterInAppMsgReceiver must get the same activity instance to find and unregister its
     * receiver.
     */
    private static HashMap<String, BroadcastReceiver> sInAppReceivers = new HashMap<>();
    /**
     * Canonical push ID captured by parseBundleAndStoreInPref. The "^d" deep-link action passes it
     * to handleDeepLinkFull and then resets it to null, so it is attached to at most one deep
     * link.
     */
    private static String mPushMsgID = null;


    /**
     * Early initialization of UA.
     */
    public static void onInitialize(final Application application) {

        // With feature 41 off, the SDK's receivers and job service are disabled and takeOff is
        // never called. DONT_KILL_APP keeps the running process alive while the component state
        // changes. Several other public methods return early on the same check so they never reach
        // UAirship.shared().
        if (!NookApplication.hasFeature(41)) {
            PackageManager pm = application.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName("bn.ereader", "com.urbanairship.CoreReceiver"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName("bn.ereader", "com.lorvoro.app.ua.PushIntentReceiver"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName("bn.ereader", "com.urbanairship.job.AirshipService"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return;
        }

        try {
            Log.d(TAG, "onInitialize");
            AirshipConfigOptions config = null;
            // Only debug builds get an explicit development config with production turned off.
            // Otherwise config stays null and takeOff uses the SDK's default configuration.
            if (DeviceUtils.isDebugBuild(NookApplication.getContext())) {
                Log.d(TAG, "use UA dev key");
                AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
                builder.setInProduction(false);
                builder.setDevelopmentAppKey("YOUR_UA_DEV_APP_KEY");
                builder.setDevelopmentAppSecret("YOUR_UA_DEV_APP_SECRET");
                builder.setFcmSenderId("YOUR_FCM_SENDER_ID");
                config = builder.build();
            }
            Log.d(TAG, "call takeOff");
            // The setup that needs UAirship.shared() runs in this callback, once takeOff has
            // finished. The catch below only covers exceptions thrown synchronously by takeOff
            // itself, not ones raised later inside the callback.
            UAirship.takeOff(application, config, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    PushManager pushManager = UAirship.shared().getPushManager();
                    // Notifications use the app's small icon with a transparent accent color, and
                    // vibration is turned off for pushes.
                    DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(application);
                    notificationFactory.setSmallIconId(R.drawable.ua_icon);
                    notificationFactory.setColor(Color.TRANSPARENT);

                    pushManager.setNotificationFactory(notificationFactory);
                    pushManager.setVibrateEnabled(false);
                    // setTags runs its work on a background task, so tags may reach the push
                    // manager after the listeners and buttons below are installed.
                    UaUtils.setTags(application);
                    Log.d(TAG, "ChannelId=" + UAirship.shared().getPushManager().getChannelId());
                    /**
                     * 1. Override the actions to perform when a button is tapped
                     */

                    addListeners();

                    /**
                     * 2. Define the custom buttons
                     */
                    addCustomInteractiveButtons();
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "onInitialize exception", ex);
        }
    }

    /**
     * Installs the SDK hooks: it replaces the default deep-link actions, makes legacy in-app
     * messages wait for a custom event, and clears the stored screen flags when a message is
     * shown. It needs the SDK to be ready, so it is called only from the takeOff callback.
     */
    private static void addListeners() {
        //Add listener for deep_link_action interaction
        //check if the registered deep link action interactive notification in UA
        ActionRegistry.Entry actionEntry = UAirship.shared().getActionRegistry().getEntry("deep_link_action");
        // getEntry returns null when no action is registered under that name, and then the
        // registry is left as it is.
        if (null != actionEntry) {
            // The replacement action does nothing for any argument and just returns an empty
            // result.
            actionEntry.setDefaultAction(new DeepLinkAction() {

                        @Override
                        public ActionResult perform(ActionArguments args) {
                            return ActionResult.newEmptyResult();
                        }
                    }
            );
        }

        // Under the short action name, the replacement opens the link through the common deep-link
        // handler instead of doing nothing.
        ActionRegistry.Entry shortNameEntry = UAirship.shared().getActionRegistry().getEntry("^d");
        if (null != shortNameEntry) {
            shortNameEntry.setDefaultAction(new DeepLinkAction() {

                        @Override
                        public ActionResult perform(ActionArguments args) {

                            // Metadata with the push-message key marks actions run from a push.
                            // Those return early and leave mPushMsgID untouched, so only a deep
                            // link that does not come from a push uses the stored ID.
                            if (args.getMetadata().containsKey("com.urbanairship.PUSH_MESSAGE")) {
                                Log.d(TAG, "Don't handle deeplink for Push Notification. It is already done in PushIntentReceiver");
                                return ActionResult.newEmptyResult();
                            }
                            // getString() is null when the action value is not a JSON string. Then
                            // no link is launched, but the push ID below is still cleared.
                            String link = args.getValue().getString();
                            Application application = NookApplication.getApplication();
                            Log.d(TAG, "Deep Link Url: " + link);
                            if (null != link) {
                                CommonLaunchUtils.handleDeepLinkFull(application, link, null, mPushMsgID);
                            }
                            // The ID is cleared after each non-push run so that one push's ID is
                            // not attached to a later, unrelated deep link.
                            mPushMsgID = null;
                            return ActionResult.newEmptyResult();
                        }
                    }
            );
        }


        /**
         * In-App Scheduler- On Custom event.
         *
         */
        UAirship.shared().getLegacyInAppMessageManager().setScheduleBuilderExtender(
                new LegacyInAppMessageManager.ScheduleInfoBuilderExtender() {
                    @Override
                    public InAppMessageScheduleInfo.Builder extend(Context context,
                                                                   InAppMessageScheduleInfo.Builder builder,
                                                                   LegacyInAppMessage legacyInAppMessage) {

                        // Each legacy message's schedule gets one trigger that fires after a
                        // single "showPendingInAppMessage" custom event, with a count goal of 1.
                        // That is the same event name that checkPendingInAppMsgToDisplay tracks,
                        // so a message waits until a screen check fires it once.
                        Triggers.CustomEventTriggerBuilder customEventTriggerBuilder = Triggers.newCustomEventTriggerBuilder();
                        customEventTriggerBuilder.setEventName("showPendingInAppMessage");
                        customEventTriggerBuilder.setCountGoal(1);

                        builder.setTriggers(Arrays.asList(customEventTriggerBuilder.build()));

                        return builder;
                    }
                });

        /** In-App Message event Listener
         *
         */
        UAirship.shared().getInAppMessagingManager().addListener(new InAppMessageListener() {
            @Override
            public void onMessageDisplayed(String scheduleId, InAppMessage inAppMessage) {
                //if In-App Message is displayed, remove the Key-vales from Pref.
                Log.d(TAG, " onMessageDisplayed");
                // Storing an empty map makes the size check in checkPendingInAppMsgToDisplay fail.
                // No further event is tracked until a new push bundle stores flags again through
                // parseBundleAndStoreInPref.
                UaUtils.storeInAppMsgValuesInPref(NookApplication.getContext(), new HashMap<String, Boolean>());
            }

            @Override
            public void onMessageFinished(String scheduleId, InAppMessage inAppMessage, ResolutionInfo resolutionInfo) {
                Log.d(TAG, " onMessageFinished");

            }
        });
    }

    /**
     * Registers the named button groups that a push can refer to by group ID, each holding one or
     * two buttons. Buttons built with setPerformsInForeground(true) bring the app forward; the
     * no-thanks button is built with false.
     */
    private static void addCustomInteractiveButtons() {
        PushManager pushManager = UAirship.shared().getPushManager();
        NotificationActionButton.Builder buttonBuilder;

        // Open the app
        buttonBuilder = new NotificationActionButton.Builder("custom_button_open_the_app");
        buttonBuilder.setLabel(R.string.open_the_app);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton openTheAppButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder = new NotificationActionButtonGroup.Builder();
        bulder.addNotificationActionButton(openTheAppButton);
        pushManager.addNotificationActionButtonGroup("custom_open_the_app", bulder.build());


        // Shop the Sale
        buttonBuilder = new NotificationActionButton.Builder("custom_button_shop_the_sale");
        buttonBuilder.setLabel(R.string.shop_the_sale);
        buttonBuilder.setIcon(R.drawable.ic_notification_button_cart);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton shopTheSaleButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder2 = new NotificationActionButtonGroup.Builder();
        bulder2.addNotificationActionButton(shopTheSaleButton);
        pushManager.addNotificationActionButtonGroup("custom_shop_the_sale", bulder2.build());

        // learn more
        buttonBuilder = new NotificationActionButton.Builder("custom_button_learn_more");
        buttonBuilder.setLabel(R.string.learn_more);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton learnMoreButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder3 = new NotificationActionButtonGroup.Builder();
        bulder3.addNotificationActionButton(learnMoreButton);
        pushManager.addNotificationActionButtonGroup("custom_learn_more", bulder3.build());

        // buy now
        buttonBuilder = new NotificationActionButton.Builder("custom_button_buy_now");
        buttonBuilder.setLabel(R.string.buy_now);
        buttonBuilder.setIcon(R.drawable.ic_notification_button_cart);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton buyNowButton = buttonBuilder.build();

        // no thanks
        buttonBuilder = new NotificationActionButton.Builder("custom_button_no_thanks");
        buttonBuilder.setLabel(R.string.no_thanks);
        buttonBuilder.setPerformsInForeground(false);
        NotificationActionButton noThanksButton1 = buttonBuilder.build();

        // The no-thanks button built above is reused here and in the opt-in group, so both groups
        // share its ID and its background setting.
        NotificationActionButtonGroup.Builder bulder4 = new NotificationActionButtonGroup.Builder();
        bulder4.addNotificationActionButton(buyNowButton)
                .addNotificationActionButton(noThanksButton1);
        pushManager.addNotificationActionButtonGroup("custom_buy_now_or_no_thanks", bulder4.build());

        // go (for deeplink)
        buttonBuilder = new NotificationActionButton.Builder("custom_button_go");
        buttonBuilder.setLabel(R.string.go);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton goButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder5 = new NotificationActionButtonGroup.Builder();
        bulder5.addNotificationActionButton(goButton);
        pushManager.addNotificationActionButtonGroup("custom_go", bulder5.build());

        // explore_now (for deeplink)
        buttonBuilder = new NotificationActionButton.Builder("custom_button_explore_now");
        buttonBuilder.setLabel(R.string.explore_now);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton exploreButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder6 = new NotificationActionButtonGroup.Builder();
        bulder6.addNotificationActionButton(exploreButton);
        pushManager.addNotificationActionButtonGroup("custom_explore_now", bulder6.build());

        // explore free samples
        buttonBuilder = new NotificationActionButton.Builder("custom_button_explore_free_samples");
        buttonBuilder.setLabel(R.string.explore_free_samples);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton exploreFreeButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder7 = new NotificationActionButtonGroup.Builder();
        bulder7.addNotificationActionButton(exploreFreeButton);
        pushManager.addNotificationActionButtonGroup("custom_explore_free_samples", bulder7.build());

        // shop bestsellers
        buttonBuilder = new NotificationActionButton.Builder("custom_button_shop_bestsellers");
        buttonBuilder.setLabel(R.string.shop_bestsellers);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton shopBestsellersButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder8 = new NotificationActionButtonGroup.Builder();
        bulder8.addNotificationActionButton(shopBestsellersButton);
        pushManager.addNotificationActionButtonGroup("custom_shop_bestsellers", bulder8.build());

        // shop new release
        buttonBuilder = new NotificationActionButton.Builder("custom_button_shop_new_releases");
        buttonBuilder.setLabel(R.string.shop_new_releases);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton shopNewRelease = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder9 = new NotificationActionButtonGroup.Builder();
        bulder9.addNotificationActionButton(shopNewRelease);
        pushManager.addNotificationActionButtonGroup("custom_shop_new_releases", bulder9.build());

        // shop collection
        buttonBuilder = new NotificationActionButton.Builder("custom_button_shop_the_collection");
        buttonBuilder.setLabel(R.string.shop_the_collection);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton shopCollectionButton = buttonBuilder.build();
        NotificationActionButtonGroup.Builder bulder10 = new NotificationActionButtonGroup.Builder();
        bulder10.addNotificationActionButton(shopCollectionButton);
        pushManager.addNotificationActionButtonGroup("custom_shop_the_collection", bulder10.build());

        // opt in
        buttonBuilder = new NotificationActionButton.Builder("custom_button_opt_in");
        buttonBuilder.setLabel(R.string.opt_in);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton optInButton = buttonBuilder.build();

        NotificationActionButtonGroup.Builder bulder11 = new NotificationActionButtonGroup.Builder();
        bulder11.addNotificationActionButton(optInButton)
                .addNotificationActionButton(noThanksButton1);
        pushManager.addNotificationActionButtonGroup("custom_opt_in_or_no_thanks", bulder11.build());

        // remind me later
        buttonBuilder = new NotificationActionButton.Builder("custom_button_remind_me_later");
        buttonBuilder.setLabel(R.string.remind_me_later);
        buttonBuilder.setPerformsInForeground(true);
        NotificationActionButton remindMeLaterButton = buttonBuilder.build();

        // The opt-in button is shared with the previous group; only the second button differs,
        // remind-me-later instead of no-thanks.
        NotificationActionButtonGroup.Builder bulder12 = new NotificationActionButtonGroup.Builder();
        bulder12.addNotificationActionButton(optInButton)
                .addNotificationActionButton(remindMeLaterButton);
        pushManager.addNotificationActionButtonGroup("custom_opt_in_or_remind_me_later", bulder12.build());

    }

    /**
     * Builds the tag set and alias on a background thread, because it reads the profile through
     * the content resolver and the account data. It then hands them to the push manager in
     * onPostExecute. Each call also re-derives the push-enabled setting from the preference and
     * the profile.
     */
    public static void setTags(final Context context) {

        if (!NookApplication.hasFeature(41)) {
            return;
        }

        AsyncTask<Void, Void, UaTagsAndAlias> setTagsTask = new AsyncTask<Void, Void, UaTagsAndAlias>() {
            @Override
            protected UaTagsAndAlias doInBackground(Void... args) {
                Profile.ProfileInfo pi = Profile.getCurrentProfileInfo(context.getContentResolver());
                Log.d(TAG, "setTags");

                UaTagsAndAlias tagsValuesCache = new UaTagsAndAlias();
                tagsValuesCache.setTagFromKeyValuePair("NookOEMModel", Build.MODEL);
                tagsValuesCache.setTagFromKeyValuePair("NookTimezone", DeviceUtils.getTimeZoneAsUtcOffset());
                tagsValuesCache.setTagFromKeyValuePair("NookLocale", LocalizationUtils.getDefaultLocale().toString());
                tagsValuesCache.setTagFromKeyValuePair("NookVersion", DeviceUtils.getVersionNameFromManifest(context));
                // The same model number is stored under three different tag keys.
                tagsValuesCache.setTagFromKeyValuePair("NookDeviceModel", DeviceManagerInterface.getModelNumber(context));
                tagsValuesCache.setTagFromKeyValuePair("NookCloudModel", DeviceManagerInterface.getModelNumber(context));
                tagsValuesCache.setTagFromKeyValuePair("NookProductType", DeviceManagerInterface.getModelNumber(context));
                tagsValuesCache.setTagFromKeyValuePair("NookDeviceID", DeviceManagerInterface.getSerialNumber(context));
                tagsValuesCache.setTagStandalone("NookProductType_Android_Reading");
                // A non-zero profile ID takes the signed-in path: source, country, customer and
                // profile tags are added, and the customer ID becomes the alias. Either path
                // removes the opposite signed-in or signed-out tag at once through a TagEditor,
                // while the newly built set is applied later in onPostExecute.
                if (pi.getId() != 0) {
                    tagsValuesCache.setTagFromKeyValuePair("NookSourceId", DeviceUtils.getCurrentDevice().getProductSourceId(context));
                    tagsValuesCache.setTagFromKeyValuePair("NookCountry", DeviceUtils.getCountryOfResidence(context));
                    String custId = new AuthenticationManager(context).getUserData().getCustID();
                    tagsValuesCache.setTagFromKeyValuePair("NookCustomerID", custId);
                    tagsValuesCache.setAlias(custId);
                    tagsValuesCache.setTagFromKeyValuePair("NookProfileID", String.valueOf(pi.getId()));
                    tagsValuesCache.setTagStandalone("NookSignedIn");
                    TagEditor tagEditor = UAirship.shared().getPushManager().editTags();
                    tagEditor.removeTag("NookSignedOut");
                    tagEditor.apply();
                } else {
                    TagEditor tagEditor = UAirship.shared().getPushManager().editTags();
                    tagEditor.removeTag("NookSignedIn");
                    tagEditor.apply();
                    tagsValuesCache.setTagStandalone("NookSignedOut");
                }

                // Push stays enabled only if the preference (default true) is true and the profile
                // is not a child. The result is written back to the same preference, so a child
                // profile, for example, leaves it stored as false.
                boolean enableNotification = Preferences.getBoolean(context, "pushEnabled", true);
                enableNotification = enableNotification && !pi.isChild();
                setUserNotificationEnabled(context, enableNotification);

                return tagsValuesCache;
            }

            @Override
            protected void onPostExecute(UaTagsAndAlias values) {
                // Alias and tags are applied together in one setAliasAndTags call, and only when a
                // value came back from the background step.
                if (null != values) {
                    values.logAliasAndTags();
                    UAirship.shared().getPushManager().setAliasAndTags(values.getAlias(), values.getTags());
                    Log.d(TAG, "Tags: " + values.toString());
                }
            }

        };
        // Returns at once; the tags reach the push manager only when onPostExecute runs on the
        // main thread.
        setTagsTask.execute(new Void[0]);
    }

    /**
     * Starts the message screen with the message ID as an extra. FLAG_ACTIVITY_NEW_TASK lets a
     * context that is not an activity, such as the application, start it. Does nothing when
     * feature 41 is off.
     */
    public static void launchMessageActivity(Context context, String messageId) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("bn.ereader.pushnotif.inbox.EXTRA_MESSAGE_ID_KEY", messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores the choice in the preference and sets the SDK's user-notification flag, like
     * setUserNotificationEnabled. Unlike that method, it also reports the new value to analytics.
     */
    public static void reportUserChangedPushEnabledCheckbox(Context context, boolean isChecked) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        Preferences.put(context, "pushEnabled", isChecked);
        UAirship.shared().getPushManager().setUserNotificationsEnabled(isChecked);
        LocalyticsUtils.getInstance();
        LocalyticsUtils.reportPushNotificationEnabledChange(isChecked);
    }

    /**
     * Keeps the stored preference and the SDK's user-notification flag equal. setTags calls it
     * from its background task with the child-profile rule already applied.
     */
    public static void setUserNotificationEnabled(Context context, boolean pushEnabled) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        Log.d(TAG, "setUserNotificationEnabled : " + pushEnabled);
        Preferences.put(context, "pushEnabled", pushEnabled);
        UAirship.shared().getPushManager().setUserNotificationsEnabled(pushEnabled);
    }

    /**
     * Stores In-App Message Custom Key-values in Pref.
     */
    public static void storeInAppMsgValuesInPref(Context context, HashMap<String, Boolean> customEvents) {
        // Serializes the whole map into one string in the default preferences, replacing any
        // earlier flags rather than merging with them. commit() writes synchronously, so a read
        // made right after sees the new value.
        Log.d(TAG, "storeInAppMsgValuesInPref : Values: " + customEvents);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("in_app_msg_custom_key_values", Report.ObjectSerializer.serialize(customEvents));
        editor.commit();
    }

    /**
     * Reads through the application context, so it takes no Context argument. When nothing is
     * stored, the fallback is the serialized empty map, the same form onMessageDisplayed writes.
     * The unchecked cast expects the stored value to be a HashMap of String to Boolean.
     */
    public static HashMap<String, Boolean> getInAppMsgValuesFromPref() {
        HashMap<String, Boolean> customEvents = (HashMap<String, Boolean>)
                Report.ObjectSerializer.deserialize(PreferenceManager
                        .getDefaultSharedPreferences(NookApplication.getContext())
                        .getString("in_app_msg_custom_key_values",
                                Report.ObjectSerializer.serialize(new HashMap<String, Boolean>())));
        return customEvents;
    }

    /**
     * Registers In app msg receiver for activity.
     */
    public static void registerInAppMsgReceiver(final Activity activity) {
        // Each activity gets its own receiver for the in-app broadcast. On receipt it skips child
        // profiles; otherwise it checks the stored flags against this activity's screen.
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        Log.x(TAG, "registerInAppMsgReceiver: " + activity.getLocalClassName());
        BroadcastReceiver inAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "OnReceive: " + intent);
                Profile.ProfileInfo pinfo = Profile.getCurrentProfileInfo(activity.getContentResolver());
                if (!pinfo.isChild()) {
                    checkPendingInAppMsgToDisplay(activity);
                }
            }
        };
        sInAppReceivers.put(activity.toString(), inAppReceiver);
        IntentFilter inAppMsgFilter = new IntentFilter("com.lorvoro.action.IN_APP_MEESAGE_RECEIVED");
        // The filter matches only this action string, so only that broadcast starts the
        // pending-message check.
        activity.registerReceiver(inAppReceiver, inAppMsgFilter);
    }

    public static void unRegisterInAppMsgReceiver(Activity activity) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        Log.x(TAG, "unRegisterInAppMsgReceiver: " + activity.getLocalClassName());
        // A missing entry, as when registration was skipped or already undone, is ignored instead
        // of calling unregisterReceiver.
        BroadcastReceiver inAppMsgReceiver = sInAppReceivers.get(activity.toString());

        if (null != inAppMsgReceiver) {
            sInAppReceivers.remove(activity.toString());
            activity.unregisterReceiver(inAppMsgReceiver);
        }
    }

    /**
     * parses the received Bundle and stores values in Pref
     */
    public static void parseBundleAndStoreInPref(Bundle extras, Context context) {
        // Rebuilds the flag map from a push bundle: each key containing "screen" becomes a flag,
        // and the canonical push ID key sets mPushMsgID. Example: extras {screen_reader="true",
        // screen_shop="no"} store {screen_reader=true, screen_shop=false}, since Boolean.valueOf
        // is true only for "true" in any case. Values under screen keys are cast to String.
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        HashMap<String, Boolean> customEvents = new HashMap<>();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            if (key.contains("screen")) {
                Log.d(TAG, "Screen: " + " KEY: " + key + " Value: " + Boolean.valueOf((String) extras.get(key)));
                customEvents.put(key, Boolean.valueOf((String) extras.get(key)));
            } else if (key.contains("com.urbanairship.push.CANONICAL_PUSH_ID")) {
                mPushMsgID = (String) extras.get(key);
                Log.d(TAG, "push Message ID: " + mPushMsgID);
            }
        }
        // The map is stored even when empty, so a bundle with no screen keys also clears the
        // earlier flags.
        storeInAppMsgValuesInPref(context, customEvents);
    }

    /**
     * Maps Activity class name to Screen String in UA.
     */
    public static String activityToScreenMapping(Activity activityClass) {
        // Takes the last dot-separated part of the local class name and looks it up. Example:
        // "reader.ReaderActivity" gives "ReaderActivity" and then "screen_reader". A name with no
        // dot is used whole, because lastIndexOf returns -1 and the substring starts at 0. Classes
        // not in the table return null.
        String localName = activityClass.getLocalClassName();
        String className = localName.substring(localName.lastIndexOf('.') + 1).trim();
        Log.d(TAG, " Class Name: " + className);
        // The lookup table is rebuilt on every call. Several activities share one screen name; for
        // example, LibraryActivity and MainActivity both map to screen_library.
        HashMap<String, String> activityScreenNameMap = new HashMap<>();
        activityScreenNameMap.put("LibraryActivity", "screen_library");
        activityScreenNameMap.put("MainActivity", "screen_library");
        activityScreenNameMap.put("OIntro", "screen_oobe");
        activityScreenNameMap.put("ORegisterUserLogin", "screen_oobe");
        activityScreenNameMap.put("ORegisterUserCreate", "screen_oobe");
        activityScreenNameMap.put("ReaderActivity", "screen_reader");
        activityScreenNameMap.put("DRPReaderActivity", "screen_reader");
        activityScreenNameMap.put("ProfileV5Activity", "screen_inbox");
        activityScreenNameMap.put("WebStorefrontActivity", "screen_shop");
        activityScreenNameMap.put("QuickReadsActivity", "screen_readouts");
        activityScreenNameMap.put("LcdProductDetailsActivity", "screen_pdp");
        activityScreenNameMap.put("SettingsActivity", "screen_setting");
        activityScreenNameMap.put("ManageContentActivity", "screen_contentmngment");

        if (activityScreenNameMap.containsKey(className)) {
            return activityScreenNameMap.get(className);
        } else {
            return null;
        }
    }

    /**
     * Custom event to trigger In-App Message
     */
    public static void checkPendingInAppMsgToDisplay(Activity activity) {

        // Tracks the custom event that the schedule extender made legacy messages wait for, but
        // only when this activity maps to a screen whose stored flag is true. Example: with stored
        // {screen_reader=true}, a ReaderActivity fires the event and a SettingsActivity does not.
        // Unlike most entry points it does not check feature 41.
        Log.d(TAG, " checkPendingInAppMsgToDisplay");

        // get the stored In-App Message Values.
        HashMap<String, Boolean> customKevValues = getInAppMsgValuesFromPref();

        Log.d(TAG, "Custom Key-Values: " + customKevValues);

        // map activity Class to the screen name
        String screenName = activityToScreenMapping(activity);

        // track Custom event
        if (null != screenName) {
            //compare custom key-values with event received and display pending In-App Msg
            if (customKevValues.size() > 0) {
                // containsKey comes first, so get() is not unboxed for a missing screen. Values
                // written by parseBundleAndStoreInPref come from Boolean.valueOf and so are not
                // null.
                if (customKevValues.containsKey(screenName) && customKevValues.get(screenName)) {
                    Log.d(TAG, "Displaying In-App Message");
                    CustomEvent.Builder customEvent = new CustomEvent.Builder("showPendingInAppMessage");
                    customEvent.create().track();
                }
            }
        }
    }
}
