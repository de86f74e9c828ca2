/*
 * Gives Java callers one process-wide reading engine through ReaderEngineInterface, obtained from
 * getInstance, whose methods each write a debug log line and then call a matching static method on
 * AdobeNativeInterface. Loading this class first forces AdobeNativeInterface to initialize.
 * Platform setup is reference-counted: doInitPlatform and cleanupRmsdkPlatform share mRefCount
 * under the instance lock, so native setup runs only on the first init and native teardown only
 * when the count falls back to zero. Apart from that pair, getBoundingBoxes skips the native call
 * for null locations and getDRMFilePath URL-decodes the native result; every other method simply
 * forwards and passes back any native result.
 */
package com.draverel.util;

import android.graphics.Bitmap;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.nookinterfaces.ReaderEngineInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AdobeReaderEngine implements ReaderEngineInterface {
    /**
     * Tag shared by every log line here; setDPI is the one method whose message drops the
     * bracketed prefix.
     */
    private static final String TAG = "AdobeReaderEngine";
    /**
     * Created on first use by getInstance and never reset, so all callers in the process share
     * this object and its reference count.
     */
    private static AdobeReaderEngine sInstance;
    /**
     * Number of doInitPlatform calls not yet matched by cleanupRmsdkPlatform; read and written
     * only inside synchronized(this) blocks, which keeps increments and decrements from
     * interleaving.
     */
    private int mRefCount = 0;

    static {
        // Class.forName initializes AdobeNativeInterface as soon as this class loads, so its
        // static setup runs before any native call is made; if the class is missing, the exception
        // is only printed and loading this class still completes.
        try {
            Class.forName("com.draverel.util.AdobeNativeInterface");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static synchronized, so two threads calling at once cannot each build an instance; after the
     * first call it just returns the stored object.
     */
    public static synchronized AdobeReaderEngine getInstance() {
    	if (sInstance == null) {
    		sInstance = new AdobeReaderEngine();
    	}
        return sInstance;
    }
    
    /**
     * Private so getInstance is the only way to obtain the engine, which keeps mRefCount
     * meaningful across callers.
     */
    private AdobeReaderEngine() {
    }

    @Override
    public int doInitPlatform() {
    	// Locks the shared instance so the count update and the decision to initialize happen as
    	// one step.
    	synchronized (this) {
    		mRefCount ++;
    		Log.d(TAG, " [READER]       [ENGINE]        [doInitPlatform] mRefCount = " + mRefCount);
    		// Only the first caller reaches native setup; for example, a first call moves the
    		// count from 0 to 1 and initializes, while a second moves it to 2 and returns 0
    		// without touching the native layer.
    		if (mRefCount > 1) {
    			return 0;
    		}
    		// The native result is returned only to that first caller; later callers never see it.
    		return AdobeNativeInterface.doInitRmsdkPlatform();
    	}
    }

    /**
     * Forwards straight to the native layer without taking the instance lock or looking at
     * mRefCount.
     */
    @Override
    public void cancelProcessing() {
        Log.d(TAG, " [READER]       [ENGINE]        [cancelProcessing] ");
        AdobeNativeInterface.cancelProcessing();
    }

    @Override
    public void cleanupRmsdkPlatform() {
    	// Same lock as doInitPlatform, so an init and a cleanup on different threads cannot both
    	// act on a stale count.
    	synchronized (this) {
    		mRefCount --;
    		Log.d(TAG, " [READER]       [ENGINE]        [cleanupRmsdkPlatform] mRefCount = " + mRefCount );
    		// Native teardown runs only when the count returns exactly to zero; for example, after
    		// two inits the first cleanup leaves 1 and does nothing, the second reaches 0 and
    		// tears down. The count has no lower clamp, so cleanups must pair one-to-one with
    		// inits.
    		if (mRefCount == 0) {
    			AdobeNativeInterface.cleanupRmsdkPlatform();
    		}
    	}
    }

    /**
     * Returns the native status code unchanged and leaves mRefCount alone, so closing a document
     * does not release the platform.
     */
    @Override
    public int closePDF() {
        Log.d(TAG, " [READER]       [ENGINE]        [closePDF] ");
        return AdobeNativeInterface.closePDF();
    }

    @Override
    public int colorHighlightAt(String start, String end, int type) {
        Log.d(TAG, " [READER]       [ENGINE]        [colorHighlightAt] " + start + " " + end + " " + type);
        return AdobeNativeInterface.colorHighlightAt(start, end, type);
    }

    /**
     * No logging of the two locations here, unlike most location-taking methods; the int comes
     * directly from the native comparison.
     */
    @Override
    public int compareLocations(String loc1, String loc2) {
        Log.d(TAG, " [READER]       [ENGINE]        [compareLocations] ");
        return AdobeNativeInterface.compareLocations(loc1, loc2);
    }

    /**
     * Only the path is passed on, and the native call returns nothing, so this wrapper gives the
     * caller no result to check.
     */
    @Override
    public void deletePosterImageFile(String imagePath) {
        Log.d(TAG, " [READER]       [ENGINE]        [deletePosterImageFile] " + imagePath);
        AdobeNativeInterface.deletePosterImageFile(imagePath);
    }

    /**
     * Takes no arguments and returns nothing, so any outcome is visible only on the native side.
     */
    @Override
    public void dumpImageFile() {
        Log.d(TAG, " [READER]       [ENGINE]        [dumpImageFile] ");
        AdobeNativeInterface.dumpImageFile();
    }

    @Override
    public void dumpVideoFile() {
        Log.d(TAG, " [READER]       [ENGINE]        [dumpVideoFile] ");
        AdobeNativeInterface.dumpVideoFile();
    }

    /**
     * Returns the native string as is, with no decoding or null check.
     */
    @Override
    public String getBeginning() {
        Log.d(TAG, " [READER]       [ENGINE]        [getBeginning] ");
        return AdobeNativeInterface.getBeginning();
    }

    /**
     * Logs the raw arguments first, so a null start or end still appears in the log as the word
     * null.
     */
    @Override
    public double[] getBoundingBoxes(String start, String end) {
        Log.d(TAG, " [READER]       [ENGINE]        [getBoundingBoxes]  [start] " + start + " [end] " + end);
        // Either location missing short-circuits to null without a native call, so callers must
        // handle a null array as well as whatever the native side returns.
        if (start == null || end == null) {
            return null;
        }
        return AdobeNativeInterface.getBoundingBoxes(start, end);
    }

    /**
     * The array comes straight from the native layer; this wrapper does not copy or filter it.
     */
    @Override
    public String[] getChapterList() {
        Log.d(TAG, " [READER]       [ENGINE]        [getChapterList()] ");
        return AdobeNativeInterface.getChapterList();
    }

    /**
     * The chapter index is logged and passed through without a range check against getChapterList.
     */
    @Override
    public double getChapterPagePositionFromIndex(int chapterIndex) {
        Log.d(TAG, " [READER]       [ENGINE]        [getChapterPagePositionFromIndex] " + chapterIndex);
        return AdobeNativeInterface.getChapterPagePositionFromIndex(chapterIndex);
    }

    /**
     * Returns the native location string unchanged; nothing is cached here, so each call goes to
     * the native layer.
     */
    @Override
    public String getCurrentLocation() {
        Log.d(TAG, " [READER]       [ENGINE]        [getCurrentLocation] ");
        return AdobeNativeInterface.getCurrentLocation();
    }

    @Override
    public double getCurrentPagePosition() {
        Log.d(TAG, " [READER]       [ENGINE]        [getCurrentPagePosition] ");
        return AdobeNativeInterface.getCurrentPagePosition();
    }

    @Override
    public int getCursorType() {
        Log.d(TAG, " [READER]       [ENGINE]        [getCursorType] ");
        return AdobeNativeInterface.getCursorType();
    }

    @Override
    public String getHash() {
        Log.d(TAG, " [READER]       [ENGINE]        [getHash] ");
        return AdobeNativeInterface.getHash();
    }

    @Override
    public String getHighlightedWord() {
        Log.d(TAG, " [READER]       [ENGINE]        [getHighlightedWord] ");
        return AdobeNativeInterface.getHighlightedWord();
    }

    /**
     * Coordinates are passed without logging, unlike getSelectionLocation and getWordBoundingBox,
     * which log them.
     */
    @Override
    public int getHighlightIndexAt(double x, double y) {
        Log.d(TAG, " [READER]       [ENGINE]        [getHighlightIndexAt] ");
        return AdobeNativeInterface.getHighlightIndexAt(x, y);
    }

    @Override
    public boolean getIsInLandscape2P() {
        Log.d(TAG, " [READER]       [ENGINE]        [getIsInLandscape2P] ");
        return AdobeNativeInterface.getIsInLandscape2P();
    }

    @Override
    public double[] getLineBoundingBox(double x1, double y1, double x2, double y2) {
        Log.d(TAG, " [READER]       [ENGINE]        [getLineBoundingBox] ");
        return AdobeNativeInterface.getLineBoundingBox(x1, y1, x2, y2);
    }

    @Override
    public double[] getLinkBoundingBox(int linkIndex) {
        Log.d(TAG, " [READER]       [ENGINE]        [getLinkBoundingBox] ");
        return AdobeNativeInterface.getLinkBoundingBox(linkIndex);
    }

    @Override
    public int getLinkCount() {
        Log.d(TAG, " [READER]       [ENGINE]        [getLinkCount] ");
        return AdobeNativeInterface.getLinkCount();
    }

    @Override
    public String getLinkURL(int linkIndex, int selectedPage) {
        Log.d(TAG, " [READER]       [ENGINE]        [getLinkURL] ");
        return AdobeNativeInterface.getLinkURL(linkIndex, selectedPage);
    }

    @Override
    public double[] getLinkURLBoundingBox(String url) {
        Log.d(TAG, " [READER]       [ENGINE]        [getLinkURLBoundingBox] " + url);
        return AdobeNativeInterface.getLinkURLBoundingBox(url);
    }

    /**
     * The four array parameters are handed over as the same objects, so any entries the native
     * call writes into them are visible to the caller after return; the int result is the native
     * return value.
     */
    @Override
    public int getMatchesForText(String text, String start, String end, int maxMatches, int limit,
            String[] limitMatches, String[] startXPointer, String[] endXPointer,
            int[] numMatchesSubset) {
        Log.d(TAG, " [READER]       [ENGINE]        [getMatchesForText] ");
        return AdobeNativeInterface.getMatchesForText(text, start, end, maxMatches, limit,
                limitMatches, startXPointer, endXPointer, numMatchesSubset);
    }

    @Override
    public String getMetaData(String metaType) {
        Log.d(TAG, " [READER]       [ENGINE]        [getMetaData] " + metaType);
        return AdobeNativeInterface.getMetaData(metaType);
    }

    @Override
    public double[] getNaturalSize() {
        Log.d(TAG, " [READER]       [ENGINE]        [getNaturalSize] ");
        return AdobeNativeInterface.getNaturalSize();
    }

    /**
     * The boolean comes from the native page turn; this wrapper keeps no page state of its own.
     */
    @Override
    public boolean getNextPage() {
        Log.d(TAG, " [READER]       [ENGINE]        [getNextPage] ");
        return AdobeNativeInterface.getNextPage();
    }

    @Override
    public int getNumPages() {
        Log.d(TAG, " [READER]       [ENGINE]        [getNumPages] ");
        return AdobeNativeInterface.getNumPages();
    }

    @Override
    public String getPageName(int pageNum) {
        Log.d(TAG, " [READER]       [ENGINE]        [getPageName] " + pageNum);
        return AdobeNativeInterface.getPageName(pageNum);
    }

    /**
     * Logs and forwards the location; there is no null guard here, unlike getBoundingBoxes.
     */
    @Override
    public double getPagePosition(String location) {
        Log.d(TAG, " [READER]       [ENGINE]        [getPagePosition] " + location);
        return AdobeNativeInterface.getPagePosition(location);
    }

    @Override
    public boolean isLocationExist(String location) {
        Log.d(TAG, " [READER]       [ENGINE]        [isLocationExist] " + location);
        return AdobeNativeInterface.isLocationExist(location);
    }

    @Override
    public boolean getPreviousPage() {
        Log.d(TAG, " [READER]       [ENGINE]        [getPreviousPage] ");
        return AdobeNativeInterface.getPreviousPage();
    }

    @Override
    public String getScreenEnd() {
        Log.d(TAG, " [READER]       [ENGINE]        [getScreenEnd] ");
        return AdobeNativeInterface.getScreenEnd();
    }

    @Override
    public String getScreenStart() {
        Log.d(TAG, " [READER]       [ENGINE]        [getScreenStart] ");
        return AdobeNativeInterface.getScreenStart();
    }

    @Override
    public String getSelectionLocation(double touchX, double touchY) {
        Log.d(TAG, " [READER]       [ENGINE]        [getSelectionLocation] " + touchX + " " + touchY);
        return AdobeNativeInterface.getSelectionLocation(touchX, touchY);
    }

    /**
     * Returns void; the sentence array is the only way results can come back, as the same array
     * object is passed to the native call.
     */
    @Override
    public void getSentence(String location, String[] sentence) {
        Log.d(TAG, " [READER]       [ENGINE]        [getSentence] ");
        AdobeNativeInterface.getSentence(location, sentence);
    }

    @Override
    public String getText(String start, String end) {
        Log.d(TAG, " [READER]       [ENGINE]        [getText] " + start + " " + end);
        return AdobeNativeInterface.getText(start, end);
    }

    @Override
    public double[] getWordBoundingBox(double touchX, double touchY) {
        Log.d(TAG, " [READER]       [ENGINE]        [getWordBoundingBox] " + touchX + " " + touchY);
        return AdobeNativeInterface.getWordBoundingBox(touchX, touchY);
    }

    @Override
    public void goToChapterIndex(int chapterIndex) {
        Log.d(TAG, " [READER]       [ENGINE]        [goToChapterIndex] " + chapterIndex);
        AdobeNativeInterface.goToChapterIndex(chapterIndex);
    }

    @Override
    public boolean goToLocation(String location) {
        Log.d(TAG, " [READER]       [ENGINE]        [goToLocation] " + location);
        return AdobeNativeInterface.goToLocation(location);
    }

    @Override
    public void goToPage(double position) {
        Log.d(TAG, " [READER]       [ENGINE]        [goToPage] " + position);
        AdobeNativeInterface.goToPage(position);
    }

    @Override
    public int highlightSelection(String start, String end, int color) {
        Log.d(TAG, " [READER]       [ENGINE]        [highlightSelection] " + start + " " + end + " color " + color);
        return AdobeNativeInterface.highlightSelection(start, end, color);
    }

    @Override
    public boolean highlightSelections(String[] starts, String[] ends, int[] ids, int[] colors) {
        Log.d(TAG, " [READER]       [ENGINE]        [highlightSelections] ");
        return AdobeNativeInterface.highlightSelections(starts, ends, ids, colors);
    }

    /**
     * The off array is passed through as is, so values the native call writes into it reach the
     * caller alongside the returned location.
     */
    @Override
    public String navNextSentence(String location, String[] off) {
        Log.d(TAG, " [READER]       [ENGINE]        [navNextSentence] " + location);
        return AdobeNativeInterface.navNextSentence(location, off);
    }

    @Override
    public String navNextWord(String location, String[] off) {
        Log.d(TAG, " [READER]       [ENGINE]        [navNextWord] " + location);
        return AdobeNativeInterface.navNextWord(location, off);
    }

    @Override
    public String navPrevSentence(String location, String[] off) {
        Log.d(TAG, " [READER]       [ENGINE]        [navPrevSentence] " + location);
        return AdobeNativeInterface.navPrevSentence(location, off);
    }

    @Override
    public String navPrevWord(String location, String[] off) {
        Log.d(TAG, " [READER]       [ENGINE]        [navPrevWord] " + location);
        return AdobeNativeInterface.navPrevWord(location, off);
    }

    /**
     * Opening a document does not change mRefCount; the path is logged in full and forwarded, and
     * the native status code is returned.
     */
    @Override
    public int openPDF(String contentRootFilePath) {
        Log.d(TAG, " [READER]       [ENGINE]        [openPDF] " + contentRootFilePath);   
        return AdobeNativeInterface.openPDF(contentRootFilePath);
    }

    /**
     * The id is forwarded without any check that a highlight with that id exists.
     */
    @Override
    public void removeHighlight(int id) {
        Log.d(TAG, " [READER]       [ENGINE]        [removeHighlight] " + id);
        AdobeNativeInterface.removeHighlight(id);
    }

    @Override
    public void removeResetHighlight() {
        Log.d(TAG, " [READER]       [ENGINE]        [removeResetHighlight] ");
        AdobeNativeInterface.removeResetHighlight();
    }

    /**
     * The four edges are logged on one line but the bitmap is not; the native call receives the
     * caller's Bitmap object and returns an int.
     */
    @Override
    public int renderAreaToBitmap(int left, int top, int right, int bottom, Bitmap canvas) {
        Log.d(TAG, " [READER]       [ENGINE]        [renderAreaToBitmap] "
                                                  + " " + left
                                                  + " " + top
                                                  + " " + right
                                                  + " " + bottom);
        return AdobeNativeInterface.renderAreaToBitmap(left, top, right, bottom, canvas);
    }

    /**
     * Logging the Bitmap appends its toString form, not its pixels.
     */
    @Override
    public void renderToBitmap(Bitmap canvas) {
        Log.d(TAG, " [READER]       [ENGINE]        [renderToBitmap] " + canvas);
        AdobeNativeInterface.renderToBitmap(canvas);
    }

    @Override
    public void resetFindText() {
        Log.d(TAG, " [READER]       [ENGINE]        [resetFindText] ");
        AdobeNativeInterface.resetFindText();
    }

    @Override
    public void resetLandscape2P() {
        Log.d(TAG, " [READER]       [ENGINE]        [resetLandscape2P] ");
        AdobeNativeInterface.resetLandscape2P();
    }

    @Override
    public String selectLink(int selectedPage) {
        Log.d(TAG, " [READER]       [ENGINE]        [selectLink] " + selectedPage);
        return AdobeNativeInterface.selectLink(selectedPage);
    }

    /**
     * Integer.toHexString logs the int as unsigned hex, so -1 appears as ffffffff rather than -1.
     */
    @Override
    public void setBackgroundColor(int color) {
        Log.d(TAG, " [READER]       [ENGINE]        [setBackgroundColor] " + Integer.toHexString(color));
        AdobeNativeInterface.setBackgroundColor(color);
    }

    /**
     * Same hex logging as setBackgroundColor.
     */
    @Override
    public void setFontColor(int color) {
        Log.d(TAG, " [READER]       [ENGINE]        [setFontColor] " + Integer.toHexString(color));
        AdobeNativeInterface.setFontColor(color);
    }

    @Override
    public void setCustomStyleSheet(String stylesheet) {
        Log.d(TAG, " [READER]       [ENGINE]        [setCustomStyleSheet] " + stylesheet); 
        AdobeNativeInterface.setCustomStyleSheet(stylesheet);
    }

	@Override
	public void setFontWeight(double weight) {
        Log.d(TAG, " [READER]       [ENGINE]        [setFontWeight] " + weight);
		AdobeNativeInterface.setFontWeight(weight);
	}

	/**
	 * Logs with a plain message instead of the bracketed prefix the other methods use, then
	 * forwards the value.
	 */
	@Override
	public void setDPI(int dpi) {
        Log.d(TAG, "setDPI: " + dpi);
        AdobeNativeInterface.setDPI(dpi);
	}

    @Override
    public void setFontSize(double fontSize) {
        Log.d(TAG, " [READER]       [ENGINE]        [setFontSize] " + fontSize);
        AdobeNativeInterface.setFontSize(fontSize);
    }

    @Override
    public void setFontStyleSheet(String fontStyleSheet) {
        Log.d(TAG, " [READER]       [ENGINE]        [setFontStyleSheet] " + fontStyleSheet);
        AdobeNativeInterface.setFontStyleSheet(fontStyleSheet);
    }

    /**
     * The hash is logged in full and its native int result returned.
     */
    @Override
    public int setHash(String hash) {
        Log.d(TAG, " [READER]       [ENGINE]        [setHash] " + hash);
        return AdobeNativeInterface.setHash(hash);
    }

    /**
     * In the log line, override is labelled isLandscape and the long and short screen sides x and
     * y; all four values are forwarded in the order received.
     */
    @Override
    public void setIsInLandscape2P(boolean isRequire2pageMode, boolean override, int screenLongSide, int screenShortSide) {
        Log.d(TAG, " [READER]        [ENGINE]        [setIsInLandscape2P]  "
                                                  + "is2pageModeOn = " + isRequire2pageMode + ", "
                                                  + "isLandscape = " + override + ", "
                                                  + "x = " + screenLongSide + ", "
                                                  + "y = " + screenShortSide);
        AdobeNativeInterface.setIsInLandscape2P(isRequire2pageMode, override, screenLongSide, screenShortSide);
    }
    @Override
    public int getNumColumns() {
        Log.d(TAG, " [READER]       [ENGINE]        [getNumColumns] ");
        return AdobeNativeInterface.getNumColumns();
    }

    @Override
    public void setIsNewspaper(boolean isNewspaper) {
        Log.d(TAG, " [READER]       [ENGINE]        [setIsNewspaper] " + isNewspaper);
        AdobeNativeInterface.setIsNewspaper(isNewspaper);
    }

    /**
     * cert and serializedDevice are written to the log while deviceKey is only forwarded; the
     * native int result is returned unchanged.
     */
    @Override
    public int setLicense(String cert, String deviceKey,
            String serializedDevice) {
        Log.d(TAG, " [READER]       [ENGINE]        [setLicense] " + cert + "  " + serializedDevice );
        return AdobeNativeInterface.setLicense(cert, deviceKey, serializedDevice);
    }

    @Override
    public void setLineHeight(double lineHeight) {
        Log.d(TAG, " [READER]       [ENGINE]        [setLineHeight] " + lineHeight);
        AdobeNativeInterface.setLineHeight(lineHeight);
    }

    @Override
    public void setMargins(double marginTop, double marginRight, double marginBottom, double marginLeft) {
        Log.d(TAG, " [READER]       [ENGINE]        [setMargins] " + marginTop + " " + marginRight + " " + marginBottom + " " + marginLeft);
        AdobeNativeInterface.setMargins(marginTop, marginRight, marginBottom, marginLeft);
    }

    @Override
    public void setMaxChapterLevel(int level) {
        Log.d(TAG, " [READER]       [ENGINE]        [setMaxChapterLevel] " + level);
        AdobeNativeInterface.setMaxChapterLevel(level);
    }

    /**
     * Only hashMethod is logged; passHash is forwarded without appearing in the log.
     */
    @Override
    public int setPassHash(String hashMethod, String passHash) {
        Log.d(TAG, " [READER]       [ENGINE]        [setPassHash] " + hashMethod);
        return AdobeNativeInterface.setPassHash(hashMethod, passHash);
    }

    /**
     * All three doubles are logged with labels and forwarded in the same order.
     */
    @Override
    public void setScale(double scale, double baseWidth, double baseHeight) {
        Log.d(TAG, " [READER]       [ENGINE]        [setScale]   [scale] " + scale + " [width] " + baseWidth + " [height] " + baseHeight);
        AdobeNativeInterface.setScale(scale, baseWidth, baseHeight);
    }

    /**
     * The callback object is handed to the native layer as is; this class keeps no reference to
     * it.
     */
    @Override
    public void setThumbnailInterface(AdobeThumbnailInterface thumnailInterface) {
        Log.d(TAG, " [READER]       [ENGINE]        [setThumbnailInterface] ");
        AdobeNativeInterface.setThumbnailInterface(thumnailInterface);
        
    }

    @Override
    public void setUsePublisherSettings(boolean use) {
        Log.d(TAG, " [READER]       [ENGINE]        [setUsePublisherSettings] " + use);
        AdobeNativeInterface.setUsePublisherSettings(use);
    }

    /**
     * As with setThumbnailInterface, the callback is not stored here.
     */
    @Override
    public void setVideoInterface(AdobeVideoInterface videoInterface) {
        Log.d(TAG, " [READER]     [ENGINE]        [setVideoInterface] ");
        AdobeNativeInterface.setVideoInterface(videoInterface);
    }

    @Override
    public void setViewportSize(int width, int height) {
        Log.d(TAG, " [READER]     [ENGINE]        [setViewportSize] " + width + " " + height);
        AdobeNativeInterface.setViewportSize(width, height);
    }

    @Override
    public void setMonochrome(boolean useMonochromeTransform) {
        Log.d(TAG, " [READER]     [ENGINE]        [setMonochrome]" + useMonochromeTransform);
        AdobeNativeInterface.setMonochrome(useMonochromeTransform);
    }
    
    /**
     * Of the seven arguments only the content path is logged; the rest are forwarded untouched and
     * the int result returned.
     */
    @Override
    public int createThumbnails(String contentRootFilePath, String imagePath, String vendor, double width,
            double height, int strategy, int count) {
        Log.d(TAG, " [READER]     [ENGINE]        [createThumbnails]" + contentRootFilePath);
        return AdobeNativeInterface.createThumbnails(contentRootFilePath, imagePath, vendor, width, height, strategy, count);
        
    }

    /**
     * Logs only the output path; acsmPath is forwarded but not logged.
     */
    @Override
    public int openEpib(String acsmPath, String outputPath) {
        Log.d(TAG, " [READER]     [ENGINE]        [openEpib]" + outputPath );
        return AdobeNativeInterface.openEpib(acsmPath, outputPath);
    }

	@Override
	public String getDeviceFingerprint() {
        Log.d(TAG, " [READER]     [ENGINE]        [getDeviceFingerprint]" );
        return AdobeNativeInterface.getDeviceFingerprint();
	}

	@Override
	public void setEnforceOneColumn(boolean enforceOneColumn) {
        Log.d(TAG, " [READER]     [ENGINE]        [setEnforceOneColumn]" + enforceOneColumn);
        AdobeNativeInterface.setEnforceOneColumn(enforceOneColumn);
	}

	@Override
	public boolean hasCustomFont() {
        Log.d(TAG, " [READER]     [ENGINE]        [hasCustomFont]");
		return  AdobeNativeInterface.hasCustomFont();
	}

	/**
	 * The id is logged and the password is not; the boolean is the native result.
	 */
	@Override
	public boolean activateAdobeId(String id, String password) {
        Log.d(TAG, " [READER]     [ENGINE]        [activateAdobeId]" + id);
		return AdobeNativeInterface.activateAdobeId(id, password);
	}

	/**
	 * Both arrays are passed as the same objects, so entries the native call fills are readable by
	 * the caller after return alongside the int result.
	 */
	@Override
	public int getActiveAdobeUsers(String[] users, String[] userIds) {
        Log.d(TAG, " [READER]     [ENGINE]        [getActiveAdobeUsers]");
		return AdobeNativeInterface.getActiveAdobeUsers(users, userIds);
	}

	/**
	 * Nothing but the method name is logged; all three strings are forwarded.
	 */
	@Override
	public boolean updateLoan(String contentRootFilePath, String userId, String authorizationToken) {
        Log.d(TAG, " [READER]     [ENGINE]        [updateLoan]");
		return AdobeNativeInterface.updateLoan(contentRootFilePath, userId, authorizationToken);
	}

	@Override
	public String getDRMErrorMessage() {
        Log.d(TAG, " [READER]     [ENGINE]        [getDRMErrorMessage]");
		return AdobeNativeInterface.getDRMErrorMessage();
	}

	@Override
	public String getDocumentErrorMessage() {
        Log.d(TAG, " [READER]     [ENGINE]        [getDocumentErrorMessage]");
		return AdobeNativeInterface.getDocumentErrorMessage();
	}

	@Override
	public void setJustified(String justified) {
        Log.d(TAG, " [READER]     [ENGINE]        [setJustified] " + justified);
		AdobeNativeInterface.setJustified(justified);
	}

	/**
	 * Both paths are logged before the native call; the boolean is returned as is.
	 */
	@Override
	public boolean fulfillContent(String acsmPath, String contentRootFilePath) {
        Log.d(TAG, " [READER]     [ENGINE]        [fulfillContent]" + acsmPath + ", " + contentRootFilePath );
		return AdobeNativeInterface.fulfillContent(acsmPath, contentRootFilePath);
	}
    /**
     * The one getter that post-processes its native result instead of returning it directly.
     */
    @Override
    public String getDRMFilePath() {
        Log.d(TAG, " [READER]     [ENGINE]        [getDRMFilePath]");
        // Decoding as UTF-8 turns, for example, my%20book.epub into my book.epub, and turns any
        // plus sign into a space.
        String path = AdobeNativeInterface.getDRMFilePath();
        try {
            // UnsupportedEncodingException cannot occur for UTF-8, which every Java platform
            // supports, so the empty catch only satisfies the checked exception; a malformed
            // escape such as a lone % instead throws IllegalArgumentException, which is not caught
            // here.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) { //ignore
        }
        return path;
    }

}
