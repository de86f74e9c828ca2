package com.bn.nook.reader.activities;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;

import app.reader.addon.AddOnManager;
import app.reader.addon.MessageHandler;

import adept.AdeActivationManager;
import adept.PageLocation;

import reader.state.BookState;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.adeactivation.AdeActivationHelper;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.receivers.ReceiverForBookmarksAndAnnotations;
import com.bn.nook.reader.ui.FooterController;
import com.bn.nook.reader.ui.HotSpotFrame;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.LooperHandler;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.ReaderListener;
import com.draverel.util.AdobeCallbacks;
import com.draverel.util.AdobeReaderEngine;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;

import config.AppConfig;

import dialogs.LoadingDialog;
import app.reader.dialogs.ReaderErrorDialogBuilder;
import app.reader.dialogs.RedownloadErrorDialogFactory;

import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.OrientationMonitor;
import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;

import app.executor.TaskExecutor;

import instore.InStoreSessionManager;

import java.util.Timer;
import java.util.TimerTask;

import navigation.PageNavigator;

import app.model.ProfileHelper;

import readerlib.BookLoadState;
import readerlib.IdIds;
import readerlib.ReaderStringIds;

import renderer.PageRenderer;

import app.provider.NativeReaderApi;

public class ReaderActivity extends BaseAppCompatActivity implements PageNavigator, ReaderListener, SensorEventListener, AdobeCallbacks, FontNameResolver {
    private static ReaderHelper readerHelper;
    private boolean cnpReady;
    private OrientationMonitor orientationMonitor;
    private boolean contentReady;
    private boolean pageReady;
    private boolean layoutReady;
    private boolean annotationsLoaded;
    private View footerView;
    private TextView pageInfoText;
    private TextView bookModeLabel;
    private FooterController readerView;
    private TextView chapterModeLabel;
    private TipController tipController;
    private TextView pageAndBookLabel;
    private boolean systemUiShown;
    private Product product;
    private ProfileHelper.AccountState bookInfo;
    private boolean thumbnailServiceRunning;
    private boolean twoPageMode;
    private LoadingDialog progressDialog;
    private ReaderLooperThread readerLooperThread;
    private Timer timer;
    private Uri bookUri;
    private long timerStartTime;
    private long readingStartTime;
    private LooperHandler looperHandler;
    protected boolean ignoreConfigChanges;
    private Intent launchIntent;
    private Intent dataIntent;
    private boolean isKeyLocked = false;
    long createdAtMillis = 0L;
    private final ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getLrpController());
    private boolean isPageTurnPending = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isRejectingTouch = false;
    private boolean pageRendered = false;
    private boolean isFirstLaunch = true;
    private boolean isReaderStopped = true;
    private boolean pendingReformat = false;
    private boolean pendingRestart = false;
    /**
     * Zero means no tap has been seen yet (see throttleTap).
     */
    private long lastTapTime = 0L;
    /**
     * Negative sentinel, so doOnStart adopts the first real profile id it loads.
     */
    private long lastProfileId = -1000L;
    private AddOnManager addOnManager = null;
    private PageRenderer pageRenderer = null;
    private boolean isMiniPdpEnabled = false;
    private boolean previewEnded = false;
    private boolean resumePending = false;
    private boolean isSideloadCheckEnabled = true;
    private boolean needReformatPage = false;
    private boolean orientationLocked = false;
    private boolean tocVisible = false;
    private boolean errorDialogShown = false;
    private String previousScreen = null;
    private boolean timerRunning = false;
    private int dpi = 0;
    private final BookLoadState bookLoadState = new BookLoadState();
    private final SystemUiController systemUiController;
    private final Handler hotSpotHandler;

    /**
     * Builds the feedback subject, adding a short error tag only for codes shaped like
     * "com.bn.<domain>.ErrorDomain #<n>". For example, "com.bn.reader.ErrorDomain #12" appends
     * "reader #12". Any other code, including null, falls back to the generic bugs text.
     */
    private String buildErrorReport(String errorCode) {
        StringBuilder sb = new StringBuilder(AppSettingsUtils.getFeedbackSubject(this));
        if (errorCode != null && errorCode.startsWith("com.bn.") && errorCode.contains(".ErrorDomain #")) {
            // The "com.bn." prefix and the ".ErrorDomain #" check guarantee at least three parts,
            // so index 2 exists. For "com.bn.ErrorDomain #1" the parts are "com", "bn" and
            // "ErrorDomain #1".
            String[] domainAndCode = errorCode.split("\\.");
            sb.append(getString(ReaderStringIds.title_e_generic) + ": ");
            sb.append(domainAndCode[2] + " " + errorCode.substring(errorCode.indexOf("#")));
            if (this.product != null) {
                // Sideloaded books have no store EAN to report, so the tag names them "sideloaded"
                // instead.
                sb.append(" [" + (this.product.isSideloaded() ? "sideloaded" : this.product.getEan()) + "]");
            }
        } else {
            sb.append(getString(ReaderStringIds.nook_app_feedback_bugs));
        }
        return sb.toString();
    }

    private void animateTopMargin(ValueAnimator valueAnimator) {
        setTopMargin((Integer) valueAnimator.getAnimatedValue());
    }

    private void showReadingSpeedLabels() {
        if (!NookApplication.hasFeature(73)) {
            return;
        }
        if (this.chapterModeLabel != null) {
            this.chapterModeLabel.setVisibility(View.VISIBLE);
            this.chapterModeLabel.setText(getString(ReaderStringIds.learning_reading_speed));
            updateChapterSpeedLabel();
        }
        if (this.bookModeLabel != null) {
            this.bookModeLabel.setVisibility(View.GONE);
        }
        if (this.pageInfoText != null) {
            this.pageInfoText.setVisibility(View.GONE);
        }
        if (this.pageAndBookLabel != null) {
            this.pageAndBookLabel.setVisibility(View.VISIBLE);
        }
    }

    private void cancelThumbnailService() {
        if (!NookApplication.hasFeature(68)) {
            return;
        }
        this.thumbnailServiceRunning = false;
        if (DebugFlags.DEBUG) {
            Log.d("ReaderActivity", "cancelThumbnailService");
        }
        ImageSizeUtils.cancelThumbnailService(this);
    }

    /**
     * Returns false only when the same book is already open for the same profile and no bookmark
     * or annotation changes are pending. Any difference means the book must be loaded again.
     */
    private boolean isNewBookRequest(Uri uri) {
        if (getCurrentEan() != null && getCurrentEan().equalsIgnoreCase(BookState.getInstance().getEan())) {
            // Taken together, the two checks accept only two cases: both URIs are null, or both
            // are equal. A null on just one side counts as a new request.
            if ((this.bookUri == null || this.bookUri.equals(uri)) && (uri == null || uri.equals(this.bookUri))) {
                ProfileHelper.AccountState profile = this.bookInfo;
                // If no profile has been loaded yet, the profile check is skipped.
                if ((profile == null || this.lastProfileId == profile.getId()) && isBookOpen()
                        && !ReceiverForBookmarksAndAnnotations.hasPendingChanges()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void dismissProgressAndClear(DialogInterface dialog) {
        getAddOnManager().sendMessage(16);
        this.progressDialog = null;
    }

    private void setLayoutReady(boolean ready) {
        this.layoutReady = ready;
    }

    public static NativeReaderApi getNativeReaderApi() {
        return AdobeReaderEngine.getInstance();
    }

    /**
     * Any dialogs already showing are dismissed first, so only the new loading dialog remains.
     */
    private void setProgressDialog(LoadingDialog dialog) {
        dismissDialogs();
        this.progressDialog = dialog;
    }

    private boolean isSideloadedBook() {
        return NookApplication.hasFeature(39) && this.isSideloadCheckEnabled
                && BookState.getInstance().getBookType() == DebugFlags.BookType.SIDELOADED_BOOK;
    }

    /**
     * Logs before sending, while getTheme() still returns the old theme. Always reports the change
     * as handled.
     */
    private boolean onThemeChange(int theme) {
        Log.d("ReaderActivity", "onThemeChange: from " + getReaderSettings().getTheme() + " to " + theme);
        sendReaderMessage(26, theme, 0, null);
        return true;
    }

    /**
     * Accessibility always turns sliding off, whatever the navigation mode. Curl mode leaves the
     * slide flag as it was.
     */
    private void applyPageTurnEffect() {
        if (getPageRenderer() != null) {
            if (getPageRenderer().getNavigationMode() == DebugFlags.BookUiState.NAVIGATION_SLIDE_MODE) {
                getPageRenderer().setSlideEnabled(true);
                AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = "Slide";
            } else if (getPageRenderer().getNavigationMode() == DebugFlags.BookUiState.NAVIGATION_TAP_MODE) {
                getPageRenderer().setSlideEnabled(false);
                AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = "None";
            } else if (getPageRenderer().getNavigationMode() == DebugFlags.BookUiState.NAVIGATION_CURL_MODE) {
                AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = "Curl";
            }
            if (isAccessibilityEnabled()) {
                getPageRenderer().setSlideEnabled(false);
            }
        }
    }

    private void showSystemUI() {
        Log.d("ReaderActivity", "showSystemUI");
        this.systemUiController.show();
    }

    /**
     * Runs once per book. cnpReady stays true until onNewBookRequest clears it, and the thumbnail
     * service starts only when content, page and layout are all ready.
     */
    private void checkReadyToStart() {
        if (this.cnpReady) {
            return;
        }
        if (this.contentReady && this.pageReady && this.layoutReady) {
            Log.d("ReaderActivity", " [READER]        [CNP READY] ");
            startThumbnailService();
            this.cnpReady = true;
        }
    }

    /**
     * Returns 0 when timing has not started or was reset, since the start time is then 0.
     */
    private long getReadingElapsedTime() {
        if (this.readingStartTime > 0L) {
            return System.currentTimeMillis() - this.readingStartTime;
        }
        return 0L;
    }

    /**
     * Skipped while the activity is finishing. A failure to show the dialog is logged and not
     * rethrown.
     */
    private void showErrorDialog(ReaderErrorDialogBuilder builder) {
        try {
            if (!isFinishing()) {
                builder.create(this, this).show();
            }
        } catch (Exception ex) {
            Log.d("ReaderActivity", "showDialogForError: " + ex);
        }
    }

    /**
     * Acts only when the dpi actually changes. applyDpiChange runs on a new background thread, not
     * the UI thread.
     */
    private void setDpi(int dpi) {
        if (this.dpi != dpi) {
            Log.d("ReaderActivity", "setDpi: dpi changed. mDpi = " + this.dpi + ", new dpi = " + dpi);
            this.dpi = dpi;
            new Thread(() -> applyDpiChange()).start();
        }
    }

    /**
     * The cancel listener is detached before dismissing, so the dropped dialog cannot call back
     * into the activity.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.setOnCancelListener(null);
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private void showRedownloadErrorDialog(RedownloadErrorDialogFactory dialogBuilder) {
        try {
            dialogBuilder.create(this, this).show();
        } catch (Exception ex) {
            Log.d("ReaderActivity", "showRedownloadDialogForError: " + ex);
        }
    }

    private void setupHotSpots() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Hot spots are on by default when the preference has never been set.
        if (NookApplication.hasFeature(41) && prefs.getBoolean("hot_spots_mode_pref_key", true)) {
            readerHelper.setupHotSpots(this.hotSpotHandler, (HotSpotFrame) findViewById(IdIds.hotspot_frame), this.readerView);
        }
    }

    private void startElapsedTimer() {
        if (!NookApplication.hasFeature(73)) {
            return;
        }
        this.readingStartTime = System.currentTimeMillis();
    }

    /**
     * Returns true when a tap should be ignored. The first tap ever only records the time. A
     * throttled tap does not move the window, so the 1000 ms is measured from the last accepted
     * tap. Example: taps at 0 ms (accepted), 600 ms (throttled) and 1100 ms (accepted).
     */
    private boolean throttleTap() {
        if (this.lastTapTime == 0L) {
            this.lastTapTime = System.currentTimeMillis();
            return false;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastTapTime < 1000L) {
            return true;
        }
        this.lastTapTime = currentTime;
        return false;
    }

    /**
     * Assumes the bookmark image sits in a FrameLayout; any other parent makes the cast fail.
     * Setting the params again is what applies the new margin.
     */
    private void setTopMargin(int topMargin) {
        View bookmarkImage = getBookmarkImage();
        if (bookmarkImage != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookmarkImage.getLayoutParams();
            layoutParams.topMargin = topMargin;
            bookmarkImage.setLayoutParams(layoutParams);
        }
    }

    private void setPageTurnPending(boolean pending) {
        this.isPageTurnPending = pending;
    }

    /**
     * Only one timer is ever scheduled while the timer field is non-null. A repeated call just
     * resets timerStartTime and timerRunning. The task fires once after getTimerPeriod().
     */
    private void startRestartTimer() {
        this.timerRunning = true;
        this.timerStartTime = System.currentTimeMillis();
        if (this.timer == null) {
            CrashTracker.leaveBreadcrumb("Reader schedule timer");
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                private void showWaitingDialog() {
                    ReaderActivity.this.showKeepWaitingDialog();
                }

                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the dialog is posted to the UI
                    // thread.
                    ReaderActivity.this.runOnUiThread(() -> showWaitingDialog());
                }
            }, getTimerPeriod());
        }
        Log.d("ReaderActivity", "startTimer: " + this.timer);
    }

    /**
     * Clearing every callback on mainHandler restarts the 5 s window on each call. Example: calls
     * at 0 s and 3 s end the rejection at 8 s. It also drops anything else posted to this handler.
     */
    private void rejectContentTouch() {
        if (EpdUtils.isEpdDevice()) {
            return;
        }
        Log.d("ReaderActivity", "doContentRejectTouchAction");
        this.isRejectingTouch = true;
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
        } else {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        this.mainHandler.postDelayed(() -> clearRejectTouch(), 5000L);
    }

    /**
     * Queued messages are removed before the handler is released, so none run against a released
     * handler. looperHandler is cleared only when the thread had a handler.
     */
    private void releaseLooperThread() {
        if (this.readerLooperThread != null) {
            if (this.readerLooperThread.getHandler() != null) {
                this.readerLooperThread.getHandler().removeCallbacksAndMessages(null);
                this.readerLooperThread.getHandler().release();
                this.looperHandler = null;
            }
            this.readerLooperThread.interrupt();
            this.readerLooperThread.quit();
            this.readerLooperThread = null;
        }
    }

    /**
     * The profile reload and intent selection run only after a stop or when a reformat is due.
     * Clearing isReaderStopped at the end keeps later starts from repeating them. Two-page mode
     * and the PDF state flush run on every start.
     */
    private void doOnStart() {
        CrashTracker.leaveBreadcrumb("Reader doOnStart " + this);
        boolean debug = DebugFlags.DEBUG;
        if (debug) {
            Log.d("ReaderActivity", "doOnStart: mIsReaderStopped = " + this.isReaderStopped + ", mNeedReformatPage = " + this.needReformatPage);
        }
        if (this.isReaderStopped || this.needReformatPage) {
            ProfileHelper.AccountState profile = this.bookInfo = ProfileHelper.loadProfile(getContentResolver());
            this.systemUiController.setProfileId(profile.getId());
            // A profile id of 0 means no profile is signed in. lastProfileId keeps the first
            // positive id it sees and is not overwritten later.
            if (this.bookInfo.getId() != 0L) {
                if (this.lastProfileId <= 0L) {
                    this.lastProfileId = this.bookInfo.getId();
                }
            } else if (debug) {
                Log.d("ReaderActivity", "doOnStart: Profile not set. Deferred Sign In...");
            }
            if (debug) {
                Log.d("ReaderActivity", "doOnStart: Current profile: " + this.bookInfo);
            }
            // The first launch reads the saved launch intent; later starts read the activity's
            // current intent.
            if (this.isFirstLaunch) {
                this.dataIntent = this.launchIntent;
            } else {
                this.dataIntent = getIntent();
            }
            startIndexThread();
            if (!BookState.getInstance().isDrp()) {
                showBookInfo();
            }
            this.isReaderStopped = false;
        }
        updateTwoPageMode();
        if (ReaderCallbacks.isPdfStateDirty()) {
            ReaderCallbacks.flushPdfState();
        } else if (debug) {
            Log.d("ReaderActivity", "doOnStart: PDF state is not dirty...");
        }
    }

    public static int getPageForwardSetting(Context context) {
        // Defaults to 0 when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("page_forward_mapping", 0);
    }

    /**
     * bookInfo must already be loaded, because it is dereferenced here. The elapsed time recorded
     * comes from BookState, not from this activity's own start time, which is zeroed first.
     */
    private void stopReadingSpeedCalc() {
        Log.d("ReaderActivity", "stopReadingSpeedCal");
        resetElapsedTime();
        recordSpeed(this, this.bookInfo.profileId, BookState.getInstance().getReadingElapsedTime(),
                BookState.getInstance().getTotalWordCount(), BookState.getInstance().getPageTurnCount());
        AnalyticsManager.getReadingSpeedData().mEventType = "Book";
        AnalyticsManager.getReadingSpeedData().clear();
    }

    private void resetElapsedTime() {
        if (!NookApplication.hasFeature(73)) {
            return;
        }
        this.readingStartTime = 0L;
    }

    /**
     * The previewEnded flag only applies to previews and sideloaded books. For anything else it is
     * forced back to false.
     */
    private boolean isPreviewEnded() {
        if (this.product != null && (this.product.isPreview() || isSideloadedBook())) {
            return this.previewEnded;
        }
        this.previewEnded = false;
        return false;
    }

    /**
     * Only PDF books get thumbnails. The running flag stops a second start until
     * cancelThumbnailService clears it.
     */
    private void startThumbnailService() {
        if (!NookApplication.hasFeature(68)) {
            return;
        }
        if (this.thumbnailServiceRunning) {
            if (DebugFlags.DEBUG) {
                Log.d("ReaderActivity", "kickOffThumbnailService: Thumbnail service is already running");
            }
            return;
        }
        if (BookState.getInstance().isPdfBook()) {
            if (DebugFlags.DEBUG) {
                Log.d("ReaderActivity", "kickOffThumbnailService: LAUNCH THUMBNAIL SERVICE: " + BookState.getInstance().getFullPath());
            }
            ImageSizeUtils.startThumbnailService(this, BookState.getInstance().getFullPath(), BookState.getInstance().getEan(),
                    getReaderSettings().getDisplayMode());
            this.thumbnailServiceRunning = true;
        }
    }

    /**
     * Returns null when the view's context is not this activity itself, for example a wrapped
     * context.
     */
    public static ReaderActivity fromView(View v) {
        Context context = v.getContext();
        if (context instanceof ReaderActivity) {
            return (ReaderActivity) context;
        }
        return null;
    }

    private void applyCurrentConfig() {
        onConfigChanged(this.systemUiController.getScreenSize().x, this.systemUiController.getScreenSize().y);
    }

    /**
     * A chapter is counted only when the current leaf chapter equals the last recorded one. Levels
     * 0 to 2 also get their own counters; other levels are counted only in the total.
     */
    private void recordChapterCount() {
        Integer currentChapterIndex = BookState.getInstance().getCurrentChapterIndex();
        if (currentChapterIndex != null && currentChapterIndex.intValue() >= 0) {
            int currentLeafChapterIndex = BookState.getInstance().getLeafChapterIndex(currentChapterIndex);
            Integer lastRecordedChapterIndex = BookState.getInstance().getLastRecordedChapterIndex();
            if (lastRecordedChapterIndex != null && currentLeafChapterIndex == lastRecordedChapterIndex.intValue()) {
                AnalyticsManager.getInstance().contentConsumedData.mChapterCount++;
                int currentLevel = BookState.getInstance().getChapterLevel(currentChapterIndex);
                if (currentLevel == 2) {
                    AnalyticsManager.getInstance().contentConsumedData.mChapterL2Count++;
                } else if (currentLevel == 1) {
                    AnalyticsManager.getInstance().contentConsumedData.mChapterL1Count++;
                } else if (currentLevel == 0) {
                    AnalyticsManager.getInstance().contentConsumedData.mChapterL0Count++;
                }
            }
        }
    }

    /**
     * Acts only on DRP books. On an EPD device with the compact layout, the layout state is
     * reapplied instead of redrawing.
     */
    private static void refreshReaderHelper() {
        if (BookState.getInstance().isDrp() && getReaderHelper() != null) {
            if (EpdUtils.isEpdDevice() && getReaderHelper().isCompactLayout()) {
                getReaderHelper().getLayoutState().apply();
            } else {
                getReaderHelper().redraw();
            }
        }
    }

    /**
     * Order matters here. The keep-waiting timer starts first so a stalled load still shows a
     * dialog. The ready flags are cleared so checkReadyToStart can fire again for the new book.
     * The actual load request (message 21) goes out last.
     */
    private void onNewBookRequest(String gotoLocation, String highlightLocStart, String highlightLocEnd) {
        Log.d("ReaderActivity",
                "onNewBookRequest: gotoLocation = " + gotoLocation + ", highlightLocStart = " + highlightLocStart + ", highlightLocEnd = " + highlightLocEnd);
        CrashTracker.leaveBreadcrumb("Reader onNewBookRequest");
        startRestartTimer();
        onPauseRequested();
        getPageController().setVisible(false);
        setContentVisible(false);
        getSearchController().clearResults();
        this.cnpReady = false;
        this.contentReady = false;
        this.pageReady = false;
        this.layoutReady = false;
        this.annotationsLoaded = false;
        this.pageRendered = false;
        this.bookLoadState.reset();
        cancelThumbnailService();
        updateSearchAvailability();
        BaseBundle args = new Bundle();
        // Read before onNewBook, which replaces the book state. Leaving a PDF for a non-PDF book
        // forces a reopen.
        boolean wasPdfBook = BookState.getInstance().isPdfBook();
        BookState.getInstance().onNewBook(getBookUri());
        if (this.product == null) {
            BookState.getInstance().setIsSample(false);
        } else {
            BookState.getInstance().setIsSample(this.product.isPreview() || this.product.isSample());
        }
        if (wasPdfBook && !BookState.getInstance().isPdfBook()) {
            setRequiresReopen(true);
        }
        // For PDFs, the viewport and two-page mode are set up before the chapter list is loaded.
        if (BookState.getInstance().isPdfBook()) {
            setupViewport();
            BookState.getInstance().setTwoPage(updateTwoPageMode());
            loadChapterList();
        }
        getAddOnManager().sendMessage(9, 26);
        args.putString("goto_location", gotoLocation);
        args.putString("highlight_loc_start", highlightLocStart);
        args.putString("highlight_loc_end", highlightLocEnd);
        getBookmarkManager().reset();
        sendReaderMessage(21, 0, 0, args);
    }

    private void setBookEanAndType(String ean, DebugFlags.BookType bookType) {
        BookState.getInstance().setEanAndType(ean, bookType);
    }

    private void updateBookSpeedLabel() {
        if (this.bookModeLabel != null) {
            // A null time left means the speed estimate is not ready, so the learning label is
            // shown. The debug form adds the word and page-turn counts in smaller text.
            String readableTime = BookState.getInstance().getBookTimeLeft();
            if (readableTime != null) {
                if (AppConfig.DEBUG) {
                    Object[] args = {readableTime, Long.toString(BookState.getInstance().getTotalWordCount()),
                            Integer.toString(BookState.getInstance().getPageTurnCount())};
                    this.bookModeLabel.setText(getString(ReaderStringIds.reading_speed_left_in_book_debug, args));
                    this.bookModeLabel.setTextSize(12.0f);
                } else {
                    this.bookModeLabel.setText(getString(ReaderStringIds.reading_speed_left_in_book, readableTime));
                }
            } else {
                this.bookModeLabel.setText(ReaderStringIds.learning_reading_speed);
            }
        }
    }

    private void clearRejectTouch() {
        this.isRejectingTouch = false;
        if (!EpdUtils.isEpdDevice()) {
            setFullscreen(false);
        }
    }

    private void updateChapterSpeedLabel() {
        if (this.chapterModeLabel != null) {
            // A null time left means the speed estimate is not ready, so the learning label is
            // shown. The debug form adds the word and page-turn counts in smaller text.
            String readableTime = BookState.getInstance().getChapterTimeLeft();
            if (readableTime != null) {
                if (AppConfig.DEBUG) {
                    Object[] args = {readableTime, Long.toString(BookState.getInstance().getTotalWordCount()),
                            Integer.toString(BookState.getInstance().getPageTurnCount())};
                    this.chapterModeLabel.setText(getString(ReaderStringIds.reading_speed_left_in_chapter_debug, args));
                    this.chapterModeLabel.setTextSize(12.0f);
                } else {
                    this.chapterModeLabel.setText(getString(ReaderStringIds.reading_speed_left_in_chapter, readableTime));
                }
            } else {
                this.chapterModeLabel.setText(ReaderStringIds.learning_reading_speed);
            }
        }
    }

    private void unlockKeys() {
        this.isKeyLocked = false;
    }

    /**
     * Runs on the UI thread through startPendingFooterShow, so the plain Handler posts to the main
     * looper. Keys stay locked until 1000 ms after the footer is shown.
     */
    private void showFooterView() {
        sendReaderMessage(9, 1, 0, getNativeReaderApi().getCurrentLocation());
        EpdUtils.setRefreshMode(this.readerView, 1);
        this.readerView.getParent().bringChildToFront(this.readerView);
        this.readerView.bringToFront();
        new Handler().postDelayed(() -> unlockKeys(), 1000L);
    }

    private void onRisRequest() {
        setBookEanAndType(this.product.getEan(), DebugFlags.BookType.INSTORE_BOOK);
        Log.d("ReaderActivity", "onRISRequest: ean = " + BookState.getInstance().getEan() + ", delay = " + this.product.getRisDelay());
        InStoreSessionManager.getInstance().start(this, this.product.getRisDelay());
    }

    public static AdeActivationManager getAdeActivationManager() {
        return AdeActivationHelper.getManager();
    }

    /**
     * Phones only. Portrait gets mode 1 and both landscapes get mode 2; any other orientation
     * keeps its current mode.
     */
    private void applyDisplayCutout() {
        if (!ActivityHelper.isTablet()) {
            if (this.orientationMonitor.getScreenOrientation() != OrientationMonitor.ScreenOrientation.LANDSCAPE
                    && this.orientationMonitor.getScreenOrientation() != OrientationMonitor.ScreenOrientation.REVERSED_LANDSCAPE) {
                if (this.orientationMonitor.getScreenOrientation() == OrientationMonitor.ScreenOrientation.PORTRAIT) {
                    getWindow().getAttributes().layoutInDisplayCutoutMode = 1;
                }
            } else {
                getWindow().getAttributes().layoutInDisplayCutoutMode = 2;
            }
            getWindow().clearFlags(1028);
        }
    }

    private void startPendingFooterShow() {
        this.isKeyLocked = true;
        runOnUiThread(() -> showFooterView());
    }

    /**
     * Returns early when the size already matches the current screen width and content height. In
     * that case nothing below runs, including the dialog re-show and the cutout update.
     */
    private void onConfigChanged(int newWidth, int newHeight) {
        if (newWidth == ReaderCommonUIUtils.getRealScreenWidth() && newHeight == ReaderCommonUIUtils.getReaderContentHeight()) {
            return;
        }
        // With ignoreConfigChanges set, only the relayout block is skipped. The dialog re-show,
        // the cutout mode and the orientation analytics below still run.
        if (!this.ignoreConfigChanges) {
            if (!EpdUtils.isEpdDevice()) {
                setFullscreen(true);
            }
            updateViewport(newWidth, newHeight);
            if (DebugFlags.DEBUG) {
                Log.d("ReaderActivity",
                        "onConfigurationChanged: Is book open? " + isBookOpen() + ", " + ReaderCommonUIUtils.getRealScreenWidth() + "x" + ReaderCommonUIUtils.getReaderContentHeight());
            }
            if (shouldResetExecutor()) {
                TaskExecutor.getInstance().reset();
            }
            this.tipController.refresh();
            getAddOnManager().sendMessage(25);
            if (isBookOpen() && getPageRenderer() != null) {
                if (BookState.getInstance().isPdfBook()) {
                    loadChapterList();
                }
                setupViewport();
                getPageRenderer().setRenderFlags(false, false, BookState.getInstance().isPdfBook(), false);
            }
            // A reformat that was pending becomes due on the next doOnStart.
            this.needReformatPage = this.pendingReformat;
            this.createdAtMillis = System.currentTimeMillis();
            // Touches on the content are ignored for 5 s after the layout change (not on EPD
            // devices).
            rejectContentTouch();
            notifyNavigation(true);
            sendReaderMessage(24, 0, 0, null);
            if (isSearchBarMode()) {
                getAddOnManager().sendMessage(17);
            }
            this.footerView = getFooterView();
        }
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.show();
        }
        if (!EpdUtils.isEpdDevice()) {
            sendReaderMessage(23, 0, 4, null);
        }
        applyDisplayCutout();
        AnalyticsManager.getInstance().contentConsumedData
                .setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        scheduleKeepWaiting(3000L);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private boolean isWifiConnectedNow() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService("connectivity")).getNetworkInfo(1);
        return networkInfo != null && networkInfo.isConnected();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService("input_method"))
                .hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * The bars are shown only when visible is true and no lookup is showing. Otherwise the hide
     * path runs, even if visible is true.
     */
    private void onVisibilityChanged(boolean visible) {
        Log.d("ReaderActivity", "SystemUI onVisibilityChange : " + visible);
        MessageHandler primaryHandler;
        if (this.addOnManager == null) {
            primaryHandler = null;
        } else {
            primaryHandler = this.addOnManager.getPrimaryHandler();
        }
        boolean isLookupActive = primaryHandler != null && primaryHandler.isShowing();
        ActionBar actionBar = getSupportActionBar();
        if (visible && !isLookupActive) {
            if (actionBar != null) {
                Log.d("ReaderActivity", "SystemUI onVisibilityChange -> actionBar.show()");
                actionBar.show();
            }
            if (this.readerView != null) {
                this.readerView.setVisible(true);
            }
            invalidateOptionsMenu();
            onSystemUiShown();
            this.systemUiShown = true;
        } else {
            if (actionBar != null) {
                Log.d("ReaderActivity", "SystemUI onVisibilityChange -> actionBar.hide()");
                actionBar.hide();
            }
            if (this.readerView != null) {
                this.readerView.setVisible(false);
            }
            if (this.isMiniPdpEnabled) {
                stopMiniPdpService();
            }
            onSystemUiHidden();
        }
        Log.d("ReaderActivity", "SystemUI onVisibilityChange done");
    }

    private void showPageInfoIfNeeded() {
        if (getPageRenderer() != null) {
            PageLocation currentPage = getPageRenderer().getCurrentPageLocation();
            if (currentPage != null && currentPage.isValid()) {
                sendReaderMessage(23, 0, 1, null);
            }
        }
    }

    static boolean isTwoPageMode(ReaderActivity activity) {
        return activity.twoPageMode;
    }

    private void dismissLoadingAndNotify() {
        dismissProgressDialog();
        getAddOnManager().sendMessage(7);
    }
}
