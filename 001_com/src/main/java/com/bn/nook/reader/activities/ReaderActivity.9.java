package com.bn.nook.reader.activities;

import reader.control.ActionHandler;
import reader.control.ReaderController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.FooterInfoStateUtil;
import com.bn.nook.reader.util.PageList;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SyncUtils;
import com.bn.nook.widget.MenuPopupWindow;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.view.SafeToast;

import navigation.PageNavigator;

import power.ScreenWakeHelper;

import reader.state.BookState;
import reader.state.DeviceHelper;

import reading.ReadingStatus;

import render.PageRenderer;

import res.ActionDispatcher;
import res.Ids;
import res.Strings;

/**
 * Reader screen. Receivers and the sensor listener are registered in onResume. The receivers are
 * dropped in onPause, and the sensor and touch-exploration listeners in onStop. Keep each
 * registration paired with its removal when moving either one.
 */
public class ReaderActivity extends BaseAppCompatActivity implements Callbacks, SensorEventListener, AdobeCallbacks, PageNavigator, FontNameResolver {

    private static final String SAVE_GOTO_LOCATION = "goto_location";
    private static final String SAVE_CURRENTREAD = "currentRead_keyPressed";
    private static final String SAVE_PRODUCT = "marshalledParcelableProduct";

    private Product product;
    private ProfileHelper.AccountState bookInfo;
    private static final String ACTION_AUTO_PAGE_TURNT = "com.bn.nook.reader.activities.action.AUTO_PAGE_TRUN";

    private static final String TAG = "ReaderActivity";
    private static PageList activeSession;

    private ActionDispatcher keyHandler;

    private Intent launchIntent;

    private ActionHandler actionHandler;
    private Intent dataIntent;
    private PageRenderer contentHelper;
    private int chapterPageCount;

    private boolean isKeyLocked = false;
    long timeBeforetTurnPage = 0;

    private boolean isLayoutPending = false;
    private boolean isFullscreen;
    private boolean isRecreated;
    private boolean blockSaveLrpOnFocus = false;

    protected boolean footerVisible2;
    protected View divider;
    private boolean highlighted;
    private int brightnessLevel;

    private String bookFilePath;
    private String bookPath;
    private boolean isAudioBookReady  = false;

    private boolean isFooterShown  = false;
    private boolean isBookmarked = false;

    private boolean isFirstLaunch3 = true;
    private boolean isReturning =  true;
    private boolean isPaused2 = false;
    private boolean isDrawerOpen = false;
    private boolean isOobeDone = false;
    private boolean isLoading = false;

    private long lastPageTime = 0;

    private ReaderMode readingMode = ReaderMode.PURE_READING;
    private String gotoLocation  = null;
    
    private ReaderController currentRef = null;
    private MenuPopupWindow menuPopup = null;
    private boolean focusLostFlag = false;
    private boolean isFirstLaunch2 = false;
    private boolean isAutoRotate = true;
    private boolean isMenuOpen;
    private boolean isHandlingResize = false;
    private boolean isDisplayReady;
    private boolean isDialogShowing = false;
    private boolean launchedFromLibrary = false;

    SensorManager sensorManager;
    Sensor lightSensor;
    boolean isFaceUp;
    boolean hasSensor;
    private boolean currentRead = false;
    private boolean isAutoPageTurn = false;
    private boolean isHeadsetPlugged = false;
    private final Handler mainHandler2;

    private boolean isPageLoaded = false;

    private TipController mSpinnerHelper;
    private RelativeLayout bottomTipLayout;
    private Handler uiHandler = new Handler();
    private final int maxTimerDelay;

    private final BroadcastReceiver debugRandomTestReceiver;

    private final BroadcastReceiver lockScreenReceiver;

    private final BroadcastReceiver launchDetailsReceiver;

    private final BroadcastReceiver autoPageTurnReceiver;

    private final BroadcastReceiver mediaEjectReceiver;

