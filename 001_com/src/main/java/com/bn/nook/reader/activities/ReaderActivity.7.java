package com.bn.nook.reader.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import app.display.ReaderThemeUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.ui.FooterController;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.AppSettingsUtils;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.ContentConsumedReport;
import com.lorvoro.usage.MediaDrmIdDescription;
import java.io.File;
import java.util.Timer;

import reader.state.BookState;

public class ReaderActivity extends BaseAppCompatActivity implements navigation.PageNavigator, Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver
{
    private static int sCounter;

    private boolean hasContent;

    private lookup.LookupWordsManager lookupWordsManager;

    private boolean bookLoaded;

    private boolean pausedTasksForPdf;

    private View contentView;

    private FooterController readerView;

    private com.bn.nook.model.product.Product product;

    private video.VideoPlayer videoPlayer;

    private Runnable deferredAction;

    boolean hasSensor;

    private ErrorReporter errorReporter;

    private LookupWordsObserver lookupObserver;

    private ReaderLooperThread bookManager;

    private Timer timer;

    /**
     * @brief The uri of the book whose page is going to be loaded.
     */
    private Uri bookUri;

    private long elapsedTime;

    private Dialog mWaitingDialog;

    private com.bn.nook.reader.util.TalkBackExtractor messageHandler;

    /**
     * @brief set when the book could not be opened
     */
    protected boolean bookOpenFailed;

    private boolean dialogOpen;

    private boolean jumpToLocationOnSwipe = false;

    private boolean epdRefreshPending = false;

