/*
 * Runs one book from opening to closing. onCreate builds the task manager and wires the settings,
 * curl view and header to messageHandler on the main looper. openProduct opens the path through
 * the ContentReader singleton and queues a ParsingTask, whose SET_* messages fill the metadata,
 * articles, table of contents and pages. setPages then starts the curl view at the right page and,
 * for an http path, a PDTask. Page pictures are fetched one at a time through mImageHandler into
 * mPageBitmaps, and only pages near currentPage keep theirs. onDestroy cancels the tasks, closes
 * the reader once per open and recycles the bitmaps.
 */
package com.bn.nook.drpcommon;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.adapters.ArticlesAdapter;
import com.bn.nook.drpcommon.adapters.ContentImageProvider;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.misc.ImageData;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Metadata;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;
import com.bn.nook.reader.lib.model.TableOfContent;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.drpcommon.modes.CurlView;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpcommon.tasks.CurlImgFetcher;
import com.bn.nook.drpcommon.tasks.PDTask;
import com.bn.nook.drpcommon.tasks.ParsingTask;
import com.bn.nook.drpcommon.tasks.TaskManager;
import com.bn.nook.drpcommon.utils.DrpTips;
import com.bn.nook.drpcommon.views.ArticleView;
import com.bn.nook.drpcommon.views.DrpOobeView;
import com.bn.nook.drpcommon.views.DrpTextSettingsDialog;
import com.bn.nook.drpcommon.views.HeaderView;
import com.bn.nook.drpcommon.views.TipBubble;
import com.bn.nook.drpcommon.views.ToolbarController;
import com.bn.nook.drpcommon.widgets.ProgressIndicator;
import com.bn.nook.drpreader.Parameters;
import com.bn.nook.drpreader.Settings;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ErrorReporter;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.ReaderType;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.display.ReaderCommonUIUtils;
import app.reader.settings.FontCatalog;
import bn.drpreader.CredCheckerActivity;
import settings.ReaderSettingsContract;

/**
 * Base of the DRP readers (replica, comic, magazine and newspaper content). It opens a book through
 * the content reader, parses it on the task threads and shows its pages in the curl view, one page
 * or a spread of two as the book and the orientation ask, and its articles in the article view.
 * The messages of the parser, the views and the tasks come to messageHandler; those this class does
 * not know go to handleCustomMessage. The reader keeps the current page in currentPage, an index
 * into pages: a right-to-left book's pages stand in reverse, so it starts at the last one.
 */
public abstract class DRPCommonActivity extends BaseAppCompatActivity {
    private static final String LOG_TAG = "DRPCommonActivity";
    private static final String ERROR_DOMAIN = "com.bn.DRPReader.ErrorDomain #";
    /**
     * Set once when the class loads; timeStamp reports each event as milliseconds since then,
     * across all instances.
     */
    private static long sStartTime = System.currentTimeMillis();

    /** Message ids of the parser, the views and the tasks. */
    private interface Commands {
        int ERROR = 903;
        int SET_POSITION = 906;
        int CLOSE_ARTICLE = 908;
        int TEXT_MODE = 912;
        int UPDATE_POSITION = 911;
        int SET_ARTICLES = 932;
        int SET_METADATA = 934;
        int SET_BOOKMARKS = 935;
        int SET_PAGES = 936;
        int SET_TITLE = 937;
        int SET_TOC = 938;
        int SETTINGS_CHANGED = 939;
        int CHANGE_ARTICLE = 940;
        int TOGGLE_CHROME = 946;
        int ON_BUTTON = 948;
        int GO_TO_PAGE = 950;
        /**
         * Unlike the other ids, this one is compared with msg.arg1 of a message sent to
         * mImageHandler, not with msg.what.
         */
        int PAGE_IMAGE = 910;
    }

    /**
     * Pages within this distance of the current one keep their pictures: at page 10, pages 7 to
     * 13, seven in all.
     */
    private static final int PAGE_CACHE_SPAN = 3;
    /** The toolbar's modes: the pages, and an article over them. */
    private static final int TOOLBAR_PAGES = 1;
    private static final int TOOLBAR_ARTICLE = 2;

    protected Product product;
    protected String productEan;
    protected ArrayList<Page> pages;
    /**
     * -1 means no page is chosen yet; setPages then picks the starting page from the reading
     * direction.
     */
    protected int currentPage = -1;
    protected Meta.ReadingDirection readingDirection = Meta.ReadingDirection.leftToRight;
    /**
     * -1 until openProduct stores the book's kind.
     */
    protected int bookType = -1;
    protected ErrorReporter errorReporter;
    protected boolean quickReadMode;
    protected String quickReadEan;
    protected String quickReadPath;
    protected boolean bookmarksLoaded;
    protected boolean backBlocked;
    protected boolean pageCurlEnabled;
    protected boolean volumePagingEnabled;
    protected String currentPath;
    /** The files of the book; ParsingTask fills it from the package and PDTask drains it. */
    public HashSet<String> mContentItems = new HashSet<>();
    public CurlView mCurlView;
    /** Written by the book information task. */
    public volatile boolean isLargeScreen;

