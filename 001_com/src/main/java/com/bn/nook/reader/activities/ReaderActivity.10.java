package com.bn.nook.reader.activities;

import reader.control.ReaderController;
import reader.control.product;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.model.ProfileHelper;

import app.display.ReaderCommonUIUtils;
import app.display.ReaderDebug;
import app.display.FontNameResolver;

import app.lrp.Annotation;
import app.lrp.AnnotationSet;
import app.lrp.LastReadingPointManager;

import bookmarks.BookmarkManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.addons.search.SearchAddOn;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.receivers.ReceiverForHighlightUpdated;
import com.bn.nook.reader.ui.FooterController;
import com.bn.nook.reader.util.ReaderUtils;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.reader.util.TalkBackExtractor;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ErrorRecord;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.NookUtils;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Comparator;
import java.util.Timer;

import navigation.PageNavigator;

import notes.NotesSettings;

import pages.PageLoader;

import refresh.WaveformMode;

import res.DimenIds2;
import res.IdIds;

import app.reader.addon.AddOnManager;

import reader.state.BookState;

public class ReaderActivity extends BaseAppCompatActivity implements PageNavigator, Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver {
    long createdAtMillis = 0;
    private boolean blockSaveLrpOnFocus = false;

    private int bookPageCount;
    private ReceiverForHighlightUpdated highlightReceiver = new ReceiverForHighlightUpdated(this);
    /**
     * Field initializers run during construction, before onCreate, so getTocController() is called
     * at that point.
     */
    private final ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getTocController());
    private HeadsetStateBroadcastReceiver headsetReceiver = new HeadsetStateBroadcastReceiver();
    private boolean pendingFlag = false;
    private PageLoader annotationStore;
    private ImageView bookmarkImage;
    private int chapterPageCount;
    private LastReadingPointManager annotationController;
    private FooterController readerView;
    private BookmarkManager bookmarkManager;
    private boolean footerVisible;
    /**
     * Static: the pending start page, end page and display mode are shared by every instance of
     * this activity.
     */
    private static int firstVisiblePage;
    private static int lastVisiblePage;
    private static int pendingDisplayMode;
    private TalkBackExtractor messageHandler;
    private Timer timer;
    private boolean hasContent;
    private ReaderMode readingMode = ReaderMode.PURE_READING;
    private final Drawable colorFilterDrawable = null;
    private Intent launchIntent;
    private boolean bookLoaded;
    private Uri bookUri;
    private ReaderLooperThread bookManager;
    private String bookFilePath;
    private View contentView;
    private String gotoLocation = null;
    private com.bn.nook.model.product.Product product;
    private View secondaryView;
    protected View readerContentView;
    private MultiWindowHandler multiWindowHandler;
    private AddOnManager pageRenderer = null;
    private ReaderController addOnHolder = null;
    private AnnotationSet annotationSet;
    private ProfileHelper.AccountState bookInfo;
    private Bitmap coverBitmap;

    private boolean firstLaunch = false;
    private boolean firstRunDone;

    boolean stateFlag;
    private boolean isDialogShowing = false;
    private String previousScreen = null;
    private boolean isPageLoaded = false;

    private boolean keepMiniPdpOnFocusLoss;
    private boolean focusLostFlag = false;
    private boolean miniPdpShowing = false;
    private boolean miniPdpSticky = false;
    private boolean panelOpened = false;
    private boolean stickyMode = false;
    private boolean externalMode = false;
    protected boolean retryPending;

    // Page changes left until the next full screen refresh
    private int minTimerDelay;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch whose Y lies within contentView's measured height from the bottom of the real
        // screen is rejected while that view is shown.
        if (contentView != null && contentView.isShown() && event.getY() > ReaderCommonUIUtils.getRealScreenHeight() - contentView.getMeasuredHeight()) {
            if (ReaderDebug.ENABLED) Log.d("ReaderActivity", " [READER]        [// REJECT //] ");
        } else {
            // Touches are ignored for the first 5000 ms after createdAtMillis and while gestures
            // are blocked. They are also ignored when no search is active.
            if (canHandleUserGestures() && getCurrentSearch() != null && System.currentTimeMillis() - createdAtMillis > 5000) {
                return getCurrentSearch().dispatchTouchDown(event);
            }
        }
        if (ReaderDebug.ENABLED)
            Log.d("ReaderActivity", " [READER]        [/// REJECT TOUCH///]");
        // Rejected touches still return true, so they are consumed and do not reach other
        // handlers.
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CrashTracker.leaveBreadcrumb("ReaderActivity.onTrimMemory: " + level);
        Log.d("ReaderActivity", "onTrimMemory: " + level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("ReaderActivity", "onWindowFocusChanged: hasFocus? " + hasFocus + ", mReadingMode = " + readingMode);
        if (isPureReadingMode()) {
            hideSystemUI();
        } else if (isMinToolsMode()) {
            // In min-tools mode, losing focus stops the mini PDP service unless
            // keepMiniPdpOnFocusLoss is set. Any other focus change hides a visible action bar
            // instead.
            if (!hasFocus && !keepMiniPdpOnFocusLoss) {
                stopMiniPdpService();
                focusLostFlag = true;
            } else {
                if (isActionBarShowing()) {
                    hideActionBar();
                    focusLostFlag = false;
                }
            }
        }

        Log.d("ReaderActivity", "onWindowFocusChanged check mBlockSaveLrpOnFocusChange = " + blockSaveLrpOnFocus);
        // On EPD devices, losing focus saves the last reading point in the background. This is
        // skipped while blocked or while the TOC dialog is showing.
        if (!hasFocus && EpdUtils.isEpdDevice() && !blockSaveLrpOnFocus) {
            boolean tocShowing = getTocController().isDialogShowing();
            Log.d("ReaderActivity", "saveLrp !isDialogShowing = " + !tocShowing);
            if (!tocShowing) {
                saveLrpAsync(true);
            }
        }
    }

    @Override
    public void onError(String error) {
        Log.w("ReaderActivity", "RMSDK onError : " + error);

        // Only this error code is reported, and not while the search add-on is enabled. Other
        // errors are only logged.
        if (error.contains("E_PDF_T3_INTERNAL_EXCEPTION")) {
            final SearchAddOn search = (SearchAddOn) getAnalyticsTracker().getTertiaryHandler();
            if (search != null && search.isEnabled()) {
                return;
            }
            ErrorRecord er = new ErrorRecord();
            er.setErrorCode("UNKNOWN");
            er.setErrorDescription(error);
            reportError(error, er);
        }
    }

    public PageLoader getPageLoader() {
        if (annotationStore == null) {
            annotationStore = new PageLoader(getAnalyticsTracker());
        }
        return annotationStore;
    }

    /**
     * Zero means not yet measured, so setViewportSize is tried first. If the count is still zero
     * afterwards, 0 is returned and the next call tries again.
     */
    public int getChapterPageCount() {
        if (chapterPageCount == 0) {
            setViewportSize();
        }

        return chapterPageCount;
    }

    /**
     * Does nothing unless the book is open. Location precedence: a stored cover-page location wins
     * when no goto location is given, and it is cleared so it applies only once. Next comes the
     * goto location, then the last reading point.
     */
    public void handleOldBookRequest(String gotoLocation, String highlightLocStart, String highlightLocEnd) {
        Log.d("ReaderActivity", "onOldBookRequest: gotoLocation = " + gotoLocation + ", highlightLocStart = " + highlightLocStart + ", highlightLocEnd = " + highlightLocEnd + ", isBookOpen() = " + isBookOpen2());
        if (isBookOpen2()) {
            boolean isChapterListLoaded = BookState.getInstance().isChapterListLoaded();
            String lrpLocation = getDisplaySettings().getLrpLocation();
            String location = gotoLocation;
            if (gotoLocation == null) {
                location = lrpLocation;
            }

            String coverPageLocation = BookState.getInstance().getCoverPageLocation();
            if (!TextUtils.isEmpty(coverPageLocation) && TextUtils.isEmpty(gotoLocation)) {
                BookState.getInstance().setCoverPageLocation("");
                location = coverPageLocation;
            }

            Log.d("ReaderActivity", "onOldBookRequest: isChapterListLoaded = " + isChapterListLoaded + ", location = " + location);
            if (!TextUtils.isEmpty(location)) {
                // A navigation message is posted only when the target differs from the saved last
                // reading point, or none is saved.
                if (TextUtils.isEmpty(lrpLocation) || !location.equals(lrpLocation)) {
                    sendReaderMessage(9, 1, 0, location);
                }
            }
            setBookInfo(!isChapterListLoaded);
            resetPageTracking();

            // The highlight range is kept only for an explicit goto. It is shown now only if the
            // chapter list is already loaded.
            if (!TextUtils.isEmpty(gotoLocation)) {
                getBookmarkStore().setHighlightRange(highlightLocStart, highlightLocEnd);
                if (isChapterListLoaded) {
                    getBookmarkStore().showHighlight();
                }
            }
        }
    }

    public void setPendingStartPage(int page) {
        firstVisiblePage = page;
    }

    @Override
    public void setFooterVisible(boolean visible) {
        getBookmarkManager().setVisible(visible);
    }

    @Override
    public void onRetry() {
        clearRetryPending();
    }

    public String getActivationLocation() {
        return NookApplication.getActivationLocation();
    }

    /**
     * Same zero-means-unmeasured rule as getChapterPageCount.
     */
    public int getBookPageCount() {
        if (bookPageCount == 0) {
            setViewportSize();
        }
        return bookPageCount;
    }

    /**
     * Handles one page-change report. A missing previous page counts as 0, which marks the first
     * page of the session: words are not counted and chapter and book timing start there.
     */
    public void onPageChanged(int page, boolean maybePageConstraint) {
        Integer prevPage = BookState.getInstance().getPreviousPage();
        if (prevPage == null) {
            prevPage = 0;
        }
        Log.d("ReaderActivity", "Previous Page: " + prevPage + " CurrentPage: " + page);
        if (prevPage != page) {
            // Full-refresh countdown: refreshUi resets it to 20 and the decrement below brings it
            // to 19. The count then reaches 0 after 19 more page changes, so every 20th change
            // forces a refresh. The field starts at 0, so the first change refreshes.
            if (minTimerDelay <= 0) {
                refreshUi();
            }
            minTimerDelay--;
        }

        loadBookContents();

        // The local prevPage keeps the old value for the comparisons below. Only the stored value
        // moves to the new page.
        BookState.getInstance().setPreviousPage(page);

        String bookLocation = getDisplaySettings().getTextBetween(getDisplaySettings().getStartLocation(), getDisplaySettings().getEndLocation());
        if (page > prevPage) {
            // Scrolling Forward
            Log.d("ReaderActivity", "Swiping to next page");
            bookLoaded = false;
            recordPageSwipe();
            runOnUiThread(() -> refreshFooterViews());
            if (prevPage > 0) {
                if (!BookState.getInstance().isReadingSpeedPaused()) {
                    BookState.getInstance().addPageWords(getWordCount(bookLocation), getSensorThreshold(), true);
                    BookState.getInstance().updateReadingSpeed(this);
                }
            }
            stopReadingTimer();
            startReadingTimer();
        } else if (page == prevPage && !bookLoaded) {
            Log.d("ReaderActivity", "Same logical page");
            BookState.getInstance().addPageWords(getWordCount(bookLocation), getSensorThreshold(), false);
            BookState.getInstance().updateReadingSpeed(this);
        } else {
            // Scrolling Backwards
            Log.d("ReaderActivity", "Swiping to previous page");
            bookLoaded = true;
            // Going back resets the chapter's starting page for reading-speed analytics.
            AnalyticsManager.getReadingSpeedData().mStartingPageNumberForChapter = 0;
            runOnUiThread(() -> refreshFooterLayout());
        }

        // send chapter reading speed to analytics
        int currentChapterNumber = BookState.getInstance().getChapterNumber(page);
        int prevChapterNumber = BookState.getInstance().getChapterNumber(prevPage);
        Log.d("ReaderActivity", "Current Chapter Number : " + currentChapterNumber + " Previous Chapter number: " + prevChapterNumber);
        if (prevPage == 0) {
            AnalyticsManager.getReadingSpeedData().setStartTime();
            AnalyticsManager.getReadingSpeedData().mStartingPageNumberForChapter = page;
            AnalyticsManager.getReadingSpeedData().mStartingPageNumberForBook = page;
            AnalyticsManager.getReadingSpeedData().setBookStartTime();
        }
        // Chapter speed is sent only on moving into a higher chapter number. Moving back to an
        // earlier chapter sends nothing and keeps the timer running.
        if (prevPage > 0 && currentChapterNumber > prevChapterNumber) {
            sendReadingSpeedAnalytics("Chapter", prevChapterNumber);
            AnalyticsManager.getReadingSpeedData().setStartTime();
        }
        getAnalyticsTracker().sendMessageWithArg(10, page);
        if (getCurrentSearch() != null) {
            getCurrentSearch().seekToPosition(page);
        }
        getBookmarkStore().refreshForPage();

        // The last-reading-point load is started from here while the book is not ready.
        if (isBookNotReady()) {
            getTocController().kickOffLrp();
        }

        sendReaderMessage(41, 0, 0, null);

        runOnUiThread(() -> updatePageState(page, maybePageConstraint));
    }

    public void setPendingEndPage(int page) {
        lastVisiblePage = page;
    }

    public boolean isCurrentPageValid() {
        return isPageWithinLimit(getPurchaseHelper().getPageWidth());
    }

    public AddOnManager getAnalyticsTracker() {
        if (pageRenderer == null) {
            pageRenderer = new AddOnManager(this);
        }
        return pageRenderer;
    }

    public int getWordCount(String bookLocation) {
        int wordCount = 0;
        Log.d("ReaderActivity", "getWordCount");
        if (TextUtils.isEmpty(bookLocation)) return 0;
        bookLocation = bookLocation.trim();
        if (bookLocation.isEmpty()) {
            return 0;
        }
        // Trimming first keeps a leading space from producing an empty first token. Example: "
        // the  cat sat " gives 3. Without the trim, the split would give 4.
        String words[] = bookLocation.split("\\s+");
        wordCount = words.length;

        Log.d("ReaderActivity", "WordCount: " + wordCount);
        return wordCount;
    }

    public void setNewspaperMode2(boolean isNewspaper) {
        Log.d("ReaderActivity", "setIsNewspaper: " + isNewspaper);
        // Each call runs on its own new thread, so two quick calls may apply in either order.
        new Thread(() -> setNewspaperMode(isNewspaper)).start();
    }

    public boolean isPageWithinLimit(double pageWith) {
        // bookInfo must be set before this is called.
        return ReaderUtils.shouldUseOneColumn(this, pageWith, bookInfo.getLayoutMode());
    }

    public final void saveLastReadPage(String LRP) {
        bookFilePath = LRP;
    }

    @Override
    public void setPanelVisible(boolean visible) {
        if (visible) {
            getAnalyticsTracker().sendMessage(18);
        } else {
            getAnalyticsTracker().sendMessage(7);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        isDialogShowing = false;
    }

    public FrameLayout getAnimationBody() {
        return (FrameLayout) findViewById(IdIds.animation_body);
    }

    public boolean isSticky() {
        return stickyMode;
    }

    public final String readConfigLine() {
        // Returns only the first line of the file. Returns null if the file is empty, missing or
        // unreadable.
        try (BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/ReaderNereConfig.txt"))) {
            return br.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    public void setMiniPdpSticky(boolean sticky) {
        Log.i("ReaderActivity", "setMiniPdpSticky = " + sticky);
        miniPdpSticky = sticky;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public PageNavigator.FormatType getDocumentType() {
        return PageNavigator.FormatType.EPUB;
    }

    public TalkBackExtractor getReaderDocument() {
        if (bookManager != null) {
            return bookManager.getHandler();
        }
        return null;
    }

    // Forces a full screen refresh and restarts the countdown to the next one
    public void refreshUi() {
        // The countdown is reset before the feature check, so page counting continues without the
        // feature. Otherwise readerView must be non-null.
        minTimerDelay = 20;
        if (!NookApplication.hasFeature(69)) {
            return;
        }
        Log.d("ReaderActivity", "Refresh UI");
        EpdUtils.refreshView(readerView.getRootView(), true);
    }

    public final void setMinToolsMode() {
        readingMode = ReaderMode.MIN_TOOLS;
    }

    public ImageView getBookmarkImage() {
        if (bookmarkImage == null) {
            bookmarkImage = (ImageView) findViewById(IdIds.cnp_bookmark_img);
        }
        return bookmarkImage;
    }

    public void hideActionBar2() {
        Log.d("ReaderActivity", "hideActionBar");
        hideSystemUI();
    }

    private enum ReaderMode {
        MIN_TOOLS,
        PURE_READING,
        SEARCH_BAR;
    }

    public final void setPureReadingMode() {
        if (readingMode != ReaderMode.PURE_READING) {
            if (isToolbarVisible()) {
                // The screen is refreshed with the default waveform only when leaving another mode
                // while the toolbar is visible.
                EpdUtils.refreshViewWithMode(getWindow().getDecorView(), true, WaveformMode.getDefault());
            }
        }
        readingMode = ReaderMode.PURE_READING;
        // Leaving for pure reading always clears mini PDP stickiness.
        setMiniPdpSticky(false);
    }

    @Override
    public ProfileHelper.AccountState getViewConfig() {
        return bookInfo;
    }

    @Override
    public void onLookupRequested() {
        getAnalyticsTracker().sendMessageWithArg(11, 7);
    }

    @Override
    public int getScreenWidth() {
        return ReaderCommonUIUtils.getDisplayWidth();
    }

    public View getBookmarkRegion() {
        return findViewById(IdIds.bookmark_region);
    }

    public final void enterSearchMode() {
        AnalyticsManager.getInstance().tagScreen(this, AnalyticsTypes.ScreenType.EPUB_READER_SEARCH);
        readingMode = ReaderMode.SEARCH_BAR;
    }

    /**
     * The page is marked loaded and the location saved before the activity finishes.
     */
    @Override
    public void onDismiss() {
        isPageLoaded = true;
        saveCurrentLocation();
        finish();
    }

    public String getDeviceSerial() {
        return NookUtils.getCbzMimeType();
    }

    public final void removeHandlerMessages(int what) {
        if (bookManager != null) {
            TalkBackExtractor handler = bookManager.getHandler();
            // Keeps the looper's current handler in messageHandler as a side effect.
            messageHandler = handler;
            if (handler != null) {
                handler.removeMessages(what);
            }
        }
    }

    public final void setExternalMode(boolean enabled) {
        externalMode = enabled;
    }

    @Override
    public void onPanelOpened() {
        panelOpened = true;
        getAnalyticsTracker().sendMessage(18);
        getTocController().kickOffLrp();
    }

    public View getReaderContentView() {
        return readerContentView;
    }

    public void stopMiniPdpService() {
        com.bn.nook.model.product.Product current = product;
        // The service is asked to hide the mini PDP only when the product has one or a headset is
        // connected.
        if (current != null && (current.hasMiniPdp() || isHeadsetConnected())) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.MiniPDPService"));
            intent.putExtra("show_pdp", false);
            try {
                // If startService throws IllegalStateException, the error is dropped and
                // miniPdpShowing stays unchanged.
                startService(intent);
                miniPdpShowing = false;
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void clearRetryPending() {
        retryPending = false;
    }

    public void setFirstRunDone(boolean done) {
        firstRunDone = done;
    }

    @Override
    public boolean isBookOpen2() {
        return getLookupHelper().isBookOpen();
    }

    public BookmarkManager getBookmarkController() {
        if (bookmarkManager == null) {
            bookmarkManager = new BookmarkManager(this);
        }
        return bookmarkManager;
    }

    protected void clearColorFilter() {
        if (colorFilterDrawable != null) {
            colorFilterDrawable.setColorFilter(null);
        }
    }

    public void setDisplayMode(int displayMode) {
        pendingDisplayMode = displayMode;
    }

    /**
     * Orders annotations by start page when both start pages are all digits. Otherwise it orders
     * by the page found for each location. Equal pages fall back to comparing locations, except
     * when the location page is negative.
     */
    private class AnnotationComparator implements Comparator<Annotation> {
        private boolean isDigitsString(String str) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }

            return TextUtils.isDigitsOnly(str);
        }

        @Override
        public int compare(Annotation paramAnnotation1, Annotation paramAnnotation2) {
            if (isDigitsString(paramAnnotation1.getStartPage()) && isDigitsString(paramAnnotation2.getStartPage())) {
                try {
                    int startPage1 = Integer.parseInt(paramAnnotation1.getStartPage());
                    int startPage2 = Integer.parseInt(paramAnnotation2.getStartPage());
                    int result = Integer.compare(startPage1, startPage2);
                    if (result == 0 && startPage1 >= 0) {
                        return getDisplaySettings().compareLocations(paramAnnotation1.getLocation(), paramAnnotation2.getLocation());
                    }
                    return result;
                } catch (Exception e) {
                    Log.e("ReaderActivity", "AnnotationComparator compare error: " + e.getMessage());
                }
                return 0;
            }

            double azEntry1 = getPageForKey(paramAnnotation1.getLocation());
            double azEntry2 = getPageForKey(paramAnnotation2.getLocation());
            int result = Double.compare(azEntry1, azEntry2);
            if (result == 0 && azEntry1 >= 0) {
                return getDisplaySettings().compareLocations(paramAnnotation1.getLocation(), paramAnnotation2.getLocation());
            }
            return result;
        }
    }

    /**
     * Expects comma-separated locations with at least 8 fields, all numeric from field 1 on. Field
     * 0 is ignored, field 1 is compared first, then fields 2 to 7 in order, and the first
     * difference decides. Example: "a,3,1,5" vs "a,3,1,7" is negative.
     */
    private static class AnnotationPageComparator implements Comparator<Annotation> {
        private int compareNumericStrings(String str1, String str2) {
            int i1 = Integer.valueOf(str1).compareTo(Integer.valueOf(str2));
            return i1;
        }

        @Override
        public int compare(Annotation paramAnnotation1, Annotation paramAnnotation2) {
            int result = 0;
            try {
                String[] arrLocation1 = paramAnnotation1.getLocation().split(",");
                String[] arrLocation2 = paramAnnotation2.getLocation().split(",");
                result = compareNumericStrings(arrLocation1[1], arrLocation2[1]);
                if (result == 0) {
                    for (int i = 2; i < 8; i++) {
                        int indexResult = compareNumericStrings(arrLocation1[i], arrLocation2[i]);
                        if (indexResult != result) {
                            return indexResult;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("ReaderActivity", "PDFAnnotationComparator", e);
            }

            return result;
        }
    }

    public class AudioBookEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("ReaderActivity", "AudioBookEventReceiver action = " + action);

            // A missing event code reads as -1 and is ignored.
            int eventCode = intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.download.event.code", -1);
            Log.d("ReaderActivity", "AudioBookEventReceiver eventCode = " + eventCode);

            if ("com.lorvoro.bnaudiobooksdk.intent.audiobook.download.event".equals(action) && eventCode == 7) {
                scheduleDirectSuspend();
            }
        }
    }

    public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {
        /**
         * onReceive matches actions by index, so this order must stay as it is.
         */
        public static final String[] ACTIONS = {"android.intent.action.HEADSET_PLUG", "android.bluetooth.device.action.ACL_DISCONNECTED", "android.bluetooth.adapter.action.STATE_CHANGED"};
        private final String stateExtraKey = "state";

        /**
         * These must stay final with constant initializers to be usable as case labels below.
         */
        private final int stateOff = 0;
        private final int stateOn = 1;

        public HeadsetStateBroadcastReceiver() {
        }

        private boolean isBluetoothHeadsetOn(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return false;

            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver isBluetoothHeadsetOn device.getType() = " + device.getType());
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }

            return false;
        }

        private boolean isWiredHeadsetOn(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return false;

            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver isWiredHeadsetOn device.getType() = " + device.getType());
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver intent.getAction() = " + intent.getAction());
            String action = intent.getAction();

            if (action.equals(ACTIONS[0])) {
                // An intent without the state extra is treated as an unplug.
                int state = intent.getIntExtra(stateExtraKey, stateOff);
                Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver state = " + state);
                switch (state) {
                    case stateOff:
                        Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver !isBluetoothHeadsetOn(context) = " + !isBluetoothHeadsetOn(context));
                        // A wired unplug clears touch state only if no Bluetooth audio output
                        // remains.
                        if (!isBluetoothHeadsetOn(context)) {
                            getNavigationManager(ReaderActivity.this).clearTouchState();
                        }
                        break;
                    case stateOn:
                    default:
                        break;
                }
            } else if (intent.getAction().equals(ACTIONS[1])) {
                Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver !isWiredHeadsetOn(context) = " + !isWiredHeadsetOn(context));
                if (!isWiredHeadsetOn(context)) {
                    getNavigationManager(ReaderActivity.this).clearTouchState();
                }
            } else if (intent.getAction().equals(ACTIONS[2])) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver state = " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("ReaderActivity", "HeadsetStateBroadcastReceiver !isWiredHeadsetOn(context) = " + !isWiredHeadsetOn(context));
                        // Bluetooth going off clears touch state only if no wired headset or
                        // headphones remain.
                        if (!isWiredHeadsetOn(context)) {
                            getNavigationManager(ReaderActivity.this).clearTouchState();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_ON:
                    default:
                        break;
                }
            }
        }
    }

    private class LookupWordsObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public LookupWordsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (ReaderDebug.ENABLED) {
                Log.v("ReaderActivity", "CONTENT CHANGED - refreshing lookup words list");
            }
            // Any change reloads the whole lookup-words list.
            getBookmarkStore().loadLookupWords();
        }
    }

    private class MultiWindowHandler extends Handler {
        /**
         * Read from resources when the handler is constructed, so the activity's resources must be
         * available then.
         */
        final int delayMs = getResources().getInteger(DimenIds2.s_multi_window_change_size_delay);

        public MultiWindowHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.x("SMultiWindowHandler", "handleMessage: " + msg.what);

            // Message 1 is handled as an orientation change. Other message codes are only logged.
            if (msg.what == 1) {
                onOrientationChanged(0);
            }
        }
    }
}