    /**
     * @brief to check whether to block saveLRP on focus changed or not
     */
    private boolean blockSaveLrpOnFocus = false;

    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);

    private HeadsetStateBroadcastReceiver headsetReceiver = new HeadsetStateBroadcastReceiver();

    private boolean isAudioBookReady = false;

    private boolean isBackPressed = false;

    private boolean flagged = false;

    private String gotoLocation = null;

    private boolean wasVideoPlaying = false;

    private boolean isReopening = false;

    private boolean isDialogShowing = false;

    private boolean launchedFromLibrary = false;

    private boolean closeOnBack = false;

    private boolean currentRead = false;

    private String previousScreen = null;

    private boolean isAutoPageTurn = false;

    private int firstTimeOpenBook = -1;

    private int pageCount = 0;

    private boolean isPageLoaded = false;

    private final Handler mainHandler;

    protected purchase.PurchaseHelper purchaseHelper;

    private boolean openDeferred;

    /**
     * Refreshes the lookup word list whenever the lookup history for the open book changes.
     * Callbacks are delivered on the main looper.
     */
    private class LookupWordsObserver extends ContentObserver
    {
        public LookupWordsObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (DebugFlags.enabled)
            {
                Log.v("ReaderActivity", "CONTENT CHANGED - refreshing lookup words list");
            }
            ReaderActivity.this.getLookupWordsManager().refresh();
        }
    }

    /**
     * @brief Stops the running timer and dismisses the waiting dialog
     */
    public void stopTimer()
    {
        Log.d("ReaderActivity", "stopTimer: " + timer);
        // This is safe to call repeatedly. It cancels and purges the timer, resets the elapsed
        // time, and always clears the auto page turn flag, whether or not a timer or dialog
        // existed.
        if (timer != null)
        {
            Log.d("ReaderActivity", "Cancelling Timer");
            CrashTracker.leaveBreadcrumb("Reader cancel timer ");
            timer.cancel();
            timer.purge();
            timer = null;
            elapsedTime = 0L;
        }

        if (mWaitingDialog != null)
        {
            Log.d("ReaderActivity", "Dismiss Dialog");
            CrashTracker.leaveBreadcrumb("Reader dismissWaitingDialog");
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
        isAutoPageTurn = false;
    }

    @Override
    public void onReadyToOpen()
    {
        // On EPD devices with no refresh pending, opening is postponed and Wi-Fi settings are
        // shown instead. openDeferred records that the open still has to happen.
        if (com.lorvoro.lib.epdcommon.EpdUtils.isEpd() && !isEpdRefreshPending())
        {
            openDeferred = true;
            com.bn.nook.util.CommonLaunchUtils.openWifiSettings(this, false);
            return;
        }
        isPageLoaded = true;
        setOpeningState(true);
    }

    @Override
    public boolean isPositionChanged()
    {
        com.bn.nook.model.product.Product currentProduct = product;
        boolean positionChanged = true;
        if (currentProduct != null)
        {
            String location = getNativeApi().getCurrentLocation();
            try
            {
                // The stored last-read page is 1-based and the engine's page index is 0-based, so
                // one is added before comparing. For example, index 4.0 becomes page 5, which
                // matches a stored 5 and counts as unchanged. A null product or any exception from
                // the engine leaves the result true.
                if (product.getLastReadPage() == (int) (getNativeApi().getPageForLocation(location) + 1.0))
                {
                    positionChanged = false;
                }
            }
            catch (Exception e)
            {
            }
        }
        return positionChanged;
    }

    /**
     * @brief Shows the feature prompt when the feature is enabled and the device is not a tablet
     */
    public void checkFeaturePrompt()
    {
        if (NookApplication.hasFeature(75) && !DeviceUtils2.isTabletDevice())
        {
            prompt.FeaturePrompt.show();
        }
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public lookup.LookupWordsManager getLookupWordsManager()
    {
        if (lookupWordsManager == null)
        {
            lookupWordsManager = new lookup.LookupWordsManager(this);
        }
        return lookupWordsManager;
    }

    public boolean isLaunchedFromLibrary()
    {
        return launchedFromLibrary;
    }

    public void onBookOpenForFirstTime(Bundle action)
    {
        if (DebugFlags.enabled)
        {
            Log.d("ReaderActivity", " [READER]        [onBookOpenForFirstTime] ");
        }
        // The task executor is paused only for PDF books when feature 66 is on. pausedTasksForPdf
        // records that the executor was paused.
        pausedTasksForPdf = BookState.getInstance().isPdfBook() && NookApplication.hasFeature(66);
        if (pausedTasksForPdf)
        {
            app.executor.TaskExecutor.getInstance().pause();
        }
        try
        {
            if (BookState.getInstance().isDrp() && getReaderHelper() != null)
            {
                getReaderHelper().resetReader();
            }
            setHasContent(false);

            // Lookup state is kept when a DRP book is first opened. It is reset for all other
            // books and for any reopen.
            if (!BookState.getInstance().isDrp() || isReopening)
            {
                getLookupHelper().reset();
            }
            // Any observer from an earlier open is unregistered before it is replaced. Otherwise
            // the old one would keep calling refresh for the previous book.
            if (lookupObserver != null)
            {
                getContentResolver().unregisterContentObserver(lookupObserver);
            }
            lookupObserver = new LookupWordsObserver(new Handler(Looper.getMainLooper()));
            Uri.Builder lookupHistoryNotifyUriBuilder = app.provider.LookupHistoryContract.lookupHistoryClientUri.buildUpon();
            lookupHistoryNotifyUriBuilder.appendEncodedPath(BookState.getInstance().getEan());
            Uri lookupContentURI = lookupHistoryNotifyUriBuilder.build();
            if (DebugFlags.enabled)
            {
                Log.d("ReaderActivity", "onBookOpenForFirstTime: REGISTERING CONTENT OBSERVER FOR URI: " + lookupContentURI.toString());
            }
            // With notifyForDescendants false, only changes to this exact per-EAN URI trigger a
            // refresh.
            getContentResolver().registerContentObserver(lookupContentURI, false, lookupObserver);
            try
            {
                // a missing salt file means the stored rights are stale
                String filePath = getParcelableProduct().getFilePath();
                // Only paths under the salt directory are checked, and an empty path is skipped.
                // Errors here do not stop the book from opening.
                if (!TextUtils.isEmpty(filePath) && filePath.startsWith(NookApplication.getRMSDKSaltFilePath())
                        && !new File(filePath).exists())
                {
                    getNativeApi().resetDrmSalt();
                }
            }
            catch (Exception e)
            {
            }
            // A pending goto location rides along in the open request under "goto_location".
            if (!TextUtils.isEmpty(gotoLocation))
                action.putString("goto_location", gotoLocation);
            sendMessageWithBundle(action);
        }
        catch (opening.OpenException oe)
        {
            // On an open failure, pending document messages are dropped and the footer is disabled
            // before the error is handled.
            bookOpenFailed = true;
            if (getReaderDocument() != null)
            {
                getReaderDocument().removeCallbacksAndMessages(null);
            }
            getBookmarkManager().setFooterEnabled(false);
            ReaderHelper.handleBookOpenException(this, BookState.getInstance(), oe);
        }
        catch (Exception e)
        {
            if (DebugFlags.enabled)
            {
                Log.e("ReaderActivity", "onBookOpenForFirstTime", e);
            }
        }
    }

    public final void setHasContent(boolean hasContent)
    {
        if (DebugFlags.enabled)
        {
            Log.d("ReaderActivity", "setHasContent: " + hasContent);
        }
        this.hasContent = hasContent;
    }

    public void saveReadingStats(Context context, long ean, long readingTimeElapsed, long wordCountCurrentPage, int pageTurnCount)
    {
        // PDF books store no reading stats. The keys carry a per-EAN profile prefix, and apply()
        // writes them asynchronously.
        if (BookState.getInstance().isPdfBook())
        {
            return;
        }
        String profilePrefix = AppSettingsUtils.getProfilePrefix(ean);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(profilePrefix + "pref_key_page_word_count", wordCountCurrentPage);
        editor.putInt(profilePrefix + "pref_key_page_turn_count", pageTurnCount);
        editor.putLong(profilePrefix + "pref_key_reading_elapsed_time", readingTimeElapsed);
        editor.apply();
    }

    @Override
    public boolean containsWord(String sentence)
    {
        return getNativeApi().containsWord(sentence);
    }

    public void finishIfSideloaded()
    {
        com.bn.nook.model.product.Product currentProduct = product;
        // A null product counts as not sideloaded here, so the reader stays open.
        boolean sideloaded = currentProduct != null && currentProduct.isSideloaded();
        if (DebugFlags.enabled)
        {
            Log.d("ReaderActivity", "Finished Reader If Sideloaded (" + sideloaded + ")");
        }
        if (sideloaded)
        {
            finish();
        }
    }

    public Handler getMainHandler()
    {
        return mainHandler;
    }

    public final void onPauseRequested()
    {
        // Only acts while the table of contents is open. It sends analytics message 3 and clears
        // the pending flag.
        if (isTocOpen())
        {
            getAnalyticsTracker().sendMessage(3);
            setPendingFlag(false);
        }
    }

    public void setFlagged(boolean flag)
    {
        flagged = flag;
    }

    public boolean applyDecryptionKey(drm.DrpLicense drpLicense)
    {
        boolean success = false;
        // Each book hash is tried in turn until one decrypts the license, and only that hash is
        // passed to the engine. A nonzero status from setHash is logged but still returns true.
        // With no hashes, or none that decrypt, the result is false.
        for (String hash : ReaderUtils.getBookHashes(this))
        {
            success = drpLicense.decrypt(encoding.CcHashEncoder.encode(hash));
            if (!success)
            {
                Log.e("ReaderActivity", "Unable to decrypt key bytes");
                continue;
            }
            int ccStatus = NookApplication.getReaderEngine().setHash(hash);
            if (DebugFlags.enabled)
            {
                Log.d("ReaderActivity", "Setting cchash");
            }
            if (ccStatus != 0)
            {
                Log.e("ReaderActivity", "NookApplication.getReaderEngine().setHash failed!");
            }
            break;
        }
        return success;
    }

    @Override
    public void setPageNumber(int pageNumber)
    {
        getNativeApi().setPageNumber(pageNumber);
    }

    public final Uri getBookUri()
    {
        return bookUri;
    }

    public final void loadBookContents()
    {
        // Only acts while the table of contents is closed. It sends analytics message 4 and sets
        // the pending flag.
        if (!isTocOpen())
        {
            getAnalyticsTracker().sendMessage(4);
            setPendingFlag(true);
            // The runnable is built once and reused, so removeCallbacks can find it. Removing it
            // before posting keeps at most one copy queued.
            if (deferredAction == null)
            {
                deferredAction = new Runnable()
                {
                    private void applyToolbarState()
                    {
                        ReaderActivity.getToolbarView(ReaderActivity.this).setState(ReaderActivity.this.getBookmarkManager(), BookState.getInstance().isRightToLeft(), false);
                    }

                    @Override
                    public void run()
                    {
                        // Until user gestures can be handled, this re-posts itself every 1000 ms.
                        // The retries stop if the message handler becomes null.
                        if (ReaderActivity.this.canHandleUserGestures())
                        {
                            // The toolbar state is applied on the UI thread, because this runnable
                            // runs on the message handler.
                            ReaderActivity.this.runOnUiThread(() -> applyToolbarState());
                        }
                        else if (ReaderActivity.getMessageHandler(ReaderActivity.this) != null)
                        {
                            // retry until user gestures can be handled
                            ReaderActivity.getMessageHandler(ReaderActivity.this).removeCallbacks(ReaderActivity.getDeferredAction(ReaderActivity.this));
                            ReaderActivity.getMessageHandler(ReaderActivity.this).postDelayed(this, 1000L);
                        }
                    }
                };
            }
            if (messageHandler != null)
            {
                messageHandler.removeCallbacks(deferredAction);
                messageHandler.post(deferredAction);
            }
        }
    }

    public void setReopening(boolean reopening)
    {
        this.isReopening = reopening;
    }

    @Override
    public int getIntSetting(String section, String entry, int defaultValue)
    {
        return getNativeApi().getIntSetting(section, entry, defaultValue);
    }

    public ContentConsumedReport buildConsumedReport()
    {
        final BookState state = BookState.getInstance();
        int themeId = getPurchaseHelper().getThemeId();
        Integer currentPage = getCurrentPage();
        // Integer percentage, truncated toward zero. For example, page 37 of 250 gives 3700 / 250
        // = 14. It is 0 when the total is zero or the current page is null, which avoids a
        // division by zero.
        int consumedPercentage = getTotalPages() > 0 ? (currentPage == null ? 0 : currentPage.intValue()) * 100 / getTotalPages() : 0;
        final String theme = ReaderThemeUtils.getThemeNameAt(themeId);

        final ContentConsumedReport report = new ContentConsumedReport();
        report.setEan(state.getEan());
        report.setProductType(state.getProductType());
        report.setIsSample(state.isSampleBook());
        report.setTheme(theme);
        report.setAuthor(state.getAuthor());
        report.setPublisher(state.getPublisher());

        report.setTitle(state.getTitle());
        report.setCurrentRead(currentRead);
        report.setPreviousScreen(previousScreen);
        if (state.getBookType() == DebugFlags.BookType.INSTORE_BOOK)
        {
            report.setInStore(true);
        }
        else
        {
            report.setInStore(false);
        }
        // Unlike finishIfSideloaded, a missing product is reported as sideloaded.
        if (getParcelableProduct() == null || getParcelableProduct().isSideloaded())
        {
            report.setIsSideloaded(true);
        }
        else
        {
            report.setIsSideloaded(false);
        }
        report.setConsumedPercentage(consumedPercentage);
        report.setMediaDrmIdDescription(MediaDrmIdDescription.from(product));
        // PDF
        if (state.isPdfBook())
        {
            report.setFileFormatType("PDF");
        }
        // COMIC
        else if (isComic())
        {
            report.setIsComic(true);
            report.setIsManga(false);
            if (state.isDrp())
                report.setFileFormatType("DRP");
            else
                report.setFileFormatType("EPUB");
        }
        else if (getParcelableProduct() != null && getParcelableProduct().getFileType() != null)
        {
            if (getParcelableProduct().getFileType().toLowerCase().endsWith("epub"))
            {
                report.setFileFormatType("EPUB");
            }
            else
            {
                report.setFileFormatType("NA");
            }
        }
        else
        {
            report.setFileFormatType("NA");
        }

        return report;
    }

    public purchase.PurchaseHelper getPurchaseHelper()
    {
        // Created on the first call and reused afterwards.
        if (purchaseHelper == null)
        {
            purchaseHelper = new purchase.PurchaseHelper(this);
        }
        return purchaseHelper;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ReaderActivity", "onActivityResult: " + requestCode + ", " + resultCode);
        switch (requestCode)
        {
            case 1002:
                Log.d("ReaderActivity", "onActivityResult: VIDEO_FS_REQUEST_CODE");
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        if (videoPlayer != null)
                        {
                            // -1 is the fallback when the extra is absent. Only positive positions
                            // are restored.
                            int currentPosition = data.getIntExtra("current_video_position", -1);
                            wasVideoPlaying = data.getBooleanExtra("was_playing_video", false);
                            Log.d("ReaderActivity", "onActivityResult: VIDEO_FS_REQUEST_CODE: currentPosition = " + currentPosition + ", mWasVideoPlaying = " + wasVideoPlaying);
                            if (currentPosition > 0)
                            {
                                getCurrentSearch().setPosition(currentPosition);
                                // In curl mode the position is only recorded, not sought.
                                if (!isCurlMode())
                                {
                                    videoPlayer.seekTo(currentPosition);
                                }
                                else
                                {
                                    videoPlayer.setCurrentPosition(currentPosition);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("ReaderActivity", "onActivityResult: " + e.getMessage());
                    }
                }
                break;
            case 1001:
                Log.d("ReaderActivity", "onActivityResult: UC_REQUEST_CODE");
                if (resultCode == RESULT_OK)
                {
                    String email = data.getStringExtra("user_name");
                    String password = data.getStringExtra("credit_card");
                    // For PDFs the stored bookmarks are cleared and the selection is passed with a
                    // null user name. The returned extras are not used.
                    if (BookState.getInstance().isPdfBook())
                    {
                        getBookmarkManager2().clear();
                        getPurchaseHelper().setCredentials(null, getBookmarkManager2().getSelection());
                    }
                    else
                    {
                        getPurchaseHelper().setCredentials(email, password);
                    }
                    sendReaderMessage(21, 0, 0, null);
                }
                else
                {
                    // A cancelled request returns to the library. Other non-OK results do nothing.
                    if (resultCode == RESULT_CANCELED)
                    {
                        ReaderHelper.launchLibrary();
                    }
                }
                break;
            case 7562:
                boolean isConnected = AppSettingsUtils.isNetworkConnectedSafe();
                android.util.Log.e("ReaderActivity", "onActivityResult : REQUEST_CODE_PURCHASE_ACTIVITY, connected : " + isConnected + ", resultCode : " + resultCode);
                // The purchase is relaunched only on result 7563 while a network connection is
                // available.
                if (resultCode == 7563 && isConnected)
                {
                    com.bn.nook.util.CommonLaunchUtils.launchPurchaseWithBundle(this, product.getEan(),
                            com.bn.nook.model.product.ProductHelper.getProductAnyState(this, product.getEan()), null);
                }
                break;
            case 99:
                Log.d("ReaderActivity", "onActivityResult: REQUEST_CODE_GET_CONNECTIVITY: resultCode = " + resultCode);
                // Only result 100 closes the reader.
                if (resultCode == 100)
                {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        CrashTracker.leaveBreadcrumb("Reader onAttachToWindow");
        Log.d("ReaderActivity", "onAttachedToWindow");
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        ReaderCommonUIUtils.updateCutoutHeight(window);
        // Margins and viewport are recomputed only when the window has a nonzero cutout height.
        if (ReaderCommonUIUtils.getCutoutHeight() != 0)
        {
            ReaderHelper.refreshMargins(this);
            setViewportSize();
        }
    }

    @Override
    public void onBackPressed()
    {
        Log.d("ReaderActivity", "onBackPressed");
        // closeOnBack applies only while the audiobook is not ready.
        if (!isAudioBookReady)
        {
            if (closeOnBack)
            {
                ReaderUtils.closeReader(this);
                return;
            }
        }
        Log.d("ReaderActivity", "!isReaderPaused() = " + !isReaderPaused());
        // While the reader is paused, back does not reach the superclass, but the timer is still
        // stopped.
        if (!isReaderPaused())
        {
            isBackPressed = true;
            super.onBackPressed();
        }
        // This must run before stopTimer, which nulls the timer. A running timer at back press
        // marks the page as loaded.
        if (timer != null)
        {
            isPageLoaded = true;
        }
        stopTimer();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        Log.d("ReaderActivity", "onConfigurationChanged");
        CrashTracker.leaveBreadcrumb("Reader onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The orientation is forwarded after the superclass has applied the new configuration.
        onOrientationChanged(newConfig.orientation);
    }
}
