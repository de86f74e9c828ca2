// Stand-in for the native reader engine (RMSDK) that 001_com reaches through its JNI wrapper com.draverel.util.AdobeNativeInterface.
// The engine itself is not rebuilt: no document opens, so the calls that need one answer as the engine does without an open
// document (no pages, empty text and locations, an error code and message for opening); the settings are accepted and kept
// only as far as the wrapper reports them back (hash, landscape two-page mode); the callbacks are never called.
package com.draverel.util;

import android.graphics.Bitmap;

public final class AdobeNativeInterface {

    /** Folder name of the engine's data (activation records) under the app's files. */
    public static final String ADOBE_DIGITAL_EDITIONS_PATH = "Digital Editions";

    /** The error code of every call that needs an open document. */
    private static final int E_NO_DOCUMENT = -1;
    private static final String NO_ENGINE = "E_ADEPT_NO_READER_ENGINE";
    private static final String VERSION = "stand-in";

    private static String sHash = "";
    private static boolean sLandscape2P;

    private AdobeNativeInterface() {
    }

    /** A box of text on the rendered page, in page coordinates. */
    public static class TextBox {
        public String text;
        public double left;
        public double top;
        public double right;
        public double bottom;
    }

    public static void loadLibrary() {
    }

    public static String getRmsdkVersion() {
        return VERSION;
    }

    public static int doInitRmsdkPlatform() {
        return 0;
    }

    public static void cleanupRmsdkPlatform() {
    }

    public static void setDataDirectory(String path) {
    }

    public static void setRawFingerprint(String serial) {
    }

    public static String getDeviceFingerprint() {
        return "";
    }

    public static int openPDF(String path) {
        return E_NO_DOCUMENT;
    }

    public static int openEpib(String acsmPath, String outputPath) {
        return E_NO_DOCUMENT;
    }

    public static int closePDF() {
        return 0;
    }

    public static String getDocumentErrorMessage() {
        return NO_ENGINE;
    }

    public static String getDRMErrorMessage() {
        return NO_ENGINE;
    }

    public static String getDRMFilePath() {
        return "";
    }

    public static void cancelProcessing() {
    }

    public static void cancelMatchesForText() {
    }

    public static void nookQACrashTest() {
    }

    // Activation and loans: no activation service is reachable, so none succeeds.

    public static boolean activateAdobeId(String id, String password) {
        return false;
    }

    public static int getActiveAdobeUsers(String[] users, String[] userIds) {
        return 0;
    }

    public static boolean fulfillContent(String acsmPath, String contentRootFilePath) {
        return false;
    }

    public static boolean updateLoan(String contentRootFilePath, String userId, String authorizationToken) {
        return false;
    }

    public static int setLicense(String cert, String deviceKey, String serializedDevice) {
        return E_NO_DOCUMENT;
    }

    public static int setHash(String hash) {
        sHash = hash == null ? "" : hash;
        return 0;
    }

    public static String getHash() {
        return sHash;
    }

    public static int setPassHash(String hashMethod, String passHash) {
        return E_NO_DOCUMENT;
    }

    // Callbacks

    public static void setThumbnailInterface(AdobeThumbnailInterface thumbnailInterface) {
    }

    public static void setVideoInterface(AdobeVideoInterface videoInterface) {
    }

    public static void setErrorInterface(AdobeCallbacks errorInterface) {
    }

    // Thumbnails and media files of the open document

    public static int createThumbnails(String contentRootFilePath, String imagePath, String vendor, double width,
            double height, int strategy, int count) {
        return E_NO_DOCUMENT;
    }

    public static int createThumbnailsWithRatio(String contentRootFilePath, String imagePath, String vendor,
            double scaleFactor, int startPage, int endPage) {
        return E_NO_DOCUMENT;
    }

    public static void dumpImageFile() {
    }

    public static void dumpVideoFile() {
    }

    public static void deletePosterImageFile(String imagePath) {
    }

    public static void deleteImageFile(String path) {
    }

    public static void deleteVideoFile(String path) {
    }

    public static void deleteEpibContent(String path) {
    }

    // Layout settings

    public static void setViewportSize(int width, int height) {
    }

    public static void setDPI(int dpi) {
    }

    public static void setScale(double scale, double baseWidth, double baseHeight) {
    }

    public static void setFontSize(double fontSize) {
    }

    public static void setFontWeight(double weight) {
    }

    public static void setFontFamilyWithWeight(String fontFamily, String fontWeight) {
    }

    public static void setFontStyleSheet(String fontStyleSheet) {
    }

    public static void setCustomStyleSheet(String stylesheet) {
    }

    public static boolean hasCustomFont() {
        return false;
    }

    public static void setFontColor(int color) {
    }

    public static void setBackgroundColor(int color) {
    }

    public static void setLinkColor(int color) {
    }

    public static void setLineHeight(double lineHeight) {
    }

