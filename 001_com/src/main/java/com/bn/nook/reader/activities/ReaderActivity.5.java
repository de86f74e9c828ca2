package com.bn.nook.reader.activities;

import reader.control.LookupHelper;
import reader.control.ReaderController;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;

import app.model.ProfileHelper;
import b3.BookmarkManager;
import app.display.DebugFlags;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import app.display.ReaderState;
import app.display.SystemUiController;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.addons.search.SearchAddOn;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.ui.FooterController;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.PageHelperProvider;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.ReaderLooperThread;
import com.bn.nook.reader.util.TalkBackExtractor;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ErrorInfo;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.ReaderUtils;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.dialog.DialogBuilder;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import app.executor.TaskExecutor;
import je.StatusBarUtils;
import n3.PageGestureHelper;
import p3.PageHelper;
import p3.PageLayout;
import r2.DrawableIds;
import r2.IdIds;
import r2.ReaderConfig;
import r2.ReaderStringIds;
import app.provider.NativeReaderApi;
import w3.PageNavigator;
import reader.state.BookState;
import reader.state.ChapterEntry;
import app.lrp.Annotation;
import app.reader.dialogs.KeepWaitingReaderErrorDialogFactory;
import app.reader.dialogs.ReaderErrorDialogBuilder;
import app.reader.dialogs.RedownloadErrorDialogFactory;

