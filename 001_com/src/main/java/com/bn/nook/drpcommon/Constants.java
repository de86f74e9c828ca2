/*
 * Gathers the reader's shared constants: a debug flag, alert and tip enums, tables of display
 * settings, adjustable mode values and the allowed values of two XML metadata attributes.
 */
package com.bn.nook.drpcommon;

import com.lorvoro.encore.D;

import java.util.Arrays;
import java.util.List;

public final class Constants {
    public static final boolean DBG = D.D;

    public enum Alert {
        REMOVE_ALL_BOOKMARKS, REMOVE_ALL_NOTES,
    }

    public static class Settings {

        /**
         * BACKGROUND_COLOR and TEXT_COLOR are parallel seven-entry arrays, so one index picks a
         * matching pair; index 4 (GRAY) gives text #E1DDDE on background #7a7879.
         */
        public static final String[] BACKGROUND_COLOR = {
            "#ffffff", // WHITE
            "#ffebde", // TAN
            "#dccac0", // BEIGE
            "#e3e3e3", // LTGRAY
            "#7a7879", // GRAY
            "#000000", // BLACK
            "#e6ab82", // NIRVANA
        };

        public static final String[] TEXT_COLOR = {
            "#1A1A1A", // WHITE
            "#5F4536", // TAN
            "#2F0F02", // BEIGE
            "#1A1A1A", // LTGRAY
            "#E1DDDE", // GRAY
            "#A0A0A0", // BLACK
            "#1A1A1A", // NIRVANA
        };

        public static final String[] LINE_HEIGHT = {
            "125%",
            "150%",
            "200%",
        };

        /**
         * Ten sizes in ascending order, so a larger index always means larger text.
         */
        public static final int[] FONT_SIZE = {
            19, 20, 21, 23, 24, 26, 29, 31, 34, 37,
        };

        public static final String[] MARGIN = {
            "7%",
            "10%",
            "14%",
        };
    }

    /**
     * These fields are static but not final, so a change at run time is seen by all code that
     * reads them.
     */
    public static class Modes {
        public static int THUMBNAIL_WIDTH = 130;
        public static int THUMBNAIL_HEIGHT = 180;
        public static boolean DRAW_SELF_SHADOW = true;
        public static boolean SPREAD_PROPERTY_FEATURE = true;
        public static boolean MANGA_PAGE_FEATURE = false;
        public static boolean ARTICLE_ON_COVER_FEATURE = true;
        public static int LANDSCAPE_CURL_ANIMATION_DURATION = 400;
        public static int PORTRAIT_CURL_ANIMATION_DURATION = 250;
    }

    /**
     * Both lists come from Arrays.asList, so they are fixed-size: add or remove throws
     * UnsupportedOperationException, though set still works.
     */
    public static class Xml {
        // meta valid value
        public static final List<String> META_ORIENTATION = Arrays.asList(
                "portrait", "landscape", "auto"
                );

        public static final List<String> META_SPREAD = Arrays.asList(
                "portrait", "landscape", "none", "both", "auto"
                );
    }

    public enum Tip {
        ARTICLE_SWIPE, PURE_READING, RL_COMICS, ZOOMVIEW
    }
}