    public static void setMargins(double top, double right, double bottom, double left) {
    }

    public static void setJustified(String justified) {
    }

    public static void setUsePublisherSettings(boolean use) {
    }

    public static void setEnforceOneColumn(boolean enforceOneColumn) {
    }

    public static void setMaxChapterLevel(int level) {
    }

    public static void setMonochrome(boolean monochrome) {
    }

    public static void setIsNewspaper(boolean isNewspaper) {
    }

    public static void setIsInLandscape2P(boolean require2PageMode, boolean override, int screenLongSide,
            int screenShortSide) {
        sLandscape2P = require2PageMode;
    }

    public static boolean getIsInLandscape2P() {
        return sLandscape2P;
    }

    public static void resetLandscape2P() {
        sLandscape2P = false;
    }

    public static int getNumColumns() {
        return 1;
    }

    // Rendering: nothing is drawn without a document.

    public static void renderToBitmap(Bitmap canvas) {
    }

    public static int renderAreaToBitmap(int left, int top, int right, int bottom, Bitmap canvas) {
        return E_NO_DOCUMENT;
    }

    public static int renderAreaToBitmapWithOffset(int left, int top, int right, int bottom, Bitmap canvas, int offset) {
        return E_NO_DOCUMENT;
    }

    public static int renderPageToBuffer(byte[] buffer, int width, int height) {
        return E_NO_DOCUMENT;
    }

    public static double[] getNaturalSize() {
        return new double[0];
    }

    // Navigation and locations of the open document

    public static int getNumPages() {
        return 0;
    }

    public static int getNumChapters() {
        return 0;
    }

    public static String[] getChapterList() {
        return new String[0];
    }

    public static double getChapterPagePositionFromIndex(int chapterIndex) {
        return 0;
    }

    public static void goToChapterIndex(int chapterIndex) {
    }

    public static boolean goToLocation(String location) {
        return false;
    }

    public static void goToPage(double position) {
    }

    public static boolean getNextPage() {
        return false;
    }

    public static boolean getPreviousPage() {
        return false;
    }

    public static String getBeginning() {
        return "";
    }

    public static String getCurrentLocation() {
        return "";
    }

    public static double getCurrentPagePosition() {
        return 0;
    }

    public static String getScreenStart() {
        return "";
    }

    public static String getScreenEnd() {
        return "";
    }

    public static String getPageName(int pageNum) {
        return "";
    }

    public static String getPageLocation(double position) {
        return "";
    }

    public static double getPagePosition(String location) {
        return 0;
    }

    public static boolean isLocationExist(String location) {
        return false;
    }

    public static int compareLocations(String first, String second) {
        return 0;
    }

    public static String getMetaData(String metaType) {
        return "";
    }

    // Text, selection and search

    public static String getText(String start, String end) {
        return "";
    }

    public static TextBox[] getTextBoxes(String start, String end) {
        return new TextBox[0];
    }

    public static String getSelectionLocation(double x, double y) {
        return "";
    }

    public static void getSentence(String location, String[] sentence) {
    }

    public static String navNextSentence(String location, String[] offsets) {
        return "";
    }

    public static String navNextWord(String location, String[] offsets) {
        return "";
    }

    public static String navPrevSentence(String location, String[] offsets) {
        return "";
    }

    public static String navPrevWord(String location, String[] offsets) {
        return "";
    }

    public static String getHighlightedWord() {
        return "";
    }

    public static int getCursorType() {
        return 0;
    }

    public static double[] getBoundingBoxes(String start, String end) {
        return new double[0];
    }

    public static double[] getWordBoundingBox(double x, double y) {
        return new double[0];
    }

    public static double[] getLineBoundingBox(double x1, double y1, double x2, double y2) {
        return new double[0];
    }

    public static int getMatchesForText(String text, String start, String end, int maxMatches, int limit,
            String[] contexts, String[] starts, String[] ends, int[] pagePositions) {
        return 0;
    }

    public static void resetFindText() {
    }

    // Highlights

    public static int highlightSelection(String start, String end, int color) {
        return E_NO_DOCUMENT;
    }

    public static boolean highlightSelections(String[] starts, String[] ends, int[] ids, int[] colors) {
        return false;
    }

    public static int colorHighlightAt(String start, String end, int type) {
        return E_NO_DOCUMENT;
    }

    public static int getHighlightIndexAt(double x, double y) {
        return -1;
    }

    public static void removeHighlight(int id) {
    }

    public static void removeResetHighlight() {
    }

    // Links

    public static int getLinkCount() {
        return 0;
    }

    public static String getLinkURL(int linkIndex, int selectedPage) {
        return "";
    }

    public static double[] getLinkBoundingBox(int linkIndex) {
        return new double[0];
    }

    public static double[] getLinkURLBoundingBox(String url) {
        return new double[0];
    }

    public static String selectLink(int selectedPage) {
        return "";
    }
}
