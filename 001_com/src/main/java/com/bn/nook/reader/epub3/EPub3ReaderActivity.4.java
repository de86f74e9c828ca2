package com.bn.nook.reader.epub3;
import android.Manifest;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.epub3.ui.RecordProgressView;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.DeviceFlags;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.view.NookDialog;

import reader.ui.Epub3TipsHelper;
import reader.ui.JsAudioPlayer;
import reader.ReadAloudController;
import reader.ui.StringIds;
import reader.ui.ViewIds;

import navigation.PageNavigationCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import util.ActionBarUtils;
import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.EPub3;

import paging.PageNavigator;

import app.lrp.AnnotationSet;
import app.lrp.Annotation;
import app.lrp.LastReadingPointManager;
import reader.state.SpineEntry;

import dialogs.ImmersiveHelper;
import app.reader.dialogs.RedownloadErrorDialogFactory;

import layout.SpreadSettings;
import provider.MediaContract;

public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks {
    private static final String TAG = "EPub3ReaderActivity";
    private static final int MSG_CAPTURE_SNAPSHOT = 1001;
    private static final int REQUEST_CODE_AUDIO_PERMISSION = 1;
    private static final long GENERATE_SNAPSHOT_DELAY = 500L;
    private static final float INITIAL_BRIGHTNESS = -1.0f;
    private static final int INITIAL_INJECT_COUNT = 0;
    private static final int INITIAL_PAGE = 0;
    private static final boolean DEFAULT_AUTO_TURN = false;

    /**
     * This field initializer runs during construction, before the fields declared below it.
     * bookModel has no initializer, so the instance getBookModel() creates here is the one kept.
     */
    public ReceiverForLRP lrpReceiver =
            new ReceiverForLRP(this, getBookModel());

    private float brightness = INITIAL_BRIGHTNESS;
    private int injectCount = INITIAL_INJECT_COUNT;
    private int currentPage = INITIAL_PAGE;
    private int lastOrientation;
    private int lastIndex;
    private boolean autoTurnEnabled = DEFAULT_AUTO_TURN;
    private boolean readAloudReady = true;
    private boolean needsRefresh = false;
    private boolean allowTapTurn = true;
    private boolean hasNightMode = false;
    private boolean snapshotPending = false;
    private boolean miniPdpSticky = false;
    private boolean autoPlay;
    private boolean isLoading;
    private boolean isPrepared = false;
    private Point popupSize;
    private Point viewportSize;
    private Point displaySize;
    private Product product;
    private DebugFlags.Mode debugMode;
    private ErrorReporter licenseManager;
    private Container container;
    private org.readium.nook.sdk.android.Package epubPackage;
    private Certificate certificate;
    private String bookId;
    private String bookPath;
    private String cachedKey;
    private String pendingUrl;
    private String baseUrl;

    private ImmersiveHelper currentDialog;
    private GotoPageView gotoPageView;
    private FooterView footerView;
    private RecordProgressView recordProgress;
    public EPub3ReaderReceiver readerReceiver =
            new EPub3ReaderReceiver(this);
    private BookmarkLoader bookmarkLoadTask;
    private MenuItem manageAudioMenuItem;
    private JsAudioPlayer audioPlayer;
    private ReadAloudController readAloudController;
    private EPub3WebView webView;
    private WebView auxWebView;
    private FrameLayout fullscreenContainer;
    private PageTurnEffect pageTurnEffect;
    private Epub3TipsHelper tipsHelper;
    private PopupWindow tocPopup;
    private View controlsContainer;
    private View infoView;
    private TextView recordProgressButton;
    private TextView currentPageView;
    private TextView bookmarkButton;
    private WeakReference volumeBarRef;
    private ViewGroup contentLayout;
    private ViewGroup contentContainer;
    private List spineItems;
    private Handler uiHandler;
    private Handler snapshotHandler;
    private final SystemUiController layoutHelper;
    private Runnable autoHideRunnable;
    private LastReadingPointManager bookModel;
    private AnnotationSet progressTracker;
    private SpreadSettings.SpreadMode paginationMode = SpreadSettings.SpreadMode.AUTO;
    private boolean isRtl = false;
    private boolean dualPage = false;
    private boolean immersive = false;
    private boolean backPressed = false;
    private boolean pendingClose = false;
    private boolean dirty = false;
    private boolean isReadyForSnapshot;
    private ArrayList ccHashes;
    private ContentObserver contentObserver;

    /**
     * These static setters let other classes in this package write this activity's private state.
     */
    static void setAudioPlayer(EPub3ReaderActivity activity, JsAudioPlayer player) {
        activity.audioPlayer = player;
    }

    static void refreshNavigation(EPub3ReaderActivity activity) {
        activity.updateNavigationViews();
    }

    static void setBookmarkLoadTask(EPub3ReaderActivity activity, BookmarkLoader task) {
        activity.bookmarkLoadTask = task;
    }

    static void setCurrentDialog(EPub3ReaderActivity activity, ImmersiveHelper helper) {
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

    private void applyImmersive() {
        ImmersiveHelper.applyWindowFlags(getWindow(), this);
    }

    private void releaseWebViews() {
        // Pending snapshot messages are dropped first so no capture runs against the aux WebView
        // being torn down below.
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
            // fullscreenContainer must be non-null whenever auxWebView exists.
            fullscreenContainer.removeAllViews();
            auxWebView = null;
        }

        baseUrl = null;
    }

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

        // Returns true only when both permissions are already granted. Otherwise the request is
        // sent, isPrepared is set and false is returned, so callers must wait for the permission
        // result.
        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(EPub3ReaderActivity.this, (String[])permissions.toArray(new String[permissions.size()]), REQUEST_CODE_AUDIO_PERMISSION);
            isPrepared = true;
            return false;
        }

        return true;
    }

    private void evaluateScriptOnWebView(String script, ValueCallback callback) {
        // The whole script text is written to the debug log before it is evaluated.
        Log.d(TAG, "WebView evaluateJavascript: " + script);

        webView.evaluateJavascript(script, callback);
    }

    private void showEpubErrorDialog() {
        // The SDK error handler is detached and the recorded errors are cleared before the dialog
        // opens, so one batch of errors produces one dialog.
        if(licenseManager.hasErrors()) {
            EPub3.setSdkErrorHandler(null);
            licenseManager.clearErrors();
            RedownloadErrorDialogFactory factory = new RedownloadErrorDialogFactory();

            if(product.isSideloaded()) {
                factory.markNeedsRedownload();
            } else {
                // The counter is kept per EAN. Feedback is offered only when an earlier failure
                // for this EAN was already counted, and every failure adds 1.
                int retries = DeviceFlags.getOpenFailRetryValue(this, product.getEan());
                factory.setFeedbackAllowed(retries > 0);
                DeviceFlags.saveOpenFailRetryValue(this, product.getEan(), retries + 1);
            }

            factory.createDialog(this, this).show();
        }
    }

    // Decodes the base64 snapshot, stores it as a JPEG and schedules the next capture.
    private void saveSnapshot(int index, String data) {
        // An empty result cancels every pending capture message, which ends the snapshot chain
        // until something schedules a new one.
        if(TextUtils.isEmpty(data)) {
            Log.e(TAG, "saveSnapshot: Invalid index: " + index + ", uri: " + data);

            snapshotHandler.removeCallbacksAndMessages(null);
        } else {
            Log.d(TAG, "saveSnapshot: " + index + ", dataUri.length() = " + data.length());

            Bitmap thumbnail = null;
            OutputStream fos = null;

            try {
                int quality = ImageSizeUtils.computeJpegQuality(displaySize);
                // Flag 0 is Base64.DEFAULT. Decode or write failures are caught below, so the
                // footer is still notified and the chain still continues.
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

                // Recycled in finally so the bitmap is released whether or not compress succeeded.
                if(thumbnail != null)
                    thumbnail.recycle();
            }

            if(footerView != null) {
                footerView.onThumbnailSaved(index);
            }

            System.gc();
            // Boxing with Integer.valueOf makes this remove(Object), dropping the entry equal to
            // index; a bare int would call remove(int) and drop whatever sits at that position.
            // The entry is removed even when decoding or writing failed, so a failed index is not
            // captured again.
            ccHashes.remove(Integer.valueOf(index));

            Log.d(TAG, "saveSnapshot: saved index: " + index + ", remain size " + ccHashes.size() + ", start generate with delay " + GENERATE_SNAPSHOT_DELAY + " ms ");

            // At most one capture message is pending at a time; the next one runs 500 ms after
            // this save finishes.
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
                // Splits on commas, or on spaces when the content has no comma. The result is used
                // only when it has exactly two entries. evaluateJavascript returns a JSON string,
                // so the value arrives quoted, e.g. "width=600, height=800" with its quotes,
                // giving ["\"width=600", " height=800\""].
                List<String> metaList = new ArrayList<String>(Arrays.asList(value.split(!value.contains(",")? " ":",")));

                if(metaList.size() == 2) {
                    if(popupSize == null)
                        popupSize = new Point(0, 0);

                    for(String entry : metaList) {
                        if(entry.contains("=")) {
                            List<String> keyValue = new ArrayList<String>(Arrays.asList(entry.split("=")));

                            if(keyValue.size() > 1) {
                                // Quotes are stripped from both sides, so the example yields key
                                // "width" with value 600 and key "height" with value 800. Keys are
                                // matched with contains, not equality.
                                String key = keyValue.get(0).replaceAll("\"", "").trim();
                                String val = keyValue.get(1).replaceAll("\"", "").trim();

                                Log.d(TAG, "captureThumbnailFromViewportSize: key = " + key + ", val = " + val);

                                try {
                                    if(key.contains("width")) {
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

                    // Thumbnail state is refreshed only when both dimensions came out positive. A
                    // missing or unparsable dimension keeps its earlier value, or 0 on the first
                    // run.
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

    private void positionTocPopup() {
        Point size = computePopupSize();
        int actionBarHeight = ActionBarUtils.getActionBarHeight(EPub3ReaderActivity.this);
        View actionViewLayout = findViewById(ViewIds.action_toc);
        int[] firstLocation = new int[2];
        actionViewLayout.getLocationInWindow(firstLocation);

        Log.d(TAG, "actionViewLocation = " + Arrays.toString(firstLocation));
        Log.d(TAG, "menuView.getHeight() = " + actionViewLayout.getHeight());
        Log.d(TAG, "actionBarHeight = " + actionBarHeight);

        // Half the gap between the bar and the action view. With a bar height of 56 and a view
        // height of 48 the offset is 4, so the popup top sits 52 px below the view's top, which is
        // the bar's bottom edge when the view is centred in the bar.
        int offset = (actionBarHeight - actionViewLayout.getHeight()) / 2;
        tocPopup.update(firstLocation[0], firstLocation[1] + actionBarHeight - offset, size.x, size.y);
    }

    private boolean handleSdkError(int code, String errorText, boolean isSevereError) {
        Log.e(TAG, "handleSdkError: isSevereEpubError? " + isSevereError + ", #" + code + ": " + errorText);

        // Only severe errors are recorded, so only they can lead to showEpubErrorDialog showing
        // anything. The method returns true for every error.
        if(isSevereError) {
            licenseManager.addCodedError("com.bn.ePub3Reader.ErrorDomain #", code, errorText);
        }

        return true;
    }

    private void reportBug() {
        String feedbackSubject = AppSettingsUtils.getFeedbackSubject(this);
        String bugPrefix = getString(StringIds.nook_app_feedback_bugs);
        String subject = feedbackSubject + bugPrefix;
        licenseManager.sendBugReport(subject);
    }

    /**
     * Checks run in priority order: a visible action bar is hidden first, then an open go-to-page
     * view, then left or right page turns outside the edge zone. Chrome is shown only for a centre
     * tap outside fixed layout.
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

    private void handleAutoTurn(boolean forward) {
        // Nothing happens unless a pending close was set. Forward turns also need allowsTapTurn().
        if(pendingClose) {
            if(readAloudReady && (!forward || allowsTapTurn())) {
                if(isPageAvailable(pageTurnEffect.getCurrentPage() + 1)) {
                    resetState();
                } else if(!needsRefresh) {
                    showPageTurnIndicator();
                } else {
                    pageTurnEffect.goToPage(pageTurnEffect.getCurrentPage() + 1, true);
                    backPressed = true;
                }
            }
        }
    }

    /**
     * Consumes every event but acts only on ACTION_UP, so a gesture triggers at most one tap
     * action.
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

        // Only for sideloaded books, and only when the count differs from getProfileId(). That
        // value is written to the media row matching the product's EAN. A failing getPageCount()
        // is treated as 0.
        if(product.isSideloaded() && pageCount != getProfileId()) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("page_count", Integer.valueOf(getProfileId()));
            getContentResolver().update(MediaContract.CONTENT_URI, contentValues, "ean=?", new String[] {String.valueOf(product.getEan())});
        }
    }

    private void updateReadAloud() {
        // The start and end checks are independent, so a controller reporting both moves back and
        // then forward.
        if(readAloudController != null) {
            if(readAloudController.isAtStart()) {
                readAloudController.goPrevious();
            }

            if(readAloudController.isAtEnd()) {
                readAloudController.goNext();
            }

            refreshPageState();
        }
    }

    private void goToNextPage() {
        PageTurnEffect effect = pageTurnEffect;
        effect.goToPage(effect.getCurrentPage() + 1, true);
    }

    private void showPage(int page) {
        pageTurnEffect.goToPage(mapPageIndex(page), false);
    }

    /**
     * Cancels any pending chrome auto-hide while the tips are shown.
     */
    private void showTips() {
        (tipsHelper = new Epub3TipsHelper(this, this)).show(contentLayout, isRtl, isPageAvailable(pageTurnEffect.getCurrentPage() + 1));
        uiHandler.removeCallbacks(autoHideRunnable);
    }

    private void jumpToPage(int page) {
        // page is 1-based here, so 1 becomes index 0 before it is mapped to a spread. No
        // navigation happens if that spread is already showing.
        int target = mapPageIndex(page - 1);
        if (pageTurnEffect.getCurrentPage() != target) {
            pageTurnEffect.goToPage(target, false);
        }
    }

    // Scales the HTML viewport size down to at most half of the screen for thumbnails.
    private void calculateThumbnailSize() {
        // Example screen 1200x1920: maxHalf = 960, minHalf = 600.
        int maxHalf = Math.max(ReaderCommonUIUtils.getScreenWidth(), ReaderCommonUIUtils.getScreenHeight()) / 2;
        int minHalf = Math.min(ReaderCommonUIUtils.getScreenWidth(), ReaderCommonUIUtils.getScreenHeight()) / 2;
        int width = popupSize.x;
        int height = popupSize.y;
        float scale;
        // A landscape viewport of 1600x1000 gets scale 960/1600 = 0.6, giving 960x600. A square
        // viewport takes the portrait branch.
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

    private void goToPreviousPage() {
        PageTurnEffect effect = pageTurnEffect;
        effect.goToPage(effect.getCurrentPage() - 1, true);
    }

    private void onRecordControlClicked(View view) {
        // Record buttons and the record menu are refreshed only on the start path. Both paths end
        // by updating the record controls.
        if (readAloudController.isAtStart()) {
            readAloudController.goPrevious();
            refreshPageState();
            refreshPlaybackState();
            refreshRecordButtons();
            updateRecordMenu();
        }
        if (readAloudController.isAtEnd()) {
            readAloudController.goNext();
            refreshPageState();
            refreshPlaybackState();
        }
        updateRecordControls();
    }

    private void showRecordProgress(View view) {
        // Bound only once the spine list exists. readAloudController must already be set at that
        // point.
        if (spineItems != null) {
            (recordProgress = (RecordProgressView) findViewById(ViewIds.record_progress_view)).bind(spineItems, readAloudController.getRecords(), this, this);
        }
    }

    private void hideControls() {
        setControlsVisible(false);
    }

    @Override
    public void onPanelVisibilityChanged(boolean visible) {}

    public void setPendingClose(boolean enabled) {
        pendingClose = enabled;
        // Turning this on disables chrome auto-hide. Turning it off does not re-enable it.
        if (enabled) {
            setChromeAutoHide(false);
        }
    }

    @Override
    public void onBookmarkStateChanged(boolean state) {}

    @Override
    public void onAnnotationsLoaded() {}

    @Override
    public void onPageRendered() {}

    @Override
    public boolean isRightToLeft() {
        return isRtl;
    }

    /**
     * lrpReceiver handles read-position, LRP migration and connectivity actions. readerReceiver
     * handles reader launch, finish, status bar, volume-key page turn, mini PDP and bookmark
     * migration actions.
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
    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {}

    public void setMiniPdpSticky(boolean sticky) {
        Log.i(TAG, "setMiniPdpSticky = " + sticky);
        miniPdpSticky = sticky;
    }

    public void setSpreadMode(SpreadSettings.SpreadMode mode) {
        // AUTO is resolved before the comparison, so content is reloaded only when the resolved
        // mode actually changes.
        if (mode == SpreadSettings.SpreadMode.AUTO) {
            mode = getDefaultSpreadMode();
        }
        if (mode != paginationMode) {
            paginationMode = mode;
            // The rendition spread comes from the package, so epubPackage must be loaded before
            // the mode changes.
            dualPage = isSpreadEnabled(epubPackage.getRenditionSpread(), paginationMode);
            reloadContent();
        }
    }

    @Override
    public int getProductPageCount() {
        Product current = product;
        // Returns 0 both when there is no product and when its page count cannot be read.
        if (current != null) {
            try {
                return current.getPageCount();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void confirmRemoveAllBookmarks() {
        new NookDialog.Builder(this).setTitle(StringIds.remove_all_bookmarks_conf_title).setMessage(StringIds.remove_all_bookmarks_conf_text)
                .setNegativeButton(StringIds.cancel_label, (dialog, which) -> onRemoveAllCancelled(dialog, which))
                .setPositiveButton(StringIds.remove_all_button_lable, (dialog, which) -> applyDialogChoice(dialog, which)).show();
    }

    public void finishIfSideloaded() {
        if (DebugFlags.enabled) {
            Log.d(TAG, "Finished Reader If Sideloaded (" + product.isSideloaded() + ")");
        }
        if (product.isSideloaded()) {
            finish();
        }
    }

    @Override
    public void onReportBug() {
        reportBug();
    }

    @Override
    public String getSpineItemTitle(int index) {
        // An out-of-range index or a missing spine list yields null instead of an exception.
        try {
            return ((SpineEntry) spineItems.get(index)).getTitle();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Integer getLastPageNumber() {
        // lastIndex is 0-based and the result is 1-based. Null is returned when auto-turn is off.
        if (autoTurnEnabled) {
            return lastIndex + 1;
        }
        return null;
    }

    @Override
    public boolean isSpreadLayout() {
        return isDualPage();
    }

    @Override
    public boolean isImmersiveMode() {
        return immersive;
    }

    @Override
    public void onLocationChanged(String location) {}

    // Converts a single-page index into a spread index when two pages are shown side by side.
    @Override
    public int mapPageIndex(int page) {
        if (dualPage) {
            page++;
            page /= 2;
        }
        return page;
    }

    public FrameLayout getMiniPdpContainer() {
        return (FrameLayout) findViewById(ViewIds.mini_pdp);
    }

    @Override
    public void onNavigationStarted() {}

    @Override
    public void onNavigationFinished() {}

    @Override
    public boolean isDualPage() {
        return dualPage;
    }

    @Override
    public void onAnnotationsCleared() {}

    @Override
    public Comparator<Annotation> getAnnotationComparator() {
        return null;
    }

    @Override
    public String getDisplayTitle() {
        return getTitleText();
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public final DebugFlags.Mode getDebugMode() {
        return debugMode;
    }

    // Converts a spread index back into a single-page index.
    @Override
    public int unmapPageIndex(int page) {
        if (dualPage) {
            return page == 0 ? 0 : page * 2 - 1;
        }
        return page;
    }

    @Override
    public int getPageForHref(String href) {
        return findPageIndex(href);
    }

    public LastReadingPointManager getBookModel() {
        if (bookModel == null) {
            bookModel = new LastReadingPointManager(this);
        }
        return bookModel;
    }

    @Override
    public String resolveHref(String href) {
        return null;
    }

    public AnnotationSet getProgressTracker() {
        if (progressTracker == null) {
            progressTracker = new AnnotationSet(this);
        }
        return progressTracker;
    }
}
