package app.lrp;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;
import com.lorvoro.lib.nookinterfaces.BookmarksStorage;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.provider.LookupEntry;
import navigation.PageNavigator;

/**
 * The bookmarks, highlights and looked-up words of the book that a reader has open. It reads them
 * from the stores of the app's core context (AnnotationsStorage, BookmarksStorage) and writes each
 * change back at once, so the library's highlights screen and sync see what the reader made.
 */
public class AnnotationSet implements Iterable<Annotation> {
    private static final String TAG = "AnnotationSet";

    /** Held while the looked-up words are read or changed. */
    public final Object lookupLock = new Object();

    private final Context context;
    private String ean;
    private final Vector<Annotation> annotations = new Vector<>();
    private final Vector<Bookmark> bookmarks = new Vector<>();
    private final List<LookupEntry> lookupWords = new ArrayList<>();
    private boolean loaded;
    private boolean highlightsVisible = true;
    private String highlightStart;
    private String highlightEnd;
    private boolean migratingBookmarks;
    private boolean migratingAnnotations;
    private boolean migrationFailed;

    /** The reader makes its set while it is constructed, before it has a base context; the stores are reached later. */
    public AnnotationSet(Context context) {
        this.context = context;
    }

    /** Chooses the book whose annotations the set holds, by its EAN, and reads them. */
    public synchronized void setBookEan(String ean) {
        if (!TextUtils.equals(this.ean, ean)) {
            reset();
            this.ean = ean;
            load();
        }
    }

    public synchronized String getBookEan() {
        return ean;
    }

    private NookCoreContext coreContext() {
        return ((NookCoreContext.Getter) context.getApplicationContext()).getNookCoreContext();
    }

    /** Reads the book's bookmarks and highlights from the stores. */
    public synchronized void load() {
        annotations.clear();
        bookmarks.clear();
        if (!TextUtils.isEmpty(ean)) {
            for (AnnotationsStorage.Annotation stored : coreContext().getAnnotationsStorage().load(ean)) {
                annotations.add(fromStore(stored));
            }
            for (BookmarksStorage.Bookmark stored : coreContext().getBookmarksStorage().load(ean)) {
                bookmarks.add(new Bookmark(stored));
            }
        }
        loaded = true;
        Log.d(TAG, "load " + ean + ": " + annotations.size() + " annotations, " + bookmarks.size() + " bookmarks");
    }

    public void activate() {
        load();
    }

    public void loadAnnotations() {
        load();
    }

    public void refresh() {
        load();
    }

    public void refreshForPage() {
        load();
    }

    public synchronized void releaseAnnotations() {
        annotations.clear();
    }

    /** Forgets what was read, so the next load reads the stores again. */
    public synchronized void reset() {
        annotations.clear();
        bookmarks.clear();
        synchronized (lookupLock) {
            lookupWords.clear();
        }
        highlightStart = null;
        highlightEnd = null;
        loaded = false;
    }

    public void close() {
        reset();
    }

    public synchronized boolean isUgcLoaded() {
        return loaded;
    }

    // Highlights and notes

    public synchronized int size() {
        return annotations.size();
    }

    public synchronized boolean isEmpty() {
        return annotations.isEmpty();
    }

    public synchronized Annotation getAnnotation(int index) {
        return index >= 0 && index < annotations.size() ? annotations.get(index) : null;
    }

    @Override
    public synchronized Iterator<Annotation> iterator() {
        return new ArrayList<>(annotations).iterator();
    }

    /** A highlight as the store keeps it: from where it starts, on its page, with its note and colour. */
    public static Annotation fromStore(AnnotationsStorage.Annotation stored) {
        Annotation annotation = new Annotation(stored.getStartAbsOffset(), stored.getNoteText(), stored.getEndAbsOffset(),
                stored.getHighlightedText(), stored.getPageNumber(), stored.getModifiedTime(), stored.getModifiedTime(),
                false, true, stored.getColor(), 0, null, null, null);
        annotation.setId(stored.getId());
        annotation.setHasText(stored.isNoteAvailable());
        return annotation;
    }

    /** The store's view of a highlight of the set. */
    public static final class Stored implements AnnotationsStorage.Annotation {
        private final Annotation annotation;

        public Stored(Annotation annotation) {
            this.annotation = annotation;
        }

        @Override
        public long getId() {
            return annotation.getId();
        }

