/*
 * Keeps a book's in-memory annotations, bookmarks and dictionary lookup words in step with the
 * core storage and with the highlights the reader draws. Public calls start AsyncTasks on the
 * shared reader executor. Their background work edits the lists and the storage, and their
 * onPostExecute marks the data as in memory again and notifies the reader. The reader link is one
 * static field that each step checks for null, and onNewBook must create the lists before tasks
 * touch them. Annotations have their own lock, page annotations another, and bookmarks use the
 * instance monitor; sortAnnotation renumbers annotation indexes after each change.
 */
package com.bn.nook.reader.lib.ugc;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;
import com.lorvoro.lib.nookinterfaces.BookmarksStorage;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UGCTasks {
    private static final String TAG = UGCTasks.class.getSimpleName();
    /**
     * Static, so it is shared by every instance until onDestroy clears it. The constructor
     * replaces it only when given a context that implements the interface; any other context
     * leaves the earlier value in place.
     */
    private static CommonReaderInterface mReaderInterface;
    private SetAnnotationsTask mSetAnnotationsTask;
    private SetBookmarksTask mSetBookmarksTask;
    private HighlightAllAnnotationsTask mHighlightAllAnnotationsTask;
    private SetLookupWordsTask mSetLookupWordsTask;
    /**
     * Read by onPage, which rebuilds the page annotation list only while this is true.
     */
    private boolean mIsShowHighlights = true;
    /**
     * True until a full highlight pass has asked the reader to reformat once. onNewBook and
     * hideAnnotations set it back, so the next pass reformats again.
     */
    private boolean mNeedReformat = true;

    /**
     * Guarded by mAnnotationsLock. sortAnnotation keeps it in the reader's comparator order, with
     * each entry's index equal to its position.
     */
    private List<UGCAnnotation> mAnnotations;
    /**
     * Filled by onPage with the annotations within one page of the current page; guarded by
     * mPageAnnotationsLock.
     */
    private List<UGCAnnotation> mPageAnnotations;
    /**
     * Guarded by the instance monitor, through synchronized methods and synchronized
     * (UGCTasks.this) blocks, and kept sorted by mBookmarkSorter.
     */
    private Vector<UGCBookmark> mBookmarks;
    /**
     * Replaced wholesale by SetLookupWordsTask with the vector that the dictionary history storage
     * loads.
     */
    private Vector<DictionaryLookup> mLookupWords;
    private Object mAnnotationsLock;
    private Object mPageAnnotationsLock;
    /**
     * A location range handed to the reader with the next full highlight pass and then cleared, so
     * it is used at most once.
     */
    private String mBookOpenHighlightStart;
    private String mBookOpenHighlightEnd;


    public UGCTasks(Context context) {
        if (context instanceof CommonReaderInterface) {
            mReaderInterface = (CommonReaderInterface) context;
        }
        mNeedReformat = true;
        mAnnotationsLock = new Object();
        mPageAnnotationsLock = new Object();
    }

    /**
     * Lazily created by getInstance and never reset here.
     */
    private static UGCTasks sInstance;

    /**
     * The lib reader's shared instance, made on the first call with the reader activity that is open.
     */
    public static UGCTasks getInstance() {
        // Later calls return this same instance, even after onDestroy has cleared the reader link.
        if (sInstance == null) {
            sInstance = new UGCTasks(ReaderApplication.getReaderActivity());
        }
        return sInstance;
    }

    public void onDestroy() {
        // Drops only the static reader link; the lists stay. Tasks already running see the null
        // and skip their reader calls.
        mReaderInterface = null;
    }

    public void setHighlightLocationOnBookOpen(String mBookOpenHighlightStart, String mBookOpenHighlightEnd) {
        this.mBookOpenHighlightStart = mBookOpenHighlightStart;
        this.mBookOpenHighlightEnd = mBookOpenHighlightEnd;
    }

    /**
     * Replaces the in-memory annotation that has the same id as an, or drops it when
     * removeAnnotation is true, and updates the drawn highlights to match. If an's id matches
     * nothing, an is treated as new: it is appended and highlighted. With removeAnnotation true
     * and no match, the list is left unchanged.
     */
    public void updateAnnotations(final UGCAnnotation an, final boolean removeAnnotation) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before the background work, so the spinner
                // shows until onPostExecute hides it.
                if (mReaderInterface != null) {
                    mReaderInterface.showSpinner(true);
                }
            }
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "updateAnnotations: " + an + ", removeAnnotation = " + removeAnnotation);

                boolean isNew = true;
                boolean noteChanged = false;
                if (mReaderInterface != null) {
                    // The data is marked dirty and not in memory while the list changes;
                    // onPostExecute sets the in-memory flag back. The other tasks below follow the
                    // same pattern.
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(false);
                }

                synchronized (mAnnotationsLock) {
                    // The break right after the remove ends the for-each loop, so its iterator is
                    // never advanced over the changed list.
                    for (UGCAnnotation annotation : mAnnotations) {
                        if (annotation.getId() == an.getId()) {
                            Log.d(TAG, "updateAnnotations: Find annotation: " + annotation);
                            // Remove old annotation and add an.
                            mAnnotations.remove(annotation);
                            isNew = false;
                            // Records whether the note flag flipped, for example an old entry
                            // without a note replaced by one with a note, so the page is refreshed
                            // to show or drop the note icon.
                            noteChanged = (annotation.hasNote() != an.hasNote());
                            if (mReaderInterface != null) {
                                if (removeAnnotation) {
                                    // Annotation removed.
                                    mReaderInterface.removeHighlight(annotation.getIndex());
                                } else if (!an.hasNote()) {
                                    // Remove this annotation's note icon.
                                    mReaderInterface.removeNoteIcon(annotation);
                                }
                            }
                            break;
                        }
                    }
                    if (!removeAnnotation) {
                        // Not removing, so append an.
                        mAnnotations.add(an);

                        // Only new entries get a highlight drawn; a replaced entry keeps the
                        // highlight that is already on the page.
                        if (isNew) {
                            // make highlight
                            int color = getHighlightColor(an.getColor());
                            if (mReaderInterface != null) {
                                mReaderInterface.highlightSelection(an.getStartLocation(),
                                        an.getEndLocation(),
                                        color);
                                mReaderInterface.refreshForHighlightChanged();
                            }
                        } else if (noteChanged) {
                            if (mReaderInterface != null) {
                                mReaderInterface.refreshForHighlightChanged();
                            }
                        }
                        sortAnnotation();
                    } else if (!isNew) {
                        sortAnnotation();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                    mReaderInterface.showSpinner(false);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Add a new annotation to the storage
     */
    public void annotationAdd(final UGCAnnotation an, final Book book) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (mReaderInterface != null) {
                    mReaderInterface.showSpinner(true);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "addAnnotation");

                // The color string becomes an int before the highlight is drawn; getHighlightColor
                // supplies the default when the string cannot be parsed.
                int color = getHighlightColor(an.getColor());
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(false);

                    // Make highlight
                    mReaderInterface.highlightSelection(an.getStartLocation(), an.getEndLocation(), color);
                    mReaderInterface.refreshForHighlightChanged();
                }

                NookCoreContext coreContext = ReaderApplication.getCoreContext();
                // The storage write happens outside mAnnotationsLock, so a slow write does not
                // hold up other users of the list.
                Uri uri = coreContext.getAnnotationsStorage().add(book.getProductID(), an, book.getBookDNA().ordinal());

                synchronized (mAnnotationsLock) {
                    mAnnotations.add(an);
                    if (uri != null) {
                        Log.d(TAG, "addAnnotation: uri = " + uri);
                        try {
                            // The new row id is the last path segment of the returned Uri: a Uri
                            // ending in /42 gives id 42. A null Uri or a non-numeric segment
                            // leaves the id as it was.
                            an.setId(Long.parseLong(uri.getLastPathSegment()));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "annotationAdd: Cannot parse the row ID, uri = " + uri);
                        }
                    }
                    sortAnnotation();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                    mReaderInterface.showSpinner(false);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Add a new note to an existing annotation
     */
    public void annotationAddNote(final UGCAnnotation an) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (mReaderInterface != null) {
                    mReaderInterface.setAnnotationsInMemory(false);
                    mReaderInterface.setIsDirty(true);
                }

                synchronized (mAnnotationsLock) {
                    // The match is by identity, not by id, so the timestamp changes only when an
                    // is the very object held in the list. Either way, an is then written to
                    // storage.
                    for (Iterator<UGCAnnotation> it = mAnnotations.iterator(); it.hasNext(); ) {
                        UGCAnnotation ugcAnnotation = it.next();
                        if (ugcAnnotation == an) {
                            // Update the modified time of the annotation.
                            an.setTimeStamp(System.currentTimeMillis());
                        }
                    }
                }

                Log.d(TAG, "annotationAddNote: " + an);
                if (mReaderInterface != null) {
                    NookCoreContext coreContext = ReaderApplication.getCoreContext();
                    // The same add call that stores new annotations also stores this changed one.
                    coreContext.getAnnotationsStorage().add(mReaderInterface.getProductID(),
                            an,
                            mReaderInterface.getBookDNA().ordinal());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                    mReaderInterface.onAnnotationAddNote();
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Change an existing annotations color
     */
    public void annotationChangeColor(final UGCAnnotation an, final String color) {
        (new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Log.d(TAG, " [READER]      [ANNOTATION COLOR CHANGE] " + an);

                int newColorInt = getHighlightColor(color);
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(false);

                    // The page highlight between the start and end locations is recolored first.
                    // Then the new color string is set on the annotation and written to storage.
                    mReaderInterface.colorHighlightAt(an.getStartLocation(), an.getEndLocation(), newColorInt);
                    mReaderInterface.refreshForHighlightChanged();
                }

                an.setColor(color);
                if (mReaderInterface != null) {
                    NookCoreContext coreContext = ReaderApplication.getCoreContext();
                    coreContext.getAnnotationsStorage().add(mReaderInterface.getProductID(),
                            an,
                            mReaderInterface.getBookDNA().ordinal());
                }

                // The returned 1 goes to onPostExecute, which does not read it.
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Delete a specific annotation
     */
    public void annotationRemove(final UGCAnnotation an) {
        (new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // The highlight is removed by the annotation's current index, so this must happen
                // before the list change below, which renumbers the indexes.
                if (mReaderInterface != null) {
                    mReaderInterface.setAnnotationsInMemory(false);
                    mReaderInterface.setIsDirty(true);

                    // remove the highlight from the current page
                    mReaderInterface.removeHighlight(an.getIndex());
                    mReaderInterface.refreshForHighlightChanged();
                }

                synchronized (mAnnotationsLock) {
                    // Removing an entry and re-sorting shifts the indexes of all later entries
                    // down by one.
                    mAnnotations.remove(an);
                    sortAnnotation();
                }
                if (mReaderInterface != null) {
                    NookCoreContext coreContext = ReaderApplication.getCoreContext();
                    coreContext.getAnnotationsStorage().remove(mReaderInterface.getProductID(), an);
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Delete a note for an annotation
     */
    public void annotationRemoveNote(final UGCAnnotation an) {
        (new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(false);
                }

                // The note is cleared and flagged absent on the object itself. The object is then
                // written back through the storage add call.
                an.setNote("");
                an.setHasNote(false);

                if (mReaderInterface != null) {
                    NookCoreContext coreContext = ReaderApplication.getCoreContext();
                    coreContext.getAnnotationsStorage().add(mReaderInterface.getProductID(),
                            an,
                            mReaderInterface.getBookDNA().ordinal());
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                    mReaderInterface.onAnnotationRemoveNote();
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }


    /**
     * Add a bookmark at the given location
     */
    public void bookmarkAdd(String location, final int currentPageNumber) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The reader link is copied once, so the rest of the task keeps using the same
                // reader even if onDestroy clears the static field meanwhile. With no reader, the
                // task does nothing.
                final CommonReaderInterface reader = mReaderInterface;
                if (reader == null) {
                    return null;
                }

                NookCoreContext coreContext = ReaderApplication.getCoreContext();
                // The snippet comes from the reader and the page number is stored as text, so page
                // 12 becomes "12". isCurrentPageBookmarked and bookmarkRemove compare against this
                // text.
                UGCBookmark bk = new UGCBookmark(location,
                        reader.getBookmarkSnippet(),
                        String.valueOf(currentPageNumber),
                        System.currentTimeMillis());

                synchronized (UGCTasks.this) {
                    if (reader != null) {
                        reader.setBookmarksInMemory(false);
                    }
                    coreContext.getBookmarksStorage().add(reader.getProductID(), bk.getReadPoint(),
                            bk.getSnippet(),
                            bk.getPageNumber(),
                            reader.getBookDNA().ordinal());
                    // The bookmark enters memory only after the storage call returns, and the
                    // vector is then re-sorted by page.
                    mBookmarks.add(bk);
                    Collections.sort(mBookmarks, mBookmarkSorter);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setBookmarksInMemory(true);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Remove the bookmarks at the given location or page
     */
    public synchronized void bookmarkRemove(String location, final int currentPageNumber) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                synchronized (UGCTasks.this) {
                    NookCoreContext coreContext = ReaderApplication.getCoreContext();
                    if (mReaderInterface != null) {
                        mReaderInterface.setBookmarksInMemory(false);
                    }
                    ArrayList<UGCBookmark> list = new ArrayList<UGCBookmark>();
                    // With a null or empty location nothing is removed and an error is logged,
                    // even if some bookmark matches the page number.
                    if (!TextUtils.isEmpty(location)) {
                        String strCurrentPageNumber = String.valueOf(currentPageNumber);
                        for (Iterator<UGCBookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
                            UGCBookmark bk = it.next();
                            // A bookmark is removed if its read point equals location, ignoring
                            // case, or if its page text equals the current page. With
                            // currentPageNumber 12, every bookmark whose page is "12" goes,
                            // wherever it sits on that page.
                            if (location.equalsIgnoreCase(bk.getReadPoint()) || strCurrentPageNumber.equalsIgnoreCase(bk.getPageNumber())) {
                                list.add(bk);
                            }
                        }
                        if (list.size() > 0) {
                            mBookmarks.removeAll(list);

                            // collect the locations to remove from storage
                            ArrayList<String> listLocations = new ArrayList<String>();
                            // Storage removal works by read point, so the read points of all
                            // matched bookmarks are passed in one call.
                            for (UGCBookmark bookmark : list) {
                                listLocations.add(bookmark.getReadPoint());
                            }
                            if (mReaderInterface != null) {
                                coreContext.getBookmarksStorage().remove(mReaderInterface.getProductID(), listLocations);
                            }
                        } else {
                            Log.w(TAG, " [READER]        Error: cannot find the bookmark to remove: location = " + location);
                        }
                    } else {
                        Log.e(TAG, " [READER]      Error: cannot remove a bookmark - the location is null");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setBookmarksInMemory(true);
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Remove all the active bookmarks for the given productID
     */
    public synchronized void bookmarksRemoveAll(final String productID) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                NookCoreContext coreContext = ReaderApplication.getCoreContext();

                synchronized (UGCTasks.this) {
                    if (mReaderInterface != null) {
                        mReaderInterface.setBookmarksInMemory(false);
                        mReaderInterface.setIsDirty(true);
                    }
                    mBookmarks.removeAllElements();
                    // The cast picks the single-location remove overload rather than the list one
                    // used in bookmarkRemove, and passes null as the location.
                    coreContext.getBookmarksStorage().remove(productID, (String) null);

                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setBookmarksInMemory(true);
                    mReaderInterface.onBookmarksRemoveAll();
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Using the current page number, see if there is already one or
     * more bookmarks found with that page number.
     *
     * @return true, if the page is already bookmarked, otherwise, false.
     */
    public boolean isCurrentPageBookmarked(int pageNumber) {
        // Before onNewBook has created the vector, it is null and the answer is false.
        synchronized (this) {
            if (mBookmarks != null) {
                String strPageNumber = String.valueOf(pageNumber);
                for (Iterator<UGCBookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
                    UGCBookmark bk = it.next();
                    // Page numbers are compared as text, so page 7 matches a bookmark stored as
                    // "7" but not one stored as "07".
                    if (strPageNumber.equalsIgnoreCase(bk.getPageNumber())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * @return the currently active annotations list for the current book
     */
    public List<UGCAnnotation> getAnnotations() {
        // The lock covers only the read of the field. Callers receive the live list itself, which
        // background tasks keep editing under this lock.
        synchronized (mAnnotationsLock) {
            return mAnnotations;
        }
    }

    public List<UGCAnnotation> getAnnotationsOnPage() {
        synchronized (mPageAnnotationsLock) {
            return mPageAnnotations;
        }
    }

    /**
     * Returns the field's own vector, which SetBookmarksTask may later replace with a new one.
     */
    public synchronized Vector<UGCBookmark> getBookmarks() {
        return mBookmarks;
    }

    /**
     * Method to highlight all annotations on the calling thread.
     *
     * @param showAnnotations
     */
    public void highlightAnnotationsBlocked(final boolean showAnnotations) {
        if (showAnnotations) {
            // Runs the same full highlight pass as HighlightAllAnnotationsTask, but on the calling
            // thread. It then reports to the reader with the book-open range and whether a
            // reformat happened.
            boolean reformat = highlightAnnotations();
            setShowHighlights(true);
            if (mReaderInterface != null) {
                mReaderInterface.onHighlightAllAnnotations(mBookOpenHighlightStart, mBookOpenHighlightEnd, reformat);
            }
            // The book-open range is consumed here, so later passes run without it.
            mBookOpenHighlightStart = null;
            mBookOpenHighlightEnd = null;
        } else {
            hideAnnotations();
        }
    }

    /**
     * utility method to highlight and unhighlight all annotations
     *
     * @param showAnnotations
     */
    public void highlightAnnotations(boolean showAnnotations) {
        if (showAnnotations) {
            // The pass runs in the background, while setShowHighlights(true) takes effect at once,
            // before the task finishes.
            launchHighlightAllAnnotationsTask();
            setShowHighlights(true);
        } else {
            hideAnnotations();
        }
    }

    public Vector<DictionaryLookup> getLookupWords() {
        return mLookupWords;
    }

    public void deleteAllLookupWords() {
        // Runs on the calling thread. The in-memory words are cleared even without a reader, but
        // the stored entries are removed only when a reader supplies the product id.
        NookCoreContext coreContext = ReaderApplication.getCoreContext();

        if (mLookupWords != null) {
            mLookupWords.clear();
        }
        if (mReaderInterface != null) {
            coreContext.getDictionaryHistoryStorage().remove(mReaderInterface.getProductID(), null) ;
        }
    }

    /**
     * @return true, if highlights are currently shown
     */
    public boolean isShowHighlights() {
        return mIsShowHighlights;
    }

    /**
     * Loads the user generated content for display for the product and
     * perform other tasks as needed.
     */
    public void loadUGC() {
        Log.d(TAG, "loadUGC");

        // Each task is built anew because an AsyncTask instance can execute only once.
        // cancel(true) on an older task stops its onPostExecute, but does not undo background work
        // it has already done.
        if (mSetBookmarksTask != null) {
            mSetBookmarksTask.cancel(true);
            mSetBookmarksTask = null;
        }
        if (mSetAnnotationsTask != null) {
            mSetAnnotationsTask.cancel(true);
            mSetAnnotationsTask = null;
        }
        mSetBookmarksTask = new SetBookmarksTask();
        mSetAnnotationsTask = new SetAnnotationsTask();
        // Bookmarks and annotations are submitted to the shared executor one after the other;
        // neither task waits for the other's result.
        mSetBookmarksTask.executeOnExecutor(ReaderApplication.getExecutor());
        mSetAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());

        if (mSetLookupWordsTask != null) {
            mSetLookupWordsTask.cancel(true);
            mSetLookupWordsTask = null;
        }
        mSetLookupWordsTask = new SetLookupWordsTask();
        mSetLookupWordsTask.executeOnExecutor(ReaderApplication.getExecutor());
    }

    public void onNewBook() {
        mNeedReformat = true;
        synchronized (mAnnotationsLock) {
            // These fresh lists must exist before updateAnnotations, annotationAdd,
            // annotationRemove, onPage or a highlight pass runs, because those methods use them
            // without a null check.
            mAnnotations = new ArrayList<UGCAnnotation>();
        }
        synchronized (mPageAnnotationsLock) {
            mPageAnnotations = new ArrayList<UGCAnnotation>();
        }
        mBookmarks = null;
        mBookmarks = new Vector<UGCBookmark>();
        mLookupWords = null;
        mLookupWords = new Vector<DictionaryLookup>();
    }

    public void onPage() {
        if (mIsShowHighlights && mReaderInterface != null) {
            // The page position is offset by 1 to match annotation page numbers, so position 9
            // gives page 10.
            int currentPageNumber = (int) mReaderInterface.getCurrentPagePosition() + 1;
            synchronized (mPageAnnotationsLock) {
                // Both locks are held here, the page lock first. Taking them in the opposite order
                // elsewhere could deadlock with this method.
                mPageAnnotations.clear();
                synchronized (mAnnotationsLock) {
                    for (UGCAnnotation ugcAnnotation : mAnnotations) {
                        int ugcPageNumber;
                        try {
                            // Annotations whose page number is not a number are skipped.
                            ugcPageNumber = Integer.parseInt(ugcAnnotation.getPageNumber());
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        int pageDiff = ugcPageNumber - currentPageNumber;
                        // Annotations on the page before, the current page and the page after are
                        // kept. With page 10, pages 9, 10 and 11 pass, and the first annotation on
                        // page 12 or later ends the scan, which relies on the list being in
                        // ascending page order.
                        if (pageDiff == 0 || pageDiff == 1 || pageDiff == -1) {
                            mPageAnnotations.add(ugcAnnotation);
                        } else if (pageDiff > 1) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public void annotationsRemoveAll(final Book book) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                NookCoreContext coreContext = ReaderApplication.getCoreContext();

                if (mReaderInterface != null) {
                    mReaderInterface.setAnnotationsInMemory(false);
                    mReaderInterface.setIsDirty(true);
                }

                synchronized (mAnnotationsLock) {
                    // Memory is cleared under the lock. Then the book's stored annotations are
                    // removed, with null passed as the annotation argument.
                    mAnnotations.clear();
                }
                coreContext.getAnnotationsStorage().remove(book.getProductID(), null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mReaderInterface != null) {
                    mReaderInterface.setIsDirty(true);
                    mReaderInterface.setAnnotationsInMemory(true);
                    mReaderInterface.onAnnotationsRemoveAll();
                }
            }

        }).executeOnExecutor(ReaderApplication.getExecutor());
    }

    private class SetAnnotationsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "SetAnnotationsTask.doInBackground");
            if (mReaderInterface == null) {
                return null;
            }

            // A null result from storage leaves the in-memory list as it was, and an empty result
            // clears it. Otherwise the list is rebuilt from the stored rows. Returning from inside
            // the synchronized block releases the lock.
            mReaderInterface.setAnnotationsInMemory(false);

            synchronized (mAnnotationsLock) {
                NookCoreContext coreContext = ReaderApplication.getCoreContext();
                List<AnnotationsStorage.Annotation> annotationsList = coreContext.getAnnotationsStorage().load(mReaderInterface.getProductID());
                if (annotationsList != null) {
                    if (annotationsList.size() == 0) {
                        if (mAnnotations != null) {
                            mAnnotations.clear();
                        }
                        return null;
                    }
                    if (mAnnotations == null) {
                        mAnnotations = new ArrayList<UGCAnnotation>();
                    } else {
                        mAnnotations.clear();
                    }
                    for (AnnotationsStorage.Annotation annotation : annotationsList) {
                        // Each stored row becomes a UGCAnnotation with the stored offsets, note,
                        // text, page, time, flags and color, and 0 as the last argument. The
                        // stored id is set afterwards so that later updates can match it by id.
                        UGCAnnotation ugcAnnotation = new UGCAnnotation(annotation.getStartAbsOffset(),
                                annotation.getEndAbsOffset(),
                                annotation.getNoteText(),
                                annotation.getHighlightedText(),
                                annotation.getPageNumber(),
                                annotation.getModifiedTime(),
                                annotation.isNoteAvailable(),
                                annotation.isHightlightTextAvailable(),
                                annotation.getColor(),
                                0);
                        ugcAnnotation.setId(annotation.getId());
                        mAnnotations.add(ugcAnnotation);
                    }
                    sortAnnotation();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "SetAnnotationsTask.onPostExecute");
            if (mReaderInterface != null) {
                mReaderInterface.setAnnotationsInMemory(true);
                mReaderInterface.onSetAnnotation();
            }
        }
    }

    private class HighlightAllAnnotationsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private boolean mReformated = false;
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "HighlightAllAnnotationsTask.doInBackground: mNeedReformat = " + mNeedReformat);
            mReformated = highlightAnnotations();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "HighlightAllAnnotationsTask.onPostExecute: mReformated = " + mReformated);
            if (mReaderInterface != null) {
                mReaderInterface.onHighlightAllAnnotations(mBookOpenHighlightStart, mBookOpenHighlightEnd, mReformated);
            }
            mBookOpenHighlightStart = null;
            mBookOpenHighlightEnd = null;
        }
    }
    private boolean highlightAnnotations() {
        synchronized (mAnnotationsLock) {
            boolean reformat = false;
            int size = mAnnotations.size();
            // Parallel arrays, one slot per annotation, are handed to the reader in a single call;
            // id stays filled with zeros.
            int[] id = new int[size];
            int[] color = new int[size];
            String[] startLoc = new String[size];
            String[] endLoc = new String[size];
            String[] colorStr = new String[size];
            int index = 0;

            if (mReaderInterface != null) {
                // Existing highlights are cleared first, so after the pass the page shows exactly
                // the listed annotations; an empty list leaves none drawn.
                mReaderInterface.removeResetHighlight();
            }

            for (UGCAnnotation annotation : mAnnotations) {
                startLoc[index] = annotation.getStartLocation();
                endLoc[index] = annotation.getEndLocation();
                colorStr[index] = ReaderCommonUIUtils.convertColorString(annotation.getColor());

                // Outside appliance mode, any color other than the three accepted strings is
                // replaced by the first one, so "0x123456" is drawn as "0xA6E0A4". In appliance
                // mode the strings stay as converted, and getHighlightColor returns its fixed
                // value anyway.
                if (!EpdUtils.isApplianceMode()
                        && !"0xA6E0A4".equalsIgnoreCase(colorStr[index])
                        && !"0xFFDD90".equalsIgnoreCase(colorStr[index])
                        && !"0x66BBD6".equalsIgnoreCase(colorStr[index])) {
                    colorStr[index] = "0xA6E0A4";
                }
                color[index] = getHighlightColor(colorStr[index]);
                index++;
            }

            if (size > 0) {
                try {
                    long time = System.currentTimeMillis();
                    if (mReaderInterface != null) {
                        mReaderInterface.highlightSelections(startLoc, endLoc, color, id);
                    }
                    // The reformat is requested once per cycle. The flag stays false until
                    // hideAnnotations or onNewBook sets it again, and the returned value tells the
                    // caller whether this pass reformatted.
                    if (mNeedReformat) {
                        if (mReaderInterface != null) {
                            mReaderInterface.reformatForHighlightChanged();
                        }
                        reformat = true;
                        mNeedReformat = false;
                    }
                    Log.d(TAG, "highlightAnnotations: Took " + (System.currentTimeMillis() - time) + " ms");

                    sortAnnotation();
                } catch (Exception e) {
                    Log.d(TAG, "highlightAnnotations", e);
                }
            }
            return reformat;
        }
    }

    private class SetBookmarksTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The storage load happens before taking the monitor. Without a core context or reader
            // an empty list is used, so the loop below never reaches the null core context.
            List<BookmarksStorage.Bookmark> bookmarks = null;
            NookCoreContext coreContext = ReaderApplication.getCoreContext();
            if (coreContext != null && mReaderInterface != null) {
                bookmarks = coreContext.getBookmarksStorage().load(mReaderInterface.getProductID());
            } else {
                bookmarks = new ArrayList<BookmarksStorage.Bookmark>();
            }

            synchronized (UGCTasks.this) {
                if (mReaderInterface != null) {
                    mReaderInterface.setBookmarksInMemory(false);
                }
                // The vector is replaced, not cleared, so a caller still holding the old one from
                // getBookmarks keeps its old contents.
                mBookmarks = new Vector<UGCBookmark>(bookmarks.size());

                for (BookmarksStorage.Bookmark bookmark : bookmarks) {
                    // A stored position the reader can no longer find is mapped to a reformatted
                    // location. If that location yields a page number of 0 or more, the bookmark
                    // is kept at the new location and storage is updated to match.
                    if (mReaderInterface != null && !mReaderInterface.isLocationExist(bookmark.getPosition())) {
                        final String newLocation = mReaderInterface.getReformatLocation(bookmark.getPosition());
                        if (!TextUtils.isEmpty(newLocation)) {
                            final double pageNumber = mReaderInterface.getPageNumberFromPageLocation(newLocation);
                            if (pageNumber >= 0) {
                                // The page number is truncated to an int before it becomes text,
                                // so 57.8 becomes "57".
                                String strPageNumber = String.valueOf((int) pageNumber);
                                mBookmarks.add(new UGCBookmark(newLocation,
                                        bookmark.getTitle(),
                                        strPageNumber,
                                        bookmark.getTime()));
                                coreContext.getBookmarksStorage().update(mReaderInterface.getProductID(),
                                        bookmark.getPosition(), newLocation, strPageNumber);

                                continue;
                            }
                        }
                    }
                    // Bookmarks whose position still exists, or that could not be relocated, are
                    // kept exactly as stored.
                    mBookmarks.add(new UGCBookmark(bookmark.getPosition(), bookmark.getTitle(), bookmark.getPageNumber(), bookmark.getTime()));
                }
                Collections.sort(mBookmarks, mBookmarkSorter);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mReaderInterface != null) {
                mReaderInterface.setBookmarksInMemory(true);
            }
        }
    }

    private class SetLookupWordsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            NookCoreContext coreContext = ReaderApplication.getCoreContext();

            // The old vector is emptied first, so without a core context or reader the words end
            // up empty rather than stale. Otherwise the field takes the vector that storage
            // returns. This task runs without any lock.
            if (mLookupWords != null) {
                mLookupWords.clear();
            }
            if (coreContext != null && mReaderInterface != null) {
                mLookupWords = coreContext.getDictionaryHistoryStorage().load(mReaderInterface.getProductID());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mReaderInterface != null) {
                mReaderInterface.onSetLookupWords();
            }
        }
    }

    public void refreshLookupWordsFromDB() {
        if (mSetLookupWordsTask != null) {
            mSetLookupWordsTask.cancel(true);
            mSetLookupWordsTask = null;
        }
        mSetLookupWordsTask = new SetLookupWordsTask();
        mSetLookupWordsTask.executeOnExecutor(ReaderApplication.getExecutor());
    }

    public void refreshAnnotationsForDateFormatChange() {
        Log.d(TAG, "refreshAnnotationsForDateFormatChange");

        // Called from resetDateFormatter when the cached date settings change; only the
        // annotations are reloaded from storage.
        if (mSetAnnotationsTask != null) {
            mSetAnnotationsTask.cancel(true);
            mSetAnnotationsTask = null;
        }
        mSetAnnotationsTask = new SetAnnotationsTask();
        mSetAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());
    }

    private Comparator<UGCBookmark> mBookmarkSorter = new Comparator<UGCBookmark>() {
        @Override
        public int compare(UGCBookmark t0, UGCBookmark t1) {
            int retCode = 0;
            try {
                // Page numbers are first compared as whole numbers. Only on a tie are the read
                // points turned into precise page positions, so two bookmarks on "12" at 12.3 and
                // 12.7 sort in that order.
                double bk0Page = Integer.parseInt(t0.getPageNumber());
                double bk1Page = Integer.parseInt(t1.getPageNumber());
                retCode = Double.compare(bk0Page, bk1Page);
                if (retCode == 0) {
                    bk0Page = mReaderInterface.getPrecisePageFromPageLocation(t0.getReadPoint());
                    bk1Page = mReaderInterface.getPrecisePageFromPageLocation(t1.getReadPoint());
                    retCode = Double.compare(bk0Page, bk1Page);
                }
            } catch (Exception e) {
                String locationInfomation = "UGCBookmark sort failed: " + e + ", t0: " + t0 + ", t1: " + t1;
                CrashTracker.leaveBreadcrumb(locationInfomation);
                Log.e(TAG, locationInfomation);
            }

            return retCode;
        }
    };

    private void hideAnnotations() {
        setShowHighlights(false);
        if (mReaderInterface != null) {
            mReaderInterface.removeResetHighlight();
            mReaderInterface.onHideAnnotations();
        }
        // Setting this flag makes the next full highlight pass ask the reader to reformat again.
        mNeedReformat = true;
    }

    public void setShowHighlights(boolean show) {
        mIsShowHighlights = show;
    }

    private void launchHighlightAllAnnotationsTask() {
        Log.d(TAG, "launchHighlightAllAnnotationsTask");

        if (mHighlightAllAnnotationsTask != null) {
            mHighlightAllAnnotationsTask.cancel(true);
            mHighlightAllAnnotationsTask = null;
        }
        mHighlightAllAnnotationsTask = new HighlightAllAnnotationsTask();
        mHighlightAllAnnotationsTask.executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Sorts the annotations with the reader's comparator and updates their indexes.
     */
    private void sortAnnotation() {
        try {
            if (mAnnotations.size() > 0) {
                // Each caller in this class calls this while holding mAnnotationsLock. Indexes are
                // renumbered from 0 after sorting, so three entries get 0, 1 and 2, the values
                // removeHighlight later receives. A failure, for example no reader link, is logged
                // without rethrowing.
                Collections.sort(mAnnotations, mReaderInterface.getAnnotationComparator());
                for (int i = 0; i < mAnnotations.size(); ++i) {
                    mAnnotations.get(i).setIndex(i);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "sortAnnotation Failed.", e);
        }
    }

    /**
     * Static caches shared with getTimeStringFromDB; sIs24HourFormat starts false.
     */
    static DateFormat sDateFormatter;
    static boolean sIs24HourFormat;
    public void resetDateFormatter() {
        DateFormat newFormat = android.text.format.DateFormat.getDateFormat(ReaderApplication.getContext());
        final boolean new24Hrs = android.text.format.DateFormat.is24HourFormat(ReaderApplication.getContext());
        boolean changed24Hrs = false;

        // Cache the date format and 24-hour setting; reload annotations when either changes.
        if (sIs24HourFormat != new24Hrs) {
            sIs24HourFormat = new24Hrs;
            changed24Hrs = true;
        }
        // A change in the 24-hour setting always reloads the annotations. A date format change
        // counts only when a formatter is already cached. For example, with the cached flag false
        // and the device switched to 24-hour, the flag becomes true, the formatter is replaced and
        // the annotations reload.
        if (changed24Hrs || (sDateFormatter != null && newFormat != null && !sDateFormatter.equals(newFormat))) {
            sDateFormatter = newFormat;
            refreshAnnotationsForDateFormatChange();
        }
    }

    public static String getTimeStringFromDB(long time) {
        // A time of 0 yields null instead of a date string.
        if (time == 0) {
            return null;
        }

        // Filled lazily on first use when resetDateFormatter has not cached a formatter yet.
        if (sDateFormatter == null) {
            sDateFormatter = android.text.format.DateFormat.getDateFormat(ReaderApplication.getContext());
            sIs24HourFormat = android.text.format.DateFormat.is24HourFormat(ReaderApplication.getContext());
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        String dateStamp = sDateFormatter.format(mCalendar.getTime());
        String timeStamp = DateUtils.formatDateTime(ReaderApplication.getContext(), time,
                (sIs24HourFormat ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_SHOW_TIME));

        // The date and the time are joined by one space; the time uses 24-hour form only when the
        // cached flag is set.
        return dateStamp + " " + timeStamp;
    }

    private int getHighlightColor(String colorStr) {
        int colorStrc = 0xFFA6E0A4;	// default highlight color

        if (EpdUtils.isApplianceMode()) {
            // In appliance mode every color string maps to this same fixed value.
            return 0xFFCCCCCC;
        }

        try
        {
            if (!TextUtils.isEmpty(colorStr))
            {
                // The first two characters are dropped as the prefix and the rest is read as hex,
                // so "0xFFDD90" gives 0xFFDD90. A null or empty string, or one that fails to
                // parse, keeps the default.
                colorStrc = Integer.valueOf(colorStr.substring(2), 16);
            }
        } catch(Exception e){
            Log.d(TAG, "getHighlightColor Failed: " + colorStr, e);
        }

        return colorStrc;
    }

    public static String getPageNumberFromReader(String aLoc) {
        Log.d(TAG, "getPageNumberFromReader");

        String strPageNumber = null;
        try {
			// Uses the static reader link. When the link is missing or the lookup throws, the
			// exception is logged and null is returned. A negative page number also yields null,
			// while 14 yields "14".
			int pageNumber = mReaderInterface.getPageNumberFromPageLocation(aLoc);
			if (pageNumber >= 0) {
				strPageNumber = Integer.toString(pageNumber);
			}
		} catch (Exception e) {
			Log.d(TAG, "getPageNumberFromReader", e);
		}
        return strPageNumber;
    }
}
