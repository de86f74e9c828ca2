package com.bn.nook.reader.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * The reader's footer mode, kept across books: 0 shows the page, 1 the chapter, 2 the book and
 * any other value no footer.
 */
public final class ReaderUiState {
    private static final String KEY_FOOTER_MODE = "reader_footer_mode";

    private ReaderUiState() {
    }

    public static int getFooterMode() {
        Context context = ReaderApplication.getContext();
        return context == null ? 0 : PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_FOOTER_MODE, 0);
    }

    public static void setFooterMode(int mode) {
        Context context = ReaderApplication.getContext();
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_FOOTER_MODE, mode).apply();
        }
    }
}
