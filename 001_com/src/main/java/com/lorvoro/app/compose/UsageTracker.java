package com.lorvoro.app.compose;

import com.urbanairship.UAirship;

/**
 * What the push and usage service (Airship) was set up with: whether it runs against production
 * and the channel id it gave the device. Before it is set up, neither is known.
 */
public final class UsageTracker {
    private UsageTracker() {
    }

    public static boolean isInProduction() {
        return UAirship.isFlying() && UAirship.shared().getAirshipConfigOptions().inProduction;
    }

    public static String getChannelId() {
        return UAirship.isFlying() ? UAirship.shared().getPushManager().getChannelId() : null;
    }
}
