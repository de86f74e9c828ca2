/*
 * Contract for library content views: report media type, item key and title, accept a media type,
 * and refresh on demand.
 */
package com.lorvoro.lib.library.view;

import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.ItemKey;

public interface ContentContainer {
    LibraryConstants.MediaType getMediaType();
    ItemKey getItemKey();
    String getTitle();
    void refreshView(boolean forceRefresh);
    void setMediaType(LibraryConstants.MediaType mt);
}
