/*
 * Stores library display settings in a private SharedPreferences file named LibraryPreferences.
 * The current profile's prefix from ConfigFlags goes before every key, so each profile keeps its
 * own values. The prefix is looked up on each call, so a profile switch in the LibraryDao changes
 * at once which keys are read. Two families live side by side: LibraryViewType, LibrarySortType
 * and LibrarySection values keyed by titles type, and LibraryConstants types keyed by media type
 * or tab, saved as enum ordinals or names. Last positions stay in memory, and the download flags
 * go through ConfigFlags instead of this file.
 */
package com.lorvoro.lib.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.dao.LibraryDao;

import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.utils.LibraryUtils;

import java.util.HashMap;

public class DefaultLibraryPreferences implements LibraryPreferences {

    /**
     * Besides opening the preferences, used only for the ConfigFlags download settings.
     */
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * In memory and per instance, so saved positions are lost when this object is discarded. Its
     * keys carry the profile prefix.
     */
    private final PositionCache positionCache = new PositionCache();
    /**
     * Only asked for the current profile id, which drives every key prefix and each ConfigFlags
     * call.
     */
    private final LibraryDao account;

    public DefaultLibraryPreferences(Context context, LibraryDao account) {
        this.context = context;
        this.preferences = context.getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        this.account = account;
    }

    /**
     * The SHELVES titles type defaults to a grid. Every other titles type, including null,
     * defaults to a list.
     */
    private LibraryViewType defaultViewType(String titlesType) {
        return LibraryBaseViewModel.TitlesType.SHELVES.name().equals(titlesType) ? LibraryViewType.GRID : LibraryViewType.LIST;
    }

    /**
     * TITLE maps to SHELF_NAME, and any other sort type, or null, maps to MOST_RECENT.
     */
    private LibrarySortType defaultSortType(LibrarySortType sortType) {
        return sortType == LibrarySortType.TITLE ? LibrarySortType.SHELF_NAME : LibrarySortType.MOST_RECENT;
    }

    private String lastPositionKey(String titlesType) {
        return keyPrefix() + "last_position_" + titlesType;
    }

    private String mediaTypeKey(String titlesType) {
        return keyPrefix() + "media_type_" + titlesType;
    }

    private String sortTypeKey(String titlesType) {
        return keyPrefix() + "sort_type_" + titlesType;
    }

    private String viewTypeKey(String titlesType) {
        return keyPrefix() + "view_type_" + titlesType;
    }

    private String keyPrefix() {
        return ConfigFlags.getProfilePrefix(account.getCurrentProfileId());
    }

    /**
     * The same text that sortTypeKey builds for an empty titles type. resolveSortType uses it as
     * one key shared by most sections.
     */
    private String sortTypeKeyPrefix() {
        return keyPrefix() + "sort_type_";
    }

    /**
     * The section's toString() completes the key.
     */
    private String sortTypeKeyFor(LibrarySection section) {
        return keyPrefix() + "sort_type_" + section;
    }

    @Override
    public LibraryViewType getViewType(String titlesType) {
        // Saved as an ordinal and indexed into values(). Reordering LibraryViewType changes what
        // saved values mean, and an ordinal out of range throws.
        int viewTypeOrdinal = preferences.getInt(viewTypeKey(titlesType), defaultViewType(titlesType).ordinal());
        return LibraryViewType.values()[viewTypeOrdinal];
    }

    @Override
    public boolean hasViewType(String titlesType) {
        // getViewType never writes its default, so this stays false until setViewType saves a
        // value.
        return preferences.contains(viewTypeKey(titlesType));
    }

    @Override
    public void setLibraryUnreadOnly(boolean unreadOnly) {
        // Some setters use commit, which writes synchronously on the calling thread. Others use
        // apply, which writes in the background. Either way, the in-memory value changes at once.
        preferences.edit().putBoolean(keyPrefix() + "library_unread_only", unreadOnly).commit();
    }

    @Override
    public void setShowShelvesItemInArchive(boolean showShelvesInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_shelves_item_in_archive", showShelvesInArchive).apply();
    }

    @java.lang.Override
    public LibrarySection getMediaType(String titlesType) {
        String mediaType = null;
        // getString throws ClassCastException when the key holds a non-string value. That case
        // falls back to the default name, and so does a name matching no section below.
        try {
            mediaType = preferences.getString(mediaTypeKey(titlesType), defaultMediaType().name());
        } catch (Exception e) {
            mediaType = defaultMediaType().name();
        }
        for (LibrarySection section : LibrarySection.values()) {
            if (section.name().equals(mediaType)) {
                return section;
            }
        }
        return defaultMediaType();
    }

