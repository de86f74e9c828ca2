/*
 * Defines how the reader drives a native document engine. The first block lists optional calls
 * whose default bodies do nothing or answer an inert value, mixed with abstract ones every
 * implementation must supply. The middle block holds the engine's own calls, all abstract. The
 * last block gives the main reader's names as default methods that forward to those calls, so
 * getPageStartLocation ends in getScreenStart and setPageNumber in goToPage(double). Several names
 * are overloaded across the blocks, and Java picks the overload from the argument's static type,
 * so an int and a double can reach different code.
 */
package app.provider;

import com.draverel.util.AdobeCallbacks;
import com.draverel.util.AdobeNativeInterface;
import com.draverel.util.AdobeVideoInterface;
import com.draverel.util.Progressable;
import com.draverel.util.ReaderEventListener;

import bitmaps.BitmapReference;

/**
 * Locations pass through this interface as opaque strings. Use compareLocations, isBefore,
 * isSameLocation and isValidLocation to relate or check them. A call that the engine does not
 * support answers an empty string, 0, false or an empty array, never null.
 */
public interface NativeReaderApi {
    default int hitTest(double x, double y) {
        return 0;
    }
    default int searchAt(String query, String start, String end, double x, double y, int flags, int maxResults) {
        return 0;
    }
    default int getPageCount() {
        return 0;
    }
    default int getState() {
        return 0;
    }
    default int findInRange(String text, String start, String end) {
        return 0;
    }
    default int getPageForLocation(String location) {
        return 0;
    }
    default String[] getChapterNames() {
        return new String[0];
    }
    /**
     * Defaults to -1 rather than 0, so without an override every chapter reports -1.
     */
    default long getChapterPageIndex(int chapterIndex) {
        return -1;
    }
    /**
     * Falls through to the abstract getPageName, so the engine's page names serve as labels unless
     * this is overridden.
     */
    default String getPageLabel(int pageIndex) {
        return getPageName(pageIndex);
    }
    default int search(String query, String start, String end, int flags, int maxResults, String[] starts, String[] ends, String[] texts, int[] offsets) {
        return 0;
    }
    default int renderPage(int x, int y, int width, int height, BitmapReference bitmap, int flags) {
        return 0;
    }
    default int render(int x, int y, int width, int height, BitmapReference bitmap) {
        return 0;
    }
    default int searchFrom(String query, String start, String end, double position, int flags, int maxResults) {
        return 0;
    }
    default int locateText(String text, String location, int flags) {
        return 0;
    }
    default int getLastError() {
        return 0;
    }
    /**
     * Abstract, like getCurrentLocation, getUri, getTextBoxes, setMargins, setBackgroundColor,
     * goToLocation and setLineHeight in this block; an implementation must supply these.
     */
    int compareLocations(String first, String second);
    default int getCurrentPage() {
        return 0;
    }
    default int getPageForRange(String start, String end) {
        return 0;
    }
    default int countInRange(String start, String end) {
        return 0;
    }
    default int getChapterIndex(String location) {
        return 0;
    }
    default int getFlags() {
        return 0;
    }
    default int resolveLocation(String location, String reference, int offset) {
        return 0;
    }
    default int compareRanges(String[] first, String[] second) {
        return 0;
    }
    default String getLocationAtPoint(double x, double y) {
        return "";
    }
    default String getTitle() {
        return "";
    }
    default String[] getMetadataKeys() {
        return new String[0];
    }
    default String getResource(String name, String[] args) {
        return "";
    }
    /**
     * Takes int offsets, unlike getTextBetween and the engine's getText, which take location
     * strings.
     */
    default String getRangeText(int start, int end) {
        return "";
    }
    default String getAuthor() {
        return "";
    }
    default String getLanguage() {
        return "";
    }
    default String getPublisher() {
        return "";
    }
    String getCurrentLocation();
    default String getStartLocation() {
        return "";
    }
    default String getEndLocation() {
        return "";
    }
    default String getVersion() {
        return "";
    }
    default String getLastErrorMessage() {
        return "";
    }
    default String getDocumentId() {
        return "";
    }
    default String getChapterTitle(int index) {
        return "";
    }
    /**
     * An int argument picks this default, which answers an empty string; the engine's
     * getPageLocation(double) is reached only with a double, so getPageLocation(3) and
     * getPageLocation(3.0) run different code.
     */
    default String getPageLocation(int page) {
        return "";
    }
    default String getTextAt(String location) {
        return "";
    }
    default String getLocationForPosition(double position) {
        return "";
    }
    default String executeCommand(String command, String[] args) {
        return "";
    }
    /**
     * getIntSetting reads through this; with the default empty answer, parsing fails and the
     * caller's default comes back.
     */
    default String queryValue(String key, String[] args) {
        return "";
    }
    default String getTextBetween(String start, String end) {
        return "";
    }
    /**
     * The two-argument form defaults to an empty string; the one-argument getMetadata below
     * forwards to the engine's getMetaData instead.
     */
    default String getMetadata(String key, String[] args) {
        return "";
    }
    String getUri();
    AdobeNativeInterface.TextBox[] getTextBoxes(String start, String end);
    default void close() {
    }
    default void setCallbacks(AdobeCallbacks callbacks) {
    }
    default void refresh() {
    }
    default void reset() {
    }
    default void setOption(String name, String value) {
    }
    default void setNightMode(boolean enabled) {
    }
    default void setBitmap(BitmapReference bitmap) {
    }
    default void release() {
    }
    void setMargins(double top, double right, double bottom, double left);
    default void setTextColor(int color) {
    }
    default void cancel() {
    }
    default void setSelectionMode(boolean active, boolean extend, int x, int y) {
    }
    default void clearSelection() {
    }
    void setBackgroundColor(int color);
    default void setLineSpacingMode(int mode) {
    }
    default void setProgressListener(Progressable progress) {
    }
    default void setEventListener(ReaderEventListener listener) {
    }
    /** A page number as the engine's page position. */
    default void goToPage(int page) {
        // The cast selects the abstract goToPage(double) engine call; without it this method would
        // call itself until the stack overflows.
        goToPage((double) page);
    }
    default void clearHighlights() {
    }
    default void setFontFamily(String family) {
    }
    boolean goToLocation(String location);
    default void setProperties(String name, String[] values) {
    }
    default void setHyphenationEnabled(boolean enabled) {
    }
    default void setLanguage(String language) {
    }
    default void setFontScale(double scale) {
    }
    default void setViewSize(int width, int height) {
    }
    default void nextPage() {
    }
    default void previousPage() {
    }
    void setLineHeight(double height);
    default void setColor(double red, double green, double blue) {
    }
    default void setPageMode(int mode) {
    }
    default void goToPosition(double position) {
    }
    default void setTextAlign(int align) {
    }
    /**
     * Overloaded by type with the engine's setJustified(String); a boolean argument lands here and
     * does nothing by default.
     */
    default void setJustified(boolean enabled) {
    }
    default void setColumnCount(int count) {
    }
    default void setEmbeddedFontsEnabled(boolean enabled) {
    }
    default void selectLocation(String location) {
    }
    default boolean isOpen() {
        return false;
    }
    default boolean containsText(String text, String start, String end) {
        return false;
    }
    default boolean isFixedLayout() {
        return false;
    }
    default boolean hasNextPage() {
        return false;
    }
    default boolean isBefore(String first, String second) {
        return false;
    }
    /**
     * Answers false even for two equal strings unless overridden; isBefore and isValidLocation
     * likewise answer false.
     */
    default boolean isSameLocation(String first, String second) {
        return false;
    }
    default boolean isValidLocation(String location) {
        return false;
    }
    default boolean loadHighlights(String[] starts, String[] ends, int[] colors, int[] types) {
        return false;
    }
    /** Opens a document of any format through the engine's open call; true when the engine opened it. */
    default boolean open(String path) {
        // Compares openPDF's code with 0; any nonzero code becomes false and is dropped.
        return openPDF(path) == 0;
    }
    default boolean hasPreviousPage() {
        return false;
    }
    /**
     * Default 0; fillLocations instead reads positions from the engine's getPagePosition(String).
     */
    default double getPositionForLocation(String location) {
        return 0;
    }
    default double[] getPageBounds(int page) {
        return new double[0];
    }
    default double[] getRangeBounds(String start, String end) {
        return new double[0];
    }
    default double[] getLocationBounds(String location) {
        return new double[0];
    }
    default double[] transformRect(double x, double y, double width, double height) {
        return new double[0];
    }
    default double[] getSelectionBounds() {
        return new double[0];
    }
    default double[] transformPoint(double x, double y) {
        return new double[0];
    }
    /**
     * Overloads the engine's getPagePosition(String) by argument type; an int page reaches this
     * default, which answers 0.
     */
    default double getPagePosition(int page) {
        return 0;
    }
    default double getPosition() {
        return 0;
    }