    /**
     * The parser, views and tasks post from other threads; this handler brings every message onto
     * the main thread, where onMessage reads and writes the reader's state without locks.
     */
    protected final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    private TaskManager mTaskManager;
    private ContentImageProvider mImageProvider;
    /**
     * Page pictures keyed by page index, limited to the pages near currentPage by keepPageImages.
     */
    private final SparseArray<Bitmap> mPageBitmaps = new SparseArray<>();
    /**
     * Page indices waiting for a fetch, in the order they were asked for.
     */
    private final ArrayDeque<Integer> mPendingImages = new ArrayDeque<>();
    /**
     * The page whose picture is being fetched, or -1 when no fetch runs; only one runs at a time.
     */
    private int mLoadingImage = -1;
    /**
     * Counts the calls to ContentReader.open, so onDestroy closes the reader as many times.
     */
    private int mOpenCount;
    private Metadata mMetadata;
    private ArrayList<Article> mArticles;
    private TableOfContent mToc;
    private List mBookmarks = new ArrayList();
    private ArticlesAdapter mArticlesAdapter;
    private FrameLayout mArticleFrame;
    private ArticleView mArticleView;
    /**
     * -1 while no article has been shown.
     */
    private int mArticleIndex = -1;
    private DrpTextSettingsDialog mTextSettingsDialog;
    private boolean mArticleNavigating;
    private DRPCommonActionManager mActionManager;
    private TextView mPageInfo;
    private ProgressIndicator mProgress;
    private HeaderView mHeader;
    private View mBuyLayout;
    private TipBubble mTipBubble;
    private ToolbarController mToolbar;
    /**
     * False until onCreateOptionsMenu has built the menu; toolbar changes before that are skipped.
     */
    private boolean mMenuReady;
    /**
     * -1 until fetchProfileBlocking has read the current profile.
     */
    private long mProfileId = -1;
    private int mImageMaxWidth;
    private int mImageMaxHeight;
    private int mPageMaxWidth;
    private int mPageMaxHeight;

    // The reader's own parts, which each reader supplies.

    public abstract String getActivationLocation();

    /** The handler that the reader's callbacks go to. */
    protected abstract Object getCallbackHandler();

    /** The MIME type that marks comic book archives. */
    public abstract String getCbzSupport();

    protected abstract void showErrorMessage(String errorMessage);

    /** The device fingerprint that book keys are activated for. */
    public abstract byte[] getContentBytes() throws NoSuchAlgorithmException;

    /** The MIME types of the pictures that make up a comic book's pages. */
    public abstract Set<String> getEnabledFeatures();

    public abstract String resolveBookKey(String keyName);

    public abstract FontCatalog getParameters2();

    /** The reader's display and text settings. */
    public abstract ReaderSettingsContract getReaderParameters();

    /** A last try to unlock a book's key when the activation record does not. */
    public abstract boolean handleHotSpot(License license);

    /**
     * Does nothing here; a reader overrides it to take the message ids that onMessage does not
     * handle.
     */
    protected void handleCustomMessage(Message msg) {
    }

