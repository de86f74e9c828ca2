/*
 * Contract for a book's bookmarks, addressed by mid and often by a client id: read them, add one
 * or a range, update one, delete one or several by id, or set a sync state.
 */
package app.provider;

import java.util.List;

public interface BookmarkStore {
    /**
     * A read-only view of one stored bookmark.
     */
    interface Bookmark {
        String getBookId();
        long getTimestamp();
        int getPageNumber();
        String getBookUri();
        String getNote();
        String getPosition();
        String getTitle();
        int getSyncState();
    }

    List<Bookmark> getBookmarks(String mid);
    void removeBookmarks(String mid, List<String> bookmarkIds);

    void addBookmark(String mid, int pageNumber, String bookUri, String note, int missing, String clientId);
    void updateBookmark(String clientId, String mid, String title, String captureAllText, int id, String addIfMissing, String includeClientId);
    void deleteBookmark(String mid, String clientId);
    void setBookmarkState(String mid, String clientId, int state);
    void addBookmarkRange(String mid, String bookUri, String captureAllText, String title, int pid, int missing, String note, String captureAllText2);
}
