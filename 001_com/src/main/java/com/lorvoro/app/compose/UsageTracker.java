package com.lorvoro.app.compose;

import com.urbanairship.UAirship;

/**
 * The channel id that the push and usage service (Airship) gave the device; before it is set up,
 * none is known.
 */
public final class UsageTracker {
    private UsageTracker() {
    }

    public static String getChannelId() {
        return UAirship.isFlying() ? UAirship.shared().getPushManager().getChannelId() : null;
    }
}
