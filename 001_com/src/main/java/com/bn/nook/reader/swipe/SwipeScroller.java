/*
 * Animates one integer value from a start to an end over a fixed duration. startScroll sets the
 * target, and update, called per frame, recomputes the value read by getCurrentValue. Outside EPD
 * mode, progress follows a viscous easing curve; in EPD mode it is linear.
 */
package com.bn.nook.reader.swipe;

import android.content.Context;
import android.view.animation.AnimationUtils;

import com.lorvoro.lib.epdcommon.EpdUtils;

public class SwipeScroller {
    private int currentValue;
    private float distance;
    private int duration;
    private boolean finished = true;
    private float invDuration;
    private int startValue;
    private int endValue;
    private float normalizer;
    private long startTime;
    private float velocityFactor;    

    protected SwipeScroller(Context context) {
    }

    private float interpolate(float fraction) {
        float f = fraction * this.velocityFactor;
        // Viscous-fluid easing, skipped in EPD mode
        if (!EpdUtils.isEpd()) {
            if (f < 1.0F) {
                // At f = 1 this branch gives about 0.3679, the constant the other branch starts
                // from, so the curve is continuous.
                f -= 1.0F - (float) Math.exp(-f);
            } else {
                f = 0.36787945F + (1.0F - (float) Math.exp(1.0F - f))
                    * 0.63212055F;    
            }
        }

          return normalizer * f;
    }

    protected boolean update() {
        if (finished) {
            return false;
        }

        // With zero duration the elapsed time is never below it, so the first update jumps
        // straight to endValue.
        int i = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (i < duration) {
            float f = interpolate(i * invDuration);
            this.currentValue = (startValue + Math.round(f * distance));    
        } else {
            this.currentValue = endValue;
            finished = true;
        }
    // Also returns true on the frame that finishes. It returns false only when finished was
    // already set.
    return true;
    }

    protected final void setFinished(boolean flag) {
        finished = flag;
    }

    protected final int getCurrentValue() {
        return currentValue;
    }

    protected void startScroll(int fromX, int fromY, int dx, int dy,
        int duration) {
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startValue = fromX;
        endValue = fromX + dx;
        distance = dx;        
        invDuration = 1.0F / this.duration;

        if (EpdUtils.isEpd()) {
            velocityFactor = 1.0F;
        } else {
            velocityFactor = 10.0F;
        }

        // Reset to 1 so interpolate(1) returns the raw curve value. Its inverse then makes
        // interpolate(1) exactly 1, and in EPD mode that inverse is 1 itself.
        normalizer = 1.0F;
        normalizer = 1.0F / interpolate(1.0F);
    }
}
