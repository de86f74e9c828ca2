/*
 * Runs reader commands that arrive as integer-coded messages on the looper given at construction.
 * handleMessage sends each what code to a navigation, display-setting or page-state routine. Those
 * routines drive the shared static reader engine, or the DRP engine for DRP books, through
 * ReaderActivity and then reset the navigation manager's page cache so the pages are drawn again.
 * Setting changes first capture a location, apply the new value, often reopen the book, and then
 * return to that location through goToPageFromLocation. That method also saves book settings
 * locally when its action is 3. showDelayIndicator raises the in-progress flag that message 33
 * later clears, and release stops the looper so no later message is handled.
 */
package com.bn.nook.reader.util;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.scrub.AddOnScrub;
import com.bn.nook.reader.exceptions.CannotOpenBookException;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.Chapter;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Texter;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ErrorReport;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.FontPreferenceProviderAPI;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import instore.InStoreSessionManager;

/**
 * For handling book related tasks
 */
public class BookHandler extends Handler {
    private static final String TAG = BookHandler.class.getSimpleName();

    /**
     * Set once in the constructor and never replaced; every routine reaches the engines,
     * preferences, loader and UI handler through it.
     */
    private ReaderActivity mReaderActivity;
    /**
     * Set to true by showDelayIndicator when a move starts, and reset only when message 33 arrives
     * with arg1 equal to 1.
     */
    private boolean mIsPerformingAction;

