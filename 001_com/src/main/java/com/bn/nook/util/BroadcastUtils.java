/*
 * Sends an intent through LocalBroadcastManager, so only receivers registered with that manager
 * inside this process receive it.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts that stay inside the app's process.
 */
public final class BroadcastUtils {

    private BroadcastUtils() {
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
