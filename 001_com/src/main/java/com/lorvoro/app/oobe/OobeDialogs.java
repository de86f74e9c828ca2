package com.lorvoro.app.oobe;

import android.app.Activity;

/**
 * Dialog and header helpers of the first-run screens.
 */
public final class OobeDialogs {
    private OobeDialogs() {
    }

    /**
     * Sets the screen's header: the title, and the subtitle on the action bar when the screen has
     * one (a null subtitle clears it).
     */
    public static void setHeaderText(Activity activity, CharSequence title, CharSequence subtitle) {
        activity.setTitle(title);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setSubtitle(subtitle);
        }
    }
}
