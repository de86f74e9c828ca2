package com.bn.nook.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * The root of a focusable popup (the readers' contents panels): the back key, which the popup's
 * window takes before the activity sees it, runs the given action instead of only closing the
 * window.
 */
public class BackAwareLayout extends FrameLayout {
    private final Runnable mOnBack;

    public BackAwareLayout(Context context, Runnable onBack) {
        super(context);
        mOnBack = onBack;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The action runs once, on the key's release.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                mOnBack.run();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
