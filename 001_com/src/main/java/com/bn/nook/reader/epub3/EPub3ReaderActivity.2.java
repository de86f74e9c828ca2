package com.bn.nook.reader.epub3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import app.display.DebugFlags;

import app.display.ReaderCommonUIUtils;

import app.model.ProfileHelper;

import app.audio.records.AudioRecords;

import app.audio.records.PageSpread;

import app.lrp.LastReadingPointManager;

import app.reader.dialogs.LoadingDialog;

import app.spread.SpreadUtils;

import app.util.ScreenUtils;

import app.reader.ui.DimenIds;

import reader.ui.LayoutIds;

import app.reader.ui.ReadAloudController;

import reader.ui.StringIds;

import reader.ui.ViewIds;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.ReaderDialog;
import com.bn.nook.reader.epub3.ui.RecordProgressView;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.view.dialog.DialogBuilder;

import reader.navigation.PageNavigationCallback;

import reader.navigation.SnapshotCallback;

import reader.pager.PageNavigator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import org.readium.nook.sdk.android.Container;

/**
 * Activity that shows an EPUB3 book in a web view. It acts as page navigator, page navigation
 * callback and general callback receiver for the reader.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks {
    private Product product;
    private DebugFlags.BookType bookType;
    private Point viewportSize;
    private TextView bookmarkButton;
    private ViewGroup contentContainer;
    private RecordProgressView recordProgress;
    private WeakReference volumeBarRef;
    private GotoPageView gotoPageView;
    private ContentObserver contentObserver;
    private FooterView footerView;
    private PopupWindow tocPopup;
    private TableOfContentView tableOfContentView;
    private PopupWindow popupWindow;
    private LoadTask loadTask;
    private EPub3WebView webView;
    private Container container;
    private org.readium.nook.sdk.android.Package epubPackage;
    private PageTurnController readerController;
    private FrameLayout fullscreenContainer;
    private WebView auxWebView;
    private Button readToMeButton;
    private String baseUrl;
    private Certificate certificate;
    private Button pauseButton;
    private PageTurnEffect pageTurnEffect;
    private LoadingDialog currentDialog;
    private String pendingUrl;
    private ReadAloudController readAloudController;
    private Point popupSize;
    private List spineItems;
    private AudioRecords.RecordingEntry pendingPageAction;
    private Handler uiHandler;
    private int currentPageIndex;
    private ProfileHelper.AccountState displayInfo;
    private ArrayList ccHashes;
    private Runnable hideControlsTask;
    private int pendingCount;
    private LastReadingPointManager bookModel;
    private int pageCount;
    private float brightness = -1.0F;
    private boolean autoTurnEnabled = false;
    private boolean immersive = false;
    private int currentPage = 0;
    private boolean isTocLoaded = false;
    private boolean recordingActive = false;
    private boolean pendingClose = false;
    private boolean autoPlay = false;
    private boolean allowTapTurn = true;
    private boolean readAloudReady = true;
    private boolean hasHistory = false;
    private boolean needsRefresh = false;
    private boolean immersive2 = true;
    private boolean miniPdpLaunched = false;
    private Runnable autoHideRunnable;
    private String cachedKey;
    private boolean contentReady;
    private boolean isLoading;

    private Dialog showStoragePermissionDialog(CustomDialogFragment fragment) {
        return new DialogBuilder(this)
                .setMessageId(StringIds.reader_storage_permission_desc)
                .setCancelable(false)
                .setPositiveButton(StringIds.app_settings, (dialog, which) -> onRecordSettingsClick(dialog, which))
                .setNegativeButton(StringIds.no, null)
                .create();

    }

    // Off-screen web view whose script reports page snapshots through the "LauncherUI" bridge
    @SuppressLint({"ClickableViewAccessibility"})
    private void initWebView2() {
        this.auxWebView = new WebView(this);
        this.auxWebView.setOnTouchListener((v, ev) -> consumeTouch2(v, ev));
        // -1 is MATCH_PARENT, so the view fills the container.
        this.fullscreenContainer.addView(this.auxWebView, new FrameLayout.LayoutParams(-1, -1));
        this.auxWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.auxWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.auxWebView.getSettings().setJavaScriptEnabled(true);
        this.auxWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Pages loaded from file URLs may not read content from other origins.
        this.auxWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.auxWebView.setWebViewClient(new ReaderWebViewClient(this));
        this.auxWebView.setWebChromeClient(new VideoChromeClient());
        this.auxWebView.addJavascriptInterface(new SnapshotCallback() {
            @JavascriptInterface
            public void onSnapshot(String file) {
                // Bridge methods run on the WebView's script thread, not the UI thread, so the
                // result is handed to the UI handler. Nothing is sent unless both the handler and
                // the hash list exist. The first entry becomes arg1, so the list must hold at
                // least one Integer here or get(0) throws.
                if (EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this) != null
                        && EPub3ReaderActivity.cclHashesNotNull(EPub3ReaderActivity.this) != null) {
                    EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this)
                            .sendMessage(EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this)
                                    .obtainMessage(1002,
                                    ((Integer) EPub3ReaderActivity.cclHashesNotNull(EPub3ReaderActivity.this).get(0)).intValue(), 0, file));
                }
            }
        }, "LauncherUI");
    }

    static Point getPopupSize(EPub3ReaderActivity activity) {
        return activity.popupSize;
    }

    static void setPendingUrl(EPub3ReaderActivity activity, String url) {
        activity.pendingUrl = url;
    }

    /**
     * Example: dir "/snap", prefix "page" and index 3 give /snap/page_3.jpg.
     */
    private File buildSnapshotFile(String dir, String prefix, int index) {
        return  new File(dir, prefix + "_" + index + ".jpg");
    }

    private void hideChrome() {
        setChromeVisible(false);
    }

    /**
     * Posted to the UI thread so it may be called from any thread.
     */
    private void setAutoPageTurnOnUi(final boolean visible) {
        runOnUiThread(() -> setBottomBarVisible2(visible));
    }

    static Handler getUiHandler(EPub3ReaderActivity activity) {
        return activity.uiHandler;
    }

    static void setReadAloudReady(EPub3ReaderActivity activity, boolean ready) {
        activity.readAloudReady = ready;
    }

    /**
     * Without a web view the result is (0, 0).
     */
    private Point getLastTouchPosition2() {
        if (this.webView != null) {
            return this.webView.getLastTouchPosition();
        } else {
            return new Point();
        }
    }

    private void showChrome() {
        setChromeVisible(true);
    }

    private void showLoadingDialog() {
        this.currentDialog = new LoadingDialog(this);
        this.currentDialog.setOnCancelListener((dialogInterface) -> EPub3ReaderActivity.this.onDialogDismissed(dialogInterface));
        this.currentDialog.setOnReadyListener(new LoadingDialog.OnReadyListener() {
            @Override
            public void onReady(LoadingDialog dialog) {
                EPub3ReaderActivity.callResetPageTurnState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.onLoadingDialogReady(EPub3ReaderActivity.this, dialog);
            }
        });
        this.currentDialog.show();
    }

    static float getLastBrightness(EPub3ReaderActivity activity) {
        return activity.brightness;
    }

    static void setLastSeekPage(EPub3ReaderActivity activity, int page) {
        activity.currentPage = page;
    }

    /**
     * Runs on each page sync, and the order of steps matters. The page comparison uses
     * currentPageIndex from the previous call, which is updated only at the end. needsRefresh is
     * set before hasHistory is cleared, so a call that does the history refresh does not also
     * start the pending action; a later call does.
     */
    private void syncPageState() {
        if (!this.immersive) {
            ReaderCommonUIUtils.keepScreenOn(getWindow());
        }

        if (this.isFixedLayout2()) {
            // Only fixed-layout books react to the page having moved since the last sync.
            if (this.currentPageIndex != this.getCurrentPage()) {
                if (this.readAloudController.isPlaying()) {
                    this.readAloudController.stop();
                    this.refreshPageState();
                    this.updateProgressText();
                }

                if (this.readAloudController.isPaused()) {
                    this.readAloudController.pause();
                    this.refreshPageState();
                }
            }

            this.updateRecordButton();
            this.updateNoteButton();
        }

        // A close is pending and no history refresh is due: pause playback and flag the pending
        // action for the block below.
        if (this.pendingClose && !this.hasHistory) {
            this.readAloudController.pause();
            this.needsRefresh = true;
        }

        if (this.hasHistory) {
            this.allowTapTurn = false;
            this.readerController.refresh();
            this.hasHistory = false;
        }

        // Consumes needsRefresh once. It plays the pending entry when autoPlay is set, and
        // otherwise resets the page turn state.
        if (this.pendingClose && this.needsRefresh) {
            if (this.autoPlay) {
                // The hide-controls task is removed first so it does not fire while the pending
                // recording plays.
                this.uiHandler.removeCallbacks(hideControlsTask);
                this.playRecording(this.pendingPageAction);
            } else {
                this.applyPageTurnState(false);
            }

            this.needsRefresh = false;
        }

        this.currentPageIndex = this.getCurrentPage();
    }

    private void showGotoPage() {
        // Created once and reused. It is added to the container only while it has no parent, so
        // repeated calls do not add it twice.
        if (this.gotoPageView == null) {
            this.gotoPageView = new GotoPageView(this, this);
            this.gotoPageView.setChapterView(this.footerView);
        }

        if (this.gotoPageView.getParent() == null) {
            this.contentContainer.addView(this.gotoPageView);
            ScreenUtils.getStatusBarHeight(this);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.gotoPageView.getLayoutParams();
            gotoPageView.setLayoutParams(layoutParams);
        }

        this.gotoPageView.show();
    }

    static boolean isAutoTurnEnabled(EPub3ReaderActivity activity) {
        return activity.autoTurnEnabled;
    }

    static void setContentReady(EPub3ReaderActivity activity, boolean ready) {
        activity.contentReady = ready;
    }

    private PageSpread.SpreadMode getLayoutMode() {
        // Dual pages are decided per profile. AUTO leaves the final choice to isSpreadAllowed,
        // which checks orientation.
        boolean dualPageAllowed = SpreadUtils.isDualPageAllowed(this, this.displayInfo.getProfileId());
        return dualPageAllowed ? PageSpread.SpreadMode.AUTO : PageSpread.SpreadMode.SINGLE;
    }

    private void markReadAloudReady(MediaPlayer player) {
        this.readAloudReady = true;
    }

    private void showReaderDialog() {
        new ReaderDialog(this, true).show();
    }

    static boolean isTocLoaded(EPub3ReaderActivity activity) {
        return activity.isTocLoaded;
    }

    static void callResetPageTurnState(EPub3ReaderActivity activity) {
        activity.resetPageTurnState();
    }

    private boolean shouldSpreadPage(String spread) {
        return isSpreadAllowed(spread, PageSpread.SpreadMode.AUTO);
    }

    private void onReadAloudFinished(MediaPlayer player) {
        this.readAloudReady = true;
        this.setReadAloudActive(false);
    }

    /**
     * Only samples or sideloaded books that are not fixed layout start the mini PDP service. Every
     * other case returns without effect.
     */
    private void showMiniPdp() {
        if (!this.product.isSample() && !this.isSideloadedBook()) {
        } else if (this.isFixedLayout2()) {
        } else {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(), "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
                intent.putExtra("pos_y", ScreenUtils.getNavigationBarHeight(this));
                if (this.isSideloadedBook()) {
                    String keyword = this.product.getSideloadKeyword();
                    // A sideloaded book without a keyword returns before the service is started,
                    // leaving miniPdpLaunched false.
                    if (TextUtils.isEmpty(keyword)) {
                        return;
                    }
                    intent.putExtra("sideload_keyword", keyword);
                } else if (!ConfigFlags.isDeviceProvisioned(this)) {
                    intent.putExtra("deferred_ean", this.product.getDeferredEan());
                }

                intent.putExtra("product", (ParcelableProduct) this.product);
                intent.putExtra("com.bn.intent.extra.book.ean", this.product.getEan());
                intent.putExtra("show_pdp", true);
                this.miniPdpLaunched = true;
                this.startService(intent);
            } catch (NoSuchElementException e) {
                Log.e("EPub3ReaderActivity", "showMiniPDP", e);
            }

        }
    }

    static boolean isAutoPlay(EPub3ReaderActivity activity) {
        return activity.autoPlay;
    }

    static void callOnContentLoaded(EPub3ReaderActivity activity) {
        activity.onContentLoaded();
    }

    /**
     * Page 1 is labelled as the cover. Other pages use the page number label, so 5 gives the label
     * built from "5".
     */
    private String getPageLabel(int page) {
        return page == 1 ? this.getResources().getString(StringIds.cover) : this.getResources().getString(StringIds.page_number_label, String.valueOf(page));
    }

    private void startReadAloud(AudioRecords.RecordingEntry entry) {
        // Stays false until playback finishes and onReadAloudFinished sets it back.
        this.readAloudReady = false;
        this.readAloudController.play(entry, true, (mediaPlayer) -> EPub3ReaderActivity.this.onReadAloudFinished(mediaPlayer));
        this.updateRecordButton();
    }

    private void showPageTurnIndicator() {
        this.evaluateScript("$('#page-turn-indicator').show();[];", (ValueCallback) null);
    }

    static LoadTask getLoadTask(EPub3ReaderActivity activity) {
        return activity.loadTask;
    }

    static void callOnPageLoaded(EPub3ReaderActivity activity) {
        activity.onPageLoaded();
    }

    /**
     * SINGLE mode never spreads. In landscape (width greater than height) any value except "none"
     * spreads; in portrait only "both" does. Case is ignored, and a null value matches neither
     * string, so it spreads in landscape and not in portrait. Example: "auto" spreads on a
     * 1920x1200 viewport but not on 1200x1920.
     */
    private boolean isSpreadAllowed(String spread, PageSpread.SpreadMode mode) {
        if (mode == PageSpread.SpreadMode.SINGLE) {
            return false;
        }
        if (this.viewportSize.x > this.viewportSize.y) {
            return !"none".equalsIgnoreCase(spread);
        } else {
            return "both".equalsIgnoreCase(spread);
        }
    }

    private void onReadAloudStop(MediaPlayer player) {
        readAloudReady = true;
        setReadAloudActive(false);
    }

    private boolean isSideloadedBook() {
        // All three must hold: feature 39 enabled, immersive2 set, and a book type of
        // SIDELOADED_BOOK.
        return NookApplication.hasFeature(39) && this.immersive2 && this.bookType == DebugFlags.BookType.SIDELOADED_BOOK;
    }

    static String getBaseUrl(EPub3ReaderActivity activity) {
        return activity.baseUrl;
    }

    static void callOnPageChanged(EPub3ReaderActivity activity) {
        activity.onPageChanged();
    }

    // Size of the table of contents popup, limited to the space left by the system bars
    private Point getTocPopupSize() {
        Resources resources = getResources();
        // Space taken by the status and navigation bars, minus what the visible frame already
        // starts below. Example: status 60, navigation 120 and frame top 60 give 120, so a 2000 px
        // tall display leaves 1880.
        int systemBarsHeight = ScreenUtils.getStatusBarHeight(this) + ScreenUtils.getNavigationBarHeight(this)
                - ReaderCommonUIUtils.getVisibleFrame(getWindow()).top;
        Integer multiWindowWidth = DeviceUtils.getMultiWindowWidth(this, false);
        // With no multi-window width, the full display width is used.
        if (multiWindowWidth == null) {
            multiWindowWidth = resources.getDisplayMetrics().widthPixels;
        }
        int availableHeight = resources.getDisplayMetrics().heightPixels - systemBarsHeight;
        int width = multiWindowWidth;
        try {
            width = resources.getDimensionPixelSize(DimenIds.cnp_layout_width);
        } catch (Resources.NotFoundException e) {
            Log.w("EPub3ReaderActivity", "showCNPNavbar: Cannot get width");
        }
        int height;
        try {
            height = resources.getDimensionPixelSize(DimenIds.cnp_layout_height);
        } catch (Resources.NotFoundException e) {
            Log.w("EPub3ReaderActivity", "showCNPNavbar: Cannot get height");
            height = availableHeight;
        }
        // A width of -1, or one wider than the available width, falls back to the available width.
        // A missing width resource keeps the available width.
        if (-1 == width || width > multiWindowWidth.intValue()) {
            Log.d("EPub3ReaderActivity",
                    "showCNPNavbar: defined width = " + width + ", availableWidth = " + multiWindowWidth);
            width = multiWindowWidth;
        }
        // The resource height is used only if it lies within 0..availableHeight; otherwise the
        // full available height is kept. A missing resource sets height to availableHeight, which
        // passes this check.
        if (height <= availableHeight && height >= 0) {
            availableHeight = height;
        } else {
            Log.d("EPub3ReaderActivity",
                    "showCNPNavbar: defined height = " + height + ", availableHeight = " + availableHeight);
        }
        Log.d("EPub3ReaderActivity", "final width = " + width + ", height = " + availableHeight);
        return new Point(width, availableHeight);
    }

    private void onReadAloudStart() {
        this.readAloudReady = true;
        this.setReadAloudActive(true);
    }

    private void showSoundView() {
        if (this.readAloudController == null) {
            this.readAloudController = new ReadAloudController(this, this);
        }

        this.popupWindow = new PopupWindow(-2, -2);
        View contentView = this.getLayoutInflater().inflate(LayoutIds.sound_layout, null);
        View tipsView = contentView.findViewById(ViewIds.auto_page_turn_tips);
        // The tip requires either auto page turn or read aloud to be available.
        boolean soundAvailable = this.isAutoTurnSupported() || this.readAloudController.isAvailable();
        // The auto page turn tip is shown only while it has not been dismissed for this profile
        if (soundAvailable && ReaderApplication.isNeedShowEpub3AutoPageTurnTip(this, this.getAccountState().getProfileId())) {
            tipsView.setOnClickListener((v) -> {
                dismissTipAndEnable(tipsView, v);
            });
        } else {
            tipsView.setVisibility(View.GONE);
        }

        this.popupWindow.setContentView(contentView);
        this.popupWindow.getContentView().setOnKeyListener((view, keyCode, event) -> {
            return onVolumeKey(view, keyCode, event);
        });
        this.popupWindow.getContentView().setFocusableInTouchMode(true);
        // PopupWindow needs a background drawable for outside touches to dismiss it.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOnDismissListener(() -> unregisterVolumeObserver());
        View soundAction = this.findViewById(ViewIds.action_sound);
        // Gravity 81 is BOTTOM | CENTER_HORIZONTAL.
        this.popupWindow.showAsDropDown(soundAction, 0, 0, 81);
        SeekBar volumeBar = (SeekBar) contentView.findViewById(ViewIds.volume_control);
        // Held weakly so the activity does not keep the popup's seek bar alive after the popup is
        // gone.
        this.volumeBarRef = new WeakReference<>(volumeBar);
        // The observer is created once and reused. It is registered each time the sound popup
        // opens and unregistered by the popup's dismiss listener.
        if (this.contentObserver == null) {
            this.contentObserver = new ContentObserver(this.uiHandler) {
                @Override
                public boolean deliverSelfNotifications() {
                    return false;
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    EPub3ReaderActivity.handleSettingsChanged(EPub3ReaderActivity.this);
                }
            };
        }

        // Watches all of Settings.System including descendants, so volume changes made outside the
        // seek bar reach handleSettingsChanged.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.contentObserver);

        // If the audio setup throws, the error is logged and the buttons below are still wired.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Stream 3 is AudioManager.STREAM_MUSIC.
            volumeBar.setMax(audioManager.getStreamMaxVolume(3));
            volumeBar.setProgress(audioManager.getStreamVolume(3));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flag 0 changes the volume without showing the system volume UI.
                    audioManager.setStreamVolume(3, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception e) {
            Log.e("EPub3ReaderActivity", "showSoundView", e);
        }

        this.readToMeButton = (Button) contentView.findViewById(ViewIds.read_to_me_button);
        this.pauseButton = (Button) contentView.findViewById(ViewIds.pause_button);
        this.updateControls();
        this.readToMeButton.setOnClickListener((v) -> {
            onRecordStart(v);
        });
        this.pauseButton.setOnClickListener((v) -> {
            onFooterTap(v);
        });
        Button recordButton = (Button) contentView.findViewById(ViewIds.read_and_record_button);
        recordButton.setOnClickListener((v) -> {
            onRecordClick(v);
        });
        // Read-only accounts get no record button.
        if (this.displayInfo.isReadOnly()) {
            recordButton.setVisibility(View.GONE);
        }
    }

    static org.readium.nook.sdk.android.Package getEpubPackage(EPub3ReaderActivity activity) {
        return activity.epubPackage;
    }

    static void callSetReadAloudActive(EPub3ReaderActivity activity, boolean active) {
        activity.setReadAloudActive(active);
    }

    private void onRecordAgainConfirmed(DialogInterface dialog, int which) {
        // Chrome is hidden whether or not a recording was running.
        this.setChromeVisible(false);
        if (this.readAloudController.isRecording()) {
            this.stopRecording();
            this.updateRecordButton();
            // 8 is View.GONE.
            this.bookmarkButton.setVisibility(8);
        }

    }

    /**
     * Recording needs a loaded pre-paginated package and RECORD_AUDIO granted (0 is
     * PERMISSION_GRANTED). It also needs storage access as judged by hasStoragePermission, an
     * account that is not read-only, and an available read-aloud controller. The controller is
     * created here if missing, so a true result leaves it non-null.
     */
    private boolean canStartRecording() {
        if (this.epubPackage == null) {
            return false;
        } else if (!this.epubPackage.getRenditionLayout().equals("pre-paginated")) {
            return false;
        } else {
            int audioPermission = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            int storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (audioPermission == 0 && this.hasStoragePermission(storagePermission)) {
                if (this.getAccountState().isReadOnly()) {
                    return false;
                }
                if (this.readAloudController == null) {
                    this.readAloudController = new ReadAloudController(this, this);
                }
                if (!this.readAloudController.isAvailable()) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    static Product getProduct(EPub3ReaderActivity activity) {
        return activity.product;
    }

    static String callCleanResourceUrl(EPub3ReaderActivity activity, String url, boolean z) {
        return activity.cleanResourceUrl(url, z);
    }

    private void onRecordAgainCancelled(DialogInterface dialog, int which) {
        this.setChromeVisible(false);
    }

    /**
     * Does nothing until the web view reports a positive last draw time.
     */
    private void fadeWebView() {
        if (this.webView != null && this.webView.getLastTotalDrawTime() > 0) {
            this.webView.animate().alpha(0.001F).setDuration(250L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // The view stays faded for the last draw time, capped at 3000 ms: 800 gives
                    // 800 ms, 5000 gives 3000 ms.
                    EPub3ReaderActivity.getUiHandler(EPub3ReaderActivity.this).postDelayed(() -> {
                        this.restoreWebView();
                    }, Math.min(EPub3ReaderActivity.this.webView.getLastTotalDrawTime(), 3000));
                }

                private void restoreWebView() {
                    EPub3ReaderActivity.this.webView.animate().alpha(1.0F).setDuration(250L);
                }
            });
        }
    }

    static boolean isRecordingActive(EPub3ReaderActivity activity) {
        return activity.recordingActive;
    }

    static void callOnSnapshotsReady(EPub3ReaderActivity activity) {
        activity.onSnapshotsReady();
    }

    private void onRecordAgainClick(View view) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setMessage(getResources().getString(StringIds.record_view_again_description));
        builder.setPositiveButton(StringIds.ok, (dialog, which) -> onRecordAgainConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.cancel_label, (dialog, which) -> onRecordAgainCancelled(dialog, which));
        builder.create().show();
    }

    private void sortPagesBy(int pageIndex) {
        // A null or empty list is left as it is, and pendingCount is not changed.
        if (this.ccHashes != null && this.ccHashes.size() != 0) {
            this.pendingCount = pageIndex;
            // The order is decided by compareDistance relative to pageIndex.
            Collections.sort(this.ccHashes, (Comparator) (left, right) -> compareDistance(pageIndex, (Integer) left, (Integer) right));
        }
    }

    static PageTurnController getReaderController(EPub3ReaderActivity activity) {
        return activity.readerController;
    }

    static void callEvaluateScript(EPub3ReaderActivity activity, String script, ValueCallback callback) {
        activity.evaluateScript(script, callback);
    }

    private void scheduleUiUpdate() {
        this.runOnUiThread(() -> {
            EPub3ReaderActivity.this.updateUiState();
        });
    }

    private void onAutoPageTurnClick(View view) {
        this.readAloudController.stop();
        this.refreshPageState();
        this.updateRecordButton();
        this.updateNoteButton();
        this.updateProgressText();
    }

    /**
     * Removing before posting keeps at most one pending auto-hide, so each call restarts the 30 s
     * countdown.
     */
    private void resetAutoHideTimer() {
        this.setUserInteracting(true);
        this.uiHandler.removeCallbacks(this.autoHideRunnable);
        this.uiHandler.postDelayed(this.autoHideRunnable, 30000L);
    }

    static ReadAloudController getReadAloudController(EPub3ReaderActivity activity) {
        return activity.readAloudController;
    }

    static void callHandleTouch(EPub3ReaderActivity activity, Point first, Point second) {
        activity.handleTouch(first, second);
    }

    private void scheduleSoundUpdate() {
        this.runOnUiThread(() -> {
            EPub3ReaderActivity.this.updateSoundState();
        });
    }

    private void onPauseClick(View view) {
        this.readAloudController.pause();
        this.refreshPageState();
        this.updateRecordButton();
    }

    private void showTableOfContents() {
        // A view that still has a parent cannot become a popup's content, so it is detached from
        // the previous popup first.
        ViewGroup parent = (ViewGroup) this.tableOfContentView.getParent();
        if (parent != null) {
            parent.removeView(this.tableOfContentView);
        }
        Point size = getTocPopupSize();
        this.tableOfContentView.setCurrentPageIndex(getCurrentPage());
        // A new focusable popup is built on every call, sized by getTocPopupSize.
        this.tocPopup = new PopupWindow(this.tableOfContentView, size.x, size.y, true);
        // ColorDrawable(0) is fully transparent.
        this.tocPopup.setBackgroundDrawable(new ColorDrawable(0));
        this.tocPopup.setOutsideTouchable(true);
        this.tocPopup.setFocusable(true);
        View tocAction = findViewById(ViewIds.action_toc);
        this.tocPopup.showAsDropDown(tocAction, 0, 0, 81);
    }

    static RecordProgressView getRecordProgress(EPub3ReaderActivity activity) {
        return activity.recordProgress;
    }

    static void callOnBookReady(EPub3ReaderActivity activity) {
        activity.onBookReady();
    }

    private void onRecordToggle(View view) {
        // Does nothing when no recording is running.
        if (this.readAloudController.isRecording()) {
            this.stopRecording();
            this.updateRecordButton();
        }
    }
}
