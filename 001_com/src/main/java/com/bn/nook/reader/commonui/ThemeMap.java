/*
 * The constructor fills six themes keyed by id, and LinkedHashMap keeps them in the order they
 * were added. Each entry gets a label, a background colour, and text and link colours chosen by
 * whether the background is dark. Night and mocha count as dark, so they get light text and links;
 * the rest get dark ones. The title colour is always the same as the text colour. Adding an id a
 * second time replaces its entry but keeps its place in the order.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import java.util.LinkedHashMap;

/**
 * The reading themes by id (ReaderCommonUIConstants.THEME_ID_*): label, page background, text, link
 * and title colours.
 */
class ThemeMap extends LinkedHashMap<Integer, ReaderCommonUIConstants.Theme> {

    ThemeMap() {
        add(ReaderCommonUIConstants.THEME_ID_NORMAL, R.string.reader_theme_normal, R.color.background_theme_normal, false);
        add(ReaderCommonUIConstants.THEME_ID_NIGHT, R.string.reader_theme_night, R.color.background_theme_night, true);
        add(ReaderCommonUIConstants.THEME_ID_SEPHIA, R.string.reader_theme_sephia, R.color.background_theme_sephia, false);
        add(ReaderCommonUIConstants.THEME_ID_BUTTER, R.string.reader_theme_butter, R.color.background_theme_butter, false);
        add(ReaderCommonUIConstants.THEME_ID_MOCHA, R.string.reader_theme_mocha, R.color.background_theme_manhattan, true);
        add(ReaderCommonUIConstants.THEME_ID_GRAY, R.string.reader_theme_gray, R.color.background_theme_gray, false);
    }

    private void add(int id, int label, int background, boolean dark) {
        int text = dark ? R.color.reader_theme_text_light : R.color.reader_theme_text_dark;
        int link = dark ? R.color.reader_theme_link_light : R.color.reader_theme_link_dark;
        put(id, new ReaderCommonUIConstants.Theme(label, background, text, link, text));
    }
}
