package com.bn.nook.reader.epub3;

import com.lorvoro.app.lib.R;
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
import com.bn.nook.reader.epub3.interfaces.EPub3JsInterface;
import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.RecordProgressView;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.receivers.ReceiverForLRP;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ErrorReporter;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.ContentConsumedReport;
import com.lorvoro.usage.MediaDrmIdDescription;
import com.bn.nook.util.device.AvatarDevice;
import dialogs.ReaderDialog;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import layout.SpreadState;
import reader.engine.PageNavigationCallback;
import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.ManifestItem;
import org.readium.nook.sdk.android.SdkErrorHandler;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.util.EpubServer;
import org.readium.nook.sdk.android.launcher.util.HTMLUtil;
import navigation.PageNavigator;
import com.bn.nook.reader.util.ReaderHelper;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.SeekBar;
import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;
import app.model.ProfileHelper;
import app.audio.records.AudioRecords;
import app.lrp.LastReadingPointManager;
import com.lorvoro.app.LoadingDialog;
import app.util.SystemBarUtils;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.reader.epub3.turneffect.EPub3TurnEffect;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.view.DialogBuilder;
import reader.navigation.SnapshotCallback;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.NoSuchElementException;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.bn.nook.reader.epub3.ui.RecordSelectDialog;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import reader.state.DeviceHelper;
import drp.DrpArchive;
import encoding.CcHashEncoder;
import java.io.IOException;
import java.util.Vector;
import org.readium.nook.sdk.android.EPub3;
import android.Manifest;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import androidx.core.app.ActivityCompat;
import app.display.SystemUiController;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.view.NookDialog;
import reader.ui.JsAudioPlayer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import com.lorvoro.viewutils.ViewUtils;
import app.lrp.AnnotationSet;
import app.lrp.Annotation;
import reader.state.SpineEntry;
import app.reader.dialogs.RedownloadErrorDialogFactory;
import media.MediaContract;
import android.content.res.AssetManager;
import com.bn.nook.model.product.ProductHelper;
import com.lorvoro.usage.AnalyticsManager;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.bn.nook.reader.epub3.turneffect.CurlEffect;
import com.bn.nook.reader.epub3.turneffect.SlideTurnEffect;
import com.bn.nook.reader.lib.util.ReaderActivityHolder;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ProfileStats;
import com.lorvoro.view.SafeToast;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import config.AppConfig;
import fonts.FontLoader;
import reader.ui.DimensionIds;
import reader.ui.MenuIds;
import reader.state.BookState;
import java.security.KeyPair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.nook.sdk.android.launcher.ContainerHolder;
import org.readium.nook.sdk.android.launcher.util.NookAsyncSSLSocketWrapper;
import android.content.Context;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import app.audio.records.ImageFileName;
import records.ReadingSettings;
import reading.ReadingStatus;
import com.bn.nook.util.SyncUtils;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.AnalyticsUtils;
import org.readium.nook.sdk.android.launcher.model.OpenPageRequest;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.VideoView;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CopyOnWriteArrayList;
import org.readium.nook.sdk.android.components.navigation.NavigationElement;
import org.readium.nook.sdk.android.components.navigation.NavigationPoint;
import org.readium.nook.sdk.android.launcher.model.Page;
import items.BookmarkItem;
import app.toc.TocEntry;
import app.lrp.Bookmark;
import org.readium.nook.sdk.android.launcher.model.PaginationInfo;

