package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

/**
 * Stand-in for the Samsung multi-window SDK's activity wrapper. Without the vendor's window
 * manager an activity always runs full screen: it is never in a multi-window, scaled or
 * minimized state, and launch intents need no window zone.
 */
public class SMultiWindowActivity {
    public static final int ZONE_FULL = 15;

    private final Activity activity;

    /**
     * Told when the activity enters or leaves multi-window, is resized or moves to another zone
     */
    public interface StateChangeListener {
        void onModeChanged(boolean isMultiWindow);

        void onSizeChanged(Rect rect);

        void onZoneChanged(int zone);
    }

    public SMultiWindowActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isMultiWindow() {
        return false;
    }

    public boolean isScaleWindow() {
        return false;
    }

    /**
     * A full-screen activity cannot be minimized into a window; it is left as it is
     */
    public void minimizeWindow() {
    }

    /**
     * The activity's window in screen pixels: the part of the display that it is given
     */
    public Rect getRectInfo() {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /**
     * The activity never enters multi-window, so the listener is never told of a change
     */
    public void setStateChangeListener(StateChangeListener listener) {
    }

    /**
     * Without window zones every activity opens full screen, so the intent is left as it is
     */
    public static void makeMultiWindowIntent(Intent intent, int zone) {
    }
}
