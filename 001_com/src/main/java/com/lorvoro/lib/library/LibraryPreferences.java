package com.lorvoro.lib.library;

/**
 * Library display and filter settings. Methods taking titlesType keep a separate value for each
 * titles type, and the others hold one value. Setters are expected to store the value so later
 * getters return it.
 */
public interface LibraryPreferences {

    LibraryViewType getViewType(String titlesType);

    /** Whether a view type was chosen and saved for the titles type. */
    boolean hasViewType(String titlesType);

    void setLibraryUnreadOnly(boolean value);

    void setShowShelvesItemInArchive(boolean value);

    LibrarySection getMediaType(String titlesType);

    void setShowShelvesItem(boolean value);

    boolean isAnnotatedOnly();

    void setEnableAuthorSortingInArchive(boolean value);

    LibrarySortType getSortType(String titlesType);

    void setUnreadOnlyInArchive(boolean value);

    void setShowSampleInArchive(boolean value);

    void setAnnotatedOnly(boolean value);

    void setEnableStack(boolean value);

    void setEnableShelvesStack(boolean value);

    void setSyncedFlag(boolean value);

    boolean isUnreadOnly();

    void setEnableArchiveStacksInArchive(boolean value);

    boolean isStoredFlag();

    /**
     * Last scroll position per titles type. It need not survive a restart.
     */
    void setLastPosition(String titlesType, int value);

    boolean isSyncEnabled();

    boolean isShowPreordered();

    boolean isAnnotatedOnlyInArchive();

    boolean isShowSampleInArchiveFlag();

    boolean isShowUnsupported();

    void setShowUnsupported(boolean value);

    int getLastPosition(String titlesType);

    boolean isEnableShelvesStack();

    boolean isShowUnsupportedInArchive();

    void setShowSample(boolean value);

    void setMediaType(String titlesType, LibrarySection section);

    void setTabPosition(int value);

    boolean isEnableStack();

    void setGlobalFlag(boolean value);

    int getTabPosition();

    boolean isUnreadOnlyInArchive();

    boolean isDownloadedOnly();

    void setAnnotatedOnlyInArchive(boolean value);

    void setDownloadedOnly(boolean value);

    void setSortType(String titlesType, LibrarySortType sortType);

    void setViewType(String titlesType, LibraryViewType viewType);

    void setShowUnsupportedInArchive(boolean value);

    boolean isShowShelvesItemInArchive();

    boolean isEnableAuthorSorting();

    void setEnableAuthorSorting(boolean value);

    boolean isShowSample();

    boolean isShowShelvesItem();

    void setShowPreordered(boolean value);

    /**
     * The media type the library home shows.
     */
    LibraryConstants.MediaType getMediaType();

    void setMediaType(LibraryConstants.MediaType mediaType);

    LibraryConstants.ViewType getViewType(LibraryConstants.MediaType mediaType);

    void setViewType(LibraryConstants.MediaType mediaType, LibraryConstants.ViewType viewType);

    /**
     * inCategory keeps a separate value for a media type's own category screen.
     */
    LibraryConstants.SortType getSortType(LibraryConstants.MediaType mediaType, boolean inCategory);

    void setSortType(LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, boolean inCategory);

    /**
     * The sort type shared by the shelves.
     */
    void setSortType(LibraryConstants.SortType sortType);

    LibraryConstants.LocationType getLocationType();

    LibraryConstants.LocationType getDefaultLocationType();

    /**
     * Whether a category of the library home is open or closed, and who decided it.
     */
    LibraryConstants.CategoryState getCategoryState(LibraryConstants.MediaType mediaType);

    void setCategoryState(LibraryConstants.MediaType mediaType, LibraryConstants.CategoryState state);

    /**
     * The place of a category on the library home; the user orders them only in the
     * multi-category mode.
     */
    int getCategoryPosition(LibraryConstants.MediaType mediaType, boolean multiCategoryMode);

    void setCategoryPosition(LibraryConstants.MediaType mediaType, int position);

    /**
     * The media, sort and view types of a tab of the tabbed library, kept per titles type (its
     * name is the key that the setters take).
     */
    LibraryConstants.MediaType getMediaType(com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType titlesType);

    void setMediaType(String titlesType, LibraryConstants.MediaType mediaType);

    LibraryConstants.SortType getSortType(com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType titlesType);

    void setSortType(String titlesType, LibraryConstants.SortType sortType);

    LibraryConstants.ViewType getViewType(com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType titlesType);

    void setViewType(String titlesType, LibraryConstants.ViewType viewType);
}
