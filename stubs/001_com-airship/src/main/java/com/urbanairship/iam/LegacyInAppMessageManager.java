// Stand-in for the Airship SDK's legacy in-app messages (com.urbanairship.iam.LegacyInAppMessageManager):
// a push that carries an in-app message (its "com.urbanairship.in_app" extra, the message text)
// schedules that message; the app's extender gives the schedule its triggers.
package com.urbanairship.iam;

import android.content.Context;

import com.urbanairship.push.PushMessage;

public class LegacyInAppMessageManager {
    public static final String EXTRA_IN_APP = "com.urbanairship.in_app";

    private final InAppMessageManager mInAppMessageManager;
    private ScheduleInfoBuilderExtender mExtender;

    public interface ScheduleInfoBuilderExtender {
        InAppMessageScheduleInfo.Builder extend(Context context, InAppMessageScheduleInfo.Builder builder, LegacyInAppMessage message);
    }

    public LegacyInAppMessageManager(InAppMessageManager inAppMessageManager) {
        mInAppMessageManager = inAppMessageManager;
    }

    public void setScheduleBuilderExtender(ScheduleInfoBuilderExtender extender) {
        mExtender = extender;
    }

    /**
     * Schedules the push's in-app message, if it carries one, and gives the schedule id; null
     * for a push without one.
     */
    public String onPushReceived(Context context, PushMessage push) {
        if (!push.getPushBundle().containsKey(EXTRA_IN_APP)) {
            return null;
        }
        String id = push.getCanonicalPushId();
        String alert = push.getPushBundle().getString(EXTRA_IN_APP);
        LegacyInAppMessage legacy = new LegacyInAppMessage(id, alert);
        InAppMessageScheduleInfo.Builder builder = InAppMessageScheduleInfo.newBuilder()
                .setMessage(new InAppMessage(id, alert));
        if (mExtender != null) {
            builder = mExtender.extend(context, builder, legacy);
        }
        return mInAppMessageManager.schedule(builder.build());
    }
}
