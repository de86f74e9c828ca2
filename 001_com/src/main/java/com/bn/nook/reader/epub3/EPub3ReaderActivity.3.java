package com.bn.nook.reader.epub3;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.RecordSelectDialog;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.PermissionUtils;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.BaseAppCompatActivity;

import reader.state.DeviceHelper;
import dialogs.ReaderDialog;
import display.DisplayObserver;
import app.display.ReaderCommonUIUtils;
import drp.DrpArchive;
import drp.DrpLicense;
import hash.CcHashEncoder;
import jsbridge.PageNavigationCallback;
import layout.PageLayoutConfig;
import nightmode.NightModeHelper;
import pager.PageNavigator;
import app.model.ProfileHelper;
import app.lrp.LastReadingPointManager;
import readerui.ColorIds;
import readerui.ReadAloudController;
import readerui.ReaderController;
import reader.ui.StringIds;
import reader.ui.ViewIds;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.EPub3;
import org.readium.nook.sdk.android.launcher.util.EpubServer;

public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks {
    private static final boolean DEBUG;
    private ArrayList ccHashes;
    private WebView auxWebView;
    private String baseUrl;
    private String bookPath;
    private ProfileHelper.AccountState displayInfo;
    private ReaderDialog currentDialog;
    private ErrorReporter licenseManager;
    private TableOfContentView tableOfContentView;
    private EPub3WebView webView;
    private LastReadingPointManager bookModel;
    private List spineItems;
    private int pageCount;
    private String cachedKey;
    private PageLayoutConfig pageController;
    private List spineItems2;
    private org.readium.nook.sdk.android.Package epubPackage;
    private ReadAloudController readAloudController;
    private PopupWindow tocPopup;
    private TextView recordAgainButton;
    private FooterView footerView;
    private TableOfContentLoader backgroundTask;
    private String pendingUrl;
    private int pendingCount;
    private int lastIndex;
    private EpubServer secondaryServer;
    private WeakReference volumeBarRef;
    private Handler uiHandler;
    private Point viewportSize;
    private ContentObserver contentObserver;
    private Handler snapshotHandler;
    private TextView recordStartButton;
    private TextView recordProgressButton;
    private View recordViewBottom;
    private View recordViewTop;
    private PopupWindow recordSessionController;
    private View bookmarkImage;
    private PageLayoutConfig.SpreadMode paginationMode = PageLayoutConfig.SpreadMode.AUTO;
    private Point displaySize;
    private int currentPage = 0;
    private boolean dirty = false;
    private boolean isLoading;
    private boolean backPressed = false;
    private boolean pendingClose = false;
    private boolean allowTapTurn = true;
    private boolean hasNightMode = false;
    private boolean immersive2 = true;
    private boolean isOpening;
    private boolean pendingNavigation = false;
    private boolean recordViewsReady = false;
    private boolean dualPage = false;
    private boolean fixedLayout = false;
    private boolean contentReady;
    private Product product;
    private View tipView;
    private ReaderController readerController;
    private PageTurnEffect pageTurnEffect;
    private final DisplayObserver displayObserver;

    private boolean isCenterTouch() {
        return getLastTouchPosition().x >= viewportSize.x / 5 && getLastTouchPosition().x <= viewportSize.x * 4 / 5;
    }

    private Container unlockContainer(String filePath) {
        Log.d("EPub3ReaderActivity", "unlockContent: filePath = " + filePath);
        DrpArchive bookArchive = null;
        Container container = null;
        try {
            bookArchive = new DrpArchive(filePath);
            String selectedCcHash = "";

            if (bookArchive.requiresLicense()) {
                Vector ccHashes = ReaderUtils.getBookHashes(EPub3ReaderActivity.this);
                DrpLicense bookLicense = bookArchive.getLicense();

                // Try each stored CC hash until the engine opens the book without a hash error
                for (int i = 0; i < ccHashes.size(); i++) {
                    String ccHash = (String) ccHashes.get(i);
                    if (bookLicense != null) {
                        if (!bookLicense.verifyCcHash(CcHashEncoder.encode(ccHash))) {
                            Log.i("EPub3ReaderActivity", "unlockContent: Not the proper CCHash for this book. Do next round.");
                            continue;
                        }
                    } else {
                        Log.e("EPub3ReaderActivity", "unlockContent: null License object. Test this hash by engine...");
                    }

                    container = EPub3.openBook(filePath, ccHash);
                    if (!licenseManager.hasInvalidCcHash()) {
                        selectedCcHash = ccHash;
                        break;
                    }

                    if (i < ccHashes.size() - 1) {
                        licenseManager.clearErrors();
                    }
                    if (container != null) {
                        EPub3.closeBook(container);
                        container = null;
                    }
                }

                if (TextUtils.isEmpty(selectedCcHash)) {
                    Log.e("EPub3ReaderActivity", "unlockContent: unlockContent NO matched CC hash is found. # CC hashes: " + ccHashes.size());
                }
            }

            if (container == null) {
                container = EPub3.openBook(filePath, selectedCcHash);
            }
        } catch (IOException error) {
            Log.e("EPub3ReaderActivity", "unlockContent: " + error);
        } finally {
            if (bookArchive != null) {
                try {
                    bookArchive.close();
                } catch (IOException closeError) {
                    Log.w("EPub3ReaderActivity", "unlockContent: " + closeError);
                }
            }
        }

        onContainerUnlocked();
        return container;
    }

    private void onFooterTap(View rootView) {
        resetState();
    }

    private String cleanResourceUrl(String url, boolean keepQuery) {
        if (epubPackage == null) {
            return url;
        }

        String cleaned;
        if (url.startsWith("https://127.0.0.1:8080")) {
            cleaned = url.replaceFirst("https://127.0.0.1:8080", "");
        } else if (url.startsWith("file:///android_asset/readium-shared-js/")) {
            cleaned = url.replaceFirst("file:///android_asset/readium-shared-js/", "");
        } else {
            cleaned = url.replaceFirst("file://", "");
        }

        String basePath = epubPackage.getBasePath();
        if (basePath.charAt(0) != '/') {
            basePath = "/" + basePath;
        }
        if (cleaned.charAt(0) != '/') {
            cleaned = "/" + cleaned;
        }
        if (cleaned.startsWith(basePath)) {
            cleaned = cleaned.replaceFirst(basePath, "");
        }
        if (cleaned.charAt(0) == '/') {
            cleaned = cleaned.substring(1);
        }

        if (!keepQuery) {
            int queryIndex = cleaned.indexOf(63);
            if (queryIndex >= 0) {
                cleaned = cleaned.substring(0, queryIndex);
            }
            int fragmentIndex = cleaned.indexOf(35);
            if (fragmentIndex >= 0) {
                cleaned = cleaned.substring(0, fragmentIndex);
            }
        }

        return cleaned;
    }

    private void restartRecording(View rootView) {
        resetRecording();
        ReadAloudController readAloudController = this.readAloudController;
        readAloudController.selectRecord(readAloudController.getRecordSession(), false, new ReadAloudCallback(this));
        updateRecordButton();
    }

    private void updateVolumeBar() {
        SeekBar volumeBar;
        if (volumeBarRef == null || (volumeBar = (SeekBar) volumeBarRef.get()) == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private boolean isRightTouchZone() {
        return getLastTouchPosition().x > viewportSize.x * 4 / 5;
    }

    private boolean isLeftTouchZone() {
        return getLastTouchPosition().x < viewportSize.x / 5;
    }

    private void saveViewport(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        ReaderCommonUIUtils.updateScreenMetrics(this, width, height);
    }

    private void handleConfigurationChange(int width, int height) {
        saveViewport(width, height);
        Log.d("EPub3ReaderActivity", "handleConfigurationChanged: Viewport size: " + viewportSize);
        viewportSize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());
        pageTurnEffect.refresh();
        org.readium.nook.sdk.android.Package currentPackage = epubPackage;
        String renditionSpread = currentPackage != null ? currentPackage.getRenditionSpread() : "none";
        boolean allowPageTurn = isSpreadAllowed(renditionSpread, paginationMode);
        if (allowPageTurn != dirty) {
            dirty = allowPageTurn;
            syncPagerToCurrent();
        }

        if (tocPopup != null && tocPopup.isShowing()) {
            new Handler().postDelayed(() -> refreshPages(), 800L);
        }

        applyDisplayCutout();
        cancelHideControls();
    }

    private void applyDisplayCutout() {
        if (!ActivityHelper.supportsDisplayCutout()) {
            int orientation = getResources().getConfiguration().orientation;
            WindowManager.LayoutParams layoutParams;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = fixedLayout
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "ClickableViewAccessibility"})
    private void initWebView() {
        try {
            webView = new EPub3WebView(this);
        } catch (Throwable error) {
            String stackTrace = Log.getStackTraceString(error);
            if (stackTrace.contains("android.content.pm.PackageManager$NameNotFoundException")
                    && stackTrace.contains("com.google.android.webview")) {
                Log.e("EPub3ReaderActivity", "initWebView", error);
                LaunchUtils.showErrorDialog(this,
                        getString(StringIds.dialog_error_webview_not_found_title),
                        getString(StringIds.dialog_error_webview_not_found_message),
                        0,
                        null,
                        null);
                finish();
                return;
            }
            throw error;
        }

        webView.setBackgroundColor(getResources().getColor(ColorIds.epub3_reader_background));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new VideoChromeClient());
        webView.addJavascriptInterface(new EPub3ReaderJsInterface(), "LauncherUI");
        webView.setVisibility(View.INVISIBLE);
        if (DeviceUtils.onChromebook(this)) {
            webView.setOnTouchListener((view, event) -> onChromebookTouch(view, event));
        }
    }

    private boolean allowsTapTurn() {
        if (!isPaginated()) {
            return true;
        }
        return allowTapTurn;
    }

    private void setBottomBarVisible(boolean visible) {
        bookmarkImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void loadSideloadPreference() {
        immersive2 = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_sideload_suggestion", true);
    }

    private boolean isEdgeTouch() {
        return getLastTouchPosition().y < viewportSize.y / 8 || getLastTouchPosition().y > viewportSize.y * 7 / 8;
    }

    private static int compareDistance(int touchX, Integer first, Integer second) {
        return Math.abs(touchX - first) - Math.abs(touchX - second);
    }

    private static boolean consumeTouch(View rootView, MotionEvent event) {
        return true;
    }

    private void refreshThemeFlag() {
        backPressed = DeviceHelper.isNightModeEnabled(this);
    }

    private void hidePageTurnIndicator() {
        evaluateScript("$('#page-turn-indicator').hide();[];", null);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        ReaderDialog readerDialog = (ReaderDialog) dialog;
        readerDialog.dismiss();
        if (!readerDialog.isConfirmed()) {
            setControlsVisible(true);
        }
        currentDialog = null;
    }

    private void updateRecordProgress() {
        int progress = (int) (readAloudController.getRecordSession().recordedPages.size() * 100.0F / getPageTotal());
        recordProgressButton.setText(getResources().getString(StringIds.record_view_progress, progress));
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onDeleteAnnotationsConfirmed(DialogInterface dialog, int which) {
        getAnnotationSet().deleteForProduct(getCurrentProductId());
        dialog.dismiss();
    }

    private void updateSpreadMode() {
        boolean enabled = NightModeHelper.isEnabled(this, displayInfo.getId());
        if (enabled == hasNightMode) {
            return;
        }
        hasNightMode = enabled;
        PageLayoutConfig.SpreadMode mode = enabled ? PageLayoutConfig.SpreadMode.AUTO : PageLayoutConfig.SpreadMode.SINGLE;
        applyPageLayout(new PageLayoutConfig(mode, pageController.getFontSize(), pageController.getMargin(), pageController.getLineHeight()));
        applySpreadMode(mode);
    }

    private void updateFooter(boolean active) {
        FooterView view = footerView;
        if (view != null) {
            view.setActive(active);
        }
    }

    private void syncPagerToCurrent() {
        currentPage = toPageIndex(lastIndex);
        // Grow the page count before moving past its end; otherwise move first, then update the count
        if (currentPage > pageTurnEffect.getPageCount() - 1) {
            pageTurnEffect.setPageCount(toPageIndex(spineItems.size() - 1) + 1);
            pageTurnEffect.setCurrentPage(currentPage, false);
        } else {
            pageTurnEffect.setCurrentPage(currentPage, false);
            pageTurnEffect.setPageCount(toPageIndex(spineItems.size() - 1) + 1);
        }
    }

    private void dismissAutoPageTurnTip(View tip, View clicked) {
        ReaderApplication.setEpub3AutoPageTurnTipShow(this, getDisplayInfo().getId(), true);
        tip.setVisibility(View.GONE);
    }

    private void initRecordViews() {
        recordViewTop = findViewById(ViewIds.record_view_top);
        recordViewBottom = findViewById(ViewIds.record_view_bottom);
        findViewById(ViewIds.record_done).setOnClickListener(view -> onRecordDoneClick(view));
        recordStartButton = (TextView) findViewById(ViewIds.record_start);
        updateRecordButton();
        recordAgainButton = (TextView) findViewById(ViewIds.record_again);
        updateNoteButton();
        recordProgressButton = (TextView) findViewById(ViewIds.record_progress_button);
        updateRecordProgress();
        recordProgressButton.setOnClickListener(view -> onRecordProgressClick(view));
        recordViewsReady = true;
    }

    private boolean onVolumeKey(View view, int keyCode, KeyEvent event) {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        int eventKeyCode = event.getKeyCode();
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int step = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15;
        if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + step, 0);
            return true;
        }
        if (eventKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - step, 0);
            return true;
        }
        return false;
    }

    private void releaseVolumeObserver() {
        volumeBarRef = null;
        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    private boolean hasAnnotationOnCurrentPage() {
        int page = getCurrentPage();
        boolean hasAnnotation = getAnnotationSet().hasAnnotationOnPage(page + 1);
        if (isDualPage() && !hasAnnotation) {
            hasAnnotation = getAnnotationSet().hasAnnotationOnPage(page + 2);
        }
        return hasAnnotation;
    }

    private void onRecordSessionClick(View view) {
        recordSessionController.dismiss();
        if (readAloudController.hasRecordings()) {
            new RecordSelectDialog(this, false).show();
        } else {
            pendingClose = true;
            setRecordingActive(false);
            setControlsVisible(false);
        }
    }

    private boolean isTipVisible() {
        View view = tipView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void onRecordClick(View view) {
        if (!canStartRecording()) {
            return;
        }
        if (ActivityHelper.isLegacyStorage()) {
            if (!PermissionUtils.hasStoragePermission(this)) {
                ActivityHelper.requestStoragePermission(this, true, "launch_recording");
                return;
            }
        } else if (!Environment.isExternalStorageManager()) {
            ActivityHelper.requestAllFilesAccess(this, null, "launch_recording");
            return;
        }
        resetState();
        setControlsVisible(false);
        enterRecordMode();
    }

    private boolean isFixedLayout() {
        return fixedLayout;
    }

    private void setTipVisible(boolean visible) {
        tipView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean checkStoragePermission(int value) {
        return PermissionUtils.hasStoragePermission(this);
    }

    private void goToRecordedPage(int index) {
        goToPage(index, null);
    }

    private boolean isPendingNavigationActive() {
        Product currentProduct = product;
        if (currentProduct != null && (currentProduct.isLocalContent() || isSideloadedBook())) {
            return pendingNavigation;
        }
        pendingNavigation = false;
        return false;
    }

    private void onGoToRecordConfirmed(DialogInterface dialog, int which) {
        int index = readAloudController.getCurrentRecordPage();
        runOnUiThread(() -> goToRecordedPage(index));
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {}
}
