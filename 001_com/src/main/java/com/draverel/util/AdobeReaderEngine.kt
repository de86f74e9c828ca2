/*
 * Wraps a native reading engine behind NativeReaderApi, sending every call except
 * cancelMatchesForText and getDRMFilePath through runInExecutor so that it runs on one dedicated
 * thread owned by the instance. Each public override chooses a fallback value and passes a lambda
 * to runInExecutor, which runs a companion run* helper that logs and then calls
 * AdobeNativeInterface. Instance state is read and written only inside those executor blocks: the
 * init reference count, the open uri, the viewport size, the last font family and an LRU cache of
 * screen ranges. Render calls acquire a bitmap from its BitmapReference on the caller's thread.
 * The engine thread records the current screen range in the cache, draws, and then releases the
 * reference.
 */
package com.draverel.util

import android.graphics.Bitmap
import android.os.StrictMode
import androidx.collection.LruCache
import bitmaps.BitmapReference
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.CrashTracker
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import app.provider.NativeReaderApi

/**
 * The public constructor builds a new single-thread executor, so every instance gets its own
 * engine thread and its own cached state. The shared object comes from the companion's instance
 * property.
 */
class AdobeReaderEngine : NativeReaderApi {
    /**
     * All run* helpers execute here through runInExecutor, on one executor thread. Native calls
     * are serialized, and the fields below are read and written only on that thread. The
     * exception is cancelMatchesForText.
     */
    private val scope: CoroutineScope =
        CoroutineScope(Executors.newSingleThreadExecutor(EngineThreadFactory()).asCoroutineDispatcher())
    /**
     * Holds the number of doInitPlatform calls minus the number of cleanupRmsdkPlatform calls.
     * Example: init, init, cleanup, cleanup moves it through 1, 2, 1, 0, and only the first and
     * the last of those steps reach native code.
     */
    private var refCount = 0
    /**
     * Maps a page position to the start and end locations shown there, holding at most 10 entries.
     * Putting an 11th position evicts the least recently used one.
     */
    private val pageCache = LruCache<Double, ScreenRange>(10)

    /**
     * Holds the last width sent to native code, from setViewportSize or from a renderToBitmap
     * whose bitmap size differed. It starts at 0, and a Bitmap always has a positive size, so the
     * first renderToBitmap before any setViewportSize always resizes the native viewport.
     */
    private var viewportWidth = 0
    /**
     * Holds the last height sent to native code. It is set in the same two places as viewportWidth
     * and is compared together with it.
     */
    private var viewportHeight = 0
    /**
     * Holds the uri passed to the last openPDF whose native call returned 0. It is cleared by
     * closePDF and by the cleanup that brings refCount to 0, and openEpib never changes it.
     */
    private var uri: String? = ""
    /**
     * Holds the last family given to setFontStyleSheet, null included, or the last non-null family
     * given to setFontFamilyWithWeight. It is used as the family whenever setFontFamilyWithWeight
     * receives null.
     */
    private var fontStyleSheet: String? = ""

    companion object {
        @JvmStatic
        val instance: AdobeReaderEngine by lazy {
            // Kotlin's default lazy is synchronized, so threads racing on the first access all
            // receive the same object, and the constructor runs once.
            AdobeReaderEngine()
        }

        /**
         * Companion init code runs as part of the class's static initialization. A
         * ClassNotFoundException is logged and swallowed, so initializing AdobeReaderEngine itself
         * does not fail because of it.
         */
        init {
            // Touching the native interface makes a missing class show up at load time.
            try {
                AdobeNativeInterface.ADOBE_DIGITAL_EDITIONS_PATH
            } catch (e: ClassNotFoundException) {
                Log.e("AdobeReaderEngine", "Cannot find the class com.draverel.util.AdobeNativeInterface", e)
            }
        }

        /**
         * This is reached only through loadLibrary, which goes through runInExecutor, so the
         * library is loaded on the engine thread like every other native call.
         */
        private fun runLoadLibrary() = AdobeNativeInterface.loadLibrary()
        /**
         * The helpers in this companion receive the engine as a parameter because they write its
         * private fields from outside an instance context. The companion may access private
         * members of its class.
         */
        private fun runClosePdf(engine: AdobeReaderEngine): Int {
            Log.d("AdobeReaderEngine", " [READER]       [ENGINE]        [closePDF] ")
            CrashTracker.leaveBreadcrumb("RMSDK closePDF")
            // The uri is cleared before the native close runs, so getUri reports the cleared value
            // whatever closePDF returns. The native result is passed back unchanged.
            engine.uri = ""
            return AdobeNativeInterface.closePDF()
        }
        private fun runDoInitPlatform(engine: AdobeReaderEngine): Int {
            // Every call raises the count, even the calls that then skip native init.
            engine.refCount += 1
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [doInitPlatform] mRefCount = " + engine.refCount
            )
            // Only the call that lifts the count to 1 reaches native init. Example: a second call
            // makes the count 2, and because 2 > 1 it returns 0 without touching native code. A
            // failed executor call in doInitPlatform also yields 0.
            if (engine.refCount > 1) return 0
            return AdobeNativeInterface.doInitRmsdkPlatform()
        }

