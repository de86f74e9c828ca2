/*
 * Declares the operations a reader host exposes to shared reader code: highlight and annotation
 * changes, bookmark handling, page and location queries and navigation, and display toggles such
 * as spinner, scrubber and HUD. It holds no state or logic of its own, so all behavior, and any
 * order between calls, comes from the implementing class. Locations and offsets pass as strings,
 * while page numbers pass as ints or doubles.
 */
package com.bn.nook.reader.lib.interfaces;

import android.view.View;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.util.Constants;

import java.util.Comparator;

public interface CommonReaderInterface {

    /**
     * The two book formats an implementation can report through bookType().
     */
    enum BOOK_TYPE {
        EPUB,
        EPUB3;

    }

    void setIsDirty(boolean b);

    boolean isBookOpen();

    void onOobeDone();

    void removeHighlight(int position);

    int highlightSelection(String startAbsOffset, String endAbsOffset, int color);

    /**
     * The multi-selection form of highlightSelection: it takes four arrays that describe the
     * selections element by element and returns a boolean rather than an int.
     */
    boolean highlightSelections(String[] startAbsOffsets, String[] endAbsOffsets, int[] colors,
            int[] ids);

    void removeResetHighlight();

    void reformatForHighlightChanged();

    void refreshForHighlightChanged();

    void onHideAnnotations();

    void onAnnotationRemoveNote();

    void onAnnotationAddNote();

    void onSetAnnotation();

    String getFilePath();

    boolean isShowingTwoPage();

    boolean hasMarkRead();

    int colorHighlightAt(String offset1, String offset2, int colorRef);

    int getCurrentPageNumber();

    int getTotalPageCount();

    String getLastProductID();

    String getReformatLocation(String absOffset);

    void showLRPErrorDialog(String message);

    void onBookmarksRemoveAll();

    boolean hasMedia();

    boolean isFinishing();

    void showSpinner(boolean show);

    double getCurrentPagePosition();

    String getProductID();

    String getCurrentPageLocation();

    BOOK_TYPE bookType();

    boolean isLocationExist(String pageNumber);

    boolean isReaderPaused();

    void setBookmarksInMemory(boolean inMemory);

    void setAnnotationsInMemory(boolean inMemory);

    void showScrubber(boolean show);

    void onHighlightAllAnnotations(String startAbsOffset, String endAbsOffset, boolean selected);

    boolean isSampleOrSideLoaded();

    void onSetLookupWords();

    void onAnnotationsRemoveAll();

    void removeNoteIcon(UGCAnnotation removedNote);

    Profile.ProfileInfo getCurrentProfileInfo();

    void gotoPageLocation(String pageNumber);

    /**
     * Two forms of the same lookup from a page-location string: a double here, and an int from
     * getPageNumberFromPageLocation.
     */
    double getPrecisePageFromPageLocation(String pageNumber);

    int getPageNumberFromPageLocation(String pageNumber);

    int getPageCountFromMetaData();

    int getPageNumberFromRepairedPageLocation(String pageNumber);

    Constants.BookDNA getBookDNA();

    void gotoPage(int pageNo, View pageView);

    boolean hasPageNumberChanged();

    String getBookmarkSnippet();

    /**
     * Returns a Comparator over UGCAnnotation, so the implementation decides the order of
     * annotations.
     */
    Comparator<UGCAnnotation> getAnnotationComparator();

    void showHUD(boolean b);

    void showRemoveAllBookmarkDialog();
}
