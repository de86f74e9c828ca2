package com.bn.nook.reader.util;

import android.content.Context;
import android.view.KeyEvent;

import com.bn.nook.util.CrashTracker;

/**
 * Leaves the keys pressed in the reader in the crash report's breadcrumbs.
 */
public final class KeyEventLogger {

    private KeyEventLogger() {
    }

    public static void logKeyEvent(int keyCode, Context context) {
        CrashTracker.leaveBreadcrumb(context.getClass().getSimpleName() + " key " + KeyEvent.keyCodeToString(keyCode));
    }
}
