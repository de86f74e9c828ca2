package com.bn.nook.reader.epub3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.model.ProfileHelper;

import app.display.ReaderCommonUIUtils;
import app.display.SystemUiController;
import app.audio.records.AudioRecords;
import app.audio.records.ImageFileName;
import records.ReadingSettings;
import app.lrp.LastReadingPointManager;
import dialogs.DialogController;
import app.reader.dialogs.TipsHelper;
import status.LoadingHelper;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.epub3.ui.FooterView;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ProfileStats;
import com.bn.nook.util.ReaderListener;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SyncUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.AnalyticsUtils;

import readercore.DrawableIds;
import reader.ui.Epub3TipsHelper;
import readercore.ReadAloudController;
import reader.ui.StringIds;
import reader.ui.ViewIds;

import reader.state.DeviceHelper;

import paging.PageNavigationCallback;

import java.io.File;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.model.OpenPageRequest;
import org.readium.nook.sdk.android.launcher.util.EpubServer;

import navigator.PageNavigator;

/**
 * Reader screen for EPUB3 books. It drives page navigation, publisher and user narration, the last
 * reading point and usage analytics, and it pauses and resumes the WebView and page-turn effect
 * with the activity lifecycle.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity implements
        PageNavigator, PageNavigationCallback, ReaderListener {
    private static final String TAG = "EPub3ReaderActivity";
    /**
     * Handler message code for the delayed thumbnail check. It is removed before each send, so at
     * most one check is queued.
     */
    private static final int MSG_THUMBNAIL_CHECK = 1001;

    private Product product;
    private MenuItem soundMenuItem;
    private MenuItem manageAudioMenuItem;
    private Point viewportSize;
    private TextView currentPageView;
    private GotoPageView gotoPageView;
    private PopupWindow tocPopup;
    private TableOfContentLoader backgroundTask;
    private EPub3WebView webView;
    private Container container;
    private ReadingSettings readingSettings;
    private ChapterSelectionListener readerController;
    private EpubServer epubServer;
    private Epub3TipsHelper tipsHelper;
    private EpubServer secondaryServer;
    private Certificate certificate;
    private Button actionButton;
    private PageTurnEffect pageTurnEffect;
    private DialogController dialogController;
    private List spineItems;
    private ReadAloudController readAloudController;
    private List chapterList;
    private AudioRecords.Recording currentRecording;
    private Handler uiHandler;
    private int savedPageIndex;
    private ProfileHelper.AccountState displayInfo;
    private ReadingSettings pendingSettings;
    private Runnable pendingNarration;
    private LastReadingPointManager lrpManager;
    private String bookId;
    private int spineIndex;
    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);
    private float brightness = -1.0f;
    private boolean bookLoaded = false;
    private boolean dirty = false;
    private boolean twoPageSpread = false;
    private ReadingSettings.Mode settingsMode = ReadingSettings.Mode.AUTO;
    private boolean slideTransition = true;
    private boolean pageTurning = false;
    private boolean skipSystemUiReset = false;
    private boolean restored = false;
    private boolean audioInitialized = false;
    private boolean autoNarration = false;
    private boolean pendingClose = false;
    private boolean autoPlay = false;
    private boolean narrationPending = true;
    private boolean narrationIdle = true;
    private boolean settingsChanging = false;
    private boolean publisherNarration = false;
    private boolean pendingNavigation = false;
    private boolean keepSystemUi = false;
    private Runnable delayedRunnable;
    private boolean inTransition;
    private boolean isOpening;
    private boolean isLoading;
    private final SystemUiController layoutHelper;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // inTransition is set in onResume from the volume-paging setting, so volume keys are only
        // taken over while that setting is on.
        if (inTransition) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // A visible overlay swallows the volume key, so neither the page nor the
                    // system volume changes.
                    if (isOverlayVisible()) {
                        return true;
                    }
                    // With pendingClose set, the key falls through to super and keeps its normal
                    // volume behaviour.
                    if (!pendingClose) {
                        // This flips the analytics value from "No", set in onResume, to "Yes" on
                        // the first volume page turn.
                        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = "Yes";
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

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Converts dp to pixels using the 160 dpi baseline. For example, 480 dpi gives 3.0, so 360
        // dp wide becomes 1080 px.
        float dpr = getResources().getDisplayMetrics().densityDpi / 160.0f;
        handleConfigurationChange(Math.round(newConfig.screenWidthDp * dpr), Math.round(newConfig.screenHeightDp * dpr));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == ViewIds.action_bookmark) {
            readerController.toggleBookmark();
            return true;
        } else if (itemId == ViewIds.action_toc) {
            showTocPopup();
            return true;
        } else if (itemId == ViewIds.action_jump_to_page) {
            showGotoPage();
            return true;
        } else if (itemId == ViewIds.action_sound) {
            showSoundView();
            return true;
        } else if (itemId == ViewIds.action_manage_audio) {
            showSettingsDialog();
            return true;
        } else if (itemId == ViewIds.action_adjust_brightness) {
            showLoadingDialog();
            return true;
        } else if (itemId == ViewIds.action_view_details) {
            AnalyticsManager.getInstance().contentConsumedData.incrementInfoCount();
            AnalyticsManager.getInstance().pdpData.mShopSection = "EB";
            LaunchUtils.showProductDetails(this, getProductId(), null);
        } else if (itemId == ViewIds.action_settings) {
            // The product travels as marshalled parcel bytes under "marshalledParcelableProduct",
            // and the receiver must read it back under the same key.
            ParcelableProduct parcelableProd = ParcelableProduct.copyOf(product);
            Bundle bundle = new Bundle();
            bundle.putByteArray("marshalledParcelableProduct", parcelableProd.toBytes());
            Intent readerSettingsForBookIntent = new Intent("com.bn.nook.reader.intent.action.readersettings");
            readerSettingsForBookIntent.putExtras(bundle);
            readerSettingsForBookIntent.putExtra("need_launch_reader", true);
            startActivity(readerSettingsForBookIntent);
        } else if (itemId == ViewIds.action_share) {
            CommonLaunchUtils.shareQuote(this, product, AnalyticsUtils.ShareScreenType.READER);
        }
        // The details, settings and share items also end up here and return false after launching.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dirty stays true from pause until the next onResume clears it.
        dirty = true;
        // No position is saved while the book is still opening, or when no current page is known.
        if (!isOpening) {
            Integer currentPage = getCurrentPageIndex();
            if (currentPage != null) {
                getLrpManager().savePosition(bookId, currentPage, false, false);
            }
        }
        SyncUtils.triggerSync();
        hideOverlays();
        // These pendingClose branches mirror the ones in onResume. Recorded narration pauses the
        // controller, while other narration is toggled only when isLoading is set.
        if (pendingClose) {
            if (autoPlay) {
                if (readAloudController != null) {
                    readAloudController.pause();
                }
            } else if (isLoading) {
                readerController.togglePlayback();
            }
        }

        // Reporting and saving each get their own freshly built report.
        AnalyticsManager.reportContentConsumed(buildConsumedReport());
        AnalyticsManager.saveContentConsumed(buildConsumedReport());
        ReaderCommonUIUtils.onReaderPause(isFinishing());

        pageTurnEffect.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(ViewIds.action_bookmark);
        if (isBookOpenForProfile()) {
            m.setTitle(StringIds.cnp_remove_bookmark);
        } else {
            m.setTitle(StringIds.cnp_add_bookmark);
        }

        // The sound icon shows "start" while pendingClose is set, and "stop" otherwise.
        if (pendingClose) {
            soundMenuItem.setIcon(DrawableIds.bn_ic_volume_start);
        } else {
            soundMenuItem.setIcon(DrawableIds.bn_ic_volume_stop);
        }

        manageAudioMenuItem.setVisible(canStartRecording());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, so nothing is done.
        if (grantResults.length == 0) {
            return;
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A granted runtime permission is not enough on its own. Folder-access mode still
            // needs a folder URI, and other modes still need all-files access before recording.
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
            // Denied with no rationale to show means the system will not ask again, so a custom
            // dialog is shown instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                CustomDialogFragment.create(getSupportFragmentManager(), toString(),
                        dialog -> showStoragePermissionDialog(dialog));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setBackgroundColor(getColor(android.R.color.black));
        LoadingHelper.setState(LoadingHelper.State.CURRENTLY_READING);
        dirty = false;
        ReaderCommonUIUtils.keepScreenOn(getWindow());
        // The viewport is re-measured on every resume because the content size can differ after a
        // configuration or window change.
        viewportSize = new Point(ReaderCommonUIUtils.getContentWidth(), ReaderCommonUIUtils.getReaderContentHeight());

        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.EPUB3_READER);
        AnalyticsManager.getInstance().tagActiveComponent("READER");

        // Consumption stats are cleared and restarted on every resume, so each foreground session
        // is measured on its own.
        AnalyticsManager.getInstance().contentConsumedData.clear();
        AnalyticsManager.getInstance().contentConsumedData.setStartTime();
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        AnalyticsManager.getInstance().contentConsumedData.mZoomViewAvailable = true;
        AnalyticsManager.getInstance().contentConsumedData.mAlwaysStatusBar = DeviceHelper.isStatusBarAlwaysShown(this, displayInfo.profileId);
        AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = slideTransition ? "Slide" : "None";

        inTransition = DeviceHelper.isVolumePagingEnabled(this);
        // "Disabled" marks volume paging as off. "No" means it is on but not used yet; onKeyDown
        // sets "Yes".
        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = inTransition ? "No" : "Disabled";

        // The controller is created lazily because releaseReadAloudController sets it to null.
        if (readAloudController == null) {
            readAloudController = new ReadAloudController(this, this);
        }
        // Narration flags start as "No" when the source exists, or null when it does not. Starting
        // narration later overwrites them with "Yes" or "Auto".
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByPublisher = hasPublisherNarration() ? "No" : null;
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByUser = readAloudController.hasRecordings() ? "No" : null;

        if (!keepSystemUi && !skipSystemUiReset && !DeviceUtils.isInMultiWindow(this)) {
            setSystemUiVisible(false);
        }
        // skipSystemUiReset only suppresses hiding for a single resume.
        skipSystemUiReset = false;
        if (shouldRefreshPage()) {
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
                showMiniPdp();
            }
            pendingNavigation = false;
        }
        if (pendingClose) {
            if (autoPlay) {
                readAloudController.resume();
            } else if (!isLoading) {
                readerController.togglePlayback();
            }
        }

        TipsHelper tips = this.tipsHelper;
        // A pending tip triggers a reading-point sync on resume, and onTipsClosed syncs again.
        if (tips != null && tips.isTipPending()) {
            getLrpManager().sync();
        }

        refreshLayout();
        updateRenditionMode();
        refreshThemeFlag();
        loadSideloadPreference();

        restoreReaderState();
        pageTurnEffect.resume();
        ReaderUtils.verifyIngestionHashes(this, product);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The WebView follows start and stop, not resume and pause, so content keeps running while
        // the activity is paused but still visible, for example in multi-window.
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

    @Override
    public void onNarrationStateChanged(boolean active) {
        // The callback may arrive off the main thread, so the UI update is posted to it.
        runOnUiThread(() -> updateNarrationState(active));
    }

    @Override
    public void onContentReady() {}

    public void resetPlayback() {
        readerController.resetPlayback();
    }

    @Override
    public List<SpineItem> getSpineItems() {
        return spineItems;
    }

    public void postNarrationRefresh() {
        runOnUiThread(() -> refreshNarrationControls());
    }

    @Override
    public void setSystemUiVisible(boolean visible) {
        // Showing always succeeds. Hiding is skipped while the system UI is locked.
        if (visible) {
            layoutHelper.show();
        } else if (!isSystemUiLocked()) {
            layoutHelper.hide();
        }
    }

    @Override
    public void onPageTurnFinished(int page) {
        pageTurning = false;
    }

    /**
     * Reached directly and, with true, at the end of startUserNarration. Both methods are
     * synchronized on this activity, and the nested call re-enters the same lock.
     */
    public synchronized void startNarration(boolean userRecording) {
        if (!audioInitialized) {
            initNarration();
        }
        if (!userRecording) {
            AnalyticsManager.getInstance().contentConsumedData.mNarratedByPublisher = autoNarration ? "Auto" : "Yes";
        }
        // Works on a copy, so readingSettings stays unchanged until applySettings runs. Equal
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
            stopCurrentNarration();
            applySettings(settings);
        }
    }

    @Override
    public boolean hasPublisherNarration() {
        return publisherNarration;
    }

    @Override
    public PageNavigator.ReaderType getReaderType() {
        return PageNavigator.ReaderType.EPUB3;
    }

    public void startPublisherNarration() {
        ReadingSettings settings = new ReadingSettings(readingSettings);
        settings.setUserNarration(true);
        settings.setPublisherNarration(false);
        settingsChanging = true;
        // A false result from applySettings is treated like "nothing changed": flags are reset and
        // playback continues.
        if (!applySettings(settings)) {
            settingsChanging = false;
            narrationPending = false;
            readerController.continuePlayback();
        }
    }

    public synchronized void startUserNarration(AudioRecords.Recording recording) {
        // Without a known current page, nothing is started and no flags change.
        Integer currentPage = getCurrentPageIndex();
        if (currentPage == null) {
            return;
        }
        if (!audioInitialized) {
            initNarration();
        }
        AnalyticsManager.getInstance().contentConsumedData.mNarratedByUser = autoNarration ? "Auto" : "Yes";
        currentRecording = recording;
        autoPlay = true;
        // In a two-page spread, page 1 is still treated as a single page.
        if (twoPageSpread && currentPage.intValue() != 1) {
            // Two pages are shown: play the left page's audio, then the right page's
            if (recording.hasAudio(currentPage) && recording.hasAudio(currentPage.intValue() + 1)) {
                narrationIdle = false;
                readAloudController.play(recording, false, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // The second play call passes true and runs once the first clip completes.
                        // When it completes too, narration goes idle and not pending.
                        EPub3ReaderActivity.getReadAloudController(EPub3ReaderActivity.this)
                                .play(recording, true, new MediaPlayer.OnCompletionListener() {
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
            } else if (recording.hasAudio(currentPage) && !recording.hasAudio(currentPage.intValue() + 1)) {
                narrationIdle = false;
                readAloudController.play(recording, false, player -> onPageNarrationComplete(player));
                onNarrationStarted();
            } else if (!recording.hasAudio(currentPage) && recording.hasAudio(currentPage.intValue() + 1)) {
                // Only the right page has audio, so playback starts after a 5000 ms delay. The
                // runnable is kept in pendingNarration so it can be removed from uiHandler.
                pendingNarration = () -> startDelayedNarration(recording);
                uiHandler.postDelayed(pendingNarration, 5000L);
            } else {
                // Neither page has audio, so narration is marked idle and not pending.
                // startNarration(true) below still runs.
                narrationPending = false;
                narrationIdle = true;
            }
        } else if (recording.hasAudio(currentPage)) {
            narrationIdle = false;
            readAloudController.play(recording, false, player -> onNarrationComplete(player));
        } else {
            // No audio on this page: narration counts as busy and onNarrationDelayElapsed runs
            // after 5000 ms.
            narrationIdle = false;
            pendingNarration = () -> onNarrationDelayElapsed();
            uiHandler.postDelayed(pendingNarration, 5000L);
        }
        // Every path that passed the null-page check ends here, switching the settings to user
        // narration.
        startNarration(true);
    }

    @Override
    public ProfileHelper.AccountState getAccountState() {
        return displayInfo;
    }

    @Override
    public void onTipsDismissed() {}

    @Override
    public void onCloseRequested() {
        finish();
    }

    public void releaseReadAloudController() {
        // The player is stopped before release. Afterwards the controller is null until onResume
        // recreates it, so callers in between must not use it.
        readAloudController.stop();
        readAloudController.release();
        readAloudController = null;
    }

    @Override
    public void onTipsClosed() {
        getLrpManager().sync();
        setSystemUiVisible(true);
    }

    @Override
    public boolean isBookLoaded() {
        return bookLoaded;
    }

    /**
     * Builds the per-book thumbnail folder and chapter list, starts the TOC, bookmark and
     * last-reading-point loaders, and schedules a thumbnail check if any thumbnail is missing.
     */
    class SpineLoadTask extends AsyncTask<Void, Void, Boolean> {
        Context context;

        public SpineLoadTask(Context context, String str) {
            this.context = context;
            // The title is taken from the folder name of str on the calling thread, before
            // doInBackground uses it to build the book path.
            EPub3ReaderActivity.setBookTitle(EPub3ReaderActivity.this, ImageSizeUtils.getFolderName(str));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The book path is the root path plus the title plus "/", so file names built from it
            // need no extra separator.
            EPub3ReaderActivity.setBookPath(EPub3ReaderActivity.this,
                    ImageSizeUtils.getRootPath(context) + EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this) + "/");

            File file = new File(EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this));
            // A missing folder is created. An existing one is cleared with clearFolder before the
            // cache check below.
            if (!file.exists()) {
                file.mkdirs();
            } else {
                ImageSizeUtils.clearFolder(context, EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this));
            }

            int n = EPub3ReaderActivity.getSpineList(EPub3ReaderActivity.this).size();
            // The chapter list holds one image file name per spine item, in spine order.
            EPub3ReaderActivity.setChapterList(EPub3ReaderActivity.this, new ArrayList(n));

            boolean allPresent = false;
            for (int i = 0; i < n; i++) {
                ImageFileName fileName = new ImageFileName(EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this), i);
                EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this).add(fileName);
            }

            EPub3ReaderActivity.setTableOfContentLoader(EPub3ReaderActivity.this, new TableOfContentLoader());
            EPub3ReaderActivity.getTableOfContentLoader(EPub3ReaderActivity.this).execute();

            EPub3ReaderActivity.setBookmarkLoader(EPub3ReaderActivity.this, new BookmarkLoader());
            EPub3ReaderActivity.getBookmarkLoader(EPub3ReaderActivity.this).execute();

            EPub3ReaderActivity.setLrpLoaderTask(EPub3ReaderActivity.this, new LrpLoaderTask());
            EPub3ReaderActivity.getLrpLoaderTask(EPub3ReaderActivity.this).execute();

            // Collect the indexes of pages whose thumbnail is not cached yet
            for (int i = 0; i < EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this).size(); i++) {
                File currentFile = EPub3ReaderActivity.getCachedFile(EPub3ReaderActivity.this,
                        EPub3ReaderActivity.getBookPath(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getBookTitle(EPub3ReaderActivity.this), i);
                if (!currentFile.exists()) {
                    // The pending list is created only when a thumbnail is missing, so null means
                    // none is missing.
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
            EPub3ReaderActivity.getFooterView(EPub3ReaderActivity.this).initialize(EPub3ReaderActivity.this,
                    EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this), EPub3ReaderActivity.this, EPub3ReaderActivity.this);
            // When allPresent is false the pending list is non-null and non-empty, so get(0) in
            // the log is safe.
            if (!allPresent) {
                if (EPub3ReaderActivity.this.canGenerateThumbnails()) {
                    EPub3ReaderActivity.refreshRecordState(EPub3ReaderActivity.this);
                    EPub3ReaderActivity.updateTurnEffect(EPub3ReaderActivity.this);
                    Log.d(TAG, "ThumbnailFolderCheckTask.onPostExecute: index "
                            + EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).get(0) + ", remain size "
                            + EPub3ReaderActivity.getPendingThumbnails(EPub3ReaderActivity.this).size()
                            + " with delay " + 5 * 1000 + " ms ");
                    // Any earlier check is dropped, so only one check runs, 5000 ms from now.
                    EPub3ReaderActivity.getUiHandler(EPub3ReaderActivity.this).removeMessages(MSG_THUMBNAIL_CHECK);
                    EPub3ReaderActivity.getUiHandler(EPub3ReaderActivity.this).sendEmptyMessageDelayed(MSG_THUMBNAIL_CHECK, 5 * 1000);
                }
            }
        }
    }

    /**
     * Finds the page to open from the last reading point, then shows it and, when recording,
     * reopens the book at that spine item.
     */
    class LrpLoaderTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            String lrp = "";
            // Sample and sideloaded books use only the local reading point. Others fall back to
            // the synced one. When both are empty, a sync is started, but this run still opens at
            // index 0.
            if (EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this).isSample()
                    || EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this).isSideloaded()) {
                lrp = EPub3ReaderActivity.this.getLrpManager().getLocalLrp();
            } else {
                lrp = EPub3ReaderActivity.this.getLrpManager().getLocalLrp();
                Log.d(TAG, "User Stats: local lrp = " + lrp);
                if (TextUtils.isEmpty(lrp)) {
                    lrp = EPub3ReaderActivity.this.getLrpManager().getSyncedLrp();
                    Log.d(TAG, "User Stats: sync lrp = " + lrp);
                    if (TextUtils.isEmpty(lrp)) {
                        ProfileStats.syncLastReadingPoint(EPub3ReaderActivity.this,
                                EPub3ReaderActivity.getProduct(EPub3ReaderActivity.this));
                    }
                }
            }

            int pageNum = 0;
            if (!TextUtils.isEmpty(lrp)) {
                pageNum = EPub3ReaderActivity.this.getPageForLrp(lrp);
            }
            Log.d(TAG, "LRPLoaderTask.doInBackground: Page number: " + pageNum);

            // Converts the 1-based page number to a 0-based index. Page 5 gives 4, and 0 or
            // anything lower gives 0.
            return pageNum > 0 ? pageNum - 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer pageIndex) {
            super.onPostExecute(pageIndex);
            int position = EPub3ReaderActivity.this.getPagePosition(pageIndex);
            if (EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this) != null) {
                // The turn effect is reset before jumping, so the page shown starts from a fresh
                // state.
                EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).reset();
                EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).showPage(position, false);
            }

            if (EPub3ReaderActivity.isRecording(EPub3ReaderActivity.this)) {
                // The page index is used directly as an index into the spine list to find the
                // idref to open.
                String idRef = ((SpineItem) EPub3ReaderActivity.getSpineList(EPub3ReaderActivity.this).get(pageIndex)).getIdRef();
                Log.d(TAG, "LRPLoaderTask.onPostExecute: ReadiumJSApi.openBook pageIndex: " + pageIndex + ", idRef: " + idRef);

                EPub3ReaderActivity.getTurnController(EPub3ReaderActivity.this).openBook(
                        EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this),
                        EPub3ReaderActivity.getRenditionConfig(EPub3ReaderActivity.this), OpenPageRequest.fromIdref(idRef));
            }
        }
    }
}
