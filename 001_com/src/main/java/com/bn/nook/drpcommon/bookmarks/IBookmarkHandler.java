/*
 * Declares loading, adding and removing bookmarks for one book id and user id.
 */
package com.bn.nook.drpcommon.bookmarks;

public interface IBookmarkHandler {
    public void loadBookmarks(String bid, long userID);
    public void addBookmark(int page, int pos, String bid, long userID);
    public void removeBookmark(int page, String bid, long userID);
}
