/*
 * Shared compile-time and runtime constants for the reader's content layer. They cover the debug
 * logging switch, the metadata values accepted for orientation and spread, the lists of reading
 * settings, and feature flags with thumbnail sizes.
 */
package com.bn.nook.reader.content;

import com.lorvoro.encore.D;

import java.util.Arrays;
import java.util.List;

public final class Constants {
    
    /**
     * Enables debug logging.
     */
    public static final boolean DBG = D.D;
    
    public static class Xml {
        /**
         * Fixed-size lists created by Arrays.asList, so values can be replaced but none can be
         * added or removed.
         */
        public static final List<String> META_ORIENTATION =
                Arrays.asList(new String[] {"portrait", "landscape", "auto"});
        public static final List<String> META_SPREAD =
                Arrays.asList(new String[] {"portrait", "landscape", "none", "both", "auto"});
    }
    
    public static class Settings {
        /**
         * Holds six entries, as TEXT_COLOR does, so an index in the range 0 to 5 is valid for both
         * arrays.
         */
        public static final String BACKGROUND_COLOR[] = {
                "#ffffff", "#ffebde", "#dccac0", "#e3e3e3", "#7a7879", "#000000" };
        public static final String TEXT_COLOR[] = {
                "#1A1A1A", "#5F4536", "#2F0F02", "#1A1A1A", "#E1DDDE", "#A0A0A0" };
        public static final String LINE_HEIGHT[] = {
                "125%", "150%", "200%" };
        public static final String MARGIN[] = {
                "17px", "47px", "67px" };
        /**
         * Ten ascending sizes, from 19 to 37.
         */
        public static final int FONT_SIZE[] = {
                19, 20, 21, 23,24,26,29,31,34,37 };
    }
    
    public static class Modes {
        
        /**
         * Controller flags for article cover optimization.
         */
        public static boolean ARTICLE_ON_COVER_FEATURE = true;
        
        public static int THUMBNAIL_WIDTH = 130;
        public static int THUMBNAIL_HEIGHT = 180;
        
        /**
         * Controller flags for spread property optimization.
         */
        public static boolean SPREAD_PROPERTY_FEATURE = true;
        
        /**
         * Controller flags for Manga.
         */
        public static boolean MANGA_PAGE_FEATURE = false;
        
    }
    

}