        private fun runCleanupRmsdkPlatform(engine: AdobeReaderEngine) {
            // Every call lowers the count, even when the native cleanup is then skipped.
            engine.refCount--
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [cleanupRmsdkPlatform] mRefCount = " + engine.refCount
            )
            // The uri reset and the native teardown happen only when this call brings the count to
            // exactly 0. Each doInitPlatform therefore needs one matching cleanup before the
            // platform is released.
            if (engine.refCount == 0) {
                engine.uri = ""
                AdobeNativeInterface.cleanupRmsdkPlatform()
            }
        }

        private fun runSetPassHash(username: String?, cc: String?): Int {
            // The username is written to the debug log and cc is not. Both values are forwarded to
            // native code unchanged.
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setPassHash] $username"
            )
            return AdobeNativeInterface.setPassHash(username, cc)
        }

        private fun runSetHash(hash: String?): Int {
            // The log line has no argument, so the hash value never appears in it.
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setHash] "
            )
            return AdobeNativeInterface.setHash(hash)
        }

        private fun runSetLicense(path: String?, mime: String?, license: String?): Int {
            // The log includes path and mime but not license. All three are forwarded in the same
            // order, and the native Int result is returned as is.
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setLicense] $path $mime"
            )
            return AdobeNativeInterface.setLicense(path, mime, license)
        }

        private fun runOpenPdf(uri: String?, engine: AdobeReaderEngine): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [openPDF] $uri"
            )
            // The breadcrumb is recorded before the native open, so it is already present if that
            // call ends the process.
            CrashTracker.leaveBreadcrumb("RMSDK openPDF")
            val r = AdobeNativeInterface.openPDF(uri)
            // Only a native return of 0 records the uri. Any other result leaves the previous
            // value in place, which may already be empty after closePDF or the last cleanup.
            if (r == 0) engine.uri = uri
            return r
        }

        private fun runGetNumPages(): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getNumPages] "
            )
            return AdobeNativeInterface.getNumPages()
        }

        private fun runCreateThumbnails(
            uri: String?,
            fname: String?,
            dirname: String?,
            w: Double,
            h: Double,
            startPage: Int,
            endPage: Int
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [createThumbnails]$uri"
            )
            // Every argument reaches native code in the order it was received. Width and height
            // travel as doubles, and the page range as two Ints.
            return AdobeNativeInterface.createThumbnails(uri, fname, dirname, w, h, startPage, endPage)
        }

        private fun runCreateThumbnailsWithRatio(
            scaleFactor: Double,
            uri: String?,
            fname: String?,
            dirname: String?,
            startPage: Int,
            endPage: Int
        ): Int {
            // The log shows only the scale factor, not the uri or the file names.
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [createThumbnailsWithRatio] $scaleFactor"
            )
            // The helper takes scaleFactor first, but the native call receives it fourth, after
            // dirname. The public createThumbnailsWithRatio reorders its arguments to fit this
            // helper.
            return AdobeNativeInterface.createThumbnailsWithRatio(uri, fname, dirname, scaleFactor, startPage, endPage)
        }

        private fun runDeletePosterImageFile(uri: String) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [deletePosterImageFile] $uri"
            )
            // Nothing is cached about poster images here. The call only logs and forwards the uri.
            AdobeNativeInterface.deletePosterImageFile(uri)
        }

        private fun runOpenEpib(epibPath: String?, uri: String?): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [openEpib]$epibPath"
            )
            // The helper takes epibPath first, but the native call receives uri first. The public
            // openEpib(uri, epibPath) swaps the two on the way in, so native code sees them in the
            // public order. Unlike runOpenPdf, this helper does not record a uri on the engine.
            return AdobeNativeInterface.openEpib(uri, epibPath)
        }

        private fun runDumpImageFile() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [dumpImageFile] "
            )
            // This takes no arguments and changes no field of the engine. It only logs and
            // forwards the call.
            AdobeNativeInterface.dumpImageFile()
        }

        private fun runDumpVideoFile() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [dumpVideoFile] "
            )
            // Like runDumpImageFile, this only logs and forwards the call, with no engine state
            // involved.
            AdobeNativeInterface.dumpVideoFile()
        }

        private fun runSetThumbnailInterface(thumbnailInterface: Progressable?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setThumbnailInterface] "
            )
            // The callback is forwarded as it was given, null included. The log line does not show
            // which object was passed.
            AdobeNativeInterface.setThumbnailInterface(thumbnailInterface)
        }

        private fun runSetVideoInterface(videoInterface: AdobeVideoInterface?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setVideoInterface] "
            )
            // The video callback is forwarded as it was given, null included, just like the
            // thumbnail and error callbacks.
            AdobeNativeInterface.setVideoInterface(videoInterface)
        }

        private fun runGetMetaData(metaQuery: String?): String? {
            // Unlike the other helpers, this one logs after the native call, so the log line
            // includes the returned value. getMetaData falls back to an empty string only when the
            // executor call throws, not when this value is null.
            val meta = AdobeNativeInterface.getMetaData(metaQuery)
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getMetaData] $metaQuery $meta"
            )
            return meta
        }

        private fun runHasCustomFont(): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [hasCustomFont]"
            )
            // The Boolean comes straight from native code. hasCustomFont uses false only when the
            // executor call throws.
            return AdobeNativeInterface.hasCustomFont()
        }

        private fun runSetViewportSize(w: Int, h: Int, engine: AdobeReaderEngine) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setViewportSize] $w $h"
            )
            // The breadcrumb is recorded before the fields and the native viewport change.
            CrashTracker.leaveBreadcrumb("RMSDK setViewportSize")
            // The size is stored before the native call, so runRenderToBitmap can compare later
            // bitmaps against it without asking native code.
            engine.viewportWidth = w
            engine.viewportHeight = h
            AdobeNativeInterface.setViewportSize(w, h)
        }

        private fun runSetIsInLandscape2P(is2pageModeOn: Boolean, isLandscape: Boolean, x: Int, y: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]        [ENGINE]        [setIsInLandscape2P]  is2pageModeOn = $is2pageModeOn, isLandscape = $isLandscape, x = $x, y = $y"
            )
            // All four values reach native code in the same order. x and y are logged by name with
            // them.
            AdobeNativeInterface.setIsInLandscape2P(is2pageModeOn, isLandscape, x, y)
        }

        private fun runCompareLocations(bmOne: String?, bmTwo: String?): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [compareLocations] "
            )
            // The ordering result is passed back unchanged. compareLocations turns a thrown
            // failure into 0, which cannot be told apart from a native result of 0.
            return AdobeNativeInterface.compareLocations(bmOne, bmTwo)
        }

        private fun runResetFindText() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [resetFindText] "
            )
            // This clears nothing on the Kotlin side. Search state lives only in native code here.
            AdobeNativeInterface.resetFindText()
        }

        private fun runResetLandscape2P() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [resetLandscape2P] "
            )
            // This resets only native state. No field of the engine tracks the two-page landscape
            // mode.
            AdobeNativeInterface.resetLandscape2P()
        }

        private fun runGetCurrentLocation(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getCurrentLocation] "
            )
            // Runs the native current-location query. getCurrentLocation turns a thrown failure
            // into an empty string.
            return AdobeNativeInterface.getCurrentLocation()
        }

        private fun runGetCurrentPagePosition(): Double {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getCurrentPagePosition] "
            )
            // The same native getter supplies the pageCache key inside cacheCurrentScreen and
            // getCurrentScreenLocation, although those call it directly instead of through this
            // helper.
            return AdobeNativeInterface.getCurrentPagePosition()
        }

        private fun runGetLinkCount(): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getLinkCount] "
            )
            // Supplies the link count. getLinkCount returns 0 when the executor call throws.
            return AdobeNativeInterface.getLinkCount()
        }

        private fun runSetLinkColor(color: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setLinkColor] " + Integer.toHexString(color)
            )
            AdobeNativeInterface.setLinkColor(color)
        }

        private fun runGetLinkUrlBoundingBox(url: String?): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getLinkURLBoundingBox] $url"
            )
            // The url is logged and forwarded. getLinkURLBoundingBox substitutes an empty array
            // only when the executor call throws.
            return AdobeNativeInterface.getLinkURLBoundingBox(url)
        }

        private fun runGetLinkBoundingBox(index: Int): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getLinkBoundingBox] "
            )
            // The index is forwarded unchanged. getLinkBoundingBox turns a thrown failure into an
            // empty array.
            return AdobeNativeInterface.getLinkBoundingBox(index)
        }

        private fun runGetLinkUrl(x: Int, y: Int): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getLinkURL] "
            )
            // The screen coordinates are forwarded as Ints, unlike most other hit tests here,
            // which take doubles.
            return AdobeNativeInterface.getLinkURL(x, y)
        }

        private fun runSelectLink(index: Int): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [selectLink] $index"
            )
            // The index is logged and forwarded unchanged. selectLink turns a thrown failure into
            // an empty string.
            return AdobeNativeInterface.selectLink(index)
        }

        private fun runSetFontColor(color: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setFontColor] " + Integer.toHexString(color)
            )
            // The color is logged in hex, in the same way as in runSetLinkColor.
            AdobeNativeInterface.setFontColor(color)
        }

        private fun runSetBackgroundColor(color: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setBackgroundColor] " + Integer.toHexString(color)
            )
            // The color is logged in hex, and no copy of it is kept on the engine.
            AdobeNativeInterface.setBackgroundColor(color)
        }

        private fun runSetLineHeight(lineHeight: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setLineHeight] $lineHeight"
            )
            // The line height is forwarded as a Double, and no copy of it is kept on the engine.
            AdobeNativeInterface.setLineHeight(lineHeight)
        }

        private fun runSetMonochrome(monochrome: Boolean) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setMonochrome]$monochrome"
            )
            // The monochrome flag is forwarded unchanged. No field of the engine keeps it.
            AdobeNativeInterface.setMonochrome(monochrome)
        }

        private fun runSetFontSize(size: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setFontSize] $size"
            )
            // The font size is forwarded as a Double, and no copy of it is kept on the engine.
            AdobeNativeInterface.setFontSize(size)
        }

        private fun runSetFontWeight(weight: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setFontWeight] $weight"
            )
            // This takes a numeric weight. runSetFontFamilyWithWeight takes its weight as a
            // String.
            AdobeNativeInterface.setFontWeight(weight)
        }

        private fun runSetJustified(alignment: String?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setJustified] $alignment"
            )
            // The alignment string is logged and forwarded unchanged.
            AdobeNativeInterface.setJustified(alignment)
        }

        private fun runSetUsePublisherSettings(on: Boolean) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setUsePublisherSettings] $on"
            )
            // The flag is forwarded unchanged. No field of the engine keeps it.
            AdobeNativeInterface.setUsePublisherSettings(on)
        }

        private fun runSetCustomStyleSheet(css: String?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setCustomStyleSheet] $css"
            )
            // The whole stylesheet text is written to the debug log before it is forwarded.
            AdobeNativeInterface.setCustomStyleSheet(css)
        }

        private fun runSetFontStyleSheet(defaultFontFamily: String?, engine: AdobeReaderEngine) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setFontStyleSheet] $defaultFontFamily"
            )
            // The family is stored even when it is null, and this replaces the fallback that
            // runSetFontFamilyWithWeight uses.
            engine.fontStyleSheet = defaultFontFamily
            AdobeNativeInterface.setFontStyleSheet(defaultFontFamily)
        }

        private fun runSetFontFamilyWithWeight(
            fontFamily: String?,
            fontWeight: String?,
            engine: AdobeReaderEngine
        ) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setFontFamilyWithWeight] $fontFamily $fontWeight"
            )
            // Only a non-null family updates the stored value, so passing null keeps the previous
            // family.
            fontFamily?.let { engine.fontStyleSheet = it }
            // A null family falls back to the stored one. Example: after
            // setFontStyleSheet("serif"), setFontFamilyWithWeight(null, "bold") sends "serif" and
            // "bold" to native code. If no family was ever set, the field's initial value is sent.
            AdobeNativeInterface.setFontFamilyWithWeight(
                fontFamily ?: engine.fontStyleSheet,
                fontWeight
            )
        }

        private fun runGoToPage(pagePosition: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [goToPage] $pagePosition"
            )
            // Moving the page does not touch pageCache. The cache changes only on the next render
            // or on a miss in getCurrentScreenLocation.
            AdobeNativeInterface.goToPage(pagePosition)
        }

        private fun runGoToLocation(bm: String?): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [goToLocation] $bm"
            )
            // The Boolean comes straight from native code. goToLocation turns a thrown failure
            // into false.
            return AdobeNativeInterface.goToLocation(bm)
        }

        private fun runGoToChapterIndex(idx: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [goToChapterIndex] $idx"
            )
            // Like goToPage, this leaves pageCache alone.
            AdobeNativeInterface.goToChapterIndex(idx)
        }

        private fun runNavNextSentence(currLoc: String?, loc: Array<String?>?): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [navNextSentence] $currLoc"
            )
            // Both the current location and the loc array are forwarded as they are.
            // navNextSentence returns an empty string only on a thrown failure.
            return AdobeNativeInterface.navNextSentence(currLoc, loc)
        }

        private fun runNavNextWord(currLoc: String?, loc: Array<String?>?): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [navNextWord] $currLoc"
            )
            // This follows the same pattern as runNavNextSentence, at word granularity.
            return AdobeNativeInterface.navNextWord(currLoc, loc)
        }

        private fun runNavPrevSentence(currLoc: String?, loc: Array<String?>?): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [navPrevSentence] $currLoc"
            )
            // This follows the same pattern as runNavNextSentence, in the backward direction.
            return AdobeNativeInterface.navPrevSentence(currLoc, loc)
        }

        private fun runNavPrevWord(currLoc: String?, loc: Array<String?>?): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [navPrevWord] $currLoc"
            )
            // This follows the same pattern as runNavPrevSentence, at word granularity.
            return AdobeNativeInterface.navPrevWord(currLoc, loc)
        }

        private fun runGetChapterList(): Array<String?>? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getChapterList()] "
            )
            // The native array is returned as is. getChapterList substitutes an empty array only
            // when the executor call throws.
            return AdobeNativeInterface.getChapterList()
        }

        private fun runGetChapterPagePositionFromIndex(idx: Int): Double {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getChapterPagePositionFromIndex] $idx"
            )
            // getChapterPagePositionFromIndex turns a thrown failure into Double.MIN_VALUE.
            return AdobeNativeInterface.getChapterPagePositionFromIndex(idx)
        }

        private fun runSetMaxChapterLevel(level: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setMaxChapterLevel] $level"
            )
            // The level is forwarded unchanged, and no copy of it is kept on the engine.
            AdobeNativeInterface.setMaxChapterLevel(level)
        }

        private fun runCancelMatchesForText() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [cancelMatchesForText] "
            )
            // This runs on the thread that calls cancelMatchesForText, because that public method
            // skips runInExecutor.
            AdobeNativeInterface.cancelMatchesForText()
        }

        private fun runCancelProcessing() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [cancelProcessing] "
            )
            // Unlike cancelMatchesForText, this goes through runInExecutor, so it starts only
            // after any native call already running on the engine thread has returned.
            AdobeNativeInterface.cancelProcessing()
        }

        private fun runGetMatchesForText(
            searchString: String?,
            startPos: String?,
            endPos: String?,
            batchSize: Int,
            contextSize: Int,
            findContext: Array<String?>?,
            findStart: Array<String?>?,
            findEnd: Array<String?>?,
            findPagePos: IntArray?
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getMatchesForText] "
            )
            // The search text, the range, the batch and context sizes and the four find* arrays
            // are forwarded in the order received. The Int result is returned unchanged.
            return AdobeNativeInterface.getMatchesForText(
                searchString,
                startPos,
                endPos,
                batchSize,
                contextSize,
                findContext,
                findStart,
                findEnd,
                findPagePos
            )
        }

        private fun runColorHighlightAt(start: String?, end: String?, color: Int): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [colorHighlightAt] $start $end $color"
            )
            // The color is logged in decimal here, not in hex as in the color setters.
            return AdobeNativeInterface.colorHighlightAt(start, end, color)
        }

        private fun runGetSentence(startLocation: String?, locations: Array<String?>?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getSentence] "
            )
            // This returns nothing. Whatever native code does with the locations array is the only
            // output.
            AdobeNativeInterface.getSentence(startLocation, locations)
        }

        private fun runGetText(startLocation: String?, endLocation: String?): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getText] $startLocation $endLocation"
            )
            // Both locations are logged. getText turns a thrown failure into an empty string.
            return AdobeNativeInterface.getText(startLocation, endLocation)
        }

        private fun runGetPagePosition(bm: String?): Double {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getPagePosition] $bm"
            )
            // Converts a location to a page position. getPagePosition turns a thrown failure into
            // Double.MIN_VALUE.
            return AdobeNativeInterface.getPagePosition(bm)
        }

        private fun runGetPageName(pageNum: Int): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getPageName] $pageNum"
            )
            // The page number is an Int here, while runGetPageLocation takes a Double position.
            return AdobeNativeInterface.getPageName(pageNum)
        }

        private fun runIsLocationExist(bm: String?): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [isLocationExist] $bm"
            )
            // The Boolean comes straight from native code. isLocationExist turns a thrown failure
            // into false.
            return AdobeNativeInterface.isLocationExist(bm)
        }

        private fun runGetPageLocation(pageNumber: Double): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getPageLocation] $pageNumber"
            )
            // The pageNumber Double is forwarded unchanged. getPageLocation turns a thrown failure
            // into an empty string.
            return AdobeNativeInterface.getPageLocation(pageNumber)
        }

        private fun runGetTextBoxes(startLocation: String?, endLocation: String?): Array<AdobeNativeInterface.TextBox>? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getTextBoxes] $startLocation $endLocation"
            )
            // getTextBoxes substitutes an empty TextBox array only when the executor call throws.
            // A successful call may still return null, because the return type allows it.
            return AdobeNativeInterface.getTextBoxes(startLocation, endLocation)
        }

        private fun runSetMargins(top: Double, right: Double, bottom: Double, left: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setMargins] $top $right $bottom $left"
            )
            // The margins are passed in top, right, bottom, left order, both here and to native
            // code.
            AdobeNativeInterface.setMargins(top, right, bottom, left)
        }

        private fun runSetEnforceOneColumn(forceOneColumn: Boolean) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setEnforceOneColumn]$forceOneColumn"
            )
            // The flag is forwarded unchanged. getNumColumns reads the native column count
            // separately.
            AdobeNativeInterface.setEnforceOneColumn(forceOneColumn)
        }

        private fun runSetScale(scale: Double, width: Double, height: Double) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setScale]   [scale] $scale [width] $width [height] $height"
            )
            // The scale and the width and height travel together in one native call.
            AdobeNativeInterface.setScale(scale, width, height)
        }

        private fun runSetErrorInterface(errorInterface: AdobeCallbacks?) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [setErrorInterface]"
            )
            // The error callback is forwarded as it was given, null included.
            AdobeNativeInterface.setErrorInterface(errorInterface)
        }

        private fun runActivateAdobeId(adobeId: String?, passwd: String?): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [activateAdobeId]$adobeId"
            )
            // The id is logged and the password is not. Both are forwarded unchanged.
            return AdobeNativeInterface.activateAdobeId(adobeId, passwd)
        }

        private fun runFulfillContent(adobeUserName: String?, acsmFilePath: String?): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [fulfillContent]$adobeUserName, $acsmFilePath"
            )
            // Both the user name and the file path are written to the debug log.
            return AdobeNativeInterface.fulfillContent(adobeUserName, acsmFilePath)
        }

        private fun runGetActiveAdobeUsers(
            adobeUserNames: Array<String?>?,
            adobeUserIds: Array<String?>?
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [getActiveAdobeUsers]"
            )
            // The two arrays are forwarded unchanged, and the Int result comes from native code.
            // getActiveAdobeUsers turns a thrown failure into 0.
            return AdobeNativeInterface.getActiveAdobeUsers(adobeUserNames, adobeUserIds)
        }

        private fun runUpdateLoan(adobeUserName: String?, operator: String?, resource: String?): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [updateLoan]"
            )
            // None of the three arguments appears in the log line.
            return AdobeNativeInterface.updateLoan(adobeUserName, operator, resource)
        }

        private fun runSetIsNewspaper(isNewspaper: Boolean) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [setIsNewspaper] $isNewspaper"
            )
            // The flag is forwarded unchanged, and no field of the engine keeps it.
            AdobeNativeInterface.setIsNewspaper(isNewspaper)
        }

        private fun runGetIsInLandscape2P(): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getIsInLandscape2P] "
            )
            // The Boolean comes straight from native code. getIsInLandscape2P turns a thrown
            // failure into false.
            return AdobeNativeInterface.getIsInLandscape2P()
        }

        private fun runSetDpi(dpi: Int) {
            // This log line uses a short message instead of the bracketed prefix the other helpers
            // use.
            Log.d("AdobeReaderEngine", "setDPI: $dpi")
            AdobeNativeInterface.setDPI(dpi)
        }

        private fun runRenderAreaToBitmap(
            x: Int,
            y: Int,
            w: Int,
            h: Int,
            engine: AdobeReaderEngine,
            bitmap: Bitmap,
            bitmapRef: BitmapReference
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [renderAreaToBitmap]  $x $y $w $h"
            )
            // The current position, start and end are cached before drawing, so the entry reflects
            // the screen as it stands when this render begins.
            engine.cacheCurrentScreen()
            // The Bitmap passed here was acquired on the caller's thread by renderAreaToBitmap and
            // is still held.
            val retval = AdobeNativeInterface.renderAreaToBitmap(x, y, w, h, bitmap)
            // The release comes after the native call returns, so the Bitmap stays acquired for
            // the whole draw. Its label matches the one given to acquireBitmap.
            bitmapRef.release("AdobeReaderEngine.renderAreaToBitmap")
            return retval
        }

        private fun runRenderAreaToBitmapWithOffset(
            x: Int,
            y: Int,
            w: Int,
            h: Int,
            offset: Int,
            engine: AdobeReaderEngine,
            bitmap: Bitmap,
            bitmapRef: BitmapReference
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [renderAreaToBitmapWithOffset]  $x $y $w $h $offset"
            )
            // As in runRenderAreaToBitmap, the screen range is cached before the native draw.
            engine.cacheCurrentScreen()
            val retval = AdobeNativeInterface.renderAreaToBitmapWithOffset(
                x, y, w, h, bitmap, offset
            )
            // The release happens on the engine thread after the offset render returns, and it
            // carries the same label that renderAreaToBitmapWithOffset used to acquire.
            bitmapRef.release("AdobeReaderEngine.renderAreaToBitmapWithOffset")
            return retval
        }

        private fun runRenderToBitmap(bitmap: Bitmap, engine: AdobeReaderEngine, bitmapRef: BitmapReference) {
            val width = bitmap.width
            val height = bitmap.height
            val viewportWidth = engine.viewportWidth
            val viewportHeight = engine.viewportHeight
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [renderToBitmap] $bitmap size=($width, $height), viewport=($viewportWidth, $viewportHeight)"
            )

            // If the bitmap size differs from the stored viewport, the viewport is resized before
            // drawing. Example: with a stored viewport of 600x800 and a bitmap of 1200x800, both
            // fields become 1200x800 and native setViewportSize(1200, 800) runs first.
            if (bitmap.width != engine.viewportWidth || bitmap.height != engine.viewportHeight) {
                engine.viewportWidth = bitmap.width
                engine.viewportHeight = bitmap.height
                AdobeNativeInterface.setViewportSize(
                    bitmap.width,
                    bitmap.height
                )
            }
            // The cache entry is taken after any resize, so it reflects the layout this render
            // uses.
            engine.cacheCurrentScreen()
            AdobeNativeInterface.renderToBitmap(bitmap)
            // The reference is released only after the native draw has finished with the bitmap.
            bitmapRef.release("AdobeReaderEngine.renderToBitmap")
        }

        private fun runGetNaturalSize(): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getNaturalSize] "
            )
            // getNaturalSize substitutes an empty array only when the executor call throws.
            return AdobeNativeInterface.getNaturalSize()
        }

        private fun runGetCursorType(): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getCursorType] "
            )
            // The Int comes straight from native code. getCursorType turns a thrown failure into
            // 0.
            return AdobeNativeInterface.getCursorType()
        }

        private fun runGetBoundingBoxes(start: String?, end: String?): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getBoundingBoxes]  [start] $start [end] $end"
            )
            // If either location is null, this returns null without calling native code.
            // getBoundingBoxes then passes that null on, because its empty-array default applies
            // only to a thrown failure.
            return if (start != null && end != null) {
                AdobeNativeInterface.getBoundingBoxes(start, end)
            } else {
                null
            }
        }

        private fun runRemoveHighlight(index: Int) {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [removeHighlight] $index"
            )
            // The index is forwarded unchanged. No Kotlin-side list of highlights is kept.
            AdobeNativeInterface.removeHighlight(index)
        }

        private fun runRemoveResetHighlight() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [removeResetHighlight] "
            )
            // This resets highlights only in native code.
            AdobeNativeInterface.removeResetHighlight()
        }

        private fun runGetHighlightIndexAt(x: Double, y: Double): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getHighlightIndexAt] "
            )
            // getHighlightIndexAt turns a thrown failure into 0, which cannot be told apart from a
            // native result of 0.
            return AdobeNativeInterface.getHighlightIndexAt(x, y)
        }

        private fun runHighlightSelection(
            startLocation: String?,
            endLocation: String?,
            color: Int
        ): Int {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [highlightSelection] $startLocation $endLocation color $color"
            )
            // The color is logged in decimal, and the Int result is returned unchanged.
            return AdobeNativeInterface.highlightSelection(startLocation, endLocation, color)
        }

        private fun runGetBeginning(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getBeginning] "
            )
            // getBeginning turns a thrown failure into an empty string.
            return AdobeNativeInterface.getBeginning()
        }

        private fun runGetScreenStart(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getScreenStart] "
            )
            // This is the same native getter that cacheCurrentScreen calls directly for a
            // ScreenRange start.
            return AdobeNativeInterface.getScreenStart()
        }

        private fun runGetScreenEnd(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getScreenEnd] "
            )
            // This is the same native getter that cacheCurrentScreen calls directly for a
            // ScreenRange end.
            return AdobeNativeInterface.getScreenEnd()
        }

        private fun runGetPreviousPage(): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getPreviousPage] "
            )
            // The Boolean comes from native code. Turning the page does not refresh pageCache
            // until the next render.
            return AdobeNativeInterface.getPreviousPage()
        }

        private fun runGetNextPage(): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getNextPage] "
            )
            // This mirrors runGetPreviousPage. The cache is refreshed only by the next render or
            // by a lookup miss.
            return AdobeNativeInterface.getNextPage()
        }

        private fun runHighlightSelections(
            startLocation: Array<String?>?,
            endLocation: Array<String?>?,
            color: IntArray?,
            indices: IntArray?
        ): Boolean {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [highlightSelections] "
            )
            // The four arrays are forwarded unchanged. highlightSelections turns a thrown failure
            // into false.
            return AdobeNativeInterface.highlightSelections(startLocation, endLocation, color, indices)
        }

        private fun runGetSelectionLocation(x: Double, y: Double): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getSelectionLocation] $x $y"
            )
            // Maps a screen point to a location. getSelectionLocation turns a thrown failure into
            // an empty string.
            return AdobeNativeInterface.getSelectionLocation(x, y)
        }

        private fun runGetWordBoundingBox(x: Double, y: Double): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getWordBoundingBox] $x $y"
            )
            // getWordBoundingBox substitutes an empty array only when the executor call throws.
            return AdobeNativeInterface.getWordBoundingBox(x, y)
        }

        private fun runGetLineBoundingBox(x1: Double, y1: Double, x2: Double, y2: Double): DoubleArray? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getLineBoundingBox] "
            )
            // The four coordinates are forwarded in order, but unlike the word lookup they are not
            // logged.
            return AdobeNativeInterface.getLineBoundingBox(x1, y1, x2, y2)
        }

        private fun runGetDRMErrorMessage(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [getDRMErrorMessage]"
            )
            // getDRMErrorMessage turns a thrown failure into an empty string.
            return AdobeNativeInterface.getDRMErrorMessage()
        }

        private fun runGetDocumentErrorMessage(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [getDocumentErrorMessage]"
            )
            // getDocumentErrorMessage turns a thrown failure into an empty string.
            return AdobeNativeInterface.getDocumentErrorMessage()
        }

        private fun runGetDeviceFingerprint(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [getDeviceFingerprint]"
            )
            // The fingerprint is returned without being logged.
            return AdobeNativeInterface.getDeviceFingerprint()
        }

        private fun runGetHash(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getHash] "
            )
            // The hash is returned without being logged, in the same way that runSetHash keeps it
            // out of its log line.
            return AdobeNativeInterface.getHash()
        }

        private fun runGetHighlightedWord(): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getHighlightedWord] "
            )
            return AdobeNativeInterface.getHighlightedWord()
        }

        private fun runGetUri(engine: AdobeReaderEngine): String? {
            Log.d(
                "AdobeReaderEngine",
                " [READER]       [ENGINE]        [getUri] " + engine.uri
            )
            // This reads the field only and makes no native call. It goes through the executor, so
            // the read happens on the thread that writes uri, after any open or close that
            // finished before it.
            return engine.uri
        }

        private fun runNookQaCrashTest() {
            Log.d(
                "AdobeReaderEngine",
                " [READER]     [ENGINE]        [nookQACrashTest]"
            )
            // The call is only logged and forwarded. The engine keeps no state about it.
            AdobeNativeInterface.nookQACrashTest()
        }
    }

    // Runs the block on the engine thread; on failure the default value is returned.
    private fun <T> runInExecutor(defaultValue: T, block: () -> T): T {
        // StrictMode.noteSlowCall reports this call as slow when slow-call detection is enabled on
        // the calling thread, such as the main thread.
        StrictMode.noteSlowCall("AdobeReaderEngine")
        // A call made from the engine thread itself runs inline. Dispatching it to the
        // single-thread executor and blocking would wait forever, because the only thread that
        // could run it is the one waiting. The check compares names, so any thread named
        // AdobeReaderEngine takes this path.
        if (Thread.currentThread().name == "AdobeReaderEngine") {
            // On this inline path, exceptions are not caught and defaultValue is not used, so a
            // failure reaches the caller.
            return block.invoke()
        } else return try {
            // runBlocking parks the caller until the block finishes on the engine thread. Calls
            // from several threads queue on that one thread, so native calls made through here
            // never overlap.
            runBlocking(scope.coroutineContext) { block.invoke() }
        } catch (e: Exception) {
            // Only the exception's toString is logged, not its stack trace.
            Log.d("AdobeReaderEngine", "runInExecutor: $e")
            // Any Exception yields defaultValue, whether it comes from the block or from
            // runBlocking, an interrupted waiting thread included. Errors are not caught.
            defaultValue
        }
    }

    override fun getTextBoxes(startLocation: String?, endLocation: String?): Array<AdobeNativeInterface.TextBox>? {
        // An empty TextBox array is returned only when the executor call throws. A null from
        // native code passes through.
        return runInExecutor(emptyArray<AdobeNativeInterface.TextBox>()) { runGetTextBoxes(startLocation, endLocation) }
    }
    override fun setIsNewspaper(isNewspaper: Boolean) {
        // Unit is the fallback for setters, so a failure is only logged and the caller sees
        // nothing.
        runInExecutor(Unit) { runSetIsNewspaper(isNewspaper) }
    }

    override fun getMetaData(metaQuery: String?): String? {
        // A failure yields an empty string, while a successful call may still yield null, because
        // the helper's return type allows it.
        return runInExecutor("") { runGetMetaData(metaQuery) }
    }

    override fun getHighlightIndexAt(x: Double, y: Double): Int {
        // A failure yields 0, the same value a native hit at index 0 would give.
        return runInExecutor(0) { runGetHighlightIndexAt(x, y) }
    }

    override fun setFontStyleSheet(defaultFontFamily: String?) {
        // The engine is passed in so the helper can update fontStyleSheet on the engine thread.
        runInExecutor(Unit) { runSetFontStyleSheet(defaultFontFamily, this@AdobeReaderEngine) }
    }

    override fun getDocumentErrorMessage(): String? {
        // A thrown failure yields an empty string rather than null.
        return runInExecutor("") { runGetDocumentErrorMessage() }
    }

    override fun getPageLocation(pageNumber: Double): String? {
        // A thrown failure yields an empty string, which callers see as a location.
        return runInExecutor("") { runGetPageLocation(pageNumber) }
    }

    override fun closePDF(): Int {
        // A thrown failure returns 0 without guaranteeing that uri was cleared, because the helper
        // clears it only once it is running.
        return runInExecutor(0) { runClosePdf(this@AdobeReaderEngine) }
    }

    override fun fulfillContent(adobeUserName: String?, acsmFilePath: String?): Boolean {
        // A thrown failure yields false, the same as a native false.
        return runInExecutor(false) { runFulfillContent(adobeUserName, acsmFilePath) }
    }

    override fun getMatchesForText(
        searchString: String?,
        startPos: String?,
        endPos: String?,
        batchSize: Int,
        contextSize: Int,
        findContext: Array<String?>?,
        findStart: Array<String?>?,
        findEnd: Array<String?>?,
        findPagePos: IntArray?
    ): Int {
        // While this runs it occupies the single engine thread. Other calls, cancelProcessing
        // included, wait behind it, but cancelMatchesForText does not, because it bypasses the
        // executor.
        return runInExecutor(0) {
            runGetMatchesForText(
                searchString,
                startPos,
                endPos,
                batchSize,
                contextSize,
                findContext,
                findStart,
                findEnd,
                findPagePos
            )
        }
    }

    override fun getLinkCount(): Int {
        // A thrown failure yields a count of 0.
        return runInExecutor(0) { runGetLinkCount() }
    }

    override fun getSelectionLocation(x: Double, y: Double): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetSelectionLocation(x, y) }
    }

    override fun doInitPlatform(): Int {
        // A thrown failure also returns 0, the same value that a nested init, skipped by the
        // reference count, returns.
        return runInExecutor(0) { runDoInitPlatform(this@AdobeReaderEngine) }
    }

    override fun getLinkURL(x: Int, y: Int): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetLinkUrl(x, y) }
    }

    override fun dumpImageFile() {
        runInExecutor(Unit) { runDumpImageFile() }
    }

    override fun setLineHeight(lineHeight: Double) {
        runInExecutor(Unit) { runSetLineHeight(lineHeight) }
    }

    override fun setFontColor(color: Int) {
        runInExecutor(Unit) { runSetFontColor(color) }
    }

    override fun setScale(scale: Double, width: Double, height: Double) {
        runInExecutor(Unit) { runSetScale(scale, width, height) }
    }

    override fun getDRMErrorMessage(): String? {
        return runInExecutor("") { runGetDRMErrorMessage() }
    }

    override fun resetFindText() {
        runInExecutor(Unit) { runResetFindText() }
    }

    override fun getText(startLocation: String?, endLocation: String?): String? {
        return runInExecutor("") { runGetText(startLocation, endLocation) }
    }

    override fun goToChapterIndex(idx: Int) {
        runInExecutor(Unit) { runGoToChapterIndex(idx) }
    }

    override fun goToLocation(bm: String?): Boolean {
        return runInExecutor(false) { runGoToLocation(bm) }
    }

    override fun cancelProcessing() {
        runInExecutor(Unit) { runCancelProcessing() }
    }

    override fun setHash(hash: String?): Int {
        return runInExecutor(0) { runSetHash(hash) }
    }

    override fun setMonochrome(monochrome: Boolean) {
        runInExecutor(Unit) { runSetMonochrome(monochrome) }
    }

    override fun setLinkColor(color: Int) {
        runInExecutor(Unit) { runSetLinkColor(color) }
    }

    override fun setViewportSize(w: Int, h: Int) {
        // The size is stored and forwarded on the engine thread, so it is ordered with renders
        // from any caller.
        runInExecutor(Unit) { runSetViewportSize(w, h, this@AdobeReaderEngine) }
    }

    override fun selectLink(index: Int): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runSelectLink(index) }
    }

    override fun setMargins(top: Double, right: Double, bottom: Double, left: Double) {
        runInExecutor(Unit) { runSetMargins(top, right, bottom, left) }
    }

    override fun getPagePosition(bm: String?): Double {
        // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number,
        // so a failure yields a position just above zero.
        return runInExecutor(Double.MIN_VALUE) { runGetPagePosition(bm) }
    }

    override fun getScreenStart(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetScreenStart() }
    }

    override fun activateAdobeId(adobeId: String?, passwd: String?): Boolean {
        return runInExecutor(false) { runActivateAdobeId(adobeId, passwd) }
    }

    override fun getLineBoundingBox(x1: Double, y1: Double, x2: Double, y21: Double): DoubleArray? {
        // y21 is passed as the fourth coordinate. A thrown failure yields an empty array.
        return runInExecutor(DoubleArray(0)) { runGetLineBoundingBox(x1, y1, x2, y21) }
    }

    override fun getDeviceFingerprint(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetDeviceFingerprint() }
    }

    override fun getCursorType(): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runGetCursorType() }
    }

    override fun setDPI(dpi: Int) {
        runInExecutor(Unit) { runSetDpi(dpi) }
    }

    override fun setCustomStyleSheet(css: String?) {
        runInExecutor(Unit) { runSetCustomStyleSheet(css) }
    }

    override fun getHighlightedWord(): String? {
        return runInExecutor("") { runGetHighlightedWord() }
    }

    override fun navNextWord(currLoc: String?, loc: Array<String?>?): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runNavNextWord(currLoc, loc) }
    }

    override fun getLinkBoundingBox(index: Int): DoubleArray? {
        // A thrown failure yields an empty array.
        return runInExecutor(DoubleArray(0)) { runGetLinkBoundingBox(index) }
    }

    override fun openEpib(uri: String?, epibPath: String?): Int {
        // The arguments are swapped here to match runOpenEpib, which swaps them back for native
        // code. Example: openEpib("u", "p") reaches native openEpib as ("u", "p").
        return runInExecutor(0) { runOpenEpib(epibPath, uri) }
    }

    override fun compareLocations(bmOne: String?, bmTwo: String?): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runCompareLocations(bmOne, bmTwo) }
    }

    override fun getActiveAdobeUsers(adobeUserNames: Array<String?>?, adobeUserIds: Array<String?>?): Int {
        // A thrown failure yields 0 users.
        return runInExecutor(0) { runGetActiveAdobeUsers(adobeUserNames, adobeUserIds) }
    }

    override fun setErrorInterface(errorInterface: AdobeCallbacks?) {
        runInExecutor(Unit) { runSetErrorInterface(errorInterface) }
    }

    override fun getNaturalSize(): DoubleArray? {
        // A thrown failure yields an empty array.
        return runInExecutor(DoubleArray(0)) { runGetNaturalSize() }
    }

    override fun getSentence(startLocation: String?, locations: Array<String?>?) {
        runInExecutor(Unit) { runGetSentence(startLocation, locations) }
    }
    override fun dumpVideoFile() {
        runInExecutor(Unit) { runDumpVideoFile() }
    }

    override fun deleteImageFile(path: String) {
        // This calls native code directly inside the block, with no run* helper and no log line.
        runInExecutor(Unit) { AdobeNativeInterface.deleteImageFile(path) }
    }

    override fun deleteVideoFile(path: String) {
        // Like deleteImageFile, this calls native code directly inside the executor block.
        runInExecutor(Unit) { AdobeNativeInterface.deleteVideoFile(path) }
    }

    override fun renderPageToBuffer(buffer: ByteArray, width: Int, height: Int): Int {
        // The buffer and the dimensions go straight to native code on the engine thread. A thrown
        // failure yields 0, and pageCache is not updated.
        return runInExecutor(0) { AdobeNativeInterface.renderPageToBuffer(buffer, width, height) }
    }

    override fun setIsInLandscape2P(is2pageModeOn: Boolean, isLandscape: Boolean, x: Int, y: Int) {
        runInExecutor(Unit) { runSetIsInLandscape2P(is2pageModeOn, isLandscape, x, y) }
    }

    override fun cleanupRmsdkPlatform() {
        // The engine is passed in so the helper can change refCount and uri on the engine thread.
        runInExecutor(Unit) { runCleanupRmsdkPlatform(this@AdobeReaderEngine) }
    }

    override fun getWordBoundingBox(x: Double, y: Double): DoubleArray? {
        // A thrown failure yields an empty array.
        return runInExecutor(DoubleArray(0)) { runGetWordBoundingBox(x, y) }
    }

    override fun setFontFamilyWithWeight(fontFamily: String?, fontWeight: String?) {
        // The engine is passed in so the helper can read and update the stored font family.
        runInExecutor(Unit) { runSetFontFamilyWithWeight(fontFamily, fontWeight, this@AdobeReaderEngine) }
    }

    override fun getChapterList(): Array<String?>? {
        // A thrown failure yields an empty array.
        return runInExecutor(emptyArray<String?>()) { runGetChapterList() }
    }

    override fun setBackgroundColor(color: Int) {
        runInExecutor(Unit) { runSetBackgroundColor(color) }
    }

    override fun navPrevSentence(currLoc: String?, loc: Array<String?>?): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runNavPrevSentence(currLoc, loc) }
    }

    override fun getDRMFilePath(): String? {
        // This runs on the calling thread, not the engine thread, so it can run at the same time
        // as an executor call.
        Log.d("AdobeReaderEngine", " [READER]     [ENGINE]        [getDRMFilePath]")
        var drmFilePath = AdobeNativeInterface.getDRMFilePath()
        try {
            // URLDecoder turns %XX escapes into UTF-8 characters and '+' into a space. Example:
            // a%20b+c becomes "a b c". A malformed escape such as a lone % throws
            // IllegalArgumentException, which is not caught here.
            drmFilePath = URLDecoder.decode(drmFilePath, "UTF-8")
        } catch (ignored: UnsupportedEncodingException) {}
        // UTF-8 is a charset every Java platform must support, so the ignored exception is not
        // raised, and the decoded path is returned.
        return drmFilePath
    }

    override fun createThumbnails(
        uri: String?,
        fname: String?,
        dirname: String?,
        w: Double,
        h: Double,
        startPage: Int,
        endPage: Int
    ): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runCreateThumbnails(uri, fname, dirname, w, h, startPage, endPage) }
    }

    override fun getNumPages(): Int {
        // A thrown failure yields 0 pages.
        return runInExecutor(0) { runGetNumPages() }
    }

    override fun getCurrentPagePosition(): Double {
        // As in getPagePosition, a failure yields the tiny positive Double.MIN_VALUE.
        return runInExecutor(Double.MIN_VALUE) { runGetCurrentPagePosition() }
    }

    override fun updateLoan(adobeUserName: String?, operator: String?, resource: String?): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runUpdateLoan(adobeUserName, operator, resource) }
    }

    override fun getCurrentLocation(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetCurrentLocation() }
    }

    /**
     * This has no override modifier, so it belongs only to this class and not to NativeReaderApi.
     */
    fun nookQaCrashTest() {
        return runInExecutor(Unit) { runNookQaCrashTest() }
    }

    override fun getUri(): String? {
        // A thrown failure yields an empty string, the same value a cleared uri has.
        return runInExecutor("") { runGetUri(this@AdobeReaderEngine) }
    }

    override fun getPageName(pageNum: Int): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetPageName(pageNum) }
    }

    override fun navPrevWord(currLoc: String?, loc: Array<String?>?): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runNavPrevWord(currLoc, loc) }
    }

    override fun highlightSelection(startLocation: String?, endLocation: String?, color: Int): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runHighlightSelection(startLocation, endLocation, color) }
    }

    override fun cancelMatchesForText() {
        // This bypasses runInExecutor, so the call is not queued behind a getMatchesForText that
        // holds the engine thread.
        runCancelMatchesForText()
    }

    override fun removeResetHighlight() {
        // Like the other setters, a failure is only logged.
        runInExecutor(Unit) { runRemoveResetHighlight() }
    }

    override fun resetLandscape2P() {
        runInExecutor(Unit) { runResetLandscape2P() }
    }

    override fun highlightSelections(
        startLocation: Array<String?>?,
        endLocation: Array<String?>?,
        color: IntArray?,
        indices: IntArray?
    ): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runHighlightSelections(startLocation, endLocation, color, indices) }
    }

    override fun getBeginning(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetBeginning() }
    }

    override fun hasCustomFont(): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runHasCustomFont() }
    }

    override fun getHash(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetHash() }
    }

    override fun isLocationExist(bm: String?): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runIsLocationExist(bm) }
    }

    override fun renderAreaToBitmapWithOffset(x: Int, y: Int, w: Int, h: Int, bitmapRef: BitmapReference?, offset: Int): Int {
        // acquireBitmap runs on the caller's thread. A null reference or a null bitmap returns 0
        // without using the engine, and the matching release happens inside the helper on the
        // engine thread.
        return bitmapRef?.acquireBitmap("AdobeReaderEngine.renderAreaToBitmapWithOffset")?.let {
            runInExecutor(0) { runRenderAreaToBitmapWithOffset(x, y, w, h, offset, this@AdobeReaderEngine, it, bitmapRef) }
        } ?: 0
    }

    override fun removeHighlight(index: Int) {
        // A thrown failure is only logged.
        runInExecutor(Unit) { runRemoveHighlight(index) }
    }

    override fun deletePosterImageFile(uri: String) {
        // A thrown failure is only logged.
        runInExecutor(Unit) { runDeletePosterImageFile(uri) }
    }

    /**
     * This calls native code directly, so it must run on the engine thread, and the three render
     * helpers call it there. Putting a position that is already cached replaces its range and
     * marks it most recently used.
     */
    private fun cacheCurrentScreen() {
        pageCache.put(
            AdobeNativeInterface.getCurrentPagePosition(),
            ScreenRange(AdobeNativeInterface.getScreenStart(), AdobeNativeInterface.getScreenEnd())
        )
    }

    /**
     * This can be called from any thread. The position, start and end are read together in one
     * executor call, and a cache miss stores the freshly read range under that position. On a
     * failure, null is returned.
     */
    fun getCurrentScreenLocation(): ScreenRange? =
        try {
            // On failure the whole block yields null, so nothing is cached.
            runInExecutor<ScreenRange?>(null) {
                // This reads the position on the engine thread in the same block as the lookup, so
                // the key matches the state that the start and end below are read from.
                val currentPagePosition = AdobeNativeInterface.getCurrentPagePosition()
                // A hit returns the range captured when that position was last rendered or looked
                // up. Only a miss queries native start and end and stores them.
                pageCache[currentPagePosition] ?:
                run { ScreenRange(AdobeNativeInterface.getScreenStart(), AdobeNativeInterface.getScreenEnd()).also { pageCache.put(currentPagePosition, it) }}
            }
        } catch (e: Exception) {
            // The outer catch covers the inline engine-thread path of runInExecutor, where the
            // block's exceptions are not caught.
            Log.d("AdobeReaderEngine", "getCurrentScreenLocation(): $e")
            null
        }

    override fun colorHighlightAt(start: String?, end: String?, color: Int): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runColorHighlightAt(start, end, color) }
    }

    override fun setPassHash(username: String?, cc: String?): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runSetPassHash(username, cc) }
    }

    override fun goToPage(pagePosition: Double) {
        // A thrown failure is only logged, and pageCache stays as it was.
        runInExecutor(Unit) { runGoToPage(pagePosition) }
    }

    override fun renderToBitmap(bitmapRef: BitmapReference?) {
        // A null reference or a null bitmap skips the render entirely. Otherwise the acquired
        // Bitmap is handed to the engine thread, which releases it after drawing.
        bitmapRef?.acquireBitmap("AdobeReaderEngine.renderToBitmap")?.let { bitmap ->
            runInExecutor(Unit) { runRenderToBitmap(bitmap, this@AdobeReaderEngine, bitmapRef) }
        }
    }

    override fun setJustified(alignment: String?) {
        runInExecutor(Unit) { runSetJustified(alignment) }
    }

    override fun getPreviousPage(): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runGetPreviousPage() }
    }

    override fun setFontSize(size: Double) {
        runInExecutor(Unit) { runSetFontSize(size) }
    }

    override fun setFontWeight(weight: Double) {
        runInExecutor(Unit) { runSetFontWeight(weight) }
    }

    override fun loadLibrary() {
        // The native library is loaded through the executor, so it is loaded on the engine thread
        // like every other call.
        runInExecutor(Unit) { runLoadLibrary() }
    }

    override fun getLinkURLBoundingBox(url: String?): DoubleArray? {
        // A thrown failure yields an empty array.
        return runInExecutor(DoubleArray(0)) { runGetLinkUrlBoundingBox(url) }
    }

    override fun getBoundingBoxes(start: String?, end: String?): DoubleArray? {
        // A null start or end makes the helper return null, and this method passes it on. The
        // empty array is used only on a thrown failure.
        return runInExecutor(DoubleArray(0)) { runGetBoundingBoxes(start, end) }
    }

    override fun createThumbnailsWithRatio(
        uri: String?,
        fname: String?,
        dirname: String?,
        scaleFactor: Double,
        startPage: Int,
        endPage: Int
    ): Int {
        // The public argument order is mapped to the helper's, which puts scaleFactor first.
        return runInExecutor(0) { runCreateThumbnailsWithRatio(scaleFactor, uri, fname, dirname, startPage, endPage) }
    }

    override fun setUsePublisherSettings(on: Boolean) {
        runInExecutor(Unit) { runSetUsePublisherSettings(on) }
    }
    override fun getScreenEnd(): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runGetScreenEnd() }
    }

    override fun navNextSentence(currLoc: String?, loc: Array<String?>?): String? {
        // A thrown failure yields an empty string.
        return runInExecutor("") { runNavNextSentence(currLoc, loc) }
    }

    override fun getNextPage(): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runGetNextPage() }
    }

    override fun setMaxChapterLevel(level: Int) {
        runInExecutor(Unit) { runSetMaxChapterLevel(level) }
    }

    override fun setLicense(path: String?, mime: String?, license: String?): Int {
        // A thrown failure yields 0.
        return runInExecutor(0) { runSetLicense(path, mime, license) }
    }

    override fun setThumbnailInterface(thumbnailInterface: Progressable?) {
        runInExecutor(Unit) { runSetThumbnailInterface(thumbnailInterface) }
    }
    override fun getIsInLandscape2P(): Boolean {
        // A thrown failure yields false.
        return runInExecutor(false) { runGetIsInLandscape2P() }
    }

    override fun getNumColumns(): Int {
        // This calls native code directly in the block. A thrown failure yields 1 column rather
        // than 0.
        return runInExecutor(1) { AdobeNativeInterface.getNumColumns() }
    }

    override fun openPDF(uri: String?): Int {
        // The engine is passed in so the helper can record uri when the native open returns 0.
        return runInExecutor(0) { runOpenPdf(uri, this@AdobeReaderEngine) }
    }

    override fun getChapterPagePositionFromIndex(idx: Int): Double {
        // As in getPagePosition, a failure yields the tiny positive Double.MIN_VALUE.
        return runInExecutor(Double.MIN_VALUE) { runGetChapterPagePositionFromIndex(idx) }
    }

    override fun setVideoInterface(videoInterface: AdobeVideoInterface?) {
        runInExecutor(Unit) { runSetVideoInterface(videoInterface) }
    }

    override fun setEnforceOneColumn(forceOneColumn: Boolean) {
        // A thrown failure is only logged.
        runInExecutor(Unit) { runSetEnforceOneColumn(forceOneColumn) }
    }

    override fun renderAreaToBitmap(x: Int, y: Int, w: Int, h: Int, bitmapRef: BitmapReference?): Int {
        // A null reference or a null bitmap returns 0 without dispatching. Otherwise the helper
        // caches the screen range, renders and releases the reference on the engine thread.
        return bitmapRef?.acquireBitmap("AdobeReaderEngine.renderAreaToBitmap")?.let { bitmap ->
            runInExecutor(0) { runRenderAreaToBitmap(x, y, w, h, this@AdobeReaderEngine, bitmap, bitmapRef) }
        } ?: 0
    }

    /**
     * Gives the executor's thread the exact name that runInExecutor compares against. If the two
     * names ever differ, engine-thread calls would go back into runBlocking on a busy single
     * thread and never finish.
     */
    private class EngineThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread =
            Thread(r, "AdobeReaderEngine")
    }

    /**
     * Holds start and end locations read from native code at one moment. Either may be null, since
     * the native results are stored as they come.
     */
    class ScreenRange(val start: String?, val end: String?)
}