/**
 * Fields are declared throughout the class, near the code that uses them. The many static getters
 * and setters taking the activity as a parameter are how the inner tasks, handlers, bridges and
 * lambdas reach private members.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback,
        Callbacks, EPub3PagerInterface {
    /**
     * When true, a second plain-HTTP server on port 8081 is started with the same package and
     * pre-processor, and its root URL is passed to the package. When false, only the HTTPS server
     * on 8080 runs and the second root URL is null.
     */
    private static final boolean DEBUG = false;

    /**
     * Read from the launching intent's marshalled bytes in onCreate. When the intent has no extras
     * the activity shows a toast and finishes, so the code that runs later expects a product.
     */
    private Product product;

    /**
     * Set in onCreate from the first product flag that matches, tested in the order locker,
     * sideloaded, deferred sample, in store. It stays null when none matches, and isSideloadedBook
     * and the analytics report compare against it.
     */
    private app.display.DebugFlags.BookType bookType;

    private MenuItem primaryMenuItem;

    private MenuItem secondaryMenuItem;

    /**
     * Starts as the content area size from onCreate. calculateThumbnailSize later overwrites it
     * with the scaled thumbnail size, and saveSnapshot hands that to the JPEG quality calculation.
     */
    private Point displaySize;

    /**
     * infoView and controlsContainer are aliases of the record mode's top and bottom bars, bound
     * by initRecordViews. They are null until record mode is first entered, which is why
     * onSystemUiVisibilityChanged checks recordViewsReady and null first.
     */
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

    private View headerView;

    /**
     * Started in onCreate only when a package was opened, and cancelled in onDestroy.
     */
    private SpineLoadTask loadTask;

    private PopupWindow popupWindow;

    private ReaderHelper readerHelper;

    /**
     * Collects errors from opening and from the SDK. unlockContainer reads hasInvalidCcHash after
     * each attempt, and onCreate and loadUrlIfReady check hasErrors before loading anything into
     * the web view.
     */
    private ErrorReporter licenseManager;

    /**
     * Main page view, created by initWebView. It stays null when the system web view package is
     * missing; onCreate then returns early, after the error dialog has been shown and finish
     * called.
     */
    private EPub3WebView webView;

    private Container container;

    private org.readium.nook.sdk.android.Package readiumPackage;

    /**
     * Spread settings passed to the Readium reader when a book is opened. Record mode replaces
     * them with a single-page state and exitRecordMode puts back the copy kept in savedState.
     */
    private SpreadState pageController;

    private AnnotationSet progressTracker;

    /**
     * Hidden layout that hosts the off-screen thumbnail web view; releaseWebViews empties it.
     */
    private FrameLayout fullscreenContainer;

    private EpubServer epubServer;

    /**
     * Off-screen web view that loads one spine item at a time so html2canvas can render its
     * thumbnail. It is null until initWebView2 builds it and again after releaseWebViews.
     */
    private WebView auxWebView;

    private EpubServer secondaryServer;

    private Button readToMeButton;

    private String thumbnailDir;

    /**
     * Self-signed certificate that the local server presents. onReceivedSslError compares each
     * reported certificate with it.
     */
    private Certificate certificate;

    private Button pauseButton;

    private String thumbnailName;

    private com.bn.nook.reader.epub3.turneffect.EPub3TurnEffect pageTurnEffect;

    private LoadingDialog currentDialog;

    private String baseUrl;

    /**
     * Spine of the default package in reading order. Page N of the book, counted from 1, is spine
     * item N-1, and pager items are derived from these indexes.
     */
    private List spineItems;

    /**
     * Created on demand by record mode, the sound popup, canStartRecording, onResume, narration
     * start and onNarratorsDeleted; releaseReadAloudController sets it back to null.
     */
    private RecordController readAloudController;

    private Point snapshotViewportSize;

    private List tocItems;

    private Point snapshotTargetSize;

    private Handler uiHandler;

    private int selectedIndex;

    private Handler thumbnailHandler;

    /**
     * Spread settings that were in force when record mode started; exitRecordMode restores them.
     */
    private SpreadState savedState;

    /**
     * Spine indexes that have no cached thumbnail file, collected by SpineLoadTask. The thumbnail
     * handler works from the front of this list.
     */
    private ArrayList pendingThumbnails;

    private Runnable recordRunnable;

    private int thumbnailIndex;

    private EPub3JsInterface readerCallbacks;

    private String bookPath;

    private int pageIndex;

    /**
     * Field initializers run during construction, so this call to getBookModel creates the reading
     * point manager before onCreate runs.
     */
    public ReceiverForLRP lrpReceiver =
            new ReceiverForLRP(this, getBookModel());

    /**
     * Registered in registerReceivers and unregistered in onDestroy.
     */
    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);

    private float lastScale = -1.0F;

    // Injects the reading system scripts into every HTML spine document served.
    private final EpubServer.DataPreProcessor htmlPreProcessor = new EpubServer.DataPreProcessor() {
        @Override
        public byte[] handle(byte[] data, String mediaType, String href, ManifestItem item, List<String> scripts) {
            // Only documents typed text/html or application/xhtml+xml are changed. For any other
            // type, and for a null type, the method returns null.
            if (mediaType != null && ("text/html".equals(mediaType) || "application/xhtml+xml".equals(mediaType))) {
                Log.d("EPub3ReaderActivity", "PRE-PROCESSED HTML: " + href);
                String html = new String(data, StandardCharsets.UTF_8);
                EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                // Each served document raises injectCount by one, and the new value becomes part
                // of the second script's path: the third document gets
                // /3/readium_epubReadingSystem_inject.js. shouldInterceptRequest recognises that
                // path by its pattern of an optional slash, digits, a slash and the file name.
                int injectIndex = EPub3ReaderActivity.getInjectCount(activity) + 1;
                EPub3ReaderActivity.setInjectCount(activity, injectIndex);
                // The first script defines window.readium_set_epubReadingSystem, which stores its
                // argument as navigator.epubReadingSystem, removes itself and then deletes both
                // injected script elements. The request for the second script is answered by
                // shouldInterceptRequest, which runs a script in the main view that calls this
                // function in every frame.
                String injection = "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n//<![CDATA[\nwindow.readium_set_epubReadingSystem = function (obj) {\nwindow.navigator.epubReadingSystem = obj;\nwindow.readium_set_epubReadingSystem = undefined;\nvar el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\nif (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\nvar el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\nif (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n};\n//]]>\n</script>"
                        + String.format("<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>",
                        injectIndex);
                // MathJax is added only when the document contains a MathML element, written with
                // or without the m: prefix.
                if (html.contains("<math") || html.contains("<m:math")) {
                    injection = injection + "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";
                }
                // The remaining tags depend on the script names the server passes in. Each one
                // found is appended in this fixed order, after the two inject scripts and any
                // MathJax tag.
                if (scripts != null) {
                    if (scripts.contains("epubReadingSystem.js")) {
                        injection = injection + "<script type=\"text/javascript\">\nif (!window[\"ReadiumSDK\"]) {\nwindow.ReadiumSDK = {};\n}\n</script>\n<script type=\"text/javascript\" src=\"/epubReadingSystem.js\"> </script>";
                    }
                    if (scripts.contains("readium-shared-js_all.js")) {
                        injection = injection + "<script type=\"text/javascript\" src=\"/readium-shared-js_all.js\"> </script>";
                    }
                    if (scripts.contains("host_app_feedback.js")) {
                        injection = injection + "<script type=\"text/javascript\" src=\"/host_app_feedback.js\"> </script>";
                    }
                    if (scripts.contains("sdk.css")) {
                        injection = injection + "<link rel=\"stylesheet\" type=\"text/css\" href=\"sdk.css\"/>";
                    }
                }
                return HTMLUtil.htmlByInjectingIntoHead(html, injection).getBytes();
            }
            return null;
        }
    };

    /**
     * Number of HTML documents pre-processed so far. The pre-processor reads and writes it only
     * through getInjectCount and setInjectCount.
     */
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

    /**
     * Set in onCreate when the package allows a spread under the profile's mode, set by
     * enterRecordMode and cleared by exitRecordMode. While it is true, isFullScreenLocked and
     * isSystemUiLocked report true: the header and footer stay hidden, requests to hide the system
     * bars are ignored, and portrait windows do not draw into the display cutout.
     */
    private boolean fixedLayout = false;

    private boolean searchActive = false;

    private boolean tocVisible = false;

    /**
     * True while read-aloud is playing; it decides whether the read-to-me button or the pause
     * button is shown.
     */
    private boolean isPlaying = false;

    private boolean isRecordingActive = false;

    private boolean showFooter = true;

    private boolean showHeader = true;

    private boolean playbackQueued = false;

    private boolean recordingQueued = false;

    private boolean nightMode = false;

    private boolean thumbnailsReady = false;

    /**
     * Cleared by setPendingClose(true). While it is false, the 30-second auto-hide runnable runs
     * but does nothing.
     */
    private boolean autoHideEnabled = true;

    /**
     * Set once initRecordViews has bound the record bars; the multi-window listener also sets it
     * through setRecordingEnabled. refreshRecordViews touches the record buttons only while it
     * holds.
     */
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

    /**
     * Builds the runnables and callbacks that other methods post or register. The system UI
     * controller is created here with onSystemUiVisibilityChanged as its visibility callback.
     */
    public EPub3ReaderActivity() {
        hideControlsTask = () -> hideControls();
        // Posted 30 seconds after onCreate and again on each resetAutoHideTimer call. It hides the
        // controls only while autoHideEnabled is still true when it runs.
        autoHideRunnable = () -> {
            if (autoHideEnabled) {
                hideControls();
            }
        };
        reportSent = false;
        currentRead = false;
        previousScreen = null;
        inStoreLaunch = false;
        snapshotPending = false;
        thumbnailsGenerating = false;
        // Forwards SDK errors to handleSdkError. onCreate registers it before the book is opened,
        // and onDestroy and showEpubErrorDialog clear it.
        sdkErrorHandler = (code, message, fatal) -> handleSdkError(code, message, fatal);
        systemUiController = new app.display.SystemUiController(this, false, visible -> onSystemUiVisibilityChanged(visible));
    }

    /**
     * One of the static setters through which inner classes and lambdas write private fields by
     * passing the activity explicitly.
     */
    static void setLoadFinished(EPub3ReaderActivity activity, boolean loadFinished) {
        activity.loadFinished = loadFinished;
    }

    /**
     * Only records the flag in forceKeepScreenOn; this setter does not touch the window's own
     * keep-screen-on state.
     */
    static void setKeepScreenOn(EPub3ReaderActivity activity, boolean keepScreenOn) {
        activity.forceKeepScreenOn = keepScreenOn;
    }

    static void setCurrentSpineIndex(EPub3ReaderActivity activity, int spineIndex) {
        activity.spineIndex = spineIndex;
    }

    /**
     * The bottom bar here is the bookmark region. It is hidden in record mode, and
     * setAutoPageTurnOnUi drives it from other threads.
     */
    void setBottomBarVisible(boolean visible) {
        bookmarkRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the system UI controller when the bars appear or disappear. Showing brings back
     * the action bar unless full screen is locked, and restarts the auto-hide timer. Hiding also
     * closes every transient panel: the go-to-page view, the contents popup, the record bars, the
     * loading dialog and the sound popup. In both cases the header and footer then follow the new
     * visibility.
     */
    private void onSystemUiVisibilityChanged(boolean visible) {
        ActionBar supportActionBar = getSupportActionBar();
        if (visible) {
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
            // Hiding the bars while the record bars are up leaves record mode, which restores the
            // saved spread layout.
            if (recordViewsReady && infoView != null && infoView.getVisibility() == View.VISIBLE) {
                exitRecordMode();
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

    /**
     * Switches to single-page recording. It makes a fresh controller, keeps the current spread
     * settings in savedState, applies a single-page state and mode, and shows the record bars in
     * place of the bottom bar. Setting fixedLayout locks full screen, so the header and footer
     * stay hidden, while the system bars are shown for the record controls. exitRecordMode
     * reverses each of these steps.
     */
    public void enterRecordMode() {
        readAloudController = new RecordController(this, commonReader);
        savedState = pageController;
        // Show a single page while recording
        setSpreadState(new SpreadState(SpreadState.SpreadMode.SINGLE, savedState.getPageProgression(),
                pageController.getOrientation(), pageController.getFlow()));
        // setSpreadMode reloads the reader only when the resolved mode differs from
        // paginationMode, so this call does nothing when single page was already in force.
        setSpreadMode(SpreadState.SpreadMode.SINGLE);
        pageTurnEffect.onEnterRecordMode();

        // The dialog offers to jump to the first page without a recording. Its text depends on
        // whether this profile already has recordings, and it cannot be cancelled, so the user
        // must answer yes or no.
        if (readAloudController.showResumeDialog()) {
            DialogBuilder.Builder dialog = new DialogBuilder.Builder(this);
            dialog.setMessage(getResources().getString(readAloudController.hasUserAudioRecords() ? R.string.record_view_description
                    : R.string.record_view_description_first_time));
            dialog.setPositiveButton(R.string.yes, (dialogInterface, which) -> onGoToRecordConfirmed(dialogInterface, which));
            dialog.setNegativeButton(R.string.no, (dialogInterface, which) -> ignoreDialogClick(dialogInterface, which));
            dialog.setCancelable(false).create().show();
        }
        initRecordViews();
        infoView.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        setBottomBarVisible(false);

        // On this device class the window's system UI visibility flags are cleared so the bars
        // come back for recording.
        if (DeviceUtils.getCurrentDevice() instanceof AvatarDevice) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        fixedLayout = true;

        applyDisplayCutout();

        systemUiController.show();
    }

    private void onDismissFinish(DialogInterface dialog) {
        finish();
    }

    /**
     * Touches the header only when its current visibility differs from the wanted one. It is
     * wanted when full screen is not locked, the header flag is on and the contents panel is not
     * open.
     */
    private void updateOverlayVisibility() {
        boolean shouldShow = !isFullScreenLocked() && shouldShowOverlay();
        if ((headerView.getVisibility() == View.VISIBLE) != shouldShow) {
            setOverlayVisible(shouldShow);
        }
    }

    static void setThumbnailsGenerating(EPub3ReaderActivity activity, boolean thumbnailsGenerating) {
        activity.thumbnailsGenerating = thumbnailsGenerating;
    }

    /**
     * Scripts may be requested from bridge or background threads, so evaluation is posted to the
     * UI thread, where the web view must be used.
     */
    private void evaluateScript(String script, ValueCallback<String> callback) {
        runOnUiThread(() -> evaluateScriptOnWebView(script, callback));
    }

    /**
     * Tapping the bookmark region activates the annotation set.
     */
    private void onPrimaryButtonClick(View view) {
        progressTracker.activate();
    }

    static ReaderHelper getReaderHelper(EPub3ReaderActivity activity) {
        return activity.readerHelper;
    }

    // Renders the aux web view to an image; it is scaled in JavaScript when a different target size is given.
    private void executeHtml2Canvas(Point viewportSize, Point targetSize) {
        if (auxWebView != null && viewportSize != null) {
            // The options are appended after the onrendered callback inside the html2canvas
            // options object. A 600x800 viewport gives ", width: 600, height: 800, type: 'view'".
            String options = String.format(", width: %d, height: %d, type: 'view'", Integer.valueOf(viewportSize.x),
                    Integer.valueOf(viewportSize.y));
            int x;
            int y;
            String script;
            // The resize branch runs only for a positive target size that differs from the
            // viewport. A 1200x1600 viewport with a 600x800 target draws the rendered canvas into
            // a new 600x800 canvas before encoding it. A null, zero or equal target sends the
            // canvas as rendered.
            if (targetSize != null && (x = targetSize.x) > 0 && (y = targetSize.y) > 0
                    && (x != viewportSize.x || y != viewportSize.y)) {
                Log.d("EPub3ReaderActivity",
                        "executeHtml2Canvas: Resize image to " + targetSize.x + "x" + targetSize.y + " in JavaScript...");
                // Both scripts pass LauncherUI.onSnapshot the data URI with its first 22
                // characters removed; saveSnapshot base64-decodes what arrives.
                script = "require(['html2canvas'], function(html2canvas) {\nvar Promise = require('es6-promise').Promise;\nrequire('es6-promise').polyfill();\nhtml2canvas(document.body, {\nonrendered: function(canvas) {\nvar resizedCanvas = document.createElement(\"canvas\");\nresizedCanvas.width = "
                        + targetSize.x + ";\nresizedCanvas.height = " + targetSize.y
                        + ";\nresizedCanvas.getContext(\"2d\").drawImage(canvas, 0, 0, canvas.width, canvas.height, 0, 0, resizedCanvas.width, resizedCanvas.height);\nvar dataUri = resizedCanvas.toDataURL();\ndelete canvas;\ndelete resizedCanvas;\nLauncherUI.onSnapshot(dataUri.substring(22, dataUri.length));\ndelete dataUri;\n}"
                        + options + "});\n});";
            } else {
                script = "require(['html2canvas'], function(html2canvas) {\nvar Promise = require('es6-promise').Promise;\nrequire('es6-promise').polyfill();\nhtml2canvas(document.body, {\nonrendered: function(canvas) {\nvar dataUri = canvas.toDataURL();\ndelete canvas;\nLauncherUI.onSnapshot(dataUri.substring(22, dataUri.length));\ndelete dataUri;\n}"
                        + options + "});\n});";
            }
            // The result comes back only through the LauncherUI bridge, so no value callback is
            // passed.
            auxWebView.evaluateJavascript(script, null);
        } else if (viewportSize == null) {
            Log.w("EPub3ReaderActivity", "executeHtml2Canvas: null viewportSize");
        }
    }

    /**
     * Returning true consumes every touch, so the views using it never pass touches on. Both the
     * aux web view and the progress header use it.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    static boolean isPlaying(EPub3ReaderActivity activity) {
        return activity.isPlaying;
    }

    static void setThumbnailDir(EPub3ReaderActivity activity, String thumbnailDir) {
        activity.thumbnailDir = thumbnailDir;
    }

    /**
     * Reverses enterRecordMode: hides the record bars, shows the bottom bar, unlocks full screen,
     * restores the spread state saved on entry and resolves AUTO through getLayoutMode.
     * enterRecordMode must have run first, since this method uses infoView, controlsContainer and
     * savedState.
     */
    public void exitRecordMode() {
        infoView.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        setBottomBarVisible(true);
        fixedLayout = false;
        setSpreadState(savedState);
        setSpreadMode(SpreadState.SpreadMode.AUTO);
        pageTurnEffect.onExitRecordMode();
        // On this device class immersive mode is turned off when leaving record mode.
        if (DeviceUtils.getCurrentDevice() instanceof AvatarDevice) {
            setImmersive(false);
        }
        applyDisplayCutout();
        systemUiController.hide();
    }

    /**
     * ChapterSelectionListener loads pages through this method. Nothing loads while licenseManager
     * holds errors.
     */
    private void loadUrlIfReady(String url) {
        if (!licenseManager.hasErrors()) {
            webView.loadUrl(url);
        }
    }

    static void setSpineLoaded(EPub3ReaderActivity activity, boolean spineLoaded) {
        activity.spineLoaded = spineLoaded;
    }

    /**
     * Stops any playback and clears all four read-aloud flags before refreshing the record and
     * read-aloud buttons. A copy of the spread state with its lock cleared then replaces
     * pageController when the two differ, that is when the state was locked, and the spread mode
     * is reset to AUTO.
     */
    private void resetReadAloudState() {
        progressTracker.reset();
        // Removing recordRunnable drops any queued recording step before the flags are reset.
        uiHandler.removeCallbacks(recordRunnable);
        if (readAloudController != null && readAloudController.isPlaying()) {
            readAloudController.stopPlaying();
        }
        playbackQueued = false;
        recordingQueued = false;
        isPlaying = false;
        isRecordingActive = false;
        refreshRecordViews();
        updateReadAloudButtons();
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

    /**
     * Shows the play-recording button only when nothing is recording and this profile has audio
     * for the current 1-based page; the click listener is set again on each call. Before the pager
     * exists the method returns without changing anything.
     */
    private void updatePlayRecordingButton() {
        Integer position = getCurrentPosition();
        if (position == null) {
            return;
        }
        if (!readAloudController.isRecording() && readAloudController.getCurrentProfileRecords().containsAudioFile(getCurrentPageNumber())) {
            playRecordingButton.setVisibility(View.VISIBLE);
            playRecordingButton.setOnClickListener(view -> onPlayRecordingClick(view));
        } else {
            playRecordingButton.setVisibility(View.GONE);
        }
    }

    static Certificate getCertificate(EPub3ReaderActivity activity) {
        return activity.certificate;
    }

    /**
     * onDestroy runs this on a new thread.
     */
    private void stopServers() {
        epubServer.stop();
        if (secondaryServer != null) {
            secondaryServer.stop();
        }
    }

    /**
     * The read-to-me button is enabled when the book has a media overlay or the profile has its
     * own recordings. Exactly one of read-to-me and pause is visible, chosen by isPlaying, and the
     * menu is invalidated so onPrepareOptionsMenu refreshes the sound icon. The buttons must have
     * been bound by showSoundView first.
     */
    private void updateReadAloudButtons() {
        if (!canReadAloud() && !readAloudController.hasUserAudioRecords()) {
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

    /**
     * One button serves four actions, tested in this order: stop recording while recording, stop
     * playing while playing, start recording when the current page has no audio, otherwise play
     * it. On page 5 with a saved recording and nothing running it offers playback in blue. Before
     * the pager exists the third test fails and the button also offers playback.
     */
    private void updateRecordButton() {
        if (readAloudController.isRecording()) {
            recordStartButton.setText(R.string.record_view_record_stop);
            recordStartButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
            recordStartButton.setOnClickListener(view -> onRecordToggle(view));
        } else if (readAloudController.isPlaying()) {
            recordStartButton.setText(R.string.record_view_play_stop);
            recordStartButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            recordStartButton.setOnClickListener(view -> onStopPlaybackClick(view));
        } else if (getCurrentPosition() != null && !readAloudController.getCurrentProfileRecords().containsAudioFile(getCurrentPageNumber())) {
            recordStartButton.setText(R.string.record_view_record_start);
            recordStartButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
            recordStartButton.setOnClickListener(view -> onStartRecordingClick(view));
        } else {
            recordStartButton.setText(R.string.record_view_play_start);
            recordStartButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            recordStartButton.setOnClickListener(view -> onStartPlaybackClick(view));
        }
    }

    static int getInjectCount(EPub3ReaderActivity activity) {
        return activity.injectCount;
    }

    static void setThumbnailName(EPub3ReaderActivity activity, String thumbnailName) {
        activity.thumbnailName = thumbnailName;
    }

    /**
     * Removing before posting leaves at most one queued hide, which then runs as soon as the queue
     * reaches it.
     */
    private void hideControlsNow() {
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.post(hideControlsTask);
    }

    private void onLaunchHomeClick(DialogInterface dialog, int which) {
        CommonLaunchUtils.launchHome(this, false);
    }

    /**
     * Builds the handler for thumbnail messages. For 1001 with pendingThumbnails not empty, it may
     * first re-sort ccHashes around the current page, then drops entries whose JPEG exists and
     * loads the first missing spine item into the aux web view. For 1001 with the list empty or
     * null, it refreshes the footer, the contents view and a visible record progress grid, and
     * marks thumbnails ready. 1002 passes a base64 snapshot and its index to saveSnapshot. The
     * handler is bound to the looper of the thread that calls this method.
     */
    private void createThumbnailHandler() {
        thumbnailHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                int what = message.what;
                // 1001: generate the next thumbnails, 1002: save a snapshot
                if (what != 1001) {
                    if (what != 1002) {
                        super.handleMessage(message);
                    } else {
                        Object obj = message.obj;
                        if (obj != null) {
                            EPub3ReaderActivity.this.saveSnapshot(message.arg1, (String) obj);
                        } else {
                            Log.e("EPub3ReaderActivity", "MSG_SAVE_SNAPSHOT: null msg.obj with index: " + message.arg1);
                        }
                    }
                } else {
                    if (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) != null
                            && EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size() != 0) {
                        // pendingCount holds the page the list was last sorted around; a move of
                        // more than four pages, for example from page 10 to page 15, triggers a
                        // new sort around the current page.
                        if (Math.abs(EPub3ReaderActivity.this.pendingCount
                                - EPub3ReaderActivity.this.getCurrentPage()) > 4) {
                            EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                            activity.sortPagesBy(activity.getCurrentPage());
                        }
                        while (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) != null
                                && EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size() != 0) {
                            // The loop stops at the first index whose file is missing and leaves
                            // that entry at the front. An entry is removed only when its file
                            // already exists, which can be on a later message.
                            int spineIndex = (Integer) EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).get(0);
                            EPub3ReaderActivity activity = EPub3ReaderActivity.this;
                            if (!activity.buildSnapshotFile(EPub3ReaderActivity.getThumbnailDir(activity),
                                    EPub3ReaderActivity.getThumbnailName(EPub3ReaderActivity.this), spineIndex).exists()) {
                                Log.d("EPub3ReaderActivity",
                                        "MSG_GEN_NEXT_THUMBNAILS: find generate target: " + spineIndex);
                                // Loading is asynchronous, so the handler returns here and a later
                                // 1001 message continues the walk.
                                EPub3ReaderActivity.getAuxWebView(EPub3ReaderActivity.this)
                                        .loadUrl("https://127.0.0.1:8080/"
                                        + EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this).get(spineIndex)
                                        .getHref() + "?addjs=readium-shared-js_all.js&addjs=host_app_feedback.js");
                                return;
                            }
                            EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).remove(0);
                        }
                        return;
                    }
                    if (EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this) != null) {
                        EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this).refreshAdapter();
                    }
                    if (EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this) != null) {
                        EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this).refreshAdapters();
                    }
                    if (EPub3ReaderActivity.getRecordProgress(EPub3ReaderActivity.this) != null
                            && EPub3ReaderActivity.isRecordProgressVisible(EPub3ReaderActivity.this)) {
                        EPub3ReaderActivity.getRecordProgress(EPub3ReaderActivity.this).refreshGrid();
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

    /**
     * Builds the analytics record sent on pause and on destroy. The percentage is the 0-based page
     * times 100 divided by the page count, in integers: page 37 of 150 spine items gives 3700 /
     * 150 = 24. With no spine items it is 0. Missing product fields fall back to -1 or null, and a
     * missing product counts as sideloaded.
     */
    private ContentConsumedReport createContentConsumedReport() {
        ContentConsumedReport report = new ContentConsumedReport();
        Integer position = getCurrentPosition();
        int pageCount = getPageCount();
        int percentage = pageCount > 0 ? (position == null ? 0 : position.intValue()) * 100 / getPageCount() : 0;
        int productType = product != null ? product.getProductType() : -1;
        report.setEan(getCurrentProductId());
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

    /**
     * Content area size used for the touch zones and for spread decisions. onResume and
     * handleConfigurationChange recompute it from the stored screen metrics.
     */
    private Point viewportSize;

    private TextView bookmarkButton;

    private WeakReference volumeBarRef;

    private ContentObserver contentObserver;

    private org.readium.nook.sdk.android.Package epubPackage;

    /**
     * Drives the Readium reader in the main web view. onCreate builds it with loadUrlIfReady as
     * its way of loading URLs.
     */
    private ChapterSelectionListener readerController;

    private String pendingUrl;

    /**
     * Filled by captureViewportSize from the thumbnail page's viewport meta tag.
     * calculateThumbnailSize scales it, and applyPointSize resizes an open contents popup to it.
     */
    private Point popupSize;

    private AudioRecords.RecordingEntry pendingPageAction;

    private int currentPageIndex;

    /**
     * Account state of the current profile. It supplies the profile id for two-page mode and the
     * tips flag, and tells whether it is a child profile.
     */
    private ProfileHelper.AccountState displayInfo;

    /**
     * Sorted by sortPagesBy and read by the snapshot bridge, which pairs each snapshot with the
     * list's first entry. saveSnapshot removes an index once its file is written, and
     * releaseWebViews clears and drops the list.
     */
    private ArrayList ccHashes;

    /**
     * Page around which ccHashes was last sorted; the thumbnail handler compares it with the
     * current page.
     */
    private int pendingCount;

    private LastReadingPointManager bookModel;

    private int pageCount;

    /**
     * Starts at -1, meaning not yet set; onScaleChanged stores the web view's first old scale
     * here.
     */
    private float brightness = -1.0F;

    private boolean autoTurnEnabled = false;

    private boolean immersive = false;

    /**
     * Last pager position stored by onPageSelected; syncPagerToCurrent stores a mapped page here
     * instead.
     */
    private int currentPage = 0;

    private boolean isTocLoaded = false;

    private boolean recordingActive = false;

    /**
     * While set, volume keys fall through to normal volume handling, auto-hide stops, onPause and
     * onResume pause and resume narration, handleAutoTurn acts, and the sound icon shows its start
     * state.
     */
    private boolean pendingClose = false;

    /**
     * Set when user narration starts. It selects the read-aloud controller over the reader
     * controller in onPause, onResume and syncPageState.
     */
    private boolean autoPlay = false;

    /**
     * Cleared by syncPageState while history is pending; allowsTapTurn reads it for paginated
     * books.
     */
    private boolean allowTapTurn = true;

    private boolean readAloudReady = true;

    private boolean hasHistory = false;

    private boolean needsRefresh = false;

    private boolean immersive2 = true;

    private boolean miniPdpLaunched = false;

    private Runnable autoHideRunnable;

    /**
     * Previous screen name from the intent or from analytics. saveSnapshot also uses it as the
     * prefix of the snapshot file names.
     */
    private String cachedKey;

    private boolean contentReady;

    private boolean isLoading;

    /**
     * Explains that storage permission is needed. The positive button opens this app's page in the
     * system settings, and the negative button only closes the dialog.
     */
    private Dialog showStoragePermissionDialog(CustomDialogFragment fragment) {
        return new DialogBuilder.Builder(this)
                .setMessage(R.string.reader_storage_permission_desc)
                .setCancelable(false)
                .setPositiveButton(R.string.app_settings, (dialog, which) -> onRecordSettingsClick(dialog, which))
                .setNegativeButton(R.string.no, null)
                .create();

    }

    // Off-screen web view whose script reports page snapshots through the "LauncherUI" bridge
    @SuppressLint({"ClickableViewAccessibility"})
    private void initWebView2() {
        this.auxWebView = new WebView(this);
        // Every touch is consumed, so the off-screen view never reacts to input.
        this.auxWebView.setOnTouchListener((v, ev) -> consumeTouch(v, ev));
        this.fullscreenContainer.addView(this.auxWebView, new FrameLayout.LayoutParams(-1, -1));
        this.auxWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // With no cache, each thumbnail load fetches the page again from the local server.
        this.auxWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.auxWebView.getSettings().setJavaScriptEnabled(true);
        this.auxWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.auxWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.auxWebView.setWebViewClient(new ReaderWebViewClient());
        this.auxWebView.setWebChromeClient(new VideoChromeClient());
        this.auxWebView.addJavascriptInterface(new SnapshotCallback() {
            @JavascriptInterface
            public void onSnapshot(String file) {
                // Nothing is sent once releaseWebViews has dropped ccHashes, or before the
                // thumbnail handler exists.
                if (EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this) != null
                        && EPub3ReaderActivity.getCclHashes(EPub3ReaderActivity.this) != null) {
                    EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this)
                            .sendMessage(EPub3ReaderActivity.getUiHandler2(EPub3ReaderActivity.this)
                                    .obtainMessage(1002,
                                    ((Integer) EPub3ReaderActivity.getCclHashes(EPub3ReaderActivity.this).get(0)).intValue(), 0, file));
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
     * Names snapshots <prefix>_<index>.jpg: directory /x/, prefix Title and index 4 give
     * /x/Title_4.jpg. Only the path is built; no file is created.
     */
    private File buildSnapshotFile(String dir, String prefix, int index) {
        return  new File(dir, prefix + "_" + index + ".jpg");
    }

    private void hideChrome() {
        setChromeVisible(false);
    }

    private void setAutoPageTurnOnUi(final boolean visible) {
        runOnUiThread(() -> setBottomBarVisible(visible));
    }

    static Handler getUiHandler(EPub3ReaderActivity activity) {
        return activity.uiHandler;
    }

    static void setReadAloudReady(EPub3ReaderActivity activity, boolean ready) {
        activity.readAloudReady = ready;
    }

    /**
     * Before the web view exists this returns (0, 0), which the zone checks treat as a left-hand
     * touch at the top edge, so onCenterTapped does nothing with it.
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

    /**
     * Each call creates a new dialog and makes it the current one. Cancelling goes to
     * onDialogDismissed, which casts the dialog to ReaderDialog; showing resets the page-turn
     * state and records the dialog as current again.
     */
    private void showLoadingDialog() {
        this.currentDialog = new LoadingDialog(this);
        this.currentDialog.setOnCancelListener((dialogInterface) -> EPub3ReaderActivity.this.onDialogDismissed(dialogInterface));
        this.currentDialog.setOnShowListener(dialog -> {
                EPub3ReaderActivity.callResetPageTurnState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.onLoadingDialogReady(EPub3ReaderActivity.this, (LoadingDialog) dialog);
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
     * Runs on the UI thread after each pagination change and each tap. In fixed layout, when the
     * page index has moved since the last call, it stops or re-pauses read-aloud, and then it
     * refreshes the record buttons. Next it runs the queued narration transitions, and finally it
     * records the page index for the next comparison.
     */
    private void syncPageState() {
        // Keeps the screen on unless immersive is set.
        if (!this.immersive) {
            ReaderCommonUIUtils.keepScreenOn(getWindow());
        }

        if (this.isFixedLayout()) {
            // currentPageIndex still holds the page seen by the previous call, so a difference
            // means the page turned.
            if (this.currentPageIndex != this.getCurrentPage()) {
                if (this.readAloudController.isPlaying()) {
                    this.readAloudController.stopPlaying();
                    this.refreshPageState();
                    this.updateProgressText();
                }

                if (this.readAloudController.isPaused()) {
                    this.readAloudController.pausePlaying();
                    this.refreshPageState();
                }
            }

            this.updateRecordButton();
            this.updatePlayRecordingButton();
            this.updateNoteButton();
        }

        // pendingClose without pending history pauses the controller and flags a refresh, which
        // the step below uses.
        if (this.pendingClose && !this.hasHistory) {
            this.readAloudController.pausePlaying();
            this.needsRefresh = true;
        }

        // Pending history refreshes the reader once and blocks tap turns until something sets
        // allowTapTurn again.
        if (this.hasHistory) {
            this.allowTapTurn = false;
            this.readerController.refresh();
            this.hasHistory = false;
        }

        // With both pendingClose and the flag set, user narration restarts for pendingPageAction,
        // or without autoPlay the page-turn state is cleared; the flag is then reset.
        if (this.pendingClose && this.needsRefresh) {
            if (this.autoPlay) {
                this.uiHandler.removeCallbacks(hideControlsTask);
                this.startReadAloud(this.pendingPageAction);
            } else {
                this.applyPageTurnState(false);
            }

            this.needsRefresh = false;
        }

        this.currentPageIndex = this.getCurrentPage();
    }

    /**
     * Creates the go-to-page view on first use, linked to the footer, and attaches it to the
     * content container once; later calls only show it.
     */
    private void showGotoPage() {
        if (this.gotoPageView == null) {
            this.gotoPageView = new GotoPageView(this, this);
            this.gotoPageView.setChapterView(this.footerView);
        }

        if (this.gotoPageView.getParent() == null) {
            this.contentContainer.addView(this.gotoPageView);
            SystemBarUtils.getStatusBarHeight(this);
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

    private SpreadState.SpreadMode getLayoutMode() {
        // Dual pages are decided per profile. AUTO leaves the final choice to isSpreadAllowed,
        // which checks orientation.
        // Two pages are allowed unless the profile's two-page setting is one page.
        boolean dualPageAllowed = DeviceHelper.getTwoPageMode(this, this.displayInfo.getProfileId()) != 1;
        return dualPageAllowed ? SpreadState.SpreadMode.AUTO : SpreadState.SpreadMode.SINGLE;
    }

    private void markReadAloudReady(MediaPlayer player) {
        this.readAloudReady = true;
    }

    private void showReaderDialog() {
        new RecordSelectDialog(this, true).show();
    }

    static boolean isTocLoaded(EPub3ReaderActivity activity) {
        return activity.isTocLoaded;
    }

    static void callResetPageTurnState(EPub3ReaderActivity activity) {
        activity.resetPageTurnState();
    }

    /**
     * Asks isSpreadAllowed with AUTO, that is whether the book's spread property allows two pages
     * in the current viewport shape, ignoring the profile's setting.
     */
    private boolean shouldSpreadPage(String spread) {
        return isSpreadAllowed(spread, SpreadState.SpreadMode.AUTO);
    }

    private void onReadAloudFinished(MediaPlayer player) {
        this.readAloudReady = true;
        this.setReadAloudActive(false);
    }

    /**
     * Starts the mini product page service only for a sample or a sideloaded book that is not in
     * fixed layout; other books fall into the empty branches. A sideloaded book must have a
     * sideload keyword or nothing is sent, and an unprovisioned device adds the deferred EAN. The
     * pos_y extra carries the navigation bar height.
     */
    private void showMiniPdp() {
        if (!this.product.isSample() && !this.isSideloadedBook()) {
        } else if (this.isFixedLayout()) {
        } else {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(), "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
                intent.putExtra("pos_y", SystemBarUtils.getNavigationBarHeight(this));
                if (this.isSideloadedBook()) {
                    String keyword = this.product.getSideloadKeyword();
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

    /**
     * Page 1 is labelled as the cover; any other number is formatted with the page label string,
     * so 7 gives that string filled with "7".
     */
    private String getPageLabel(int page) {
        return page == 1 ? this.getResources().getString(R.string.cover) : this.getResources().getString(R.string.page_number_label, String.valueOf(page));
    }

    /**
     * readAloudReady stays false until the completion callback runs, so handleAutoTurn ignores
     * turns meanwhile.
     */
    private void startReadAloud(AudioRecords.RecordingEntry entry) {
        this.readAloudReady = false;
        this.readAloudController.startPlaying(entry, true, (mediaPlayer) -> EPub3ReaderActivity.this.onReadAloudFinished(mediaPlayer));
        this.updateRecordButton();
    }

    private void showPageTurnIndicator() {
        this.evaluateScript("$('#page-turn-indicator').show();[];", (ValueCallback) null);
    }

    static SpineLoadTask getLoadTask(EPub3ReaderActivity activity) {
        return activity.loadTask;
    }

    static void callOnPageLoaded(EPub3ReaderActivity activity) {
        activity.onPageLoaded();
    }

    /**
     * Decides two-page display from the rendition:spread value and the viewport shape. SINGLE
     * always gives one page. In landscape, wider than tall, any value except "none" allows two
     * pages, for example "auto" or "landscape"; in portrait only "both" does. The comparison
     * ignores case, and a null value allows two pages in landscape and one in portrait.
     */
    private boolean isSpreadAllowed(String spread, SpreadState.SpreadMode mode) {
        if (mode == SpreadState.SpreadMode.SINGLE) {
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

    /**
     * True only for sideloaded books, while application feature 39 is on and the sideload
     * suggestion preference is set.
     */
    private boolean isSideloadedBook() {
        return NookApplication.hasFeature(39) && this.immersive2 && this.bookType == DebugFlags.BookType.SIDELOADED_BOOK;
    }

    static String getBaseUrl(EPub3ReaderActivity activity) {
        return activity.baseUrl;
    }

    // Size of the table of contents popup, limited to the space left by the system bars
    private Point getTocPopupSize() {
        Resources resources = getResources();
        // Total height of the bars less the top of the visible frame: a status bar of 60, a
        // navigation bar of 120 and a frame top of 60 take 120 pixels from the display height.
        int systemBarsHeight = SystemBarUtils.getStatusBarHeight(this) + SystemBarUtils.getNavigationBarHeight(this)
                - getVisibleFrameTop();
        // In multi-window mode the window's width bounds the popup; otherwise the full display
        // width does.
        Integer multiWindowWidth = DeviceUtils.getMultiWindowWidth(this, false);
        if (multiWindowWidth == null) {
            multiWindowWidth = resources.getDisplayMetrics().widthPixels;
        }
        int availableHeight = resources.getDisplayMetrics().heightPixels - systemBarsHeight;
        int width = multiWindowWidth;
        try {
            width = resources.getDimensionPixelSize(R.dimen.cnp_layout_width);
        } catch (Resources.NotFoundException e) {
            Log.w("EPub3ReaderActivity", "showCNPNavbar: Cannot get width");
        }
        int height;
        try {
            height = resources.getDimensionPixelSize(R.dimen.cnp_layout_height);
        } catch (Resources.NotFoundException e) {
            Log.w("EPub3ReaderActivity", "showCNPNavbar: Cannot get height");
            height = availableHeight;
        }
        // A width of -1, or one wider than the available width, falls back to that width, so 900
        // on a 720-wide window becomes 720. A height that is negative or taller than the space
        // left keeps the available height.
        if (-1 == width || width > multiWindowWidth.intValue()) {
            Log.d("EPub3ReaderActivity",
                    "showCNPNavbar: defined width = " + width + ", availableWidth = " + multiWindowWidth);
            width = multiWindowWidth;
        }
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

    /**
     * Opens the sound popup under the sound action. It holds the auto page turn tip, a volume bar
     * for the music stream, and the read-to-me, pause and record buttons. A settings observer
     * keeps the bar in step with volume changes made elsewhere and is unregistered when the popup
     * closes. The record button is hidden for child profiles.
     */
    private void showSoundView() {
        if (this.readAloudController == null) {
            this.readAloudController = new RecordController(this, commonReader);
        }

        this.popupWindow = new PopupWindow(-2, -2);
        View contentView = this.getLayoutInflater().inflate(R.layout.sound_layout, null);
        View tipsView = contentView.findViewById(R.id.auto_page_turn_tips);
        boolean soundAvailable = this.isAutoTurnSupported() || this.readAloudController.isAvailable();
        // The auto page turn tip is shown only while it has not been dismissed for this profile
        if (soundAvailable && ReaderApplication.isNeedShowEpub3AutoPageTurnTip(this, this.getViewConfig().getProfileId())) {
            tipsView.setOnClickListener((v) -> {
                dismissAutoPageTurnTip(tipsView, v);
            });
        } else {
            tipsView.setVisibility(View.GONE);
        }

        this.popupWindow.setContentView(contentView);
        // Volume keys pressed while the popup has focus change the music stream through
        // onVolumeKey.
        this.popupWindow.getContentView().setOnKeyListener((view, keyCode, event) -> {
            return onVolumeKey(view, keyCode, event);
        });
        this.popupWindow.getContentView().setFocusableInTouchMode(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOnDismissListener(() -> releaseVolumeObserver());
        View soundAction = this.findViewById(R.id.action_sound);
        this.popupWindow.showAsDropDown(soundAction, 0, 0, 81);
        SeekBar volumeBar = (SeekBar) contentView.findViewById(R.id.volume_control);
        this.volumeBarRef = new WeakReference<>(volumeBar);
        // The observer is created once and reused. Each opening registers it again for all system
        // settings, and releaseVolumeObserver unregisters it when the popup is dismissed.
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

        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.contentObserver);

        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Stream 3 is the music stream, the same one onVolumeKey and updateVolumeBar use.
            volumeBar.setMax(audioManager.getStreamMaxVolume(3));
            volumeBar.setProgress(audioManager.getStreamVolume(3));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging the bar sets the volume directly; flags 0 means the system volume
                    // panel is not shown.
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

        this.readToMeButton = (Button) contentView.findViewById(R.id.read_to_me_button);
        this.pauseButton = (Button) contentView.findViewById(R.id.pause_button);
        this.updateControls();
        this.readToMeButton.setOnClickListener((v) -> {
            onRecordStart(v);
        });
        this.pauseButton.setOnClickListener((v) -> {
            onFooterTap(v);
        });
        Button recordButton = (Button) contentView.findViewById(R.id.read_and_record_button);
        recordButton.setOnClickListener((v) -> {
            onRecordClick(v);
        });
        if (this.displayInfo.isChildProfile()) {
            recordButton.setVisibility(View.GONE);
        }
    }

    static org.readium.nook.sdk.android.Package getEpubPackage(EPub3ReaderActivity activity) {
        return activity.epubPackage;
    }

    static void callSetReadAloudActive(EPub3ReaderActivity activity, boolean active) {
        activity.setReadAloudActive(active);
    }

    /**
     * Hides the bars and, only while recording, stops the recording and refreshes the button. When
     * nothing is recording the confirmation only hides the bars.
     */
    private void onRecordAgainConfirmed(DialogInterface dialog, int which) {
        this.setChromeVisible(false);
        if (this.readAloudController.isRecording()) {
            this.stopRecording();
            this.updateRecordButton();
            // 8 is View.GONE. Nothing binds the bookmark button in this layout.
            if (this.bookmarkButton != null) {
                this.bookmarkButton.setVisibility(8);
            }
        }

    }

    /**
     * Recording is offered only for a pre-paginated book, with audio and storage permission
     * granted, for a profile that is not a child's, and with an available recorder. It creates the
     * controller when needed, so even a check has that effect. A permission value of 0 is
     * PERMISSION_GRANTED.
     */
    private boolean canStartRecording() {
        if (this.epubPackage == null) {
            return false;
        } else if (!this.epubPackage.getRenditionLayout().equals("pre-paginated")) {
            return false;
        } else {
            int audioPermission = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            int storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (audioPermission == 0 && this.checkStoragePermission(storagePermission)) {
                if (this.getViewConfig().isChildProfile()) {
                    return false;
                }
                if (this.readAloudController == null) {
                    this.readAloudController = new RecordController(this, commonReader);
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

    static String callCleanResourceUrl(EPub3ReaderActivity activity, String url, boolean keepQuery) {
        return activity.cleanResourceUrl(url, keepQuery);
    }

    private void onRecordAgainCancelled(DialogInterface dialog, int which) {
        this.setChromeVisible(false);
    }

    /**
     * Fades the web view almost to transparent over 250 ms, then back in after its last draw time,
     * capped at three seconds. Nothing happens until the view has recorded a draw time.
     */
    private void fadeWebView() {
        if (this.webView != null && this.webView.getLastTotalDrawTime() > 0) {
            this.webView.animate().alpha(0.001F).setDuration(250L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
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

    /**
     * Reads recordingActive, which setRecordingActive writes; the separate isRecordingActive field
     * follows the recorder buttons.
     */
    static boolean isRecordingActive(EPub3ReaderActivity activity) {
        return activity.recordingActive;
    }

    private void onRecordAgainClick(View view) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setMessage(getResources().getString(R.string.record_view_again_description));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onRecordAgainConfirmed(dialog, which));
        builder.setNegativeButton(R.string.cancel_label, (dialog, which) -> onRecordAgainCancelled(dialog, which));
        builder.create().show();
    }

    /**
     * Sorts ccHashes by distance from the given page, nearest first, and keeps that page in
     * pendingCount. Around page 10 the list [2, 11, 20, 9] becomes [11, 9, 2, 20]; equal distances
     * keep their order because Collections.sort is stable. An empty or null list is left alone.
     */
    private void sortPagesBy(int pageIndex) {
        if (this.ccHashes != null && this.ccHashes.size() != 0) {
            this.pendingCount = pageIndex;
            Collections.sort(this.ccHashes, (Comparator) (left, right) -> compareDistance(pageIndex, (Integer) left, (Integer) right));
        }
    }

    static ChapterSelectionListener getReaderController(EPub3ReaderActivity activity) {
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
        this.readAloudController.stopPlaying();
        this.refreshPageState();
        this.updateRecordButton();
        this.updateNoteButton();
        this.updateProgressText();
    }

    /**
     * Marks the user as interacting, which sets needsRefresh, and restarts the 30-second countdown
     * to hiding the controls.
     */
    private void resetAutoHideTimer() {
        this.setUserInteracting(true);
        this.uiHandler.removeCallbacks(this.autoHideRunnable);
        this.uiHandler.postDelayed(this.autoHideRunnable, 30000L);
    }

    static RecordController getReadAloudController(EPub3ReaderActivity activity) {
        return activity.readAloudController;
    }

    private void scheduleSoundUpdate() {
        this.runOnUiThread(() -> {
            EPub3ReaderActivity.this.updateSoundState();
        });
    }

    private void onPauseClick(View view) {
        this.readAloudController.pausePlaying();
        this.refreshPageState();
        this.updateRecordButton();
    }

    /**
     * The contents view is reused: it is taken out of any previous popup, then wrapped in a new
     * focusable popup sized by getTocPopupSize and shown under the contents action with the
     * current page marked.
     */
    private void showTableOfContents() {
        ViewGroup parent = (ViewGroup) this.tableOfContentView.getParent();
        if (parent != null) {
            parent.removeView(this.tableOfContentView);
        }
        Point size = getTocPopupSize();
        this.tableOfContentView.setCurrentPageIndex(getCurrentPage());
        this.tocPopup = new PopupWindow(this.tableOfContentView, size.x, size.y, true);
        this.tocPopup.setBackgroundDrawable(new ColorDrawable(0));
        this.tocPopup.setOutsideTouchable(true);
        this.tocPopup.setFocusable(true);
        View tocAction = findViewById(R.id.action_toc);
        this.tocPopup.showAsDropDown(tocAction, 0, 0, 81);
    }

    static RecordProgressView getRecordProgress(EPub3ReaderActivity activity) {
        return activity.recordProgress;
    }

    private void onRecordToggle(View view) {
        if (this.readAloudController.isRecording()) {
            this.stopRecording();
            this.updateRecordButton();
        }
    }

    private List spineItems2;

    private TextView recordAgainButton;

    private TableOfContentLoader backgroundTask;

    private int lastIndex;

    private Handler snapshotHandler;

    private TextView recordStartButton;

    private View recordViewBottom;

    private View recordViewTop;

    private PopupWindow recordSessionController;

    private View bookmarkImage;

    private SpreadState.SpreadMode paginationMode = SpreadState.SpreadMode.AUTO;

    private boolean dirty = false;

    private boolean backPressed = false;

    private boolean hasNightMode = false;

    private boolean isOpening;

    private boolean pendingNavigation = false;

    private boolean dualPage = false;

    private View tipView;

    /**
     * The touch zones split the viewport width into fifths: on a 1000-pixel width x below 200 is
     * left, x above 800 is right, and 200 to 800 is center.
     */
    private boolean isCenterTouch() {
        return getLastTouchPosition2().x >= viewportSize.x / 5 && getLastTouchPosition2().x <= viewportSize.x * 4 / 5;
    }

    /**
     * Opens the book, trying the stored content hashes when the archive needs a license. A hash is
     * skipped when the license cannot decrypt its key with it; otherwise the SDK opens the book,
     * and the first hash that leaves no invalid-hash error is kept. If no container results, the
     * book is opened once more with selectedCcHash. An I/O error is logged and ends the attempts.
     */
    private Container unlockContainer(String filePath) {
        Log.d("EPub3ReaderActivity", "unlockContent: filePath = " + filePath);
        DrpArchive bookArchive = null;
        Container container = null;
        try {
            bookArchive = new DrpArchive(filePath);
            String selectedCcHash = "";

            if (bookArchive.requiresLicense()) {
                Vector ccHashes = ReaderUtils.getBookHashes(EPub3ReaderActivity.this);
                com.bn.nook.epub.License bookLicense = bookArchive.getLicense();

                // Try each stored CC hash until the engine opens the book without a hash error
                for (int i = 0; i < ccHashes.size(); i++) {
                    String ccHash = (String) ccHashes.get(i);
                    if (bookLicense != null) {
                        if (!bookLicense.decryptKeyBytesWithPasshash(CcHashEncoder.encode(ccHash))) {
                            Log.i("EPub3ReaderActivity", "unlockContent: Not the proper CCHash for this book. Do next round.");
                            continue;
                        }
                    } else {
                        Log.e("EPub3ReaderActivity", "unlockContent: null License object. Test this hash by engine...");
                    }

                    // The SDK reports errors through sdkErrorHandler into licenseManager, which is
                    // checked right after this call.
                    container = EPub3.openBook(filePath, ccHash);
                    if (!licenseManager.hasInvalidCcHash()) {
                        selectedCcHash = ccHash;
                        break;
                    }

                    // Errors are cleared between attempts but not after the last one, so a final
                    // failure stays recorded for onCreate to show.
                    if (i < ccHashes.size() - 1) {
                        licenseManager.clearErrors();
                    }
                    // The container of a failed attempt is closed before the next hash is tried.
                    if (container != null) {
                        EPub3.closeBook(container);
                        container = null;
                    }
                }

                if (TextUtils.isEmpty(selectedCcHash)) {
                    Log.e("EPub3ReaderActivity", "unlockContent: unlockContent NO matched CC hash is found. # CC hashes: " + ccHashes.size());
                }
            }

            // Also reached for books that need no license, which are opened here directly.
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
        // replaceFirst reads the base path as a regular expression and removes only its first
        // match.
        if (cleaned.startsWith(basePath)) {
            cleaned = cleaned.replaceFirst(basePath, "");
        }
        if (cleaned.charAt(0) == '/') {
            cleaned = cleaned.substring(1);
        }

        if (!keepQuery) {
            // 63 and 35 are the character codes of '?' and '#'; the query is cut first, then any
            // fragment left.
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

    /**
     * Stops any running recording, then starts a new one for the current page.
     */
    private void restartRecording(View rootView) {
        resetRecording();
        RecordController readAloudController = this.readAloudController;
        readAloudController.startRecording();
        updateRecordButton();
    }

    /**
     * Does nothing once the popup has closed and releaseVolumeObserver cleared the reference, or
     * once the bar itself has been collected.
     */
    private void updateVolumeBar() {
        SeekBar volumeBar;
        if (volumeBarRef == null || (volumeBar = (SeekBar) volumeBarRef.get()) == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private boolean isRightTouchZone() {
        return getLastTouchPosition2().x > viewportSize.x * 4 / 5;
    }

    private boolean isLeftTouchZone() {
        return getLastTouchPosition2().x < viewportSize.x / 5;
    }

    /**
     * Zero sizes are ignored, so a view that is not laid out yet leaves the stored metrics alone.
     */
    private void saveViewport(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        ReaderCommonUIUtils.updateScreenMetrics(this, width, height);
    }

    /**
     * Runs on layout size changes and on multi-window changes. It stores the new metrics,
     * recomputes viewportSize from them, lets the turn effect lay out again and re-decides single
     * or double pages. The pager is moved only when that choice flipped. An open contents popup is
     * refreshed after 800 ms, and the cutout mode is applied again.
     */
    private void handleConfigurationChange(int width, int height) {
        saveViewport(width, height);
        Log.d("EPub3ReaderActivity", "handleConfigurationChanged: Viewport size: " + viewportSize);
        viewportSize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());
        pageTurnEffect.onConfigurationChanged();
        org.readium.nook.sdk.android.Package currentPackage = epubPackage;
        String renditionSpread = currentPackage != null ? currentPackage.getRenditionSpread() : "none";
        boolean allowPageTurn = isSpreadAllowed(renditionSpread, paginationMode);
        if (allowPageTurn != dualPage) {
            // The page is read before dualPage changes, because getCurrentPage converts the pager
            // item with the old numbering.
            int page = getCurrentPage();
            dualPage = allowPageTurn;
            syncPagerToCurrent(page);
        }

        if (tocPopup != null && tocPopup.isShowing()) {
            new Handler().postDelayed(() -> refreshPages(), 800L);
        }

        applyDisplayCutout();
        cancelHideControls();
    }

    /**
     * Applies only where ActivityHelper reports no display cutout support. Landscape never draws
     * into the cutout; portrait uses the short edges except in fixed layout. The full-screen and
     * blur-behind flags are then cleared.
     */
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
            // The failure is recognised from the stack trace text: a NameNotFoundException that
            // mentions the system web view package.
            if (stackTrace.contains("android.content.pm.PackageManager$NameNotFoundException")
                    && stackTrace.contains("com.google.android.webview")) {
                Log.e("EPub3ReaderActivity", "initWebView", error);
                LaunchUtils.showErrorDialog(this,
                        getString(R.string.dialog_error_webview_not_found_title),
                        getString(R.string.dialog_error_webview_not_found_message),
                        0,
                        null,
                        null);
                finish();
                return;
            }
            throw error;
        }

        webView.setBackgroundColor(getResources().getColor(R.color.epub3_reader_background));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new VideoChromeClient());
        webView.addJavascriptInterface(new EPub3ReaderJsInterface(), "LauncherUI");
        webView.setVisibility(View.INVISIBLE);
        // When DeviceUtils.onChromebook holds, touches go through onTouch, which treats each
        // finger lift as a tap.
        if (DeviceUtils.onChromebook(this)) {
            webView.setOnTouchListener((view, event) -> onTouch(view, event));
        }
    }

    /**
     * Without a pager every turn is allowed; with one, allowTapTurn decides.
     */
    private boolean allowsTapTurn() {
        if (!isPaginated()) {
            return true;
        }
        return allowTapTurn;
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    private void loadSideloadPreference() {
        immersive2 = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_sideload_suggestion", true);
    }

    /**
     * The top and bottom eighths of the height count as edges: on an 800-pixel height, y below 100
     * or above 700. Side taps there do nothing.
     */
    private boolean isEdgeTouch() {
        return getLastTouchPosition2().y < viewportSize.y / 8 || getLastTouchPosition2().y > viewportSize.y * 7 / 8;
    }

    /**
     * Negative when first is nearer to touchX than second; sortPagesBy uses it with page numbers.
     */
    private static int compareDistance(int touchX, Integer first, Integer second) {
        return Math.abs(touchX - first) - Math.abs(touchX - second);
    }

    /**
     * Stores the night mode state in backPressed, which onCreate and handleAutoTurn also write.
     */
    private void refreshThemeFlag() {
        backPressed = ActivityHelper.isNightMode(this);
    }

    private void hidePageTurnIndicator() {
        evaluateScript("$('#page-turn-indicator').hide();[];", null);
    }

    /**
     * Cancel listener of the loading dialog. The dialog is cast to ReaderDialog, and unless it was
     * confirmed the controls come back; currentDialog is cleared in either case.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        ReaderDialog readerDialog = (ReaderDialog) dialog;
        readerDialog.dismiss();
        if (!readerDialog.isConfirmed()) {
            setControlsVisible(true);
        }
        currentDialog = null;
    }

    /**
     * Share of pages that have a recording, truncated: 12 recordings over 40 pages gives 30.
     */
    private void updateRecordProgress() {
        int progress = (int) (readAloudController.getCurrentProfileRecords().audioFileNames.size() * 100.0F / getPageCount());
        recordProgressButton.setText(getResources().getString(R.string.record_view_progress, progress));
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onDeleteAnnotationsConfirmed(DialogInterface dialog, int which) {
        getProgressTracker().deleteForProduct(getCurrentProductId());
        dialog.dismiss();
    }

    /**
     * Called from onResume through updateRenditionMode. It acts only when night mode changed since
     * the last check: night mode selects AUTO, otherwise SINGLE, and setSpreadMode reloads if the
     * result differs.
     */
    private void updateSpreadMode() {
        boolean enabled = ActivityHelper.isNightMode(this);
        if (enabled == hasNightMode) {
            return;
        }
        hasNightMode = enabled;
        SpreadState.SpreadMode mode = enabled ? SpreadState.SpreadMode.AUTO : SpreadState.SpreadMode.SINGLE;
        setSpreadMode(mode);
    }

    private void updateFooter(boolean active) {
        FooterView view = footerView;
        if (view != null) {
            view.animateVisibility(active);
        }
    }

    /**
     * Moves the pager to the page under the current numbering and sets the item count to cover the
     * last spine item. With 11 spine items in two-page mode, the last index 10 maps to item 5, so
     * the count is 6, and page 7 maps to item 4.
     */
    private void syncPagerToCurrent(int page) {
        currentPage = mapPageIndex(page);
        // Grow the page count before moving past its end; otherwise move first, then update the count
        if (currentPage > pageTurnEffect.getCount() - 1) {
            pageTurnEffect.updateCount(mapPageIndex(spineItems.size() - 1) + 1);
            pageTurnEffect.setCurrentItem(currentPage, false);
        } else {
            pageTurnEffect.setCurrentItem(currentPage, false);
            pageTurnEffect.updateCount(mapPageIndex(spineItems.size() - 1) + 1);
        }
    }

    /**
     * Marks the tip as seen for this profile, so showSoundView hides it later, and hides it now.
     */
    private void dismissAutoPageTurnTip(View tip, View clicked) {
        ReaderApplication.setEpub3AutoPageTurnTipShow(this, getDisplayInfo().getId(), true);
        tip.setVisibility(View.GONE);
    }

    /**
     * Binds the record bars and their buttons on each entry into record mode, setting the
     * listeners again each time. recordViewsReady then lets later refreshes touch these views.
     */
    private void initRecordViews() {
        recordViewTop = findViewById(R.id.record_view_top);
        recordViewBottom = findViewById(R.id.record_view_bottom);
        infoView = recordViewTop;
        controlsContainer = recordViewBottom;
        findViewById(R.id.record_done).setOnClickListener(view -> onRecordDoneClick(view));
        updateRecordButton();
        recordAgainButton = (TextView) findViewById(R.id.record_again);
        recordAgainButton.setOnClickListener(view -> onRecordAgainClick(view));
        updateNoteButton();
        recordProgressButton = (TextView) findViewById(R.id.record_progress_button);
        updateRecordProgress();
        recordProgressButton.setOnClickListener(view -> showRecordProgress(view));
        recordViewsReady = true;
    }

    /**
     * Each volume key press moves the music stream by one fifteenth of its maximum: with a maximum
     * of 30 each press changes it by 2, and with a maximum under 15 the step is 0. Other keys are
     * not consumed.
     */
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

    /**
     * Releases the bar and unregisters the observer that showSoundView registered.
     */
    private void releaseVolumeObserver() {
        volumeBarRef = null;
        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Checks the 1-based page, and in two-page mode the next page too: page index 4 checks pages 5
     * and 6.
     */
    private boolean hasAnnotationOnCurrentPage() {
        int page = getCurrentPage();
        boolean hasAnnotation = getProgressTracker().hasAnnotationOnPage(page + 1);
        if (isDualPage() && !hasAnnotation) {
            hasAnnotation = getProgressTracker().hasAnnotationOnPage(page + 2);
        }
        return hasAnnotation;
    }

    /**
     * With recordings, the user picks a recording set; without, the auto-read mode is switched on
     * with recording off and the controls hidden.
     */
    private void onRecordSessionClick(View view) {
        recordSessionController.dismiss();
        if (readAloudController.hasUserAudioRecords()) {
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

    /**
     * Checks permissions before recording. Failing the recording checks asks for audio permission;
     * then storage is checked, either the legacy permission or all-files access, depending on
     * ActivityHelper. Each request returns early, so the user taps again afterwards. Only then is
     * read-aloud reset and record mode entered.
     */
    private void onRecordClick(View view) {
        if (!canStartRecording()) {
            checkAudioPermissions();
            return;
        }
        if (ActivityHelper.isLegacyStorage()) {
            if (!ActivityHelper.hasStoragePermission(this)) {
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
        return ActivityHelper.hasStoragePermission(this);
    }

    private void goToRecordedPage(int index) {
        goToPage(index, null);
    }

    /**
     * Only local or sideloaded products keep the flag; for any other product it is cleared and
     * false returned.
     */
    private boolean isPendingNavigationActive() {
        Product currentProduct = product;
        if (currentProduct != null && (currentProduct.isLocal() || isSideloadedBook())) {
            return pendingNavigation;
        }
        pendingNavigation = false;
        return false;
    }

    /**
     * Moves to the first page without a recording, on the UI thread.
     */
    private void onGoToRecordConfirmed(DialogInterface dialog, int which) {
        int index = readAloudController.getFirstUnrecordedPage();
        runOnUiThread(() -> goToRecordedPage(index));
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {}

    private static final String TAG = "EPub3ReaderActivity";

    /**
     * Same value as MSG_THUMBNAIL_CHECK and as the literal 1001 that the thumbnail handler checks.
     */
    private static final int MSG_CAPTURE_SNAPSHOT = 1001;

    private static final int REQUEST_CODE_AUDIO_PERMISSION = 1;

    /**
     * Pause between one saved snapshot and the next capture message.
     */
    private static final long GENERATE_SNAPSHOT_DELAY = 500L;

    private static final float INITIAL_BRIGHTNESS = -1.0f;

    private static final int INITIAL_INJECT_COUNT = 0;

    private static final int INITIAL_PAGE = 0;

    private static final boolean DEFAULT_AUTO_TURN = false;

    private int lastOrientation;

    private boolean miniPdpSticky = false;

    private boolean isPrepared = false;

    private String bookId;

    private BookmarkLoader bookmarkLoadTask;

    private MenuItem manageAudioMenuItem;

    private JsAudioPlayer audioPlayer;

    private TipsController tipsHelper;

    private boolean isRtl = false;

    private boolean isReadyForSnapshot;

    static void setAudioPlayer(EPub3ReaderActivity activity, JsAudioPlayer player) {
        activity.audioPlayer = player;
    }

    static void refreshNavigation(EPub3ReaderActivity activity) {
        activity.updateNavigationViews();
    }

    static void setBookmarkLoadTask(EPub3ReaderActivity activity, BookmarkLoader task) {
        activity.bookmarkLoadTask = task;
    }

    static void setCurrentDialog(EPub3ReaderActivity activity, LoadingDialog helper) {
        activity.currentDialog = helper;
    }

    static void setBookId(EPub3ReaderActivity activity, String id) {
        activity.bookId = id;
    }

    static void setLastIndex(EPub3ReaderActivity activity, int index) {
        activity.lastIndex = index;
    }

    static void setAllowTapTurn(EPub3ReaderActivity activity, boolean allow) {
        activity.allowTapTurn = allow;
    }

    static void setDirty(EPub3ReaderActivity activity, boolean value) {
        activity.dirty = value;
    }

    static void setInjectCount(EPub3ReaderActivity activity, int count) {
        activity.injectCount = count;
    }

    static void setPopupSize(EPub3ReaderActivity activity, Point size) {
        activity.popupSize = size;
    }

    static void setBrightness(EPub3ReaderActivity activity, float value) {
        activity.brightness = value;
    }

    /**
     * Returns the script-driven audio player; it is null until onAudioPlayerLoad creates it.
     */
    static JsAudioPlayer getReaderSettings(EPub3ReaderActivity activity) {
        return activity.audioPlayer;
    }

    static ArrayList getPendingThumbnails(EPub3ReaderActivity activity) {
        return activity.pendingThumbnails;
    }

    static EPub3TurnEffect getTurnEffect(EPub3ReaderActivity activity) {
        return activity.pageTurnEffect;
    }

    /** The page view, which the audio players also evaluate their scripts in. */
    public EPub3WebView getWebView() {
        return webView;
    }

    static EPub3WebView getWebView(EPub3ReaderActivity activity) {
        return activity.webView;
    }

    // The handler of the thumbnail messages (1001 the next thumbnail, 1002 a snapshot to save).
    static Handler getUiHandler2(EPub3ReaderActivity activity) {
        return activity.thumbnailHandler;
    }

    static List<SpineItem> getSpineItems(EPub3ReaderActivity activity) {
        return activity.spineItems;
    }

    static int getCurrentPageIndex(EPub3ReaderActivity activity) {
        return activity.currentPageIndex;
    }

    static List getChapterList(EPub3ReaderActivity activity) {
        return activity.chapterList;
    }

    static void setChapterList(EPub3ReaderActivity activity, List chapterList) {
        activity.chapterList = chapterList;
    }

    static TableOfContentView getTableOfContentView(EPub3ReaderActivity activity) {
        return activity.tableOfContentView;
    }

    static WebView getAuxWebView(EPub3ReaderActivity activity) {
        return activity.auxWebView;
    }

    static String getBookPath(EPub3ReaderActivity activity) {
        return activity.bookPath;
    }

    static void setBookPath(EPub3ReaderActivity activity, String bookPath) {
        activity.bookPath = bookPath;
    }

    // The spine indexes whose thumbnails are still to be made, nearest to the page first.
    static ArrayList getCclHashes(EPub3ReaderActivity activity) {
        return activity.ccHashes;
    }

    static String getThumbnailDir(EPub3ReaderActivity activity) {
        return activity.thumbnailDir;
    }

    static String getThumbnailName(EPub3ReaderActivity activity) {
        return activity.thumbnailName;
    }

    static TableOfContentLoader getTableOfContentLoader(EPub3ReaderActivity activity) {
        return activity.backgroundTask;
    }

    static void setTableOfContentLoader(EPub3ReaderActivity activity, TableOfContentLoader task) {
        activity.backgroundTask = task;
    }

    static BookmarkLoader getBookmarkLoader(EPub3ReaderActivity activity) {
        return activity.bookmarkLoadTask;
    }

    static boolean isContentReady(EPub3ReaderActivity activity) {
        return activity.contentReady;
    }

    static void setPageTurning(EPub3ReaderActivity activity, boolean pageTurning) {
        activity.pageTurning = pageTurning;
    }

    static void setNarrationPending(EPub3ReaderActivity activity, boolean pending) {
        activity.narrationPending = pending;
    }

    static void setNarrationIdle(EPub3ReaderActivity activity, boolean idle) {
        activity.narrationIdle = idle;
    }

    static Point getViewportSize(EPub3ReaderActivity activity) {
        return activity.viewportSize;
    }

    private void applyImmersive() {
        ReaderDialog.applyWindowFlags(getWindow(), this);
    }

    /**
     * Tears down the thumbnail pipeline: queued snapshot messages, the index list and the aux web
     * view, which is blanked, cleared, destroyed and taken out of its container. Each part is
     * checked for null, so a second call finds nothing to do.
     */
    private void releaseWebViews() {
        if(snapshotHandler != null) {
            snapshotHandler.removeCallbacksAndMessages(null);
            snapshotHandler = null;
        }

        if(ccHashes != null) {
            ccHashes.clear();
            ccHashes = null;
        }

        if(auxWebView != null) {
            auxWebView.loadUrl("about:blank");
            auxWebView.clearCache(true);
            auxWebView.clearHistory();
            auxWebView.setTag(null);
            auxWebView.destroy();
            ((ViewGroup)auxWebView.getParent()).removeView(auxWebView);
            auxWebView.removeAllViews();
            fullscreenContainer.removeAllViews();
            auxWebView = null;
        }

        baseUrl = null;
    }

    /**
     * Asks for audio and storage permissions. Where ActivityHelper handles runtime permissions,
     * its answer is returned. Otherwise only the missing permissions are requested with code 1 and
     * false is returned; true means both were already granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkAudioPermissions() {
        if(ActivityHelper.hasRuntimePermissions()) {
            return ActivityHelper.requestAudioPermission(this, false);
        }

        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List permissions = new ArrayList();

        if (audioPermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(EPub3ReaderActivity.this, (String[])permissions.toArray(new String[permissions.size()]), REQUEST_CODE_AUDIO_PERMISSION);
            isPrepared = true;
            return false;
        }

        return true;
    }

    private void evaluateScriptOnWebView(String script, ValueCallback callback) {
        Log.d(TAG, "WebView evaluateJavascript: " + script);

        webView.evaluateJavascript(script, callback);
    }

    /**
     * Shows the redownload error dialog once per batch of errors, detaching the SDK handler and
     * clearing the errors first. Sideloaded books are marked as needing a redownload; store books
     * count failed opens per EAN and offer feedback only when an earlier failure was counted. The
     * activity is passed to the dialog as its callback.
     */
    private void showEpubErrorDialog() {
        if(licenseManager.hasErrors()) {
            EPub3.setSdkErrorHandler(null);
            licenseManager.clearErrors();
            RedownloadErrorDialogFactory factory = new RedownloadErrorDialogFactory();

            if(product.isSideloaded()) {
                factory.markNeedsRedownload();
            } else {
                // With a stored count of 0 no feedback is offered and 1 is saved; the next failure
                // reads 1 and allows feedback.
                int retries = ReaderUtils.getOpenFailRetryValue(this, product.getEan());
                factory.setFeedbackAllowed(retries > 0);
                ReaderUtils.saveOpenFailRetryValue(this, product.getEan(), retries + 1);
            }

            factory.create(this, this).show();
        }
    }

    // Decodes the base64 snapshot, stores it as a JPEG and schedules the next capture.
    private void saveSnapshot(int index, String data) {
        // An empty payload stops the pipeline: every queued snapshot message is removed and
        // nothing schedules the next capture.
        if(TextUtils.isEmpty(data)) {
            Log.e(TAG, "saveSnapshot: Invalid index: " + index + ", uri: " + data);

            snapshotHandler.removeCallbacksAndMessages(null);
        } else {
            Log.d(TAG, "saveSnapshot: " + index + ", dataUri.length() = " + data.length());

            Bitmap thumbnail = null;
            OutputStream fos = null;

            try {
                // The JPEG quality comes from displaySize, which calculateThumbnailSize set to the
                // scaled thumbnail size.
                int quality = ImageSizeUtils.computeJpegQuality(displaySize);
                byte[] bytes = Base64.decode(data.getBytes(), 0);
                thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                fos = new FileOutputStream(buildSnapshotFile(bookPath, cachedKey, index));
                thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            } catch (Exception e) {
                Log.d(TAG, "saveSnapshot: " + e.toString());
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.w(TAG, "saveSnapshot: " + e.toString());
                    }
                }

                // The bitmap is recycled in finally, so a failed write does not keep it alive.
                if(thumbnail != null)
                    thumbnail.recycle();
            }

            // The footer's item is refreshed even when writing failed, since failures are only
            // logged.
            if(footerView != null) {
                footerView.refreshItem(index);
            }

            System.gc();
            // remove(Object) with a boxed Integer removes the entry equal to index, not the entry
            // at that position.
            ccHashes.remove(Integer.valueOf(index));

            Log.d(TAG, "saveSnapshot: saved index: " + index + ", remain size " + ccHashes.size() + ", start generate with delay " + GENERATE_SNAPSHOT_DELAY + " ms ");

            // Replacing any queued 1001 message keeps exactly one capture pending, 500 ms later.
            snapshotHandler.removeMessages(MSG_CAPTURE_SNAPSHOT);
            snapshotHandler.sendEmptyMessageDelayed(MSG_CAPTURE_SNAPSHOT, GENERATE_SNAPSHOT_DELAY);
        }
    }

    // Reads width and height from the page's viewport meta tag.
    private void captureViewportSize() {
        if(auxWebView == null) {
            Log.d(TAG, "captureThumbnailFromViewportSize: Null mThumbnailWebView");

            return;
        }

        ValueCallback valueCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The content attribute is split on commas, or on spaces when it has none, and is
                // used only when exactly two parts come out, as with "width=600, height=800". A
                // value that yields one part or more than two is ignored.
                List<String> metaList = new ArrayList<String>(Arrays.asList(value.split(!value.contains(",")? " ":",")));

                if(metaList.size() == 2) {
                    if(popupSize == null)
                        popupSize = new Point(0, 0);

                    for(String entry : metaList) {
                        if(entry.contains("=")) {
                            List<String> keyValue = new ArrayList<String>(Arrays.asList(entry.split("=")));

                            if(keyValue.size() > 1) {
                                // The callback value is a JSON string literal, so its enclosing
                                // quotes sit on the first key and on the last value; stripping
                                // quotes removes them.
                                String key = keyValue.get(0).replaceAll("\"", "").trim();
                                String val = keyValue.get(1).replaceAll("\"", "").trim();

                                Log.d(TAG, "captureThumbnailFromViewportSize: key = " + key + ", val = " + val);

                                try {
                                    if(key.contains("width")) {
                                        // A NumberFormatException from parseVersion is logged and
                                        // leaves that coordinate as it was.
                                        popupSize.x = VersionComparer.parseVersion(val);
                                    } else if(key.contains("height")) {
                                        popupSize.y = VersionComparer.parseVersion(val);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "captureThumbnailFromViewportSize: " + e.toString());
                                }
                            }
                        }
                    }

                    Log.d(TAG, "captureThumbnailFromViewportSize: mHTMLViewportSize = " + popupSize.toString());

                    // Only a positive width and height go further: the contents panel gets the
                    // current page, and an open contents popup is resized to this size.
                    if(popupSize.x <= 0 || popupSize.y <= 0) {
                        Log.e(TAG, "captureThumbnailFromViewportSize: Invalid viewport size: " + popupSize.toString());
                    } else {
                        refreshChapterState(EPub3ReaderActivity.this);
                        applyPointSize(EPub3ReaderActivity.this, popupSize, displaySize);
                    }
                }
            }
        };

        auxWebView.evaluateJavascript("document.head.querySelector('meta[name=\"viewport\"]').getAttribute('content');", valueCallback);
    }

    /**
     * Places the contents popup under the contents action, below the action bar. The y position is
     * the action's window position plus the bar height, less half the gap between the two heights:
     * action at y 40, bar 112 and action 96 give (112 - 96) / 2 = 8 and y = 40 + 112 - 8 = 144.
     */
    private void positionTocPopup() {
        Point size = computePopupSize();
        int actionBarHeight = ViewUtils.getActionBarHeight(EPub3ReaderActivity.this);
        View actionViewLayout = findViewById(R.id.action_toc);
        int[] firstLocation = new int[2];
        actionViewLayout.getLocationInWindow(firstLocation);

        Log.d(TAG, "actionViewLocation = " + Arrays.toString(firstLocation));
        Log.d(TAG, "menuView.getHeight() = " + actionViewLayout.getHeight());
        Log.d(TAG, "actionBarHeight = " + actionBarHeight);

        int offset = (actionBarHeight - actionViewLayout.getHeight()) / 2;
        tocPopup.update(firstLocation[0], firstLocation[1] + actionBarHeight - offset, size.x, size.y);
    }

    /**
     * Every SDK error is logged; only severe ones are recorded in licenseManager, where
     * unlockContainer and onCreate look for them. The method always returns true.
     */
    private boolean handleSdkError(int code, String errorText, boolean isSevereError) {
        Log.e(TAG, "handleSdkError: isSevereEpubError? " + isSevereError + ", #" + code + ": " + errorText);

        if(isSevereError) {
            licenseManager.addCodedError("com.bn.ePub3Reader.ErrorDomain #", code, errorText);
        }

        return true;
    }

    private void reportBug() {
        String feedbackSubject = AppSettingsUtils.getFeedbackSubject(this);
        String bugPrefix = getString(R.string.nook_app_feedback_bugs);
        String subject = feedbackSubject + bugPrefix;
        licenseManager.sendBugReport(subject);
    }

    /**
     * Handles a tap in priority order: a shown action bar is hidden, an open go-to-page view is
     * closed, a side tap outside the top and bottom edges turns the page, and a middle tap shows
     * the bars unless the layout is fixed. A side tap at an edge does nothing.
     */
    private void onCenterTapped() {
        if(getSupportActionBar().isShowing()) {
            runOnUiThread(() -> hideChrome());
        } else if(gotoPageView != null && gotoPageView.getVisibility() == View.VISIBLE) {
            gotoPageView.hide();
        } else if (isLeftTouchZone() && !isEdgeTouch()) {
            turnPageLeft();
        } else if (isRightTouchZone() && !isEdgeTouch()) {
            turnPageRight();
        } else if (isCenterTouch() && !isFixedLayout()) {
            runOnUiThread(() -> showChrome());
        }
    }

    /**
     * Acts only while pendingClose is set and the last read-aloud has finished; a forward turn
     * also needs tap turns allowed. If a next pager item exists, read-aloud is reset. Otherwise,
     * without a pending refresh the page-turn indicator is shown, and with one the pager is
     * stepped forward and backPressed set.
     */
    private void handleAutoTurn(boolean forward) {
        if(pendingClose) {
            if(readAloudReady && (!forward || allowsTapTurn())) {
                if(isPageAvailable(pageTurnEffect.getCurrentItem() + 1)) {
                    resetState();
                } else if(!needsRefresh) {
                    showPageTurnIndicator();
                } else {
                    pageTurnEffect.setCurrentItem(pageTurnEffect.getCurrentItem() + 1, true);
                    backPressed = true;
                }
            }
        }
    }

    /**
     * Consumes every event; only ACTION_UP counts as a tap.
     */
    private boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            onCenterTapped();
        }
        return true;
    }

    private void updatePageCount() {
        int pageCount = 0;

        try {
            pageCount = product.getPageCount();
        } catch (Exception e) {
            pageCount = 0;
        }

        // Only for sideloaded books, and only when the count differs from getSpineCount(). That
        // value is written to the media row matching the product's EAN. A failing getPageCount()
        // is treated as 0.
        if(product.isSideloaded() && pageCount != getSpineCount()) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("page_count", Integer.valueOf(getSpineCount()));
            getContentResolver().update(MediaContract.CONTENT_URI, contentValues, "ean=?", new String[] {String.valueOf(product.getEan())});
        }
    }

    private void goToNextPage() {
        EPub3TurnEffect effect = pageTurnEffect;
        effect.setCurrentItem(effect.getCurrentItem() + 1, true);
    }

    /**
     * Unlike jumpToPage, nothing is subtracted: page is taken as a 0-based index.
     */
    private void showPage(int page) {
        pageTurnEffect.setCurrentItem(mapPageIndex(page), false);
    }

    /**
     * Starts the tips flow and cancels the pending auto-hide so the bars stay while tips show. The
     * last argument says whether a next pager item exists.
     */
    private void showTips() {
        (tipsHelper = new TipsController(this, commonReader)).onInit(contentLayout, isRtl, isPageAvailable(pageTurnEffect.getCurrentItem() + 1));
        uiHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Takes a 1-based page number: page 9 in two-page mode maps index 8 to item 4. The pager moves
     * without animation, and only when the item differs from the current one.
     */
    private void jumpToPage(int page) {
        int target = mapPageIndex(page - 1);
        if (pageTurnEffect.getCurrentItem() != target) {
            pageTurnEffect.setCurrentItem(target, false);
        }
    }

    @Override
    public void goToPage(int page, View source) {
        jumpToPage(page);
    }

    @Override
    public void setFooterVisible(boolean visible) {
        updateFooter(visible);
    }

    // Scales the HTML viewport size down to at most half of the screen for thumbnails.
    private void calculateThumbnailSize() {
        int maxHalf = Math.max(ReaderCommonUIUtils.getScreenWidth(), ReaderCommonUIUtils.getScreenHeight()) / 2;
        int minHalf = Math.min(ReaderCommonUIUtils.getScreenWidth(), ReaderCommonUIUtils.getScreenHeight()) / 2;
        int width = popupSize.x;
        int height = popupSize.y;
        float scale;
        // Landscape pages are limited by half the longer screen side; portrait pages are scaled by
        // half the shorter side over their height, unless their width fits within half the longer
        // side, which keeps scale 1. On a 1080x1920 screen, with halves 960 and 540, a 1200x1600
        // page gets 540 / 1600 = 0.3375 and becomes 405x540.
        if (width > height) {
            if (width <= maxHalf) {
                scale = 1.0F;
            } else {
                scale = (float) maxHalf / width;
            }
        } else if (width <= maxHalf) {
            scale = 1.0F;
        } else {
            scale = (float) minHalf / height;
        }
        if (displaySize == null) {
            displaySize = new Point(0, 0);
        }
        displaySize.x = Math.round(popupSize.x * scale);
        displaySize.y = Math.round(popupSize.y * scale);
        Log.d(TAG, "calculateThumbnailSize: scaledFactor = " + scale + ", size: " + displaySize);
    }

    // In a right-to-left book the next page lies on the left.
    public void turnPageLeft() {
        if (isRtl) {
            goToNextPage();
        } else {
            goToPreviousPage();
        }
    }

    /**
     * Mirror of turnPageLeft: in a right-to-left book the right tap goes back.
     */
    public void turnPageRight() {
        if (isRtl) {
            goToPreviousPage();
        } else {
            goToNextPage();
        }
    }

    private void goToPreviousPage() {
        EPub3TurnEffect effect = pageTurnEffect;
        effect.setCurrentItem(effect.getCurrentItem() - 1, true);
    }

    /**
     * Opens the record progress grid over the thumbnail list with this profile's recordings;
     * nothing happens before the spine is loaded.
     */
    private void showRecordProgress(View view) {
        if (spineItems != null) {
            (recordProgress = (RecordProgressView) findViewById(R.id.record_progress_view)).show(chapterList, readAloudController.getCurrentProfileRecords(), this, this);
        }
    }

    private void hideControls() {
        setControlsVisible(false);
    }

    public void onPanelVisibilityChanged(boolean visible) {}

    /**
     * Turning it on also stops the controls from hiding on their own; turning it off leaves
     * auto-hide as it was.
     */
    public void setPendingClose(boolean enabled) {
        pendingClose = enabled;
        if (enabled) {
            setChromeAutoHide(false);
        }
    }

    public void onBookmarkStateChanged(boolean state) {}

    public void onAnnotationsLoaded() {}

    public void onPageRendered() {}

    @Override
    public boolean isRightToLeft() {
        return isRtl;
    }

    /**
     * Registers both receivers. The reading point receiver gets read-position results,
     * connectivity changes and reading-point migration results; the reader receiver gets mini
     * product page stickiness, launch, finish, status bar mode, volume page turn and bookmark
     * migration broadcasts. The flag lets onDestroy unregister only what was registered.
     */
    protected final void registerReceivers() {
        IntentFilter lrpFilter = new IntentFilter("com.bn.nook.intent.action.do.get.readposition.done");
        IntentFilter readerFilter = new IntentFilter("com.lorvoro.lib.shop.action.mini_pdp_sticky_changed");
        lrpFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        lrpFilter.addAction("com.bn.nook.intent.action.migrate.lrp.success");
        lrpFilter.addAction("com.bn.nook.intent.action.migrate.lrp.failed");
        ActivityHelper.registerReceiver(this, lrpReceiver, lrpFilter);
        readerFilter.addAction("com.bn.intent.action.EPUB3_LAUNCH");
        readerFilter.addAction("com.bn.intent.action.FINISH_READER");
        readerFilter.addAction("com.bn.intent.action.STATUS_BAR_MODE_CHANGE");
        readerFilter.addAction("com.bn.intent.action.VOLUME_BUTTON_PAGE_TURN");
        readerFilter.addAction("com.bn.nook.intent.action.migrate.bookmarks.complete");
        ActivityHelper.registerReceiver(this, readerReceiver, readerFilter);
        receiversRegistered = true;
    }

    private boolean receiversRegistered = false;

    @Override
    public void onSelectionChanged(Annotation annotation) {}

    public void setMiniPdpSticky(boolean sticky) {
        Log.i(TAG, "setMiniPdpSticky = " + sticky);
        miniPdpSticky = sticky;
    }

    // Record mode keeps the layout in force and puts it back when it ends.
    private void setSpreadState(SpreadState state) {
        pageController = state;
    }

    /**
     * Resolves AUTO through the profile's two-page setting, then, only on an actual change,
     * records the mode, recomputes dualPage from the book's spread value and the viewport, and
     * refreshes the reader. A landscape viewport with spread "auto" and a profile allowing two
     * pages gives dualPage true. epubPackage must be set.
     */
    public void setSpreadMode(SpreadState.SpreadMode mode) {
        if (mode == SpreadState.SpreadMode.AUTO) {
            mode = getLayoutMode();
        }
        if (mode != paginationMode) {
            paginationMode = mode;
            dualPage = isSpreadAllowed(epubPackage.getRenditionSpread(), paginationMode);
            reloadContent();
        }
    }

    /**
     * Page count stored on the product; 0 when there is no product or reading the count throws.
     */
    @Override
    public int getStoredPageCount() {
        Product current = product;
        if (current != null) {
            try {
                return current.getPageCount();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public void confirmRemoveAllBookmarks() {
        new NookDialog.Builder(this).setTitle(R.string.remove_all_bookmarks_conf_title).setMessage(R.string.remove_all_bookmarks_conf_text)
                .setNegativeButton(R.string.cancel_label, (dialog, which) -> cancelDialog(dialog, which))
                .setPositiveButton(R.string.remove_all_button_lable, (dialog, which) -> applyDialogChoice(dialog, which)).show();
    }

    public void finishIfSideloaded() {
        if (DebugFlags.enabled) {
            Log.d(TAG, "Finished Reader If Sideloaded (" + product.isSideloaded() + ")");
        }
        if (product.isSideloaded()) {
            finish();
        }
    }

    public void onReportBug() {
        reportBug();
    }

    /**
     * Any failure, such as an index out of range or an item that is not a SpineEntry, gives null.
     */
    public String getSpineItemTitle(int index) {
        try {
            return ((SpineEntry) spineItems.get(index)).getDescription();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only with auto turn on: lastIndex plus one. onCreate and onConfigurationChanged also store
     * the orientation in lastIndex.
     */
    public Integer getLastPageNumber() {
        if (autoTurnEnabled) {
            return lastIndex + 1;
        }
        return null;
    }

    public boolean isSpreadLayout() {
        return isDualPage();
    }

    public boolean isImmersiveMode() {
        return immersive;
    }

    public void onLocationChanged(String location) {}

    // Converts a single-page index into a spread index when two pages are shown side by side.
    public int mapPageIndex(int page) {
        // The first page stands alone and later pages pair up: 0 maps to 0, 1 and 2 to 1, 3 and 4
        // to 2.
        if (dualPage) {
            page++;
            page /= 2;
        }
        return page;
    }

    public FrameLayout getMiniPdpContainer() {
        return (FrameLayout) findViewById(R.id.mini_pdp);
    }

    public void onNavigationStarted() {}

    public void onNavigationFinished() {}

    public boolean isDualPage() {
        return dualPage;
    }

    public void onAnnotationsCleared() {}

    @Override
    public Comparator<Annotation> getAnnotationComparator() {
        return null;
    }

    public String getDisplayTitle() {
        return product != null ? product.getTitle() : null;
    }

    public String getBookId() {
        return bookId;
    }

    // Converts a spread index back into a single-page index.
    public int unmapPageIndex(int page) {
        if (dualPage) {
            // Gives the left page of a spread, so item 0 gives 0, 1 gives 1 and 2 gives 3;
            // mapPageIndex of the result returns the item again.
            return page == 0 ? 0 : page * 2 - 1;
        }
        return page;
    }

    public int getPageForHref(String href) {
        return findPageIndex(href);
    }

    /**
     * Created on first call; the lrpReceiver field initializer makes that first call during
     * construction.
     */
    public LastReadingPointManager getBookModel() {
        if (bookModel == null) {
            bookModel = new LastReadingPointManager(this);
        }
        return bookModel;
    }

    public String resolveHref(String href) {
        return null;
    }

    public AnnotationSet getProgressTracker() {
        if (progressTracker == null) {
            progressTracker = new AnnotationSet(this);
        }
        return progressTracker;
    }

    private MenuItem menuItem;

    private BookmarkLoader bookmarkLoader;

    private EpubServer primaryServer;

    private String lastCachedKey;

    private int lastSpineIndex;

    private boolean isPageSpread = false;

    private boolean isTablet = true;

    private boolean launchFromWidget = false;

    private boolean isVisible;

    private boolean bookLoaded;

    private String searchStartUrl;

    private boolean closeRequested;

    /**
     * A false argument does nothing; true starts a new BookmarkLoader, which fills the contents
     * panel's bookmark list.
     */
    public void reloadBookmarks(boolean visible) {
        if (visible) {
            new BookmarkLoader().execute();
        }
    }

    public boolean supportsBookmarks() {
        return true;
    }

    /**
     * In right-to-left books it refreshes the sound controls, otherwise the progress text and
     * bookmark button; scheduleInvertedUpdate does the opposite.
     */
    public void scheduleAlternateUpdate() {
        if (isRtl) {
            scheduleSoundUpdate();
        } else {
            scheduleUiUpdate();
        }
    }

    @Override
    public boolean isPopupAllowed() {
        // The mini product page pops up over a sample.
        if (product != null) {
            return product.isSample();
        }
        return false;
    }

    public void onPageMoved() {
    }

    public boolean hasPageSpread() {
        return isPageSpread;
    }

    public void scheduleInvertedUpdate() {
        if (isRtl)
            scheduleUiUpdate();
        else
            scheduleSoundUpdate();
    }

    public void onPageSelected(String currentCfi, String xPath, boolean isUserPageTurn) {
    }

    public void onPageLoaded() {
    }

    /**
     * Sends show_pdp false to the mini product page service for downloadable or sideloaded books.
     * An IllegalStateException from startService, which Android raises when the app may not start
     * a service from the background, is caught and ignored.
     */
    public void launchMiniPdp() {
        if (product.isDownloadable() || isSideloadedBook()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
            intent.putExtra("show_pdp", false);
            try {
                startService(intent);
                miniPdpLaunched = false;
            } catch (IllegalStateException ex) {
            }
        }
    }

    @Override
    public int getPageCount() {
        return getSpineCount();
    }

    /**
     * 1-based position of the spine item with the given idref, so the third item gives 3; 0 when
     * none matches or the spine is not loaded.
     */
    public int findSpineIndex(String spineId) {
        if (spineItems != null)
            for (int i = 0; i < spineItems.size(); i++) {
                SpineItem item = (SpineItem) spineItems.get(i);
                if (item.getIdRef().equals(spineId)) {
                    return i + 1;
                }
            }
        return 0;
    }

    public boolean isTabletLayout() {
        return isTablet;
    }

    public void onTransitionEnd() {
    }

    /**
     * Applies new reading settings through readerController only when they differ from the current
     * ones, and returns whether anything was applied. A null current value always counts as a
     * change.
     */
    public boolean updateSettings(ReadingSettings newSettings) {
        boolean settingsChanged = false;

        if (readingSettings == null || !readingSettings.equals(newSettings)) {
            settingsChanged = true;
        }

        if (!settingsChanged) {
            Log.i("EPub3ReaderActivity", "updateSettings: no change");
            return false;
        }

        readingSettings = newSettings;
        readerController.applySettings(newSettings);

        return true;
    }

    public void onFooterToggled(boolean visible) {
        runOnUiThread(() -> setFooterVisible(visible));
    }

    /**
     * Compares pager items, so in two-page mode an item index is expected, not a page.
     */
    public boolean isLastPage(int pageIndex) {
        return pageIndex >= (pageTurnEffect.getCount() - 1);
    }

    /**
     * Every touch-down renews keep-screen-on before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ReaderCommonUIUtils.keepScreenOn(getWindow());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * With a pager, jumps to the spine item's page; an unknown idref gives index 0, so -1 here,
     * and is ignored. Without a pager the Readium reader is asked to open it by script.
     */
    public void openSpineItem(String spineId) {
        if (pageTurnEffect != null) {
            final int pageIndex = findSpineIndex(spineId) - 1;
            if (pageIndex >= 0) {
                runOnUiThread(() -> gotoSpineIndex(pageIndex));
            }
        } else {
            String cmd = String.format("ReadiumSDK.reader.openSpineItemElementCfi('%s')", spineId);
            evaluateScript(cmd, null);
        }

    }

    @Override
    public double getProgress() {
        // Progress is the current page as a fraction of the page count; no pages give 0.
        int count = getPageCount();
        return count > 0 ? (double) getCurrentPage() / count : 0;
    }

    public String getLastSearch() {
        return null;
    }

    /**
     * chapterIndex is 1-based, as from onProcessInternalLink, so 3 opens spine index 2. The bars
     * are hidden afterwards in every case.
     */
    public void onChapterSelected(int chapterIndex, View chapterView) {
        if (pageTurnEffect != null) {
            final int pageIndex = chapterIndex - 1;
            runOnUiThread(() -> gotoPageIndex(pageIndex));
        } else if (recordingActive) {
            readerController.goToChapter(((SpineItem) spineItems.get(chapterIndex - 1)).getIdRef(), 0);
        }
        setChromeVisible(false);
    }

    /**
     * The product is deleted before the result is checked; the activity finishes only on true.
     */
    @Override
    public void onResult(boolean result) {
        ProductHelper.deleteProduct(this, product.getEan(), product);
        if (result) {
            finish();
        }
    }

    public void saveAnnotation(String name, int pageNumber) {
        getProgressTracker().insert(name, pageNumber);
    }

    /**
     * Served from the resources' asset manager; shouldInterceptRequest opens the bundled reader
     * scripts through it.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * 0-based page of the current pager item, the left page of a spread; 0 before the pager
     * exists.
     */
    @Override
    public int getCurrentPage() {
        return pageTurnEffect == null ? 0 : unmapPageIndex(pageTurnEffect.getCurrentItem());
    }

    public void onSampleReached() {
    }

    @Override
    public String getFilePath() {
        if (product != null) {
            return product.getFilePath();
        }
        return null;
    }

    /**
     * True when there is no product or it is downloadable or a sample.
     */
    public boolean isSampleOnly() {
        if (product == null || product.isDownloadable() || product.isSample()) {
            return true;
        }
        return false;
    }

    /**
     * Like fadeWebView, but without its draw-time check and with the wait capped at 100 ms.
     */
    public void fadeOutWebView() {
        int duration = 250;

        webView.animate().alpha(0.001f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            /**
             * Restores the web view to full opacity.
             */
            private void fadeInWebView() {
                getWebView(EPub3ReaderActivity.this).animate().alpha(1).setDuration(100);
            }

            // Waits for the last draw time, capped at 100 ms, before fading back in.
            @Override
            public void onAnimationEnd(Animator animation) {
                getUiHandler(EPub3ReaderActivity.this).postDelayed(() -> fadeInWebView(),
                        Math.min(getWebView(EPub3ReaderActivity.this).getLastTotalDrawTime(), 100));
            }
        });
    }

    public int getSearchHit(String searchString, String spineId, int hit) {
        return 0;
    }

    public double getSpineProgress(String spineId) {
        return findSpineIndex(spineId);
    }

    @Override
    public String getCurrentProductId() {
        if (product != null) {
            return product.getEan();
        }
        return null;
    }

    @Override
    public DebugFlags.BookType getBookType() {
        return bookType;
    }

    @Override
    public void onCancel() {
    }

    // The open error dialog's OK closes the reader; its feedback button reports the error.
    public void onDismiss() {
        finish();
    }

    public void onFinished() {
        onReportBug();
    }

    public void onRetry() {
        recreate();
    }

    public int getSpineCount() {
        return spineItems != null ? spineItems.size() : 0;
    }

    public boolean interceptRequest(String request, String method, int[] statusCode, int[] bytes) {
        return false;
    }

    public WebView getReaderWebView() {
        return webView;
    }

    /**
     * Sets isLoading, then deletes the product and finishes through onResult.
     */
    public void onReaderClosing() {
        isLoading = true;
        onResult(true);
    }

    /**
     * A reader launched from a widget closes through ReaderUtils instead of the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        Log.d("EPub3ReaderActivity", String.format("onBackPressed"));
        if (launchFromWidget) {
            ReaderUtils.closeReader(this);
        }
        else {
            super.onBackPressed();
        }
    }

    public boolean isLinkAllowed(String url) {
        return true;
    }

    public void onPageAnnounced(int pageIndex) {
    }

    public int getAnnotationCount(String category, String dataType, int type) {
        return 0;
    }

    /**
     * On an orientation change dualPage is recomputed before onOrientationChanged runs; lastIndex
     * keeps the orientation seen last for the next comparison. The display rotation goes into the
     * analytics record.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (lastIndex != configuration.orientation) {
            dualPage = isSpreadAllowed(epubPackage != null ? epubPackage.getRenditionSpread() : "none", paginationMode);
        }
        lastIndex = configuration.orientation;
        onOrientationChanged(configuration.orientation);
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
    }

    @Override
    final public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cutout height can be read only once the window is attached.
        ReaderCommonUIUtils.updateCutoutHeight(getWindow());
    }

    private boolean fontsLoaded = false;

    private TextView statusTextView;

    private MenuItem soundMenuItem;

    private boolean hasMediaOverlay = false;

    private boolean fontsReloading;

    private boolean layoutPending;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fonts are loaded before the superclass sets up the activity.
        FontLoader.load(this);
        super.onCreate(savedInstanceState);
        // The screen sizes that its page turn effects lay their pages out by.
        com.bn.nook.reader.lib.util.ReaderCommonUIUtils.initReaderCommonUIConstants(this);
        // Marks the book state as syncing; onDestroy clears it.
        BookState.getInstance().setSyncing(true);

        // Each multi-window change marks the record views ready and re-reads the thumbnail page's
        // viewport. A mode change also shows the controls and re-runs orientation handling, at
        // once when leaving multi-window and after a resource-defined delay when entering; size
        // and zone changes always use the delay.
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

            @Override
            public void onModeChanged(boolean isMultiWindow) {
                Log.d(TAG, "StateChangeListener: onModeChanged: " + isMultiWindow);
                setRecordingEnabled(EPub3ReaderActivity.this,true);
                EPub3ReaderActivity.refreshViewportState(EPub3ReaderActivity.this);
                setUiHidden(false);

                if (isMultiWindow) {
                    scheduleOrientationChange(getResources().getConfiguration().orientation, getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
                } else {
                    onOrientationChanged(getResources().getConfiguration().orientation);
                }
                
                CommonLaunchUtils.reportOrientation(EPub3ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo().width(), getRectInfo().height());
            }

            @Override 
            public void onSizeChanged(Rect rect) {
                Log.d(TAG, "StateChangeListener: onSizeChanged: " + rect);
                setRecordingEnabled(EPub3ReaderActivity.this, true);
                refreshViewportState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.this.scheduleOrientationChange(EPub3ReaderActivity.this.getResources().getConfiguration().orientation, EPub3ReaderActivity.this.getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
                CommonLaunchUtils.reportOrientation(EPub3ReaderActivity.this, getResources().getConfiguration().orientation, getRectInfo().width(), getRectInfo().height());
            }


            @Override 
            public void onZoneChanged(int floatWindowMode) {
                Log.d(TAG, "StateChangeListener: onZoneChanged: " + floatWindowMode);
                setRecordingEnabled(EPub3ReaderActivity.this, true);
                refreshViewportState(EPub3ReaderActivity.this);
                EPub3ReaderActivity.this.scheduleOrientationChange(EPub3ReaderActivity.this.getResources().getConfiguration().orientation, EPub3ReaderActivity.this.getResources().getInteger(DimensionIds.s_multi_window_change_size_delay));
            }
        });

        // Screen metrics are stored before the layout is set, so the size helpers used below can
        // read them.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        saveViewport(dm.widthPixels, dm.heightPixels);

        setContentView(R.layout.epub3_activity_view);
        
        ReaderActivityHolder.setReaderActivity(this);
        
        this.uiHandler = new Handler();

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // Without extras nothing is set up and the reader finishes with a toast.
        if (bundle != null) {
            
            // The product arrives as marshalled bytes under marshalledParcelableProduct;
            // onOptionsItemSelected passes it on to the settings screen in the same form.
            this.product = (Product) NookApplication.getNookCoreContext(EPub3ReaderActivity.this).getProductFactory().fromBytes(intent.getExtras().getByteArray("marshalledParcelableProduct"));
            this.licenseManager = new ErrorReporter(this, this.product);

            if (this.product.isInLocker()) {
                this.bookType = DebugFlags.BookType.LOCKER_BOOK;
            } else if (this.product.isSideloaded()) {
                this.bookType = DebugFlags.BookType.SIDELOADED_BOOK;
            } else if (this.product.isDeferredSample()) {
                this.bookType = DebugFlags.BookType.DEFERRED_BOOK;
            } else if (this.product.isInStore()) {
                this.bookType = DebugFlags.BookType.INSTORE_BOOK;
            }

            String fileName = this.product.getFilePath();

            // On devices without EPUB3 support the SDK is not touched: container and package stay
            // null, and a dialog finishes the activity when it is dismissed.
            if (DeviceUtils.supportEPub3(EPub3ReaderActivity.this)) {
                // The handler must be in place before opening, so severe errors during the hash
                // attempts reach licenseManager.
                EPub3.setSdkErrorHandler(sdkErrorHandler);

                this.container = unlockContainer(fileName);
                if (this.container != null && this.container.getDefaultPackage() != null) {
                    this.epubPackage = this.container.getDefaultPackage();
                    this.spineItems = this.epubPackage.getSpineItems();
                    // The container is kept in ContainerHolder under its native pointer until
                    // onDestroy removes it.
                    ContainerHolder.getInstance().put(this.container.getNativePtr(), this.container);
                    // The root URL for content is the HTTPS server started below; the second,
                    // plain-HTTP root on port 8081 is set only when DEBUG is true.
                    this.epubPackage.setRootUrls("https://" + "127.0.0.1" + ":" + 8080 + "/", DEBUG ? "http://" + "127.0.0.1" + ":" + (8080 + 1) + "/" : null);
                } else {
                    Log.e(TAG, "onCreate: No default package!");
                }
            } else {
                new DialogBuilder.Builder(this)
                        .setTitle(getString(R.string.dialog_error_unsupported_title))
                        .setMessage(getString(R.string.dialog_error_unsupported_message))
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(di -> onDismissFinish(di))
                        .setCancelable(false).create().show();
            }

            this.launchFromWidget = intent.getBooleanExtra("launch_from_widget", false);
            Log.d(TAG, "mLaunchFromWidget = " + this.launchFromWidget);

            if (bundle.containsKey("currentRead_keyPressed"))
                this.currentRead = intent.getExtras().getBoolean("currentRead_keyPressed", false);
            // cachedKey takes the previous screen from the intent, else the current screen known
            // to analytics, and is copied to previousScreen for the report.
            if (bundle.containsKey("prevScreen"))
                this.cachedKey = intent.getExtras().getString("prevScreen");
            else if (AnalyticsManager.sCurrentScreen != null)
                this.cachedKey = AnalyticsManager.sCurrentScreen;
            this.previousScreen = this.cachedKey;

            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();

            String orientation = "";
            if (this.epubPackage != null)
                orientation = this.epubPackage.getRenditionOrientation();

            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            ReaderUtils.tagToolbarTitle(this, R.id.toolbar);

            this.displayInfo = ProfileHelper.getAccountState(getContentResolver());

            this.systemUiController.setDisplayId(this.displayInfo.getId());

            // In multi-window mode the system UI is left as it is. Otherwise the reader UI starts
            // hidden, as the book's layout is not known yet; it is shown once it is, below.
            if (!DeviceUtils.isInMultiWindow(this))
                setUiHidden(true);

            setTitle("");
            initDisplayState();
            this.displaySize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());
            // The viewport is the content area until the page reports its own.
            this.viewportSize = new Point(this.displaySize);
            hasNightMode = ActivityHelper.isNightMode(this);
            // The profile's two-page setting decides the starting pagination mode.
            paginationMode = getLayoutMode();

            if (this.epubPackage != null) {
                // Three book properties are fixed here: isPageSpread from the spread value under
                // AUTO, fixedLayout from it under the profile's mode, and right-to-left from the
                // page progression direction.
                isPageSpread = shouldSpreadPage(this.epubPackage.getRenditionSpread());
                fixedLayout = isSpreadAllowed(this.epubPackage.getRenditionSpread(), paginationMode);
                isRtl = "rtl".equals(this.epubPackage.getPageProgressionDirection());

                // Check if Media Overlay is available.
                try {
                    // A media overlay counts as present when the package JSON lists at least one
                    // SMIL model; a missing key throws JSONException and leaves the flag false.
                    JSONObject jsonPackage = this.epubPackage.toJSON();
                    JSONObject jsonMediaOverlay = jsonPackage.getJSONObject("media_overlay");
                    JSONArray smilModels = jsonMediaOverlay.getJSONArray("smil_models");
                    hasMediaOverlay = smilModels.length() > 0;
                } catch (JSONException e) {
                    Log.e(TAG, "parse JSON failed: " + e);
                }
            }

            Log.d(TAG, "onCreate: rendition:orientation = " + orientation);
            // The book's rendition:orientation locks the screen to sensor portrait or sensor
            // landscape; any other value, or an empty one, leaves it free.
            if (!TextUtils.isEmpty(orientation)) {
                if (orientation.toLowerCase().equals("portrait")) {
                    ActivityHelper.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (orientation.toLowerCase().equals("landscape")) {
                    ActivityHelper.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            contentContainer = findViewById(R.id.root_view);
            contentLayout = findViewById(R.id.content);
            fullscreenContainer = findViewById(R.id.hidden_thumbnail_layout);

            bookmarkImage = findViewById(R.id.cnp_bookmark_img);
            (bookmarkRegion = findViewById(R.id.bookmark_region)).setOnClickListener(view -> {
                onPrimaryButtonClick(view);
            });
            (headerView = findViewById(R.id.progress_indicator)).setOnTouchListener((view, event) -> {
                return consumeTouch(view, event);
            });

            // First auto-hide of the controls, 30 seconds after creation.
            uiHandler.postDelayed(autoHideRunnable, 30000);

            // Size changes of the content layout go to handleConfigurationChange. isSizeTracked
            // answers true while the action bar shows or the book has bookmarks.
            contentContainer.addOnLayoutChangeListener(new SystemUiController.LayoutWatcher(contentLayout) {
                @Override
                public boolean isSizeTracked() {
                    ActionBar actionBar = EPub3ReaderActivity.this.getSupportActionBar();
                    return (actionBar != null && actionBar.isShowing())
                            || !EPub3ReaderActivity.this.getProgressTracker().getBookmarks().isEmpty();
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
            if (webView == null) {
                return;
            }

            // Create a PageTurnEffect instance according to screen size and
            // gesture setting.
            this.isTablet = DeviceHelper.isTablet(this);
            // The curl effect is used when the curl navigation mode is set or on a tablet; other
            // devices slide.
            if (DeviceHelper.getNavigationMode(EPub3ReaderActivity.this, DebugFlags.ReaderType.READER_TYPE_RMSDK_BOOK) == DebugFlags.NavigationMode.NAVIGATION_CURL_MODE) {
                this.pageTurnEffect = new CurlEffect(this);
            } else {
                if (isTablet) {
                    this.pageTurnEffect = new CurlEffect(this);
                } else {
                    this.pageTurnEffect = new SlideTurnEffect(this);
                }
            }

            contentLayout.addView(pageTurnEffect.getView(),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            pageTurnEffect.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Any page change postpones the thumbnail walk by removing its queued 1001
                    // message; onPaginationChanged queues it again.
                    if (getAuxWebView(EPub3ReaderActivity.this) != null ) {
                        Log.d(TAG, "onPageSelected: Suspend thumbnail generation...");
                        getUiHandler2(EPub3ReaderActivity.this).removeMessages(1001);
                    }
                    // The item past the last page is not a page: the pager springs back one item.
                    // The end-of-book details open only when canTurnBack is false, that is when
                    // the recorded page index is 0 or less.
                    if (isCurrentReadPage(position)) {
                        getTurnEffect(EPub3ReaderActivity.this).setCurrentItem(position - 1, true);
                        if (!canTurnBack(EPub3ReaderActivity.this)) {
                            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                            analyticsManager.contentConsumedData.incrementInfoCount();
                            com.bn.nook.util.LaunchUtils.showEobDetails(EPub3ReaderActivity.this, getCurrentProductId(), (ParcelableProduct) ProductHelper.toParcelable(getProduct(EPub3ReaderActivity.this)));
                        }
                    } else {
                        // For an ordinary page, a turn in progress is finished on the reader
                        // unless navigation is pending or the activity is paused.
                        if (isPageNavigating(EPub3ReaderActivity.this) && !isPendingScrollReset(EPub3ReaderActivity.this)
                                && !isPaused()) {
                            getReaderController(EPub3ReaderActivity.this).finishTurn();
                        }

                        setPageTurning(EPub3ReaderActivity.this,false);
                        // When the item differs from the page index recorded by syncPageState, the
                        // turn effect starts loading web content.
                        if (getCurrentPageIndex(EPub3ReaderActivity.this) != position)
                            getTurnEffect(EPub3ReaderActivity.this).loadWebContentStart(getWebView(EPub3ReaderActivity.this));
                        // While recording with auto turn, the Readium reader is kept in step: a
                        // jump of more than one item opens the target spine item, a single step
                        // calls turnForward or turnBackward with the choice flipped between
                        // left-to-right and right-to-left books, and no move refreshes the reader
                        // unless read-aloud is playing.
                        if (isRecordingActive(EPub3ReaderActivity.this) && isAutoTurnEnabled(EPub3ReaderActivity.this)) {
                            refreshViewportState(EPub3ReaderActivity.this);
                            if (Math.abs(position - getCurrentPageIndex(EPub3ReaderActivity.this)) > 1) {
                                SpineItem spineItem = getSpineItems(EPub3ReaderActivity.this)
                                        .get(getSpineIndexForPage(position));
                                getReaderController(EPub3ReaderActivity.this).loadSpineItem(spineItem.getIdRef(), 0);
                            } else if (getCurrentPageIndex(EPub3ReaderActivity.this) < position) {
                                if (isRtlPageTurn()) {
                                    getReaderController(EPub3ReaderActivity.this).turnForward();
                                } else {
                                    getReaderController(EPub3ReaderActivity.this).turnBackward();
                                }
                            } else if (getCurrentPageIndex(EPub3ReaderActivity.this) > position) {
                                if (isRtlPageTurn()) {
                                    getReaderController(EPub3ReaderActivity.this).turnBackward();
                                } else {
                                    getReaderController(EPub3ReaderActivity.this).turnForward();
                                }
                            } else if (!isReadAloudEnabled(EPub3ReaderActivity.this)) {
                                relayoutPages(EPub3ReaderActivity.this);
                            }
                        }

                        // Stores the item and selects its spine index in the footer.
                        setLastSeekPage(EPub3ReaderActivity.this,position);
                        getFooterView(EPub3ReaderActivity.this).setSelection(getSpineIndexForPage(position));
                    }
                }
            });

            pageTurnEffect.setPagerInterface(getFragmentManager(), this);
            // Item count is the last spine index mapped to an item, plus one: 11 spine items give
            // 11 items as single pages or 6 in two-page mode.
            pageTurnEffect.updateCount(1 + (this.spineItems != null ? getPageNumber(this.spineItems.size() - 1) : 0));

            if (!this.licenseManager.hasErrors()) {
                // The server starts only when no error has been recorded; it serves the package
                // and passes each HTML document through htmlPreProcessor.
                this.epubServer = new EpubServer("127.0.0.1", 8080, this.epubPackage, !AppConfig.DEBUG, htmlPreProcessor);
                Log.d(TAG, "Start epub3 server");
                try {
                    // Start secure server using self signed certificate.
                    Pair<KeyPair, Certificate> pair = NookAsyncSSLSocketWrapper.selfSignCertificate(this, "epub3");
                    // The certificate is kept so onReceivedSslError can recognise exactly this
                    // one.
                    this.certificate = pair.second;
                    this.epubServer.startSecureServer(pair.first.getPrivate(), this.certificate);

                    if (DEBUG) {
                        this.secondaryServer = new EpubServer("127.0.0.1", 8080 + 1, this.epubPackage, !AppConfig.DEBUG, htmlPreProcessor);
                        this.secondaryServer.startServer();
                    }

                    // fontsLoaded records that the server started; onDestroy stops the servers
                    // only then.
                    this.fontsLoaded = true;
                } catch (Exception e) {
                    // A start failure becomes an error with code -1, so the reader page is not
                    // loaded and the error dialog shows instead.
                    this.licenseManager.addCodedError("com.bn.ePub3Reader.ErrorDomain #", -1, e.toString());
                    resetServerState();
                    Log.e(TAG, "Start epub3 server error: " + Log.getStackTraceString(e));
                }
            }

            // The Readium reader page loads from the bundled assets; its scripts call back through
            // LauncherUI.
            if (!this.licenseManager.hasErrors())
                this.webView.loadUrl(DeviceUtils.supportEPub3(this) ?
                                "file:///android_asset/readium-shared-js/shared_resources/html/reader.html" : "about:blank" );
            else
                // A book that the SDK could not open shows the reader's error, whose OK closes it.
                showEpubErrorDialog();

            // The viewer settings that the reading system opens the book with: the spread mode.
            pageController = new SpreadState(getLayoutMode(), null, null, null);
            readerController = new ChapterSelectionListener(url -> loadUrlIfReady(url));

            this.backPressed = DeviceHelper.getOrientation(this, getProfileId()) == 1;

            footerView = findViewById(R.id.footer);
            // Shown by the book's layout: while full screen is locked (a spread book) the page stays
            // alone. In multi-window mode, where nothing hid it, this changes nothing.
            setUiHidden(false);
            recordStartButton = (TextView) findViewById(R.id.record_start);
            playRecordingButton = (TextView) findViewById(R.id.record_play);
            // The contents view is inflated once here; showTableOfContents wraps it in a new popup
            // each time.
            tableOfContentView = (TableOfContentView) getLayoutInflater().inflate(R.layout.epub3_table_of_content, null);
            tableOfContentView.initialize(this);
            tableOfContentView.setOnCloseButtonClickListener(() -> dismissTocPopup());

            pageTurnEffect.setRightToLeft(isRtl);

            // Only an opened package gets the loaders and annotations. SpineLoadTask in turn
            // starts the contents, bookmark and reading point tasks.
            if (this.epubPackage != null) {
                loadTask = new SpineLoadTask(this, fileName);
                loadTask.execute();

                getProgressTracker().setBookEan(getCurrentProductId());
                getProgressTracker().loadAnnotations();
            }

            applyDisplayCutout();
            // lastIndex starts as the current orientation, for onConfigurationChanged to compare
            // with.
            this.lastIndex = getResources().getConfiguration().orientation;

            ProfileStats.initStats();
            ProfileStats.startStats(this, true);
            // The reading point and reader broadcasts reach the open book; onDestroy unregisters them.
            registerReceivers();

        } else {
            SafeToast.createFromText(this, "No Extras from caller. Finish reader!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The sound item shows only for pre-paginated books, and manage-audio only when
     * canStartRecording holds. The brightness item is hidden where DeviceUtils.onChromebook is
     * true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.epub3_activity_menu, menu);

        soundMenuItem = menu.findItem(R.id.action_sound);
        if (this.epubPackage != null) {
            soundMenuItem.setVisible(this.epubPackage.getRenditionLayout().equals("pre-paginated"));
        }

        manageAudioMenuItem = menu.findItem(R.id.action_manage_audio);
        manageAudioMenuItem.setVisible(canStartRecording());

        if (DeviceUtils.onChromebook(getApplicationContext())) {
            menu.findItem(R.id.action_adjust_brightness).setVisible(false);
        }

        return true;
    }

    /**
     * Reports analytics first, then cancels all UI handler work and background tasks, unregisters
     * receivers and stops the mini product page service for samples. The servers are stopped on a
     * background thread, both web views are destroyed, the container is closed and the SDK error
     * handler is detached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        AnalyticsManager.reportContentConsumed(createContentConsumedReport());
        AnalyticsManager.clearContentConsumed();

        ReaderActivityHolder.clearReaderActivity(this);

        getProgressTracker().releaseAnnotations();

        // Every runnable and message on uiHandler is dropped, including the auto-hide and any
        // queued narration step.
        cancelPendingWork();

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

        // Both receivers are created when the fields are initialized and, once registered, are
        // unregistered here.
        if (receiversRegistered && EPub3ReaderActivity.this.lrpReceiver != null) {
            EPub3ReaderActivity.this.unregisterReceiver(EPub3ReaderActivity.this.lrpReceiver);
        }

        if (receiversRegistered && EPub3ReaderActivity.this.readerReceiver != null) {
            EPub3ReaderActivity.this.unregisterReceiver(EPub3ReaderActivity.this.readerReceiver);
        }

        // Samples use the mini product page service, which is stopped together with the reader.
        if (product != null && product.isSample()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(),
                    "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
            stopService(intent);
        }

        if (this.tipsHelper != null)
            this.tipsHelper.clean();
        if (fontsLoaded && EPub3ReaderActivity.this.epubServer != null) {
            Log.d(TAG, "Stop epub3 server");
            new Thread(() -> stopServers()).start();
        }

        releaseWebViews();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearCache(true);
            webView.clearHistory();
            webView.setTag(null);
            webView.destroy();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
        }
        System.gc();

        // The container is removed from the holder before it is closed.
        if (container != null) {
            ContainerHolder.getInstance().remove(container.getNativePtr());
            EPub3.closeBook(container);
        }

        EPub3.setSdkErrorHandler(null);

        if (audioPlayer != null)
            audioPlayer.release();

        BookState.getInstance().setSyncing(false);

        ProfileStats.stopStats(this, true);
    }

    /**
     * SpineLoadTask queues this what-value on uiHandler 5 seconds after finding missing
     * thumbnails.
     */
    private static final int MSG_THUMBNAIL_CHECK = 1001;

    /**
     * Settings in force in the reader. updateSettings replaces them only on a change;
     * startNarration and startPublisherNarration build their changes on a copy.
     */
    private ReadingSettings readingSettings;

    private Button actionButton;

    private List chapterList;

    private AudioRecords.RecordingEntry currentRecording;

    /**
     * restoreReaderState moves the pager to this item on resume when it is above 0.
     */
    private int savedPageIndex;

    private ReadingSettings pendingSettings;

    /**
     * Delayed narration step posted on uiHandler; stopCurrentNarration removes it.
     */
    private Runnable pendingNarration;

    private LastReadingPointManager lrpManager;

    private int spineIndex;

    /**
     * While true, startUserNarration plays the two pages of a spread in sequence.
     */
    private boolean twoPageSpread = false;

    private ReadingSettings.Mode settingsMode = ReadingSettings.Mode.AUTO;

    private boolean slideTransition = true;

    private boolean pageTurning = false;

    private boolean skipSystemUiReset = false;

    private boolean restored = false;

    private boolean audioInitialized = false;

    private boolean autoNarration = false;

    private boolean narrationPending = true;

    private boolean narrationIdle = true;

    private boolean settingsChanging = false;

    private boolean publisherNarration = false;

    private boolean keepSystemUi = false;

    private Runnable delayedRunnable;

    /**
     * Whether volume keys turn pages, read from the reader settings in onResume.
     */
    private boolean inTransition;

    /**
     * Volume keys turn pages when enabled: up goes back and down goes forward, each counted in
     * analytics. They are consumed without effect while the header overlay shows, and fall through
     * to normal volume handling while pendingClose is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (inTransition) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (isOverlayVisible()) {
                        return true;
                    }
                    if (!pendingClose) {
                        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = "Yes";
                        goToPreviousPage();
                        scheduleUiUpdate();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (isOverlayVisible()) {
                        return true;
                    }
                    if (!pendingClose) {
                        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = "Yes";
                        goToNextPage();
                        scheduleSoundUpdate();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
    }

    /**
     * Converts the new window size from dp to pixels, so 400 dp at 420 dpi becomes 400 × 2.625 =
     * 1050 pixels, and runs the normal size-change handling.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        float dpr = getResources().getDisplayMetrics().densityDpi / 160.0f;
        handleConfigurationChange(Math.round(newConfig.screenWidthDp * dpr), Math.round(newConfig.screenHeightDp * dpr));
    }

    /**
     * Most actions return true; view details, settings and share fall through and return false.
     * The brightness item opens the loading dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_bookmark) {
            readerController.toggleBookmark();
            return true;
        } else if (itemId == R.id.action_toc) {
            showTableOfContents();
            return true;
        } else if (itemId == R.id.action_jump_to_page) {
            showGotoPage();
            return true;
        } else if (itemId == R.id.action_sound) {
            showSoundView();
            return true;
        } else if (itemId == R.id.action_manage_audio) {
            showSettingsDialog();
            return true;
        } else if (itemId == R.id.action_adjust_brightness) {
            showLoadingDialog();
            return true;
        } else if (itemId == R.id.action_view_details) {
            AnalyticsManager.getInstance().contentConsumedData.incrementInfoCount();
            AnalyticsManager.getInstance().pdpData.mShopSection = "EB";
            LaunchUtils.showProductDetails(this, getCurrentProductId(), null);
        } else if (itemId == R.id.action_settings) {
            ParcelableProduct parcelableProd = ParcelableProduct.copyOf(product);
            Bundle bundle = new Bundle();
            bundle.putByteArray("marshalledParcelableProduct", parcelableProd.toBytes());
            Intent readerSettingsForBookIntent = new Intent("com.bn.nook.reader.intent.action.readersettings");
            readerSettingsForBookIntent.putExtras(bundle);
            readerSettingsForBookIntent.putExtra("need_launch_reader", true);
            startActivity(readerSettingsForBookIntent);
        } else if (itemId == R.id.action_share) {
            CommonLaunchUtils.shareQuote(this, product, AnalyticsUtils.ShareScreenType.READER);
        }
        return false;
    }

    /**
     * Marks dirty, saves the position unless the book is still opening, triggers a sync and closes
     * transient panels. With pendingClose set, user narration is paused when autoPlay holds, or
     * the reader's playback is toggled while isLoading. Two reports are built: one is sent and one
     * saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dirty = true;
        if (!isOpening) {
            Integer currentPage = getCurrentPageIndex(this);
            if (currentPage != null) {
                // Saves the page index seen by the last syncPageState call under bookId.
                getBookModel().savePosition(bookId, currentPage, false, false);
            }
        }
        SyncUtils.triggerSync();
        hideOverlays();
        if (pendingClose) {
            if (autoPlay) {
                if (readAloudController != null) {
                    readAloudController.pausePlaying();
                }
            } else if (isLoading) {
                readerController.togglePlayback();
            }
        }

        AnalyticsManager.reportContentConsumed(createContentConsumedReport());
        AnalyticsManager.saveContentConsumed(createContentConsumedReport());
        ReaderCommonUIUtils.clearScreenOffListener();

        pageTurnEffect.onPause();
    }

    /**
     * Runs after invalidateOptionsMenu: the bookmark title follows whether the page is bookmarked,
     * the sound icon follows pendingClose, and manage-audio is checked again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.action_bookmark);
        if (isBookOpenForProfile()) {
            m.setTitle(R.string.cnp_remove_bookmark);
        } else {
            m.setTitle(R.string.cnp_add_bookmark);
        }

        if (pendingClose) {
            soundMenuItem.setIcon(R.drawable.bn_ic_volume_start);
        } else {
            soundMenuItem.setIcon(R.drawable.bn_ic_volume_stop);
        }

        manageAudioMenuItem.setVisible(canStartRecording());

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is examined. When granted, folder access or all-files access is
     * requested if still missing, depending on ActivityHelper's access mode. When denied and no
     * rationale is to be shown, which happens once the user chose not to be asked again, a dialog
     * points to the app settings.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ActivityHelper.isFolderAccessMode()) {
                if (!ConfigFlags.hasNookFolderUri(this)) {
                    ActivityHelper.requestFolderAccess(this, true, "launch_recording");
                }
            } else {
                if (!Environment.isExternalStorageManager()) {
                    ActivityHelper.requestAllFilesAccess(this, null, "launch_recording");
                }
            }
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                CustomDialogFragment.showFunctionDialog(getSupportFragmentManager(), toString(),
                        dialog -> showStoragePermissionDialog(dialog));
            }
        }
    }

    /**
     * Resets the analytics session, re-reads the viewport and the volume-key setting, makes sure a
     * read-aloud controller exists and hides the system bars unless told not to. With pendingClose
     * set, user narration resumes, or when not loading the reader's playback is toggled. Layout,
     * spread mode and preferences are then applied again before the pager moves to any saved item.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setBackgroundColor(getColor(android.R.color.black));
        ReadingStatus.update(ReadingStatus.Status.CURRENTLY_READING);
        dirty = false;
        ReaderCommonUIUtils.keepScreenOn(getWindow());
        viewportSize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());

        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.EPUB3_READER);
        AnalyticsManager.getInstance().tagActiveComponent("READER");

        AnalyticsManager.getInstance().contentConsumedData.clear();
        AnalyticsManager.getInstance().contentConsumedData.setStartTime();
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        AnalyticsManager.getInstance().contentConsumedData.mZoomViewAvailable = true;
        AnalyticsManager.getInstance().contentConsumedData.mAlwaysStatusBar = DeviceHelper.isStatusBarAlwaysShown(this, displayInfo.profileId);
        AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = slideTransition ? "Slide" : "None";

        // The volume-key setting is read on every resume, so a change made in the settings screen
        // applies on return.
        inTransition = com.bn.nook.reader.lib.model.ReaderSettings.isVolumeBtnEnabled(this);
        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = inTransition ? "No" : "Disabled";

        if (readAloudController == null) {
            readAloudController = new RecordController(this, commonReader);
        }
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByPublisher = hasPublisherNarration() ? "No" : null;
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByUser = readAloudController.hasUserAudioRecords() ? "No" : null;

        // skipSystemUiReset works once: it is cleared right after this check.
        if (!keepSystemUi && !skipSystemUiReset && !DeviceUtils.isInMultiWindow(this)) {
            setSystemUiVisible(false);
        }
        skipSystemUiReset = false;
        // When a refresh is flagged and the action bar shows, the mini product page is offered
        // again.
        if (shouldRefreshPage()) {
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
                showMiniPdp();
            }
            pendingNavigation = false;
        }
        if (pendingClose) {
            if (autoPlay) {
                readAloudController.resumePlaying();
            } else if (!isLoading) {
                readerController.togglePlayback();
            }
        }

        TipsController tips = this.tipsHelper;
        if (tips != null && !tips.isDone()) {
            getBookModel().kickOffLrp();
        }

        refreshLayout();
        updateRenditionMode();
        refreshThemeFlag();
        loadSideloadPreference();

        restoreReaderState();
        pageTurnEffect.onResume();
        ReaderUtils.verifyIngestionHashes(this, product);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The web view's work follows the activity's visible lifetime: resumed in onStart, paused
        // in onStop.
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory");
    }

    /**
     * Acts only while the action bar is hidden: losing focus closes the panels and sets
     * pendingNavigation, and regaining it with a refresh flagged offers the mini product page.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged: " + hasFocus);
        if (getSupportActionBar() != null && !getSupportActionBar().isShowing()) {
            if (!hasFocus) {
                hideOverlays();
                pendingNavigation = true;
            } else if (shouldRefreshPage()) {
                showMiniPdp();
                pendingNavigation = false;
            }
        }
    }

    public void onNarrationStateChanged(boolean active) {
        runOnUiThread(() -> updateNarrationState(active));
    }

    public void onContentReady() {}

    public void resetPlayback() {
        readerController.resetPlayback();
    }

    @Override
    public List<SpineItem> getSpineItems() {
        return spineItems;
    }

    // The turn effects see the reader through EPub3PagerInterface, the footer scrubber through
    // PageNavigationCallback: both name members that the reader has under other names.
    @Override
    public List<SpineItem> getSpines() {
        return getSpineItems();
    }

    @Override
    public boolean isRightToLeftBook() {
        return isRightToLeft();
    }

    // A pager item is a spread when two pages are shown side by side.
    @Override
    public int getPageIndexToItemIndex(int pageIndex) {
        return mapPageIndex(pageIndex);
    }

    @Override
    public int getItemIndexToPageIndex(int itemIndex) {
        return unmapPageIndex(itemIndex);
    }

    @Override
    public int getPageGroup(int pageIndex) {
        return mapPageIndex(pageIndex);
    }

    @Override
    public boolean needShowTwoPage() {
        return isDualPage();
    }

    @Override
    public boolean isPageSpread() {
        return hasPageSpread();
    }

    @Override
    public boolean isEndOfBook(int pageIndex) {
        return isLastPage(pageIndex);
    }

    /** The saved thumbnail of a page, one a spine item in the chapter list; null past its end. */
    @Override
    public String getThumbnailPath(int pageIndex) {
        if (chapterList == null || pageIndex < 0 || pageIndex >= chapterList.size()) {
            return null;
        }
        return ((ImageFileName) chapterList.get(pageIndex)).getFileName();
    }

    @Override
    public boolean isDisplayThumbnail() {
        return thumbnailsReady;
    }

    @Override
    public void showSpinner(boolean show) {
        if (show) {
            showLoadingDialog();
        } else if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    @Override
    public boolean canScrub() {
        return isBookOpen();
    }

    // The reader saves a thumbnail of each page for the scrubber's strip.
    @Override
    public boolean isThumbnailScrubberEnabled() {
        return true;
    }

    public void postNarrationRefresh() {
        runOnUiThread(() -> refreshNarrationControls());
    }

    /**
     * Showing always works; hiding is skipped while fixed layout locks the system UI.
     */
    public void setSystemUiVisible(boolean visible) {
        if (visible) {
            systemUiController.show();
        } else if (!isSystemUiLocked()) {
            systemUiController.hide();
        }
    }

    public void onPageTurnFinished(int page) {
        pageTurning = false;
    }

    /**
     * Reached directly and, with true, at the start of startUserNarration. Both methods are
     * synchronized on this activity, and the nested call re-enters the same lock.
     */
    public synchronized void startNarration(boolean userRecording) {
        if (!audioInitialized) {
            initNarration();
        }
        if (!userRecording) {
            AnalyticsManager.getInstance().contentConsumedData.mNarratedByPublisher = autoNarration ? "Auto" : "Yes";
        }
        // Works on a copy, so readingSettings stays unchanged until updateSettings runs. Equal
        // settings skip the reload and just continue playback.
        ReadingSettings settings = new ReadingSettings(readingSettings);
        settings.setUserNarration(userRecording);
        settings.setPublisherNarration(!userRecording);
        settingsChanging = true;
        ReadingSettings current = readingSettings;
        if (current != null && current.equals(settings)) {
            // Nothing to change, just continue with the current settings
            settingsChanging = false;
            narrationPending = false;
            readerController.continuePlayback();
        } else {
            // A real change stops the current narration and its pending step before the new
            // settings go to the reader.
            stopCurrentNarration();
            updateSettings(settings);
        }
    }

    public boolean hasPublisherNarration() {
        return publisherNarration;
    }

    public PageNavigator.FormatType getFormatType() {
        return PageNavigator.FormatType.EPUB3;
    }

    /**
     * Unlike startNarration, this does not stop the current narration before applying the change.
     */
    public void startPublisherNarration() {
        ReadingSettings settings = new ReadingSettings(readingSettings);
        settings.setUserNarration(false);
        settings.setPublisherNarration(true);
        settingsChanging = true;
        // A false result from updateSettings is treated like "nothing changed": flags are reset and
        // playback continues.
        if (!updateSettings(settings)) {
            settingsChanging = false;
            narrationPending = false;
            readerController.continuePlayback();
        }
    }

    /**
     * Plays this profile's recording for the current page. With two pages shown, after page 1,
     * both pages with audio play in order and the pager moves on once the left one finishes. Only
     * the left page plays and then advances; only the right waits five seconds and starts again;
     * neither marks narration idle. On a single page the audio plays, or without audio the reader
     * continues after five seconds.
     */
    public synchronized void startUserNarration(AudioRecords.RecordingEntry recording) {
        Integer currentPage = getCurrentPageNumber();
        if (currentPage == null) {
            return;
        }
        if (!audioInitialized) {
            initNarration();
        }
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByUser = autoNarration ? "Auto" : "Yes";
        currentRecording = recording;
        autoPlay = true;
        // The settings switch to user narration before playback, which their switch would stop.
        startNarration(true);
        // Page 1 stands alone in a spread, so it is handled as a single page.
        if (twoPageSpread && currentPage.intValue() != 1) {
            // Two pages are shown: play the left page's audio, then the right page's
            if (recording.containsAudioFile(currentPage) && recording.containsAudioFile(currentPage.intValue() + 1)) {
                narrationIdle = false;
                readAloudController.startPlaying(recording, false, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        EPub3ReaderActivity.getReadAloudController(EPub3ReaderActivity.this)
                                .startPlaying(recording, true, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                EPub3ReaderActivity.setNarrationIdle(EPub3ReaderActivity.this, true);
                                EPub3ReaderActivity.setNarrationPending(EPub3ReaderActivity.this, false);
                            }
                        });
                        EPub3ReaderActivity.onNarrationAdvanced(EPub3ReaderActivity.this);
                    }
                });
                onNarrationStarted();
            } else if (recording.containsAudioFile(currentPage) && !recording.containsAudioFile(currentPage.intValue() + 1)) {
                narrationIdle = false;
                readAloudController.startPlaying(recording, false, player -> onPageNarrationComplete(player));
                onNarrationStarted();
            } else if (!recording.containsAudioFile(currentPage) && recording.containsAudioFile(currentPage.intValue() + 1)) {
                pendingNarration = () -> startDelayedNarration(recording);
                uiHandler.postDelayed(pendingNarration, 5000L);
            } else {
                // Neither page has audio, so narration is marked idle and not pending.
                narrationPending = false;
                narrationIdle = true;
            }
        } else if (recording.containsAudioFile(currentPage)) {
            narrationIdle = false;
            readAloudController.startPlaying(recording, false, player -> onNarrationComplete(player));
            onNarrationStarted();
        } else {
            narrationIdle = false;
            pendingNarration = () -> onNarrationDelayElapsed();
            uiHandler.postDelayed(pendingNarration, 5000L);
        }
    }

    @Override
    public ProfileHelper.AccountState getViewConfig() {
        return displayInfo;
    }

    public void onTipsDismissed() {}

    public void onCloseRequested() {
        finish();
    }

    /**
     * Stops playback and recording before dropping the controller; code that needs it later
     * creates a new one, as onResume does.
     */
    public void releaseReadAloudController() {
        readAloudController.stopPlaying();
        readAloudController.stopRecording();
        readAloudController = null;
    }

    public void onTipsClosed() {
        getBookModel().kickOffLrp();
        setSystemUiVisible(true);
    }

    @Override
    public boolean isBookOpen() {
        return bookLoaded;
    }

    /**
     * Prepares per-book thumbnail storage: a folder named after the book under ImageSizeUtils'
     * root and one ImageFileName per spine item. In the background it then starts the contents,
     * bookmark and reading point tasks, collects spine indexes without a snapshot file, and
     * returns true when none are missing.
     */
    class SpineLoadTask extends AsyncTask<Void, Void, Boolean> {
        Context context;

        public SpineLoadTask(Context context, String fileName) {
            this.context = context;
            // The title is taken from the folder name of fileName on the calling thread, before
            // doInBackground uses it to build the book path.
            EPub3ReaderActivity.setBookTitle(EPub3ReaderActivity.this, ImageSizeUtils.getFolderName(fileName));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            EPub3ReaderActivity.setBookPath(EPub3ReaderActivity.this,
                    ImageSizeUtils.getRootPath(context) + EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this) + "/");

            File file = new File(EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this));
            if (!file.exists()) {
                file.mkdirs();
            } else {
                ImageSizeUtils.clearFolder(context, EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this));
            }

            int n = EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this).size();
            EPub3ReaderActivity.setChapterList(EPub3ReaderActivity.this, new ArrayList(n));

            boolean allPresent = false;
            for (int i = 0; i < n; i++) {
                ImageFileName fileName = new ImageFileName(EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this), i);
                EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this).add(fileName);
            }

            // The other loaders start only after chapterList exists, because the contents and
            // bookmark tasks read thumbnail file names from it.
            EPub3ReaderActivity.setTableOfContentLoader(EPub3ReaderActivity.this, new TableOfContentLoader());
            EPub3ReaderActivity.getTableOfContentLoader(EPub3ReaderActivity.this).execute();

            EPub3ReaderActivity.setBookmarkLoadTask(EPub3ReaderActivity.this, new BookmarkLoader());
            EPub3ReaderActivity.getBookmarkLoader(EPub3ReaderActivity.this).execute();

            EPub3ReaderActivity.setLrpLoaderTask(EPub3ReaderActivity.this, new LrpLoaderTask());
            EPub3ReaderActivity.getLrpLoaderTask(EPub3ReaderActivity.this).execute();

            // Collect the indexes of pages whose thumbnail is not cached yet
            for (int i = 0; i < EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this).size(); i++) {
                // Same naming as elsewhere: <bookPath>/<title>_<i>.jpg.
                File currentFile = EPub3ReaderActivity.this.buildSnapshotFile(
                        EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this), i);
                if (!currentFile.exists()) {
                    if (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) == null) {
                        EPub3ReaderActivity.setPendingThumbnails(EPub3ReaderActivity.this, new ArrayList());
                    }
                    EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).add(i);
                }
            }

            if (EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this) == null
                    || EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size() == 0) {
                allPresent = true;
            }

            return allPresent;
        }

        @Override
        protected void onPostExecute(Boolean allPresent) {
            // The footer gets the file list whether or not thumbnails are missing.
            EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this).initialize(EPub3ReaderActivity.this,
                    EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this), EPub3ReaderActivity.this, EPub3ReaderActivity.this);
            if (!allPresent) {
                // Missing thumbnails are handled only while the aux web view exists and the
                // activity is not finishing: the record button is refreshed, the turn effect is
                // told about the web content, and a 1001 message is queued on uiHandler for 5
                // seconds later.
                if (EPub3ReaderActivity.this.canGenerateThumbnails()) {
                    EPub3ReaderActivity.refreshRecordState(EPub3ReaderActivity.this);
                    EPub3ReaderActivity.updateTurnEffect(EPub3ReaderActivity.this);
                    Log.d(TAG, "ThumbnailFolderCheckTask.onPostExecute: index "
                            + EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).get(0) + ", remain size "
                            + EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size()
                            + " with delay " + 5 * 1000 + " ms ");
                    EPub3ReaderActivity.getUiHandler(EPub3ReaderActivity.this).removeMessages(MSG_THUMBNAIL_CHECK);
                    EPub3ReaderActivity.getUiHandler(EPub3ReaderActivity.this).sendEmptyMessageDelayed(MSG_THUMBNAIL_CHECK, 5 * 1000);
                }
            }
        }
    }

    /**
     * Finds the page to open the book at. Samples and sideloaded books use the local reading point
     * only; other books fall back to the synced one and, when neither exists, update the profile
     * stats.
     */
    class LrpLoaderTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            String lrp = "";
            if (EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this).isSample()
                    || EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this).isSideloaded()) {
                lrp = EPub3ReaderActivity.this.getBookModel().getCurrentLocalLrp();
            } else {
                lrp = EPub3ReaderActivity.this.getBookModel().getCurrentLocalLrp();
                Log.d(TAG, "User Stats: local lrp = " + lrp);
                if (TextUtils.isEmpty(lrp)) {
                    lrp = EPub3ReaderActivity.this.getBookModel().getCurrentSyncLrp();
                    Log.d(TAG, "User Stats: sync lrp = " + lrp);
                    if (TextUtils.isEmpty(lrp)) {
                        ProfileStats.updateStats(EPub3ReaderActivity.this,
                                EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this));
                    }
                }
            }

            int pageNum = 0;
            if (!TextUtils.isEmpty(lrp)) {
                pageNum = EPub3ReaderActivity.this.getPageForLrp(lrp);
            }
            Log.d(TAG, "LRPLoaderTask.doInBackground: Page number: " + pageNum);

            // The idref gives a 1-based spine position: the third item gives 3, returned as index
            // 2. An unknown or empty reading point gives 0 and opens the first page.
            return pageNum > 0 ? pageNum - 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer pageIndex) {
            super.onPostExecute(pageIndex);
            // Runs on the UI thread: the turn effect is initialised and moved to the mapped item,
            // and while recording is active the reader opens that spine item with the current
            // spread settings.
            int position = EPub3ReaderActivity.this.mapPageIndex(pageIndex);
            if (EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this) != null) {
                EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).init();
                EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).setCurrentItem(position, false);
            }

            if (EPub3ReaderActivity.isRecordingActive(EPub3ReaderActivity.this)) {
                String idRef = EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this).get(pageIndex).getIdRef();
                Log.d(TAG, "LRPLoaderTask.onPostExecute: ReadiumJSApi.openBook pageIndex: " + pageIndex + ", idRef: " + idRef);

                EPub3ReaderActivity.getReaderController(EPub3ReaderActivity.this).openBook(
                        EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getRenditionConfig(EPub3ReaderActivity.this), OpenPageRequest.fromIdref(idRef));
            }
        }
    }

	public EPub3ReaderReceiver receiver = new EPub3ReaderReceiver(this);

	private boolean forceKeepScreenOn;

	private boolean readingBook;

	private boolean isLoaded;

	/**
	 * Walks the navigation tree in the background to build contents entries with page labels and
	 * thumbnail file names; nesting deeper than three levels is cut off.
	 */
	class TableOfContentLoader
			extends AsyncTask<Void, Void, CopyOnWriteArrayList<TocEntry>> {
		/**
		 * Last path segment: "text/ch1.xhtml#s2" gives "ch1.xhtml#s2"; a name without '/' is
		 * returned whole.
		 */
		private String getFileName(String path) {
			final int separatorIndex = path.lastIndexOf("/");
			return separatorIndex == -1 ? path : path.substring(separatorIndex + 1);
		}

		/**
		 * Looks the name up in three steps: as a spine id, then with dots turned into underscores
		 * ("ch1.xhtml" becomes "ch1_xhtml"), then as part of any spine item's href, taking the
		 * first match; null when all fail.
		 */
		private SpineItem findSpineItem(String name) {
			SpineItem item = EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this).getSpineItem(name);
			if (item == null) {
				item = EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this).getSpineItem(name.replace(".", "_"));
			}

			if (item == null) {

				for (SpineItem temp : EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this)) {
					if (temp.getHref().contains(name)) {
						item = temp;
						break;
					}
				}
			}

			return item;
		}

		private void addTableOfContentItem(CopyOnWriteArrayList<TocEntry> list,
										   NavigationPoint tocItem, int numberOfRecursive) {
			Log.d("EPub3ReaderActivity", "getTableOfContentItem: numberOfRecursive = " + numberOfRecursive);

			// Levels 0, 1 and 2 are added; a point at level 3 is only logged, and its children are
			// not visited.
			if (numberOfRecursive < 3) {
				SpineItem spineItem = findSpineItem(getFileName(tocItem.getContent()));

				if (spineItem != null) {
					int index = EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this).indexOf(spineItem);
					// Spine index 4 becomes item and page 5; the label and the thumbnail file name
					// come from the same index.
					int spineItemIndex = index + 1;
					int pageNum = index + 1;
					list.add(
							new TocEntry(tocItem.getTitle(), spineItemIndex,
									EPub3ReaderActivity.this.getPageLabel(pageNum),
									null, ((SpineEntry) EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this)
											.get(index)).getFileName()));
				}

				for (NavigationElement naviEle : tocItem.getChildren()) {
					if (naviEle instanceof NavigationPoint) {
						addTableOfContentItem(list, (NavigationPoint) naviEle,
								numberOfRecursive + 1);
					}
				}
			}
			else {
				Log.i("EPub3ReaderActivity",
						"getTableOfContentItem: Exceed maximum chapter recursive level, break!");
			}
		}

		@Override
		protected CopyOnWriteArrayList<TocEntry> doInBackground(Void... voids) {
			CopyOnWriteArrayList<TocEntry> tableOfContentItems = new CopyOnWriteArrayList<>();
			for (NavigationElement element : EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this)
					.getTableOfContents().getChildren()) {

				if (element instanceof NavigationPoint) {
					addTableOfContentItem(tableOfContentItems, (NavigationPoint) element, 0);
				}
			}

			return tableOfContentItems;
		}

		@Override
		protected void onPostExecute(CopyOnWriteArrayList<TocEntry> TableOfContentItems) {
			EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this)
					.setContents(TableOfContentItems, EPub3ReaderActivity.this);
		}
	}

	/**
	 * Turns stored bookmarks into list items while holding the annotation set's lock, so other
	 * code synchronizing on it waits. A bookmark on the same page as the one before it is skipped,
	 * so only the first of consecutive same-page bookmarks appears; unparsable page numbers are
	 * logged and skipped.
	 */
	class BookmarkLoader
			extends AsyncTask<Void, Void, ArrayList<BookmarkItem>> {

		@Override
		protected ArrayList<BookmarkItem> doInBackground(Void... voids) {
			ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();

			synchronized (EPub3ReaderActivity.this.getProgressTracker()) {
				Vector<Bookmark> bookmark = EPub3ReaderActivity.this.getProgressTracker().getBookmarks();
				if (bookmark != null) {
					int previousPageNumber = -1;

					for (Bookmark bm : bookmark) {
						try {
							int pageNumber = Integer.parseInt(bm.getPageNumber());

							if (previousPageNumber == pageNumber) {
								Log.d("EPub3ReaderActivity",
										"Duplicated bookmark pageNumber: " + bm.getPosition() + ", " + bm
												.getPageNumber());
							}
							else {
								// Remember the page even if building the item fails below
								previousPageNumber = pageNumber;

								String spineEntryId = null;
								// Pages past the spine get no thumbnail file name; page 0 or below
								// uses the first item's file.
								if (pageNumber <= EPub3ReaderActivity.this.getSpineCount()) {
									spineEntryId = ((SpineEntry) EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this)
											.get(pageNumber - 1 >= 0 ? pageNumber - 1 : 0)).getFileName();
								}

								bookmarkItems.add(new BookmarkItem(pageNumber,
										EPub3ReaderActivity.this.getPageLabel(pageNumber), null,
										bm.getPosition(), bm.getText(), spineEntryId,
										bm.getTimestamp(), bm.getId(), bm.getText()));
							}
						}
						catch (NumberFormatException e) {
							Log.e("EPub3ReaderActivity",
									"Unable to parse bookmark pageNumber: " + bm.getPosition() + ", " + bm
											.getPageNumber(), e);
						}
						catch (Exception e) {
							Log.e("EPub3ReaderActivity",
									"Bookmark parsing error: " + bm.getPosition() + ", " + bm.getPageNumber(), e);
						}
					}
				}
			}

			return bookmarkItems;
		}

		@Override
		protected void onPostExecute(ArrayList<BookmarkItem> bookmarkItems) {
			// The contents panel gets the list, then the progress text and footer selection
			// refresh.
			EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this)
					.setBookmarks(bookmarkItems, EPub3ReaderActivity.this);
			EPub3ReaderActivity.refreshNavigation(EPub3ReaderActivity.this);
		}
	}

	/**
	 * Receives calls from the Readium reader page's scripts under the name LauncherUI. These
	 * methods run on a web view thread, so work on views is posted to the UI thread.
	 */
	public class EPub3ReaderJsInterface extends EPub3JsInterface
	{		public final String contentUrl = "Epub3ReaderJsInterface";

		public EPub3ReaderJsInterface() {

		}

		/**
		 * Marks content ready and the spine loaded; it runs after the media overlay finishes the
		 * current page.
		 */
		private void onReaderReady() {
			EPub3ReaderActivity.setContentReady(EPub3ReaderActivity.this, true);
			EPub3ReaderActivity.setSpineLoaded(EPub3ReaderActivity.this, true);
		}

		/**
		 * Built-in zoom is on only for fixed-layout spine items, without the on-screen zoom
		 * buttons; the turn effect is then told the web content loaded.
		 */
		private void applyPageZoom(final Page page) {
			final SpineItem spineElement = EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this)
					.getSpineItem(page.getIdref());
			final boolean isFxl = spineElement.isFixedLayout(EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this));
			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).getSettings().setBuiltInZoomControls(isFxl);
			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).getSettings().setDisplayZoomControls(false);
			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this)
					.onWebContentLoaded(EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this));
		}

		/**
		 * Once the turn effect is initialised and recording is not active, the reader opens the
		 * spine item for the current page index with the current spread settings. The initialised
		 * flag is set in either case.
		 */
		private void onReaderInitialized2() {
			if (EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).initialized()
					&& !EPub3ReaderActivity.isRecordingActive(EPub3ReaderActivity.this)) {
				EPub3ReaderActivity activity = EPub3ReaderActivity.this;
				// toSpineIndex clamps to the spine range: item 12 with 10 spine items in
				// single-page mode gives index 9.
				int pageIndex = activity.toSpineIndex(EPub3ReaderActivity.getCurrentPageIndex(activity));
				final String idRef = EPub3ReaderActivity.getSpineItems(EPub3ReaderActivity.this)
						.get(pageIndex).getIdRef();
				Log.d("Epub3ReaderJsInterface",
						"onReaderInitialized - ReadiumJSApi.openBook pageIndex: " + pageIndex
								+ ", idRef: " + idRef);

				EPub3ReaderActivity.getReaderController(EPub3ReaderActivity.this).openBook(
						EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this),
						EPub3ReaderActivity.getRenditionConfig(EPub3ReaderActivity.this),
						OpenPageRequest.fromIdref(idRef));
			}

			EPub3ReaderActivity.setReaderInitialized(EPub3ReaderActivity.this, true);
		}

		private void updateTurnEffect() {
			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this)
					.onWebContentLoaded(EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this));
		}

		/**
		 * Receives the reader's bookmark data for the current page. An already bookmarked page
		 * loses its bookmark, and the next page's too while the spread state is locked; otherwise
		 * a bookmark is added. The content CFI is built as idref#(cfi), such as "c3#(/4/2)", and a
		 * JSON error leaves it null.
		 */
		@JavascriptInterface
		public void getBookmarkData(String data) {
			Log.d("Epub3ReaderJsInterface", "getBookmarkData:" + data);
			boolean isLongBookMark = EPub3ReaderActivity.checkNextPage(EPub3ReaderActivity.this);

			String contentCFI = null;
			try {
				JSONObject jsonObject = new JSONObject(data);
				String idRef = jsonObject.getString("idref");
				String cfi = jsonObject.getString("contentCFI");
				contentCFI = idRef + "#(" + cfi + ")";
			} catch (JSONException e) {
				Log.e("Epub3ReaderJsInterface", "" + e.getMessage(), e);

			}

			if (isLongBookMark) {
				EPub3ReaderActivity.this.getProgressTracker().removeBookmark(contentCFI,
						(EPub3ReaderActivity.this.getCurrentPage() + 1));
				if (EPub3ReaderActivity.this.isLocked()) {
					EPub3ReaderActivity.this.getProgressTracker().removeBookmark(contentCFI,
							(EPub3ReaderActivity.this.getCurrentPage() + 2));
				}
				EPub3ReaderActivity.setLayoutFlag(EPub3ReaderActivity.this, false);
			} else {
				EPub3ReaderActivity.this.getProgressTracker().addBookmark(contentCFI,
						(EPub3ReaderActivity.this.getCurrentPage() + 1), null);
				EPub3ReaderActivity.setLayoutFlag(EPub3ReaderActivity.this, true);
			}

		}

        public final String TAG = "Epub3ReaderJsInterface";

        @Override
        @JavascriptInterface
        public void onReaderInitialized() {
            Log.d(TAG, "onReaderInitialized");
            if (isRecordingActive(EPub3ReaderActivity.this)) {
                return;
            }
            runOnUiThread(() -> onReaderInitialized2());
        }

        @Override
        @JavascriptInterface
        public void onContentLoaded() {
            Log.d(TAG, "onContentLoaded");
            if (! isAutoTurnEnabled(EPub3ReaderActivity.this)) {
                setPageReady(EPub3ReaderActivity.this, true);
                onContentFirstLoaded();
            }
            refreshPages(EPub3ReaderActivity.this);
        }

        @Override
        @JavascriptInterface
        public void onMediaOverlayCompleteCurrentPage() {
            Log.d(TAG, "onMediaOverlayCompleteCurrentPage");
            runOnUiThread(() -> onReaderReady());
        }

        @Override
        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String animation) {
            Log.d(TAG, "onIsMediaOverlayAvailable:" + animation);
            runOnUiThread(() -> invalidateOptionsMenu());
        }

        @Override
        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String value) {
            Log.d(TAG, "onMediaOverlayStatusChanged:" + value);
            runOnUiThread(() -> invalidateOptionsMenu());
            try {
                org.json.JSONObject json = new org.json.JSONObject(value);
                if (json.has("isPlaying")) {
                    setKeepAwake(EPub3ReaderActivity.this, json.getBoolean("isPlaying"));
                }
            } catch (Exception e) {
                Log.e(TAG, "onMediaOverlayStatusChanged parse JSON error: " + e.getMessage());
            }
        }

        @Override
        @JavascriptInterface
        public void onViewportDidResize() {
            Log.d(TAG, "onViewportDidResize");
            runOnUiThread(() -> updateTurnEffect());
        }

        @Override
        @JavascriptInterface
        public void onUserDidTap() {
            Log.d(TAG, "onUserDidTap " + getViewportSize(EPub3ReaderActivity.this));
            onPageStateChanged(EPub3ReaderActivity.this);
        }

        @Override
        @JavascriptInterface
        public void onProcessInternalLink(String idref) {
            Log.d(TAG, "onProcessInternalLink: idref = " + idref);
            int i = 0;
            for (; i < getSpineItems(EPub3ReaderActivity.this).size(); i++) {
                if (getSpineItems(EPub3ReaderActivity.this).get(i).getIdRef().equals(idref)) {
                    onChapterSelected(i + 1, null);
                    return;
                }
            }
        }

        @Override
        @JavascriptInterface
        public void onPaginationChanged(String json) {
            Log.d(TAG, "onPaginationChanged: " + json);
            hidePageTurnIndicator();

            // determine which that idref we should read from
            try {
                PaginationInfo paginationInfo = PaginationInfo.fromJson(json);
                List<Page> openPages = paginationInfo.getOpenPages();
                if (!openPages.isEmpty()) {
                    final Page page = openPages.get(0);
                    setCurrentIdref(EPub3ReaderActivity.this, page.getIdref());
                    setCurrentSpineIndex(EPub3ReaderActivity.this, page.getSpineItemIndex());
                    runOnUiThread(() -> applyPageZoom(page));
                }
            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            if (getNavigationHelper(EPub3ReaderActivity.this) == null) {
                AnalyticsManager.getInstance().contentConsumedData.stopOpenTimer();
                AnalyticsManager.getInstance().contentConsumedData.stopProductOpenTimer();
                refreshLayout(EPub3ReaderActivity.this);
            } else {
                refreshProgressUi(EPub3ReaderActivity.this);
            }
            if (!getNavigationHelper(EPub3ReaderActivity.this).isDialogShowing()) {
                getBookModel().kickOffLrp();
            }
            runOnUiThread(() -> refreshNavigation(EPub3ReaderActivity.this));
            if (getAuxWebView(EPub3ReaderActivity.this) != null) {
                Log.d(TAG, "onPaginationChanged: Call generate thumbnail. Remain size " + getCclHashes(EPub3ReaderActivity.this).size() + " with delay 5000 ms ");
                getUiHandler2(EPub3ReaderActivity.this).removeMessages(1001);
                getUiHandler2(EPub3ReaderActivity.this).sendEmptyMessageDelayed(1001, 5000);
            }
            AnalyticsManager.getInstance().contentConsumedData.mPageTurns++;
            AnalyticsManager.getInstance().contentConsumedData.incrementZoomViewCount();
            if (isContentReady(EPub3ReaderActivity.this)) {
                AnalyticsManager.getInstance().contentConsumedData.incrementZoomPageCount();
                setKeepScreenOn(EPub3ReaderActivity.this, false);
            }
            runOnUiThread(() -> EPub3ReaderActivity.this.syncPageState());
        }

        /**
         * Reader audio is played natively. A new source stops and resets the current player; the
         * player is created on first use and then loads the URL at the start offset for that play
         * id.
         */
        @JavascriptInterface
        public void onAudioPlayerLoad(String json) {
            Log.d(this.TAG, "onAudioPlayerLoad: " + json);
            try {
                org.json.JSONObject options = new org.json.JSONObject(json);
                String src = options.optString("src");
                double seekBegin = options.optDouble("seekBegin");
                int playId = options.optInt("playId");
                Log.d(this.TAG, "onAudioPlayerLoad: url = " + src + ", seekBegin = " + seekBegin + ", playId = " + playId);
                if ((getReaderSettings(EPub3ReaderActivity.this) != null) &&
                        (! src.equals(getReaderSettings(EPub3ReaderActivity.this).getAudioUrl()))) {
                    if (getReaderSettings(EPub3ReaderActivity.this).isPlaying()) getReaderSettings(EPub3ReaderActivity.this).stop();
                    getReaderSettings(EPub3ReaderActivity.this).reset();
                }
                if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                    setAudioPlayer(EPub3ReaderActivity.this,
                            new JsAudioPlayer(EPub3ReaderActivity.this));
                }
                getReaderSettings(EPub3ReaderActivity.this).loadFromUrl(src, seekBegin, playId);
            } catch (org.json.JSONException e) {
                Log.e(this.TAG, "onAudioPlayerLoad: " + e.toString());
            }
        }

        /**
         * Starts playback only when not already playing; a missing player is logged.
         */
        @JavascriptInterface
        public void onAudioPlayerPlay() {
            Log.d(this.TAG, "onAudioPlayerPlay");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerPlay: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerPlay: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (    (getReaderSettings(EPub3ReaderActivity.this) != null) &&
                    (! getReaderSettings(EPub3ReaderActivity.this).isPlaying())) {
                getReaderSettings(EPub3ReaderActivity.this).start();
            }
        }

        @JavascriptInterface
        public void onAudioPlayerPause() {
            Log.d(this.TAG, "onAudioPlayerPause");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerPause: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerPause: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (    (getReaderSettings(EPub3ReaderActivity.this) != null) &&
                    (getReaderSettings(EPub3ReaderActivity.this).isPlaying())) {
                getReaderSettings(EPub3ReaderActivity.this).pause();
            }
        }

        @JavascriptInterface
        public void onAudioPlayerReset() {
            Log.d(this.TAG, "onAudioPlayerReset");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerReset: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerReset: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                if (getReaderSettings(EPub3ReaderActivity.this).isPlaying()) getReaderSettings(EPub3ReaderActivity.this).stop();
                getReaderSettings(EPub3ReaderActivity.this).reset();
            }
        }

        /**
         * Unlike the other audio calls, a missing player throws IllegalStateException instead of
         * returning.
         */
        @JavascriptInterface
        public void onAudioPlayerSeekTo(String json) {
            Log.d(this.TAG, "onAudioPlayerSeekTo: " + json);
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerSeekTo: null AudioPlayer!");
                throw new IllegalStateException("null AudioPlayer");
            }
            Log.d(this.TAG, "onAudioPlayerSeekTo: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            try {
                org.json.JSONObject options = new org.json.JSONObject(json);
                double newCurrentTime = options.optDouble("newCurrentTime");
                int playId = options.optInt("playId");
                boolean isNewSrc = options.optBoolean("isNewSrc");
                Log.d(this.TAG, "onAudioPlayerLoad: newCurrentTime = " + newCurrentTime + ", playId = " + playId + ", isNewSrc = " + isNewSrc);
                getReaderSettings(EPub3ReaderActivity.this).seekToTime(newCurrentTime, playId);
            } catch (org.json.JSONException e) {
                Log.e(this.TAG, "onAudioPlayerLoad: " + e.toString());
            }
        }

        @JavascriptInterface
        public void onAudioPlayerSetVolume(String volume) {
            Log.d(this.TAG, "onAudioPlayerSetVolume: " + volume);
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.w(this.TAG, "onAudioPlyerSetVolume: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerSetVolume: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                try {
                    // The same level goes to both channels; a value that is not a number is logged
                    // and ignored.
                    float leftVolume = Float.parseFloat(volume);
                    getReaderSettings(EPub3ReaderActivity.this).setVolume(leftVolume, leftVolume /* rightVolume */);
                } catch (NumberFormatException e) {
                    Log.e(this.TAG, "onAudioPlayerSetVolume: " + e.toString());
                }
            }
        }

        @JavascriptInterface
        public double onAudioPlayerGetCurrentTime() {
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerGetCurrentTime: null AudioPlayer!");
                throw new IllegalStateException("null AudioPlayer");
            }
            double currentPosInSeconds = 0.0;
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                int currentPos = getReaderSettings(EPub3ReaderActivity.this).getCurrentPosition();
                if (currentPos > 0) {
                    currentPosInSeconds = currentPos / 1000.0;
                }
            }
            return currentPosInSeconds;
        }

        @Override
        @JavascriptInterface
        public void onTurnToLeftPage() {
            Log.d(TAG, "onTurnToLeftPage");
            runOnUiThread(() -> turnPageLeft());
        }

        @Override
        @JavascriptInterface
        public void onTurnToRightPage() {
            Log.d(TAG, "onTurnToRightPage");
            runOnUiThread(() -> turnPageRight());
        }

        @JavascriptInterface
        public void onPlayIBooksAudio() {
            Log.d(TAG, "onPlayIBooksAudio");
            callEvaluateScript(EPub3ReaderActivity.this, "ReadiumSDK.reader.playIBooksAudio()", null);
        }

        @JavascriptInterface
        public void onPauseIBooksAudio() {
            Log.d(TAG, "onPauseIBooksAudio");
            callEvaluateScript(EPub3ReaderActivity.this, "ReadiumSDK.reader.pauseIBooksAudio()", null);
        }
	}

	/**
	 * Handles loads for both web views: SSL errors, scale changes, and request interception that
	 * serves reader scripts from assets and sends package resources requested by file URL through
	 * the local server.
	 */
	public class ReaderWebViewClient extends WebViewClient {
		/**
		 * shouldInterceptRequest runs off the UI thread, so scripts it triggers are posted to the
		 * UI thread.
		 */
		private void evaluateScriptOnUiThread(final String appendToParameters) {
			EPub3ReaderActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					evaluateScript(appendToParameters);
				}
			});
		}

		private void evaluateScript(String appendToParameters) {
			Log.d("EPub3ReaderActivity", "WebView evaluateJavascript: " + appendToParameters);

			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).evaluateJavascript(appendToParameters,
					value -> logScriptResult(value));
		}

		private static void logScriptResult(final String s) {
			Log.d("EPub3ReaderActivity", "WebView evaluateJavascript RETURN: " + s);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "onLoadResource: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "onPageFinished: " + url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("EPub3ReaderActivity", "onPageStarted: " + url);

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			try {
				// Proceed only when the server certificate matches the known one
				byte[] berBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
				if (berBytes != null) {
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(berBytes));

					if (EPub3ReaderActivity.getCertificate(EPub3ReaderActivity.this) != null
							&& EPub3ReaderActivity.getCertificate(EPub3ReaderActivity.this).equals(cert)) {
						handler.proceed();
					}
				}
			} catch (Exception e) {
				Log.d("EPub3ReaderActivity", "onReceivedSslError(): " + e);
			}
		}

		/**
		 * The first call stores the old scale in the brightness field while it still holds -1;
		 * zooming in sets the keep-screen-on flag.
		 */
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (EPub3ReaderActivity.getLastBrightness(EPub3ReaderActivity.this) == -1.0F)
				EPub3ReaderActivity.setBrightness(EPub3ReaderActivity.this, oldScale);

			if (oldScale < newScale) {
				EPub3ReaderActivity.setKeepScreenOn(EPub3ReaderActivity.this, true);
			}

			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this);

		}

		/**
		 * Without a package, or for an empty or "undefined" URL, an empty response is returned.
		 * Remote http and https URLs other than the local server load normally. Local and file
		 * URLs are cleaned to package paths, reader scripts and styles come from the bundled
		 * assets, and file URLs of manifest items are fetched from the local server.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: " + url);

			if (EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this) == null) {
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: NULL mPackage");
				return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
			}
			if (TextUtils.isEmpty(url) || url.equals("undefined")) {
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: Invalid URL: " + url);
				return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
			}
			// Only the HTTPS local origin counts as local; every other http or https URL passes
			// through untouched.
			final boolean isLocalHttp = url.startsWith("https://127.0.0.1:8080");
			if (!isLocalHttp && url.startsWith("http")) {

				Log.d("EPub3ReaderActivity", "HTTP (NOT LOCAL): " + url);
				return super.shouldInterceptRequest(view, url);
			}
			String path = callCleanResourceUrl(EPub3ReaderActivity.this, url, false);
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: " + url + " => " + path);
			// Matches the numbered inject path written by the pre-processor, such as
			// "/3/readium_epubReadingSystem_inject.js". The response is an empty function; the
			// work is done by the script run in the main view.
			if (path.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js")) {
				Log.d("EPub3ReaderActivity", "navigator.epubReadingSystem inject ...");
				// The script recurses through the frames and calls readium_set_epubReadingSystem
				// wherever an iframe defined it, returning a trace of the visited locations.
				final String cool = (
						"var epubRSInject =\n" +
								"function(win) {\n" +
								"var ret = '';\n" +
								"ret += win.location.href;\n" +
								"ret += ' ---- ';\n" +
								"if (win.frames)\n" +
								"{\n" +
								"for (var i = 0; i < win.frames.length; i++)\n" +
								"{\n" +
								"var iframe = win.frames[i];\n" +
								"ret += ' IFRAME ';\n" +
								"if (iframe.readium_set_epubReadingSystem)\n" +
								"{\n" +
								"ret += ' EPBRS ';\n" +
								"iframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n" +
								"}\n" +
								"ret += epubRSInject(iframe);\n" +
								"}\n" +
								"}\n" +
								"return ret;\n" +
								"};\n" +
								"epubRSInject(window);"
				);
				evaluateScriptOnUiThread(cool);
				return new WebResourceResponse("text/javascript", "utf-8",
						new ByteArrayInputStream("(function(){})()".getBytes()));
			}
			// Requests for reader scripts and styles are served from the bundled assets
			final String injectionPath;
			if (path.endsWith("epubReadingSystem.js")) {
				injectionPath = "readium-shared-js/shared_resources/js/epubReadingSystem.js";
			}
			else if (path.endsWith("readium-shared-js_all.js")) {
				injectionPath = "readium-shared-js/build-output/single-bundle/readium-shared-js_all.js";
			}
			else if (path.endsWith("host_app_feedback.js")) {
				injectionPath = "host_app_feedback.js";
			}
			else if (path.endsWith("readium_MathJax.js")) {
				injectionPath = "readium-shared-js/shared_resources/js/mathjax/MathJax.js";
			}
			else if (path.endsWith("sdk.css")) {
				injectionPath = "readium-shared-js/build-output/css/sdk.css";
			}
			else if (path.endsWith("readium_Annotations.css")) {
				injectionPath = "readium-shared-js/shared_resources/css/annotations.css";
			}
			else {
				injectionPath = null;
			}
			// Asset MIME type by extension: .css is text/css and everything else JavaScript. A
			// missing asset gives an empty response.
			if (!TextUtils.isEmpty(injectionPath)) {
				final String mimeType;
				if (injectionPath.toLowerCase().endsWith(".css")) {
					mimeType = "text/css";
				}
				else {
					mimeType = "text/javascript";
				}
				Log.d("EPub3ReaderActivity", "shouldInterceptRequest: injectionPath = " + injectionPath);
				InputStream res;
				try {
					res = getAssets().open(injectionPath);
				}
				catch (IOException ex) {
					Log.e("EPub3ReaderActivity", "shouldInterceptRequest: getAssets failed: " + ex.toString());
					return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
				}
				return new WebResourceResponse(mimeType, "utf-8", res);
			}
			// The MIME type comes from the extension table, else application/octet-stream; for
			// types other than XHTML and XML, the manifest's media type takes precedence. An image
			// listed as image/jpeg keeps that type, while "ch1.xhtml" keeps the table's type.
			final int lastIndex = path.lastIndexOf('.');
			final String mimeType;
			if (lastIndex >= 0) {
				final String ext = path.substring(lastIndex + 1).toLowerCase();
				mimeType = EpubServer.MIME_TYPES.get(ext);
			}
			else {
				mimeType = null;
			}
			final String mimetype = mimeType == null ? "application/octet-stream" : mimeType;
			String actualMimeType = mimetype;
			ManifestItem manifestItem = EPub3ReaderActivity.getEpubPackage(EPub3ReaderActivity.this).getManifestItem(path);
			String manifestItemType = null;
			if (manifestItem != null) {
				manifestItemType = manifestItem.getMediaType();
			}

			if (actualMimeType.equals("application/xhtml+xml") || actualMimeType.equals("application/xml")) {
				actualMimeType = mimetype;
			}
			else {
				if (!TextUtils.isEmpty(manifestItemType)) {
					actualMimeType = manifestItemType;
				}
			}

			// file: URLs of manifest items are fetched again from the local server with their
			// query kept and caches off, and HTML gets an Accept-Ranges header of none. A failed
			// fetch is logged and falls through to default loading.
			if (url.startsWith("file:")) {
				if (manifestItem == null) {
					Log.e("EPub3ReaderActivity", "shouldInterceptRequest: NO MANIFEST ITEM ... " + url);
					return super.shouldInterceptRequest(view, url);
				}
				String cleanPath = callCleanResourceUrl(EPub3ReaderActivity.this, url, true);
				String cleanUrl = "https://127.0.0.1:8080/" + cleanPath;
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: FILE to HTTP REDIRECT: " + cleanUrl);
				try {

					final java.net.URL requestedUrl = new URL(cleanUrl);
					URLConnection URLCon = requestedUrl.openConnection();
					((HttpURLConnection) URLCon).setUseCaches(false);
					if ("application/xhtml+xml".equals(actualMimeType) || "text/html".equals(actualMimeType)) {
						((HttpURLConnection) URLCon).setRequestProperty("Accept-Ranges", "none");
					}
					InputStream inputStream = URLCon.getInputStream();
					return new WebResourceResponse(actualMimeType, null, inputStream);
				}
				catch (Exception ex) {
					Log.e("EPub3ReaderActivity", "FAIL: " + cleanUrl + " -- " + ex.getMessage(), ex);
				}
			}
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: Fetch... " + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "shouldOverrideUrlLoading: " + url);
			return false;
		}
	}

	/**
	 * When a video goes full screen, a focused VideoView inside the custom view's frame gets these
	 * listeners and starts; completion and errors are only logged.
	 */
	public class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			Log.d("EPub3ReaderActivity", "onShowCustomView: " + view);

			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				Log.d("EPub3ReaderActivity", "onShowCustomView: frame.getFocusedChild() = " + frame.getFocusedChild());

				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("EPub3ReaderActivity", "Video completed");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e("EPub3ReaderActivity", "MediaPlayer onError: " + what + ", " + extra);
			return false;
		}
	}

    private List itemList;

    private LastReadingPointManager lastReadingPointManager;

    private float scaleFactor = -1.0F;

    private String currentLocation;

    private boolean pageZoomed;

    private boolean contentShown;

    // The screen's state and handlers that its pieces call: pages are the pager's items, one
    // content document (or a spread of two) each.
    private Integer getCurrentPosition() {
        // Null before the pager exists; callers treat that as no page yet.
        return pageTurnEffect == null ? null : unmapPageIndex(pageTurnEffect.getCurrentItem());
    }

    public CommonReaderInterface getCommonReaderInterface() {
        return commonReader;
    }

    /** The narrators' recordings were deleted: the recorder reads what is left. */
    public void onNarratorsDeleted() {
        readAloudController = new RecordController(this, commonReader);
        invalidateOptionsMenu();
    }

    // The contents panel's calls: its bookmarks are the annotation set's, by page.
    public void deleteBookmark(int id, String position) {
        // The position is the bookmark's place in its content document; no page stands for it.
        getProgressTracker().removeBookmark(position, -1);
        // The contents panel's bookmark list is rebuilt after the removal.
        reloadBookmarks(true);
    }

    public void clearAllBookmarks() {
        confirmRemoveAllBookmarks();
    }

    public void goToLocation(String location, View source) {
        goToLocation(location);
    }

    /**
     * tocVisible also hides the header through shouldShowOverlay while the panel is wanted.
     */
    public void setTocVisible(boolean visible) {
        tocVisible = visible;
        if (visible) {
            showTableOfContents();
        } else if (tocPopup != null && tocPopup.isShowing()) {
            dismissTocPopup();
        }
    }

    /**
     * 1-based number of the current page.
     */
    public int getCurrentIndex() {
        return getCurrentPage() + 1;
    }

    private int getVisibleFrameTop() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * True for an item inside the pager's count, so items 0 to 10 for a count of 11.
     */
    private boolean isPageAvailable(int item) {
        return pageTurnEffect != null && item >= 0 && item < pageTurnEffect.getCount();
    }

    private boolean isCurrentReadPage(int item) {
        // The pager holds one item past the last page of the book.
        return pageTurnEffect != null && item >= pageTurnEffect.getRealContentCount();
    }

    /**
     * Uses the page index recorded by syncPageState, not the live pager item.
     */
    static boolean canTurnBack(EPub3ReaderActivity activity) {
        return activity.getCurrentPageIndex(activity) > 0;
    }

    /**
     * Pager item to spine index, clamped to the spine and 0 when there is none: two-page item 3
     * gives page 5.
     */
    private int getSpineIndexForPage(int item) {
        return Math.max(0, Math.min(unmapPageIndex(item), spineItems == null ? 0 : spineItems.size() - 1));
    }

    private int getPageNumber(int spineIndex) {
        return mapPageIndex(spineIndex);
    }

    private int toSpineIndex(int item) {
        return getSpineIndexForPage(item);
    }

    private boolean isRtlPageTurn() {
        return isRightToLeft();
    }

    private boolean isPaginated() {
        return pageTurnEffect != null;
    }

    private boolean isLocked() {
        return pageController != null && pageController.isLocked();
    }

    private int findPageIndex(String href) {
        return findSpineIndex(href);
    }

    private void gotoSpineIndex(int spineIndex) {
        pageTurnEffect.setCurrentItem(mapPageIndex(spineIndex), false);
    }

    private void gotoPageIndex(int pageIndex) {
        gotoSpineIndex(pageIndex);
    }

    private int getPageForLrp(String lrp) {
        // A reading point is the content document's idref, with its CFI after '#'.
        int hash = lrp.indexOf('#');
        // "ch7#(/4/2)" looks up "ch7"; the result is 1-based, 0 when unknown.
        return findSpineIndex(hash < 0 ? lrp : lrp.substring(0, hash));
    }

    private boolean canGenerateThumbnails() {
        return auxWebView != null && !isFinishing();
    }

    static boolean isRecordProgressVisible(EPub3ReaderActivity activity) {
        return activity.recordProgress != null && activity.recordProgress.getVisibility() == View.VISIBLE;
    }

    /**
     * thumbnailsReady is what isDisplayThumbnail reports to the scrubber.
     */
    static void onThumbnailsFinished(EPub3ReaderActivity activity) {
        activity.thumbnailsReady = true;
        activity.thumbnailsGenerating = false;
    }

    static void setLrpLoaderTask(EPub3ReaderActivity activity, LrpLoaderTask task) {
        activity.lrpLoaderTask = task;
    }

    static LrpLoaderTask getLrpLoaderTask(EPub3ReaderActivity activity) {
        return activity.lrpLoaderTask;
    }

    private LrpLoaderTask lrpLoaderTask;

    private String bookTitle;

    static void setBookTitle(EPub3ReaderActivity activity, String bookTitle) {
        activity.bookTitle = bookTitle;
    }

    static String getBookTitle(EPub3ReaderActivity activity) {
        return activity.bookTitle;
    }

    static boolean isPageNavigating(EPub3ReaderActivity activity) {
        return activity.pageTurning;
    }

    static boolean isPendingScrollReset(EPub3ReaderActivity activity) {
        return activity.pendingNavigation;
    }

    static boolean isReadAloudEnabled(EPub3ReaderActivity activity) {
        return activity.isPlaying;
    }

    static void relayoutPages(EPub3ReaderActivity activity) {
        activity.getReaderController(activity).refresh();
    }

    static void refreshViewportState(EPub3ReaderActivity activity) {
        activity.captureViewportSize();
    }

    static void setRecordingEnabled(EPub3ReaderActivity activity, boolean enabled) {
        activity.recordViewsReady = enabled;
    }

    /** The page was bookmarked or its bookmark removed: the button and the bookmark list show it. */
    static void setLayoutFlag(EPub3ReaderActivity activity, boolean bookmarked) {
        activity.runOnUiThread(() -> {
            if (activity.bookmarkButton != null) {
                activity.bookmarkButton.setSelected(bookmarked);
            }
            activity.reloadBookmarks(true);
        });
    }

    static void setPageReady(EPub3ReaderActivity activity, boolean ready) {
        activity.pageLoaded = ready;
    }

    static void setKeepAwake(EPub3ReaderActivity activity, boolean keepAwake) {
        activity.forceKeepScreenOn = keepAwake;
        setKeepScreenOn(activity, keepAwake);
    }

    /**
     * Stores the 1-based spine position in spineIndex; onPaginationChanged then overwrites it with
     * the page's own index.
     */
    static void setCurrentIdref(EPub3ReaderActivity activity, String idref) {
        setCurrentSpineIndex(activity, activity.findSpineIndex(idref));
    }

    static void setReaderInitialized(EPub3ReaderActivity activity, boolean initialized) {
        activity.isLoaded = initialized;
    }

    static void onPageStateChanged(EPub3ReaderActivity activity) {
        activity.runOnUiThread(() -> activity.syncPageState());
    }

    static void refreshPages(EPub3ReaderActivity activity) {
        activity.runOnUiThread(() -> activity.refreshPages());
    }

    private void refreshPages() {
        if (tableOfContentView != null) {
            tableOfContentView.refreshAdapters();
        }
        if (footerView != null) {
            footerView.refreshAdapter();
        }
    }

    static void refreshLayout(EPub3ReaderActivity activity) {
        activity.runOnUiThread(() -> activity.refreshLayout());
    }

    private void refreshLayout() {
        if (pageTurnEffect != null) {
            pageTurnEffect.onConfigurationChanged();
        }
    }

    static void refreshProgressUi(EPub3ReaderActivity activity) {
        activity.runOnUiThread(() -> activity.updateProgressText());
    }

    /**
     * Shows "page N of M" with N the pager item plus one and M the spine count.
     */
    private void updateProgressText() {
        if (currentPageView != null && pageTurnEffect != null) {
            currentPageView.setText(getString(R.string.reader_page_of_pages, getCurrentPageNumber(), spineItems == null ? 0 : spineItems.size()));
        }
    }

    static LastReadingPointManager getNavigationHelper(EPub3ReaderActivity activity) {
        return activity.getBookModel();
    }

    static SpreadState getRenditionConfig(EPub3ReaderActivity activity) {
        return activity.pageController;
    }

    static void refreshChapterState(EPub3ReaderActivity activity) {
        if (activity.tableOfContentView != null) {
            activity.tableOfContentView.setCurrentPageIndex(activity.getCurrentPage());
        }
    }

    /**
     * Resizes an open contents popup to the given size.
     */
    static void applyPointSize(EPub3ReaderActivity activity, Point popupSize, Point displaySize) {
        if (activity.tocPopup != null && activity.tocPopup.isShowing()) {
            activity.tocPopup.update(popupSize.x, popupSize.y);
        }
    }

    private Point computePopupSize() {
        return getTocPopupSize();
    }

    static void applyConfigChange(EPub3ReaderActivity activity, int width, int height) {
        activity.handleConfigurationChange(width, height);
    }

    static void handleSettingsChanged(EPub3ReaderActivity activity) {
        activity.runOnUiThread(() -> activity.updateVolumeBar());
    }

    static void onLoadingDialogReady(EPub3ReaderActivity activity, LoadingDialog dialog) {
        activity.currentDialog = dialog;
    }

    /** The page shown is bookmarked, so the bookmark button removes its bookmark. */
    static boolean checkNextPage(EPub3ReaderActivity activity) {
        return activity.getProgressTracker().isBookmarked(activity.getCurrentPage() + 1);
    }

    static void refreshRecordState(EPub3ReaderActivity activity) {
        activity.updateRecordButton();
    }

    static void updateTurnEffect(EPub3ReaderActivity activity) {
        if (activity.pageTurnEffect != null && activity.webView != null) {
            activity.pageTurnEffect.onWebContentLoaded(activity.webView);
        }
    }

    /**
     * Moves one pager item forward with animation.
     */
    static void onNarrationAdvanced(EPub3ReaderActivity activity) {
        activity.goToNextPage();
    }

    private void setChromeVisible(boolean visible) {
        setSystemUiVisible(visible);
    }

    /**
     * setControlsVisible covers the system bars and the footer, while setChromeVisible covers only
     * the bars.
     */
    private void setControlsVisible(boolean visible) {
        setChromeVisible(visible);
        updateFooter(visible);
    }

    private void setUiHidden(boolean hidden) {
        setControlsVisible(!hidden);
    }

    /**
     * Keeps the header and footer flags equal to the bars' visibility.
     */
    private void updateControlsVisibility(boolean visible) {
        showHeader = visible;
        showFooter = visible;
        // The header is the page's overlay, once the book's views are bound; the footer goes with it.
        if (headerView != null) {
            updateOverlayVisibility();
            footerView.setVisibility(!isFullScreenLocked() && showFooter ? View.VISIBLE : View.GONE);
        }
    }

    private void onControlsShown() {
        resetAutoHideTimer();
    }

    private boolean isFullScreenLocked() {
        return fixedLayout;
    }

    private boolean isSystemUiLocked() {
        return fixedLayout;
    }

    private boolean shouldShowOverlay() {
        return showHeader && !tocVisible;
    }

    private boolean isOverlayVisible() {
        return headerView != null && headerView.getVisibility() == View.VISIBLE;
    }

    private void setOverlayVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void hideOverlays() {
        if (tocPopup != null && tocPopup.isShowing()) {
            tocPopup.dismiss();
        }
        if (gotoPageView != null && gotoPageView.getVisibility() == View.VISIBLE) {
            gotoPageView.hide();
        }
    }

    private void setChromeAutoHide(boolean enabled) {
        autoHideEnabled = enabled;
        if (!enabled) {
            uiHandler.removeCallbacks(autoHideRunnable);
        }
    }

    private void setUserInteracting(boolean interacting) {
        needsRefresh = interacting;
    }

    private void updateUiState() {
        updateProgressText();
        updateNoteButton();
    }

    private void updateNoteButton() {
        if (bookmarkButton != null && pageTurnEffect != null) {
            bookmarkButton.setSelected(getProgressTracker().isBookmarked(getCurrentPageNumber()));
        }
    }

    private void updateNavigationViews() {
        updateProgressText();
        if (footerView != null && pageTurnEffect != null) {
            footerView.setSelection(getSpineIndexForPage(pageTurnEffect.getCurrentItem()));
        }
    }

    private void refreshPageState() {
        updateRecordButton();
        updatePlayRecordingButton();
    }

    private void refreshPlaybackState() {
        updateReadAloudButtons();
    }

    private void refreshRecordButtons() {
        updateRecordButton();
    }

    private void refreshRecordViews() {
        if (recordViewsReady) {
            updateRecordButton();
            updatePlayRecordingButton();
        }
    }

    private void updateRecordControls() {
        refreshRecordViews();
    }

    private void updateRecordMenu() {
        invalidateOptionsMenu();
    }

    private void updateControls() {
        updateReadAloudButtons();
    }

    private void updateSoundState() {
        if (readToMeButton != null) {
            updateReadAloudButtons();
        }
    }

    private void refreshNarrationControls() {
        updateReadAloudButtons();
    }

    private void updateNarrationState(boolean active) {
        isPlaying = active;
        updateReadAloudButtons();
    }

    /**
     * The buttons are refreshed only once showSoundView has bound them.
     */
    private void setReadAloudActive(boolean active) {
        isPlaying = active;
        if (readToMeButton != null) {
            updateReadAloudButtons();
        }
    }

    private void setRecordingActive(boolean active) {
        recordingActive = active;
    }

    /**
     * canReadAloud and isAutoTurnSupported both report whether the package lists any SMIL models.
     */
    private boolean canReadAloud() {
        return hasMediaOverlay;
    }

    private boolean isAutoTurnSupported() {
        return hasMediaOverlay;
    }

    private void applyPageTurnState(boolean turning) {
        pageTurning = turning;
    }

    private void resetPageTurnState() {
        pageTurning = false;
        hidePageTurnIndicator();
    }

    private void resetState() {
        resetReadAloudState();
    }

    private void resetRecording() {
        if (readAloudController != null && readAloudController.isRecording()) {
            readAloudController.stopRecording();
        }
    }

    private void stopRecording() {
        readAloudController.stopRecording();
        isRecordingActive = false;
    }

    private void resetSpreadLayout() {
        spreadMode = SpreadState.SpreadMode.AUTO;
    }

    private void refreshContent() {
        if (webView != null) {
            webView.reload();
        }
    }

    private void reloadContent() {
        getReaderController(this).refresh();
    }

    private void resetServerState() {
        epubServer = null;
    }

    private void cancelPendingWork() {
        uiHandler.removeCallbacksAndMessages(null);
    }

    private void onContainerUnlocked() {
        Log.d(TAG, "onContainerUnlocked");
    }

    private boolean shouldRefreshPage() {
        return needsRefresh;
    }

    /**
     * Moves the pager to savedPageIndex when it is above 0.
     */
    private void restoreReaderState() {
        if (pageTurnEffect != null && savedPageIndex > 0) {
            pageTurnEffect.setCurrentItem(savedPageIndex, false);
        }
    }

    private void initDisplayState() {
        displayInfo = ProfileHelper.getAccountState(getContentResolver());
    }

    private ProfileHelper.AccountState getDisplayInfo() {
        return displayInfo;
    }

    private void updateRenditionMode() {
        updateSpreadMode();
    }

    /** The page shown holds a bookmark of the book's set, so the menu's item removes it. */
    private boolean isBookOpenForProfile() {
        return getProgressTracker().isBookmarked(getCurrentPageNumber());
    }

    private void onPlayRecordingClick(View view) {
        Integer position = getCurrentPosition();
        if (position != null) {
            onStartPlaybackClick(view);
        }
    }

    private void onStopPlaybackClick(View view) {
        readAloudController.stopPlaying();
        updateRecordButton();
    }

    private void onStartRecordingClick(View view) {
        if (readAloudController.startRecording()) {
            isRecordingActive = true;
        }
        updateRecordButton();
    }

    /**
     * Plays this profile's recordings; readAloudReady turns true again when onReadAloudFinished
     * runs.
     */
    private void onStartPlaybackClick(View view) {
        readAloudReady = false;
        readAloudController.startPlaying(readAloudController.getCurrentProfileRecords(), false, player -> onReadAloudFinished(player));
        updateRecordButton();
    }

    /**
     * With recordings, the user first picks a recording set; otherwise publisher narration starts
     * through startNarration(false).
     */
    private void onRecordStart(View view) {
        if (readAloudController.hasUserAudioRecords()) {
            new RecordSelectDialog(this, false).show();
            return;
        }
        startNarration(false);
    }

    private void onRecordDoneClick(View view) {
        resetRecording();
        exitRecordMode();
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    private void onRecordSettingsClick(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Removes every bookmark of this product, then rebuilds the list.
     */
    private void applyDialogChoice(DialogInterface dialog, int which) {
        getProgressTracker().removeAllBookmarks(getCurrentProductId());
        reloadBookmarks(true);
    }

    private void showSettingsDialog() {
        showReaderDialog();
    }

    private void initNarration() {
        audioInitialized = true;
        if (readAloudController == null) {
            readAloudController = new RecordController(this, commonReader);
        }
    }

    private void stopCurrentNarration() {
        if (readAloudController != null) {
            readAloudController.stopPlaying();
        }
        if (pendingNarration != null) {
            uiHandler.removeCallbacks(pendingNarration);
        }
    }

    private void onNarrationStarted() {
        setReadAloudActive(true);
    }

    private void onNarrationComplete(MediaPlayer player) {
        setReadAloudActive(false);
    }

    private void onPageNarrationComplete(MediaPlayer player) {
        onNarrationAdvanced(this);
    }

    /**
     * Runs the whole user narration start again with this recording, on whatever page is current
     * by then.
     */
    private void startDelayedNarration(AudioRecords.RecordingEntry recording) {
        startUserNarration(recording);
    }

    /**
     * Runs once: only the first content load dismisses the loading dialog.
     */
    private void onContentFirstLoaded() {
        if (firstLoad) {
            firstLoad = false;
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
    }

    private void onNarrationDelayElapsed() {
        narrationPending = false;
        readerController.continuePlayback();
    }

    // The reader as its helpers see a reader screen (navigation.PageNavigator): pages are the
    // content documents of the spine, numbered from 1; what only the main reader's engine has
    // (text locations, highlights drawn by the engine, newspapers) answers as absent.
    public void onMigrationConfirmed() { }
    public boolean isBookOpen2() { return isBookOpen(); }
    public String getBookFilePath() { return getFilePath(); }
    public String getLastClosedProductId() { return getCurrentProductId(); }
    public FormatType getDocumentType() { return getFormatType(); }
    public int getFileVersion() { return 3; }
    /**
     * 0 until the account state is read in onCreate; the profile id is narrowed to int.
     */
    public int getProfileId() { return displayInfo == null ? 0 : (int) displayInfo.getProfileId(); }
    public boolean isSampleOrSideloaded() { return product != null && (product.isSample() || product.isSideloaded()); }
    public boolean isMarkAsRead() { return false; }
    public boolean isNewspaperPageAvailable() { return false; }
    public boolean isLoading() { return isLoading; }
    public boolean isPaused() { return !isVisible; }
    public boolean isForeground() { return isVisible; }
    public boolean canShowDialogs() { return isVisible && !isFinishing(); }
    public boolean isLrpSyncDisabled() { return product != null && product.isSideloaded(); }
    public void onReadyToOpen() { }
    public void onDataLoaded() { }
    public String getOebpsPath(String path) { return path; }
    /**
     * Locations in this reader are 1-based pager items as text, so item 4 gives "5"; the parsers
     * below read them back.
     */
    public String getCurrentLocation() { return String.valueOf(pageTurnEffect.getCurrentItem() + 1); }
    public String getCurrentPageLabel() { return getCurrentLocation(); }
    public String getPageTitle() { return getSpineItemTitle(pageTurnEffect.getCurrentItem()); }
    public int getBookProgress() { return (int) (getProgress() * 100); }
    /**
     * Spine items after the current pager item: 10 spine items at item 3 give 10 - 3 - 1 = 6.
     */
    public Integer getRemainingPages() { return spineItems == null ? 0 : spineItems.size() - pageTurnEffect.getCurrentItem() - 1; }
    public boolean isPageCountFixed() { return true; }
    public String getCurrentPageId() { return spineItems == null ? null : ((SpineItem) spineItems.get(pageTurnEffect.getCurrentItem())).getIdRef(); }
    public boolean isPositionChanged() { return false; }
    /**
     * "5" gives 4.0; a non-numeric location throws NumberFormatException.
     */
    public double getPagePosition(String location) { return Integer.parseInt(location) - 1; }
    /**
     * findSpineIndex's 1-based result plus one, so the third item gives 4 and an unknown key gives
     * 1.
     */
    public int getPageForKey(String key) { return findSpineIndex(key) + 1; }
    public int getPageNumberForKey(String key) { return getPageForKey(key); }
    public int getPageIndexForLocation(String location) { return Integer.parseInt(location) - 1; }
    public int getPageNumberForLocation(String location) { return Integer.parseInt(location); }
    public int resolveLocation(String startLocation, String endLocation, int defaultValue) { return defaultValue; }
    public boolean fillLocations(String[] startLocations, String[] endLocations, int[] startPages, int[] endPages) { return false; }
    public boolean containsWord(String sentence) { return false; }
    public int getIntSetting(String section, String entry, int defaultValue) { return defaultValue; }
    public void setPageNumber(int pageNumber) { jumpToPage(pageNumber); }
    /**
     * A location containing '#' is a reading point and goes by its idref; any other is a 1-based
     * page number, so "12" opens page 12.
     */
    public void goToLocation(String location) { jumpToPage(location.contains("#") ? getPageForLrp(location) : Integer.parseInt(location)); }
    public void goToPageNumber(int pageNumber, String location) { jumpToPage(pageNumber); }
    public void seekToPage(int page, Object source) { jumpToPage(page); }
    public void handleInvalidPage(String location) { }
    /**
     * Sets the pager again through showPage with the current item.
     */
    public void refreshPage() { showPage(pageTurnEffect.getCurrentItem()); }
    public void requestPageUpdate() { refreshPage(); }
    public void isStoreReading(int position, View sourceView) { }
    public void isPortrait(String note) { }
    public void setSelectionMode(boolean value) { }
    public void onAnnotationAdded() { }
    public void onAnnotationChanged() { }
    public void onAnnotationChangedSetting() { }
    public void highlightAllAnnotations(String start, String end, boolean reformated) { }
    public void setPanelVisible(boolean visible) { setControlsVisible(visible); }
    public void onPanelOpened() { }
    public void onPopupRequested() { }
    public void onLookupRequested() { }
    public void onLinkClicked(String url) { }
    public void onSearchResult(String query, int totalResults) { }
    public void onScrubberStarted() { }
    public void onScrubberCompleted() { }
    public void onSeekCancelled() { }
    public void setVolumePaging(boolean volumeMode) { }
    public void setLowPowerMode(boolean lowPowerMode) { }
    public void onSleepStateChanged(boolean awake) { }
    public void startBackgroundTask() { }
    public boolean hasPageNumberChanged() { return false; }
    public boolean hasMarkRead() { return false; }
    public void onHideAnnotations() { }
    /**
     * Pager item plus one; the pager must exist, since it is read without a check.
     */
    public Integer getCurrentPageNumber() { return pageTurnEffect.getCurrentItem() + 1; }

    // The reader as the common reader helpers (the recorder, the tips) see it: each member is this
    // screen's own member for that job; the EPUB3 reader has no highlights drawn by an engine.
    private final CommonReaderInterface commonReader = new CommonReaderInterface() {
        // Writes the same dirty flag that onPause sets and onResume clears. This object is a field
        // initializer, so it exists before any lifecycle method builds a RecordController with it.
        public void setIsDirty(boolean b) { dirty = b; }
        public boolean isBookOpen() { return EPub3ReaderActivity.this.isBookOpen(); }
        public void onOobeDone() { getBookModel().kickOffLrp(); }
        public void removeHighlight(int position) { }
        public int highlightSelection(String start, String end, int color) { return -1; }
        public boolean highlightSelections(String[] starts, String[] ends, int[] colors, int[] ids) { return false; }
        public void removeResetHighlight() { }
        public void reformatForHighlightChanged() { }
        public void refreshForHighlightChanged() { }
        public void onHideAnnotations() { }
        public void onAnnotationRemoveNote() { }
        public void onAnnotationAddNote() { }
        public void onSetAnnotation() { }
        public String getFilePath() { return EPub3ReaderActivity.this.getFilePath(); }
        public boolean isShowingTwoPage() { return isDualPage(); }
        public boolean hasMarkRead() { return EPub3ReaderActivity.this.hasMarkRead(); }
        public int colorHighlightAt(String start, String end, int color) { return -1; }
        public int getCurrentPageNumber() { return EPub3ReaderActivity.this.getCurrentPageNumber(); }
        // Spine item count; 0 before the book is opened.
        public int getTotalPageCount() { return spineItems == null ? 0 : spineItems.size(); }
        public String getLastProductID() { return getCurrentProductId(); }
        public String getReformatLocation(String location) { return location; }
        // Reading point errors appear as a long toast rather than a dialog.
        public void showLRPErrorDialog(String message) { SafeToast.makeText(EPub3ReaderActivity.this, message, Toast.LENGTH_LONG).show(); }
        public void onBookmarksRemoveAll() { }
        public boolean hasMedia() { return hasMediaOverlay; }
        public boolean isFinishing() { return EPub3ReaderActivity.this.isFinishing(); }
        public void showSpinner(boolean show) { }
        // The position is the raw pager item.
        public double getCurrentPagePosition() { return pageTurnEffect.getCurrentItem(); }
        public String getProductID() { return getCurrentProductId(); }
        public String getCurrentPageLocation() { return String.valueOf(pageTurnEffect.getCurrentItem() + 1); }
        public BOOK_TYPE bookType() { return BOOK_TYPE.EPUB3; }
        public boolean isLocationExist(String location) { return false; }
        public boolean isReaderPaused() { return !isVisible; }
        public void setBookmarksInMemory(boolean inMemory) { }
        public void setAnnotationsInMemory(boolean inMemory) { }
        public void showScrubber(boolean show) { footerView.setVisibility(show ? View.VISIBLE : View.GONE); }
        public void onHighlightAllAnnotations(String start, String end, boolean selected) { }
        public boolean isSampleOrSideLoaded() { return product.isSample() || product.isSideloaded(); }
        public void onSetLookupWords() { }
        public void onAnnotationsRemoveAll() { }
        public void removeNoteIcon(com.bn.nook.reader.lib.ugc.UGCAnnotation note) { }
        public com.bn.nook.model.profile.Profile.ProfileInfo getCurrentProfileInfo() { return com.bn.nook.model.profile.Profile.getCurrentProfileInfo(getContentResolver()); }
        // Location strings are 1-based page numbers, as getCurrentPageLocation writes them.
        public void gotoPageLocation(String location) { jumpToPage(Integer.parseInt(location)); }
        public double getPrecisePageFromPageLocation(String location) { return Double.parseDouble(location); }
        public int getPageNumberFromPageLocation(String location) { return Integer.parseInt(location); }
        public int getPageCountFromMetaData() { return getPageCount(); }
        public int getPageNumberFromRepairedPageLocation(String location) { return Integer.parseInt(location); }
        public com.bn.nook.reader.lib.util.Constants.BookDNA getBookDNA() { return null; }
        public void gotoPage(int page, View source) { jumpToPage(page); }
        public boolean hasPageNumberChanged() { return EPub3ReaderActivity.this.hasPageNumberChanged(); }
        public String getBookmarkSnippet() { return null; }
        public Comparator<com.bn.nook.reader.lib.ugc.UGCAnnotation> getAnnotationComparator() { return null; }
        public void showHUD(boolean show) { setControlsVisible(show); }
        public void showRemoveAllBookmarkDialog() { confirmRemoveAllBookmarks(); }
    };
}
