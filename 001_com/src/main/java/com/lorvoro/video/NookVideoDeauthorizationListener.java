/*
 * Receives a broadcast and, whatever its action or extras, has NookVideoUtils delete the stored
 * VOD tokens for the given context.
 */
package com.lorvoro.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NookVideoDeauthorizationListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delete the VOD tokens
        NookVideoUtils.DeleteVODTokens(context);
    }

}
