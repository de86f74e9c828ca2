/*
 * Gives the reader API do-nothing defaults, so a subclass overrides only what it needs. Most
 * methods return an empty string, zero, false or an empty array, and setters ignore their input.
 * Only the chapter and page methods do real work. They read chapters from the protected book field
 * and layout flags from the BookState singleton, then pass zero-based page indices to the abstract
 * navigateToPage. Until a subclass assigns book, the chapter methods return empty or -1 results.
 * ListenerHandler forwards main-thread messages to a listener.
 */
package com.bn.nook.reader.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.provider.NativeReaderApi
import com.draverel.util.AdobeCallbacks
import com.draverel.util.AdobeNativeInterface
import com.draverel.util.Progressable
import com.draverel.util.ViewportInfo
import bitmaps.BitmapReference
import reader.state.BookState

/**
 * Default implementations of [NativeReaderApi]; chapter navigation is based on [book].
 */
abstract class DefaultReaderBridge : NativeReaderApi {
    fun setHyphenation(enabled: Boolean) {
    }

    fun resolveLocation(location: String): String {
        return ""
    }

    fun getPageAtPoint(x: Double, y: Double): Int {
        return 0
    }

    override fun setFontFamily(fontFamily: String) {
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getLocationForPosition(position: Double): String {
        return ""
    }

    override fun getPageCount(): Int {
        return 0
    }

    /**
     * Returns false even for identical strings, so callers treat every pair as different until a
     * subclass overrides it.
     */
    override fun isSameLocation(first: String, second: String): Boolean {
        return false
    }

    /**
     * Leaves all output arrays untouched and reports zero matches.
     */
    fun findMatches(
        query: String,
        start: String,
        end: String,
        offset: Int,
        maxResults: Int,
        excerpts: Array<String>,
        starts: Array<String>,
        ends: Array<String>,
        counts: IntArray
    ): Int {
        return 0
    }

    fun getCurrentPageIndex(): Int {
        return 0
    }

    override fun getLocationAtPoint(x: Double, y: Double): String {
        return ""
    }

    /**
     * The result has exactly chapterCount entries, and index i holds the title of getChapter(i).
     * If there is no book, the result is an empty array rather than null.
     */
    override fun getChapterNames(): Array<String> {
        val b = book ?: return emptyArray()
        val n = b.chapterCount
        return Array(n) { i -> b.getChapter(i).title }
    }

    override fun setBackgroundColor(color: Int) {
    }

    fun getResourcePath(name: String, args: Array<String>): String {
        return ""
    }

    override fun getVersion(): String {
        return ""
    }

    fun drawHighlight(start: String, end: String, color: String, x: Double, y: Double, width: Int, height: Int): Int {
        return 0
    }

    override fun getProgress(): Double {
        return 0.0
    }

    fun getRenderMode(): Int {
        return 0
    }

    fun openDocument(path: String, password: String, options: String): Boolean {
        return false
    }

    fun getDocumentType(): String {
        return ""
    }

    fun getTextRange(start: Int, end: Int): String {
        return ""
    }

    override fun clearSelection() {
    }

    fun getPageText(pageIndex: Int): String {
        return ""
    }

    fun getAnnotationData(id: String, args: Array<String>): String {
        return ""
    }

    fun setTheme(theme: Int) {
    }

    override fun setFontSize(size: Double) {
    }

    fun findText(text: String, start: String, flags: Int): Int {
        return 0
    }

    fun setTextSpacing(lineSpacing: Double, paragraphSpacing: Double, letterSpacing: Double) {
    }

    fun resetLayout() {
    }

    override fun getCurrentLocation(): String {
        return ""
    }

    override fun nextPage() {
    }

    override fun getTextBetween(start: String, end: String): String {
        return ""
    }

    fun reload() {
    }

    fun cancelRendering() {
    }

    /**
     * Fills none of the output arrays and returns false.
     */
    fun getHighlights(starts: Array<String>, ends: Array<String>, colors: IntArray, types: IntArray): Boolean {
        return false
    }

    /**
     * Out-of-range indices and a missing book return silently without navigating.
     */
    fun goToChapter(index: Int) {
        val b = book ?: return
        if (index < 0 || index >= b.getChapterCount()) return
        val chapter = b.getChapter(index)
        // The chapter's 1-based pageNumber becomes a zero-based index. Right-to-left mirroring
        // applies only when the right-to-left DRP flag is set. With 100 pages and pageNumber 5,
        // the mirrored target is 100 - 5 = 95, which is the mirror of index 4. Left-to-right gives
        // 5 - 1 = 4.
        val target = if (BookState.getInstance().isRightToLeftDrp) {
            BookState.getInstance().totalPageCount - chapter.pageNumber
        } else {
            chapter.pageNumber - 1
        }
        navigateToPage(target)
    }

    /**
     * Reads isRightToLeft, not the DRP flag that goToChapter uses. With 100 pages in right-to-left
     * order this returns "99", the last zero-based index. Otherwise it returns "0".
     */
    fun getFirstPageLocation(): String {
        return if (BookState.getInstance().isRightToLeft) {
            (BookState.getInstance().totalPageCount - 1).toString()
        } else {
            "0"
        }
    }

    /**
     * The string is parsed as a page index and passed on without a range check. A null, blank or
     * non-numeric value makes !! or toInt throw, and the catch turns that into false. For example,
     * "12" navigates and returns true, while "abc" returns false. Exceptions from navigateToPage
     * are also reported as false.
     */
    fun goToPage(page: String?): Boolean {
        return try {
            val i = page!!.toInt()
            navigateToPage(i)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isDocumentLoaded(): Boolean {
        return false
    }

    override fun previousPage() {
    }

    fun getSelectedText(): String {
        return ""
    }

    override fun getPageForLocation(location: String): Int {
        return 0
    }

    override fun setNightMode(enabled: Boolean) {
    }

    override fun isValidLocation(location: String): Boolean {
        return false
    }

    fun setTextAlignment(alignment: Int) {
    }

    override fun renderPage(x: Int, y: Int, width: Int, height: Int, bitmapRef: BitmapReference, pageIndex: Int): Int {
        return 0
    }

    override fun setViewportSize(width: Int, height: Int) {
    }

    override fun getPageLabel(pageIndex: Int): String {
        return ""
    }

    fun setFontWeight(weight: Int) {
    }

    fun setFontPath(path: String) {
    }

    fun setPageMargins(left: Double, top: Double, right: Double, bottom: Double) {
    }

    fun countOccurrences(text: String, start: String, flags: Int): Int {
        return 0
    }

    override fun getPositionForLocation(location: String): Double {
        return 0.0
    }

    fun getWordCount(start: String, end: String): Int {
        return 0
    }

    override fun getAuthor(): String {
        return ""
    }

    fun releaseBitmap(bitmapRef: BitmapReference) {
    }

    fun isLocationBefore(first: String, second: String): Boolean {
        return false
    }

    override fun setLineHeight(lineHeight: Double) {
    }

    override fun goToLocation(location: String): Boolean {
        return false
    }

    /**
     * Returns an empty array, not a transformed rectangle.
     */
    override fun transformRect(left: Double, top: Double, right: Double, bottom: Double): DoubleArray {
        return DoubleArray(0)
    }

    override fun isFixedLayout(): Boolean {
        return false
    }

    override fun getPublisher(): String {
        return ""
    }

    fun setZoom(zoom: Double) {
    }

    fun getLayoutMode(): Int {
        return 0
    }

    fun invalidate() {
    }

    override fun setColumnCount(count: Int) {
    }

    override fun setLanguage(language: String) {
    }

    override fun getLocationBounds(location: String): DoubleArray {
        return DoubleArray(0)
    }

    override fun getEndLocation(): String {
        return ""
    }

    override fun getRangeBounds(start: String, end: String): DoubleArray {
        return DoubleArray(0)
    }

    fun addUnderline(start: String, end: String, color: String, thickness: Double, width: Int, height: Int): Int {
        return 0
    }

    fun getMetadataValue(key: String, args: Array<String>): String {
        return ""
    }

    fun setSelectionEnabled(enabled: Boolean) {
    }

    override fun getPageBounds(pageIndex: Int): DoubleArray {
        return DoubleArray(0)
    }

    /**
     * Returns 0 for every pair, which under the usual comparator convention reads as equal.
     */
    override fun compareLocations(first: String, second: String): Int {
        return 0
    }

    fun getBookId(): String {
        return ""
    }

    fun getPageCountBetween(start: String, end: String): Int {
        return 0
    }

    fun buildLocation(base: String, parts: Array<String>): String {
        return ""
    }

    fun applyStyles(keys: Array<String>, values: Array<String>): Int {
        return 0
    }

    fun setScreenDpi(dpi: Int) {
    }

    fun canGoForward(): Boolean {
        return false
    }

    fun setAdobeCallbacks(listener: AdobeCallbacks) {
    }

    fun addAnnotation(start: String, end: String, note: String): Int {
        return 0
    }

    override fun getSelectionBounds(): DoubleArray {
        return DoubleArray(0)
    }

    override fun setProgressListener(progressable: Progressable) {
    }

    fun setProperty(name: String, values: Array<String>) {
    }

    override fun getTextBoxes(start: String, end: String): Array<AdobeNativeInterface.TextBox> {
        return emptyArray()
    }

    fun canGoBack(): Boolean {
        return false
    }

    override fun refresh() {
    }

    fun getChapterIndexForLocation(location: String): Int {
        return 0
    }

    fun scroll(horizontal: Boolean, animated: Boolean, dx: Int, dy: Int) {
    }

    /**
     * -1.0 marks a missing book or an out-of-range index. Unlike goToChapter, this method applies
     * no right-to-left mirroring.
     */
    fun getChapterStartPage(n: Int): Double {
        val b = book ?: return -1.0
        if (n < 0 || n >= b.getChapterCount()) return -1.0
        // pageNo is 1-based: pageNo 5 yields 4.0.
        return b.getChapter(n).pageNumber.toDouble() - 1.0
    }

    fun setViewportInfo(info: ViewportInfo) {
    }

    fun closeDocument() {
    }

    fun getWordBoundsAtPoint(x: Double, y: Double): DoubleArray {
        return DoubleArray(0)
    }

    fun setJustification(enabled: Boolean) {
    }

    fun renderRegion(x: Int, y: Int, width: Int, height: Int, bitmapRef: BitmapReference): Int {
        return 0
    }

    fun setDocumentOption(name: String, value: String) {
    }

    override fun getUri(): String {
        return ""
    }

    /**
     * Receives zero-based indices from goToChapter, and unchecked parsed numbers from goToPage, so
     * range handling is left to the implementation.
     */
    abstract fun navigateToPage(pageIndex: Int)

    /**
     * Null until a subclass assigns it. The chapter methods read it on every call, so a newly
     * assigned book takes effect immediately.
     */
    protected var book: BookState? = null

    /**
     * Bound to the main looper, so the listener runs on the main thread whichever thread sent the
     * message.
     */
    class ListenerHandler(mListener: MessageListener) : Handler(Looper.getMainLooper()) {
        private val listener: MessageListener

        interface MessageListener {
            fun handleMessage(params: Message)
        }

        init {
            listener = mListener
        }

        override fun handleMessage(msg: Message) {
            // The base Handler.handleMessage does nothing, so every message reaches the listener
            // unchanged.
            super.handleMessage(msg)
            listener.handleMessage(msg)
        }
    }
}
