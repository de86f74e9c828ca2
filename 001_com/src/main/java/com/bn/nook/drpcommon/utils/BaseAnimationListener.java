package com.bn.nook.drpcommon.utils;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing, for listeners that need only some of the events.
 */
public abstract class BaseAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