    // The reader engine's own calls, which AdobeReaderEngine runs on its engine thread.
    void setIsNewspaper(boolean isNewspaper);
    /**
     * Reached through the default getMetadata(String) in the last block.
     */
    String getMetaData(String metaQuery);
    int getHighlightIndexAt(double x, double y);
    void setFontStyleSheet(String defaultFontFamily);
    String getDocumentErrorMessage();
    String getPageLocation(double pageNumber);
    int closePDF();
    boolean fulfillContent(String adobeUserName, String acsmFilePath);
    int getMatchesForText(String searchString, String startPos, String endPos, int batchSize, int contextSize, String[] findContext, String[] findStart, String[] findEnd, int[] findPagePos);
    int getLinkCount();
    String getSelectionLocation(double x, double y);
    int doInitPlatform();
    String getLinkURL(int x, int y);
    void dumpImageFile();
    void setFontColor(int color);
    void setScale(double scale, double width, double height);
    String getDRMErrorMessage();
    void resetFindText();
    String getText(String startLocation, String endLocation);
    void goToChapterIndex(int idx);
    void cancelProcessing();
    int setHash(String hash);
    void setMonochrome(boolean monochrome);
    void setLinkColor(int color);
    void setViewportSize(int w, int h);
    String selectLink(int index);
    /**
     * fillLocations truncates this result to an int page, so 12.7 becomes 12.
     */
    double getPagePosition(String bm);
    String getScreenStart();
    boolean activateAdobeId(String adobeId, String passwd);
    double[] getLineBoundingBox(double x1, double y1, double x2, double y21);
    String getDeviceFingerprint();
    int getCursorType();
    void setDPI(int dpi);
    void setCustomStyleSheet(String css);
    String getHighlightedWord();
    String navNextWord(String currLoc, String[] loc);
    double[] getLinkBoundingBox(int index);
    int openEpib(String uri, String epibPath);
    int getActiveAdobeUsers(String[] adobeUserNames, String[] adobeUserIds);
    void setErrorInterface(AdobeCallbacks errorInterface);
    double[] getNaturalSize();
    void getSentence(String startLocation, String[] locations);
    void dumpVideoFile();
    void deleteImageFile(String path);
    void deleteVideoFile(String path);
    /** Draws the current page into the caller's buffer at the given width and height. */
    int renderPageToBuffer(byte[] buffer, int width, int height);
    void setIsInLandscape2P(boolean is2pageModeOn, boolean isLandscape, int x, int y);
    void cleanupRmsdkPlatform();
    double[] getWordBoundingBox(double x, double y);
    void setFontFamilyWithWeight(String fontFamily, String fontWeight);
    String[] getChapterList();
    String navPrevSentence(String currLoc, String[] loc);
    String getDRMFilePath();
    int createThumbnails(String uri, String fname, String dirname, double w, double h, int startPage, int endPage);
    /**
     * getProgress divides by one less than this count.
     */
    int getNumPages();
    /**
     * Read by getPageLabel() and getProgress; both treat it as a page position, the first
     * truncating it to an int.
     */
    double getCurrentPagePosition();
    boolean updateLoan(String adobeUserName, String operator, String resource);
    /**
     * The default getPageLabel(int) answers with this name.
     */
    String getPageName(int pageNum);
    String navPrevWord(String currLoc, String[] loc);
    int highlightSelection(String startLocation, String endLocation, int color);
    void cancelMatchesForText();
    void removeResetHighlight();
    void resetLandscape2P();
    boolean highlightSelections(String[] startLocation, String[] endLocation, int[] color, int[] indices);
    /**
     * Start of the whole-book range for getText() and containsWord; the end comes from
     * getEndLocation.
     */
    String getBeginning();
    boolean hasCustomFont();
    String getHash();
    boolean isLocationExist(String bm);
    int renderAreaToBitmapWithOffset(int x, int y, int w, int h, BitmapReference bitmapRef, int offset);
    void removeHighlight(int index);
    void deletePosterImageFile(String uri);
    int colorHighlightAt(String start, String end, int color);
    int setPassHash(String username, String cc);
    /**
     * The target of goToPage(int), setPageNumber and restorePage, which all cast an int page to
     * double.
     */
    void goToPage(double pagePosition);
    void renderToBitmap(BitmapReference bitmapRef);
    void setJustified(String alignment);
    boolean getPreviousPage();
    void setFontSize(double size);
    void setFontWeight(double weight);
    void loadLibrary();
    double[] getLinkURLBoundingBox(String url);
    /**
     * getHighlightRanges forwards here unchanged.
     */
    double[] getBoundingBoxes(String start, String end);
    int createThumbnailsWithRatio(String uri, String fname, String dirname, double scaleFactor, int startPage, int endPage);
    void setUsePublisherSettings(boolean on);
    String getScreenEnd();
    String navNextSentence(String currLoc, String[] loc);
    boolean getNextPage();
    void setMaxChapterLevel(int level);
    int setLicense(String path, String mime, String license);
    void setThumbnailInterface(Progressable thumbnailInterface);
    boolean getIsInLandscape2P();
    int getNumColumns();
    int openPDF(String uri);
    double getChapterPagePositionFromIndex(int idx);
    void setVideoInterface(AdobeVideoInterface videoInterface);
    void setEnforceOneColumn(boolean forceOneColumn);
    int renderAreaToBitmap(int x, int y, int w, int h, BitmapReference bitmapRef);

