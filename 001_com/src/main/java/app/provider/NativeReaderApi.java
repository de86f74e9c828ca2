package app.provider;

import com.draverel.util.AdobeCallbacks;
import com.draverel.util.AdobeNativeInterface;
import com.draverel.util.Progressable;
import com.draverel.util.ReaderEventListener;

import bitmaps.BitmapReference;

/**
 * Locations pass through this interface as opaque strings. Use compareLocations, isBefore,
 * isSameLocation and isValidLocation to relate or check them.
 */
public interface NativeReaderApi {
    int hitTest(double x, double y);
    int searchAt(String query, String start, String end, double x, double y, int flags, int maxResults);
    int getPageCount();
    int getState();
    int findInRange(String text, String start, String end);
    int getPageForLocation(String location);
    /**
     * Results come back through caller-supplied arrays as well as the int return value.
     */
    int search(String query, String start, String end, int flags, int maxResults, String[] starts, String[] ends, String[] texts, int[] offsets);
    /**
     * Rendering takes integer pixel coordinates, while hitTest and getLocationAtPoint take
     * doubles.
     */
    int renderPage(int x, int y, int width, int height, BitmapReference bitmap, int flags);
    int render(int x, int y, int width, int height, BitmapReference bitmap);
    int searchFrom(String query, String start, String end, double position, int flags, int maxResults);
    int locateText(String text, String location, int flags);
    /**
     * Pair with getLastErrorMessage to get the text for the same error.
     */
    int getLastError();
    int compareLocations(String first, String second);
    int getCurrentPage();
    int getPageForRange(String start, String end);
    int countInRange(String start, String end);
    int getChapterIndex(String location);
    int getFlags();
    int resolveLocation(String location, String reference, int offset);
    int compareRanges(String[] first, String[] second);
    String getLocationAtPoint(double x, double y);
    String getTitle();
    String[] getMetadataKeys();
    String getResource(String name, String[] args);
    /**
     * Takes integer indices, unlike getTextBetween, which takes location strings.
     */
    String getRangeText(int start, int end);
    String getAuthor();
    String getLanguage();
    String getPublisher();
    String getCurrentLocation();
    String getStartLocation();
    String getEndLocation();
    String getVersion();
    String getLastErrorMessage();
    String getDocumentId();
    String getChapterTitle(int index);
    String getPageLocation(int page);
    String getTextAt(String location);
    String getLocationForPosition(double position);
    String executeCommand(String command, String[] args);
    String queryValue(String key, String[] args);
    String getTextBetween(String start, String end);
    String getMetadata(String key, String[] args);
    String getUri();
    AdobeNativeInterface.TextBox[] getTextBoxes(String start, String end);
    /**
     * close and release are separate calls; neither is implied by the other in this interface.
     */
    void close();
    void setCallbacks(AdobeCallbacks callbacks);
    void refresh();
    void reset();
    void setOption(String name, String value);
    void setNightMode(boolean enabled);
    void setBitmap(BitmapReference bitmap);
    void release();
    void setMargins(double top, double right, double bottom, double left);
    void setTextColor(int color);
    void cancel();
    void setSelectionMode(boolean active, boolean extend, int x, int y);
    void clearSelection();
    void setBackgroundColor(int color);
    void setLineSpacingMode(int mode);
    void setProgressListener(Progressable progress);
    void setEventListener(ReaderEventListener listener);
    void goToPage(int page);
    void clearHighlights();
    void setFontFamily(String family);
    void goToLocation(String location);
    void setProperties(String name, String[] values);
    void setHyphenationEnabled(boolean enabled);
    void setLanguage(String language);
    void setFontScale(double scale);
    void setViewSize(int width, int height);
    void nextPage();
    void previousPage();
    void setLineHeight(double height);
    /**
     * Color components are doubles here but packed ints in setTextColor and setBackgroundColor.
     */
    void setColor(double red, double green, double blue);
    void setPageMode(int mode);
    void goToPosition(double position);
    void setTextAlign(int align);
    void setJustified(boolean enabled);
    void setColumnCount(int count);
    void setEmbeddedFontsEnabled(boolean enabled);
    void selectLocation(String location);
    boolean isOpen();
    boolean containsText(String text, String start, String end);
    boolean isFixedLayout();
    boolean hasNextPage();
    boolean isBefore(String first, String second);
    boolean isSameLocation(String first, String second);
    boolean isValidLocation(String location);
    boolean loadHighlights(String[] starts, String[] ends, int[] colors, int[] types);
    boolean open(String path);
    boolean hasPreviousPage();
    double getPositionForLocation(String location);
    /**
     * Bounds come back as double arrays rather than rectangle objects.
     */
    double[] getPageBounds(int page);
    double[] getRangeBounds(String start, String end);
    double[] getLocationBounds(String location);
    double[] transformRect(double x, double y, double width, double height);
    double[] getSelectionBounds();
    double[] transformPoint(double x, double y);
    double getPagePosition(int page);
    /**
     * Positions are doubles, separate from both page numbers and location strings.
     */
    double getPosition();
}
