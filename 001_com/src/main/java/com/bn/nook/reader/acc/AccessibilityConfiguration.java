package com.bn.nook.reader.acc;

public class AccessibilityConfiguration {

	/**
	 * Get flinging threshold to be captured as intended flinging gesture  
	 */
	static public float getNavFlingThreshold() {
		// Horizontal fling speed must exceed this in either direction to count as navigation.
		return 1000f;
	}
	
    /**
     * In milliseconds, as passed to sendEmptyMessageDelayed.
     */
    public static long getNavGestureGuardTime() {
        return 4000;
    }
}