    // The main reader's names for the engine's calls.

    /** The label of the page shown now. */
    default String getPageLabel() {
        // The cast truncates toward zero, so position 4.9 asks for label 4, which by default is
        // getPageName(4).
        return getPageLabel((int) getCurrentPagePosition());
    }

    default String getPageStartLocation() {
        // getLrpLocation answers from the same getScreenStart call.
        return getScreenStart();
    }

    default String getPageEndLocation() {
        return getScreenEnd();
    }

    /** The reading position to keep for the book: the start of the page shown. */
    default String getLrpLocation() {
        return getScreenStart();
    }

    /** How far through the book the page shown is, from 0 to 1. */
    default double getProgress() {
        int pages = getNumPages();
        // With 11 pages and position 5 this gives 5 / 10 = 0.5, and position 10 gives 1.0; 1 page
        // or fewer answers 0, which avoids dividing by 0 for one page and by -1 for none. The
        // result stays within 0 to 1 only while the position stays within 0 to pages - 1.
        return pages <= 1 ? 0 : getCurrentPagePosition() / (pages - 1);
    }

    default String getMetadata(String key) {
        // Note the spelling: this forwards to the engine's getMetaData, not to the two-argument
        // default getMetadata.
        return getMetaData(key);
    }

    /** The text of the whole book. */
    default String getText() {
        // The end comes from getEndLocation, whose default answers an empty string rather than
        // asking the engine.
        return getText(getBeginning(), getEndLocation());
    }

