package com.bn.nook.util;

import android.content.Context;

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

    /** A string resource's text; empty without a context. */
    public static String getResourceString(Context context, int id) {
        return context != null ? context.getString(id) : "";
    }
}
