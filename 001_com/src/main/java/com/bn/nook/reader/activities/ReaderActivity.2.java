package com.bn.nook.reader.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.addons.scrub.AddOnScrubber;
import com.bn.nook.reader.curlOGL.CurlNavigationManager;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.swipe.SwipeManager;
import com.bn.nook.reader.ui.FooterView;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.reader.util.ReaderMessageHandler;
import com.bn.nook.reader.util.ReaderUiState;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.BroadcastUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SessionHelper;
import com.bn.nook.widget.MenuPopupWindow;
import com.draverel.util.AdobeCallbacks;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import dialogs.ReaderDialog;

import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;

import navigation.NavigationManager;

import pages.PageNavigator;

import res.PopupHelper;
import res.ResDimen;
import res.ResId;
import res.ResInteger;
import res.ResString;

import screen.ScreenUtils;

import reader.state.BookState;
import reader.state.DeviceHelper;

public class ReaderActivity extends BaseAppCompatActivity implements PageNavigator,
        Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver {

    /**
     * This one static thread is shared by every ReaderActivity instance. Tasks run in submission
     * order.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private int viewportWidth;
    private boolean isPaused;
    private boolean isDialogShowing;
    private boolean isSuspended;
    private boolean highlighted;
    private boolean isAudioPlaying;
    private TextView pageInfoText;
    private View readerView;
    private TextView bookModeLabel;
    private TextView chapterModeLabel;
    private TextView pageAndBookLabel;
    private MenuPopupWindow bottomTipPopup;
    private Product product;
    private Runnable hideRunnable;
    private boolean isAutoPageTurning;
    private Runnable tipRunnable;
    SensorManager sensorManager;
    boolean isSensorRegistered;
    private SessionHelper sessionHelper;
    private String bookFilePath;
    private ReaderDialog actionDialog;
    private ReaderLooperThread looperThread;
    private DebugFlags.ReaderType readerType;
    private Timer timer;
    private ReaderMessageHandler messageHandler;
    private Intent launchIntent;
    private int viewportHeight;
    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);
    private boolean isNewspaperMode = false;
    private boolean isRecreated = false;
    private boolean isFirstLaunch = true;
    private long lastPageTime = 0L;
    private boolean isScrolling = false;
    private String currentLink = null;
    private NavigationManager navigationManager = null;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private boolean isAnimating = false;
    private MenuPopupWindow menuPopup = null;
    private boolean isMiniPdpRequested = false;
    private boolean isStarted = false;
    private boolean forceViewportUpdate = false;
    private boolean isPopupShowing = false;
    private boolean isBookLoaded = false;
    private String pendingLocation = null;
    private int pendingPage = 0;
    private final PopupHelper popupHelper = new PopupHelper();
    private boolean hasPendingState = false;
    private final SystemUiController mPageGestureHelper;
    private boolean isNavigating;
    private final Handler autoPageHandler;
    private final Runnable autoPageRunnable;

    private class LookupWordsObserver extends ContentObserver {

        public LookupWordsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DebugFlags.debug) {
                Log.v("ReaderActivity", "CONTENT CHANGED - refreshing lookup words list");
            }
            // This runs on the thread of the handler passed to the constructor.
            getAnnotationStore().refreshLookupWords();
        }
    }

    private void initNavigationManager() {
        DebugFlags.NavigationMode mode;
        // Every reader type other than newspaper uses the book navigation mode. Only curl mode
        // gets CurlNavigationManager. Any other mode falls back to swipe.
        if (this.readerType == DebugFlags.ReaderType.READER_TYPE_RMSDK_NEWSPAPER) {
            mode = DeviceHelper.getNavigationMode(this, DebugFlags.ReaderType.READER_TYPE_RMSDK_NEWSPAPER);
        } else {
            mode = DeviceHelper.getNavigationMode(this, DebugFlags.ReaderType.READER_TYPE_RMSDK_BOOK);
        }
        Log.d("ReaderActivity", "initNavigationManager: " + mode);

        if (mode == DebugFlags.NavigationMode.NAVIGATION_CURL_MODE) {
            navigationManager = new CurlNavigationManager(this);
            return;
        }
        navigationManager = new SwipeManager(this);
    }

    private void releaseBook() {
        // Order matters. The book is closed before the engine is cleaned up, and the session is
        // released last. Breadcrumbs bracket each step so a crash log shows which step was
        // reached.
        if (isBookOpen()) {
            CrashTracker.leaveBreadcrumb("Reader onDestroy before closeBook " + this);
            getDocumentController().closeBook();
            CrashTracker.leaveBreadcrumb("Reader onDestroy after closeBook " + this);
        }
        CrashTracker.leaveBreadcrumb("Reader onDestroy before cleanupRmsdk " + this);
        getReaderEngine().cleanup();
        CrashTracker.leaveBreadcrumb("Reader onDestroy after cleanupRmsdk " + this);
        if (getReaderSession() != null) {
            getReaderSession().release();
        }
    }

    private void copyExtrasFromBundle(Intent currentIntent, Bundle savedInstanceState) {
        // if savedInstanceState is null, do nothing
        if (savedInstanceState == null) return;

        // Values already in the intent win. A saved value is copied only for a key the intent
        // lacks.
        Bundle currentBundle = currentIntent.getExtras();
        // When the intent has no extras, the whole saved state is put into it. The four keys below
        // are then gathered into an empty bundle and merged back in.
        if (currentBundle == null) {
            currentBundle = new Bundle();
            currentIntent.putExtras(savedInstanceState);
        }

        if (!currentBundle.containsKey("marshalledParcelableProduct") &&
                savedInstanceState.containsKey("marshalledParcelableProduct")) {
            currentBundle.putByteArray("marshalledParcelableProduct",
                    savedInstanceState.getByteArray("marshalledParcelableProduct"));
        }

        if (!currentBundle.containsKey("prevScreen") &&
                savedInstanceState.containsKey("prevScreen")) {
            currentBundle.putString("prevScreen",
                    savedInstanceState.getString("prevScreen"));
        }

        if (!currentBundle.containsKey("currentRead_keyPressed") &&
                savedInstanceState.containsKey("currentRead_keyPressed")) {
            currentBundle.putBoolean("currentRead_keyPressed",
                    savedInstanceState.getBoolean("currentRead_keyPressed"));
        }

        if (!currentBundle.containsKey("goto_location") &&
                savedInstanceState.containsKey("goto_location")) {
            currentBundle.putString("goto_location",
                    savedInstanceState.getString("goto_location"));
        }

        // getExtras() hands out a copy, so the merged extras have to be written back
        currentIntent.putExtras(currentBundle);
    }

    static NavigationManager getNavigationManager(ReaderActivity readerActivity) {
        return readerActivity.navigationManager;
    }

    private void initReader() {
        getReaderEngine().reset();

        applyDisplayMode(ReaderCommonUIUtils.getDisplayMode());
        // Reader mode and display mode are set only the first time this process initializes the
        // reader. Reset and finishSetup run on every call.
        if (!ReaderApplication.testAndSetInitialized()) {
            getReaderEngine().setReaderMode(ReaderUtils.getReaderMode());
            getReaderEngine().setDisplayMode(3);
        }
        getReaderEngine().finishSetup();
    }

    private void resetPendingState() {
        hasPendingState = false;
    }

    private void retrieveCurrentLink(Intent intent) {
        currentLink = intent.getStringExtra("ArticleLink");
        if (DebugFlags.debug) {
            Log.d("ReaderActivity", "retrieveCurrentLink: mCurrentLink = " + currentLink);
        }
        // A null link leaves the start-from-article flag as it was. An empty link clears the flag
        // and adds no goto_location.
        if (currentLink == null) return;
        setStartFromArticle(!TextUtils.isEmpty(currentLink));
        if (!TextUtils.isEmpty(currentLink)) intent.putExtra("goto_location", currentLink);
    }

    static Runnable getAutoPageRunnable(final ReaderActivity readerActivity) {
        return readerActivity.autoPageRunnable;
    }

    private void updateViewport(int targetWidth, int targetHeight) {
        // A zero width or height is ignored. The stored height excludes the system bar.
        if (targetWidth != 0 && targetHeight != 0) {
            ReaderCommonUIUtils.setScreenSize(this, targetWidth, targetHeight - getSystemBarHeight());
        }
    }

    private void exitAfterEpdRefresh() {
        onBackPressed();
        finish();
    }

    private void saveHistory(@NonNull Bundle outState) {
        // Image-based books keep their history in the footer view and others in the scrubber, both
        // under the same keys. Nothing is saved if that view is null.
        if (BookState.getInstance().isImageBased()) {
            FooterView footerView = getFooterView();
            if (footerView != null) {
                outState.putStringArrayList("history", footerView.getHistory());
                outState.putStringArrayList("page_number_history", footerView.getPageNumberHistory());
            }
        } else {
            AddOnScrubber scrubber = (AddOnScrubber) getScrubberView();
            if (scrubber != null) {
                outState.putStringArrayList("history", scrubber.getHistory());
                outState.putStringArrayList("page_number_history", scrubber.getPageNumberHistory());
            }
        }
    }

    private void setViewportSize() {
        viewportWidth = ReaderCommonUIUtils.getScreenWidth();
        viewportHeight = ReaderCommonUIUtils.getScreenHeight();

        // The engine is handed an even width. For example, 1081 becomes 1080.
        if (viewportWidth % 2 != 0) {
            viewportWidth--;
        }
        // in two-page curl mode each half page needs an even width too
        if (isCurlMode() && isTwoPageMode()) {
            int halfWidth = viewportWidth / 2;
            if (halfWidth % 2 != 0) {
                halfWidth--;
                viewportWidth = halfWidth * 2;
                Log.d("ReaderActivity", "setViewportSize: Adjust width to " + viewportWidth);
            }
        }

        Log.d("ReaderActivity", "setViewportSize: " + viewportWidth + "x" + viewportHeight);
        if (!isBookOpen()) return;
        // Fixed-layout books keep their current zoom unless forceViewportUpdate is set. The width
        // and height fields are still updated above.
        if (BookState.getInstance().isFixedLayout() && !forceViewportUpdate) return;

        final double zoom = getSettings().getZoomLevel();
        // Zoom and viewport are applied on a new thread, so setLoading(false) runs before the
        // engine has the new size.
        new Thread(() -> applyZoomState(zoom)).start();
        setLoading(false);
    }

    static SystemUiController getPageGestureHelper(final ReaderActivity readerActivity) {
        return readerActivity.mPageGestureHelper;
    }

    private void updatePageState(int pageNumber, boolean hideBookmark) {
        getPageView().setCurrentPage(pageNumber);
        if (hideBookmark) {
            getPageView().setBookmarkVisible(false);
        }
        refreshPageInfo();
        // The popup is dismissed while the book is not ready. It is shown only on a live activity
        // and only if it is not already showing.
        if (!isBookReady(BookState.getInstance())) {
            popupHelper.dismiss();
            return;
        }
        if (!popupHelper.isShowing()) {
            if (!isDestroyed() && !isFinishing()) {
                popupHelper.show(this);
            }
        }
    }

    private void saveLrpAsync(boolean force) {
        // The executor is single-threaded, so position saves run one at a time in the order they
        // were submitted.
        backgroundExecutor.execute(() -> saveLastReadPosition(force));
    }

    private void fixToolbarUpButton() {
        Toolbar toolbar = findViewById(ResId.toolbar);
        int count = toolbar.getChildCount();
        // The first AppCompatImageButton in the toolbar is taken as the up button. It is given a
        // fixed id and its tooltip is removed.
        for (int i = 0; i < count; i++) {
            final View child = toolbar.getChildAt(i);
            if (child instanceof AppCompatImageButton) {
                child.setId(ResId.navigate_up);
                TooltipCompat.setTooltipText(child, null);
                break;
            }
        }
    }

    static boolean isAudioPlaying(ReaderActivity readerActivity) {
        return readerActivity.isAudioPlaying;
    }

    private void refreshFooterViews() {
        if (!BookState.getInstance().isImageBased()) {
            hideFooterLabels();
            updateFooterLabels();
        }
    }

    static Runnable getTipRunnable(final ReaderActivity readerActivity) {
        return readerActivity.tipRunnable;
    }

    private void refreshFooterLayout() {
        if (!BookState.getInstance().isImageBased()) {
            hideFooterLabels();
            updateFooterLabels();
        }
    }

    private void closeHighlightsActivity() {
        Intent pIntent = new Intent("com.lorvoro.intent.action.close_hightlights_and_notes_activity");
        BroadcastUtils.sendLocalBroadcast(this, pIntent);
    }

    static Handler getAutoPageHandler(ReaderActivity readerActivity) {
        return readerActivity.autoPageHandler;
    }

    private boolean isComic() {
        boolean ret = false;

        if (product != null) {
            try {
                ret = product.isComic();
            }
            catch (NoSuchElementException e) {
                Log.e("ReaderActivity", "isComic: " + e);
            }
        }
        return ret;
    }

    private void showTipBubble() {
        final View textSettingsButton = findViewById(ResId.action_text_settings);
        if (DebugFlags.debug) {
            Log.d("ReaderActivity", "showTipBubble: textSettingsButton = " + textSettingsButton);
        }
        if (textSettingsButton != null && !isFinishing()) {
            menuPopup = MenuPopupWindow.show(this, MenuPopupWindow.PopupType.TIP, ResString.help_tips_text_settings, textSettingsButton,
                    getResources().getDimensionPixelOffset(ResDimen.Aa_popover_min_distance_from_edge));
        }
    }

    static MenuPopupWindow getTipBubble(ReaderActivity readerActivity) {
        return readerActivity.bottomTipPopup;
    }

    private void updateLastReadingPoint() {
        final String location = getCurrentLocation();

        final Integer pageNumber = getCurrentPageNumber();
        if (pageNumber != null) {
            getLrpManager().updatePosition(location, pageNumber, false);
        }
    }

    private void sendMessageWithBundle(Bundle b) {
        Message msg = new Message();
        msg.what = 15;
        msg.arg1 = 0;
        msg.arg2 = 0;
        msg.obj = b;
        if (looperThread != null) {
            // The handler is taken from the looper thread each time, so the field follows the
            // thread's current handler.
            messageHandler = looperThread.getHandler();
            if (messageHandler != null) {
                // A 500 ms delay is used on displays that need a refresh delay, and 0 otherwise.
                // If there is no looper thread or handler, the message is dropped.
                int delay = EpdUtils.needsRefreshDelay() ? 500 : 0;
                messageHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    static void setAutoPageTurning(ReaderActivity readerActivity, boolean flag) {
        readerActivity.isAutoPageTurning = flag;
    }

    private static void resetReaderSession() {
        getReaderEngine().resetSession();
    }

    private void animateBookmark(final int from, final int to, final boolean keepShown, final boolean showOnStart) {
        // A new request is dropped while an animation is still running.
        if (animator.isRunning()) return;

        // removeAllListeners below clears only the Animator listeners. Update listeners are kept,
        // so the update listener is added only while no Animator listener is attached.
        if (animator.getListeners() == null) {
            animator.addUpdateListener(this::onAnimatorUpdate);
        }

        // The previous start/end listener is replaced, so the callbacks use this call's from, to
        // and flags.
        animator.removeAllListeners();
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
                setTopMargin(from);
                if (showOnStart) {
                    showBookmarkIcon();
                }
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // The page is read when the animation ends. The bookmark lookup runs on the
                // background executor, and its result is applied back on the UI thread.
                final Integer currentPage = BookState.getInstance().getCurrentPageIndex();
                backgroundExecutor.execute(() -> {
                    boolean hasBookmark = currentPage != null && getAnnotationStore().hasBookmark(currentPage);
                    runOnUiThread(() -> finishAnimation(to, keepShown, hasBookmark));
                });
            }

            @Override
            public void onAnimationCancel(final Animator arg0) {
                isAnimating = false;
            }

            // The icon rests at margin 0 unless keepShown is set. It then stays visible only if
            // the current page has a bookmark.
            private void finishAnimation(int endPosition, boolean keep, boolean hasBookmark) {
                isAnimating = false;
                setTopMargin(endPosition);
                if (!keep) {
                    setTopMargin(0);
                    if (!hasBookmark) {
                        hideBookmarkIcon();
                    } else {
                        showBookmarkIcon();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

        });

        animator.setIntValues(from, to);
        animator.setDuration(getResources().getInteger(ResInteger.bookmark_animation_duration));

        // ValueAnimator needs a Looper thread. runOnUiThread runs the start at once if this is
        // already the UI thread.
        runOnUiThread(animator::start);
    }

    static void setAutoPageTask(ReaderActivity readerActivity, Runnable runnable) {
        readerActivity.hideRunnable = runnable;
    }

    private boolean isHighlighted() {
        return highlighted;
    }

    private void refreshNavigationBars() {
        resetPageState();
        getAnalyticsTracker().sendMessage(18);
    }

    static void setAnimating(ReaderActivity readerActivity, boolean flag) {
        readerActivity.isAnimating = flag;
    }

    private void cycleFooterMode() {
        // With feature 73 and fewer than 1000 pages the mode steps 0, 1, 2, 3, 0. For example, 3
        // plus 1 mod 4 gives 0. Otherwise it toggles between 0 (page) and 3 (none), and a mode of
        // 1 or 2 goes to 0.
        if (NookApplication.hasFeature(73) && BookState.getInstance().getPageCount() < 1000) {
            ReaderUiState.setFooterMode((ReaderUiState.getFooterMode() + 1) % 4);
        } else {
            ReaderUiState.setFooterMode(ReaderUiState.getFooterMode() == 0 ? 3 : 0);
        }

        // The footer views are changed on the UI thread even when the mode was cycled on the
        // background executor.
        runOnUiThread(this::applyFooterMode);
    }

    private void showActionDialog() {
        actionDialog = new ReaderDialog(this);
        getAnalyticsTracker().sendMessage(16);
        actionDialog.setOnCancelListener(this::onDialogCancelled);
        actionDialog.setOnActionListener(this::onActionSelected);
        if (!BookState.getInstance().isImageBased()) {
            actionDialog
                    .setPageOptions(this::onScrubSelected, getSettings().getFooterMode());
        }
        actionDialog.show();
    }

    static void setNavigating(ReaderActivity readerActivity, boolean status) {
        readerActivity.isNavigating = status;
    }

    private void cycleFooterModeAsync(final View view) {
        backgroundExecutor.execute(() -> cycleFooterMode());
    }

    private void applyDocumentTypeSetting() {
        String lastPathSegment = getIntentUri().getLastPathSegment();
        // The match is on ".PDF" or ".pdf" anywhere in the last path segment. A null segment
        // counts as not PDF.
        boolean isPdf = lastPathSegment != null
                && (lastPathSegment.contains(".PDF") || lastPathSegment.contains(".pdf"));
        getDocumentOptions().setSupported(DeviceHelper.isFeatureEnabled(this) && !isPdf);
    }

    static void setPopupShowing(ReaderActivity readerActivity, boolean showing) {
        readerActivity.isPopupShowing = showing;
    }

    private boolean isSameOrEmpty(String father, String son) {
        // Null and "" are treated as equal, and so are two equal strings.
        if ((TextUtils.isEmpty(father) && TextUtils.isEmpty(son))
                || TextUtils.equals(father, son))
            return true;
        return false;
    }

    private void delayedRedraw() {
        try {
            // This blocks the calling thread for one second, so it must not run on the UI thread.
            // The redraw message is still sent if the sleep is interrupted.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendReaderMessage(23, 1, 2, null);
    }

    static void setTipBubble(ReaderActivity aThis, MenuPopupWindow bottomTipPopup) {
        aThis.bottomTipPopup = bottomTipPopup;
    }

    private void saveLastReadPosition(boolean forceRefresh) {
        Log.d("ReaderActivity", "saveLrp");
        String location = getCurrentLocation();
        // The fixed-layout path is used only with a live session that is not paginating. Otherwise
        // the engine-based path below is taken. A null page saves nothing.
        if (BookState.getInstance().isFixedLayout() && getReaderSession() != null && !getReaderSession().isPaginating()) {
            final Integer page = getCurrentPageNumber();
            if (page != null) {
                if (forceRefresh) {
                    getLrpManager().savePositionNow(location, page, false, forceRefresh);
                } else {
                    getLrpManager().savePosition(location, page, false, forceRefresh);
                }
            }
        } else {
            // Engine pages start at 0, so 1 is added to make them 1-based. For example, 41.0
            // becomes page 42.
            int currentPage = (int) (getReaderEngine().getPageForLocation(location) + 1.0);
            int lastPage = (int) (getReaderEngine().getPageForLocation(getReaderEngine().getEndLocation()) + 1.0);
            // This is true only while the current page is before the last page index and the end
            // location maps onto that same last page index.
            final boolean beforeEnd = currentPage < getLastPageIndex() && lastPage == getLastPageIndex();
            // A forced save goes through savePositionNow and always passes false in place of
            // beforeEnd.
            if (forceRefresh) {
                getLrpManager().savePositionNow(location, currentPage, false, forceRefresh);
            } else {
                getLrpManager().savePosition(location, currentPage, beforeEnd, forceRefresh);
            }
        }
    }

    static void resetReaderState(ReaderActivity readerActivity) {
        readerActivity.resetReaderState();
    }

    private static void clearImage(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    private void applyFooterMode() {
        // Footers apply only to reflowable text: not image-based, not fixed layout, and not
        // newspaper mode.
        if (!isBookOpen() || !isTextReflowable()) return;

        int footerMode = ReaderUiState.getFooterMode();
        // 0 is page, 1 is chapter and 2 is book. Any other value hides every footer. The chosen
        // mode is also recorded for analytics.
        switch (footerMode) {
            case 0:
                showPageFooter();
                AnalyticsManager
                        .getInstance().contentConsumedData.mFooterMode = "PAGE";
                break;
            case 1:
                showChapterFooter();
                AnalyticsManager
                        .getInstance().contentConsumedData.mFooterMode = "CHAPTER";
                break;
            case 2:
                showBookFooter();
                AnalyticsManager
                        .getInstance().contentConsumedData.mFooterMode = "BOOK";
                break;
            default:
                hideAllFooters();
                AnalyticsManager
                        .getInstance().contentConsumedData.mFooterMode = "NONE";
        }
    }

    static void applyImmersiveFlags(ReaderActivity readerActivity, MenuPopupWindow popup) {
        readerActivity.applyImmersiveFlags(popup);
    }

    private boolean isTextReflowable() {
        return !BookState.getInstance().isImageBased() &&
                !BookState.getInstance().isFixedLayout() &&
                !isNewspaperMode;
    }

    private void applyPendingPage() {
        getReaderEngine().restorePage(pendingPage);
    }

    static void setTopMargin(ReaderActivity readerActivity, int topMargin) {
        readerActivity.setTopMargin(topMargin);
    }

    private void setNewspaperMode(boolean enabled) {
        isNewspaperMode = enabled;
        if (enabled) {
            String css = getResources().getString(ResString.newspaper_css);
            getReaderEngine().setNewspaperLayout(true);
            getReaderEngine().setUserStyleSheet(css);
        } else {
            getReaderEngine().setNewspaperLayout(false);
            // Turning newspaper mode off also clears any user style sheet.
            getReaderEngine().setUserStyleSheet("");
        }
    }

    private void setPreloadEnabled(boolean status) {
        isPaused = status;
    }

    private void showMiniPdp() {
        launchMiniPdp(false);
    }

    static void setPageBounds(ReaderActivity readerActivity, int first, int last) {
        readerActivity.setPageBounds(first, last);
    }

    private void setTalkBackLines(AdobeNativeInterface.TextBox[] textBoxes) {
        getPageView().setTalkBackLines(textBoxes);
    }

    /**
     * Starts the mini PDP service for the current product.
     */
    private void launchMiniPdp(boolean preload) {
        if (product == null) {
            return;
        }
        // Only products with a mini PDP, or sideloaded ones, start the service.
        if (!product.hasMiniPdp() && !isSideloadedProduct()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.MiniPDPService"));
            int offsetY = ScreenUtils.getTopOffset(this);
            // On Android 15 and later the navigation bar height is always added to pos_y.
            boolean hasNavigationBar = EpdUtils.hasNavigationBar() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
            intent.putExtra("pos_y", hasNavigationBar ? offsetY + ScreenUtils.getNavigationBarHeight(this) : offsetY);
            if (isSideloadedProduct()) {
                String keyword = BookState.getInstance().getSideloadKeyword();
                // A sideloaded book with no keyword returns before isMiniPdpRequested is set and
                // before the service starts.
                if (TextUtils.isEmpty(keyword)) {
                    return;
                }
                intent.putExtra("sideload_keyword", keyword);
            } else {
                if (!AppSettingsUtils.isDeferredEanDisabled(this)) {
                    intent.putExtra("deferred_ean", BookState.getInstance().getDeferredEan());
                }
            }
            intent.putExtra("product", (ParcelableProduct) product);
            intent.putExtra("com.bn.intent.extra.book.ean", product.getEan());
            intent.putExtra("show_pdp", !preload);
            intent.putExtra("preload", preload);
            // The flag is set before startService is called.
            isMiniPdpRequested = true;
            startService(intent);
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    static Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    private void updateScrubEnabled() {
        // Scrubbing is enabled only for image-based books, once the UI is ready and while the
        // engine is not busy.
        setScrubEnabled(isUiReady() && BookState.getInstance().isImageBased() && !getReaderEngine().isBusy());
    }

    private void setDialogOpen(boolean flag) {
        isDialogShowing = flag;
    }

    private void hideAllFooters() {
        if (bookModeLabel != null) {
            bookModeLabel.setVisibility(View.GONE);
        }
        if (chapterModeLabel != null) {
            chapterModeLabel.setVisibility(View.GONE);
        }
        if (pageInfoText != null) {
            pageInfoText.setVisibility(View.GONE);
        }
        if (pageAndBookLabel != null) {
            pageAndBookLabel.setVisibility(View.GONE);
        }
    }

    private void applyWindowInsets() {
        ReaderDialog.applyWindowFlags(getWindow(), this);
    }

    private void applyZoomState(final double zoomLevel) {
        getReaderEngine().setFitToScreen(!isPageWithinLimit(zoomLevel));
        ReaderHelper.setFontName(getSettings().getFontName());
        getReaderEngine().setViewportSize(viewportWidth, viewportHeight);
    }

    private void showPageFooter() {
        if (bookModeLabel != null) {
            bookModeLabel.setVisibility(View.GONE);
        }
        if (chapterModeLabel != null) {
            chapterModeLabel.setVisibility(View.GONE);
        }
        if (pageInfoText != null)   pageInfoText.setVisibility(View.VISIBLE);
        if (pageAndBookLabel != null)   pageAndBookLabel.setVisibility(View.VISIBLE);
    }

    private void setLoading(boolean loading) {
        // A local copy is used so a null manager is checked once before the call.
        final NavigationManager manager = this.navigationManager;
        if (manager != null) {
            manager.setLoading(loading);
        }
    }

    private void updateReaderView(int type) {
        getReaderEngine().updateLayout(isFullScreen(), 2 == type, ReaderCommonUIUtils.getScreenWidth(), ReaderCommonUIUtils.getScreenHeight());
    }

    private void setSuspended(boolean suspended) {
        isSuspended = suspended;
    }

    private void showBookFooter() {
        // Without feature 73 this does nothing, so whichever footer was showing stays visible.
        if (!NookApplication.hasFeature(73)) {
            return;
        }

        if (chapterModeLabel != null) {
            chapterModeLabel.setVisibility(View.GONE);
        }

        if (bookModeLabel != null) {
            bookModeLabel.setVisibility(View.VISIBLE);
            updateFooterLabels();
        }

        if (pageInfoText != null)   pageInfoText.setVisibility(View.GONE);
        if (pageAndBookLabel != null)   pageAndBookLabel.setVisibility(View.VISIBLE);
    }
}
