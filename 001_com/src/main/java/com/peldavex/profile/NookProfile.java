package com.peldavex.profile;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the other parts of the app that the current profile changed.
 */
public final class NookProfile {
    public static final String ACTION_PROFILE_SWITCHED = "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST";
    public static final String EXTRA_NEW_ID = ACTION_PROFILE_SWITCHED + "_NEW_ID";
    public static final String EXTRA_TIMESTAMP = ACTION_PROFILE_SWITCHED + "_TIMESTAMP";
    public static final String EXTRA_NEW_TYPE = ACTION_PROFILE_SWITCHED + "_NEW_TYPE";
    public static final String EXTRA_NEW_NAME = ACTION_PROFILE_SWITCHED + "_NEW_NAME";

    private NookProfile() {
    }

    /**
     * Sticky, so that a receiver registered after the switch still gets the new profile's id,
     * type and first name, with the time of the switch.
     */
    @SuppressWarnings("deprecation")
    public static void sendProfileSwitchedStickyBroadcast(Context context, long profileId, int type, String firstName) {
        final Intent intent = new Intent(ACTION_PROFILE_SWITCHED);
        intent.putExtra(EXTRA_NEW_ID, profileId);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_NEW_TYPE, type);
        intent.putExtra(EXTRA_NEW_NAME, firstName);
        context.sendStickyBroadcast(intent);
    }
}
