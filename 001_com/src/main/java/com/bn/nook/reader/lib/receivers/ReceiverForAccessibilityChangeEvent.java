package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.ReaderActivityLib;

/**
 * Registered by the lib reader screen for the accessibility mode change: the screen reads its
 * accessibility and accessible-content state again.
 */
public class ReceiverForAccessibilityChangeEvent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof ReaderActivityLib) {
            ReaderActivityLib activity = (ReaderActivityLib) context;
            activity.setAccessible();
            activity.setAccessibleContent();
        }
    }
}