    /** A hash of the book's text, which tells one edition of a book from another. */
    default String getTextHash() {
        String text = getText();
        // A null text gives an empty string; otherwise String.hashCode in hex, so "ab" (hash 3105)
        // gives "c21" and a negative hash gives eight hex digits. Equal texts always match, but
        // different texts can share a 32-bit hash.
        return text == null ? "" : Integer.toHexString(text.hashCode());
    }

    default boolean containsWord(String word) {
        // A null word answers false without reaching the engine; containsText itself answers false
        // unless overridden.
        return word != null && containsText(word, getBeginning(), getEndLocation());
    }

    /** The highlight boxes of a range on the page shown. */
    default double[] getHighlightRanges(String start, String end) {
        return getBoundingBoxes(start, end);
    }

    default String getFontName(int fontId) {
        // Comes from the UI utility by font id alone; the engine is not asked.
        return app.display.ReaderCommonUIUtils.getFontDisplayName(fontId);
    }

    default int getIntSetting(String section, String entry, int defaultValue) {
        // The key is section and entry joined by a dot, so ("view", "columns", 1) queries
        // "view.columns" with null args.
        String value = queryValue(section + "." + entry, null);
        try {
            // A null answer and an unparsable one, such as the default empty string or "abc", both
            // yield defaultValue; "2" yields 2.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    default boolean fillLocations(String[] startLocations, String[] endLocations, int[] startPages, int[] endPages) {
        // Walks startLocations, so endLocations, startPages and endPages must be at least as long
        // or an ArrayIndexOutOfBoundsException is thrown; each page is the engine position
        // truncated to int.
        for (int i = 0; i < startLocations.length; i++) {
            startPages[i] = (int) getPagePosition(startLocations[i]);
            endPages[i] = (int) getPagePosition(endLocations[i]);
        }
        // Empty input writes nothing and answers false; any entry makes it true, whatever the
        // positions were.
        return startLocations.length > 0;
    }

    /** Makes the reader the listener of the engine's errors. */
    default void registerListener(AdobeCallbacks listener) {
        setErrorInterface(listener);
    }

    default void setPageNumber(int pageNumber) {
        // setPageNumber and restorePage both cast to double so the engine's goToPage(double) runs
        // directly.
        goToPage((double) pageNumber);
    }

    default void restorePage(int pageNumber) {
        goToPage((double) pageNumber);
    }

    default void closeBook() {
        // The int code from closePDF is discarded.
        closePDF();
    }

    default void cleanup() {
        cleanupRmsdkPlatform();
    }

    default void clearView() {
        // Goes to the engine's removeResetHighlight, not to clearHighlights above.
        removeResetHighlight();
    }

    default void resetSession() {
        // reset is a default no-op, so this does nothing until reset is overridden.
        reset();
    }

    default void finishSetup() {
        // doInitPlatform's int result is discarded.
        doInitPlatform();
    }

    default boolean isBusy() {
        // Any nonzero getState counts as busy; the default getState answers 0, so without an
        // override this is always false.
        return getState() != 0;
    }

    default boolean isPaginating() {
        // Same test as isBusy; no separate pagination state is read.
        return isBusy();
    }

    default void resetDrmSalt() {
        // null goes to setHash and its int result is discarded.
        setHash(null);
    }

    default void setReaderMode(int mode) {
        // setPageMode does nothing by default, so this has no effect unless that is overridden.
        setPageMode(mode);
    }

    default void setDisplayMode(int mode) {
        // The mode is sent as text through setOption, so 2 becomes the value "2"; setOption is a
        // no-op by default.
        setOption("display_mode", String.valueOf(mode));
    }

    default void setFitToScreen(boolean fit) {
        // String.valueOf turns the flag into "true" or "false" for setOption.
        setOption("fit_to_screen", String.valueOf(fit));
    }

    default void setNewspaperLayout(boolean newspaper) {
        setIsNewspaper(newspaper);
    }

    default void setUserStyleSheet(String css) {
        setCustomStyleSheet(css);
    }

    default void updateLayout(boolean fullScreen, boolean landscape, int width, int height) {
        setViewportSize(width, height);
    }

    default void refreshPage() {
        // Does nothing unless refresh is overridden.
        refresh();
    }
}
