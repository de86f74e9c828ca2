package com.bn.nook.reader.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;
import app.executor.PdfTileRunnable;
import app.lrp.Annotation;
import app.lrp.LastReadingPointManager;

import audiobooks.DownloadQueue;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.ui.FooterController;
import com.bn.nook.reader.ui.FooterView;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.PageList;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.reader.util.TalkBackExtractor;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.ErrorInfo;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.UiPreferences;
import com.bn.nook.widget.MenuPopupWindow;
import com.draverel.util.AdobeCallbacks;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import graphics.BitmapSizes;

import navigation.PageNavigator;

import power.EpdPowerManager;

import reader.content.ContentHelper;
import reader.control.ReaderController;
import reader.layout.DocumentLayout;
import reader.layout.Page2;
import reader.model.ReaderViewModel;
import reader.page.BookPage;
import reader.state.BookState;

import resources.DrawableIds;
import resources.IdIds;
import resources.ReaderStringIds;

public class ReaderActivity extends BaseAppCompatActivity implements PageNavigator, Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver {

    /**
     * These page fields are static, so they are shared by every instance of this activity.
     */
    private static int firstVisiblePage;
    private static int lastVisiblePage;
    private static int pendingSeekPage;
    private ReaderViewModel annotationStore;
    private boolean hasContent;
    private LastReadingPointManager annotationController;
    private boolean bookLoading;
    private boolean footerVisible;
    private boolean pendingState;
    private ImageView bookmarkImage;
    private boolean selectionMode;
    private RelativeLayout bottomTipLayout;
    private View contentView;
    private FooterController readerView;
    private TipController mSpinnerHelper;
    private MenuPopupWindow bottomTipPopup;
    private Product product;
    private Runnable hideRunnable;
    private DocumentLayout documentLayout;
    private Runnable deferredAction;
    private long lastRenderTime;
    Sensor lightSensor;
    boolean sensorActive;
    private ErrorReporter bookSettings;
    private ReaderLooperThread bookManager;
    private ContentHelper contentHelper;
    private DebugFlags.ActivityListener listener;
    private Timer timerToast;
    private long elapsedTime;
    private Bitmap coverBitmap;
    private TalkBackExtractor messageHandler;
    private Intent dataIntent;
    private int chapterPageCount;
    private boolean spinnerVisible = false;
    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);
    private boolean isPageTurnPending = false;
    private boolean isAutoPageTurn = false;
    private boolean touchLocked = false;
    private boolean immersionAllowed = true;
    private boolean paused = false;
    private boolean isDrawerOpen = false;
    private ReaderController addOnHolder = null;
    private boolean highlightsEnabled = false;
    private boolean focusLost = false;
    private boolean pendingFlag = false;
    private boolean hasBookmark = false;
    private boolean dialogShowing = false;
    private boolean pageLoaded = false;
    private int keepWaitingCount = 0;
    private final SystemUiController mPageGestureHelper;
    private boolean isActivityVisible;
    private final Handler mainHandler;
    private final BroadcastReceiver batteryReceiver;
    private final Runnable tipRunnable;
    private final BroadcastReceiver wifiReceiver;

    private void handleAutoPageMessage(Message message) {
        PageList viewModel = getReaderHelper();
        // DRP commands are handled only for DRP books while the activity is not finishing and a
        // page helper exists. Otherwise the message is dropped.
        if (BookState.getInstance().isDrp() && !this.isFinishing() && viewModel != null) {
            switch (message.what) {
                case 954: {
                    viewModel.resetVisualState();
                    break;
                }

                case 912: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", " [DRP]        [Commands.MODE_CHANGED_CMD] ");
                    }

                    int flag = message.arg1;

                    // An arg1 of 1 closes a visible preview, or restores the saved mode when no
                    // preview is shown. Any other value simply turns preview mode off.
                    if (flag == 1) {
                        if (viewModel.getPreviewView().getVisibility() == View.VISIBLE) {
                            viewModel.getPreviewController().setVisible(false);
                        } else {
                            viewModel.restoreMode(viewModel.getSavedMode());
                        }
                    } else {
                        viewModel.setPreviewMode(false);
                    }
                    hideOptionsPanelOnUi();
                    break;
                }

                case 944: {
                    hideOptionsPanelOnUi();
                    break;
                }

                case 908: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", " [DRP]        [Commands.HIDE_TEXT_PREVIEW_CMD] ");
                    }
                    viewModel.setPreviewMode(false);
                    hideOptionsPanelOnUi();
                    break;
                }

                case 948: {
                    String action = (String) message.obj;
                    // Only the visual TOC button action is handled, and it toggles the visual TOC
                    // open or closed. Other actions are ignored.
                    if (action.equals("com.bn.nook.drpcommon.vtoc_button.clicked")) {
                        if (viewModel.isVisualTocOpen()) {
                            viewModel.setVisualTocOpen(false);
                        } else {
                            viewModel.openVisualToc();
                        }
                    }
                    break;
                }

                case 931: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", " [DRP]        [Commands.SELECT_ARTICLE_CMD] ");
                    }
                    BookPage.Article article = (BookPage.Article) message.obj;
                    viewModel.selectArticle(article.getArticleId());
                    break;
                }

                case 950: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", " [DRP]        [Commands.VISUAL_TOC_GOTO_PAGE_CMD] ");
                    }
                    int page = (Integer) message.obj;
                    // Preview mode is switched on before the page number is forwarded to the
                    // reader thread as message 14.
                    viewModel.setPreviewMode(true);
                    messageHandler.obtainMessage(14, page, 0).sendToTarget();
                    viewModel.onVisualTocPageSelected();
                    break;
                }

                case 943: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", "DRP Commands.SHOW_HOTSPOT_CMD");
                    }
                    if (NookApplication.hasFeature(41)) {
                        final boolean hotspots_shown = PreferenceManager
                                .getDefaultSharedPreferences(this).getBoolean(
                                        "hot_spots_mode_pref_key", true);
                        // A non-null object, or the hot-spot preference being off, hides hot
                        // spots. The preference defaults to on.
                        if (message.obj != null || !hotspots_shown) {
                            viewModel.setHotSpotsVisible(false);
                        } else {
                            viewModel.showHotSpots();
                        }
                    }
                    break;
                }

                case 907: {
                    if (DebugFlags.enabled) {
                        Log.d("ReaderActivity", "DRP Commands.HIDE_HOTSPOTS_CMD");
                    }
                    // All hot-spot commands are gated on feature 41 and do nothing without it.
                    if (NookApplication.hasFeature(41)) {
                        viewModel.disableHotSpots();
                    }
                    break;
                }
                case 212: {

                    if (NookApplication.hasFeature(41)) {
                        viewModel.enableHotSpots();
                    }
                    break;
                }

                case 211: {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    if (NookApplication.hasFeature(41)
                            && prefs.getBoolean("hot_spots_mode_pref_key", true)) {
                        viewModel.showHotSpotsOnLoad();
                    }

                    break;
                }

            }
        }
    }

    /**
     * Registers the WifiReceiver
     */
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        ActivityHelper.registerReceiver(this, wifiReceiver,
                intentFilter);

    }

    /**
     * Accesses the Battery Receiver
     */
    static BroadcastReceiver getBatteryReceiver(ReaderActivity activity) {
        return activity.batteryReceiver;
    }

    private void applyImmersiveFlags(MenuPopupWindow popup) {
        if (!EpdUtils.isEpdDevice()) {
            return;
        }

        // The flags are applied to the popup's own content view, so the popup keeps the immersive
        // state. Only EPD devices get them.
        popup.getContentView().setSystemUiVisibility(5895);
    }

    /**
     * Handles listener for when TalkBack is turned on.
     */
    private void onTouchExplorationChanged(boolean isEnabled) {
        // For PDF books the menu visibility follows TalkBack. For other books, enabling asks the
        // reader thread for message 41, and disabling clears the TalkBack lines.
        if (BookState.getInstance().isPdfBook()) {
            addOnHolder.setMenuVisible(isEnabled);

        } else if (isEnabled) {

            sendReaderMessage(41, 1, 0, null);

        } else {

            getBookmarkManager().setTalkBackLines(null);
        }
    }

    /**
     * Accesses the runnable Screen
     */
    static Runnable getAutoPageRunnable(ReaderActivity activity) {
        return activity.hideRunnable;
    }

    /**
     * Starts the BH Reader.
     */
    private void startReader() {
        initReader();
    }

    /**
     * Accesses the Message Handler
     */
    static TalkBackExtractor getMessageHandler(ReaderActivity activity) {
        return activity.messageHandler;
    }

    /**
     * Hides the keyboard
     */
    private void hideSoftKeyboardDelayed() {
        Log.d(ReaderActivity.class.getSimpleName(), "hideSoftKeyboard");
        // The Handler is bound to the calling thread's looper, so this method must run on a thread
        // with a looper. The keyboard is hidden 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(() -> hideSoftKeyboard(), 500);
    }

    private boolean onViewTouch(View view, MotionEvent motionEvent) {
        return this.onTouchEvent(motionEvent);
    }

    @Override
    public void onSleepStateChanged(boolean awake) {
        // Waking sends message 11 and retries direct suspend. Going to sleep marks dialogs closed
        // and disables preloading.
        if (awake) {
            getAnalyticsTracker().sendMessageWithArg(11, 1);
            scheduleDirectSuspend();
        } else {
            setDialogOpen(false);
            setPreloadEnabled(false);
        }
    }

    /**
     * @return launch intent
     */
    public Intent getLaunchIntent() {
        return dataIntent;
    }

    /**
     * Hide system/navigation bar
     */
    public void hideSystemUI() {
        // While the drawer is open, the system bars are left as they are.
        if (isDrawerOpen) {
            Log.d(ReaderActivity.class.getSimpleName(), "hideSystemUI return");
            return;
        }
        Log.d(ReaderActivity.class.getSimpleName(), "hideSystemUI");
        mPageGestureHelper.hide();
    }

    public final void notifyListeners(boolean value) {
        if (this.getCurrentSearch() != null) {
            final List<Page2> pages = this.getCurrentSearch().getPages();
            if (pages != null && pages.size() > 0) {
                for (Page2 p : pages) {
                    p.setVisible(value);
                }
            }
        }
    }

    public void setPendingSeekPage(int value) {
        pendingSeekPage = value;
    }

    @Override
    public final void setSelectionMode(boolean value) {
        selectionMode = value;
    }

    @Override
    public void onSeekCancelled() {

        sendReaderMessage(23, 1, 2, null);
    }

    /**
     * This method is called to get this flag and to force it false for next time.
     *
     * @return true if this constraint applies, false otherwise
     */
    public boolean consumePendingFlag() {
        // This is read-and-clear: the first call after the flag is set returns true, and later
        // calls return false until it is set again.
        boolean consumedValue = pendingFlag;
        pendingFlag = false;
        return consumedValue;
    }

    @Override
    public void startBackgroundTask() {

        // Each call starts a new thread, so overlapping calls can run delayedRedraw concurrently.
        new Thread(() -> delayedRedraw()).start();
    }

    /**
     * Sets the callback.
     */

    public void setCallback(final DebugFlags.ActivityListener listener) {

        this.listener = listener;
    }

    /**
     * Adds the given annotation.
     */
    @Override
    public void onSelectionChanged(Annotation highlight) {
        getBookmarkManager().addAnnotation(highlight);
    }

    /**
     * This method is used to set up the spinner for progress of the book.
     *
     * @param isSetupShowing - to ensure that it is visibly shown
     */
    public void setSpinnerVisibility(boolean isSetupShowing) {
        Log.d(ReaderActivity.class.getSimpleName(), "setSpinnerVisibility : " + isSetupShowing);
        if (isSetupShowing) {
            getSpinnerLayout().setVisibility(View.VISIBLE);
        } else {
            // Hiding the spinner retries direct suspend, because a visible spinner is one of the
            // conditions that blocks it.
            getSpinnerLayout().setVisibility(View.GONE);
            scheduleDirectSuspend();
        }
        spinnerVisible = isSetupShowing;
    }

    /**
     * Returns the content helper.
     *
     * @return ContentHelper
     */
    public ContentHelper getDisplayState() {
        return contentHelper;
    }

    /**
     * Shows the given text boxes on the UI thread.
     *
     * @param boxs
     */
    public void showTextBoxes(final AdobeNativeInterface.TextBox[] boxs) {
        runOnUiThread(() -> setTalkBackLines2(boxs));

    }

    /**
     * Returns the book's progress
     *
     * @return int - progress
     */
    @Override
    public int getBookProgress() {
        int progress = 0;

        // This returns 0 when there is no product or when reading the progress throws.
        try {
            if (product != null) {
                progress = product.getProgress();
            }
        } catch (Exception e) {
            ;
        }
        return progress;
    }

    /**
     * Gets the Bytes from the Book
     *
     * @return byte array
     */
    public byte[] getBookBytes() {
        final String text = getReaderContent().getText();
        // The text is encoded with the platform default charset.
        return text.getBytes();
    }

    /**
     * This is the logic that sets the viewport parameters.
     */
    public void setupViewport() {
        if (DebugFlags.enabled) {
            Log.d(ReaderActivity.class.getSimpleName(),
                    "setViewport: real screen height = " + ReaderCommonUIUtils
                            .getRealScreenHeight() + ", reader content height = "
                            + ReaderCommonUIUtils.getReaderContentHeight());
        }

        // Margins are refreshed before the viewport size is set. The search bar update then runs
        // on a new thread.
        ReaderHelper.refreshMargins(this);
        setViewportSize();
        new Thread(() -> updateSearchBar()).start();
        PdfTileRunnable.clearCallback();

    }

    @Override
    public void onDataLoaded() {

    }

    /**
     * Returns the Footer View
     */
    public FooterView getFooterView() {
        // This returns null when the footer view is missing or is not a FooterView.
        if (!(findViewById(IdIds.footer) instanceof FooterView)) {
            return null;

        }

        return (FooterView) findViewById(IdIds.footer);
    }

    @Override
    public void onFinished() {
        pageLoaded = true;
        // Only the first recorded error is reported once the page has loaded.
        if (bookSettings.hasErrors()) {
            showFeedback(bookSettings.getFirstError());
        }
    }

    /**
     * Footer Info Layout
     */
    public RelativeLayout getFooterInfoLayout() {
        return (RelativeLayout) findViewById(IdIds.footer_info_layout);
    }

    /**
     * Refreshes Screen's accessibility.
     *
     * @return bool
     */
    public boolean refreshAccessibility() {
        // If the accessibility mode disagrees with the page state, it is toggled first. It is then
        // explicitly activated or deactivated to match isCurrentPageValid. The returned value is
        // the final state.
        boolean pdfOrFixedView = isCurrentPageValid();
        if (((BookState.getInstance()) != null)
                && ((AccessibilityMode.isActive() && !pdfOrFixedView)
                || (!AccessibilityMode.isActive() && pdfOrFixedView))) {
            AccessibilityMode.toggle();
        }
        if (pdfOrFixedView) {
            AccessibilityMode.activate();
        } else {
            AccessibilityMode.deactivate();
        }
        return AccessibilityMode.isActive();
    }

    /**
     * Returns the document layout.
     *
     * @return DocumentLayout
     */
    public DocumentLayout getDocumentLayout() {
        return this.documentLayout;
    }

    public boolean isBookLoading() {

        return bookLoading;
    }

    /**
     * This is the Direct Suspend logic.
     * Direct suspend is not scheduled while AudioBooks are downloading.
     */
    public void scheduleDirectSuspend() {
        Log.i("ReaderActivity", "Try to scheduleDirectSuspend");
        // The guards run from cheapest to most specific, and any failing one ends the attempt.
        // Only the last step actually suspends the device.
        if (!NookApplication.hasFeature(75) || DeviceUtils2.isDeviceUnsupported()) {
            return;
        }
        if (paused) {
            Log.i("ReaderActivity", "Reader paused");
            return;
        }
        if (!isBookOpen()) {
            Log.i("ReaderActivity", "Book not open");
            return;
        }
        if (!getBookmarkStore().isUgcLoaded()) {
            Log.i("ReaderActivity", "UGC not loaded");
            return;
        }

        // not allow directsuspend if progress bar shown
        if (isSpinnerShowing()) {
            Log.i("ReaderActivity", "Spinner showing");
            return;
        }

        // do not allow directsuspend within the first 30 seconds from rendering
        long currentTime = System.currentTimeMillis();
        // lastRenderTime is in epoch milliseconds. With a render at 100_000 and a current time of
        // 125_000, the difference of 25_000 is under 30_000, so suspend is skipped.
        if ((currentTime - lastRenderTime) < 30_000) {
            Log.i("ReaderActivity", "Cancel schedule direct suspend for first 30 seconds");
            return;
        }

        Log.i("ReaderActivity", "Start to scheduleDirectSuspend");
        // Suspend is only attempted while the decor view reports the fullscreen system UI flag. If
        // any bars are visible, the attempt is abandoned.
        if ((this.getWindow().getDecorView().getSystemUiVisibility() &
                View.SYSTEM_UI_FLAG_FULLSCREEN) > 0) {

            // An audiobook download in progress blocks suspend even in fullscreen.
            if (DownloadQueue.isDownloading()) {
                Log.i("ReaderActivity", "scheduleDirectSuspend canceled: "
                        + "AudioBooks isDownloading...");
                return;
            }
            Log.i("ReaderActivity", "Start EpdPowerManager scheduleDirectSuspend");
            EpdPowerManager.suspend();

        } else {
            Log.i("ReaderActivity", "Not in FullScreen! scheduleDirectSuspend "
                    + "cancelled");
        }

    }

    public void loadChapterList() {
        // The orientation is read on the calling thread and captured before the worker thread
        // starts.
        final int orientation = getResources().getConfiguration().orientation;
        if (DebugFlags.enabled) {

            Log.d(ReaderActivity.class.getSimpleName(),
                    "setupOrientationInAdobe: Screen size = " + ReaderCommonUIUtils
                            .getRealScreenWidth() + "x" + ReaderCommonUIUtils
                            .getReaderContentHeight() + ", orientation = " + orientation);
        }
        new Thread(() -> updateReaderView(orientation)).start();
    }


    @Override
    public Integer getRemainingPages() {
        Integer page;


        // The result is null when the current page is unknown, so callers must handle null.
        page = BookState.getInstance().getCurrentPageNumber();
        if (page != null) {
            if (BookState.getInstance().isDrp()) {
                if (BookState.getInstance().isRightToLeft()) {

                    Log.d(ReaderActivity.class.getSimpleName(), "Book.getInstance"
                            + "().getTotalPageCount() = " + BookState.getInstance()
                            .getTotalPageCount() + ", Book.getInstance().getCurrentPage() = "
                            + page);
                    // This is a right-to-left DRP book, so the count runs from the end. With 100
                    // total pages and page 40, the result is 60.
                    return BookState.getInstance().getTotalPageCount() - page;
                } else {
                    // For left-to-right DRP books the zero-based page is shifted by one, so page
                    // 40 becomes 41. Non-DRP books return the page number unchanged.
                    page++;
                }
            }
        }


        return page;
    }

    public Set<String> getPreferenceKeys() {

        return ReaderUtils.getImageMimeTypes();
    }

    public boolean isDeviceInteractive() {
        return getPageLoader().isReady();
    }

    protected void setupToolbar() {
        // The logo bitmap is created once and then reused. It is a square of the icon size filled
        // with color 0, which is fully transparent in ARGB_8888.
        if (coverBitmap == null) {
            int sideLength = BitmapSizes.getIconSize(this);
            Bitmap bitmap = Bitmap.createBitmap(sideLength, sideLength, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0);

            coverBitmap = bitmap;
        }
        getSupportActionBar().setHomeActionContentDescription(getString(
                ReaderStringIds.content_descriptor_navigation_up));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        fixToolbarUpButton();

        if (EpdUtils.isColorEpd()) {
            try {
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(DrawableIds.bn_actionbar_bg_secondary));
                // The show/hide animation setter is reached through reflection. Any lookup or
                // invocation failure is logged only when debug flags are on, and setup continues.
                getSupportActionBar().getClass().getDeclaredMethod(
                        "setShowHideAnimationEnabled", boolean.class)
                        .invoke(getSupportActionBar(), Boolean.FALSE);
            } catch (IllegalAccessException e) {
                if (DebugFlags.enabled) {
                    Log.d("ReaderActivity", "setupToolbar", e);
                }
            } catch (InvocationTargetException e) {
                if (DebugFlags.enabled) {
                    Log.d("ReaderActivity", "setupToolbar", e);
                }
            } catch (NoSuchMethodException e) {
                if (DebugFlags.enabled) {
                    Log.d("ReaderActivity", "setupToolbar", e);
                }
            }
        }
        getSupportActionBar().setLogo(new BitmapDrawable(getResources(), coverBitmap));
        // The title is a string of spaces rather than empty, so a title is still set while nothing
        // readable shows.
        getSupportActionBar().setTitle("     ");
    }

    @Override
    public final boolean isPopupAllowed() {
        // Popups are never allowed in this activity.
        return false;
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    public int getFirstVisiblePage() {
        return firstVisiblePage;
    }

    /**
     * Records the error and sends a bug report.
     */
    public void showFeedback(ErrorInfo error) {
        // The product must be non-null here, because its EAN is read unconditionally.
        AnalyticsManager.getSendFeedbackData().mEAN = product.getEan();
        error.setErrorDetails(getKeepWaitingErrorData());
        // Earlier errors are cleared, so the bug report carries only this error.
        bookSettings.clearErrors();
        bookSettings.addError(error);
        final String errorCode = formatErrorCode(error.getErrorCode());
        bookSettings.sendBugReport(errorCode);
        // A fatal error deletes the product through ProductHelper.
        if (error.isFatal()) {
            ProductHelper.deleteProduct(this, product.getEan(), product);
        }
    }

    public void showActionBar() {
        Log.d(ReaderActivity.class.getSimpleName(), "showActionBar");
        showActionBarUi();
    }

    @Override
    public void onLinkClicked(String url) {
        sendReaderMessage(40, 22, 0, url);
    }

    public int getLastVisiblePage() {
        return lastVisiblePage;
    }

    public final boolean isTouchLocked() {
        return touchLocked;
    }

    /**
     * Animates the content in or out; only in pure reading mode.
     *
     * @param isIn - if sliding and bringing in the content
     */
    public void slideContent(boolean isIn) {
        if ((isPureReadingMode())) {
            // Sliding in animates from -150 to 0, and sliding out from 0 to -150. Nothing happens
            // outside pure reading mode.
            animatePageChange((isIn ? -150 : 0), (!isIn ? -150 : 0), isIn, true);

        }
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * Returns whether page curl navigation is active.
     *
     * @return bool
     */
    public boolean isCurlMode() {

        // This is always false for PDF books, and false when there is no current search.
        return ((!BookState.getInstance().isPdfBook()) && ((ReaderActivity.this.getCurrentSearch()
                != null) && (ReaderActivity.this.getCurrentSearch()
                .getHighlightState() == DebugFlags.HighlightState.NAVIGATION_CURL_MODE)));
    }

    /**
     * Sends a message to the reader thread's handler.
     *
     * @param message   - the type of message
     * @param startPage - first message argument
     * @param endPage   - second message argument
     * @param object    - object that might be used
     */
    public final void sendReaderMessage(int message, int startPage,
                                        int endPage, Object object) {
        // The reader thread and its handler are not always available, so the handler is fetched
        // again on every call and the message is dropped silently when either is missing.
        if (bookManager != null) { // not valid at all times.
            messageHandler = bookManager.getHandler();
            if (messageHandler != null) {
                // remove pending messages of the same kind
                messageHandler.removeMessages(message);
                messageHandler.sendMessage(messageHandler.obtainMessage(message,
                        startPage, endPage, object));
            }
        }
    }

    @Override
    public void onAnnotationChanged() {
        // The text hash is computed off the main thread on the shared reader executor. The
        // follow-up messages run on the main thread once the hash is ready.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                return getReaderContent().getTextHash();
            }

            @Override
            protected void onPostExecute(String s) {
                getLookupHelper().refresh();
                sendReaderMessage(25, 0, 1, s);
                getAnalyticsTracker().sendMessageWithArg(11, 1);
            }
        }.executeOnExecutor(ReaderApplication.getExecutor());
    }

    @Override
    public void onAnnotationChangedSetting() {
        if (DebugFlags.enabled) {
            Log.d("ReaderActivity", "onSetAnnotation: isShowHighlightsSetting? " + getPurchaseHelper().isHighlightsShown());
        }
        if (getPurchaseHelper().isHighlightsShown()) {
            getBookmarkStore().setHighlightsVisible(true);
        } else {
            // Hiding highlights also marks the page as fixed, while showing them leaves that state
            // untouched.
            getBookmarkStore().setHighlightsVisible(false);
            BookState.getInstance().setFixedPage(true);
        }
    }

    public String getHelperText() {
        return getResources().getString(ReaderStringIds.helper);
    }

    /**
     * Unlike sendReaderMessage, earlier pending messages of the same type are not removed, so
     * repeated calls queue repeated deliveries. Nothing is sent while the reader thread or its
     * handler is missing.
     */
    public final void sendDelayedMessage(final int message, final String description, final long delay) {
        if (bookManager == null) {
            return;
        }
        messageHandler = bookManager.getHandler();
        if (messageHandler != null) {
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(message, description), delay);
        }
    }

    public void scheduleKeepWaiting(final long time) {
        if (((BookState.getInstance().isSyncingBook()))
                || (BookState.getInstance().isDrp())
                || (BookState.getInstance().isPdfBook())
                || (isPageTurnPending)
                || (!isBookNotReady())
                || (bottomTipLayout == null)
                || (mSpinnerHelper.isTipShowing())) {
            return;
        }
        // The tip is scheduled only when the tutorial preference equals exactly 1 and the activity
        // is not visible. Any other value skips it.
        final boolean touchScreenTipEnabled = UiPreferences.getTutorialInt("pref_epub_reader_bottom_tip", 0) == 1;
        if (touchScreenTipEnabled && !isActivityVisible) {
            PopupWindow window = bottomTipPopup;
            if (window != null) {
                try {
                    // The dismiss listener is cleared before dismissing, so removing the old popup
                    // does not trigger its dismiss callback. Failures while dismissing are
                    // ignored.
                    window.setOnDismissListener(null);
                    bottomTipPopup.dismiss();
                } catch (Exception e) {

                }
                bottomTipPopup = null;
            }

            try {
                findViewById(IdIds.empty_view).setVisibility(
                        View.VISIBLE);
                // Any pending tip is removed before posting again, so normally only one tip
                // runnable is queued at a time.
                mainHandler.removeCallbacks(tipRunnable);
            } catch (Exception e) {

            }

            // The delay time is in milliseconds and counts from this call.
            mainHandler.postDelayed(tipRunnable, time);
        }
    }

    @Override
    public void requestPageUpdate() {
        sendReaderMessage(24, 0, 0, null);
    }

    public String getKeepWaitingErrorData() {
        Log.x("ReaderActivity", "getKeepWaitingErrorData");
        StringBuilder sb = new StringBuilder();
        // The elapsedTime field holds the book-open moment in epoch milliseconds, and the local
        // variable below shadows it. A value of 0 means the open time is unknown and yields 0
        // seconds.
        long bookOpenMoment = elapsedTime;
        // The wait time is reported in whole seconds. A book opened 90_500 ms ago reports 90.
        long elapsedTime = (bookOpenMoment != 0
                ? (System.currentTimeMillis() - bookOpenMoment) / 1000 : 0);

        sb.append("\"Book Open Wait Time\" = ");
        sb.append(elapsedTime);
        sb.append(" seconds; ");

        sb.append("\"Ingestion Ticket\" = ");
        // This is 1 whenever Keep Waiting was pressed at least once, and 0 otherwise.
        sb.append(keepWaitingCount > 0 ? 1 : 0);
        sb.append("; ");

        sb.append("\"Keep Waiting Button Hit Count\" = ");
        sb.append(keepWaitingCount);
        sb.append("; ");

        sb.append("\"time\" = ");
        sb.append(new Date(System.currentTimeMillis()));
        return sb.toString();
    }

    public final boolean isSuspendPending() {
        return isAutoPageTurn;
    }

}
