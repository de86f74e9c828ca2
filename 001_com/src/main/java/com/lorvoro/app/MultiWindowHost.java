package com.lorvoro.app;

import android.graphics.Rect;

/**
 * An activity that can run in the split-screen multi-window mode of the device maker; the
 * display helpers ask it for its window's state.
 */
public interface MultiWindowHost {
    /** True while the activity runs in the maker's multi-window mode. */
    boolean isInSMultiWindow();

    /** True when the multi-window mode shows the activity over the whole screen. */
    boolean isFullSizeWindow();

    /** The activity's window, in screen pixels. */
    Rect getWindowRect();

    /** True when the activity may be opened in multi-window mode. */
    boolean isMultiWindowEnabled();

    /** True while another window shares the screen with the activity. */
    boolean isMultiWindowActive();

    /** Leaves multi-window mode for the full screen. */
    void exitMultiWindow();
}
