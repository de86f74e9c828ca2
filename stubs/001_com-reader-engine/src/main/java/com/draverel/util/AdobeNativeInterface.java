// Stand-in for the native reader engine (RMSDK) that 001_com reaches through its JNI wrapper com.draverel.util.AdobeNativeInterface.
// The engine is a renderer and is not rebuilt. The stand-in opens a readable file as a document (EngineDocument: an EPUB's
// content documents in reading order, one page each, any other file one page), moves through its pages and locations,
// keeps the highlights set on them and draws each page as a plain page in the background colour; it lays out no text, so
// it finds no text, words, links or matches. A file that can't be read answers the engine's error code and message.
// An EPUB whose licence (META-INF/rights.xml) names a pass hash opens only with the pass hash made from the user's
// credentials (setPassHash), and answers -777 without it. Activation, loans and fulfilment never succeed; the
// callbacks are kept but never called.
package com.draverel.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdobeNativeInterface {

    /** Folder name of the engine's data (activation records) under the app's files. */
    public static final String ADOBE_DIGITAL_EDITIONS_PATH = "Digital Editions";

    /** The error code of every call that needs an open document. */
    private static final int E_NO_DOCUMENT = -1;
    private static final String NO_ENGINE = "E_ADEPT_NO_READER_ENGINE";
    private static final String VERSION = "stand-in";

    private static String sHash = "";
    private static boolean sLandscape2P;

    /** The open document, or null. */
    private static EngineDocument sDoc;
    private static int sPage;
    private static String sError = "";
    private static int sBackground = 0xFFFFFFFF;
    private static int sViewportWidth;
    private static int sViewportHeight;
    private static int sMaxChapterLevel = Integer.MAX_VALUE;
    /** Highlights by id: start location, end location and colour. */
    private static final Map<Integer, String[]> sHighlights = new LinkedHashMap<>();
    private static int sNextHighlight;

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

    public static synchronized int openPDF(String path) {
        closePDF();
        try {
            sDoc = EngineDocument.open(path, sHash);
            sError = "";
            return 0;
        } catch (EngineDocument.OpenError e) {
            sError = e.getMessage();
            return e.code;
        }
    }

    public static int openEpib(String acsmPath, String outputPath) {
        return E_NO_DOCUMENT;
    }

    public static synchronized int closePDF() {
        sDoc = null;
        sPage = 0;
        sHighlights.clear();
        return 0;
    }

    public static synchronized String getDocumentErrorMessage() {
        return sDoc == null && sError.isEmpty() ? NO_ENGINE : sError;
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

    /**
     * Makes the pass hash of a user's credentials (a name, which may be null, and a card number or
     * password): the SHA-1 of "name:card" in hex, which getHash then gives and the next open uses.
     */
    public static int setPassHash(String name, String card) {
        if (card == null || card.isEmpty()) {
            return E_NO_DOCUMENT;
        }
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1")
                    .digest(((name == null ? "" : name) + ":" + card).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            sHash = hex.toString();
            return 0;
        } catch (java.security.NoSuchAlgorithmException e) {
            return E_NO_DOCUMENT;
        }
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

    public static synchronized void setViewportSize(int width, int height) {
        sViewportWidth = width;
        sViewportHeight = height;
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

    public static synchronized void setBackgroundColor(int color) {
        sBackground = color | 0xFF000000;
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

    public static synchronized void setMaxChapterLevel(int level) {
        sMaxChapterLevel = level <= 0 ? Integer.MAX_VALUE : level;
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

    // Rendering: each page of the open document is a plain page in the background colour.

    public static synchronized void renderToBitmap(Bitmap canvas) {
        if (sDoc != null && canvas != null) {
            canvas.eraseColor(sBackground);
        }
    }

    public static int renderAreaToBitmap(int left, int top, int right, int bottom, Bitmap canvas) {
        return renderAreaToBitmapWithOffset(left, top, right, bottom, canvas, 0);
    }

    public static synchronized int renderAreaToBitmapWithOffset(int left, int top, int right, int bottom, Bitmap canvas,
            int offset) {
        if (sDoc == null || canvas == null) {
            return E_NO_DOCUMENT;
        }
        canvas.eraseColor(sBackground);
        return 0;
    }

    public static synchronized int renderPageToBuffer(byte[] buffer, int width, int height) {
        if (sDoc == null || buffer == null) {
            return E_NO_DOCUMENT;
        }
        // four bytes a pixel, in the order the colour is written: alpha, red, green, blue
        for (int i = 0; i + 3 < buffer.length; i += 4) {
            buffer[i] = (byte) (sBackground >>> 24);
            buffer[i + 1] = (byte) (sBackground >>> 16);
            buffer[i + 2] = (byte) (sBackground >>> 8);
            buffer[i + 3] = (byte) sBackground;
        }
        return 0;
    }

    public static synchronized double[] getNaturalSize() {
        return sDoc == null ? new double[0] : new double[] {sViewportWidth, sViewportHeight};
    }

    // Navigation and locations of the open document. A location names a page's content document and a point in
    // it: offset 0 is where the page starts, offset 1 where it ends.

    private static String location(int page, int offset) {
        return sDoc.pages.get(page) + "#point(/1/2:" + offset + ")";
    }

    /** The page and offset of a location, or null for one that is not in the open document. */
    private static int[] parse(String location) {
        if (sDoc == null || location == null) {
            return null;
        }
        int mark = location.indexOf("#point(/1/2:");
        if (mark < 0 || !location.endsWith(")")) {
            return null;
        }
        int page = sDoc.pages.indexOf(location.substring(0, mark));
        try {
            int offset = Integer.parseInt(location.substring(mark + "#point(/1/2:".length(), location.length() - 1));
            return page < 0 || offset < 0 || offset > 1 ? null : new int[] {page, offset};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<EngineDocument.Chapter> chapters() {
        List<EngineDocument.Chapter> list = new ArrayList<>();
        if (sDoc != null) {
            for (EngineDocument.Chapter chapter : sDoc.chapters) {
                if (chapter.level <= sMaxChapterLevel) {
                    list.add(chapter);
                }
            }
        }
        return list;
    }

    public static synchronized int getNumPages() {
        return sDoc == null ? 0 : sDoc.pages.size();
    }

    public static synchronized int getNumChapters() {
        return chapters().size();
    }

    public static synchronized String[] getChapterList() {
        List<EngineDocument.Chapter> chapters = chapters();
        String[] titles = new String[chapters.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = chapters.get(i).title;
        }
        return titles;
    }

    public static synchronized double getChapterPagePositionFromIndex(int chapterIndex) {
        List<EngineDocument.Chapter> chapters = chapters();
        return chapterIndex < 0 || chapterIndex >= chapters.size() ? -1 : chapters.get(chapterIndex).page;
    }

    public static synchronized void goToChapterIndex(int chapterIndex) {
        double page = getChapterPagePositionFromIndex(chapterIndex);
        if (page >= 0) {
            sPage = (int) page;
        }
    }

    public static synchronized boolean goToLocation(String location) {
        int[] at = parse(location);
        if (at == null) {
            return false;
        }
        sPage = at[0];
        return true;
    }

    public static synchronized void goToPage(double position) {
        if (sDoc != null) {
            sPage = (int) Math.max(0, Math.min(sDoc.pages.size() - 1, Math.floor(position)));
        }
    }

    public static synchronized boolean getNextPage() {
        if (sDoc == null || sPage >= sDoc.pages.size() - 1) {
            return false;
        }
        sPage++;
        return true;
    }

    public static synchronized boolean getPreviousPage() {
        if (sDoc == null || sPage == 0) {
            return false;
        }
        sPage--;
        return true;
    }

    public static synchronized String getBeginning() {
        return sDoc == null ? "" : location(0, 0);
    }

    public static synchronized String getCurrentLocation() {
        return sDoc == null ? "" : location(sPage, 0);
    }

    public static synchronized double getCurrentPagePosition() {
        return sDoc == null ? 0 : sPage;
    }

    public static synchronized String getScreenStart() {
        return sDoc == null ? "" : location(sPage, 0);
    }

    public static synchronized String getScreenEnd() {
        return sDoc == null ? "" : location(sPage, 1);
    }

    /** The label of a page, its number from 1; a negative page number names the current page. */
    public static synchronized String getPageName(int pageNum) {
        if (sDoc == null || pageNum >= sDoc.pages.size()) {
            return "";
        }
        return String.valueOf((pageNum < 0 ? sPage : pageNum) + 1);
    }

    public static synchronized String getPageLocation(double position) {
        if (sDoc == null || position < 0 || position >= sDoc.pages.size()) {
            return "";
        }
        return location((int) position, 0);
    }

    public static synchronized double getPagePosition(String location) {
        int[] at = parse(location);
        return at == null ? -1 : at[0];
    }

    public static synchronized boolean isLocationExist(String location) {
        return parse(location) != null;
    }

    public static synchronized int compareLocations(String first, String second) {
        int[] a = parse(first);
        int[] b = parse(second);
        if (a == null || b == null) {
            return 0;
        }
        return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    }

    public static synchronized String getMetaData(String metaType) {
        if (sDoc == null || metaType == null) {
            return "";
        }
        String value = sDoc.metadata.get(metaType);
        return value == null ? "" : value;
    }

    // Text, selection and search: no text is laid out, so there is none to find.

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

    /** No text is laid out, so no range has boxes: null, as the engine answers for a range without any. */
    public static double[] getBoundingBoxes(String start, String end) {
        return null;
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

    // Highlights: kept by id on the locations of the open document.

    public static synchronized int highlightSelection(String start, String end, int color) {
        if (parse(start) == null || parse(end) == null) {
            return E_NO_DOCUMENT;
        }
        int id = sNextHighlight++;
        sHighlights.put(id, new String[] {start, end, String.valueOf(color)});
        return id;
    }

    public static synchronized boolean highlightSelections(String[] starts, String[] ends, int[] ids, int[] colors) {
        boolean all = true;
        for (int i = 0; i < starts.length && i < ends.length; i++) {
            int id = highlightSelection(starts[i], ends[i], colors != null && i < colors.length ? colors[i] : 0);
            if (ids != null && i < ids.length) {
                ids[i] = id;
            }
            all &= id >= 0;
        }
        return all;
    }

    /** Gives the highlight on exactly this range the colour type, and answers its id. */
    public static synchronized int colorHighlightAt(String start, String end, int type) {
        for (Map.Entry<Integer, String[]> entry : sHighlights.entrySet()) {
            String[] range = entry.getValue();
            if (range[0].equals(start) && range[1].equals(end)) {
                range[2] = String.valueOf(type);
                return entry.getKey();
            }
        }
        return E_NO_DOCUMENT;
    }

    /** A highlight is found by the text under a point, and no text is laid out. */
    public static int getHighlightIndexAt(double x, double y) {
        return -1;
    }

    public static synchronized void removeHighlight(int id) {
        sHighlights.remove(id);
    }

    public static void removeResetHighlight() {
    }

    // Links: none without laid-out text.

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
