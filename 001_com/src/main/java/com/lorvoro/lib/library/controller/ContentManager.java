package com.lorvoro.lib.library.controller;

import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.view.ContentContainer;

/**
 * Primary controller interface of the Library. Callbacks to Activity will be made via this interface. 
 *
 */
public interface ContentManager {

    /**
     * Implementations may return 0 or null from these accessors, as ScreenSaverPickerActivity does
     * for all of them. Callers should not assume a value is present.
     */
    int getProfileType();

    long getProfileId();

    ContentContainer getContentContainer();

    LibraryConstants.LocationType getLocationType();

    LibraryConstants.StorageType getStorageType();

    boolean isAppsOnly();

    InputHandler getInputHandler();

    TouchHandler getTouchHandler();

    ShelvesHandler getShelvesHandler();

    Communicator getCommunicator();

    /**
     * This method is called when an item of a list is tapped
     */
    void onSelect(LibraryConstants.MediaType mediaType, ItemKey itemKey);

    /**
     * Show all items of category selected
     */
    void onSeeAll(LibraryConstants.MediaType mediaType);

    void refreshMainView();

    void onAppInitiatedSync();

    /**
     * Callback from the Manage Content Activity
     * @param key Key representing the shelf
     * @param newShelf true if its a new shelf
     */
    void onManageShelfContent(ShelfKey key, boolean newShelf);
}