    /** Called once the book's pages are known and the first one is shown. */
    public void onPagesLoaded(ArrayList<Page> pages) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setReaderType(ReaderType.DRP_READER);
        setContentView(R.layout.drp_reader);
        // the article view sizes itself by the real screen size that this measures
        com.bn.nook.reader.lib.util.ReaderCommonUIUtils.initReaderCommonUIConstants(this);
        errorReporter = new ErrorReporter(this);
        // The task manager is started here, before any openProduct call can queue the parsing task
        // on it.
        mTaskManager = new TaskManager(getApplication());
        mTaskManager.startTasks();
        getSettings().loadSettings(this);
        // The settings are loaded before they get the handler, so the loading itself posts nothing
        // here.
        getSettings().setHandler(messageHandler);
        mCurlView = findViewById(R.id.drp_curl_view);
        mCurlView.setHandler(messageHandler);
        // The observer keeps currentPage in step with the pages the user turns in the curl view.
        mCurlView.setObserver(new PageObserver());
        mArticleFrame = findViewById(R.id.article_frame);
        mPageInfo = findViewById(R.id.page_info);
        mProgress = findViewById(R.id.drp_progress);
        mProgress.setImageSrc(0);
        mHeader = new HeaderView(this);
        mHeader.setModeBtn(findViewById(R.id.drp_mode_btn));
        mHeader.setHandler(messageHandler);
        mHeader.setOrientation(getOrientation());
        mBuyLayout = findViewById(R.id.end_container);
        mActionManager = new DRPCommonActionManager(this);
        mToolbar = new ToolbarController(this, getWindowManager().getDefaultDisplay().getDisplayId(), messageHandler);
    }

    /** The action bar's buttons: a sideloaded book has no product page, a quick read is read only. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mToolbar.setFlags(quickReadMode, bookType == 1);
        mToolbar.setupMenu(menu);
        mMenuReady = true;
        // If an article was already shown when the menu was built, the toolbar opens in article
        // mode.
        mToolbar.applyMode(isArticleShown() ? TOOLBAR_ARTICLE : TOOLBAR_PAGES);
        return super.onCreateOptionsMenu(menu);
    }

    /** A button's action comes back to the message handler as ON_BUTTON. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed here; its action comes back later as a message.
        mToolbar.sendButtonClick(item.getItemId());
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation the header and the page layout, one page or two, are worked out again.
        updateLayoutParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mini product page service finds the reader that shows it here.
        ReaderApplication.setReaderActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrpTips.onDestroy();
        // The tasks are cancelled before the reader is closed.
        mTaskManager.cancelTasks();
        // Counts mOpenCount down to 0, closing the reader once for each open.
        for (; mOpenCount > 0; mOpenCount--) {
            ContentReader.getInstance().close();
        }
        for (int i = 0; i < mPageBitmaps.size(); i++) {
            mPageBitmaps.valueAt(i).recycle();
        }
        mPageBitmaps.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys turn pages only when volume paging is on: down goes forward, up goes back,
        // and the key is consumed.
        if (volumePagingEnabled && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                goNextPage();
            } else {
                goPrevPage();
            }
            return true;
        }
        // Other keys go to the action manager first and reach the default handling only when it
        // does not take them.
        return mActionManager.onKeyCode(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first hides an overlay and leaves the reader only when there was none to hide.
        if (!hideOverlayViews()) {
            super.onBackPressed();
        }
    }

    /**
     * Opens a book and starts parsing it. bookDna is the kind of book: 0 one from the store, 1 a
     * sideloaded file or quick read, 2 a book read in a store. A failure to open goes to the error
     * message.
     */
    protected void openProduct(String path, int bookDna, String ean) {
        bookType = bookDna;
        productEan = ean;
        // Stored before the open so getMIMEType, given this same path, returns the intent's type.
        currentPath = path;
        logTiming("open product " + path);
        ContentReader.OpenResult result;
        try {
            if (path == null) {
                result = ContentReader.OpenResult.OPEN_FAILED_NO_LAST_FILE;
            } else if (!path.startsWith("http") && !new File(path).exists()) {
                result = ContentReader.OpenResult.OPEN_FAILED_FILE_IS_NOT_OPENED;
            } else {
                // Counted before the open, so onDestroy also closes after an open that failed or
                // threw.
                mOpenCount++;
                result = ContentReader.getInstance().open(path, getMIMEType(path), this);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "open failed", e);
            result = ContentReader.OpenResult.EXCEPTION;
        }
        // A book that fails to decrypt asks for credentials instead of showing an error.
        if (result == ContentReader.OpenResult.DECRYPTION_FAILED) {
            requestCredentials();
            return;
        }
        if (result != ContentReader.OpenResult.SUCCESS) {
            String message = getString(R.string.unable_to_open_book);
            // The error code is the position of the result in ContentReader.OpenResult.
            errorReporter.addCodedError(ERROR_DOMAIN, result.ordinal(), message);
            messageHandler.obtainMessage(Commands.ERROR, message).sendToTarget();
            return;
        }
        // The reading direction is read only after a successful open and passed to the parser,
        // which orders the pages by it.
        readingDirection = ContentReader.getInstance().getReadingDirection();
        ParsingTask task = new ParsingTask(path, this, readingDirection);
        task.setHandler(messageHandler);
        mTaskManager.addMainTask(task);
    }

    /**
     * Asks for the name and card number that unlock the book; the answer comes to
     * onActivityResult with request code 1001.
     */
    public void requestCredentials() {
        startActivityForResult(new Intent(this, CredCheckerActivity.class), 1001);
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case Commands.ERROR:
                showErrorMessage((String) msg.obj);
                break;
            case Commands.SET_POSITION:
            case Commands.UPDATE_POSITION:
            case Commands.GO_TO_PAGE:
                // Three ids lead to the same jump; each carries the page index as an Integer in
                // msg.obj.
                goToPage((Integer) msg.obj);
                break;
            case Commands.SET_METADATA:
                mMetadata = (Metadata) msg.obj;
                break;
            case Commands.SET_PAGES:
                setPages((ArrayList<Page>) msg.obj);
                break;
            case Commands.SET_ARTICLES:
                mArticles = (ArrayList<Article>) msg.obj;
                // A new adapter is built each time the articles arrive; the quick read flag goes
                // with it.
                mArticlesAdapter = new ArticlesAdapter(this, currentPath, mArticles, false,
                        getApplicationInfo().targetSdkVersion, quickReadMode);
                break;
            case Commands.SET_TOC:
                mToc = (TableOfContent) msg.obj;
                break;
            case Commands.SET_TITLE:
                setTitle(msg.obj != null ? (String) msg.obj : "");
                break;
            case Commands.SET_BOOKMARKS:
                mBookmarks = (List) msg.obj;
                break;
            case Commands.CHANGE_ARTICLE:
                // arg1 is an offset from the shown article, for example +1 for the next one; an
                // index out of range is ignored by showArticle.
                showArticle(mArticleIndex + msg.arg1);
                break;
            case Commands.CLOSE_ARTICLE:
                hideArticle();
                break;
            case Commands.TEXT_MODE:
                // arg1 1 shows the first article that the current page links to; any other value
                // hides the article.
                if (msg.arg1 == 1) {
                    showArticle(articleOfPage(currentPage));
                } else {
                    hideArticle();
                }
                break;
            case Commands.SETTINGS_CHANGED:
                // The shown article is rebuilt so it takes the new settings; without an article
                // nothing happens.
                if (isArticleShown()) {
                    showArticle(mArticleIndex);
                }
                break;
            case Commands.TOGGLE_CHROME:
                toggleChrome();
                break;
            case Commands.ON_BUTTON:
                onButton((String) msg.obj);
                break;
            case DrpOobeView.MSG_TUTORIAL_DONE:
                DrpTips.getInstance(this, findViewById(R.id.drp_root), messageHandler).notifyOobeDone();
                break;
            default:
                handleCustomMessage(msg);
                break;
        }
    }

    private void setPages(ArrayList<Page> list) {
        logTiming("pages loaded");
        // A null or empty page list is reported with the OPEN_FAILED code and leaves the reader
        // without pages.
        if (list == null || list.isEmpty()) {
            String message = getString(R.string.unable_to_open_book);
            errorReporter.addCodedError(ERROR_DOMAIN, ContentReader.OpenResult.OPEN_FAILED.ordinal(), message);
            showErrorMessage(message);
            return;
        }
        pages = list;
        // The picture provider must exist before the curl view gets its page provider, since the
        // view can ask for pictures at once.
        mImageProvider = new ContentImageProvider(pages, this);
        mCurlView.setViewMode(checkViewMode());
        mCurlView.setPageProvider(new BookPages());
        // A page already in range is kept; otherwise a right-to-left book of 20 pages starts at
        // index 19 and a left-to-right one at 0.
        if (currentPage < 0 || currentPage >= pages.size()) {
            currentPage = readingDirection == Meta.ReadingDirection.rightToLeft ? pages.size() - 1 : 0;
        }
        mCurlView.setCurrentIndex(currentPage);
        onPageShown();
        bookmarksLoaded = true;
        // Only a book opened from an http path gets the PDTask; its flag is true for a book that
        // is not right to left.
        if (currentPath != null && currentPath.startsWith("http")) {
            PDTask download = new PDTask(this, readingDirection != Meta.ReadingDirection.rightToLeft);
            download.setHandler(messageHandler);
            addAppTask(download);
        }
        DrpTips.getInstance(this, findViewById(R.id.drp_root), messageHandler).onInit();
        showReadingDirectionTip();
        // Called last, once the first page is shown and the tasks are queued.
        onPagesLoaded(pages);
    }

    /**
     * Tells a reader of a right-to-left book, once per book, that its pages turn the other way.
     */
    private void showReadingDirectionTip() {
        // Needs a right-to-left book, an ean, and the per-ean tip setting still on.
        if (readingDirection != Meta.ReadingDirection.rightToLeft || productEan == null
                || !getSettings().isShowRLComicsTip(productEan)) {
            return;
        }
        ViewGroup root = findViewById(R.id.drp_root);
        mTipBubble = new TipBubble(this);
        root.addView(mTipBubble);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The bubble is centred on the screen and half the screen wide.
        mTipBubble.showTipBubbleWithText(R.string.right_to_left_tip, width / 2, height / 2, width / 2, null, true);
        // Turned off and saved at once, so the tip is not shown again for this ean.
        getSettings().setShowRLComicsTip(false, productEan);
        getSettings().saveSettings();
    }

    /** Shows a page of the book, or the first page of its spread. */
    public void goToPage(int index) {
        // Ignored until the pages are known.
        if (pages == null || pages.isEmpty()) {
            return;
        }
        hideArticle();
        // Clamped into range: with 20 pages, index 25 gives 19 and -3 gives 0.
        currentPage = Math.max(0, Math.min(index, pages.size() - 1));
        mCurlView.setCurrentIndex(currentPage);
        onPageShown();
    }

    public void goNextPage() {
        // The curl view turns the page; PageObserver.onPageChanged then updates currentPage.
        mCurlView.goNextPage();
    }

    public void goPrevPage() {
        mCurlView.goPrevPage();
    }

    private void onPageShown() {
        if (pages == null) {
            return;
        }
        if (mPageInfo != null) {
            // Numbers count from where reading starts: in a right-to-left book of 20 pages, index
            // 19 gives 0 and the cover label, and index 0 gives 19.
            int number = readingDirection == Meta.ReadingDirection.rightToLeft
                    ? pages.size() - 1 - currentPage : currentPage;
            mPageInfo.setText(number == 0 ? getString(R.string.cover)
                    : getString(R.string.page_number_label, String.valueOf(number)));
        }
        // The progress indicator gets the raw index, not the number shown in the page label.
        mProgress.setPagesCount(pages.size());
        mProgress.setCurPage(currentPage);
        mProgress.show();
        // The header's mode button shows only on a page that links articles; setTextMode's second
        // argument tells whether there is more than one.
        List<Page.ArticleLink> links = pages.get(currentPage).getArticles();
        int articles = links == null ? 0 : links.size();
        mHeader.setHasArticles(articles > 0);
        if (articles > 0) {
            mHeader.setTextMode(false, articles > 1);
            mHeader.showModeBtn();
        } else {
            mHeader.hideAlwaysModeBtn();
        }
        // Each page change drops the far pictures and asks for the near ones.
        keepPageImages();
    }

    /**
     * One page, or two side by side: as the book's spread property asks for the orientation,
     * else two in landscape and one in portrait.
     */
    public int checkViewMode() {
        boolean portrait = getOrientation() == Configuration.ORIENTATION_PORTRAIT;
        // The spread comes from slot 6 of the metadata and is null until SET_METADATA has arrived.
        String spread = mMetadata != null ? mMetadata.mBNMeta[6] : null;
        // With the feature off, or an unknown or missing spread value, the choice falls to the
        // orientation below.
        if (Constants.Modes.SPREAD_PROPERTY_FEATURE && spread != null) {
            switch (spread) {
                case "none":
                    return CurlView.SHOW_ONE_PAGE;
                case "both":
                    return CurlView.SHOW_TWO_PAGES;
                case "portrait":
                    return CurlView.SHOW_TWO_PAGES;
                default:
                    break;
            }
        }
        return portrait ? CurlView.SHOW_ONE_PAGE : CurlView.SHOW_TWO_PAGES;
    }

    protected void updateLayoutParams() {
        mHeader.setOrientation(getOrientation());
        // Before the pages arrive only the header learns the new orientation.
        if (pages != null) {
            mCurlView.setViewMode(checkViewMode());
            mCurlView.setCurrentIndex(currentPage);
        }
    }

    // Articles

    public int getArticleCount() {
        return mArticles == null ? 0 : mArticles.size();
    }

    /** Shows an article in the article view, over the pages. */
    public void showArticle(int index) {
        // Nothing happens before the articles arrive or for an index out of range, including -1.
        if (mArticlesAdapter == null || index < 0 || index >= getArticleCount()) {
            return;
        }
        // The shown article view is handed back for reuse; it is added to the frame only the first
        // time.
        mArticleView = (ArticleView) mArticlesAdapter.getView(index, mArticleView, mArticleFrame);
        if (mArticleView.getParent() == null) {
            mArticleFrame.addView(mArticleView);
        }
        mArticleIndex = index;
        mArticleFrame.setVisibility(View.VISIBLE);
        setArticleNavigating(true);
        refreshToolbar(TOOLBAR_ARTICLE);
    }

    public void goToArticle(int index) {
        showArticle(index);
    }

    private boolean isArticleShown() {
        // The frame's visibility is the only record of whether an article is shown.
        return mArticleFrame.getVisibility() == View.VISIBLE;
    }

    private void hideArticle() {
        if (isArticleShown()) {
            // The view is told it is hidden before the frame goes, then the header and the toolbar
            // go back to page mode.
            mArticleView.onVisibilityChanged(false);
            mArticleFrame.setVisibility(View.GONE);
            mHeader.setTextMode(false);
            refreshToolbar(TOOLBAR_PAGES);
        }
    }

    /** The first article that a page links to, or -1. */
    private int articleOfPage(int index) {
        if (pages == null || index < 0 || index >= pages.size()) {
            return -1;
        }
        List<Page.ArticleLink> links = pages.get(index).getArticles();
        // Returns the first link's article index; -1 for a page without links, which showArticle
        // ignores.
        return links == null || links.isEmpty() ? -1 : links.get(0).getIndex();
    }

    public boolean isArticleNavigating() {
        return mArticleNavigating;
    }

    public void setArticleNavigating(boolean navigating) {
        mArticleNavigating = navigating;
    }

    /** The script put into the head of each article: its fonts, styles and the settings' helper. */
    public String getJsInjection() {
        // Read from the raw resource on every call.
        return AndroidUtils.getFromResourceAsString(this, R.raw.drp_article_head);
    }

    // Overlays, chrome and buttons

    /** Hides what stands over the pages; false when nothing did. */
    public boolean hideOverlayViews() {
        // The tip bubble is hidden before the article, one overlay per call, so back needs one
        // press per overlay.
        if (mTipBubble != null && mTipBubble.getVisibility() == View.VISIBLE) {
            mTipBubble.hide();
            return true;
        }
        if (isArticleShown()) {
            hideArticle();
            return true;
        }
        return false;
    }

    public void hideAllOverlaysNow() {
        // Calls until nothing is left to hide.
        while (hideOverlayViews()) {
            // each call hides one
        }
    }

    /** Shows the action bar with the buttons of what is shown, or hides it. */
    private void toggleChrome() {
        // Taps before the menu is built do nothing.
        if (!mMenuReady) {
            return;
        }
        if (mToolbar.isActive()) {
            mToolbar.tryHide(false);
        } else {
            // The toolbar comes back in the mode of what is shown, article or pages.
            mToolbar.setModeAndRefresh(isArticleShown() ? TOOLBAR_ARTICLE : TOOLBAR_PAGES);
        }
    }

    private void refreshToolbar(int mode) {
        // A hidden toolbar is left alone; toggleChrome gives it the current mode when it is shown
        // again.
        if (mMenuReady && mToolbar.isActive()) {
            mToolbar.applyMode(mode);
        }
    }

    private void onButton(String action) {
        // Actions are matched by the end of their string, whatever comes before it.
        if (action.endsWith(".done_button.clicked")) {
            finish();
        } else if (action.endsWith(".info_button.clicked")) {
            // The product page needs an ean; without one the button does nothing.
            if (productEan != null) {
                LaunchUtils.showProductDetails(this, productEan, null);
            }
        } else if (action.endsWith(".toc_button.clicked")) {
            showTableOfContents();
        } else if (action.endsWith(".text_button.clicked")) {
            // The dialog is built once and reused afterwards.
            if (mTextSettingsDialog == null) {
                mTextSettingsDialog = new DrpTextSettingsDialog(this, new ArticleTextSettings(),
                        getParameters().getAvaialbaleTypefaces());
            }
            mTextSettingsDialog.show();
        } else if (action.endsWith(".settings_button.clicked")) {
            CommonLaunchUtils.openReaderSettings(this);
        } else if (action.contains(".webview_") && isArticleShown()) {
            if (action.endsWith("_back_button.clicked")) {
                mArticleView.getWebView().goBack();
            } else if (action.endsWith("_forward_button.clicked")) {
                mArticleView.getWebView().goForward();
            } else {
                mArticleView.getWebView().reload();
            }
        } else {
            Log.d(LOG_TAG, "no action for " + action);
        }
    }

    /**
     * The text settings dialog's choices for the articles, kept in the DRP settings by their 1-based ids (a font size
     * past the articles' largest takes the largest); each change shows the article again.
     */
    private class ArticleTextSettings implements TextSettingsActionInterface {
        @Override public void setFontSize(int size) {
            // If FONT_SIZE held 5 sizes, a chosen size of 7 would be stored as 5.
            getSettings().setFontSize(Math.min(size, Constants.Settings.FONT_SIZE.length));
        }
        @Override public void setFontFamily(int fontId) { getSettings().setTypefaceId(fontId); }
        /**
         * Justification and font weight are not kept for the articles.
         */
        @Override public void setJustification(int justification) { }
        @Override public void setLineSpacing(int lineSpacing) { getSettings().setLineHeight(lineSpacing); }
        @Override public void setMargin(int margin) { getSettings().setMargin(margin); }
        @Override public void restoreBookSettings(int fontSize, int justification, String fontWeight, int fontId,
                int lineSpacing, int margin) {
            // Turns the publisher's settings off and then applies each of the given values.
            getSettings().setPublisherSettings(false);
            setFontSize(fontSize);
            setFontFamily(fontId);
            setLineSpacing(lineSpacing);
            setMargin(margin);
        }
        @Override public void setBookDefaults() { getSettings().setPublisherSettings(true); }
        @Override public void setFontWeight(String onOffString) { }
        @Override public int getDefaultLineSpacing() {
            return ReaderCommonUIUtils.getTextWidth(getSettings().getLineHeight());
        }
        @Override public int getDefaultMargin() { return getSettings().getMargin(); }
        @Override public double getDefaultFontSize() {
            return ReaderCommonUIUtils.getFontSize(getSettings().getFontSize());
        }
        @Override public String getDefaultFontFamily() {
            // Typeface ids are 1-based, so id 1 is the first entry of the typeface list.
            return getParameters().getAvaialbaleTypefaces().get(getSettings().getTypefaceId() - 1).getName();
        }
        @Override public String getDefaultJustification() { return ""; }
        @Override public String getDefaultFontWeight() { return ReaderCommonUIUtils.getDefaultFontStyle(); }
        @Override public boolean getPublisherDefaultSetting() { return getSettings().isPublisherSettings(); }
        @Override public boolean hasCustomFont() { return false; }
    }

    /** A list of the book's contents; choosing an entry goes to its page. */
    private void showTableOfContents() {
        // Without a table of contents, or with an empty one, no dialog is shown.
        if (mToc == null || mToc.size() == 0) {
            return;
        }
        final TableOfContent toc = mToc;
        String[] names = new String[toc.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = toc.get(i).chapterName;
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> {
                    Integer pageNo = toc.get(which).pageNo;
                    if (pageNo != null) {
                        // Page numbers in the contents are 1-based; an entry without one leads
                        // nowhere.
                        goToPage(pageNo - 1);
                    }
                })
                .show();
    }

    public void setQrBuyVisible(boolean visible) {
        // The buy layout shows or hides only in quick read mode.
        if (quickReadMode && mBuyLayout != null) {
            mBuyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setEnableHomeButton(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(enabled);
        }
    }

    public boolean isStatusBarShown() {
        // The status bar counts as shown while the window is not full screen.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    /** 1 when the pages turn with a curl, 0 when they slide. */
    public int getAnimationMode() {
        return pageCurlEnabled ? 1 : 0;
    }

    // The mini product page of a book the reader does not own

    public FrameLayout getMiniPdpLayout() {
        return findViewById(R.id.mini_pdp);
    }

    public void openMiniPdp() {
        if (!hasMiniPdp()) {
            return;
        }
        Intent intent = miniPdpIntent();
        // The product is passed as a ParcelableProduct, so it must be one for the cast to hold.
        intent.putExtra("product", (ParcelableProduct) product);
        intent.putExtra("com.bn.intent.extra.book.ean", product.getEan());
        intent.putExtra("show_pdp", true);
        startService(intent);
    }

    public void stopMiniPdpService() {
        if (!hasMiniPdp()) {
            return;
        }
        // The same service gets show_pdp false, without the product.
        startService(miniPdpIntent().putExtra("show_pdp", false));
    }

    /** A title from the store that the reader does not own; a sideloaded file has no product page. */
    private boolean hasMiniPdp() {
        return product != null && !product.isSideloaded() && !product.isOwned();
    }

    private Intent miniPdpIntent() {
        // The service is named by class inside this app's package.
        return new Intent().setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.DRPMiniPDPService"));
    }

    // Page pictures

    /** Keeps the pictures of the pages near the current one, loading the missing ones in turn. */
    private void keepPageImages() {
        // Runs backwards, since removeAt shifts the entries after the removed one.
        for (int i = mPageBitmaps.size() - 1; i >= 0; i--) {
            // At page 10, a picture of page 14 or 6 is recycled and dropped.
            if (Math.abs(mPageBitmaps.keyAt(i) - currentPage) > PAGE_CACHE_SPAN) {
                mPageBitmaps.valueAt(i).recycle();
                mPageBitmaps.removeAt(i);
            }
        }
        // Asks for the current page, then +1, -1, +2, -2 and so on, so nearer pages join the queue
        // first.
        for (int d = 0; d <= PAGE_CACHE_SPAN; d++) {
            if (currentPage + d < pages.size()) {
                requestPageImage(currentPage + d);
            }
            if (d > 0 && currentPage - d >= 0) {
                requestPageImage(currentPage - d);
            }
        }
    }

    private void requestPageImage(int index) {
        // A page already kept, being fetched or waiting is not queued twice.
        if (mPageBitmaps.get(index) == null && mLoadingImage != index && !mPendingImages.contains(index)) {
            mPendingImages.add(index);
            loadNextImage();
        }
    }

    private void loadNextImage() {
        // Starts a fetch only when none runs; queued pages that have moved out of range by now are
        // dropped without a fetch.
        while (mLoadingImage < 0 && !mPendingImages.isEmpty()) {
            int index = mPendingImages.poll();
            if (pages != null && index < pages.size() && Math.abs(index - currentPage) <= PAGE_CACHE_SPAN) {
                mLoadingImage = index;
                BaseTask task = new CurlImgFetcher(index, true, mImageProvider);
                task.setHandler(mImageHandler);
                addAppTask(task);
            }
        }
    }

    /** Takes each fetched page picture; the next fetch starts only then, one at a time. */
    private final Handler mImageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == Commands.PAGE_IMAGE) {
                setPageImage((ImageData) msg.obj);
            }
            // Every message clears the running fetch, even one without a picture, so the queue
            // keeps moving.
            mLoadingImage = -1;
            loadNextImage();
        }
    };

    /** The fetched pixels are copied out at once, since the provider reuses its buffers. */
    private void setPageImage(ImageData data) {
        // Data without pixels or with no size is dropped.
        if (data == null || data.mByteBuffer == null || data.mWidth <= 0 || data.mHeight <= 0) {
            return;
        }
        // RGB_565 takes two bytes a pixel, so the buffer must hold width times height times two
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(data.mWidth, data.mHeight, Bitmap.Config.RGB_565);
        // Rewound before the copy so it starts at the first pixel, and again after so the provider
        // finds it at the start.
        data.mByteBuffer.rewind();
        bitmap.copyPixelsFromBuffer(data.mByteBuffer);
        data.mByteBuffer.rewind();
        mPageBitmaps.put(data.mIndex, bitmap);
        // The curl view redraws so it picks up the new picture.
        mCurlView.requestRender();
    }

    private class BookPages implements CurlView.PageProvider {
        @Override
        public int getPageCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Bitmap getPageBitmap(int index) {
            // A missing picture gives null and a queued fetch; the picture appears once
            // setPageImage asks for a new render.
            Bitmap bitmap = mPageBitmaps.get(index);
            if (bitmap == null) {
                requestPageImage(index);
            }
            return bitmap;
        }

        @Override
        public float getPageAspect() {
            // 0 until both page sizes are set.
            return mPageMaxHeight > 0 ? (float) mPageMaxWidth / mPageMaxHeight : 0f;
        }
    }

    private class PageObserver implements CurlView.Observer {
        @Override
        public void onPageChanged(int index) {
            currentPage = index;
            onPageShown();
        }

        @Override
        public void onCenterTap() {
            // A tap in the centre first hides an overlay and toggles the action bar only when
            // there was none.
            if (!hideOverlayViews()) {
                toggleChrome();
            }
        }

        @Override
        public void onArticleRequested(int index) {
            // A page without article links gives -1, which showArticle ignores.
            showArticle(articleOfPage(index));
        }
    }

    // What the parts of the reader ask of it

    public static void timeStamp(String event) {
        // Logged as milliseconds since the class was loaded.
        Log.d(LOG_TAG, "[DRP][TIME] " + (System.currentTimeMillis() - sStartTime) + " ms: " + event);
    }

    public void logTiming(String event) {
        timeStamp(event);
    }

    public Handler getHandler() {
        return messageHandler;
    }

    public CurlView getCurlView() {
        return mCurlView;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    public Meta.ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public int getBookDna() {
        return bookType;
    }

    public boolean isQuickReadMode() {
        return quickReadMode;
    }

    /** A comic book archive, opened as one. */
    public boolean isComicBook() {
        return getCbzSupport().equals(getIntent().getType());
    }

    public List getBookmarkList() {
        return mBookmarks;
    }

    public Settings getSettings() {
        return Settings.getInstance();
    }

    public IParameters getParameters() {
        return Parameters.getInstance();
    }

    public void addAppTask(BaseTask task) {
        mTaskManager.addTask(task);
    }

    public int getCurPageIndex(boolean reading) {
        return currentPage;
    }

    public int getCurrentCurlIndex() {
        return mCurlView.getCurrentIndex();
    }

    public long getProfileID() {
        return mProfileId;
    }

    /** Reads the current profile; the parser calls it from its thread. */
    public void fetchProfileBlocking() {
        // Reads the profile through the content resolver and blocks until it returns, so it
        // belongs off the main thread.
        mProfileId = Profile.getCurrentProfileInfo(getContentResolver()).getId();
    }

    public long getProfileIdValue() {
        // The profile is read on the first call and kept for later ones.
        if (mProfileId == -1) {
            fetchProfileBlocking();
        }
        return mProfileId;
    }

    public Set<String> getImageMIMETypes() {
        return getEnabledFeatures();
    }

    /** The MIME type of a file by its name; a book opened by intent keeps the intent's type. */
    public String getMIMEType(String name) {
        // The intent's type counts only for the path being read; other names go by their
        // extension.
        if (name.equals(currentPath) && getIntent().getType() != null) {
            return getIntent().getType();
        }
        String type = ReaderUtils.getMimeType(name);
        // An unknown type gives an empty string, never null.
        return type != null ? type : "";
    }

    public String getCBZMIMEType() {
        return getCbzSupport();
    }

    public String getAppAssetId() {
        return getCbzSupport();
    }

    public byte[] getFingerprint() throws NoSuchAlgorithmException {
        return getContentBytes();
    }

    /** Where the activation record of the device stands. */
    public String getKeyData() {
        return getActivationLocation();
    }

    public boolean unlockContent(License license) {
        return handleHotSpot(license);
    }

    public int getImageMaxWidth() {
        return mImageMaxWidth;
    }

    public void setImageMaxWidth(int width) {
        mImageMaxWidth = width;
    }

    public int getImageMaxHeight() {
        return mImageMaxHeight;
    }

    public void setImageMaxHeight(int height) {
        mImageMaxHeight = height;
    }

    public int getPageMaxWidth() {
        return mPageMaxWidth;
    }

    public void setPageMaxWidth(int width) {
        mPageMaxWidth = width;
    }

    public int getPageMaxHeight() {
        return mPageMaxHeight;
    }

    public void setPageMaxHeight(int height) {
        mPageMaxHeight = height;
    }
}
