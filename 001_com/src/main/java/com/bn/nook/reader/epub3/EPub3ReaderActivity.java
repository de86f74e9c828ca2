package com.bn.nook.reader.epub3;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import callbacks.ReaderCallbacks;
import callbacks.ReaderListener;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.RecordProgressView;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ErrorReporter;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.ContentConsumedReport;
import com.lorvoro.usage.MediaDrmIdDescription;

import device.DeviceProviderLegacy;
import dialogs.ReaderDialog;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import layout.LayoutSettings;
import layout.SpreadState;
import navigation.PageNavigationCallback;
import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.ManifestItem;
import org.readium.nook.sdk.android.SdkErrorHandler;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.util.EpubServer;
import org.readium.nook.sdk.android.launcher.util.HTMLUtil;
import paging.PageNavigator;
import prefs.ReaderPrefs;
import reader.ReadAloudController;
import reader.ReaderHelper;
import reader.ReaderState;
import reader.ui.StringIds;

public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback,
        Callbacks {
    private static final boolean DEBUG = false;
    private Product product;
    private app.display.DebugFlags.BookType bookType;
    private MenuItem primaryMenuItem;
    private MenuItem secondaryMenuItem;
    private Point displaySize;
    private View infoView;
    private View controlsContainer;
    private TextView recordProgressButton;
    private int orientation;
    private TextView playRecordingButton;
    private TextView currentPageView;
    private ViewGroup contentContainer;
    private RecordProgressView recordProgress;
    private ViewGroup contentLayout;
    private WeakReference weakRef;
    private GotoPageView gotoPageView;
    private ContentObserver bookmarkObserver;
    private FooterView footerView;
    private PopupWindow tocPopup;
    private TableOfContentView tableOfContentView;
    private View bookmarkRegion;
    private View overlayView;
    private View headerView;
    private LoadTask loadTask;
    private PopupWindow popupWindow;
    private CountTask countTask;
    private EntriesTask entriesTask;
    private ItemsTask itemsTask;
    private ReaderHelper readerHelper;
    private ErrorReporter licenseManager;
    private EPub3WebView webView;
    private Container container;
    private org.readium.nook.sdk.android.Package readiumPackage;
    private SpreadState pageController;
    private ProgressTracker progressTracker;
    private FrameLayout fullscreenContainer;
    private EpubServer epubServer;
    private ReaderState readerState;
    private WebView auxWebView;
    private EpubServer secondaryServer;
    private Button readToMeButton;
    private String thumbnailDir;
    private Certificate certificate;
    private Button pauseButton;
    private String thumbnailName;
    private com.bn.nook.reader.epub3.turneffect.PageTurnEffect pageTurnEffect;
    private ReaderDialog currentDialog;
    private String baseUrl;
    private List spineItems;
    private ReadAloudController readAloudController;
    private Point snapshotViewportSize;
    private List tocItems;
    private LayoutSettings.Options layoutOptions;
    private Point snapshotTargetSize;
    private Handler uiHandler;
    private int selectedIndex;
    private Handler thumbnailHandler;
    private ReaderPrefs.Settings readerSettings;
    private SpreadState savedState;
    private ArrayList pendingThumbnails;
    private Runnable recordRunnable;
    private int thumbnailIndex;
    private ReaderCallbacks readerCallbacks;
    private ReaderListener readerListener;
    private String bookPath;
    private int pageIndex;
    public ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getReaderCallbacks());
    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);
    private float lastScale = -1.0F;
    // Injects the reading system scripts into every HTML spine document served.
    private final EpubServer.DataPreProcessor htmlPreProcessor = new EpubServer.DataPreProcessor() {
        @Override
        public byte[] handle(byte[] data, String mediaType, String href, ManifestItem item, List<String> scripts) {
            // Only HTML and XHTML documents are rewritten. Every other media type, including a
            // null one, gets null back.
            if (mediaType != null && ("text/html".equals(mediaType) || "application/xhtml+xml".equals(mediaType))) {
                Log.d("EPub3ReaderActivity", "PRE-PROCESSED HTML: " + href);
                // The bytes are decoded as UTF-8 before the head injection is done.
                String html = new String(data, StandardCharsets.UTF_8);
                EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                // The counter goes up once for each HTML or XHTML document passed through here, so
                // the first one served gets 1, the second 2, and so on.
                int injectIndex = EPub3ReaderActivity.getInjectCount(activity) + 1;
                EPub3ReaderActivity.setInjectCount(activity, injectIndex);
                // The first script defines a one-shot setter that stores its argument as
                // navigator.epubReadingSystem. It then deletes itself and removes both inject
                // script elements, so the document is left with the value but none of the injected
                // tags. The second tag's path carries injectIndex, so every served document
                // requests a different URL.
                String injection = "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n//<![CDATA[\nwindow.readium_set_epubReadingSystem = function (obj) {\nwindow.navigator.epubReadingSystem = obj;\nwindow.readium_set_epubReadingSystem = undefined;\nvar el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\nif (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\nvar el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\nif (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n};\n//]]>\n</script>"
                        + String.format("<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>",
                        injectIndex);
                // This is a plain substring test on the raw markup, so any occurrence of "<math"
                // or "<m:math" adds the MathJax loader, even one inside a comment or attribute.
                if (html.contains("<math") || html.contains("<m:math")) {
                    injection = injection + "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";
                }
                // Each extra tag is added only when its name appears in scripts, and always in
                // this order. Reordering changes the order the browser loads them in.
                if (scripts != null) {
                    if (scripts.contains("epubReadingSystem.js")) {
                        // The ReadiumSDK guard sits in front of epubReadingSystem.js so
                        // window.ReadiumSDK exists before that file loads. An object that is
                        // already there is kept.
                        injection = injection + "<script type=\"text/javascript\">\nif (!window[\"ReadiumSDK\"]) {\nwindow.ReadiumSDK = {};\n}\n</script>\n<script type=\"text/javascript\" src=\"/epubReadingSystem.js\"> </script>";
                    }
                    if (scripts.contains("readium-shared-js_all.js")) {
                        injection = injection + "<script type=\"text/javascript\" src=\"/readium-shared-js_all.js\"> </script>";
                    }
                    if (scripts.contains("host_app_feedback.js")) {
                        injection = injection + "<script type=\"text/javascript\" src=\"/host_app_feedback.js\"> </script>";
                    }
                    if (scripts.contains("sdk.css")) {
                        // Unlike the script sources, this href has no leading slash. It resolves
                        // against the document's own URL.
                        injection = injection + "<link rel=\"stylesheet\" type=\"text/css\" href=\"sdk.css\"/>";
                    }
                }
                return HTMLUtil.htmlByInjectingIntoHead(html, injection).getBytes();
            }
            return null;
        }
    };
    private int injectCount = 0;
    private boolean loadFinished = false;
    private boolean pageLoaded = false;
    private boolean contentLoaded = false;
    private boolean layoutChanged = false;
    private SpreadState.SpreadMode spreadMode = SpreadState.SpreadMode.AUTO;
    private boolean fontChanged = false;
    private int navigationDirection = 0;
    private boolean firstLoad = true;
    private boolean settingsChanged = false;
    private boolean bookmarkPending = false;
    private boolean isFixedLayout = false;
    private boolean spineLoaded = false;
    private boolean restarting = false;
    private boolean fixedLayout = false;
    private boolean searchActive = false;
    private boolean tocVisible = false;
    private boolean isPlaying = false;
    private boolean isRecordingActive = false;
    private boolean showFooter = true;
    private boolean showHeader = true;
    private boolean playbackQueued = false;
    private boolean recordingQueued = false;
    private boolean nightMode = false;
    private boolean thumbnailsReady = false;
    private boolean autoHideEnabled = true;
    private boolean recordViewsReady = false;
    private boolean restoredState = false;
    private boolean openedFromLibrary = false;
    private boolean finishing = false;
    private Runnable hideControlsTask;
    private boolean reportSent;
    private boolean currentRead;
    private String previousScreen;
    private boolean inStoreLaunch;
    private boolean snapshotPending;
    private boolean thumbnailsGenerating;
    private SdkErrorHandler sdkErrorHandler;
    private final app.display.SystemUiController systemUiController;

    public EPub3ReaderActivity() {
        hideControlsTask = () -> hideControls();
        reportSent = false;
        currentRead = false;
        previousScreen = null;
        inStoreLaunch = false;
        snapshotPending = false;
        thumbnailsGenerating = false;
        sdkErrorHandler = (code, message, fatal) -> onSdkError(code, message, fatal);
        systemUiController = new app.display.SystemUiController(this, false, visible -> onSystemUiVisibilityChanged(visible));
    }

    static void setLoadFinished(EPub3ReaderActivity activity, boolean loadFinished) {
        activity.loadFinished = loadFinished;
    }

    void setBottomBarVisible(boolean visible) {
        bookmarkRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding the system UI also closes every transient panel, popup and dialog, and leaves record
     * mode once its views exist. updateControlsVisibility runs in both cases.
     */
    private void onSystemUiVisibilityChanged(boolean visible) {
        ActionBar supportActionBar = getSupportActionBar();
        if (visible) {
            // While full screen is locked, the action bar stays hidden even when the system UI is
            // shown.
            if (!isFullScreenLocked() && supportActionBar != null) {
                supportActionBar.show();
            }
            onControlsShown();
        } else {
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
            if (gotoPageView != null && gotoPageView.getVisibility() == View.VISIBLE) {
                gotoPageView.hide();
            }
            if (tocPopup != null && tocPopup.isShowing()) {
                tocPopup.dismiss();
            }
            if (recordViewsReady) {
                closeRecordMode();
            }
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
        updateControlsVisibility(visible);
    }

    static void setBookmarkPending(EPub3ReaderActivity activity, boolean bookmarkPending) {
        activity.bookmarkPending = bookmarkPending;
    }

    public void enterRecordMode() {
        readAloudController = new ReadAloudController(this, this);
        // The current spread state is kept so exitRecordMode can restore it. It has to be captured
        // before setSpreadState replaces pageController.
        savedState = pageController;
        // Show a single page while recording
        setSpreadState(new SpreadState(SpreadState.SpreadMode.SINGLE, savedState.getPageProgression(),
                pageController.getOrientation(), pageController.getFlow()));
        setPaginationMode(SpreadState.SpreadMode.SINGLE);
        pageTurnEffect.disable();

        // The intro dialog cannot be cancelled. Its text depends on whether any recordings exist
        // yet.
        if (readAloudController.shouldShowIntro()) {
            com.lorvoro.view.dialog.DialogBuilder dialog = new com.lorvoro.view.dialog.DialogBuilder(this);
            dialog.setMessage(getResources().getString(readAloudController.hasRecordings() ? StringIds.record_view_description
                    : StringIds.record_view_description_first_time));
            dialog.setPositiveButton(StringIds.yes, (dialogInterface, which) -> onRetryDialogConfirm(dialogInterface, which));
            dialog.setNegativeButton(StringIds.no, (dialogInterface, which) -> ignoreDialogClick(dialogInterface, which));
            dialog.setCancelable(false).create().show();
        }
        initRecordViews();
        infoView.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        setBottomBarVisible(false);

        // On legacy devices, all system UI visibility flags are cleared while recording.
        // exitRecordMode turns immersive mode off again on the same devices.
        if (DeviceUtils.getCurrentDevice() instanceof DeviceProviderLegacy) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        // This stays true until exitRecordMode clears it.
        fixedLayout = true;

        applyDisplayCutout();

        systemUiController.show2();
    }

    private void onDismissFinish(DialogInterface dialog) {
        finish();
    }

    private void updateOverlayVisibility() {
        boolean shouldShow = !isFullScreenLocked() && shouldShowOverlay();
        // The overlay is touched only when its current visibility differs from what it should be.
        if ((overlayView.getVisibility() == View.VISIBLE) != shouldShow) {
            setOverlayVisible(shouldShow);
        }
    }

    static void setThumbnailsGenerating(EPub3ReaderActivity activity, boolean thumbnailsGenerating) {
        activity.thumbnailsGenerating = thumbnailsGenerating;
    }

    private void evaluateScript(String script, ValueCallback<String> callback) {
        // The script is always run on the UI thread, so this may be called from any thread.
        runOnUiThread(() -> runEvaluateScript(script, callback));
    }

    private void onPrimaryButtonClick(View view) {
        progressTracker.activate();
    }

    static ReaderHelper getReaderHelper(EPub3ReaderActivity activity) {
        return activity.readerHelper;
    }

    static void setCountTask(EPub3ReaderActivity activity, CountTask task) {
        activity.countTask = task;
    }

    // Renders the aux web view to an image; it is scaled in JavaScript when a different target size is given.
    private void executeHtml2Canvas(Point viewportSize, Point targetSize) {
        // When the aux web view is null, nothing is rendered and nothing is logged. A warning is
        // logged only for a null viewport.
        if (auxWebView != null && viewportSize != null) {
            String options = String.format(", width: %d, height: %d, type: 'view'", Integer.valueOf(viewportSize.x),
                    Integer.valueOf(viewportSize.y));
            int x;
            int y;
            String script;
            // Resizing only happens when the target has two positive dimensions and differs from
            // the viewport. For example, a 1200x1600 viewport with a 300x400 target draws into a
            // 300x400 canvas. A null, zero-sized or equal target keeps the viewport size.
            if (targetSize != null && (x = targetSize.x) > 0 && (y = targetSize.y) > 0
                    && (x != viewportSize.x || y != viewportSize.y)) {
                Log.d("EPub3ReaderActivity",
                        "executeHtml2Canvas: Resize image to " + targetSize.x + "x" + targetSize.y + " in JavaScript...");
                // substring(22) strips the 22-character "data:image/png;base64," prefix that
                // toDataURL puts on its PNG output, so LauncherUI.onSnapshot receives only the
                // base64 data.
                script = "require(['html2canvas'], function(html2canvas) {\nvar Promise = require('es6-promise').Promise;\nrequire('es6-promise').polyfill();\nhtml2canvas(document.body, {\nonrendered: function(canvas) {\nvar resizedCanvas = document.createElement(\"canvas\");\nresizedCanvas.width = "
                        + targetSize.x + ";\nresizedCanvas.height = " + targetSize.y
                        + ";\nresizedCanvas.getContext(\"2d\").drawImage(canvas, 0, 0, canvas.width, canvas.height, 0, 0, resizedCanvas.width, resizedCanvas.height);\nvar dataUri = resizedCanvas.toDataURL();\ndelete canvas;\ndelete resizedCanvas;\nLauncherUI.onSnapshot(dataUri.substring(22, dataUri.length));\ndelete dataUri;\n}"
                        + options + "});\n});";
            } else {
                script = "require(['html2canvas'], function(html2canvas) {\nvar Promise = require('es6-promise').Promise;\nrequire('es6-promise').polyfill();\nhtml2canvas(document.body, {\nonrendered: function(canvas) {\nvar dataUri = canvas.toDataURL();\ndelete canvas;\nLauncherUI.onSnapshot(dataUri.substring(22, dataUri.length));\ndelete dataUri;\n}"
                        + options + "});\n});";
            }
            // There is no callback here. The image comes back later and asynchronously through
            // LauncherUI.onSnapshot.
            auxWebView.evaluateJavascript(script, null);
        } else if (viewportSize == null) {
            Log.w("EPub3ReaderActivity", "executeHtml2Canvas: null viewportSize");
        }
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        // This always returns true, so the view it is attached to swallows every touch.
        return true;
    }

    static boolean isPlaying(EPub3ReaderActivity activity) {
        return activity.isPlaying;
    }

    static void setThumbnailDir(EPub3ReaderActivity activity, String thumbnailDir) {
        activity.thumbnailDir = thumbnailDir;
    }

    public void exitRecordMode() {
        infoView.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        setBottomBarVisible(true);
        fixedLayout = false;
        // This restores the state captured by enterRecordMode, so it relies on enterRecordMode
        // having run first.
        setSpreadState(savedState);
        setPaginationMode(SpreadState.SpreadMode.AUTO);
        pageTurnEffect.enable();
        if (DeviceUtils.getCurrentDevice() instanceof DeviceProviderLegacy) {
            setImmersive(false);
        }
        applyDisplayCutout();
        systemUiController.hide();
    }

    private void loadUrlIfReady(String url) {
        // The URL is not loaded while the license check reports an error.
        if (!licenseManager.hasError()) {
            webView.loadUrl(url);
        }
    }

    static EntriesTask getEntriesTask(EPub3ReaderActivity activity) {
        return activity.entriesTask;
    }

    static void setSpineLoaded(EPub3ReaderActivity activity, boolean spineLoaded) {
        activity.spineLoaded = spineLoaded;
    }

    private void resetReadAloudState() {
        progressTracker.reset();
        uiHandler.removeCallbacks(recordRunnable);
        // Playback is stopped only while it is running, before the queued and active flags are
        // cleared.
        if (readAloudController != null && readAloudController.isPlaying()) {
            readAloudController.stopPlayback();
        }
        playbackQueued = false;
        recordingQueued = false;
        isPlaying = false;
        isRecordingActive = false;
        refreshRecordViews();
        updateReadAloudButtons();
        // A copy of the current state with the lock cleared is made. It is applied, after
        // resetting the spread layout, only when it differs from the current state.
        SpreadState updated = new SpreadState(pageController);
        updated.setLocked(false);
        if (pageController == null || !pageController.equals(updated)) {
            resetSpreadLayout();
            setSpreadState(updated);
        }
    }

    private void dismissTocPopup() {
        tocPopup.dismiss();
    }

    private void updatePlayRecordingButton() {
        Integer position = getCurrentPosition();
        // With no current position, the button keeps whatever visibility it already had.
        if (position == null) {
            return;
        }
        // The play button shows only when nothing is being recorded and the current position has a
        // recording.
        if (!readAloudController.isRecording() && readAloudController.getRecordings().contains(position)) {
            playRecordingButton.setVisibility(View.VISIBLE);
            playRecordingButton.setOnClickListener(view -> onPlayRecordingClick(view));
        } else {
            playRecordingButton.setVisibility(View.GONE);
        }
    }

    static Certificate getCertificate(EPub3ReaderActivity activity) {
        return activity.certificate;
    }

    static void setItemsTask(EPub3ReaderActivity activity, ItemsTask task) {
        activity.itemsTask = task;
    }

    private void stopServers() {
        epubServer.stop();
        // The secondary server is optional. The main server is always stopped.
        if (secondaryServer != null) {
            secondaryServer.stop();
        }
    }

    private void updateReadAloudButtons() {
        // The button stays enabled when either read-aloud is possible or recordings exist. Only
        // one of the read and pause buttons is shown at a time.
        if (!canReadAloud() && !readAloudController.hasRecordings()) {
            readToMeButton.setEnabled(false);
        } else {
            readToMeButton.setEnabled(true);
        }
        if (isPlaying) {
            readToMeButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            readToMeButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    static boolean isFixedLayout(EPub3ReaderActivity activity) {
        return activity.isFixedLayout;
    }

    static void setTocItems(EPub3ReaderActivity activity, List tocItems) {
        activity.tocItems = tocItems;
    }

    private void cancelHideControls() {
        uiHandler.removeCallbacks(hideControlsTask);
    }

    private void onRefreshContent() {
        refreshContent();
    }

    private void updateRecordButton() {
        // Priority is recording, then playback, then a position with no recording. A null position
        // falls through to the play-start branch.
        if (readAloudController.isRecording()) {
            recordProgressButton.setText(StringIds.record_view_record_stop);
            recordProgressButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
            recordProgressButton.setOnClickListener(view -> onStopRecordingClick(view));
        } else if (readAloudController.isPlaying()) {
            recordProgressButton.setText(StringIds.record_view_play_stop);
            recordProgressButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            recordProgressButton.setOnClickListener(view -> onStopPlaybackClick(view));
        } else if (getCurrentPosition() != null && !readAloudController.getRecordings().contains(getCurrentPosition())) {
            recordProgressButton.setText(StringIds.record_view_record_start);
            recordProgressButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
            recordProgressButton.setOnClickListener(view -> onStartRecordingClick(view));
        } else {
            recordProgressButton.setText(StringIds.record_view_play_start);
            recordProgressButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            recordProgressButton.setOnClickListener(view -> onStartPlaybackClick(view));
        }
    }

    static int getInjectCount(EPub3ReaderActivity activity) {
        return activity.injectCount;
    }

    static void setThumbnailName(EPub3ReaderActivity activity, String thumbnailName) {
        activity.thumbnailName = thumbnailName;
    }

    private void hideControlsNow() {
        // Removing the pending hide first means only one hide runs. Posting it makes that hide run
        // on the next pass of the handler, not after any earlier delay.
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.post(hideControlsTask);
    }

    private void onLaunchHomeClick(DialogInterface dialog, int which) {
        com.bn.nook.util.NavigationUtils.launchHome(this);
    }

    private void createThumbnailHandler() {
        thumbnailHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                int what = message.what;
                // 1001: generate the next thumbnails, 1002: save a snapshot
                if (what != 1001) {
                    if (what != 1002) {
                        // Message codes other than 1001 and 1002 go to the default Handler
                        // behaviour.
                        super.handleMessage(message);
                    } else {
                        Object obj = message.obj;
                        // A 1002 message must carry a String in obj and the thumbnail index in
                        // arg1. A null obj is logged and nothing is saved.
                        if (obj != null) {
                            EPub3ReaderActivity.saveSnapshot(EPub3ReaderActivity.this, message.arg1, (String) obj);
                        } else {
                            Log.e("EPub3ReaderActivity", "MSG_SAVE_SNAPSHOT: null msg.obj with index: " + message.arg1);
                        }
                    }
                } else {
                    if (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) != null
                            && EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size() != 0) {
                        // When the reader has moved more than 4 pages away from the page the queue
                        // was built around, the queue is rebuilt around the current page. A center
                        // of 10 and a current page of 15 differ by 5, so that case rebuilds.
                        if (Math.abs(EPub3ReaderActivity.getThumbnailCenterPage(EPub3ReaderActivity.this)
                                - EPub3ReaderActivity.this.getCurrentPage()) > 4) {
                            EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                            EPub3ReaderActivity.resetThumbnailQueue(activity, activity.getCurrentPage());
                        }
                        // Entries whose thumbnail file already exists are dropped from the head of
                        // the queue. At the first missing one, its spine item is loaded into the
                        // aux web view and the method returns with that entry still at the head.
                        while (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) != null
                                && EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size() != 0) {
                            int spineIndex = (Integer) EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).get(0);
                            EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                            if (!EPub3ReaderActivity.getThumbnailFile(activity, EPub3ReaderActivity.getThumbnailDir(activity),
                                    EPub3ReaderActivity.getThumbnailName(EPub3ReaderActivity.this), spineIndex).exists()) {
                                Log.d("EPub3ReaderActivity",
                                        "MSG_GEN_NEXT_THUMBNAILS: find generate target: " + spineIndex);
                                EPub3ReaderActivity.getAuxWebView(EPub3ReaderActivity.this)
                                        .loadUrl("https://127.0.0.1:8080/"
                                        + ((SpineItem) EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this).get(spineIndex))
                                        .getHref() + "?addjs=readium-shared-js_all.js&addjs=host_app_feedback.js");
                                return;
                            }
                            EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).remove(0);
                        }
                        // Emptying the queue here does not refresh the views. That happens on a
                        // later 1001 message that finds the queue null or empty.
                        return;
                    }
                    // Reached only when the pending queue is null or empty. The record progress
                    // view is refreshed only while it is visible.
                    if (EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this) != null) {
                        EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this).updateThumbnails();
                    }
                    if (EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this) != null) {
                        EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this).updateThumbnails();
                    }
                    if (EPub3ReaderActivity.getRecordProgress(EPub3ReaderActivity.this) != null
                            && EPub3ReaderActivity.isRecordProgressVisible(EPub3ReaderActivity.this)) {
                        EPub3ReaderActivity.getRecordProgress(EPub3ReaderActivity.this).updateThumbnails();
                    }
                    EPub3ReaderActivity.onThumbnailsFinished(EPub3ReaderActivity.this);
                }
            }
        };
    }

    static FooterView getFooterView(EPub3ReaderActivity activity) {
        return activity.footerView;
    }

    static void setPendingThumbnails(EPub3ReaderActivity activity, ArrayList pendingThumbnails) {
        activity.pendingThumbnails = pendingThumbnails;
    }

    private ContentConsumedReport createContentConsumedReport() {
        ContentConsumedReport report = new ContentConsumedReport();
        Integer position = getCurrentPosition();
        int pageCount = getPageCount();
        // This uses integer division, and a null position counts as 0. For example, position 37 of
        // 250 pages gives 3700 / 250 = 14. A page count of 0 or less reports 0 instead of
        // dividing.
        int percentage = pageCount > 0 ? (position == null ? 0 : position.intValue()) * 100 / getPageCount() : 0;
        // Without a product, the type is -1, the author, publisher and title are null, the sample
        // flag is false and the sideloaded flag is true.
        int productType = product != null ? product.getProductType() : -1;
        report.setEan(getEan());
        report.setProductType(productType);
        report.setIsSample(product != null && product.isSample());
        report.setFileFormatType("EPUB3");
        report.setAuthor(product != null ? product.getAuthor() : null);
        report.setPublisher(product != null ? product.getPublisher() : null);
        report.setTitle(product != null ? product.getTitle() : null);
        report.setCurrentRead(currentRead);
        report.setPreviousScreen(previousScreen);
        report.setInStore(getBookType() == app.display.DebugFlags.BookType.INSTORE_BOOK);
        report.setIsSideloaded(product == null || product.isSideloaded());
        report.setConsumedPercentage(percentage);
        report.setMediaDrmIdDescription(MediaDrmIdDescription.from(product));
        return report;
    }
}
