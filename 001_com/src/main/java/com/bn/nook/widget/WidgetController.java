package com.bn.nook.widget;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The on-screen widget of the screen in front: shown when a screen of the app comes to the
 * front on a device other than an e-paper one, dismissed when the app is no longer the active
 * foreground app. It keeps the screen it is shown on only weakly, so a finished screen is not
 * held
 */
public class WidgetController {
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    public void show(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void dismiss() {
        mActivity.clear();
    }
}
