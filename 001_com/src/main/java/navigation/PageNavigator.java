package navigation;

import android.view.View;

import app.display.DebugFlags;
import app.lrp.Annotation;
import app.model.ProfileHelper;

import java.util.Comparator;

/**
 * The reader screens (ReaderActivity, EPub3ReaderActivity) as the reader's helpers see them: the
 * open book, its pages and positions, its annotations and the reader's panels.
 */
public interface PageNavigator {

    /** The format of the open book, as the reading position of one format doesn't fit another. */
    enum FormatType { EPUB, EPUB3, PDF, DRP }

    /**
     * The user confirmed the annotation migration dialog (ReaderCommonUIUtils.createYesNoDialog).
     */
    void onMigrationConfirmed();

    // The open book.
    boolean isBookOpen();
    boolean isBookOpen2();
    boolean isFinishing();
    String getFilePath();
    String getBookFilePath();
    String getCurrentProductId();
    String getLastClosedProductId();
    DebugFlags.BookType getBookType();
    FormatType getDocumentType();
    FormatType getFormatType();
    int getFileVersion();
    int getProfileId();
    ProfileHelper.AccountState getViewConfig();
    boolean isSampleOrSideloaded();
    boolean isMarkAsRead();
    boolean hasMarkRead();
    boolean isNewspaperPageAvailable();
    boolean isLoading();
    boolean isPaused();
    boolean isForeground();
    boolean canShowDialogs();
    boolean isLrpSyncDisabled();
    void onReadyToOpen();
    void onDataLoaded();
    String getOebpsPath(String path);

    // Pages and positions.
    String getCurrentLocation();
    Integer getCurrentPageNumber();
    String getCurrentPageLabel();
    String getPageTitle();
    int getBookProgress();
    double getProgress();
    Integer getRemainingPages();
    int getPageCount();
    int getStoredPageCount();
    boolean isPageCountFixed();
    String getCurrentPageId();
    boolean hasPageNumberChanged();
    boolean isPositionChanged();
    double getPagePosition(String location);
    int getPageForKey(String key);
    int getPageNumberForKey(String key);
    int getPageIndexForLocation(String location);
    int getPageNumberForLocation(String location);
    int resolveLocation(String startLocation, String endLocation, int defaultValue);
    boolean fillLocations(String[] startLocations, String[] endLocations, int[] startPages, int[] endPages);
    boolean containsWord(String sentence);
    int getIntSetting(String section, String entry, int defaultValue);
    void setPageNumber(int pageNumber);
    void goToLocation(String location);
    void goToPageNumber(int pageNumber, String location);
    void seekToPage(int page, Object source);
    /** Goes to a 1-based page that the footer scrubber chose; source is the control that chose it, if any. */
    void goToPage(int page, View source);
    void handleInvalidPage(String location);
    void refreshPage();
    void requestPageUpdate();
    void isStoreReading(int position, View sourceView);
    void isPortrait(String note);

    // Annotations.
    Comparator<Annotation> getAnnotationComparator();
    void onSelectionChanged(Annotation highlight);
    void setSelectionMode(boolean value);
    void onAnnotationAdded();
    void onAnnotationChanged();
    void onAnnotationChangedSetting();
    void onHideAnnotations();
    void highlightAllAnnotations(String start, String end, boolean reformated);

    // The reader's panels and modes.
    void setFooterVisible(boolean visible);
    void setPanelVisible(boolean visible);
    void onPanelOpened();
    void onPopupRequested();
    boolean isPopupAllowed();
    void onLookupRequested();
    void onLinkClicked(String url);
    void onSearchResult(String query, int totalResults);
    void onScrubberStarted();
    void onScrubberCompleted();
    void onSeekCancelled();
    void setVolumePaging(boolean volumeMode);
    void setLowPowerMode(boolean lowPowerMode);
    void onSleepStateChanged(boolean awake);
    void startBackgroundTask();
}
