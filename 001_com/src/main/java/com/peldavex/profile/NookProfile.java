package com.peldavex.profile;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the other parts of the app that the current profile changed.
 */
public final class NookProfile {
    public static final String ACTION_PROFILE_SWITCHED = "com.bn.nook.intent.ACTION_PROFILE_SWITCHED";

    private NookProfile() {
    }

    /**
     * Sticky, so that a receiver registered after the switch still gets the new profile's id,
     * type and first name, as Profile's listeners read them.
     */
    @SuppressWarnings("deprecation")
    public static void sendProfileSwitchedStickyBroadcast(Context context, long profileId, int type, String firstName) {
        final Intent intent = new Intent(ACTION_PROFILE_SWITCHED);
        intent.putExtra("profileId", profileId);
        intent.putExtra("profileType", type);
        intent.putExtra("profileName", firstName);
        context.sendStickyBroadcast(intent);
    }
}
