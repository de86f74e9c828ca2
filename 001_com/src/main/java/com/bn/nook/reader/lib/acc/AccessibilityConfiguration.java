package com.bn.nook.reader.lib.acc;

public class AccessibilityConfiguration {
    /** The time the navigation gesture is inactivated after a navigation gesture is detected.
     * After this window expires, you will be able to navigate again. */
    public static long getNavGestureGuardTime() {
        // Milliseconds, as passed to sendEmptyMessageDelayed: 4000 means four seconds.
        return 4000;
    }

    /** The threshold of the horizontal velocity of a fling gesture. Any fling with
     * an absolute horizontal velocity exceeding this threshold will result in navigation. */
    public static float getNavFlingThreshold() {
        // Applied with both signs, so a velocityX between -1000 and 1000 triggers no move.
        return 1000F;
    }
}
