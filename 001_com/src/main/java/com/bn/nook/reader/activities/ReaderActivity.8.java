package com.bn.nook.reader.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.reader.addon.AddOnManager;
import annotations.AnnotationStore;
import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.OrientationMonitor;
import base.PageGestureHelper;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.receivers.ReceiverForBookmarksAndAnnotations;
import com.bn.nook.reader.receivers.ReceiverForHighlightUpdated;
import com.bn.nook.reader.ui.ReaderPageView;
import com.bn.nook.reader.ui.ReaderPanel;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.KeyEventLogger;
import com.bn.nook.reader.util.ReaderViewModel;
import com.bn.nook.reader.util.TalkBackExtractor;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.ActivityMonitor;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ProfileStats;
import com.bn.nook.util.UiPreferences;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.ReaderType;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import reader.control.ReaderController;
import core.DimenIds2;
import core.IdIds;
import core.KeyHandler;
import core.MenuIds;
import core.StateCache;
import dialogs.ActionDialog;
import files.FileUtils;
import fonts.FontLoader;
import instore.InStoreSessionManager;
import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import navigation.PageNavigator;
import app.provider.CoreContext;
import app.model.ProfileHelper;
import scrubber.PageScrubber;
import reader.state.BookState;
import reader.state.DeviceHelper;
import app.executor.TaskExecutor;
import app.settings.UpgradePrefs;
import urls.UrlFactory;

