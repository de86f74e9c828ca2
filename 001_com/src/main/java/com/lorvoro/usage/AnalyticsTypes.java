package com.lorvoro.usage;

/**
 * The screens and names that analytics events are tagged with
 */
public final class AnalyticsTypes {
    /**
     * Analytics names of the avatars, by index: the child and adult defaults, the 18 built-in
     * avatars, and the social avatar
     */
    public static final String[] AVATAR_IMAGE_NAMES = new String[]{"CHILD_DEFAULT", "ADULT_DEFAULT", "AVATAR_1", "AVATAR_2", "AVATAR_3", "AVATAR_4", "AVATAR_5", "AVATAR_6", "AVATAR_7", "AVATAR_8", "AVATAR_9", "AVATAR_10", "AVATAR_11", "AVATAR_12", "AVATAR_13", "AVATAR_14", "AVATAR_15", "AVATAR_16", "AVATAR_17", "AVATAR_18", "SOCIAL"};

    private AnalyticsTypes() {
    }

    public enum ScreenType {
        BROWSE_HISTORY,
        COMPLETED_AUDIOBOOK,
        COMPLETED_BOOK,
        DRP_READER,
        EPUB,
        EPUB3_READER,
        EPUB_READER,
        EPUB_READER_SEARCH,
        EPUB_READER_SETTINGS,
        EPUB_READER_TOC,
        LEGAL_SELECT,
        LIBRARY_SHELVES_MANAGE,
        MAG_VISUAL_TOC,
        NEW_ACCOUNT,
        PRODUCT_DETAIL,
        PROFILE_AVATAR,
        PROFILE_PROFILES,
        PROFILE_PROFILES_MANAGE,
        PROFILE_SETTINGS,
        SEARCH_AUDIOBOOKS_SHOP,
        SEARCH_SHOP,
        SETTINGS_ABOUT,
        SETTINGS_FEEDBACK_EMAIL,
        SETTINGS_LIBRARY,
        UPGRADE,
        WISHLIST,
        WISHLIST_SEARCH;

        /**
         * The tag recorded for the screen: underscores become spaces
         */
        public String getName() {
            return name().replace('_', ' ');
        }
    }
}
