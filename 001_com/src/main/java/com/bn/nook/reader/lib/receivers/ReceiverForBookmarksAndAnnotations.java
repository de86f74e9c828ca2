/*
 * Turns sync broadcasts into a single static flag that the reader polls: any intent reporting
 * synced annotations or bookmarks marks it dirty, and isDirtyAndClear hands the flag back once and
 * resets it.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverForBookmarksAndAnnotations extends BroadcastReceiver
{
    private static final String TAG = ReceiverForBookmarksAndAnnotations.class.getSimpleName();

    private static boolean sDirty = false;

    /**
     * Several broadcasts before one poll collapse into a single true; the next call returns false
     * until another sync arrives.
     */
    public static boolean isDirtyAndClear() {
        boolean dirty = sDirty;
        sDirty = false;

        return dirty;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getBooleanExtra("com.bn.nook.intent.extra.synced.annotations", false) ||
            intent.getBooleanExtra("com.bn.nook.intent.extra.synced.bookmarks", false)) {
            sDirty = true;
        }
    }
}