public class ReaderActivity extends BaseAppCompatActivity
        implements PageNavigator, Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver {

    /**
     * Static, so every ReaderActivity instance shares one single-thread executor:
     * registerReaderListener from onCreate and unInitCache from onDestroy run one at a time, in
     * the order they were submitted across all instances.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Key handler
     */
    private KeyHandler keyHandler;

    private ReaderPageView readerView;

    /** AddOn manager */
    private AddOnManager pageRenderer;

    private AnnotationStore annotationStore;

    private PageScrubber pageScrubber;

    private OrientationMonitor mReaderState;

    private RelativeLayout bottomTipLayout;
    private TextView bookModeLabel;
    private TextView chapterModeLabel;
    private TextView pageInfoText;
    private TextView pageAndBookLabel;

    private boolean isKeyLocked = false;
    private long lastRenderTime;

    private ReaderController addOnHolder = null;
    private static ReaderViewModel readerSession;

    SensorManager sensorManager;
    Sensor accelerometer;
    boolean hasSensor;

    private boolean dialogOpen;
    private boolean isPaused;
    private boolean isInitialized;
    private int chapterPageCount;
    private int bookPageCount;
    private int brightnessLevel;

    private ProfileHelper.AccountState bookInfo;

    private LookupWordsObserver lookupObserver;

    private Bitmap coverBitmap;

    private boolean isFullscreen;

    private TalkBackExtractor messageHandler;

    private long elapsedTime;
    long createdAtMillis = 0L;

    private View contentView;
    private View contentView2;
    private TipController mSpinnerHelper;
    private ActionDialog actionDialog;

    private boolean receiversRegistered = false;

    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);
    private ReceiverForHighlightUpdated highlightReceiver = new ReceiverForHighlightUpdated(this);

    private final ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getTocController());
    private final ReceiverForBookmarksAndAnnotations bookmarkReceiver = new ReceiverForBookmarksAndAnnotations(getBookmarkStore());

    private HeadsetStateBroadcastReceiver headsetReceiver = new HeadsetStateBroadcastReceiver();
    private AudioBookEventReceiver audioBookReceiver = new AudioBookEventReceiver();
    private boolean isAudioBookReady = false;

    private ReaderMode readingMode = ReaderMode.PURE_READING;

    private DrawerLayout.DrawerListener drawerListener;

    private boolean isAudioPlaying;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isPaused2 = false;

    private AnnotationStore annotationStoreUnused;
    private boolean isDrawerOpen = false;
    private boolean isLoading = false;

    private Intent launchIntent;
    private boolean isDestroyed;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Breadcrumb comes first so that a crash anywhere in setup is tagged with this instance.
        CrashTracker.leaveBreadcrumb("Reader onCreate " + this);

        FontLoader.init(this);

        ActivityMonitor.attach(this);

        // FontLoader and ActivityMonitor are set up before the base class onCreate runs.
        super.onCreate(savedInstanceState);

        String version = DeviceUtils.getVersionNameFromManifest(this, getPackageName());

        Log.d("ReaderActivity", "Version Name: " + version);

        Log.d("ReaderActivity", "onCreate: " + this);

        ReaderApplication.setReaderProvider(this);

        // Entering multi-window, or a size or zone change, marks navigation and defers orientation
        // handling by the configured delay. Leaving multi-window handles the orientation at once.
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

            @Override
            public void onModeChanged(boolean isMultiWindow) {
                Log.d("ReaderActivity", "StateChangeListener: onModeChanged: " + isMultiWindow);
                hideSystemUI();
                if (isMultiWindow) {
                    ReaderActivity.setNavigating(ReaderActivity.this, true);
                    scheduleOrientationChange(getResources().getConfiguration().orientation, getResources().getInteger(DimenIds2.s_multi_window_change_size_delay));
                } else {
                    onOrientationChanged(getResources().getConfiguration().orientation);
                }
                CommonLaunchUtils.reportOrientation(ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo2().width(), getRectInfo2().height());
            }

            @Override
            public void onSizeChanged(Rect rect) {
                Log.d("ReaderActivity", "StateChangeListener: onSizeChanged: " + rect);
                ReaderActivity.setNavigating(ReaderActivity.this, true);
                scheduleOrientationChange(getResources().getConfiguration().orientation, getResources().getInteger(DimenIds2.s_multi_window_change_size_delay));
                CommonLaunchUtils.reportOrientation(ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo2().width(), getRectInfo2().height());

            }

            @Override
            public void onZoneChanged(int zone) {
                Log.d("ReaderActivity", "StateChangeListener: onZoneChanged: " + zone);
                ReaderActivity.setNavigating(ReaderActivity.this, true);
                scheduleOrientationChange(getResources().getConfiguration().orientation, getResources().getInteger(DimenIds2.s_multi_window_change_size_delay));

            }
        });

        //sensor code
        sensorManager  		= ((SensorManager)getSystemService(SENSOR_SERVICE));
        List<Sensor> sensors= sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Only the first accelerometer is used; hasSensor stays false when the device reports
        // none.
        if(sensors.size()>0){
            hasSensor		= true;
            accelerometer		= sensors.get(0);
        }else
            hasSensor		= false;


        // Use the XmlPull-based SAX driver
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");

        startIndexThread();

        keyHandler = new KeyHandler(ReaderActivity.this);

        ReaderApplication.setReaderActivity(this);

        isDestroyed = false;
        // Counts live reader activities across instances. It goes up here and down in onDestroy,
        // and shared teardown there runs only when it gets back to zero, so two instances can
        // overlap.
        ReaderApplication.sActivityCount++;

        if (DebugFlags.DEBUG) {
            Log.d("ReaderActivity", "onCreate: sActivityCount = " + ReaderApplication.sActivityCount + ": " + this);
        }

        initNavigationManager();


        multiWindowHandler = new MultiWindowHandler();

        bookInfo = ProfileHelper.getAccountState(getContentResolver());

        mPageGestureHelper.setDisplayId(bookInfo.getAccountId());

        int deviceType = DeviceHelper.getDeviceType(this, bookInfo.getAccountId());

        // Type 1 locks to sensor portrait and type 2 to sensor landscape; any other value leaves
        // orientation unlocked.
        if (deviceType == 1) {

            ActivityHelper.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        } else if (deviceType == 2) {

            ActivityHelper.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }

        setReaderEngine(DebugFlags.ReaderEngine.READER_TYPE_RMSDK_BOOK);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        updateViewport(dm.widthPixels, dm.heightPixels);

        // Runs on its own thread, not the shared executor, so it overlaps with the rest of
        // onCreate.
        new Thread(()->{
            refreshContent();
        }).start();

        Intent intent = getIntent();
        Log.d("ReaderActivity", "onCreate: intent = " + intent);
        copyExtrasFromBundle(intent, savedInstanceState);
        if(intent != null) {
            // Missing extras default to false, and first_time_open_book to -1.
            isHeadsetPlugged = intent.getBooleanExtra("from_section_list_activity", false);
            isCurlMode = intent.getBooleanExtra("launch_from_widget", false);
            firstTimeOpenBook = intent.getIntExtra("first_time_open_book", -1  );
            Log.d("ReaderActivity", "mLaunchFromWidget = " + isCurlMode);
        }

        launchedFromLibrary = intent.getBooleanExtra("launch_from_library", false);
        if(intent.getExtras() != null) {
            if(intent.getExtras().containsKey("currentRead_keyPressed")) {
                currentRead = intent.getExtras().getBoolean("currentRead_keyPressed", false);
            }

            // An explicit prevScreen extra wins over the current analytics screen; previousScreen
            // stays null if neither is present.
            if(intent.getExtras().containsKey("prevScreen")) {
                previousScreen = intent.getExtras().getString("prevScreen");
            } else if(AnalyticsManager.sCurrentScreen != null) {
                previousScreen = AnalyticsManager.sCurrentScreen;
            }
        }

        resetSessionState();

        // If the bookmark manager cannot be obtained, the activity dismisses and onCreate returns
        // early. The content view, toolbar and receivers set up later are then never initialised.
        try{
            getBookmarkManager();
        } catch (Exception e) {
            Log.e("ReaderActivity", "onCreate error: " + e.getMessage());
            onDismiss();
            return;
        }

        // readerView may still be attached to an earlier parent. Android does not allow a view to
        // have two parents, so it is detached before setContentView.
        final ViewGroup parent=(ViewGroup)readerView.getParent();
        if(parent!=null)
            parent.removeView(readerView);

        setContentView(readerView);
        // Setup the toolbar
        final Toolbar toolbar = findViewById(IdIds.toolbar);
        setSupportActionBar(toolbar);

        // Hide the system UI
        hideSystemUI();

        createdAtMillis = System.currentTimeMillis();

        initViewState();

        notifyNavigation(true);

        // Setup the on touch listener
        readerView.setOnTouchListener((v, event) -> {
            return onViewTouch(v, event);
        });

        initDrp();

        initAddOnManager();

        isLoading = DeviceHelper.isLargeScreen(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fixToolbarUpButton();
        }else if (DebugFlags.DEBUG) {
            Log.w("ReaderActivity", "onCreate: No ActionBar");
        }

        UpgradePrefs.runUpgrade(this);

        contentView = getFooterView();

        contentView2 = findScrubberView();

        // The application must implement CoreContext.CoreContextProvider; otherwise onCreate
        // throws here, after much of the setup has already run.
        if (!(getApplication() instanceof CoreContext.CoreContextProvider)) {
            throw new IllegalArgumentException("Application should implement NookCoreContext.Getter");
        }

        mSpinnerHelper = new TipController(this);

        launchIntent = getIntent();

        applyIntent(launchIntent);


        initContentViews();


        UrlFactory.init(this);
        getBookmarkManager().setFooterEnabled(true);

        // Orientation monitoring is enabled only when the device can detect orientation; onDestroy
        // disables it.
        mReaderState = new OrientationMonitor(this, 3, () -> stopReading());
        if (mReaderState.canDetectOrientation()) {
            mReaderState.enable();
        }

        bottomTipLayout = findViewById(IdIds.footer_info_layout);
        pageInfoText = findViewById(IdIds.reader_page_info);
        bookModeLabel = findViewById(IdIds.reading_speed_in_book_info);
        chapterModeLabel = findViewById(IdIds.reading_speed_in_chapter_info);
        pageAndBookLabel = findViewById(IdIds.reader_page_progress_info);

        getCurrentSearch().restoreReaderState();

        lastRenderTime = System.currentTimeMillis();

        closeHighlightsActivity();

        ProfileStats.syncStats();
        ProfileStats.updateStats(this, true);


        // Queued on the shared executor behind any tasks submitted earlier.
        backgroundExecutor.execute(() -> registerReaderListener());


        // On EPD devices, downloads are resumed when the reader opens and started again in
        // onDestroy.
        if (EpdUtils.isEpdDevice()) {
            ProductHelper.resumeAllDownloads(getApplicationContext());
        }

        AppSettingsUtils.checkProvisionAndTutorial(this, "CURRENT_READ");

        setReaderType(ReaderType.EPUB_READER);
    }

    private String bookFilePath;
    private Uri bookUri;
    private String gotoLocation = null;

    private boolean isHandlingResize = false;

    private Handler uiHandler = new Handler();

    private Handler mHandlerMain = new Handler();

    private boolean isDialogShowing = false;
    private boolean isNavigating = false;
    private long lastPageTime = 0;
    private MultiWindowHandler multiWindowHandler;

    private boolean launchedFromLibrary = false;
    private boolean isCurlMode = false;
    private boolean currentRead = false;
    private String previousScreen = null;
    private final PageGestureHelper mPageGestureHelper;
    private final BroadcastReceiver lockScreenReceiver;

    private int firstTimeOpenBook = -1;

    private boolean isHeadsetPlugged = false;

    private final StateCache stateCache = new StateCache();

    private boolean isPageLoaded = false;

    /**
     * Message 1 triggers onOrientationChanged(0); other messages are ignored. delayMs is read from
     * resources at construction, so an instance must be created only after super.onCreate.
     */
    private class MultiWindowHandler extends Handler {

        final int delayMs = getResources().getInteger(DimenIds2.s_multi_window_change_size_delay);

        public MultiWindowHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.x("SMultiWindowHandler", "handleMessage: " + msg.what);
            switch (msg.what) {
                case 1:
                    onOrientationChanged(0);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // DRP books on EPD get their own menu; otherwise PDF books get the PDF menu and everything
        // else gets the standard one.
        if (EpdUtils.isEpdDevice() && BookState.getInstance().isDrp()) {
            inflater.inflate(MenuIds.reader_activity_drp_actions, menu);
        } else {
            inflater.inflate(BookState.getInstance().isPdfBook() ? MenuIds.reader_activity_pdf_actions
                            : MenuIds.reader_activity_actions, menu);
        }
        if (DebugFlags.DEBUG) {
            Log.d("ReaderActivity", "onCreateOptionsMenu: bookDNA = " + BookState.getInstance().getBookDna() + ", productID = " + BookState.getInstance().getProductId());
        }

        MenuItem itemV = menu.findItem(IdIds.action_share);
        // Share is hidden for sideloaded books without a valid EAN and for deferred books, and
        // removed entirely when feature 11 is absent.
        if (BookState.getInstance().getBookDna() == DebugFlags.BookType.SIDELOADED_BOOK) {
            String productId = BookState.getInstance().getProductId();
            if (!ProductHelper.isValidEan(productId)) {
                if (itemV != null) {
                    itemV.setVisible(false);
                }
            }
        } else if (BookState.getInstance().getBookDna() == DebugFlags.BookType.DEFERRED_BOOK) {
            if (itemV != null) {
                itemV.setVisible(false);
            }
        }

        if (!NookApplication.hasFeature(11)) {
            menu.removeItem(IdIds.action_share);
        }

        // Allow manager to add items
        if (BookState.getInstance().isDrp() && getReaderHelper() != null) {
            ReaderPanel panel = getReaderHelper().getPanel();
            if (panel != null) {
                panel.inflateMenu(menu);
            }
        }

        if (DeviceUtils.onChromebook(this.getApplicationContext()) && BookState.getInstance().isPdfBook()) {
            // findItem is used without a null check, so the PDF menu must contain
            // action_adjust_brightness.
            MenuItem adjustBrightness = menu.findItem(IdIds.action_adjust_brightness);
            adjustBrightness.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        CrashTracker.leaveBreadcrumb("Reader onDestroy start " + this + " sActivityCount = "
                + ReaderApplication.sActivityCount);

        Log.d("ReaderActivity", "onDestroy: " + this);
        super.onDestroy();

        // The report is built before the consumed-content data is cleared.
        AnalyticsManager.reportContentConsumed(buildConsumedReport());
        AnalyticsManager.clearContentConsumed();

        //sensor
        stopSensorListening();

        // Decrement before both zero checks below; each one reads the count after this instance
        // has been removed.
        ReaderApplication.sActivityCount--;

        if (DebugFlags.DEBUG) {
            Log.d("ReaderActivity", "onDestroy: sActivityCount = " + ReaderApplication.sActivityCount + ": " + this);
        }

        // Shared resources (executor, bookmark store, reader view) are torn down only by the last
        // instance to go. An earlier instance's onDestroy must leave them alone for the newer one.
        if (ReaderApplication.sActivityCount == 0) {
            CrashTracker.leaveBreadcrumb("Reader onDestroy before shutDownExecutor " + this);
            ReaderApplication.shutdownExecutor();
            CrashTracker.leaveBreadcrumb("Reader onDestroy after shutDownExecutor " + this);

            getBookmarkStore().close();

            CrashTracker.leaveBreadcrumb("Reader onDestroy before cancelProcessing " + this);

            // The reader view is cleared on a separate thread, so onDestroy does not wait for it.
            new Thread(()->{
                clearReaderView();
            }).start();


            CrashTracker.leaveBreadcrumb("Reader onDestroy after cancelProcessing " + this);
        }

        InStoreSessionManager.getInstance().endSession();
        onPauseRequested();

        if(isAudioPlaying) TaskExecutor.getInstance().reset();

        if (addOnHolder != null) {
            backgroundExecutor.execute(()->{
                unInitCache();
            });
        }

        // releaseBook runs only for the last instance and only when isPageLoaded is false;
        // otherwise another instance still exists and this is just logged.
        if (ReaderApplication.sActivityCount == 0) {

            if(!isPageLoaded) {

                new Thread(()-> {
                    releaseBook();
                }).start();

            }
        } else {
            Log.i("ReaderActivity", "onDestroy: The other ReaderActivity is created. Number of ReaderActivity instance: " + ReaderApplication.sActivityCount);
        }

        if(readerView != null) {
            readerView.release();
        }

        readerView = null;

        if (pageScrubber != null)
        {
            pageScrubber.release();
        }

        if(coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }

        if(mSpinnerHelper != null) {
            mSpinnerHelper.dismiss();
        }

        // Receivers are unregistered only if registration happened. The headset receiver is
        // unregistered only on EPD devices, which must match the condition used when it was
        // registered.
        if(receiversRegistered) {
            unregisterReceiver(thumbnailReceiver);
            unregisterReceiver(readerReceiver);
            unregisterReceiver(lrpReceiver);
            unregisterReceiver(highlightReceiver);
            unregisterReceiver(bookmarkReceiver);
            if (EpdUtils.isEpdDevice()) {
                unregisterReceiver(headsetReceiver);
            }
            unregisterReceiver(audioBookReceiver);
        }

        if(lookupObserver != null) {

            getContentResolver().unregisterContentObserver(lookupObserver);
            lookupObserver = null;
        }

        getAnalyticsTracker().sendMessage(24);

        // readerSession is static, so clearing it affects every instance.
        if (BookState.getInstance().isDrp() && getReaderHelper() != null) {

            // Close the reader session
            getReaderHelper().getSession().close();
            readerSession = null;
        }

        if (BookState.getInstance().isSampleBook()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.MiniPDPService"));
            stopService(intent);
        }
        if(pageRenderer != null) {
            pageRenderer.release();
            pageRenderer = null;
        }

        if(annotationStore != null) {
            annotationStore.close();
            annotationStore = null;
        }

        // Nulled only after it has been unregistered above.
        if(highlightReceiver!=null) {
            highlightReceiver = null;
        }

        if(drawerListener != null) {
            drawerListener = null;
        }
        // Removing all pending callbacks stops posted work from running against the destroyed
        // activity; the handler is nulled afterwards.
        if(uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if(mHandlerMain != null) {
            mHandlerMain.removeCallbacksAndMessages(null);
            mHandlerMain = null;
        }

        if(mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        // Set only after the handlers have been cleared.
        isDestroyed = true;

        ReaderApplication.clearReaderActivity(this);

        AnalyticsManager.getInstance().contentConsumedData.mErrorCode = "NA";
        CrashTracker.leaveBreadcrumb("Reader onDestroy finish " + this);

        if(mReaderState != null) {
            // Disable the helper
            mReaderState.disable();
        }
        Log.d("ReaderActivity", "Deleting Content if it is sideloaded"+BookState.getInstance().getBookDna());
        // The sideloaded book's files under getFilePath() are removed when the reader closes, and
        // only when sideloading is supported.
        if (ActivityHelper.isSideloadSupported() && BookState.getInstance().getBookDna()== DebugFlags.BookType.SIDELOADED_BOOK){
            Log.d("ReaderActivity", "Deleting SIDELOADED_BOOK : "+getFilePath());
            FileUtils.deleteRecursively(new File(getFilePath()));
        }

        // The steps after this (tutorial counter, stats close, download restart) run only when
        // isBookNotReady() returns true; otherwise onDestroy ends here.
        if(!isBookNotReady()) return;



        if(!BookState.getInstance().isSyncingBook() && !BookState.getInstance().isDrp() && !BookState.getInstance().isPdfBook() && !isAudioBookReady) {
            // Adds one per qualifying destroy, starting from 0 when unset; for example, 2 becomes
            // 3. Only plain reflowable books count, not syncing, DRP, PDF or audio-ready ones.
            UiPreferences.setTutorialInt("pref_epub_reader_bottom_tip", UiPreferences.getTutorialInt("pref_epub_reader_bottom_tip", 0) + 1);
         }

        ProfileStats.closeStats(this, true);


        if (EpdUtils.isEpdDevice()) {
            ProductHelper.startAllDownloads(getApplicationContext());
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // On EPD devices a key lock swallows every key down before any other handling, including
        // Back.
        if (EpdUtils.isEpdDevice() && isKeyLocked) {
            return true;
        }

        // Call the helper
        if (keyHandler.handleKey(keyCode)) {
            return true;

        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                // Home and Back close an open panel first. Otherwise they make the panel visible
                // and hide a visible overlay. If neither applies, the key continues to the
                // page-key checks and then to the base class.
                if (getReaderHelper() != null) {
                    if (getReaderHelper().getPanelView() != null && getReaderHelper().isPanelOpen()) {
                        getReaderHelper().closePanel();
                        return true;
                    }
                    getReaderHelper().setPanelVisible(true);
                    if (getReaderHelper().getOverlayView().getVisibility() == View.VISIBLE) {
                        getReaderHelper().getOverlayView().setVisibility(View.GONE);
                        return true;
                    }
                }

                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume paging applies only when isLoading is true (set from isLargeScreen) and
                // the holder is not fullscreen. addOnHolder is dereferenced without a null check,
                // so it must be set before volume keys arrive in that state.
                if (isLoading && !addOnHolder.isFullscreen()) {
                    // Rapid presses are consumed but ignored, so they neither turn a page nor
                    // reach the system volume.
                    if (isRapidKeyPress()) {
                        Log.i("ReaderActivity", "rapid volume key up!");
                        return true;
                    }
                    getBookmarkManager().turnPage();
                    sendReaderMessage(18, 0, 0, null);
                    AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = "Yes";
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isLoading && !addOnHolder.isFullscreen()) {
                    if (isRapidKeyPress()) {
                        Log.i("ReaderActivity", "rapid volume key down!");
                        return true;
                    }
                    getBookmarkManager().turnPage();
                    sendReaderMessage(8, 0, 0, null);
                    AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = "Yes";
                    return true;
                }
                break;
        }

        // Reached only by keys not consumed above.
        Log.d("ReaderActivity", "onPaginationKeyDown: keyCode = " + keyCode);

        // While the lock screen is enabled, page keys are consumed without paging.
        if (EpdUtils.isLockScreenEnabled() && (EpdUtils.isPageUpKey(keyCode) || EpdUtils.isPageDownKey(keyCode))) {
            Log.w("ReaderActivity", "Should not handle page key when lock screen locked");
            return true;
        } else if (EpdUtils.isPageUpKey(keyCode)) {
            if (NookApplication.hasFeature(50)) {
                if (canHandleUserGestures() && getBookmarkManager().isPagingAllowed()) {
                    mSpinnerHelper.showTip();
                    // Page up scrubs to 1 when brightnessLevel is 0 and to 0 otherwise; page down
                    // does the reverse, so a nonzero value swaps the two keys.
                    if (brightnessLevel == 0) {
                        pageScrubber.scrubToPage(1);
                    } else {
                        pageScrubber.scrubToPage(0);
                    }
                }
                // With feature 50, page up is always consumed, even when gestures or paging are
                // not allowed. Without it, the key goes on to the base class.
                return true;
            }
        } else if (EpdUtils.isPageDownKey(keyCode) && NookApplication.hasFeature(50)) {
            if (canHandleUserGestures() && getBookmarkManager().isPagingAllowed()) {
                mSpinnerHelper.showTip();
                if (brightnessLevel == 0) {
                    pageScrubber.scrubToPage(0);
                } else {
                    pageScrubber.scrubToPage(1);
                }
            }
            return true;
        }

        if (DebugFlags.DEBUG) {
            KeyEventLogger.logKeyEvent(keyCode, this);
        }

        return super.onKeyDown(keyCode, event);
    }
    
}
