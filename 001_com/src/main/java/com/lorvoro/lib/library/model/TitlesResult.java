/*
 * Holds a library item cursor together with the media type, sort type and sorted character map it
 * goes with. All four fields are final and public, so one titles load can be passed around as a
 * single value.
 */
package com.lorvoro.lib.library.model;

import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.widget.SortedProductCharMap;
import com.lorvoro.library.common.dao.LibraryItemCursor;

public class TitlesResult {
    public final LibraryItemCursor cursor;
    public final LibraryConstants.MediaType mediaType;
    public final LibraryConstants.SortType sortType;
    public final SortedProductCharMap sortedCharMap;

    public TitlesResult(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType,
                        LibraryConstants.SortType sortType, SortedProductCharMap sortedCharMap) {
        this.cursor = cursor;
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.sortedCharMap = sortedCharMap;
    }
}
