package com.bn.nook.util;

/**
 * Small facts about the app's content types.
 */
public final class NookUtils {

    private NookUtils() {
    }

    /** The MIME type of a comic book archive. */
    public static String getCbzMimeType() {
        return "application/x-cbz";
    }
}