        @Override
        public String getStartAbsOffset() {
            return annotation.getLocator();
        }

        @Override
        public String getEndAbsOffset() {
            return annotation.getLocator();
        }

        @Override
        public long getModifiedTime() {
            return annotation.getLastUpdate();
        }

        @Override
        public String getNoteText() {
            return annotation.getNoteText();
        }

        @Override
        public String getColor() {
            return annotation.getHighlightColor();
        }

        @Override
        public boolean isNoteAvailable() {
            return annotation.getAnnotationType() == Annotation.TYPE_NOTE;
        }

        @Override
        public String getHighlightedText() {
            return annotation.getSelectedText();
        }

        @Override
        public boolean isHightlightTextAvailable() {
            return annotation.getSelectedText() != null;
        }

        @Override
        public String getPageNumber() {
            return annotation.getPageNumber();
        }
    }

    /** Stores a new highlight, or the changed note or colour of one the set holds. */
    public synchronized void saveAnnotation(Annotation annotation) {
        annotation.setLastUpdate(System.currentTimeMillis());
        android.net.Uri uri = coreContext().getAnnotationsStorage().add(ean, new Stored(annotation), 0);
        if (annotation.getId() <= 0 && uri != null) {
            try {
                annotation.setId(Long.parseLong(uri.getLastPathSegment()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "saveAnnotation: no row id in " + uri);
            }
        }
        if (!annotations.contains(annotation)) {
            annotations.add(annotation);
        }
    }

    public synchronized void removeAnnotation(Annotation annotation) {
        remove(annotation);
        annotationsChanged();
    }

    private void remove(Annotation annotation) {
        coreContext().getAnnotationsStorage().remove(ean, new Stored(annotation));
        annotations.remove(annotation);
    }

    /**
     * Takes in a highlight that the library's highlights screen changed or removed while the book
     * is open; the annotations store already holds the change.
     */
    public synchronized void onAnnotationUpdated(Annotation annotation, boolean removed, int purchaseState) {
        for (Annotation held : new ArrayList<>(annotations)) {
            if (held.getId() == annotation.getId()) {
                annotations.remove(held);
            }
        }
        if (!removed) {
            annotations.add(annotation);
        }
        annotationsChanged();
    }

    /** Removes every highlight and note of the open book (the notes tab's clear all). */
    public synchronized void deleteAllHighlights(reader.state.BookState book) {
        for (Annotation annotation : new ArrayList<>(annotations)) {
            remove(annotation);
        }
        annotationsChanged();
    }

    /**
     * Tells the reader screen that made the set that its highlights or notes changed: the screen
     * reads them again and has the notes tab reload them (onAnnotationChanged).
     */
    private void annotationsChanged() {
        if (context instanceof PageNavigator) {
            ((PageNavigator) context).onAnnotationChanged();
        }
    }

    public synchronized boolean hasAnnotationOnPage(int pageNumber) {
        String page = String.valueOf(pageNumber);
        for (Annotation annotation : annotations) {
            if (page.equals(annotation.getPageNumber())) {
                return true;
            }
        }
        return false;
    }

    /** The highlight that the reader is to show when the book opens (from a note in the library). */
    public synchronized void setHighlightRange(String start, String end) {
        highlightStart = start;
        highlightEnd = end;
    }

    public synchronized String getHighlightStart() {
        return highlightStart;
    }

    public synchronized String getHighlightEnd() {
        return highlightEnd;
    }

    /** Shows the highlight range asked for, once. */
    public synchronized void showHighlight() {
        highlightsVisible = true;
    }

    public synchronized void setHighlightsVisible(boolean visible) {
        highlightsVisible = visible;
    }

    public synchronized boolean isHighlightsVisible() {
        return highlightsVisible;
    }

    // Bookmarks

    public synchronized Vector<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public synchronized boolean isBookmarked(int pageNumber) {
        String page = String.valueOf(pageNumber);
        for (Bookmark bookmark : bookmarks) {
            if (page.equals(bookmark.getPageNumber())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBookmark(int pageNumber) {
        return isBookmarked(pageNumber);
    }

    /**
     * Bookmarks a page: position is where the bookmark points (the page's number when there is
     * none), title the text it shows.
     */
    public synchronized void addBookmark(String position, int pageNumber, String title) {
        if (isBookmarked(pageNumber)) {
            return;
        }
        String at = TextUtils.isEmpty(position) ? String.valueOf(pageNumber) : position;
        String label = title == null ? "" : title;
        coreContext().getBookmarksStorage().add(ean, at, label, String.valueOf(pageNumber), 0);
        bookmarks.add(new Bookmark(at, label, String.valueOf(pageNumber), System.currentTimeMillis(), 0, null, 0, null));
        bookmarksChanged();
    }

    /** Removes the bookmarks of a page. */
    public synchronized void removeBookmark(String position, int pageNumber) {
        String page = String.valueOf(pageNumber);
        List<String> positions = new ArrayList<>();
        for (Iterator<Bookmark> it = bookmarks.iterator(); it.hasNext(); ) {
            Bookmark bookmark = it.next();
            if (page.equals(bookmark.getPageNumber()) || TextUtils.equals(position, bookmark.getPosition())) {
                positions.add(bookmark.getPosition());
                it.remove();
            }
        }
        if (!positions.isEmpty()) {
            coreContext().getBookmarksStorage().remove(ean, positions);
            bookmarksChanged();
        }
    }

    /** Removes every bookmark of a book (the bookmarks tab's clear all), by its EAN. */
    public synchronized void removeAllBookmarks(String productEan) {
        BookmarksStorage bookmarksStorage = coreContext().getBookmarksStorage();
        List<String> positions = new ArrayList<>();
        for (BookmarksStorage.Bookmark stored : bookmarksStorage.load(productEan)) {
            positions.add(stored.getPosition());
        }
        if (!positions.isEmpty()) {
            bookmarksStorage.remove(productEan, positions);
        }
        if (TextUtils.equals(productEan, ean)) {
            bookmarks.clear();
            bookmarksChanged();
        }
    }

    /**
     * Tells the reader screen that made the set that its bookmarks changed: the screen's
     * setLowPowerMode(true) is the lib screen's setBookmarksInMemory(true), which has the add-ons
     * reload the bookmarks tab and the page's bookmark icon (message 11 with 2 and 4).
     */
    private void bookmarksChanged() {
        if (context instanceof PageNavigator) {
            ((PageNavigator) context).setLowPowerMode(true);
        }
    }

    /** A bookmark named by its position, on a page, that the set holds until the next load. */
    public synchronized void insert(String name, int pageNumber) {
        bookmarks.add(new Bookmark(name, name, String.valueOf(pageNumber), System.currentTimeMillis(), 0, null, 0, null));
    }

    /** Removes every bookmark and highlight of a book from the stores. */
    public synchronized void deleteForProduct(String productEan) {
        AnnotationsStorage annotationsStorage = coreContext().getAnnotationsStorage();
        for (AnnotationsStorage.Annotation stored : annotationsStorage.load(productEan)) {
            annotationsStorage.remove(productEan, stored);
        }
        removeAllBookmarks(productEan);
        if (TextUtils.equals(productEan, ean)) {
            annotations.clear();
        }
    }

    // Looked-up words

    public List<LookupEntry> getLookupWords() {
        return lookupWords;
    }

    /** Forgets the book's looked-up words (the lookup words tab's clear all). */
    public void removeAllLookups() {
        synchronized (lookupLock) {
            lookupWords.clear();
        }
    }

    // Migration of bookmarks and annotations from an older store

    public synchronized void setMigratingBookmarks(boolean migrating) {
        migratingBookmarks = migrating;
    }

    public synchronized void setMigratingAnnotations(boolean migrating) {
        migratingAnnotations = migrating;
    }

    public synchronized boolean isMigrating() {
        return migratingBookmarks || migratingAnnotations;
    }

    /** A failed migration leaves what the set read; it is read again once the stores settle. */
    public synchronized void onMigrationFailed(boolean bookmarksFailed) {
        Log.w(TAG, "migration of " + (bookmarksFailed ? "bookmarks" : "annotations") + " failed");
        migrationFailed = true;
        loaded = false;
    }

    public synchronized boolean hasMigrationFailed() {
        return migrationFailed;
    }

    // Dates as the panels show them

    public static String formatTimestamp(long time) {
        return DateFormat.format("MMM d, yyyy h:mm a", new Date(time)).toString();
    }

    public static String formatDate(long time) {
        return DateFormat.format("MMM d, yyyy", new Date(time)).toString();
    }

    public static String formatTime(long time) {
        return DateFormat.format("h:mm a", new Date(time)).toString();
    }
}