    private final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In EPD mode a key lock swallows every key-up before any paging logic runs.
        if (EpdUtils.isEpdMode()) {
            if (isKeyLocked) {
                return true;
            }
        }
        Log.d(TAG, "ChangePage: keyCode = " + keyCode + ", NookApplication.hasFeature(FeatureFlags.FLAG_FAST_FLIP) = " + NookApplication.hasFeature(50) + ", mPageForwardSetting = " + brightnessLevel);
        if (EpdUtils.isNextPageKey(keyCode)) {
            if (NookApplication.hasFeature(50)) {
                contentHelper.turnPage(brightnessLevel == 0 ? 1 : 0);
                return true;
            }
        } else if (EpdUtils.isPrevPageKey(keyCode) && NookApplication.hasFeature(50)) {
            contentHelper.turnPage(brightnessLevel != 0 ? 1 : 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Leaving multi-window mode hides the system UI again.
        if (!isInMultiWindowMode) {
            getAnalyticsTracker().sendMessage(7);
            hideSystemUI();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CrashTracker.leaveBreadcrumb("Reader onNewIntent " + this);
        super.onNewIntent(intent);
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onNewIntent: " + this + ", data=" + intent.getDataString());
        }
        isReturning = true;
        isFirstLaunch3 = false;


        // The PDF flag is read before the new intent is applied so a switch between PDF and text
        // can be detected afterwards.
        boolean wasPDF = BookState.getInstance().isPdfBook();

        // The new intent is installed before the reset so that getIntent() in the DRP check below
        // sees it.
        setIntent(intent);

        resetSessionState();

        applyIntent(intent);

        setIntent(intent);

        // if we changed from PDF to text or vice versa, restart reader
        if (wasPDF != BookState.getInstance().isPdfBook()) {
            Log.d(TAG, "pdf type changed, restart reader newIsPDF: " + BookState.getInstance().isPdfBook());
            // A change of book type is not reconfigured in place. The activity restarts with the
            // same intent, and the return skips the DRP handling.
            finish();
            startActivity(intent);
            return;
        }

        // New DRP?
        if( BookState.getInstance().setFromMimeType(getIntent().getDataString())
                && (null != currentRef)
                && !Uri.parse(dataIntent.getDataString()).equals(Uri.parse(intent.getDataString()))) {
            Log.i(TAG, "onNewIntent: new DRP");
            currentRef.closeDrp();
            initDrp();
        }

        // Flag guardando se a ultima aplicacao a chamar o leitor foi a biblioteca
        launchedFromLibrary  = intent.getBooleanExtra( "launch_from_library" , false );

        closeHighlightsActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While isHandlingResize is set, further selections skip all dispatch and go straight to
        // super. The flag is set here, and resetPendingState is posted to run 500 ms later.
        if (isHandlingResize) {
            return super.onOptionsItemSelected(item);
        }
        isHandlingResize = true;
        if (this.uiHandler != null)
            this.uiHandler.postDelayed(() -> resetPendingState(), 500L);
        int id = item.getItemId();
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onOptionsItemSelected: " + this.isMenuOpen);
        }
        // divider is cleared on every selection, and only the TOC item sets it again.
        this.divider = null;
        if (id == Ids.action_view_details) {
            this.keyHandler.dispatchAction(8);
            return true;
        } else if (id == Ids.action_bookmark) {
            this.keyHandler.dispatchAction(5);
            return true;
        } else if (id == Ids.action_jump_to_page) {
            this.keyHandler.dispatchAction(6);
            return true;
        } else if (id == Ids.action_adjust_brightness) {
            showActionDialog();
            resetTextSettings();
            setFirstRunDone(true);
            return true;
        } else if (id == Ids.action_search) {
            this.keyHandler.dispatchAction(3);
            return true;
        } else if (id == Ids.action_facebook_share) {
            // Sharing needs a non-empty, digits-only EAN. Without a network connection, and unless
            // feature 75 is on, only a toast is shown. The item is consumed either way.
            if (!TextUtils.isEmpty(BookState.getInstance().getEan())) {
                if (TextUtils.isDigitsOnly(BookState.getInstance().getEan())) {
                    if (!(AppSettingsUtils.isNetworkConnected() || NookApplication.hasFeature(75))) {
                        SafeToast.createFromText(this, getResources().getString(Strings.message_no_internet_connection), 0 ).show();
                    } else {
                        getBookmarkManager().onShareStarted();
                        CommonLaunchUtils.shareFacebookDeprecated(this, BookState.getInstance().getTitle(),
                                 BookState.getInstance().getAuthor(),  BookState.getInstance().getImageUrl(), BookState.getInstance().getProductUrl(),
                                "Currently reading on ", AnalyticsUtils.ShareScreenType.READER);
                    }
                }
            }
            return true;
        } else if (id == Ids.action_share) {
            // Unlike the other handled items, this one also continues to
            // super.onOptionsItemSelected.
            this.keyHandler.dispatchAction(4);
        } else if (id == Ids.action_text_settings) {
            this.keyHandler.dispatchAction(11);
            resetTextSettings();
            setFirstRunDone(true);
            return true;
        } else if (id == Ids.action_toc) {
            this.keyHandler.dispatchAction(10);
            this.divider = findViewById(Ids.action_toc);
            return true;
        } else if (id == Ids.action_settings) {
            this.keyHandler.dispatchAction(9);
            return true;
        } else if (id == Ids.action_lookup) {
            this.keyHandler.dispatchAction(7);
            return true;
        } else if (id == 16908332) {
            // With EPD and feature 75 the exit is deferred 700 ms through exitAfterEpdRefresh.
            // Otherwise the activity goes back and finishes at once.
            if (EpdUtils.isEpdMode() && NookApplication.hasFeature(75)) {
                mainHandler2.postDelayed(() -> exitAfterEpdRefresh(), 700L);
            } else {
                onBackPressed();
                finish();
            }
            return true;
        } else if (BookState.getInstance().isDrp() && getReaderHelper() != null) {
            getReaderHelper().getMenuDispatcher().dispatch(id);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isPaused2 = true;
        CrashTracker.leaveBreadcrumb("Reader onPause " + this);
        super.onPause();

        Log.d(TAG, "onPause: " + this + ", mProduct.getEan() = " + (product == null ? null : product.getEan()));

        // This releases what onResume acquires under the same feature and device condition.
        if (NookApplication.hasFeature(75)) {
            if(!DeviceUtils2.isSupportedDevice())
                ScreenWakeHelper.release();
        }

        Log.d(TAG, "mIsKeepWaitingTimerCounting = " + isAutoPageTurn + ", EpdUtils.isEpdMode() = " + EpdUtils.isEpdMode());
        if (isAutoPageTurn && EpdUtils.isEpdMode()) {
            onDismiss();
        }

        saveCurrentLocation();
        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }
        cancelKeepWaiting();
        getAnalyticsTracker().sendMessage(7);
        if (EpdUtils.isEpdMode()) {
            if (NookApplication.hasFeature(50)) {
                if (DebugFlags.DEBUG) {
                    Log.d(TAG, "onPause: " + this + ", isFullRefreshed? " + getDisplayState().isFullRefreshed());
                }
                // Fast refresh is enabled only when the screen is not already fully refreshed.
                EpdUtils.setUseFastRefresh(!getDisplayState().isFullRefreshed());
            }
            ReaderCommonUIUtils.clearScreenOffListener();
        }
        ReaderCommonUIUtils.cancelScreenOff(isFinishing());
        getBookmarkManager2().pause();
        // While the page is not loaded, blockSaveLrpOnFocus stops a focus change from saving the
        // reading position. The position is saved asynchronously here instead, and onResume clears
        // the flag.
        if (!isPageLoaded) {
            blockSaveLrpOnFocus = true;
            Log.d(TAG, "onPause set mBlockSaveLrpOnFocusChange = true");
            saveLrpAsync(false);
        }
        SyncUtils.triggerSync();
        if (getCurrentSearch() != null) {
            getCurrentSearch().onDestroyReader();
        }
        if (isHighlighted()) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, " [READER]        [SYNC] ");
            }
            ReaderHelper.sendSyncIntentForBook(BookState.getInstance().getBookDna());
        } else {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, " [READER]        [DO NOT SYNC] ");
            }
        }
        saveLastReadPage(BookState.getInstance().getEan());
        clearColorFilter();
        // "NA" means no error code is recorded yet. bookPath is stored there on pause, and
        // onResume reads it back into bookPath, so the value survives across pauses.
        if (bookPath != null && AnalyticsManager.getInstance().contentConsumedData.mErrorCode.equals("NA")) {
            AnalyticsManager.getInstance().contentConsumedData.mErrorCode = bookPath;
        }
        // The report is saved unless a headset is plugged and no other page was entered. onResume
        // clears the consumed data under the same condition, so change both together.
        if (!isHeadsetPlugged || AnalyticsManager.getInstance().contentConsumedData.mDoesEnterAnotherPage) {
            ContentConsumedReport report = buildConsumedReport();
            AnalyticsManager.saveContentConsumed(report);
        }
        // Each unregister is wrapped because a receiver may not be registered at this point.
        // Android throws in that case, and the rest of onPause must still run.
        if (DebugFlags.DEBUG) {
            try {
                unregisterReceiver(this.debugRandomTestReceiver);
            } catch (Exception e) {
            }
        }
        if (this.launchDetailsReceiver != null) {
            try {
                unregisterReceiver(this.launchDetailsReceiver);
            } catch (Exception e2) {
            }
        }
        try {
            unregisterReceiver(this.autoPageTurnReceiver);
        } catch (Exception e3) {
        }
        stopMiniPdpService();
        if (BookState.getInstance().isDrp() && getReaderHelper() != null) {
            getReaderHelper().clearMenu();
        }
        getBookmarkManager().onPauseTracking();
        if (activeSession != null) {
            activeSession.onActivityPaused();
        }
        try {
            unregisterReceiver(this.mediaEjectReceiver);
        } catch (IllegalArgumentException e4) {
        }
        try {
            unregisterReceiver(this.lockScreenReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupToolbar();
        MenuItem bookMarkItem = menu.findItem(Ids.action_bookmark);
        if (bookMarkItem != null) {
            Integer currentPage = BookState.getInstance().getCurrentPageNumber();
            // A null current page counts as not bookmarked, so the menu offers to add one.
            if (currentPage != null && getBookmarkStore().hasBookmark(currentPage)) {
                bookMarkItem.setTitle(Strings.cnp_remove_bookmark);
            } else {
                bookMarkItem.setTitle(Strings.cnp_add_bookmark);
            }
        }
        MenuItem shareMenuItem = menu.findItem(Ids.action_share);
        if (shareMenuItem != null) {
            // Share is hidden for a non-numeric EAN, a sideloaded or deferred book, or a socially
            // restricted product. The Facebook item below uses the same rules, so keep both
            // conditions in step.
            if (!ReaderHelper.isNumeric(BookState.getInstance().getEan())
                    || BookState.getInstance().getBookDna() == DebugFlags.BookType.SIDELOADED_BOOK
                    || BookState.getInstance().getBookDna() == DebugFlags.BookType.DEFERRED_BOOK
                    || CommonLaunchUtils.isSocialRestrictedForProduct(this, bookInfo, null)) {
                shareMenuItem.setVisible(false);
            } else {
                shareMenuItem.setVisible(true);
            }
        }
        MenuItem facebookMenuItem = menu.findItem(Ids.action_facebook_share);
        if (facebookMenuItem != null) {
            if (!ReaderHelper.isNumeric(BookState.getInstance().getEan())
                    || BookState.getInstance().getBookDna() == DebugFlags.BookType.SIDELOADED_BOOK
                    || BookState.getInstance().getBookDna() == DebugFlags.BookType.DEFERRED_BOOK
                    || CommonLaunchUtils.isSocialRestrictedForProduct(this, bookInfo, null)) {
                facebookMenuItem.setVisible(false);
            } else {
                facebookMenuItem.setVisible(true);
            }
        }
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onPrepareOptionsMenu: mOobeDone = " + isOobeDone);
        }
        // The flag is cleared as soon as the post is made, so the tips appear once, 150 ms later.
        if (isOobeDone) {
            mainHandler2.postDelayed(() -> showOobeTips(), 150L);
            isOobeDone = false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CrashTracker.leaveBreadcrumb("Reader onRestoreInstanceState " + this);

        Log.d(TAG, "onRestoreInstanceState: " + savedInstanceState);
        // Extras are copied back into dataIntent before the rest of the state is restored from the
        // bundle.
        copyExtrasFromBundle(dataIntent, savedInstanceState);
        restoreFromBundle(savedInstanceState);
    }

    @Override
    protected void onResume() {
        CrashTracker.leaveBreadcrumb("Reader onResume " + this);
        // Exceptions from super.onResume are swallowed so the reader still registers its receivers
        // and refreshes.
        try {
            super.onResume();
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                Log.d(TAG, "onResume: " + this+": "+e);
            }
        }
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onResume: " + this + ", mode = " + readingMode);
        }
        ReaderUtils.verifyIngestionHashes(this, product);
        AnalyticsManager.getInstance().tagActiveComponent("READER");

        blockSaveLrpOnFocus = false;
        Log.d(TAG, "onResume set mBlockSaveLrpOnFocusChange = false");

        registerListeners();
        if (activeSession != null) {
            activeSession.onActivityResumed(this);
        }
        refreshUi();
        hideSoftKeyboardDelayed();
        refreshPageState();
        ReaderCommonUIUtils.keepScreenOn(getWindow());

        if (EpdUtils.isEpdMode()) {
            // The screen-off timeout falls back to 0 when the setting is missing.
            ReaderCommonUIUtils.configureScreenOff(Settings.System.getInt(getContentResolver(), "screen_off_timeout", 0), () -> onScreenTimeoutChanged());
        }

        if (!isFirstLaunch2) {
            getAnalyticsTracker().sendMessage(7);
            hideSystemUI();
        }
        // The session reset and the PDF chapter list load run on background threads, off the main
        // thread.
        new Thread(() -> resetReaderSession()).start();
        if (BookState.getInstance().isPdfBook()) {
            new Thread(this::loadChapterList).start();
        }
        isPaused2 = false;

        getBookmarkStore().load();

        getAnalyticsTracker().sendMessage(13);
        clearWaitingForPage();

        if (!AnalyticsManager.getInstance().contentConsumedData.mErrorCode.equals("NA")) {
            bookPath = AnalyticsManager.getInstance().contentConsumedData.mErrorCode;
        }

        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.EPUB_READER);

        if(!isHeadsetPlugged || AnalyticsManager.getInstance().contentConsumedData.mDoesEnterAnotherPage) {
            AnalyticsManager.getInstance().contentConsumedData.clearExpandImageCount();
            AnalyticsManager.getInstance().contentConsumedData.clear();
            AnalyticsManager.getInstance().contentConsumedData.setStartTime();
            AnalyticsManager.getInstance().contentConsumedData.stopProductOpenTimer();


        }

        getAnalyticsTracker().sendMessage(28);

        updateReadingProgress();
        invalidateOptionsMenu();

        if (launchDetailsReceiver != null)
            ActivityHelper.registerReceiver(this, launchDetailsReceiver, new IntentFilter("com.lorvoro.lib.shop.action.show.details"));

        if (DebugFlags.DEBUG) {
            ActivityHelper.registerReceiver(this, debugRandomTestReceiver, new IntentFilter("Intent.Action.start_random_test_for_rmsdk_reader"));
        }

        ActivityHelper.registerReceiver(this, autoPageTurnReceiver, new IntentFilter(ACTION_AUTO_PAGE_TURNT));
        if (getCurrentSearch() != null) {
            getCurrentSearch().onStartReader();
        }
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        // A true isLoading records "No" and a false one records "Disabled".
        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = isLoading ? "No" : "Disabled";

        if (isBookLoading() && isDeviceInteractive()) {
            // The page menu appears after 2 s only if the book is still loading and the device is
            // interactive.
            new Handler().postDelayed(() -> showPageMenu(), 2000L);
        }
        ReadingStatus.update(ReadingStatus.Status.CURRENTLY_READING);

        AnalyticsManager.getInstance().contentConsumedData.stopOpenTimer();
        if (!isHeadsetPlugged) {
            AnalyticsManager.getInstance().contentConsumedData.stopProductOpenTimer();
        }
        if (!DeviceHelper.isStatusBarAlwaysShown(this, getBookId())) {
            EpdUtils.restoreStatusBar();
        } else {
            AnalyticsManager.getInstance().contentConsumedData.mAlwaysStatusBar = true;
        }
        applyWindowInsets();
        if (isActionBarShowing()) {
            if (getSupportActionBar().isShowing()) {
                hideActionBar();
            }
            focusLostFlag = false;
        }
        // The key is read as it stands, defaulting to true when unset.
        isAutoRotate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_sideload_suggestion", true);
        if (NookApplication.hasFeature(50)) {
            brightnessLevel = getPageForwardSetting(this);
        }
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onResume: " + this + ", isBookOpen() = " + isBookOpen2() + ", isChapterListLoaded() = " + BookState.getInstance().isChapterListLoaded() + ", isHighlightingDoneOnBookOpen() = " + BookState.getInstance().isHighlightingDoneOnBookOpen());
        }
        if (isBookOpen2()) {
            loadBookContents();
        }

        if (isBookOpen2() && BookState.getInstance().isChapterListLoaded() && BookState.getInstance().isHighlightingDoneOnBookOpen()) {
            // turning off tracking upon open
            getBookmarkManager().setTracking(false);
            saveCurrentLocation();
        }

        if (isBookNotReady()) {
            getTocController().kickOffLrp();
        }

        if (BookState.getInstance().isDrp()) {
            getHandler().sendEmptyMessage(211);
        }
        getBookmarkManager().onResumeTracking();
        // MEDIA_EJECT broadcasts carry a data URI, so the filter needs the "file" scheme or it
        // would never match.
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
        mediaFilter.addDataScheme("file");
        ActivityHelper.registerReceiver(this, mediaEjectReceiver, mediaFilter);
        scheduleKeepWaiting(5000L);
        // The listener is registered only when a sensor exists. onStop removes it under the same
        // check.
        if (hasSensor) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        applyFooterMode();
        // This mirrors the release in onPause.
        if(NookApplication.hasFeature(75)){
            if(!DeviceUtils2.isSupportedDevice())
                ScreenWakeHelper.acquire();
        }
        if (EpdUtils.isEpdMode() && isDisplayReady) {
            if (isEpdRefreshPending()) {
                onReadyToOpen();
            }
        }
        registerWifiReceiver();
        closeOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        CrashTracker.leaveBreadcrumb("Reader onSaveInstanceState " + this);
        Log.d(TAG, "onSaveInstanceState");
        if (product != null) {
            // The cast requires product to be a ParcelableProduct.
            outState.putByteArray(SAVE_PRODUCT, ((ParcelableProduct) product).toBytes());
        } else if (dataIntent.getExtras() != null && dataIntent.getExtras().getByteArray(SAVE_PRODUCT)!= null) {
            outState.putByteArray(SAVE_PRODUCT, dataIntent.getExtras().getByteArray(SAVE_PRODUCT));
        }
        if (dataIntent.getExtras() != null && !TextUtils.isEmpty(dataIntent.getExtras().getString("prevScreen"))) {
            outState.putString("prevScreen", dataIntent.getExtras().getString("prevScreen"));
        }
        outState.putBoolean(SAVE_CURRENTREAD, currentRead);
        // An empty location is not saved.
        if (!TextUtils.isEmpty(gotoLocation)) {
            outState.putString(SAVE_GOTO_LOCATION, gotoLocation);
        }
        saveHistoryState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        boolean z = true;
        // A z value of 0 or more counts as face up, so 9.8 is face up and -9.8 is face down. Only
        // a change of orientation does anything.
        boolean readerDialog = se.values[2] >= 0.0f;
        if (isFaceUp != readerDialog) {
            isFaceUp = readerDialog;
            if (isFaceUp) {
                    // Turning face up cancels the keep-waiting timer only once the page time
                    // exceeds the sensor threshold. Turning face down always cancels it.
                    if (!BookState.getInstance().isPageTimeExceeded(getSensorThreshold())) {
                        z = false;
                    }
                    if (z) {
                        cancelKeepWaiting();
                    }
            } else {
                cancelKeepWaiting();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onStart: " + this);
        }
        this.mSpinnerHelper.show();
        refreshPageState();
        getBookmarkManager().onStartTracking();
        getAnalyticsTracker().sendMessage(23);
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            accessibilityManager.addTouchExplorationStateChangeListener(this.touchExplorationListener);
            // The listener is called once with the current state so the reader matches it before
            // any change arrives.
            this.touchExplorationListener.onTouchExplorationStateChanged(accessibilityManager.isTouchExplorationEnabled());
        }
        // For reflowable text, the footer tip is invisible but still takes space and cycles the
        // footer mode on click. For an audio book it is removed from layout.
        if (isTextReflowable()) {
            FooterInfoStateUtil.loadFooterInfoState();
            applyFooterMode();
            if (bottomTipLayout != null) {
                bottomTipLayout.setVisibility(View.INVISIBLE);
                bottomTipLayout.setOnClickListener((view) -> cycleFooterModeAsync(view));
            }
        } else if (isAudioBookReady) {
            if (bottomTipLayout != null) {
                bottomTipLayout.setVisibility(View.GONE);
            }
        }
        postStartupDelay(200L);
    }

    @Override
    protected void onStop() {
        CrashTracker.leaveBreadcrumb("Reader onStop start " + this);
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "onStop: " + this);
        }
        super.onStop();
        cancelAutoPageTurn();
        getAnalyticsTracker().sendMessage(19);
        stopMiniPdpService();
        stopSensorListening();
        isReturning = true;
        // The first-launch flag survives a stop only for in-store books.
        if (BookState.getInstance().getBookDna() != DebugFlags.BookType.INSTORE_BOOK) {
            this.isFirstLaunch3 = false;
        }
        if (isBookOpen2()) {
            notifyListeners(false);
        }
        getBookmarkManager().onStopTracking();
        CrashTracker.leaveBreadcrumb("Reader onStop finish " + this);
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(this.touchExplorationListener);
        }
        if (hasSensor) {
            sensorManager.unregisterListener(this);
        }
    }

}