    @java.lang.Override
    public void setShowShelvesItem(boolean showShelves) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_shelves_item", showShelves).commit();
    }

    @java.lang.Override
    public boolean isAnnotatedOnly() {
        return preferences.getBoolean(keyPrefix() + "library_annotated_only", false);
    }

    @java.lang.Override
    public void setEnableAuthorSortingInArchive(boolean isEnableAuthorSortingInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_enable_author_sorting_in_archive", isEnableAuthorSortingInArchive).apply();
    }

    @java.lang.Override
    public LibrarySortType getSortType(String titlesType) {
        // For shelves, the first read seeds the key. resolveSortType reads the MY_SHELVES sort
        // type or its default, and defaultSortType turns TITLE into SHELF_NAME and anything else
        // into MOST_RECENT. The result is saved so later reads find it. Other titles types fall
        // back to MOST_RECENT without saving.
        if (titlesType.equals(LibraryBaseViewModel.TitlesType.SHELVES.name())) {
            int test = preferences.getInt(sortTypeKey(titlesType), -1);
            if (test < 0) {
                setSortType(titlesType, defaultSortType(resolveSortType(LibrarySection.MY_SHELVES, false)));
            }
        }
        int sortTypeOrdinal = preferences.getInt(sortTypeKey(titlesType), LibrarySortType.MOST_RECENT.ordinal());
        return LibrarySortType.values()[sortTypeOrdinal];
    }

    @java.lang.Override
    public void setUnreadOnlyInArchive(boolean unreadOnlyInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_unread_only_in_archive", unreadOnlyInArchive).apply();
    }

    @java.lang.Override
    public void setShowSampleInArchive(boolean showSampleInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_sample_in_archive", showSampleInArchive).apply();
    }

    @java.lang.Override
    public void setAnnotatedOnly(boolean annotatedOnly) {
        preferences.edit().putBoolean(keyPrefix() + "library_annotated_only", annotatedOnly).commit();
    }

    @java.lang.Override
    public void setEnableStack(boolean enableStack) {
        preferences.edit().putBoolean(keyPrefix() + "library_enable_stack", enableStack).commit();
    }

    @java.lang.Override
    public void setEnableShelvesStack(boolean enableShelvesStack) {
        preferences.edit().putBoolean(keyPrefix() + "library_enable_shelves_stack", enableShelvesStack).commit();
    }

    @java.lang.Override
    public void setSyncedFlag(boolean flag) {
        // Written through the ConfigFlags PDF-downloads setting for the current profile, as the
        // text "true" or "false". isStoredFlag reads the same setting back.
        ConfigFlags.setPdfDownloadsEnabled(context, account.getCurrentProfileId(), String.valueOf(flag));
    }

    @java.lang.Override
    public boolean isUnreadOnly() {
        return preferences.getBoolean(keyPrefix() + "library_unread_only", false);
    }

    @java.lang.Override
    public void setEnableArchiveStacksInArchive(boolean enableArchiveStacksInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_enable_archive_stacks_in_archive", enableArchiveStacksInArchive).apply();
    }

    @java.lang.Override
    public boolean isStoredFlag() {
        return ConfigFlags.isPdfDownloadsEnabledSetting(context, account.getCurrentProfileId());
    }

    @java.lang.Override
    public void setLastPosition(String titlesType, int position) {
        Log.d("DefaultLibraryPreferences", "DefaultLibraryPreferences setLastPosition position = " + position);
        // Not written to the preferences: the position lives in positionCache under a
        // profile-prefixed key and is lost with this instance.
        positionCache.put(lastPositionKey(titlesType), position);
    }

    @java.lang.Override
    public boolean isSyncEnabled() {
        // Reads the ConfigFlags EPUB-downloads setting that setGlobalFlag writes.
        return ConfigFlags.getEpubDownloadsEnabled(context, account.getCurrentProfileId());
    }

    @java.lang.Override
    public boolean isShowPreordered() {
        return preferences.getBoolean(keyPrefix() + "library_show_Preordered", true);
    }

    public LibrarySection defaultMediaType() {
        return LibrarySection.ALL;
    }

    /**
     * SHELF_ITEM_SET reads the MY_SHELVES key, but falls back to SHELF_ITEM_SET's own default when
     * that key is unset. MY_SHELVES, or any section with forceMySortOrder, reads its own key.
     * Every other section reads the single key from sortTypeKeyPrefix, so they share one saved
     * value while each keeps its own default when nothing is saved.
     */
    public LibrarySortType resolveSortType(LibrarySection activeSection, boolean forceMySortOrder) {
        if (activeSection == LibrarySection.SHELF_ITEM_SET) {
            int sortTypeOrdinal = preferences.getInt(sortTypeKeyFor(LibrarySection.MY_SHELVES), activeSection.getDefaultSortType().ordinal());
            return LibrarySortType.values()[sortTypeOrdinal];
        } else if (forceMySortOrder || activeSection == LibrarySection.MY_SHELVES) {
            int sortTypeOrdinal = preferences.getInt(sortTypeKeyFor(activeSection),
                    activeSection.getDefaultSortType().ordinal());
            return LibrarySortType.values()[sortTypeOrdinal];
        } else {
            int sortTypeOrdinal = preferences.getInt(sortTypeKeyPrefix(),
                    activeSection.getDefaultSortType().ordinal());
            return LibrarySortType.values()[sortTypeOrdinal];
        }
    }

    @Override
    public boolean isAnnotatedOnlyInArchive() {
        return preferences.getBoolean(keyPrefix() + "library_annotated_only_in_archive", false);
    }

    @Override
    public boolean isShowSampleInArchiveFlag() {
        return preferences.getBoolean(keyPrefix() + "library_show_sample_in_archive", true);
    }

    @Override
    public boolean isShowUnsupported() {
        // Unsupported items are hidden by default on EPD devices and shown elsewhere. The archive
        // variant below uses the same default.
        return preferences.getBoolean(keyPrefix() + "library_show_unsupported", !EpdUtils.isEpdDevice());
    }

    @Override
    public void setShowUnsupported(boolean showUnsupported) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_unsupported", showUnsupported).commit();
    }

    @Override
    public int getLastPosition(String titlesType) {
        // Returns 0 when this instance has no position for the titles type.
        int result = positionCache.get(lastPositionKey(titlesType), 0);
        Log.d("DefaultLibraryPreferences", "DefaultLibraryPreferences getLastPosition position = " + result);
        return result;
    }

    @Override
    public boolean isEnableShelvesStack() {
        return preferences.getBoolean(keyPrefix() + "library_enable_shelves_stack", false);
    }

    @Override
    public boolean isShowUnsupportedInArchive() {
        return preferences.getBoolean(keyPrefix() + "library_show_unsupported_in_archive", !EpdUtils.isEpdDevice());
    }

    @Override
    public void setShowSample(boolean showSample) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_sample", showSample).commit();
    }

    @Override
    public void setMediaType(String titlesType, LibrarySection librarySection) {
        // A section that is not persistable is ignored, and the section saved before stays in
        // place.
        if (librarySection.isPersistable()) {
            preferences.edit().putString(mediaTypeKey(titlesType), librarySection.name()).commit();
        }
    }

    @Override
    public void setTabPosition(int position) {
        preferences.edit().putInt(keyPrefix() + "library_tab_position", position).commit();
    }

    @Override
    public boolean isEnableStack() {
        return preferences.getBoolean(keyPrefix() + "library_enable_stack", true);
    }

    @Override
    public void setGlobalFlag(boolean flag) {
        ConfigFlags.setEpubDownloadsEnabled(context, account.getCurrentProfileId(), String.valueOf(flag));
    }

    @Override
    public int getTabPosition() {
        // Defaults to the ALL tab when no tab has been saved.
        return preferences.getInt(keyPrefix() + "library_tab_position", LibraryUtils.getLibraryTabDefaultPosition());
    }

    @Override
    public boolean isUnreadOnlyInArchive() {
        return preferences.getBoolean(keyPrefix() + "library_unread_only_in_archive", false);
    }

    @Override
    public boolean isDownloadedOnly() {
        return preferences.getBoolean(keyPrefix() + "library_downloaded_only", false);
    }

    @Override
    public void setAnnotatedOnlyInArchive(boolean isAnnotatedOnlyInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_annotated_only_in_archive", isAnnotatedOnlyInArchive).apply();
    }

    @Override
    public void setDownloadedOnly(boolean downloadedOnly) {
        preferences.edit().putBoolean(keyPrefix() + "library_downloaded_only", downloadedOnly).commit();
    }

    @Override
    public void setSortType(String titlesType, LibrarySortType sortType) {
        preferences.edit().putInt(sortTypeKey(titlesType), sortType.ordinal()).commit();
    }

    @Override
    public void setViewType(String titlesType, LibraryViewType viewType) {
        preferences.edit().putInt(viewTypeKey(titlesType), viewType.ordinal()).commit();
    }

    @Override
    public void setShowUnsupportedInArchive(boolean showUnsupportedInArchive) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_unsupported_in_archive", showUnsupportedInArchive).commit();
    }

    @Override
    public boolean isShowShelvesItemInArchive() {
        return preferences.getBoolean(keyPrefix() + "library_show_shelves_item_in_archive", true);
    }

    @Override
    public boolean isEnableAuthorSorting() {
        return preferences.getBoolean(keyPrefix() + "library_enable_author_sorting", true);
    }

    @Override
    public void setEnableAuthorSorting(boolean isEnableAuthorSorting) {
        preferences.edit().putBoolean(keyPrefix() + "library_enable_author_sorting", isEnableAuthorSorting).commit();
    }

    @Override
    public boolean isShowSample() {
        return preferences.getBoolean(keyPrefix() + "library_show_sample", true);
    }

    @Override
    public boolean isShowShelvesItem() {
        return preferences.getBoolean(keyPrefix() + "library_show_shelves_item", true);
    }

    @Override
    public void setShowPreordered(boolean isShowPreordered) {
        preferences.edit().putBoolean(keyPrefix() + "library_show_Preordered", isShowPreordered).commit();
    }

    @Override
    public LibraryConstants.MediaType getMediaType() {
        // A saved name that matches no constant falls back to ALL instead of throwing.
        String name = preferences.getString(keyPrefix() + "library_media_type", LibraryConstants.MediaType.ALL.name());
        for (LibraryConstants.MediaType mediaType : LibraryConstants.MediaType.values()) {
            if (mediaType.name().equals(name)) {
                return mediaType;
            }
        }
        return LibraryConstants.MediaType.ALL;
    }

    @Override
    public void setMediaType(LibraryConstants.MediaType mediaType) {
        preferences.edit().putString(keyPrefix() + "library_media_type", mediaType.name()).apply();
    }

    @Override
    public LibraryConstants.ViewType getViewType(LibraryConstants.MediaType mediaType) {
        // -1 marks an unset key, which yields the media type's own default view type.
        int ordinal = preferences.getInt(keyPrefix() + "library_view_type_" + mediaType.name(), -1);
        return ordinal < 0 ? mediaType.getDefaultViewType() : LibraryConstants.ViewType.values()[ordinal];
    }

    @Override
    public void setViewType(LibraryConstants.MediaType mediaType, LibraryConstants.ViewType viewType) {
        preferences.edit().putInt(keyPrefix() + "library_view_type_" + mediaType.name(), viewType.ordinal()).apply();
    }

    private String sortTypeKey(LibraryConstants.MediaType mediaType, boolean inCategory) {
        // Example: MY_SHELVES inside a category uses the prefix plus
        // "library_sort_type_MY_SHELVES_category". Outside a category it uses the same key without
        // the suffix.
        return keyPrefix() + "library_sort_type_" + mediaType.name() + (inCategory ? "_category" : "");
    }

    /**
     * Without a value of their own, the shelves take the shared shelf sort type, and the others
     * their media type's default.
     */
    @Override
    public LibraryConstants.SortType getSortType(LibraryConstants.MediaType mediaType, boolean inCategory) {
        int ordinal = preferences.getInt(sortTypeKey(mediaType, inCategory), -1);
        if (ordinal < 0 && mediaType == LibraryConstants.MediaType.MY_SHELVES) {
            // This is the key that setSortType(SortType) writes. The fallback applies for both
            // values of inCategory.
            ordinal = preferences.getInt(keyPrefix() + "library_sort_type", -1);
        }
        return ordinal < 0 ? mediaType.getDefaultSortType() : LibraryConstants.SortType.values()[ordinal];
    }

    @Override
    public void setSortType(LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, boolean inCategory) {
        preferences.edit().putInt(sortTypeKey(mediaType, inCategory), sortType.ordinal()).apply();
    }

    @Override
    public void setSortType(LibraryConstants.SortType sortType) {
        preferences.edit().putInt(keyPrefix() + "library_sort_type", sortType.ordinal()).apply();
    }

    /**
     * The library lists the items on the device only while "downloaded only" is set.
     */
    @Override
    public LibraryConstants.LocationType getLocationType() {
        return isDownloadedOnly() ? LibraryConstants.LocationType.DEVICE : getDefaultLocationType();
    }

    @Override
    public LibraryConstants.LocationType getDefaultLocationType() {
        return LibraryConstants.LocationType.CLOUD;
    }

    @Override
    public LibraryConstants.CategoryState getCategoryState(LibraryConstants.MediaType mediaType) {
        // A null default matches no state name, so an unset key returns DEFAULT.
        String name = preferences.getString(keyPrefix() + "library_category_state_" + mediaType.name(), null);
        for (LibraryConstants.CategoryState state : LibraryConstants.CategoryState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return LibraryConstants.CategoryState.DEFAULT;
    }

    @Override
    public void setCategoryState(LibraryConstants.MediaType mediaType, LibraryConstants.CategoryState state) {
        preferences.edit().putString(keyPrefix() + "library_category_state_" + mediaType.name(), state.name()).apply();
    }

    /**
     * Categories stand in the order of the media types until the user orders them.
     */
    @Override
    public int getCategoryPosition(LibraryConstants.MediaType mediaType, boolean multiCategoryMode) {
        // Outside multi-category mode, saved positions are ignored and a media type's place is its
        // ordinal.
        if (!multiCategoryMode) {
            return mediaType.ordinal();
        }
        return preferences.getInt(keyPrefix() + "library_category_position_" + mediaType.name(), mediaType.ordinal());
    }

    @Override
    public void setCategoryPosition(LibraryConstants.MediaType mediaType, int position) {
        preferences.edit().putInt(keyPrefix() + "library_category_position_" + mediaType.name(), position).apply();
    }

    // Keeps last positions in memory only; they are not written to the shared preferences.
    private static class PositionCache {
        /**
         * A raw map holding Integer values under String keys, so get casts each value back to
         * Integer.
         */
        private final HashMap positions = new HashMap();

        int get(String key, int defaultValue) {
            // A missing key gives null, which returns the default instead of being unboxed.
            Integer value = (Integer) positions.get(key);
            return value != null ? value : defaultValue;
        }

        void put(String key, int value) {
            positions.put(key, value);
        }
    }

    /**
     * Example: tabKey("sort_type", "SHELVES") gives the prefix plus
     * "library_tab_sort_type_SHELVES". That differs from sortTypeKey's "sort_type_SHELVES", so the
     * two sort settings of a titles type never overwrite each other.
     */
    private String tabKey(String setting, String titlesType) {
        return keyPrefix() + "library_tab_" + setting + "_" + titlesType;
    }

    /** Stored by name; a tab without one shows all items. */
    @Override
    public LibraryConstants.MediaType getMediaType(LibraryBaseViewModel.TitlesType titlesType) {
        // Unlike getMediaType(), valueOf throws IllegalArgumentException when the saved name
        // matches no constant. The tab sort and view getters below behave the same way.
        return LibraryConstants.MediaType.valueOf(preferences.getString(tabKey("media_type", titlesType.name()),
                LibraryConstants.MediaType.ALL.name()));
    }

    @Override
    public void setMediaType(String titlesType, LibraryConstants.MediaType mediaType) {
        preferences.edit().putString(tabKey("media_type", titlesType), mediaType.name()).apply();
    }

    /** A tab without one sorts the most recent first. */
    @Override
    public LibraryConstants.SortType getSortType(LibraryBaseViewModel.TitlesType titlesType) {
        return LibraryConstants.SortType.valueOf(preferences.getString(tabKey("sort_type", titlesType.name()),
                LibraryConstants.SortType.MOST_RECENT.name()));
    }

    @Override
    public void setSortType(String titlesType, LibraryConstants.SortType sortType) {
        // Tab sort types are saved by name, not ordinal. Reordering the enum leaves them valid,
        // but renaming a constant makes the getter throw.
        preferences.edit().putString(tabKey("sort_type", titlesType), sortType.name()).apply();
    }

    /** A tab without one shows a grid. */
    @Override
    public LibraryConstants.ViewType getViewType(LibraryBaseViewModel.TitlesType titlesType) {
        return LibraryConstants.ViewType.valueOf(preferences.getString(tabKey("view_type", titlesType.name()),
                LibraryConstants.ViewType.GRID.name()));
    }

    @Override
    public void setViewType(String titlesType, LibraryConstants.ViewType viewType) {
        preferences.edit().putString(tabKey("view_type", titlesType), viewType.name()).apply();
    }
}
