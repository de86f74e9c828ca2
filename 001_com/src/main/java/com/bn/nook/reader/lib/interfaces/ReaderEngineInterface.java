/*
 * Puts a document rendering engine behind one interface. Positions appear two ways, as location
 * strings and as double page positions, and the interface has conversions between them. The engine
 * lays out pages from viewport, font, margin, line height, scale and style sheet settings. It
 * renders pages or areas into bitmaps or byte buffers and answers text, link, word and highlight
 * queries.
 */
package com.bn.nook.reader.lib.interfaces;

import android.graphics.Bitmap;

import com.draverel.util.AdobeVideoInterface;

public interface ReaderEngineInterface {
    void goToLocation(String location);

    void goToPage(double pagePosition);

    void goToChapterIndex(int chapterIndex);

    String getCurrentLocation();

    double getCurrentPagePosition();

    double getChapterPagePositionFromIndex(int chapterIndex);

    String getBeginning();

    String getText(String startLocation, String endLocation);

    double getPagePosition(String location);

    int getNumPages();

    int setHash(String string);

    String getLinkURL(int screenWidthInPixels, int heightOfHeaderView);

    void setVideoInterface(AdobeVideoInterface adobeVideoInterface);

    int highlightSelection(String display, String string, int mRmsdkHighlightColor);

    boolean getIsInLandscape2P();

    void setViewportSize(int width, int height);

    void cleanupRmsdkPlatform();

    void setFontSize(double fontSize);

    int openPDF(String url);

    int closePDF();

    void deletePosterImageFile(String epubVideoPath);

    void deleteVideoFile(String path);

    void renderToBitmap(Bitmap bitmap);

    String getSelectionLocation(double activeX, double activeY);

    void resetFindText();

    void cancelProcessing();

    /**
     * The geometry queries return double arrays: the natural size, and bounding boxes for a
     * location range, a line, a link, a link URL or the word at a point.
     */
    double[] getNaturalSize();

    double[] getBoundingBoxes(String single, String end);

    void removeResetHighlight();

    void setIsNewspaper(boolean newspaperFormat);

    String selectLink(int minX);

    /**
     * getSentence returns void, so a caller reads any result from the encodedId array it passes
     * in.
     */
    void getSentence(String loc, String[] encodedId);

    void resetLandscape2P();

    void setDPI(int i);

    int setPassHash(String passHash, String passField);

    boolean getNextPage();

    boolean getPreviousPage();

    void setLineHeight(double i);

    void setMargins(double i, double topMargin, double bottomMargin, double rightMargin);

    void setIsInLandscape2P(boolean b, boolean newspaperFormatValue, int screenWidth,
                            int contentHeightPx);

    int getNumColumns();

    int compareLocations(String startLocation, String textEndLocation);

    /**
     * getMatchesForText searches between a page's start and end locations, starting at inStart for
     * inCount matches. It fills caller-allocated arrays (encodedId, context, encodedPPs,
     * foundIndx) and also returns an int.
     */
    int getMatchesForText(String mCurrentPageText, String currentPageStartLoc,
                          String currentPageEndLoc, int inStart, int inCount,
                          String[] encodedId, String[] context, String[] encodedPPs,
                          int[] foundIndx);

    String getPageName(int screenNumber);

    String[] getChapterList();

    String getScreenEnd();

    String getScreenStart();

    String getHighlightedWord();

    void setUsePublisherSettings(boolean usePublisher);

    int getHighlightIndexAt(double x, double y);

    void setScale(double scale, double value, double value1);

    double[] getLineBoundingBox(double x, double y, double x1, double y1);

    double[] getLinkURLBoundingBox(String linkURLString);

    void deleteEpibContent(String absoluteFilePath);

    void setFontStyleSheet(String cssString);

    double[] getLinkBoundingBox(int index);

    void setBackgroundColor(int color);

    /**
     * renderAreaToBitmap draws a rectangle given by left, top, width and height into a bitmap.
     * renderPageToBuffer draws a page of the given size into a byte array. Both return an int.
     */
    int renderAreaToBitmap(int mPageLocalRect_left, int mPageLocalRect_top, int mPageRenderSize_x,
                           int mPageRenderSize_y, Bitmap bitmap);

    String getHash();

    double[] getWordBoundingBox(double activeX, double activeY);

    /**
     * highlightSelections takes arrays of start locations, end locations, colors and highlight ids
     * and returns a boolean.
     */
    boolean highlightSelections(String[] startLocation, String[] endLocation, int[] color,
                                int[] highlightId);

    void deleteImageFile(String absoluteFilePath);

    int getCursorType();

    int renderPageToBuffer(byte[] screenBitmapBuffer, int mPageRenderSize_x,
                           int mPageRenderSize_y);

    int getLinkCount();

    /**
     * Each of the four nav methods takes the current selection location and an encodePP array and
     * returns a string.
     */
    String navPrevWord(String mCurrentSelectionLocation, String[] encodePP);

    String navPrevSentence(String mCurrentSelectionLocation, String[] encodePP);

    int colorHighlightAt(String location, String textEnd, int color);

    void removeHighlight(int mCurrentHighlightID);

    String navNextWord(String mCurrentSelectionLocation, String[] encodePP);

    String navNextSentence(String mCurrentSelectionLocation, String[] encodePP);

    void dumpVideoFile();

    void dumpImageFile();

    String getMetaData(String pubId);
}