    /**
     * The looper decides which thread runs handleMessage. Work that touches views, such as leaving
     * fast-flip mode or refreshing toolbars, is posted with runOnUiThread instead.
     */
    protected BookHandler(ReaderActivity readerActivity, Looper looper) {
        super(looper);
        mReaderActivity = readerActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A message is skipped while another with the same what code is still queued. In a burst
        // of identical commands, only the last queued one runs, and its arguments win over the
        // earlier ones.
        if (hasMessages(msg.what)) {
            Log.d(TAG, "handleMessage: ALREADY HAS MESSAGES - return!");
            return;
        }
        // Once opening the book has failed, every command is ignored, including those that would
        // not touch the engine.
        if (mReaderActivity.isOpenBookError()) {
            Log.d(TAG, "handleMessage: Open book error - return!");
            return;
        }
        Log.d(TAG, "handleMessage: " + msg.what);
        switch (msg.what) {
            case 0:
                // The product ID in obj is compared with the open book without regard to case. The
                // session ends and the activity finishes only when the ID matches and the book is
                // an INSTORE_BOOK; a message about any other product does nothing.
                if (((String) msg.obj).equalsIgnoreCase(Book.getInstance().getProductID())
                        && Book.getInstance().getBookDNA() == Constants.BookDNA.INSTORE_BOOK) {
                    InStoreSessionManager.getInstance().endSession();
                    mReaderActivity.finish();
                }
                break;
            case 20: {
                mReaderActivity.loadBookOnOpenForFirstTime();
                break;
            }
            case 21: {
                Bundle bundle = (Bundle) msg.obj;
                // The activity gets the bundle first, and only then is a DRP book asked to
                // re-check its view.
                mReaderActivity.onBookOpenForFirstTime(bundle);
                checkDrpViewStatus();
                break;
            }
            case 15: {
                goToPageFirstTime((Bundle) msg.obj);
                break;
            }
            case 22: {
                // obj carries a location string and arg1 a number; both are passed as they are to
                // the last-read check.
                mReaderActivity.getUGCLRP().startLrpCheck((String) msg.obj, msg.arg1);
                break;
            }
            case 4: {
                goToLaunchPage();
                break;
            }
            case 14:
                // Passes 14 as the action. Because that is not 3, the cache reset is not flagged
                // and settings are not saved locally.
                goToPageFromPageNumber(msg.arg1, 14);
                checkDrpViewStatus();
                break;
            case 9: {
                // Action 0 neither saves settings nor reports a failed jump. callOnPage is true
                // only when arg1 is 1.
                goToPageFromLocation((String) msg.obj, 0, false, false, msg.arg1 == 1);
                if (NookApplication.hasFeature(64)
                        && mReaderActivity.getFastFlipManager() != null) {
                    // Leaving fast-flip mode changes views, so it is posted to the UI thread
                    // rather than run on this handler's looper.
                    mReaderActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mReaderActivity.getFastFlipManager().leaveFastFlipMode();
                        }
                    });
                }
                break;
            }
            case 10: {
                ((AddOnScrub) mReaderActivity.getAddOnManager().getAddOnScrubber()).addHistory(
                        ReaderActivity.getReaderEngine().getCurrentLocation());
                goToPageFromLocation((String) msg.obj, 10, false, false, true);
                break;
            }
            case 11: {
                ((AddOnScrub) mReaderActivity.getAddOnManager().getAddOnScrubber()).addHistory(
                        ReaderActivity.getReaderEngine().getCurrentLocation());
                goToPageFromLocation((String) msg.obj, 11, false, false, true);
                break;
            }
            case 12: {
                ((AddOnScrub) mReaderActivity.getAddOnManager().getAddOnScrubber()).addHistory(
                        ReaderActivity.getReaderEngine().getCurrentLocation());
                goToPageFromLocation((String) msg.obj, 0, false, false, true);
                break;
            }
            case 13: {
                // Same jump as 12, but no history entry is added.
                goToPageFromLocation((String) msg.obj, 0, false, false, true);
                break;
            }
            case 25: {
                // Action 3 saves the book settings locally after the jump. bookReopened true is
                // passed on to the cache reset.
                goToPageFromLocation((String) msg.obj, 3, false, true, true);
                break;
            }
            case 7: {
                // true marks a fling and false a tap; goToNextPage maps these onto the navigation
                // manager.
                goToNextPage(true);
                break;
            }
            case 8: {
                goToNextPage(false);
                break;
            }
            case 17: {
                goToPrevPage(true);
                break;
            }
            case 18: {
                goToPrevPage(false);
                break;
            }
            case 5: {
                // arg1 is the link index handed to the engine.
                goToLink(msg.arg1);
                break;
            }
            case 19: {
                goToURLLink(msg);
                break;
            }
            case 3: {
                // arg1 is the chapter index.
                goToChapterFromIndex(msg.arg1);
                break;
            }
            case 16: {
                goToPreviousChapter();
                break;
            }
            case 6: {
                goToNextChapter();
                break;
            }
            case 23: {
                // The content-changed value travels in arg2, not arg1.
                refreshPage(msg.arg2);
                mReaderActivity.checkForIndicators();
                break;
            }
            case 24: {
                // Both 23 and 24 re-check the indicators only after the page refresh or cache
                // reset has run.
                reformatPage();
                mReaderActivity.checkForIndicators();
                break;
            }
            case 26: {
                // For messages 26 to 32 (except 29), arg1 is the position of the chosen option,
                // which is mapped to a value through ReaderCommonUIUtils. Font weight (29) instead
                // takes its name as a String in obj.
                setBackgroundColor(msg.arg1);
                break;
            }
            case 27: {
                fontFamilyChanged(msg.arg1);
                break;
            }
            case 28: {
                fontSizeChanged(msg.arg1);
                break;
            }
            case 29: {
                setFontWeight((String) msg.obj);
                break;
            }
            case 31: {
                setLineMargins(msg.arg1);
                break;
            }
            case 32: {
                setLineSpacing(msg.arg1);
                break;
            }
            case 30: {
                setJustification(msg.arg1);
                break;
            }
            case 34: {
                // While the activity is disabled, the command is dropped. The return behaves like
                // a break here, since nothing follows the switch.
                if (!mReaderActivity.isEnabled()) {
                    return;
                }
                setPublisherSettingsOff(msg);
                break;
            }
            case 35: {
                if (!mReaderActivity.isEnabled()) {
                    return;
                }
                setPublisherSettingsOn();
                break;
            }
            case 33: {
                if (mReaderActivity.isBookOpen()) { // Checking the book is opened (avoid crash)
                    int currPage;
                    // DRP books read the DRP engine unless it is in article mode while in
                    // appliance mode. The DRP page index is lowered by one here and raised again
                    // for onPage, while the reader engine's page position is cut down to an int.
                    // For example, a DRP index of 5 gives currPage 4 and onPage(5), and a position
                    // of 4.7 gives 4 and onPage(5). Either way, the total page count comes from
                    // the same engine first.
                    if (Book.getInstance().isDrp()
                            && !(ReaderActivity.getDrpReaderEngine().isInArticleMode() && EpdUtils.isApplianceMode())) {
                        currPage = ReaderActivity.getDrpReaderEngine().getCurrentPageIndex()-1;
                        Book.getInstance().setTotalPageCount(ReaderActivity.getDrpReaderEngine().getNumPages());
                    } else {
                        currPage = (int) ReaderActivity.getReaderEngine().getPagePosition(((ReaderActivity.getReaderEngine()).getCurrentLocation()));
                        Book.getInstance().setTotalPageCount(ReaderActivity.getReaderEngine()
                                .getNumPages());
                    }
                    // The second argument is true only when arg1 is 0. An arg1 of 1 instead ends
                    // the in-progress state raised by showDelayIndicator.
                    mReaderActivity.onPage(currPage + 1, (msg.arg1 == 0));
                    checkDrpViewStatus();
                    if (msg.arg1 == 1) {
                        mIsPerformingAction = false;
                    }
                } else {
                    Log.i(TAG, "handleMessage: SET_PAGE_DATA_CMD: Book is closed.");
                }
                break;
            }
            case 36: {
                // Refreshes the total from the reader engine only, even for DRP books.
                Book.getInstance().setTotalPageCount(ReaderActivity.getReaderEngine().getNumPages());
                break;
            }
            case 37: {
                mReaderActivity.setupOrientationInAdobe();
                break;
            }
            case 38: {
                mReaderActivity.setViewport();
                break;
            }
            case 39: {
                Bundle tempBundle = (Bundle) msg.obj;
                // A null bundle is ignored. Keys missing from the bundle reach onOldBookRequest as
                // null.
                if (null != tempBundle) {
                    final String gotoLoc = tempBundle.getString("goto_location");
                    final String startLoc = tempBundle.getString("highlight_loc_start");
                    final String endLoc = tempBundle.getString("highlight_loc_end");
                    mReaderActivity.onOldBookRequest(gotoLoc, startLoc, endLoc);
                }
                break;
            }
            case 40:
                // An arg1 of 22 picks the last-read title, message and code 1042; any other value
                // picks the bookmark texts and 1043. The description joins the title, arg1 and
                // obj, for example title + " 10, " + location.
                String title = (msg.arg1 == 22) ?
                        mReaderActivity.getString(R.string.error_last_read_parse_title) :
                        mReaderActivity.getString(R.string.error_bookmark_parse_title);
                String message = (msg.arg1 == 22) ?
                        mReaderActivity.getString(R.string.error_last_read_parse_error) :
                        mReaderActivity.getString(R.string.error_bookmark_parse_error);
                int errorCode = (msg.arg1 == 22) ? 1042 : 1043;
                final ErrorReport errorReport = new ErrorReport();
                errorReport.setErrorDesc(title + " " + msg.arg1 + ", " + msg.obj);
                errorReport.setErrorCode("com.bn.CommonReader.ErrorDomain #" + errorCode);
                mReaderActivity.showDialogForError(title, message, false, errorReport);
                break;
            case 41:
                // TalkBack came on: the lines of the page shown, for the page view to read out
                mReaderActivity.showTextBoxes(ReaderActivity.getReaderEngine().getTextBoxes(
                        ReaderActivity.getReaderEngine().getPageStartLocation(),
                        ReaderActivity.getReaderEngine().getPageEndLocation()));
                break;
        }
    }

    /**
     * Handles the first jump after opening. It returns early if the book is not open. Otherwise it
     * detects custom fonts, registers the highlight range from the bundle, and goes to
     * goto_location when the bundle has one, or to the last-read position when it does not.
     */
    private void goToPageFirstTime(Bundle bundle) {
        if (!mReaderActivity.isBookOpen()) {
            if (Constants.DBG) {
                Log.v(TAG, "READER book is not open return");
            }
            return;
        }

        // Fonts are detected before the jump because detection can move the engine to other pages.
        detectAndSetCustomFonts();

        String gotoLoc = null;
        if (null != bundle) {
            gotoLoc = bundle.getString("goto_location");
            final String startLoc = bundle.getString("highlight_loc_start");
            final String endLoc = bundle.getString("highlight_loc_end");

            // set the location for highlight to display
            mReaderActivity.getUGCTasks().setHighlightLocationOnBookOpen(startLoc, endLoc);
        }

        // INSTORE_BOOK and DEFERRED_BOOK use only the local last-read position. Other books fall
        // back to the sync position when the local one is empty. If the chosen value is empty,
        // goToPageFromLocation starts at the beginning.
        Constants.BookDNA dna = Book.getInstance().getBookDNA();
        String lrpPosition;
        if (dna == Constants.BookDNA.INSTORE_BOOK || dna == Constants.BookDNA.DEFERRED_BOOK) {
            lrpPosition = mReaderActivity.getUGCLRP().getCurrentLocalLrp();
        } else {
            String lrpFromDb = mReaderActivity.getUGCLRP().getCurrentLocalLrp();
            if (TextUtils.isEmpty(lrpFromDb)) {
                lrpPosition = mReaderActivity.getUGCLRP().getCurrentSyncLrp();
            } else {
                lrpPosition = lrpFromDb;
            }
        }

        // Passing true for the first open makes goToPageFromLocation set the viewport and check
        // document errors before it resets the cache.
        goToPageFromLocation(gotoLoc == null ? lrpPosition : gotoLoc,
                0, true, false, true);
        checkDrpViewStatus();
    }

    /**
     * Does nothing when there is no navigation manager. Pending DRP hotspot messages are removed
     * before the page moves.
     */
    private void goToNextPage(boolean fromFling) {
        if (null == mReaderActivity.getNavigationManager()) {
            return;
        }

        removeHotspotMessage();
        if (fromFling) {
            // A forward fling passes true, while a forward tap passes false; goToPrevPage uses the
            // opposite values for both.
            mReaderActivity.getNavigationManager().flingToPage(true);
        } else {
            mReaderActivity.getNavigationManager().tapToPage(false);
        }
        checkDrpViewStatus();
    }

    private void goToPrevPage(boolean fromFling) {
        if (null == mReaderActivity.getNavigationManager()) {
            return;
        }

        removeHotspotMessage();
        if (fromFling) {
            mReaderActivity.getNavigationManager().flingToPage(false);
        } else {
            mReaderActivity.getNavigationManager().tapToPage(true);
        }

        // For DRP books outside article mode, the DRP engine is also stepped back here;
        // goToNextPage has no matching step.
        if (Book.getInstance().isDrp()) {
            if (!ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
                ReaderActivity.getDrpReaderEngine().goToPreviousPage();
            }
        }
        checkDrpViewStatus();
    }

    /**
     * Decides whether the book has its own fonts and records the answer in the font preference
     * provider. The key is the local file path for sideloaded products and the EAN for all others.
     * PDFs and a null product are skipped before any query.
     */
    private void detectAndSetCustomFonts() {
        if (Book.getInstance().isReallyPDF()) {
            Log.d(TAG, "detectAndSetCustomFonts: PDF document. Skip!");
            return;
        }

        if (null == mReaderActivity.getProduct()) {
            Log.w(TAG, "detectAndSetCustomFonts: null Product...");
            return;
        }

        String key;
        if (mReaderActivity.getProduct().isSideloaded()) {
            key = mReaderActivity.getProduct().getLocalFilePath();
        } else {
            key = mReaderActivity.getProduct().getEan();
        }
        Cursor cursor = mReaderActivity.getContentResolver()
                .query(FontPreferenceProviderAPI.CONTENT_URI_CLIENT,
                        null,
                        "ean=?",
                        new String[]{key},
                        null);
        int originalFontValue;
        boolean foundInDB = false;
        boolean hasCustomFont;
        boolean customFontAvailable;
        Log.i(TAG, "detectAndSetCustomFonts: key = " + key);
        // The orflag column sets both flags. A value of 1 means the book has custom fonts and they
        // are available. A value of 2 means neither. Any other value, such as 0, means no custom
        // font is applied but the option stays available.
        if (null != cursor && cursor.getCount() > 0) {
            foundInDB = true;
            cursor.moveToFirst();
            originalFontValue = cursor.getInt(cursor.getColumnIndex("orflag"));
            hasCustomFont = (originalFontValue == 1);
            customFontAvailable = (originalFontValue != 2);
            Log.i(TAG, "detectAndSetCustomFonts: Record found: originalFontValue = " + originalFontValue);
        } else {
            hasCustomFont = false;
            customFontAvailable = false;
            Log.i(TAG, "detectAndSetCustomFonts: Record not found");
        }

        // The cursor is closed here whether or not it held a row, before the engine is moved
        // below.
        if (null != cursor) {
            cursor.close();
        }

        // With no record, detection runs once and the result is stored as 1 or 2, so later opens
        // read it from the provider instead of paging through the book.
        if (!foundInDB) {
            //Check if iBooks Fonts
            hasCustomFont = SideLoadingUtils.isIBooksSpecifiedFonts(Book.getInstance().getFile());
            if (!hasCustomFont) {

                // Go to center and check if there is custom fonts
                ReaderActivity.getReaderEngine().goToPage(ReaderActivity.getReaderEngine().getNumPages() / 2);
                // And also check whether the first page has custom font
                ReaderActivity.getReaderEngine().goToPage(0.0);
                // hasCustomFont is read only after both page moves, leaving the engine on page 0.
                hasCustomFont = ReaderActivity.getReaderEngine().hasCustomFont();
            }
            Log.d(TAG, "detectAndSetCustomFonts: hasCustomFont = " + hasCustomFont);
            ReaderCommonUIUtils.updateOriginalFont(mReaderActivity, key,
                    hasCustomFont ? 1 : 2);
            customFontAvailable = hasCustomFont;
        }

        // A book with custom fonts gets font family 10 and the "Original Fonts" preference.
        // customFontAvailable separately tells the activity whether that choice can be offered.
        if (hasCustomFont) {
            ReaderActivity.getReaderEngine().setFontStyleSheet(ReaderCommonUIUtils.getFontFamily(10));
            mReaderActivity.getUserPreferences().setFontStyle("Original Fonts");
        }
        mReaderActivity.setHasCustomFont(customFontAvailable);

        // The broadcast is sent on every path that reaches this point, whether the answer came
        // from the provider or from detection.
        AndroidUtils.sendBroadcastForO(mReaderActivity, new Intent("com.bn.nook.reader.lib.ui.original_font"));
    }

    /**
     * The location is captured before the stylesheet changes and the book reopens, because
     * reopening reformats the pages. The return jump uses action 3, which saves settings, and
     * bookReopened true. The book info is rebuilt last, after the jump.
     */
    private void fontFamilyChanged(int position) {
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        final String style = ReaderCommonUIUtils.getFontFamily(position);
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();
        ReaderActivity.getReaderEngine().setFontStyleSheet(style);
        mReaderActivity.getLoader().openBook(); // re-open book with new settings
        mReaderActivity.getUserPreferences().setFontStyle(style);
        goToPageFromLocation(location, 3, false, true, true);
        mReaderActivity.setBookInfo(false); // set book info for new settings
    }

    /**
     * Unlike a font family change, the book is not reopened here, so goToPageFromLocation gets
     * bookReopened false.
     */
    private void fontSizeChanged(int position) {
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        final double fontSize = ReaderCommonUIUtils.getFontSize(position);
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();

        if (Constants.DBG) {
            Log.d(TAG, "fontSizeChanged: index = " + position + ", size = " + fontSize
                    + ", Current product type = " + Book.getInstance().getProductType());
        }
        // One column is enforced whenever use2Up returns false for the new size.
        ReaderActivity.getReaderEngine().setEnforceOneColumn(!mReaderActivity.use2Up(fontSize));

        // font weight and justification are applied before the font size
        Helper.setFontWeight(mReaderActivity.getResources(), mReaderActivity.getUserPreferences());

        String justification = mReaderActivity.getUserPreferences().getJustification();
        Helper.setJustification(justification);

        ReaderActivity.getReaderEngine().setFontSize(fontSize);
        // Product type 3 marks the activity as showing a newspaper; any other type clears that
        // mark.
        if (Book.getInstance().getProductType() == 3) {
            mReaderActivity.setIsNewspaper(true);
        } else {
            mReaderActivity.setIsNewspaper(false);
        }

        mReaderActivity.getUserPreferences().setFontSize(fontSize);
        goToPageFromLocation(location, 3, false, false, true);
    }

    /**
     * Adds the current location to the scrub history first, so the history entry exists even when
     * the chapter lookup below fails.
     */
    private void goToChapterFromIndex(int chapterIndex) {
        // save off the current location before going to new page
        ((AddOnScrub) mReaderActivity.getAddOnManager().getAddOnScrubber())
                .addHistory(ReaderActivity.getReaderEngine().getCurrentLocation());

        // Without EPUB3 chapters, the engine jumps by index. With them, the chapter's bookmark
        // location is used, and a missing chapter or empty bookmark ends the command before the
        // spinner shows.
        if (!Book.getInstance().hasEPub3Chapters()) {
            showDelayIndicator();
            ReaderActivity.getReaderEngine().goToChapterIndex(chapterIndex);
        } else {
            Chapter chapter = Book.getInstance().getChapter(chapterIndex);
            if (null == chapter || TextUtils.isEmpty(chapter.getBookmark())) {
                Log.w(TAG, "goToChapterFromIndex: Invalid chapter! index = " + chapterIndex);
                return;
            }
            showDelayIndicator();
            Log.d(TAG, "goToChapterFromIndex: index = " + chapterIndex + ", bookmark = " + chapter.getBookmark());
            ReaderActivity.getReaderEngine().goToLocation(chapter.getBookmark());
        }
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }
    }

    /**
     * Returns to the location saved by goToLink and then clears it, so a repeated request has no
     * saved location left.
     */
    private void goToLaunchPage() {
        showDelayIndicator();

        ReaderActivity.getReaderEngine().goToLocation(Book.getInstance().getPrevLocation());
        Book.getInstance().setPrevLocation(null);

        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }
    }

    private void goToLink(int index) {
        showDelayIndicator();
        // save off the current location before going to new link to be able to return back
        Book.getInstance().setPrevLocation(
                ReaderActivity.getReaderEngine().getCurrentLocation());

        ReaderActivity.getReaderEngine().selectLink(index);
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }

        // The add-on manager is told with code 8 only after the link is followed and the cache is
        // reset.
        mReaderActivity.getAddOnManager().handleMessage(8);
    }

    private void goToNextChapter() {
        int currentIndex = Book.getInstance().getCurrentChapterIndex();
        // Stops at the last chapter. For example, with 12 chapters, index 11 returns without
        // showing the spinner.
        if (currentIndex == Book.getInstance().getMaxNumChapters() - 1) {
            return; // end of book
        }

        if (!Book.getInstance().hasEPub3Chapters()) {
            showDelayIndicator();
            ReaderActivity.getReaderEngine().goToChapterIndex(currentIndex + 1);
        } else {
            Chapter chapter = Book.getInstance().getChapter(currentIndex + 1);
            if (null == chapter || TextUtils.isEmpty(chapter.getBookmark())) {
                Log.w(TAG, "goToNextChapter: Invalid chapter! index = " + (currentIndex + 1));
                return;
            }
            showDelayIndicator();
            Log.d(TAG, "goToNextChapter: index = " + (currentIndex + 1) + ", bookmark = " + chapter.getBookmark());
            ReaderActivity.getReaderEngine().goToLocation(chapter.getBookmark());
        }
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }
    }

    /**
     * Moves the engine to pageLocation, or to the beginning when it is null or empty. It then
     * resets the navigation cache when needed and runs the follow-up for the action. canGoto keeps
     * the engine's success only for error reporting.
     */
    private void goToPageFromLocation(String pageLocation, int action,
                                      boolean goToPageOnOpenForTheFirstTime, boolean bookReopened, boolean callOnPage) {
        if (Constants.DBG) {
            Log.d(TAG, "goToPageFromLocation: pageLocation = " + pageLocation + ", arg = " + action
                    + ", goToPageOnOpenForFirstTime = " + goToPageOnOpenForTheFirstTime
                    + ", wasBookReopened = " + bookReopened);
        }
        showDelayIndicator();
        boolean canGoto = true;
        boolean locationChanged = true;
        if (TextUtils.isEmpty(pageLocation)) {
            canGoto = ReaderActivity.getReaderEngine().goToLocation(ReaderActivity.getReaderEngine().getBeginning());
        } else {
            String currLoc = ReaderActivity.getReaderEngine().getCurrentLocation();
            if (Constants.DBG) {
                Log.d(TAG, "goToPageFromLocation: currLoc = "
                        + (TextUtils.isEmpty(currLoc) ? "empty" : (currLoc + ", currLoc.equals(pageLocation) = " + currLoc.equals(pageLocation))));
            }
            // The engine is moved even when the target equals the current location; the equality
            // check only decides locationChanged.
            canGoto = ReaderActivity.getReaderEngine().goToLocation(pageLocation);
            if (!TextUtils.isEmpty(currLoc) && currLoc.equals(pageLocation)) {
                locationChanged = false;
            }
        }

        // Refresh if the location changed, the book is opened for the first time, or callOnPage is set
        if (goToPageOnOpenForTheFirstTime || locationChanged || callOnPage) {
            // On the first open, the viewport is set before the error check. A document error is
            // handed to handleBookOpenException and the method returns, so neither the cache reset
            // nor the action follow-up runs.
            if (goToPageOnOpenForTheFirstTime) {
                mReaderActivity.setViewport();

                CannotOpenBookException cannotOpenBookException = checkDocumentErrors();
                if (cannotOpenBookException != null) {
                    ReaderHelper.handleBookOpenException(mReaderActivity, reader.state.BookState.getInstance(), cannotOpenBookException);
                    return;
                }
            }
            if (null != mReaderActivity.getNavigationManager()) {
                mReaderActivity.getNavigationManager().resetCache(goToPageOnOpenForTheFirstTime, bookReopened,
                        Book.getInstance().isPDF(), false);
            }

        }
        // Action 3 saves settings locally. Actions 10 and 11 report a failed jump by posting
        // message 40, with the action in arg1 and the target location in obj. Any other action,
        // such as 0, does nothing more.
        if (action == 3) {
            mReaderActivity.getUserPreferences().saveBookSettingsLocally();
        } else if (action == 11 || action == 10) {
            if (!canGoto) {
                mReaderActivity.sendMessage(40,
                        action, 0, pageLocation);
            }
        }
    }

    /**
     * Reads the engine's error text line by line, splitting at \n or \r\n, and skips lines without
     * "E_". It returns an exception for the first line, in order, that holds a known code, or null
     * when none does. Each exception carries the whole error text, not just the matched line. For
     * example, "note\nE_PKG_BAD_REF x" returns code 8000.
     */
    public CannotOpenBookException checkDocumentErrors() {
        String documentErrorMessages = ReaderActivity.getReaderEngine().getDocumentErrorMessage();
        if (!TextUtils.isEmpty(documentErrorMessages)) {
            String[] tokens = documentErrorMessages.split("\\r?\\n");
            if (null != tokens) {
                for (int index = 0; index < tokens.length; index++) {
                    if (!tokens[index].contains("E_")) {
                        continue;
                    }
                    CannotOpenBookException cannotOpenBookException = null;
                    // Within one line the checks run in this order, so the first listed code found
                    // there decides the number.
                    if (tokens[index].contains("E_IO_ZIP_INFLATE_ERRNO")) {
                        cannotOpenBookException = new CannotOpenBookException(2079, documentErrorMessages);
                    } else if (tokens[index].contains("E_IO_ZIP_INFLATE_STREAM_ERROR")) {
                        cannotOpenBookException = new CannotOpenBookException(2080, documentErrorMessages);
                    } else if (tokens[index].contains("E_IO_ZIP_INFLATE_DATA_ERROR")) {
                        cannotOpenBookException = new CannotOpenBookException(2081, documentErrorMessages);
                    } else if (tokens[index].contains("E_IO_ZIP_INFLATE_BUF_ERROR")) {
                        cannotOpenBookException = new CannotOpenBookException(2082, documentErrorMessages);
                    } else if (tokens[index].contains("E_PKG_BAD_REF")) {
                        cannotOpenBookException = new CannotOpenBookException(8000, documentErrorMessages);
                    } else if (tokens[index].contains("E_DOCUMENT_CORRUPT_FONT")) {
                        cannotOpenBookException = null;
                        LocalyticsUtils.reportErrorOccurredEvent(new LocalyticsUtils.ErrorOccurredInfo(
                                "com.bn.ContentFormat.ErrorDomain #8001",
                                mReaderActivity.getString(R.string.error_corrupt_font),
                                documentErrorMessages, Book.getInstance().getProductID(),
                                Book.getInstance().getFileVersion(), mReaderActivity.getProduct().getFormatType(), mReaderActivity.getProduct().getProductTypeString()));
                    }
                    if (cannotOpenBookException != null) {
                        return cannotOpenBookException;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows the spinner, moves to pageNumber on the chosen engine, sets the viewport, resets the
     * cache and, for DRP books, schedules the hotspot messages.
     */
    private void goToPageFromPageNumber(int pageNumber, int cmd_action) {
        if (Constants.DBG) {
            Log.v(TAG, " [READER]        [goToPageFromPageNumber] " + pageNumber);
        }
        // Accessible content gets a spoken announcement such as "Go to page 12" before the move.
        if (mReaderActivity.isAccessibleContent()) {
            mReaderActivity.getAccessibilityManager().getAnnouncementHelper().addAnnouncement("Go to page " + pageNumber);
        }
        showDelayIndicator();

        // Uses the same engine choice as message 33: the DRP engine, unless it is in article mode
        // while in appliance mode.
        if (Book.getInstance().isDrp()
                && !(ReaderActivity.getDrpReaderEngine().isInArticleMode() && EpdUtils.isApplianceMode())) {
            ReaderActivity.getDrpReaderEngine().setCurrentPage(pageNumber);
        } else {
            ReaderActivity.getReaderEngine().goToPage(pageNumber);
        }
        mReaderActivity.setViewport();

        if (null != mReaderActivity.getNavigationManager()) {
            // The last argument is true only when cmd_action is 3. From handleMessage it is 14, so
            // it is false there.
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), cmd_action
                    == 3);
        }

        if (cmd_action == 3) {
            mReaderActivity.getUserPreferences().saveBookSettingsLocally();
        }
        sendHotspotMessage();
    }

    /**
     * Although two messages are obtained from this handler, sending them through the UI handler
     * makes the UI handler their target. Message 212 fires after 300 ms, and 211 and 943 after 600
     * ms.
     */
    private void sendHotspotMessage() {
        // this function should only execute on drp
        if(!Book.getInstance().isDrp()) {
            return;
        }
        mReaderActivity.getUIHandler().sendMessageDelayed(obtainMessage(212), 300L);
        mReaderActivity.getUIHandler().sendMessageDelayed(obtainMessage(211), 600L);
        mReaderActivity.getUIHandler().sendMessageDelayed(mReaderActivity.getUIHandler().obtainMessage(943), 600L);
        Log.d(TAG, "DRP sendHotspotMessage");
    }

    private void removeHotspotMessage() {
        // this function should only execute on drp
        if(!Book.getInstance().isDrp()) {
            return;
        }
        // Runs before every page turn in goToNextPage and goToPrevPage, clearing the UI handler's
        // 907, 943 and 211 messages for DRP books.
        mReaderActivity.getUIHandler().removeMessages(907);
        mReaderActivity.getUIHandler().removeMessages(943);
        mReaderActivity.getUIHandler().removeMessages(211);
    }
    private void goToPreviousChapter() {
        int currentIndex = Book.getInstance().getCurrentChapterIndex();
        // Index 0 has no previous chapter, so the command ends without the spinner.
        if (currentIndex == 0) {
            return; // can not go anywhere
        }
        if (!Book.getInstance().hasEPub3Chapters()) {
            showDelayIndicator();
            ReaderActivity.getReaderEngine().goToChapterIndex(currentIndex - 1);
        } else {
            Chapter chapter = Book.getInstance().getChapter(currentIndex - 1);
            if (null == chapter || TextUtils.isEmpty(chapter.getBookmark())) {
                Log.w(TAG, "goToPreviousChapter: Invalid chapter! index = " + (currentIndex - 1));
                return;
            }
            showDelayIndicator();
            Log.d(TAG, "goToPreviousChapter: index = " + (currentIndex - 1) + ", bookmark = " + chapter.getBookmark());
            ReaderActivity.getReaderEngine().goToLocation(chapter.getBookmark());
        }
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }
    }

    /**
     * Launch a browser with the specified url
     */
    private void goToURLLink(Message message) {
        // obj holds the URL as a String.
        CommonLaunchUtils.openBrowser((String) message.obj);
    }

    /**
     * Only resets the navigation cache; the engine is not called.
     */
    private void reformatPage() {
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().resetCache(false, false, Book.getInstance().isPDF(), false);
        }
    }

    /**
     * Redraw the bitmaps
     *
     * @param contentChanged Whether the content changed.
     */
    private void refreshPage(int contentChanged) {
        if (Constants.DBG) {
            Log.d(TAG, "refreshPage: " + contentChanged);
        }
        // The navigation manager is optional, but the activity is re-enabled in both cases.
        if (null != mReaderActivity.getNavigationManager()) {
            mReaderActivity.getNavigationManager().refreshPage(contentChanged);
        }
        mReaderActivity.onEnable();
    }

    /**
     * Returns to the screen start rather than the current location, as the justification, weight
     * and publisher-setting routines also do. Background and title font colour both come from the
     * same position. The book is then reopened, and the preference and theme colour are stored.
     */
    private void setBackgroundColor(final int position) {
        if (Constants.DBG) {
            Log.d(TAG, "setBackgroundColor: " + position);
        }
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        String location = ReaderActivity.getReaderEngine().getScreenStart();
        ReaderActivity.getReaderEngine().setBackgroundColor(ReaderCommonUIUtils.getBackgroundColorRGB(position));
        ReaderActivity.getReaderEngine().setFontColor(ReaderCommonUIUtils.getTitleFontColor(position));
        mReaderActivity.getLoader().openBook(); // re-open book with new settings
        mReaderActivity.getUserPreferences().setBGColor(position);
        mReaderActivity.getReaderMainView().setBackgroundThemeColor(ReaderCommonUIUtils.getThemeColor(position));

        if (null != mReaderActivity.getNavigationManager()) {
            // The navigation manager hears of the colour change before the jump back.
            mReaderActivity.getNavigationManager().onBackgroundChange();
        }
        goToPageFromLocation(location, 3, false, true, true);
        // If the activity has stopped, the toolbar refresh is skipped; the engine and preference
        // changes above have already happened.
        if (mReaderActivity.isReaderStopped()) {
            return;
        }
        mReaderActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update color of toolbars
                mReaderActivity.invalidateOptionsMenu();
                mReaderActivity.getLoader().onColorChange(position);
            }
        });
    }

    /**
     * Margins are applied without reopening the book. The add-on manager gets code 11 with 4, and
     * the jump back passes bookReopened false.
     */
    private void setLineMargins(int position) {
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();
        Helper.setNativeMargins(mReaderActivity, ReaderCommonUIUtils.getMarginSize(position));
        mReaderActivity.getAddOnManager().handleMessage(11, 4);
        goToPageFromLocation(location, 3, false, false, true);
    }

    private void setLineSpacing(final int position) {
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        int lineHeight = ReaderCommonUIUtils.getLineSpacing(position);
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();
        // The converted line height, not the option position, goes to both the engine and the
        // preferences.
        ReaderActivity.getReaderEngine().setLineHeight(lineHeight);
        mReaderActivity.getLoader().openBook(); // re-open book with new settings
        mReaderActivity.getUserPreferences().setLineSpacing(lineHeight);
        goToPageFromLocation(location, 3, false, true, true);
    }

    /**
     * obj must carry a Texter. The preferences are updated from it first, and then
     * restoreBookSettings applies them before the return to the screen start.
     */
    private void setPublisherSettingsOff(Message msg) {
        mReaderActivity.getUserPreferences().updateOnPublisherSettingsOff(Book.getInstance(), (Texter) msg.obj);

        String location = ReaderActivity.getReaderEngine().getScreenStart();
        mReaderActivity.getLoader().restoreBookSettings();
        goToPageFromLocation(location, 3, false, true, true);
    }

    /**
     * Computes whether to use full justification or left justification
     *
     * @param position The position of the option that's been chosen.
     */
    private void setJustification(final int position) {
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        // Captured before the engine changes, so the jump after reopening returns to the same
        // screen.
        final String location = ReaderActivity.getReaderEngine().getScreenStart();

        // Get the justification option
        String strJustification = ReaderCommonUIUtils.getJustification(position);
        ReaderActivity.getReaderEngine().setJustified(strJustification);
        mReaderActivity.getLoader().openBook(); // re-open book with new settings
        mReaderActivity.getUserPreferences().setJustification(strJustification);
        goToPageFromLocation(location, 3, false,
                true, true);
    }

    private void setFontWeight(String fontWeight) {
        Log.d(TAG, "setFontWeight: " + fontWeight);
        // Only "Thinner", "Regular" and "Thicker" pass, matched with exact case. An empty or other
        // name is ignored, as is any call after the reader is destroyed.
        if (mReaderActivity.isReaderDestroyed() || TextUtils.isEmpty(fontWeight) || !("Thinner".equals(fontWeight)
                || "Regular".equals(fontWeight) || "Thicker".equals(fontWeight))) {
            return;
        }
        final String location = ReaderActivity.getReaderEngine().getScreenStart();
        Helper.setFontWeight(mReaderActivity.getResources(), fontWeight);
        mReaderActivity.getLoader().openBook(); // re-open book with new settings
        mReaderActivity.getUserPreferences().setFontWeight(fontWeight);
        goToPageFromLocation(location, 3, false, true, true);
    }

    private void setPublisherSettingsOn() {
        // Publisher defaults are flagged in the preferences before restoreBookSettings reads them.
        mReaderActivity.getUserPreferences().setPublisherDefaultSettings(true);
        String location = ReaderActivity.getReaderEngine().getScreenStart();
        mReaderActivity.getLoader().restoreBookSettings();
        goToPageFromLocation(location, 3, false, true, true);
    }

    private void checkDrpViewStatus() {
        // For DRP books, asks the UI handler to re-check the view with message 954; does nothing
        // if there is no UI handler.
        if (Book.getInstance().isDrp() && mReaderActivity.getUIHandler() != null) {
            mReaderActivity.getUIHandler().sendEmptyMessage(954);
        }
    }

    private void showDelayIndicator() {
        // Does nothing after the reader is destroyed. Otherwise it marks an action in progress,
        // which message 33 with arg1 1 later clears, and shows the spinner.
        if (mReaderActivity.isReaderDestroyed()) {
            return;
        }
        mIsPerformingAction = true;
        if (mIsPerformingAction) {
            mReaderActivity.getReaderMainView().showSpinner(true);
        }
    }

    /** Drops the queued book commands and ends the book thread. */
    public void release() {
        // Clears every queued message and runnable of this handler before quitSafely. Once the
        // looper has quit, messages sent to this handler later are not handled.
        removeCallbacksAndMessages(null);
        getLooper().quitSafely();
    }
}
