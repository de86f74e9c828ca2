package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import java.util.HashMap;

/**
 * The reader's themes by id (ReaderCommonUIConstants.THEME_ID_*): their label and the colours of
 * the page, text, links and titles.
 */
class ThemeMap extends HashMap<Integer, ReaderCommonUIConstants.Theme> {
    ThemeMap() {
        add(ReaderCommonUIConstants.THEME_ID_NORMAL, R.string.theme_label_normal, R.color.background_theme_normal, R.color.text_theme_normal);
        add(ReaderCommonUIConstants.THEME_ID_NIGHT, R.string.theme_label_night, R.color.background_theme_night, R.color.text_theme_night);
        add(ReaderCommonUIConstants.THEME_ID_SEPHIA, R.string.theme_label_sepia, R.color.background_theme_sephia, R.color.text_theme_sephia);
        add(ReaderCommonUIConstants.THEME_ID_BUTTER, R.string.theme_label_butter, R.color.background_theme_butter, R.color.text_theme_butter);
        add(ReaderCommonUIConstants.THEME_ID_MOCHA, R.string.theme_label_mocha, R.color.background_theme_manhattan, R.color.text_theme_mocha);
        add(ReaderCommonUIConstants.THEME_ID_GRAY, R.string.theme_label_gray, R.color.background_theme_gray, R.color.text_theme_gray);
    }

    private void add(int id, int label, int background, int text) {
        put(id, new ReaderCommonUIConstants.Theme(label, background, text, text, text));
    }
}
