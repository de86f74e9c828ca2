package com.bn.nook.reader.epub3;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;
import pagination.PageController;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.epub3.turneffect.CurlPageTurnEffect;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.epub3.turneffect.SlidePageTurnEffect;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.util.ReaderActivityHolder;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.ProfileStats;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookAlertDialog;
import com.lorvoro.view.SafeToast;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import config.AppConfig;

import fonts.FontLoader;

import nightmode.NightModeHelper;

import reader.ui.Epub3TipsHelper;
import reader.ui.JsAudioPlayer;
import reader.ui.ViewIds;
import reader.ui.DimensionIds;
import reader.ui.LayoutIds;
import reader.ui.MenuIds;
import reader.ui.StringIds;

import reader.state.BookState;
import reader.state.DeviceHelper;

import callback.PageNavigationCallback;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.EPub3;
import org.readium.nook.sdk.android.SdkErrorHandler;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.ContainerHolder;
import org.readium.nook.sdk.android.launcher.util.EpubServer;
import org.readium.nook.sdk.android.launcher.util.NookAsyncSSLSocketWrapper;

import navigation.PageNavigator;

/**
 * Reader screen for EPUB 3 books. The book is served to an in-app WebView by a local HTTPS server,
 * and its pages are shown through a curl or slide page-turn effect.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks { 

    private static final boolean DEBUG;

    private static final String TAG = "EPub3ReaderActivity";

    public ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, createLrpFilter());

    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);
    private final SystemUiController layoutHelper;
    private DebugFlags.BookType bookType;
    private Handler uiHandler;
    private ContentLoadTask loadTask;
    private SpineLoadTask pageTurnHandler;
    private BookmarkLoader bookmarkLoadTask;
    private JsAudioPlayer audioPlayer;

    private float brightness = -1.0F;

    private boolean fontsLoaded = false;

    private Epub3TipsHelper bookmarkManager;

    private TextView currentPageView;
    private TextView statusTextView;

    private ViewGroup contentLayout;
    private ViewGroup contentContainer;
    private View headerView;

    private View bookmarkImage, bookmarkRegion;

    private ContentObserver contentObserver;
    private boolean isPageSpread = false;
    private boolean dirty = false;
    private PageController.SpreadMode paginationMode = PageController.SpreadMode.AUTO;
    private boolean isRtl = false;
    private TableOfContentLoader backgroundTask;

    private ErrorReporter licenseManager;

    private FooterView footerView;
    private TableOfContentView tableOfContentView;

    private SdkErrorHandler sdkErrorHandler;
    private Container container;
    private org.readium.nook.sdk.android.Package epubPackage;
    private EPub3WebView webView;

    private PageController pageController;
    private ChapterSelectionListener readerController;

    private List spineItems;
    private List spineItems2;
    private boolean isTablet = true;
    private boolean launchFromWidget = false;
    private boolean isPrepared = false;
    private boolean fixedLayout = false;

    private PageTurnEffect pageTurnEffect;

    private FrameLayout fullscreenContainer;

    private boolean backPressed = false;
    private Product product;
    private Point displaySize;
    private Point viewportSize;

    private MenuItem soundMenuItem;

    private MenuItem manageAudioMenuItem;
    private EpubServer epubServer;
    private Certificate certificate;
    private EpubServer secondaryServer;
    private String pendingUrl;
    private boolean allowTapTurn = true;
    private boolean hasNightMode = false;
    private boolean hasMediaOverlay = false;

    private PopupWindow popupWindow;
    private View infoView;
    private Runnable autoHideRunnable;
    private Handler snapshotHandler;
    private boolean fontsReloading;
    private boolean layoutPending;

    private int lastIndex;
    private int currentPageIndex;
    private int pageCount;
    private boolean currentRead;
    private String cachedKey;
    private ProfileHelper.AccountState displayInfo;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fonts are loaded before super.onCreate so they are in place before any view of this
        // screen is inflated.
        FontLoader.load(this);
        super.onCreate(savedInstanceState);
        // The syncing flag is raised here and lowered only at the very end of onDestroy, so it
        // stays set for the whole life of the reader.
        BookState.getInstance().setSyncing(true);

        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

            @Override
            public void onModeChanged(boolean z) {
                Log.d(TAG, "StateChangeListener: onModeChanged: " + z);
                setRecordingEnabled(EPub3ReaderActivity.this,true);
                EPub3ReaderActivity.refreshViewportState(EPub3ReaderActivity.this);
                setUiHidden(false);

                // When entering multi-window mode, the orientation change is delayed by a
                // resource-defined time so the new window size can settle. When leaving, it is
                // applied at once.
                if (z) {
                    scheduleOrientationChange(getResources().getConfiguration().orientation, getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
                } else {
                    onOrientationChanged(getResources().getConfiguration().orientation);
                }
                
                CommonLaunchUtils.reportOrientation(EPub3ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo2().width(), getRectInfo2().height());
            }

            @Override 
            public void onSizeChanged(Rect rect) {
                Log.d(TAG, "StateChangeListener: onSizeChanged: " + rect);
                setRecordingEnabled(EPub3ReaderActivity.this, true);
                refreshViewportState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.this.scheduleOrientationChange(EPub3ReaderActivity.this.getResources().getConfiguration().orientation, EPub3ReaderActivity.this.getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
                CommonLaunchUtils.reportOrientation(EPub3ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo2().width(), getRectInfo2().height());
            }


            @Override 
            public void onZoneChanged(int floatWindowMode) {
                Log.d(TAG, "StateChangeListener: onZoneChanged: " + floatWindowMode);
                setRecordingEnabled(EPub3ReaderActivity.this, true);
                refreshViewportState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.this.scheduleOrientationChange(EPub3ReaderActivity.this.getResources().getConfiguration().orientation, EPub3ReaderActivity.this.getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The viewport is saved from the display metrics before any layout, so later size checks
        // have a starting value.
        saveViewport(dm.widthPixels, dm.heightPixels);

        setContentView(LayoutIds.epub3_activity_view);
        
        ReaderActivityHolder.setReaderActivity(this);
        
        this.uiHandler = new Handler();

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            
            // The product arrives as a serialized byte array under "marshalledParcelableProduct",
            // not as a Parcelable extra.
            this.product = (Product) NookApplication.getNookCoreContext(EPub3ReaderActivity.this).getProductSerializer().deserialize(intent.getExtras().getByteArray("marshalledParcelableProduct"));
            this.licenseManager = new ErrorReporter(this, this.product);

            // If none of these flags match, bookType stays null.
            if (this.product.isLockerBook()) {
                this.bookType = DebugFlags.BookType.LOCKER_BOOK;
            } else if (this.product.isSideloaded()) {
                this.bookType = DebugFlags.BookType.SIDELOADED_BOOK;
            } else if (this.product.isDeferredBook()) {
                this.bookType = DebugFlags.BookType.DEFERRED_BOOK;
            } else if (this.product.isInstoreBook()) {
                this.bookType = DebugFlags.BookType.INSTORE_BOOK;
            }

            String fileName = this.product.getFilePath();

            if (DeviceUtils.supportEPub3(EPub3ReaderActivity.this)) {
                EPub3.setSdkErrorHandler(sdkErrorHandler);

                this.container = unlockContainer(fileName);
                // Without a default package, epubPackage and spineItems stay null, and the later
                // steps that need them are skipped by their own null checks.
                if (this.container != null && this.container.getDefaultPackage() != null) {
                    this.epubPackage = this.container.getDefaultPackage();
                    this.spineItems = this.epubPackage.getSpineItems();
                    // The container is registered under its native pointer. onDestroy removes it
                    // from the holder before the book is closed.
                    ContainerHolder.getInstance().put(this.container.getNativePtr(), this.container);
                    this.epubPackage.setRootUrls("https://" + "127.0.0.1" + ":" + 8080 + "/", DEBUG ? "http://" + "127.0.0.1" + ":" + (8080 + 1) + "/" : null);
                } else {
                    Log.e(TAG, "onCreate: No default package!");
                }
            } else {
                new NookAlertDialog.DialogBuilder(this)
                        .setTitle(getString(StringIds.dialog_error_unsupported_title))
                        .setMessage(getString(StringIds.dialog_error_unsupported_message))
                        .setPositiveButton(StringIds.ok, null)
                        .setOnDismissListener(di -> onDismissFinish(di))
                        .setCancelable(false).create().show();
            }

            this.launchFromWidget = intent.getBooleanExtra("launch_from_widget", false);
            Log.d(TAG, "mLaunchFromWidget = " + this.launchFromWidget);

            if (bundle.containsKey("currentRead_keyPressed"))
                this.currentRead = intent.getExtras().getBoolean("currentRead_keyPressed", false);
            if (bundle.containsKey("prevScreen"))
                this.cachedKey = intent.getExtras().getString("prevScreen");
            else if (AnalyticsManager.sCurrentScreen != null)
                this.cachedKey = AnalyticsManager.sCurrentScreen;

            setSupportActionBar(findViewById(ViewIds.toolbar));
            ActionBar actionBar = getSupportActionBar();

            // An empty orientation leaves rotation unlocked. Only "portrait" and "landscape" (in
            // any letter case) lock it, and other values are ignored.
            String orientation = "";
            if (this.epubPackage != null)
                orientation = this.epubPackage.getRenditionOrientation();

            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            ReaderUtils.tagToolbarTitle(this, ViewIds.toolbar);

            this.displayInfo = ProfileHelper.loadAccountState(getContentResolver());

            this.layoutHelper.setDisplayId(this.displayInfo.getDisplayId());

            // In multi-window mode the system UI is left as it is. Otherwise the reader UI starts
            // shown.
            if (!DeviceUtils.isInMultiWindow(this))
                setUiHidden(false);

            setTitle("");
            initDisplayState();
            this.displaySize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());
            hasNightMode = NightModeHelper.isNightMode(this, this.displayInfo.getDisplayId());
            paginationMode = getLayoutMode();

            if (this.epubPackage != null) {
                isPageSpread = shouldSpreadPage(this.epubPackage.getRenditionSpread());
                fixedLayout = isSpreadAllowed(this.epubPackage.getRenditionSpread(), paginationMode);
                // Only the exact lowercase value "rtl" turns on right-to-left paging.
                isRtl = "rtl".equals(this.epubPackage.getPageProgressionDirection());

                // Check if Media Overlay is available.
                try {
                    // If any of these JSON keys is missing, the exception is caught and
                    // hasMediaOverlay stays false.
                    JSONObject jsonPackage = this.epubPackage.toJSON();
                    JSONObject jsonMediaOverlay = jsonPackage.getJSONObject("media_overlay");
                    JSONArray smilModels = jsonMediaOverlay.getJSONArray("smil_models");
                    hasMediaOverlay = smilModels.length() > 0;
                } catch (JSONException e) {
                    Log.e(TAG, "parse JSON failed: " + e);
                }
            }

            Log.d(TAG, "onCreate: rendition:orientation = " + orientation);
            if (!TextUtils.isEmpty(orientation)) {
                if (orientation.toLowerCase().equals("portrait")) {
                    ActivityHelper.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (orientation.toLowerCase().equals("landscape")) {
                    ActivityHelper.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            contentContainer = findViewById(ViewIds.root_view);
            contentLayout = findViewById(ViewIds.content);
            fullscreenContainer = findViewById(ViewIds.hidden_thumbnail_layout);

            bookmarkImage = findViewById(ViewIds.cnp_bookmark_img);
            (bookmarkRegion = findViewById(ViewIds.bookmark_region)).setOnClickListener(view -> {
                onPrimaryButtonClick(view);
            });
            (headerView = findViewById(ViewIds.progress_indicator)).setOnTouchListener((view, event) -> {
                return consumeTouch(view, event);
            });

            // The UI auto-hide runs 30,000 ms, that is 30 seconds, after creation.
            uiHandler.postDelayed(autoHideRunnable, 30000);

            contentContainer.addOnLayoutChangeListener(new SystemUiController.LayoutWatcher(contentLayout) {
                @Override
                public boolean isSizeTracked() {
                    ActionBar actionBar = EPub3ReaderActivity.this.getSupportActionBar();
                    // Size changes are tracked only while the action bar shows or the book has
                    // bookmarks.
                    return (actionBar != null && actionBar.isShowing())
                            || EPub3ReaderActivity.getBookmarkStore(EPub3ReaderActivity.this).hasBookmarks();
                }
                @Override
                public boolean isLayoutPending() {
                    return false;
                }
                @Override
                public void onSizeChanged(int w, int h) {
                    applyConfigChange(EPub3ReaderActivity.this, w, h);
                }
            });

            initWebView();

            // Create a PageTurnEffect instance according to screen size and
            // gesture setting.
            this.isTablet = DeviceHelper.isTablet(this);
            // The curl effect is used when the user chose curl mode. Otherwise tablets get curl
            // and phones get slide.
            if (DeviceHelper.getTurnMode(EPub3ReaderActivity.this, DebugFlags.ReaderType.READER_TYPE_RMSDK_BOOK) == DebugFlags.NavigationMode.NAVIGATION_CURL_MODE) {
                this.pageTurnEffect = new CurlPageTurnEffect(this);
            } else {
                if (isTablet) {
                    this.pageTurnEffect = new CurlPageTurnEffect(this);
                } else {
                    this.pageTurnEffect = new SlidePageTurnEffect(this);
                }
            }

            contentLayout.addView(pageTurnEffect.getView(),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            pageTurnEffect.addPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (getAuxWebView(EPub3ReaderActivity.this) != null ) {
                        Log.d(TAG, "onPageSelected: Suspend thumbnail generation...");
                        // Dropping pending message 1001 pauses thumbnail generation while the user
                        // is paging.
                        getUiHandler2(EPub3ReaderActivity.this).removeMessages(1001);
                    }
                    if (isCurrentReadPage(position)) {
                        // The current-read page sits one past the last book page, so the effect is
                        // moved back to position - 1.
                        getTurnEffect(EPub3ReaderActivity.this).setPageIndex(position - 1, true);
                        // The end-of-book details open only when no backward turn is possible, and
                        // each showing is counted in analytics.
                        if (!canTurnBack(EPub3ReaderActivity.this)) {
                            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                            analyticsManager.contentConsumedData.incrementInfoCount();
                            com.bn.nook.util.LaunchUtils.showEobDetails(EPub3ReaderActivity.this, getCurrentProductId(), (ParcelableProduct) ProductHelper.toParcelable(getProduct(EPub3ReaderActivity.this)));
                        }
                    } else {
                        // A turn in progress is finished only when no scroll reset is pending and
                        // the activity is not paused.
                        if (isPageNavigating(EPub3ReaderActivity.this) && !isPendingScrollReset(EPub3ReaderActivity.this)
                                && !isPaused(EPub3ReaderActivity.this)) {
                            getTurnController(EPub3ReaderActivity.this).finishTurn();
                        }

                        setPageTurning(EPub3ReaderActivity.this,false);
                        // The WebView is re-attached to the effect only when the selection moved
                        // away from the current page.
                        if (getCurrentPageIndex(EPub3ReaderActivity.this) != position)
                            getTurnEffect(EPub3ReaderActivity.this).setWebView(getWebView(EPub3ReaderActivity.this));
                        if (isRecording(EPub3ReaderActivity.this) && isAutoTurnEnabled(EPub3ReaderActivity.this)) {
                            refreshViewportState(EPub3ReaderActivity.this);
                            // A jump of more than one page, such as from 3 to 7, reloads the spine
                            // item holding the target page at offset 0. A step of one page, such
                            // as from 3 to 4, is a plain turn.
                            if (Math.abs(position - getCurrentPageIndex(EPub3ReaderActivity.this)) > 1) {
                                SpineItem spineItem = (SpineItem) getSpineItems2(EPub3ReaderActivity.this)
                                        .get(getSpineIndexForPage(position));
                                getTurnController(EPub3ReaderActivity.this).loadSpineItem(spineItem.getIdRef(), 0);
                            } else if (getCurrentPageIndex(EPub3ReaderActivity.this) < position) {
                                // A higher position calls turnForward only when isRtlPageTurn() is
                                // true, and turnBackward otherwise. The branch below mirrors this
                                // for a lower position.
                                if (isRtlPageTurn()) {
                                    getTurnController(EPub3ReaderActivity.this).turnForward();
                                } else {
                                    getTurnController(EPub3ReaderActivity.this).turnBackward();
                                }
                            } else if (getCurrentPageIndex(EPub3ReaderActivity.this) > position) {
                                if (isRtlPageTurn()) {
                                    getTurnController(EPub3ReaderActivity.this).turnBackward();
                                } else {
                                    getTurnController(EPub3ReaderActivity.this).turnForward();
                                }
                            } else if (!isReadAloudEnabled(EPub3ReaderActivity.this)) {
                                relayoutPages(EPub3ReaderActivity.this);
                            }
                        }

                        setLastSeekPage(EPub3ReaderActivity.this,position);
                        getFooterView(EPub3ReaderActivity.this).setSelection(getSpineIndexForPage(position));
                    }
                }
            });

            pageTurnEffect.attach(getFragmentManager(), this);
            // One more than the page number of the last spine item. If getPageNumber returns 9 for
            // the last index, the count is 10. With no spine items the count is 1.
            pageTurnEffect.setPageCount(1 + (this.spineItems != null ? getPageNumber(this.spineItems.size() - 1) : 0));

            if (!this.licenseManager.hasErrors()) {
                // Host and port must match the primary root URL set on the package. The server is
                // started only when no license error has been recorded so far.
                this.epubServer = new EpubServer("127.0.0.1", 8080, this.epubPackage, !AppConfig.DEBUG, htmlPreProcessor);
                Log.d(TAG, "Start epub3 server");
                try {
                    // Start secure server using self signed certificate.
                    Pair<KeyPair, Certificate> pair = NookAsyncSSLSocketWrapper.selfSignCertificate(this, "epub3");
                    this.certificate = pair.second;
                    this.epubServer.startSecureServer(pair.first.getPrivate(), this.certificate);

                    if (DEBUG) {
                        this.secondaryServer = new EpubServer("127.0.0.1", 8080 + 1, this.epubPackage, !AppConfig.DEBUG, htmlPreProcessor);
                        this.secondaryServer.startServer();
                    }

                    // This flag is set only after every server started without throwing. onDestroy
                    // stops the servers only when it is set, so a failed start is never shut down
                    // twice.
                    this.fontsLoaded = true;
                } catch (Exception e) {
                    // Any start failure records a coded error with code -1. The hasErrors check
                    // just below then skips loading the reader page.
                    this.licenseManager.addCodedError("com.bn.ePub3Reader.ErrorDomain #", -1, e.toString());
                    resetServerState();
                    Log.e(TAG, "Start epub3 server error: " + Log.getStackTraceString(e));
                }
            }

            // Devices without EPUB 3 support get a blank page instead of the reader page.
            if (!this.licenseManager.hasErrors())
                this.webView.loadUrl(DeviceUtils.supportEPub3(this) ?
                                "file:///android_asset/readium-shared-js/shared_resources/html/reader.html" : "about:blank" );

            pageController = new PageController(getLayoutMode(), PageController.ScrollMode.AUTO, 100, 20);
            readerController = new ChapterSelectionListener(url -> loadUrlIfReady(url));

            this.backPressed = DeviceHelper.isPortraitLocked(this);

            footerView = findViewById(ViewIds.footer);
            tableOfContentView = (TableOfContentView) getLayoutInflater().inflate(LayoutIds.epub3_table_of_content, null);
            tableOfContentView.initialize(this);
            tableOfContentView.setOnCloseButtonClickListener(() -> dismissToc());

            pageTurnEffect.setRtl(isRtl);

            if (this.epubPackage != null) {
                pageTurnHandler = new SpineLoadTask(this, fileName);
                pageTurnHandler.execute();

                getAnnotationSet().loadAnnotations();
            }

            applyDisplayCutout();
            // The orientation at creation is kept here for later comparison.
            this.lastIndex = getResources().getConfiguration().orientation;

            ProfileStats.initStats();
            ProfileStats.startTracking(this, true);

        } else {
            // Without extras, nothing above is set up and the activity finishes right away.
            SafeToast.createFromText(this, "No Extras from caller. Finish reader!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.epub3_activity_menu, menu);

        soundMenuItem = menu.findItem(ViewIds.action_sound);
        if (this.epubPackage != null) {
            // The sound item is shown only for pre-paginated (fixed layout) books. Without a
            // package, it keeps its menu default.
            soundMenuItem.setVisible(this.epubPackage.getRenditionLayout().equals("pre-paginated"));
        }

        manageAudioMenuItem = menu.findItem(ViewIds.action_manage_audio);
        manageAudioMenuItem.setVisible(canStartRecording());

        // Brightness cannot be adjusted from here on a Chromebook, so the item is hidden.
        if (DeviceUtils.onChromebook(getApplicationContext())) {
            menu.findItem(ViewIds.action_adjust_brightness).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The consumption report is sent before the data is cleared. Swapping these two calls
        // would send an empty report.
        AnalyticsManager.reportContentConsumed(buildConsumedReport());
        AnalyticsManager.clearContentConsumed();

        ReaderActivityHolder.clearReaderActivity(this);

        getAnnotationSet().releaseAnnotations();

        cancelPendingWork();

        // Each background task is cancelled with interrupt and its field is nulled, so no callback
        // can reach the torn-down views.
        if (pageTurnHandler != null) {
            pageTurnHandler.cancel(true);
            pageTurnHandler = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        if (bookmarkLoadTask != null) {
            bookmarkLoadTask.cancel(true);
            bookmarkLoadTask = null;
        }

        if (footerView!= null) {
            footerView.clearAdapter();
        }

        // Both receivers are created when the fields are initialized and are unregistered here.
        if (EPub3ReaderActivity.this.lrpReceiver != null) {
            EPub3ReaderActivity.this.unregisterReceiver(EPub3ReaderActivity.this.lrpReceiver);
        }

        if (EPub3ReaderActivity.this.readerReceiver != null) {
            EPub3ReaderActivity.this.unregisterReceiver(EPub3ReaderActivity.this.readerReceiver);
        }

        // For sample books, the mini product service is stopped by its explicit class name.
        if (product.isSample()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(),
                    "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
            stopService(intent);
        }

        if (this.bookmarkManager != null)
            this.bookmarkManager.finishTutorial();
        if (fontsLoaded && EPub3ReaderActivity.this.epubServer != null) {
            Log.d(TAG, "Stop epub3 server");
            // The servers are stopped on a separate thread so their shutdown does not hold up the
            // main thread.
            new Thread(() -> stopServers()).start();
        }

        releaseViews();
        // The page is blanked and the cache and history are cleared before the WebView is
        // destroyed and detached from its parent.
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        webView.clearHistory();
        webView.setTag(null);
        webView.destroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.removeAllViews();
        System.gc();

        // The container leaves the holder before closeBook, so no lookup by native pointer can
        // return a closed book.
        if (container != null) {
            ContainerHolder.getInstance().remove(container.getNativePtr());
            EPub3.closeBook(container);
        }

        // The SDK error handler is static, so it is cleared here to stop it from outliving this
        // activity.
        EPub3.setSdkErrorHandler(null);

        if (audioPlayer != null)
            audioPlayer.release();

        BookState.getInstance().setSyncing(false);

        ProfileStats.stopTracking(this, true);
    }
}
