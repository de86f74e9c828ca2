package com.bn.nook.reader.lib.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bn.nook.reader.lib.interfaces.ReaderEngineInterface;
import com.draverel.util.AdobeNativeInterface;
import com.draverel.util.AdobeVideoInterface;

/**
 * <p> AdobeReaderEngine provides a concrete implementation for the
 * ReaderEngineInterface </p> <p> This class consolidates all
 * of calls to Adobe-specific native code </p>
 */

public class AdobeReaderEngine implements ReaderEngineInterface
{
    /**
     * One engine is shared process-wide. The engine keeps no state of its own; every call goes to
     * the static AdobeNativeInterface.
     */
    private static AdobeReaderEngine sInstance;

    private static final String TAG = AdobeReaderEngine.class.getSimpleName();

    /**
     * The activity argument is not used. The first call creates the instance, and every later call
     * returns that same object.
     */
    public static AdobeReaderEngine getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new AdobeReaderEngine();
        }
        return sInstance;
    }

    @Override
    public void cancelProcessing() {
        AdobeNativeInterface.cancelProcessing();
    }

    @Override
    public void cleanupRmsdkPlatform() {
        AdobeNativeInterface.cleanupRmsdkPlatform();
    }

    @Override
    public int closePDF() {
        return AdobeNativeInterface.closePDF();
    }

    /**
     * Passes straight through to the native call and returns its int result unchanged.
     */
    @Override
    public int colorHighlightAt(String tag, String xpath, int style) {
        return AdobeNativeInterface.colorHighlightAt(tag, xpath, style);
    }

    @Override
    public int compareLocations(String bmOne, String bmTwo) {
        return AdobeNativeInterface.compareLocations(bmOne, bmTwo);
    }

    @Override
    public void deleteEpibContent(String uri) {
        AdobeNativeInterface.deleteEpibContent(uri);
    }

    @Override
    public void deleteImageFile(String uri) {
        AdobeNativeInterface.deleteImageFile(uri);
    }

    @Override
    public void deletePosterImageFile(String uri) {
        AdobeNativeInterface.deletePosterImageFile(uri);
    }

    @Override
    public void deleteVideoFile(String uri) {
        AdobeNativeInterface.deleteVideoFile(uri);
    }

    @Override
    public void dumpImageFile() {
        AdobeNativeInterface.dumpImageFile();
    }

    @Override
    public void dumpVideoFile() {
        AdobeNativeInterface.dumpVideoFile();
    }

    @Override
    public String getBeginning() {
        return AdobeNativeInterface.getBeginning();
    }

    @Override
    public double[] getBoundingBoxes(String start, String end) {
        // If either location is null, this returns null without reaching native code. Callers must
        // handle a null array.
        if (start == null || end == null) {
            return null;
        }
        return AdobeNativeInterface.getBoundingBoxes(start, end);
    }

    @Override
    public String[] getChapterList() {
        return AdobeNativeInterface.getChapterList();
    }

    @Override
    public double getChapterPagePositionFromIndex(int spineIndex) {
        return AdobeNativeInterface.getChapterPagePositionFromIndex(spineIndex);
    }

    @Override
    public String getCurrentLocation() {
        return AdobeNativeInterface.getCurrentLocation();
    }

    @Override
    public double getCurrentPagePosition(){
        return AdobeNativeInterface.getCurrentPagePosition();
    }

    @Override
    public int getCursorType() {
        return AdobeNativeInterface.getCursorType();
    }

    @Override
    public String getHash() {
        return AdobeNativeInterface.getHash();
    }

    /**
     * If the highlighted word was within/part of a larger word, returns the
     * word, which may be more than just highlighted
     */
    @Override
    public String getHighlightedWord() {
        return AdobeNativeInterface.getHighlightedWord();
    }

    @Override
    public int getHighlightIndexAt(double mouseX, double mouseY){
        return AdobeNativeInterface.getHighlightIndexAt(mouseX, mouseY);
    }

    @Override
    public boolean getIsInLandscape2P(){
        boolean val = AdobeNativeInterface.getIsInLandscape2P();
        return val;
    }

    /**
     * Returns the bounding box for the line in which the given point
     * falls - another geometrical support function like getBoundingBoxes
     * that allows the client to ask for a snapped rectangle from the
     * current mouse locations.
     *
     * @param x_min
     * @param y_min
     * @param x_max
     * @param y_max
     * @return an array of bound [x, y, width, height]
     */
    @Override
    public double[] getLineBoundingBox(double x_min, double y_min, double x_max, double y_max){
        return AdobeNativeInterface.getLineBoundingBox(x_min, y_min, x_max, y_max);
    }

    @Override
    public double[] getLinkBoundingBox(int index) {
        return AdobeNativeInterface.getLinkBoundingBox(index);
    }

    /**
     * Returns the number of links present on the current page
     */
    @Override
    public int getLinkCount() {
        return AdobeNativeInterface.getLinkCount();
    }

    @Override
    public String getLinkURL(int x, int y) {
        return AdobeNativeInterface.getLinkURL(x, y);
    }

    @Override
    public double[] getLinkURLBoundingBox(String url) {
        return AdobeNativeInterface.getLinkURLBoundingBox(url);
    }

    /**
     * Find the next available range of locations matching searchString in
     * between the given start and end locations.
     *
     * @param searchString -- what to search for
     * @param startLocation -- what RMSDK location to start at
     * @param endLocation -- where to end the search
     * @param bufferSize -- the number of matches to fetch
     * @param findContext -- the size of the preview context
     * @param findContext_out -- placeholder to hold the buffer preview of the hit
     * @param findStart_out -- placeholder to hold the location for the start of the
     * hit
     * @param findEnd_out -- placeholder to hold the location for the end of the
     * hit
     * @param findPagePos_out -- placeholder to the chapter position of the hit
     * @return assuming good params, this should return what RMSDK's status is.
     */
    @Override
    public int getMatchesForText(String searchString,
                                 String startLocation,
                                 String endLocation,
                                 int bufferSize,
                                 int findContext,
                                 String[] findContext_out,
                                 String[] findStart_out,
                                 String[] findEnd_out,
                                 int[] findPagePos_out){
        // No argument checks are made here. The four _out arrays are handed to native code as they
        // are, so the caller must allocate them before calling and then read the results from
        // them.
        return AdobeNativeInterface.getMatchesForText(searchString,
                startLocation, endLocation, bufferSize, findContext,
                findContext_out, findStart_out, findEnd_out, findPagePos_out);
    }

    /**
     * Retrieves metadata from the currently opened document.
     *
     * @param field - An identifier of the metadata to retrieve. See ADE
     * documentation for more details.
     */
    @Override
    public String getMetaData(String field){
        return AdobeNativeInterface.getMetaData(field);
    }

    @Override
    public double[] getNaturalSize() {
        return AdobeNativeInterface.getNaturalSize();
    }

    @Override
    public boolean getNextPage(){
        return AdobeNativeInterface.getNextPage();
    }

    @Override
    public int getNumPages() {
        return AdobeNativeInterface.getNumPages();
    }

    /**
     * @param spineIndex
     * @return name of page
     */
    @Override
    public String getPageName(int spineIndex){
        return AdobeNativeInterface.getPageName(spineIndex);
    }

    @Override
    public double getPagePosition(String location) {
        return AdobeNativeInterface.getPagePosition(location);
    }

    @Override
    public boolean getPreviousPage(){
        return AdobeNativeInterface.getPreviousPage();
    }

    @Override
    public String getScreenEnd() {
        return AdobeNativeInterface.getScreenEnd();
    }

    @Override
    public String getScreenStart() {
        return AdobeNativeInterface.getScreenStart();
    }

    /**
     * Returns the ADE bookmark in the current view corresponding to the
     * point (xa, ya).
     *
     * @param xa - x-coordinate in view coordinate system
     * @param ya - y-coordinate in view coordinate system
     */
    @Override
    public String getSelectionLocation(double xa, double ya) {
        // Coordinates are in the view coordinate system, as given in the method's doc comment. No
        // conversion is done here.
        return AdobeNativeInterface.getSelectionLocation(xa, ya);
    }

    /**
     * Puts the location at the start of the sentence into an array.
     *
     * @param startLocation -- model location to start at
     * @param toFirstBM_out -- goes to the first location for the sentence
     */
    @Override
    public void getSentence(String startLocation, String[] toFirstBM_out){
        // The result is written into toFirstBM_out rather than returned, so the caller must pass
        // an allocated array.
        AdobeNativeInterface.getSentence(startLocation, toFirstBM_out);
    }

    /**
     * Returns the text inside the document between startLocation and endLocation
     * that is stored in the old Model coordinates.
     * The locations cannot be on different pages
     *
     * @param startLocation
     * @param endLocation
     */
    @Override
    public String getText(String startLocation, String endLocation) {
        // Per the doc comment, both locations must be on the same page. This wrapper does not
        // enforce that.
        return AdobeNativeInterface.getText(startLocation, endLocation);
    }
    @Override
    public double[] getWordBoundingBox(double xa, double ya) {
        return AdobeNativeInterface.getWordBoundingBox(xa, ya);
    }

    @Override
    public void goToChapterIndex(int spineIndex) {
        AdobeNativeInterface.goToChapterIndex(spineIndex);
    }

    @Override
    public void goToLocation(String location) {
        AdobeNativeInterface.goToLocation(location);
    }

    @Override
    public void goToPage(double pagePosition){
        AdobeNativeInterface.goToPage(pagePosition);
    }

    @Override
    public int highlightSelection(String beginPos,
                                  String endPos,
                                  int color){
        // The int result from native code is returned unchanged. Any meaning it has is defined by
        // the native side.
        return AdobeNativeInterface.highlightSelection(beginPos, endPos, color);
    }

    @Override
    public boolean highlightSelections(String[] beg_pos,
                                       String[] end_pos,
                                       int[] color,
                                       int[] matchIndices) {
        // All four arrays go to native code without length or null checks.
        return AdobeNativeInterface.highlightSelections(beg_pos, end_pos, color, matchIndices);
    }

    /**
     * returns the location of the sentence that the current sentence should navigate to
     * when going to the next sentence
     *
     * @param sentence_loc -- the location of the current sentence
     * @param locations_out -- the list of locations that lead up to the sentence
     * given by sentence_loc
     * @return the location of the next sentence
     */
    @Override
    public String navNextSentence(String sentence_loc, String[] locations_out){
        // Returns the next location and also fills locations_out. The caller supplies the array.
        return AdobeNativeInterface.navNextSentence(sentence_loc, locations_out);
    }

    @Override
    public String navNextWord(String word_loc, String[] locations_out) {
        return AdobeNativeInterface.navNextWord(word_loc, locations_out);
    }

    @Override
    public String navPrevSentence(String sentence_loc, String[] locations_out) {
        return AdobeNativeInterface.navPrevSentence(sentence_loc, locations_out);
    }

    @Override
    public String navPrevWord(String word_loc, String[] locations_out) {
        return AdobeNativeInterface.navPrevWord(word_loc, locations_out);
    }

    @Override
    public int openPDF(String srcPath){
        return AdobeNativeInterface.openPDF(srcPath);
    }

    @Override
    public void removeHighlight(int index) {
        AdobeNativeInterface.removeHighlight(index);
    }

    @Override
    public void removeResetHighlight(){
        AdobeNativeInterface.removeResetHighlight();
    }

    /**
     * The bitmap is passed by reference, and native code draws into it.
     */
    @Override
    public int renderAreaToBitmap(int x, int y, int width, int height, Bitmap b){
        return AdobeNativeInterface.renderAreaToBitmap(x, y, width, height, b);
    }
    
    @Override
    public int renderPageToBuffer(byte[] buf, int page, int num){
        // The native call fills buf. Its required size is not checked here.
        return AdobeNativeInterface.renderPageToBuffer(buf, page, num);
    }

    @Override
    public void renderToBitmap(Bitmap b) {
        AdobeNativeInterface.renderToBitmap(b);
    }

    @Override
    public void resetFindText() {
        AdobeNativeInterface.resetFindText();
    }

    @Override
    public void resetLandscape2P(){
        AdobeNativeInterface.resetLandscape2P();
    }

    @Override
    public String selectLink(int index) {
        return AdobeNativeInterface.selectLink(index);
    }

    @Override
    public void setBackgroundColor(int color) {
        AdobeNativeInterface.setBackgroundColor(color);
    }

    @Override
    public void setDPI(int dpi) {
        AdobeNativeInterface.setDPI(dpi);
    }

    @Override
    public void setFontSize(double size) {
        AdobeNativeInterface.setFontSize(size);
    }

    @Override
    public void setFontStyleSheet(String family) {
        AdobeNativeInterface.setFontStyleSheet(family);
    }

    @Override
    public int setHash(String hashCode){
        return AdobeNativeInterface.setHash(hashCode);
    }

    /**
     * All four values are forwarded unchanged. getIsInLandscape2P reads the flag back from native
     * code.
     */
    @Override
    public void setIsInLandscape2P(boolean enabled, boolean isLandscape, int slug, int paper) {
        AdobeNativeInterface.setIsInLandscape2P(enabled, isLandscape, slug, paper);
    }

    @Override
    public int getNumColumns(){
        return AdobeNativeInterface.getNumColumns();
    }

    @Override
    public void setIsNewspaper(boolean isNewspaper) {
        AdobeNativeInterface.setIsNewspaper(isNewspaper);
    }

    @Override
    public void setLineHeight(double lineHeight) {
        AdobeNativeInterface.setLineHeight(lineHeight);
    }

    /**
     * Sets the page margins.
     *
     * @param top - top margin
     * @param right - right margin
     * @param bottom - bottom margin
     * @param left - left margin
     */
    @Override
    public void setMargins(double top, double right, double bottom, double left) {
        AdobeNativeInterface.setMargins(top, right, bottom, left);
    }

    @Override
    public int setPassHash(String hashCode, String noHash){
        return AdobeNativeInterface.setPassHash(hashCode, noHash);
    }

    @Override
    public void setScale(double scale, double width, double height) {
        AdobeNativeInterface.setScale(scale, width, height);
    }

    @Override
    public void setUsePublisherSettings(boolean enable) {
        AdobeNativeInterface.setUsePublisherSettings(enable);
    }

    @Override
    public void setVideoInterface(AdobeVideoInterface videoInterface) {
        AdobeNativeInterface.setVideoInterface(videoInterface);
    }
    
    @Override
    public void setViewportSize(int width, int height) {
        AdobeNativeInterface.setViewportSize(width, height);
    }
};
