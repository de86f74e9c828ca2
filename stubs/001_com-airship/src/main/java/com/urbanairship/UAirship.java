// Stand-in for the Airship SDK's entry point (com.urbanairship.UAirship). No Airship service is
// reachable here: takeOff sets up the local parts (push settings and tags, actions, in-app message
// scheduling, the message inbox) and gives the device a channel id that it keeps.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.actions.ActionRegistry;
import com.urbanairship.iam.InAppMessageManager;
import com.urbanairship.iam.LegacyInAppMessageManager;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

import java.util.UUID;

public class UAirship {
    private static final String PREFERENCES = "com.urbanairship.preferences";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static volatile UAirship sShared;

    private final Application mApplication;
    private final PushManager mPushManager;
    private final ActionRegistry mActionRegistry = new ActionRegistry();
    private final InAppMessageManager mInAppMessageManager = new InAppMessageManager();
    private final com.urbanairship.analytics.Analytics mAnalytics = new com.urbanairship.analytics.Analytics();
    private final LegacyInAppMessageManager mLegacyInAppMessageManager = new LegacyInAppMessageManager(mInAppMessageManager);
    private final RichPushInbox mInbox = new RichPushInbox();
    private final NamedUser mNamedUser = new NamedUser();

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(Application application) {
        mApplication = application;
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        mPushManager = new PushManager(channelId);
    }

    /**
     * Sets Airship up once per process; the callback runs on the main thread when it is ready.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions config, OnReadyCallback callback) {
        if (sShared == null) {
            sShared = new UAirship(application);
        }
        if (callback != null) {
            final UAirship airship = sShared;
            new Handler(Looper.getMainLooper()).post(() -> callback.onAirshipReady(airship));
        }
    }

    public static boolean isFlying() {
        return sShared != null;
    }

    /**
     * The instance that takeOff set up; before takeOff there is none.
     */
    public static UAirship shared() {
        UAirship airship = sShared;
        if (airship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return airship;
    }

    public Application getApplication() {
        return mApplication;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public ActionRegistry getActionRegistry() {
        return mActionRegistry;
    }

    public com.urbanairship.analytics.Analytics getAnalytics() {
        return mAnalytics;
    }

    public InAppMessageManager getInAppMessagingManager() {
        return mInAppMessageManager;
    }

    public LegacyInAppMessageManager getLegacyInAppMessageManager() {
        return mLegacyInAppMessageManager;
    }

    public RichPushInbox getInbox() {
        return mInbox;
    }

    public NamedUser getNamedUser() {
        return mNamedUser;
    }
}
