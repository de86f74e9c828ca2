/*
 * Declares the operations a reader reports back through. These cover the last-read locator and
 * progress, and bookmark annotations to replace, remove or create. They also cover style changes
 * keyed by request id and reading direction, and search results with their index range, text,
 * offset and locator.
 */
package app.reader.callback;

import java.util.List;

import bookmark.BookmarkHandler;
import com.bn.nook.epub.Meta.ReadingDirection;

public interface ReaderCallback {
    void setLastRead(String lastReadLocator, long pageNumberRedrawn);
    void saveProgress(int pageNumber1Based, String bookPageNumber, long locatorPageNumber);

    void replaceAnnotations(List<BookmarkHandler.Bookmark> list);
    boolean removeAnnotations(List<BookmarkHandler.Bookmark> annotations, int annotListSize);
    BookmarkHandler.Bookmark createAnnotation(int pageNumber, final int fontSize, String themeName);

    void applyStyle(int requestId, ReadingDirection readingDirection);
    void addSearchResult(int startIndex, int endIndex, int size, String text, long offset, int requestId, String locator);
}
