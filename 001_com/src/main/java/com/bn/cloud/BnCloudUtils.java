package com.bn.cloud;

/**
 * Small helpers of the cloud request layer.
 */
class BnCloudUtils {
    private BnCloudUtils() {
    }

    /**
     * True when the set holds the value; null matches nothing.
     */
    static boolean setContains(String[] set, String value) {
        if (value == null) {
            return false;
        }
        for (String item : set) {
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
