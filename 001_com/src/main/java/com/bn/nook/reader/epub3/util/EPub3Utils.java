/*
 * Answers the two-page-mode setting with true for every context and book.
 */
package com.bn.nook.reader.epub3.util;

import android.content.Context;

public class EPub3Utils {
    
    public static boolean getTwoPageModeSettings(Context context, long bookId) {
        return true;
    }
}
