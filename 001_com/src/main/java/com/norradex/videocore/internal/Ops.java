package com.norradex.videocore.internal;

/** Small checks that the video core's requests use. */
public final class Ops {
    private Ops() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Whether value is one of the candidates, ignoring case (header names). */
    public static boolean isInList(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