public class ReaderActivity extends BaseAppCompatActivity implements PageNavigator, Callbacks, SensorEventListener, AdobeCallbacks, FontNameResolver {
    /**
     * Static, so shared by every instance of this activity and kept across recreation while the
     * process lives.
     */
    private static int sChapterIndex;
    private static int sPageIndex;
    private int bookPageCount;
    private boolean hasContent;
    private LookupHelper actionHandler;
    private ReaderState readerState;
    private boolean bookLoaded;
    private BookmarkManager bookmarkManager;
    private RelativeLayout mStatusCoverLayout;
    private FooterController readerView;
    private TipController mSpinnerHelper;
    private String bookPath;
    private boolean isFirstLaunch;
    private boolean resumed;
    private Product product;
    private ProfileHelper.AccountState profileManager;
    private boolean mIsTrialActive;
    private boolean dialogOpen;
    private ReaderConfig readerConfig;
    private PageLayout pageLayout;
    private ReaderHandler readerHandler;
    Sensor lightSensor;
    boolean hasSensor;
    boolean lightSensorActive;
    private ErrorReporter bookSettings;
    private String bookFilePath;
    private ReaderLooperThread bookManager;
    private PageGestureHelper mPageGestureHelper;
    private Timer timer;
    private Dialog mWaitingDialog;
    private TalkBackExtractor messageHandler;
    protected boolean footerVisible2;
    private boolean layoutDone;
    private boolean isOobeDone = false;
    long createdAtMillis = 0L;
    private boolean isFirstLaunch2b = false;
    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);
    private final ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getLastReadingPointManager());
    private boolean mIsNewspaper = false;
    private boolean mIsEnabled = false;
    private boolean isFirstLaunch2 = true;
    private boolean bookmarked = false;
    private boolean firstResume = true;
    private boolean configChanged = false;
    private boolean restarting = false;
    private boolean searchActive = false;
    private ReaderMode readingMode = ReaderMode.PURE_READING;
    private ReaderController bookSession = null;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private boolean isDestroyed = false;
    private boolean lowPowerMode = false;
    private boolean showToolsOnOpen = true;
    private boolean spinnerShown = false;
    private boolean openInProgress = false;
    private boolean dialogShowing = false;
    private boolean annotationsLoaded = false;
    private String previousScreen = null;
    private int firstTimeOpenBook = -1;
    private boolean lrpChecked = false;
    private Handler mHandlerMain = new Handler();
    private final SystemUiController systemUiController;
    private boolean twoPage;

    private enum ReaderMode {
        MIN_TOOLS,

        PURE_READING,

        SEARCH_BAR
    }

    // Orders PDF annotations by the comma-separated numeric fields of their sort keys.
    private static class AnnotationPageComparator implements Comparator<Annotation> {

        /**
         * Integer.valueOf throws on empty or non-numeric text; compare() catches that.
         */
        private int compareNumericStrings(final String a, final String b) {

            final Integer ai = Integer.valueOf(a);
            final Integer bi = Integer.valueOf(b);

            return ai.compareTo(bi);
        }

        @Override
        public int compare(final Annotation annotation, final Annotation another) {

            int result = 0;

            try {

                String[] lhsParts = annotation.getSortKey().split(",");
                String[] rhsParts = another.getSortKey().split(",");

                result = compareNumericStrings(lhsParts[1], rhsParts[1]);

                if (result == 0) {
                    // Field 0 is never compared; fields 1 to 7 are compared as integers in order,
                    // so "a,3,10" sorts after "a,3,9", unlike plain string order. With field 1
                    // equal, the first field that differs decides the order.
                    for (int iParts = 2; iParts < 8; ++iParts) {
                        final int rslt = compareNumericStrings(lhsParts[iParts], rhsParts[iParts]);

                        if (rslt != result) {
                            return rslt;
                        }
                    }
                    return result;
                }
            } catch (Exception e) {
                Log.d("ReaderActivity", "PDFAnnotationComparator", e);
            }

            return result;
        }
    }

    public void sendReadingSpeedAnalytics(String eventType, int chapterIndex) {
        // PDF books send no reading speed events at all.
        if (BookState.getInstance().isPdfBook()) {
            Log.d("ReaderActivity", "sendReadingSpeedAnalytics : return from here as it is a PDF");
            return;
        }

        Log.d("ReaderActivity", "sendReadingSpeedAnalytics : " + eventType);

        AnalyticsManager.ReadingSpeedData data = AnalyticsManager
                .getReadingSpeedData();

        int type = BookState.getInstance().getOrientation();

        // Orientation value 1 marks the format as EPUB; for any other value mFormatType keeps
        // whatever it held before.
        if (type == 1) {
            data.mFormatType = "EPUB";
        } else {
            Log.d("ReaderActivity", "sendReadingSpeedAnalytics : " + type);
        }

        data.mContentID = BookState.getInstance().getContentId();
        data.mContentVersion = product.getFileVersion();
        data.mEventType = eventType;

        if (eventType == "Chapter") {

            data.mChapterNumber = Integer.toString(chapterIndex);

            ChapterEntry chapter = BookState.getInstance().getChapter(chapterIndex);

            int pageNumber = data.mStartingPageNumberForChapter;

            // No recorded starting page (0 or less) falls back to the chapter's page count.
            if (pageNumber <= 0) {
                pageNumber = chapter.getPageCount();
            }

            String timeToRead = BookState.getInstance().getReadingSpeedForChapter(chapterIndex, pageNumber);
            // Without a predicted time nothing is reported; the fields are reset so the next event
            // starts from a clean state.
            if (timeToRead == null) {
                data.mPredictedTime = -1;
                data.mActualTime = 0;
                data.mStartingPageNumberForChapter = 0;
                return;
            }

            data.mPredictedTime = Long.parseLong(timeToRead);
            // The timer runs in milliseconds while the report uses seconds: 90500 ms becomes 90 s.
            data.mActualTime = TimeUnit.MILLISECONDS.toSeconds(data
                    .getTimerDuration());

        } else {
            // Send book-level predicted and actual reading times.
            String timeToRead = BookState.getInstance().getReadingSpeedForBook(data.mStartingPageNumberForBook);
            if (timeToRead == null) {
                data.mPredictedTime = -1;
                data.mActualTime = 0;
                return;
            }

            data.mPredictedTime = Long.parseLong(timeToRead);
            data.mActualTime = TimeUnit.MILLISECONDS.toSeconds(data
                    .getBookTimerDuration());
        }
        AnalyticsManager.reportReadingSpeedEvent(data);
    }

    @Override
    public Comparator<Annotation> getAnnotationComparator() {
        return BookState.getInstance().isPdfBook() ? new ReaderActivity.AnnotationPageComparator() : new AnnotationComparator();
    }

    @Override
    public final String getBookFilePath() {
        return this.bookFilePath;
    }

    public LookupHelper getLookupHelper() {
        // Created on the first call and reused afterwards.
        if (this.actionHandler == null) {
            this.actionHandler = new LookupHelper(this);
        }
        return this.actionHandler;
    }

    public boolean isEinkCompatible() {
        return EpdUtils.isEpdDevice() && (this.getParcelableProduct() != null) && this.getParcelableProduct().isAudioProduct();
    }

    public final void showBookOpenError(final String details, final ErrorInfo info) {
        this.showErrorDialogWithTitle(this.getString(ReaderStringIds.error_open_book_title), details, true, info);
    }

    @Override
    public String getCurrentPageLabel() {
        if (BookState.getInstance().isDrp()) {
            // DRP books use the stored page number; when none is known an empty label is returned.
            Integer st = BookState.getInstance().getCurrentPageNumber();
            return (st == null) ? "" : String.valueOf(st);
        }
        return ReaderActivity.getNativeReaderApi().getPageLabel();
    }

    @Override
    public final DebugFlags.BookType getBookType() {
        return BookState.getInstance().getBookDna();
    }

    public FrameLayout getMiniPdpLayout() {
        return (FrameLayout) this.findViewById(IdIds.mini_pdp);
    }

    public void setFooterVisible(final boolean visible) {
        this.isFirstLaunch = visible;
    }

    public final void showErrorDialogWithTitle(final String title, final String details, final boolean closeReader, final ErrorInfo info) {
        if (this.bookSettings != null) {
            this.bookSettings.clearErrors();
            this.bookSettings.addError(info);
            this.bookSettings.report();
        }

        // This is the flag isDialogShowing() returns, so gestures and toolbars treat the reader as
        // covered by a dialog from here on.
        footerVisible2 = true;

        final ReaderErrorDialogBuilder builder = new ReaderErrorDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(details);
        builder.setCloseReaderOnDismiss(closeReader);
        // Feedback is offered only for errors that are not reportable; reportable ones already
        // went out through report() above.
        builder.setShowFeedback(!info.isReportable());

        this.runOnUiThread(() -> ReaderActivity.this.showReaderErrorDialog(builder));
    }

    public ReaderController getCurrentSearch() {
        return this.bookSession;
    }

    public final boolean isPageTurnEnabled() {
        return this.isFirstLaunch2;
    }

    public final void setBookInfo(final boolean show) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private void updateFooter() {
                ReaderActivity.this.getReaderView().setFooterState(true);
            }

            @Override
            protected Void doInBackground(Void... unused) {
                BookState state = BookState.getInstance();
                NativeReaderApi readerApi;
                if (state.isDrp()) {
                    readerApi = ReaderActivity.getReaderHelper();
                } else {
                    readerApi = ReaderActivity.getNativeReaderApi();
                }
                // With no reader API available the chapters are not loaded, but onPostExecute
                // still runs.
                if (readerApi != null) {
                    state.loadChapters(ReaderActivity.this, readerApi);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // The activity may have been finished while chapters loaded in the background;
                // touching its views then is skipped.
                if (ReaderActivity.this.isFinishingOrDestroyed()) {
                    return;
                }
                BookState.getInstance().setFixedLayout(true);
                ReaderActivity.this.setOptionsVisible(true);
                ReaderActivity.this.getBookmarkStore().refresh();
            }

            @Override
            protected void onPreExecute() {
                ReaderActivity.this.runOnUiThread(() -> updateFooter());
            }
        };

        if (DebugFlags.enabled) {
            Log.d("ReaderActivity", "setBookInfo: bookOpenedForFirstTime = " + show);
        }

        // A product whose publisher lookup throws still gets its other fields set, with an empty
        // author.
        String curBookAuthorStr = "";
        if (this.product != null) {

            try {
                curBookAuthorStr = this.product.getPublisher();
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Log.d("ReaderActivity", "setBookInfo: No publisher");
                }
            }

            if (DebugFlags.enabled) {
                Log.d("ReaderActivity", "setBookInfo: mProduct.getAuthor() = " + this.product.getAuthor());
                Log.d("ReaderActivity", "setBookInfo: mProduct.getPublisher() = " + curBookAuthorStr);
                Log.d("ReaderActivity", "setBookInfo: mProduct.isSample() = " + this.product.isSample());
                Log.d("ReaderActivity", "setBookInfo: mProduct.getThumbImageUri() = " + this.product.getThumbImageUri());
                Log.d("ReaderActivity", "setBookInfo: mProduct.getCoverImageUri() = " + this.product.getCoverImageUri());
            }

            BookState.getInstance().setBookPath(this.product.getAuthor());
            BookState.getInstance().setAuthor(curBookAuthorStr);

            BookState.getInstance().setSourceUri(this.product.getThumbImageUri());
            BookState.getInstance().setLanguage(this.product.getCoverImageUri());
        } else {
            // With no product, the book fields are cleared to empty strings rather than left from
            // a previous book.
            Log.i("ReaderActivity", "setBookInfo: null Product...");
            BookState.getInstance().setOrientationValue(1);
            BookState.getInstance().setBookPath("");
            BookState.getInstance().setAuthor("");
            BookState.getInstance().setSourceUri("");
            BookState.getInstance().setLanguage("");
        }

        getAnalyticsTracker().sendMessageWithArg(11, 4);

        // Chapter loading runs only when show is true; the fields above are set either way.
        if (show) {
            try {
                task.executeOnExecutor(ReaderApplication.getExecutor(), new Void[0]);
            } catch (Exception e) {
                if (DebugFlags.enabled) {
                    Log.d("ReaderActivity", "execute task failed!");
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetTextSettings() {
        View statusCover = this.mStatusCoverLayout;
        if (statusCover != null) {
            // The status cover is hidden for newspapers and shown for every other book.
            if (this.mIsNewspaper) {
                statusCover.setVisibility(View.GONE);
            } else {
                statusCover.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getPageNumberForKey(final String key) {
        double position = ReaderActivity.getNativeReaderApi().getPagePosition(key);

        // if we got a negative/unreadable document location
        if (position < 0) {
            double progress = ReaderHelper.getPageProgress(key, ReaderActivity.getNativeReaderApi());

            if (progress < 0) {
                return (int) position;
            }
            return (int) progress;
        }

        // Native positions are zero-based while the returned page is one-based and truncated: 0.0
        // gives page 1, 4.7 gives page 5.
        return (int) (position + 1.0);
    }

    public boolean isTwoPage() {
        return this.twoPage;
    }

    public final boolean isBookmarked() {
        return this.bookmarked;
    }

    public void clearPageImage() {
        // Nothing is done once the activity is destroyed.
        if (!this.isDestroyed) {
            final ImageView imageView = this.getContentView2();
            // Views may only be touched on the main thread; from any other thread the clear is
            // posted there instead.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            } else {
                runOnUiThread(() -> ReaderActivity.clearImage(imageView));
            }
        }
    }

    @Override
    public String getOebpsPath(final String path) {
        return ReaderHelper.toOebpsPath(path);
    }

    public LinearLayout getOptionPanel() {
        return (LinearLayout) this.findViewById(IdIds.option_panel);
    }

    public void updateBookmarkIcon() {
        if (!isDestroyed) {
            ImageView imageView = getContentView2();
            if (EpdUtils.isEpdDevice() && BookState.getInstance().isDrp()) {
                imageView.setImageResource(DrawableIds.ic_page_triangle);
            } else {
                imageView.setImageResource(DrawableIds.bn_ic_bookmark_pressed);
            }
        }
    }

    public void showKeepWaitingDialog() {
        Log.d("ReaderActivity", "showKeepWaitingDialog");
        // The dialog is created once and reused; a dialog already on screen is neither shown again
        // nor reported again.
        if (this.mWaitingDialog != null && this.mWaitingDialog.isShowing()) {
            if (DebugFlags.enabled) {
                Log.d("ReaderActivity", "showKeepWaitingDialog: Dialog is already visible");
            }
        } else {
            final ErrorInfo errorInfo = new ErrorInfo();
            String s;
            // The book path is used as the error code only when it already carries the ingestion
            // error domain prefix; anything else, including null or empty, gets the default reader
            // code.
            if (!TextUtils.isEmpty(this.bookPath) && this.bookPath.startsWith("com.bn.Ingestion.ErrorDomain #")) {
                s = this.bookPath;
            } else {
                s = "com.bn.CommonReader.ErrorDomain #1020";
            }

            errorInfo.setErrorCode(s);
            errorInfo.setErrorDescription(this.getString(ReaderStringIds.keep_waiting_dialog_title));
            errorInfo.setErrorDetails(this.getErrorDetails());

            // The error is reported even when the activity is finishing and the dialog is skipped.
            this.bookSettings.clearErrors();
            this.bookSettings.addError(errorInfo);
            this.bookSettings.report();

            if (this.mWaitingDialog == null) {
                this.mWaitingDialog = KeepWaitingReaderErrorDialogFactory.create(this, this);
            }
            try {
                if (!this.isFinishing()) {
                    CrashTracker.leaveBreadcrumb("Reader showWaitingDialog");
                    this.mWaitingDialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                // the window is gone; nothing to show the dialog on
            }

            AnalyticsManager.getInstance().contentConsumedData.mErrorCode = s;
        }
    }

    @Override
    public void setLowPowerMode(final boolean lowPowerMode) {
        // Entering low power mode sends the two tracker messages and then schedules the suspend;
        // leaving it only hides the header and stops preloading.
        if (lowPowerMode) {
            this.getAnalyticsTracker().sendMessageWithArg(11, 2);
            this.getAnalyticsTracker().sendMessageWithArg(11, 4);
            this.scheduleDirectSuspend();
        } else {
            this.setHeaderVisible(false);
            this.setPreloadEnabled(false);
        }
    }

    @Override
    public boolean isNewspaperPageAvailable() {
        Log.d("ReaderActivity", "mIsNewspaper = " + this.mIsNewspaper + ", mIsFirstTimeOpenNewsPaper = " + this.firstTimeOpenBook);
        // Non-newspaper books are always available; a newspaper is unavailable only while
        // firstTimeOpenBook is 0, so the initial -1 counts as available.
        return !this.mIsNewspaper || this.firstTimeOpenBook != 0;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public final boolean canHandleUserGestures() {
        // Every condition must hold, including no dialog and no spinner on screen; otherwise
        // gestures are ignored.
        if (this.mIsEnabled && this.isBookOpen2() && !this.dialogShowing && BookState.getInstance().isFixedLayoutBook() && BookState.getInstance().isFixedPageBook() && !this.isSpinnerShowing()) {
            return true;
        }
        if (DebugFlags.enabled) {
            Log.d("ReaderActivity", "isHandleUserGestures: CANNOT HANDLE USER GESTURES!  mIsEnabled: " + this.mIsEnabled + ", isBookOpen: " + this.isBookOpen2() + ", isChapterListLoaded: " + BookState.getInstance().isFixedLayoutBook() + ", isHighlightDoneOnBookOpen: " + BookState.getInstance().isFixedPageBook() + ", isSpinnerShowing() = " + this.isSpinnerShowing());
        }
        return false;
    }

    @Override
    public boolean isMarkAsRead() {
        if (product != null) {
            try {
                // A product without the mark-as-read value throws NoSuchElementException, which is
                // treated as not read.
                return product.isMarkAsRead();
            } catch (NoSuchElementException e) {
                Log.e("ReaderActivity", "hasMarkRead: " + e);
                return false;
            }
        }

        return false;
    }

    public ReaderState getReaderState() {
        return this.readerState;
    }

    public final boolean isBookLocked() {
        return this.hasContent;
    }

    public final void showFooterAndHideTools() {
        this.setFooterVisible2(true);
        this.refreshToolbarVisibility();
    }

    @Override
    public void onHideAnnotations() {
        Log.d("ReaderActivity", "onHideAnnotations");
        BookState.getInstance().setFixedPage(true);
        (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... unused) {
                return ReaderActivity.getNativeReaderApi().getPageLabel();
            }

            @Override
            protected void onPostExecute(final String s) {
                ReaderActivity.this.sendReaderMessage(9, 1, 0, s);
            }
        }).executeOnExecutor(ReaderApplication.getExecutor(), new Void[0]);
    }

    public int getSChapterIndex() {
        return sChapterIndex;
    }

    public final boolean isLandscape() {
        return this.getResources().getConfiguration().orientation == 2;
    }

    public int getSPageIndex() {
        return sPageIndex;
    }

    public final boolean isMinToolsMode() {
        return this.readingMode == ReaderMode.MIN_TOOLS;
    }

    public final void showOptionsPanel() {
        this.setHeaderVisible(true);
        this.refreshToolbarVisibility();
    }

    @Override
    public void highlightAllAnnotations(final String start, final String end, final boolean reformated) {
        Log.d("ReaderActivity", "onHighlightAllAnnotations: start = " + start + ", end = " + end + ", reformated = " + reformated);

        (new AsyncTask<Void, Void, double[]>() {
            @Override
            protected double[] doInBackground(final Void... unused) {
                // Null bounds skip the native lookup, but the footer, refresh and search lock
                // steps below still run.
                if (start != null && end != null) {
                    return ReaderActivity.getNativeReaderApi().getHighlightRanges(start, end);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final double[] annotations) {
                if (annotations != null) {
                    ReaderActivity.this.getReaderView().setHighlightRanges(annotations);
                }
                BookState.getInstance().setFixedPage(true);

                // A reformatted layout keeps its current footer state.
                if (!reformated) {
                    ReaderActivity.this.getReaderView().setFooterState(false);
                }

                if (NookApplication.hasFeature(51)
                        && !ReaderActivity.this.isFinishing()) {
                    ReaderActivity.getContentHelper(ReaderActivity.this).refresh();
                }

                if (ReaderActivity.getMessageHandler(ReaderActivity.this) != null) {
                    // The search lock is applied one second after highlighting finishes, and only
                    // when a message handler exists.
                    ReaderActivity.getMessageHandler(ReaderActivity.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReaderActivity.this.setSearchLocked(true);
                        }
                    }, 1000L);
                }

                if (ReaderActivity.isReadyFlag(ReaderActivity.this)) {
                    TaskExecutor.getInstance().resume();
                }
            }
        }).executeOnExecutor(ReaderApplication.getExecutor(), new Void[0]);
    }

    public PageHelper getPageHelper() {
        return PageHelperProvider.create();
    }

    public final boolean isPureReadingMode() {
        return this.readingMode == ReaderMode.PURE_READING;
    }

    @Override
    public void onAnnotationAdded() {
        if (!this.getPurchaseHelper().isAvailable()) {
            new DialogBuilder(this).setCancelable(true).setTitle(ReaderStringIds.annotation_added)
                    .setMessage(ReaderStringIds.annotation_hiding)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onAnnotationDialogClick(dialog, which))
                    .create().show();
        }
    }

    public ParcelableProduct getParcelableProduct() {
        return (ParcelableProduct) this.product;
    }

    public final boolean isSearchBarMode() {
        return this.readingMode == ReaderMode.SEARCH_BAR;
    }

    public final void showHeaderAndHideTools() {
        this.setToolsVisible(true);
        this.refreshToolbarVisibility();
    }

    public long getBookId() {
        return this.profileManager.getTimeMillis();
    }

    public final void showErrorDialog(final ErrorInfo errorInfo) {
        // bookSettings is used without a null check here, so it must already be set when this is
        // called.
        this.bookSettings.clearErrors();
        this.bookSettings.addError(errorInfo);
        this.bookSettings.report();
        this.footerVisible2 = true;
        final RedownloadErrorDialogFactory redownloadErrorDialogFactory = new RedownloadErrorDialogFactory();
        if (this.product != null && !this.product.isSideloaded()) {
            // The count is kept per file path. On the first failure the stored value is 0, so
            // feedback stays off and 1 is saved; feedback is offered from the second failure of
            // the same file on.
            final int openFailRetryValue = ReaderUtils.getOpenFailRetryValue(this, this.product.getFilePath());
            redownloadErrorDialogFactory.setFeedbackAllowed(openFailRetryValue > 0);
            ReaderUtils.saveOpenFailRetryValue(this, this.product.getFilePath(), openFailRetryValue + 1);
        } else {
            redownloadErrorDialogFactory.markNeedsRedownload();
        }
        // Posted to the UI thread so this can be called from a background thread.
        this.runOnUiThread(() -> ReaderActivity.this.showRedownloadErrorDialog(redownloadErrorDialogFactory));
    }

    @Override
    public int getFileVersion() {
        // 0 stands for no product.
        return (this.product != null) ? this.product.getFileVersion() : 0;
    }

    @Override
    public int getPageForKey(final String key) {
        final double position = ReaderActivity.getNativeReaderApi().getPagePosition(key);
        // Unlike getPageNumberForKey there is no progress fallback here; a negative position is
        // passed through as is.
        if (position < 0) {
            return (int) position;
        }
        return (int) (position + 1.0);
    }

    public void postStartupDelay(long timeStamp) {
        Handler handler = this.mHandlerMain;
        if (handler == null) {
            return;
        }
        // timeStamp is a delay in milliseconds from now, not an absolute time; without a handler
        // nothing is scheduled.
        handler.postDelayed(() -> onStartupDelayElapsed(), timeStamp);
    }

    public boolean isNewspaper() {
        return this.mIsNewspaper;
    }

    public final void setOptionsVisible(final boolean visible) {
        if (visible) {
            this.getAnalyticsTracker().sendMessageWithArg(11, 3);
        } else {
            this.setToolsVisible(false);
            this.setPreloadEnabled(false);
        }
    }

    @Override
    public void onPopupRequested() {
        // The popup message is sent only when the purchase helper reports itself available.
        if (getPurchaseHelper().isAvailable()) {
            sendReaderMessage(23, 1, 2, null);
            getPurchaseHelper().setAvailable(true);
        }
    }

    public void hideOptionsPanelOnUi() {
        this.runOnUiThread(() -> dismissToolbarPanel());
    }

    public FooterController getReaderView() {
        // The footer controller, its gesture helper and the layout listener are created on the
        // first call only.
        if (readerView == null) {
            readerView = new FooterController(this);

            if (NookApplication.hasFeature(50)) {
                int orientationDelay = getOrientationDelay();
                // In full screen mode the gesture area starts below the content height plus the
                // status bar.
                int topBound = EpdUtils.isFullScreenMode()
                        ? ReaderCommonUIUtils.getReaderContentHeight() + StatusBarUtils.getStatusBarHeight(this)
                        : orientationDelay;

                mPageGestureHelper = new PageGestureHelper(this, readerView, getScreenWidth(), topBound, () -> onLayoutReady());
            }

            FooterController footer = readerView;
            footer.addOnLayoutChangeListener(new SystemUiController.LayoutWatcher(footer.getLayout()) {
                @Override
                public boolean isSizeTracked() {
                    ActionBar bar = ReaderActivity.this.getSupportActionBar();
                    return (bar != null && bar.isShowing())
                            || ReaderActivity.getSystemUiController(ReaderActivity.this).isVisible();
                }

                @Override
                public boolean isLayoutPending() {
                    return false;
                }

                @Override
                public void onSizeChanged(int width, int height) {
                    // With the search add-on enabled on an EPD device, size changes leave the
                    // layout margins untouched.
                    SearchAddOn addon = (SearchAddOn) ReaderActivity.this.getAnalyticsTracker().getTertiaryHandler();
                    if (addon != null && addon.isEnabled() && EpdUtils.isEpdDevice()) {
                        return;
                    }
                    ReaderActivity.updateLayoutMargin(ReaderActivity.this, width, height);
                }
            });
        }
        return readerView;
    }

    public boolean isBookNotReady() {
        // On an EPD device DRP and PDF books always report not ready; otherwise the spinner helper
        // decides, and its absence means ready.
        if (EpdUtils.isEpdDevice() &&
                (BookState.getInstance().isDrp() || BookState.getInstance().isPdfBook())) {
            return true;
        }

        if (mSpinnerHelper == null) {
            return false;
        }

        return !mSpinnerHelper.isReady();
    }

    @Override
    public void setVolumePaging(final boolean volumeMode) {
        if (volumeMode) {
            getAnalyticsTracker().sendMessage(16);
        } else {
            getAnalyticsTracker().sendMessage(15);
        }
    }

    public boolean isDialogShowing() {
        return this.footerVisible2;
    }

    public void startIndexThread() {
        // On Android the main thread's id equals the process id, so this raises the main thread's
        // priority slightly (nice -1), whichever thread calls it.
        android.os.Process.setThreadPriority(android.os.Process.myPid(), -1);

        // The looper thread and its handler are created only once; later calls keep the existing
        // ones.
        if (this.bookManager == null) {
            this.bookManager = new ReaderLooperThread(this);
            this.bookManager.start();

            this.messageHandler = this.bookManager.getHandler();
        }
    }
}
