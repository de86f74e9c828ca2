/*
 * Hosts the reader for one product at a time. onNewIntent turns the launching intent into a path,
 * an EAN (falling back to a hash of the path), analytics fields and a bookDNA value, opens the
 * product, starts BookInfoTask and registers a bookmarks observer. onPause, onStop and the
 * shutdown receiver save the last read position locally, and onDestroy reports analytics and
 * releases the engine. Positions from elsewhere arrive through mReadPositionReceiver, are checked
 * against the file version by migrateLrp, and reach handleCustomMessage through messageHandler,
 * which asks the user before jumping. Page numbers and indices are mirrored for right-to-left
 * books by toPageIndexFor and toPageNumber.
 */
package com.bn.nook.drpreader;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.db.Bookmarks;

import app.display.ReaderCommonUIUtils;
import app.display.ReaderThemeUtils;

import app.reader.callback.ReaderCallback;

import app.reader.dialogs.RedownloadErrorDialogFactory;

import settings.ReaderSettingsContract;

import app.reader.settings.FontCatalog;
import com.lorvoro.app.lib.R;
import app.reader.settings.ReaderSettings;

import app.settings.UpgradePrefs;

import bookmark.BookmarkHandler;

import media.MediaContract;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.commonui.ReaderCommonConfView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.MigrationUtil;
import com.bn.nook.util.ProfileStats;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SyncUtils;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.MediaDrmIdDescription;
import com.lorvoro.view.DialogBuilder;

import com.bn.nook.drpcommon.content.ContentReader;

import com.lorvoro.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import com.bn.nook.drpcommon.model.Page;

import notifier.ReaderNotifier;

import fonts.FontLoader;

import encoding.CcHashEncoder;

import lastread.LastReadManager;

import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta.ReadingDirection;

public class DRPReaderActivity extends DRPCommonActivity implements Callbacks {

    /**
     * Set by closeReader so that onPause skips saving the read position while the reader is being
     * closed after a migration or upgrade choice.
     */
    private boolean                      mClosing                  = false;

    /**
     * Rebuilt on every onNewIntent that reaches the end, and also returned as the callback
     * handler; null until the first such intent.
     */
    private BookmarkHandler              mReaderController;

    private String                       mFilePath;
    /**
     * Page count read from the provider by BookInfoTask; updateSideloadPageCount writes the
     * engine's count back when the two differ.
     */
    private int                          mPageCount;
    private DialogBuilder                mConfDialog;

    /**
     * Hash taken from the engine after a successful setPassHash; handleHotSpot tries it only after
     * every stored book hash has failed.
     */
    private String                       mDecryptionKey;

    private boolean                      mIsSample;
    private TextView                     mBuyText;
    private ReaderCommonConfView         mLastReadConfView;

    /**
     * These analytics fields are reset in onNewIntent, filled from intent extras and reported once
     * in onDestroy.
     */
    private int                          mProductType;
    private String                       mAuthor;
    private String                       mPublisher;
    private String                       mTitle;
    private boolean                      mKeyPressed;
    private String                       mPrevScreen;
    /**
     * Profile id captured in onNewIntent; onStop saves the position only while the active profile
     * still matches it.
     */
    private long                         mLastProductId;

    @Override
    public String getActivationLocation() {
        return NookApplication.getActivationLocation();
    }

    @Override
    public void onFinished() {
        showBugReport();
    }

    /**
     * Null until onNewIntent has built the bookmark handler.
     */
    @Override
    protected ReaderCallback getCallbackHandler() {
        return mReaderController;
    }

    @Override
    public String getCbzSupport() {
        return ReaderUtils.getCbzMimeType();
    }

    /**
     * Called from handleCustomMessage with the device model string that migrateLrp placed in the
     * LRP_LOWER_VERSION message; it fills the message's format argument.
     */
    public void showLrpFromLowerVersionDialog(String formattedTimestamp) {
        String message = String.format(getResources().getString(R.string.msg_lrp_from_lower_version), formattedTimestamp);
        new DialogBuilder.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), null).setCancelable(true).show();
    }

    /**
     * CustomDialogFragment builds the dialog when needed through the lambda, which delegates to
     * createOkDialog.
     */
    public void showBookmarkMigrationFailed() {
        String title = getResources().getString(R.string.title_bookmark_migration_failed);
        String message = getResources().getString(R.string.msg_bookmark_migration_failed_from_lower_version);
        CustomDialogFragment.showFunctionDialog(getSupportFragmentManager() , null, (fragment) -> createOkDialog(title, message, fragment) );
    }

    /**
     * Yes goes to onTwoButtonYes (network check, then close) and No goes to onTwoButtonNo (mark
     * failure, then resync bookmarks). Because the dialog is not cancelable, Back cannot dismiss
     * it without a choice.
     */
    private Dialog createTwoButtonDialog(String title, String message, CustomDialogFragment fragment) {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> onTwoButtonYes(dialog, which))
                .setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> onTwoButtonNo(dialog, which))
                .setCancelable(false);
        return dialogBuilder.create();
    }

    private Dialog createOkDialog(String title, String message, CustomDialogFragment fragment) {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setCancelable(true);
        return dialogBuilder.create();
    }

    /**
     * Try again reruns the network check in onRetryMigration, which shows this dialog again while
     * the network is still down; cancel marks the migration failed and resyncs bookmarks.
     */
    private Dialog createRetryDialog(CustomDialogFragment fragment) {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(this)
                .setTitle(getResources().getString(R.string.title_lrp_from_higher_version))
                .setMessage(getResources().getString(R.string.msg_no_network_for_redownload))
                .setPositiveButton(getResources().getString(R.string.try_again), (dialog, which) -> onRetryMigration(dialog, which))
                .setNegativeButton(getResources().getString(R.string.cancel_label), (dialog, which) -> onCancelMigration(dialog, which))
                .setCancelable(false);
        return dialogBuilder.create();
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        // On e-paper devices the error goes to an external error-dialog activity with request code
        // 903. Elsewhere a redownload dialog appears only when the error reporter holds errors,
        // and those errors are cleared before the dialog is built.
        if (EpdUtils.isEpdDevice()) {
            startActivityForResult(new Intent("com.bn.nook.home.action.ERROR_DIALOG")
                    .putExtra("title", getResources().getString(R.string.fatal_error))
                    .putExtra("message", errorMessage)
                    .putExtra("err", -1),
                    903);
        } else {
            if(errorReporter.hasErrors()) {
                errorReporter.clearErrors();
                RedownloadErrorDialogFactory dialogFactory = new RedownloadErrorDialogFactory();
                if (product != null && !product.isSideloaded()) {
                    // Store products count open failures per EAN. If the stored value is 0,
                    // feedback stays off and 1 is stored; the next failure reads 1, allows
                    // feedback and stores 2.
                    int retryLimit = ReaderUtils.getOpenFailRetryValue(this, product.getEan());
                    boolean allowRetry = retryLimit > 0;
                    dialogFactory.setFeedbackAllowed(allowRetry);
                    ReaderUtils.saveOpenFailRetryValue(this, product.getEan(), retryLimit+1);
                } else {
                    // Sideloaded products, and the case where no product is known, get the
                    // redownload variant.
                    dialogFactory.markNeedsRedownload();
                }
                Dialog errorDialog = dialogFactory.create(this, this);
                errorDialog.show();
            }
        }
    }

    public void onStopReader(boolean sync) {
        if (DrpConfig.debug)
            Log.v(TAG, "DRP Stop drp reader, sync" + sync);

        // onPause passes false and onStop passes true; syncUserData decides whether a cloud sync
        // is actually requested.
        syncUserData(sync);
    }

    @Override
    public byte[] getContentBytes() {
        return NookApplication.getReaderEngine().getDeviceFingerprint().getBytes();
    }

    @Override
    public Set<String> getEnabledFeatures() {
        return ReaderUtils.getImageMimeTypes();
    }

    @Override
    public String resolveBookKey(String keyName) {
        return ReaderUtils.toBookKey(keyName);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down, up and cancel events renew the keep-screen-on window setting before normal
        // dispatch; the result of super is discarded and false is returned.
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                ReaderCommonUIUtils.keepScreenOn(getWindow());
                break;
        }
        super.dispatchTouchEvent(ev);

        return false;
    }

    @Override
    public void onResult(boolean delete)
    {
        // Removes the product from the device every time, and finishes the activity only when
        // delete is true; closeReader calls this with true.
        Products.removeFromDevice(this, product);
        if (delete)
            finish();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public ReaderSettingsContract getReaderParameters() {
        return ReaderSettings.getInstance();
    }

    @Override
    public FontCatalog getParameters2() {
        return FontCatalog.getInstance();
    }

    @Override
    public boolean handleHotSpot(License license) {
        boolean result = false;
        // Each stored book hash is tried in turn to decrypt the license key bytes. The first
        // success also installs that hash on the engine and ends the loop; an engine setHash
        // failure is only logged and does not change the result.
        for (String bookHash : ReaderUtils.getBookHashes(this)) {
            result = license.decryptKeyBytesWithPasshash(CcHashEncoder.encode(bookHash));
            if (!result) {
                Log.e(TAG, "DRP Unable to decrypt key bytes");
            } else {
                int status = NookApplication.getReaderEngine().setHash(bookHash);
                if (DrpConfig.debug) {
                    Log.d(TAG, "DRP Setting cchash");
                }

                if (status != 0) {
                    Log.e(TAG, "DRP NookApplication.getReaderEngine().setHash failed!");
                }
                break;
            }
        }
        // Reached when no stored hash worked or there were none; a null or empty passhash key
        // leaves the result false.
        if (!result && mDecryptionKey != null && mDecryptionKey.length() > 0) {
            result = license.decryptKeyBytesWithPasshash(CcHashEncoder.encode(mDecryptionKey));
        }
        return result;
    }

    @Override
    protected void updateLayoutParams() {
        super.updateLayoutParams();
    }

    public void updateSideloadPageCount() {
        // Applies to comic books outside quick-read mode only. Example: the provider row said 0
        // pages and the engine reports 24, so 24 is written to the row matching productEan.
        if (!isQuickReadMode() && isComicBook()) {
            if (mPageCount != getPageCount()) {
                Log.d(TAG, " Updating page count for side load content");
                int pageCount = getPageCount();
                ContentValues values = new ContentValues();
                values.put("page_count", pageCount);
                getContentResolver().update(MediaContract.CONTENT_URI, values, "ean=?", new String[] { String.valueOf(productEan) });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 returns a user name and card value. When both are present and the engine
        // accepts them with status 0, the engine's hash is kept in mDecryptionKey for
        // handleHotSpot.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                String username = data.getStringExtra("user_name");
                String creditCard = data.getStringExtra("credit_card");
                // Starts at -1 so that missing extras count as a failure and mDecryptionKey keeps
                // its old value.
                int err = -1;
                if (username != null && creditCard != null) {
                    err = NookApplication.getReaderEngine().setPassHash(username, creditCard);
                }
                if (err == 0) {
                    mDecryptionKey = NookApplication.getReaderEngine().getHash();
                }

                // The current intent is relaunched with clear-top and single-top flags, so an
                // activity already on top receives it through onNewIntent.
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the request posts an unable-to-open error to the handler.
                Message msg = messageHandler.obtainMessage(MessageIds.ERROR, getResources().getString(R.string.unable_to_open_book));
                messageHandler.sendMessage(msg);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DrpConfig.debug)
            Log.d(TAG, " [DRP][LIFE]      [ON CREATE] ");

        super.onCreate(savedInstanceState);

        // Settings, the engine platform, the settings handler and fonts are set up before
        // onNewIntent opens the first product below.
        ReaderSettings.getInstance().loadSettings(this);
        NookApplication.getReaderEngine().doInitPlatform();
        ReaderSettings.getInstance().setHandler(messageHandler);
        FontLoader.init(this);

        // Monitor for MEDIA_MOUNTED event
        IntentFilter unmountIntent = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        unmountIntent.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and eject broadcasts carry a file: URI as data, so the filter needs the file
        // scheme to match them.
        unmountIntent.addDataScheme("file");
        ActivityHelper.registerReceiver(this, mMediaReceiver, unmountIntent);

        // Monitor for ACTION_SHUTDOWN event
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        ActivityHelper.registerReceiver(this, mShutdownReceiver, intentFilter);

        // Monitor for LRP intent response
        intentFilter = new IntentFilter("com.bn.nook.intent.action.do.get.readposition.done");
        intentFilter.addAction("com.bn.nook.intent.action.migrate.bookmarks.complete");
        ActivityHelper.registerReceiver(this, mReadPositionReceiver, intentFilter);

        // The launching intent goes through the same path as later intents, so all per-book state
        // is set up there.
        onNewIntent(getIntent());

        UpgradePrefs.runUpgrade(this);

        // Looked up after onNewIntent has started BookInfoTask. Its onPostExecute is queued on
        // this same UI thread, so it cannot run before onCreate returns and always sees this field
        // set.
        mBuyText=(TextView)findViewById(R.id.reader_buy_text);

        // Also set again at the end of onNewIntent; here it is read from the intent that
        // onNewIntent stored.
        pageCurlEnabled = getIntent().getBooleanExtra("launch_from_library", false);

        ProfileStats.initStats();
        ProfileStats.startStats(this,true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(mBookmarksObserver);

        // Clamped to the last loaded page and mirrored for right-to-left books before the
        // percentage is computed. Example: a 200-page right-to-left book on page 49 gives index
        // 150 and 75 percent.
        int pageNumber = pages == null ?
                    0 : Math.min(currentPage, pages.size() - 1);
        pageNumber = toPageIndexFor(pageNumber);
        String theme = ReaderThemeUtils.getThemeNameAt(getSettings().getBackgroundColor());
        int percent = 0;
        // A zero page count leaves the percentage at 0 instead of dividing by zero.
        if (getPageCount() > 0){
            percent = pageNumber* 100/getPageCount();
        }

        AnalyticsManager.reportContentConsumed(productEan,
                mProductType,
                mIsSample,
                theme,
                mAuthor,
                mPublisher,
                mTitle,
                mKeyPressed,
                mPrevScreen,
                false,
                (bookType == 2),
                "DRP",
                percent,
                MediaDrmIdDescription.from(product), isComicBook(),
                readingDirection == ReadingDirection.rightToLeft);

        // Cleared right after reporting so that the next book starts with empty consumed-content
        // data.
        AnalyticsManager.clearContentConsumed();

        if (DrpConfig.debug)
            Log.d(TAG, " [DRP][LIFE]      [ON DESTROY] ");

        if(mMediaReceiver != null) {
            // Each receiver was registered in onCreate and is unregistered here.
            unregisterReceiver(mMediaReceiver);
        }

        if (mShutdownReceiver != null) {
            unregisterReceiver(mShutdownReceiver);
        }

        if (mReadPositionReceiver != null) {
            unregisterReceiver(mReadPositionReceiver);
        }

        Log.d(TAG, "Deleting Content if it is sideloaded " + isComicBook());
        // For comic books, the opened file at mFilePath is removed when the reader is destroyed.
        if (isComicBook()) {
            Log.d(TAG, "Deleting sideloaded file " + mFilePath);
            IOUtils.delete(new File(mFilePath));
        }

        // Free up some resources.
        ReaderSettings.getInstance().clearSelection();
        NookApplication.getReaderEngine().release();
        mPageCount = 0;
        mFilePath = null;
        ProfileStats.stopStats(this,true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (DrpConfig.debug)
            Log.d(TAG, " [DRP]        [onNewIntent ignoreNewIntents] " + bookmarksLoaded);
        logTiming("------ on new intent ------");

        // Quick-read state and the LRP-checked flag are reset before the base class sees the
        // intent, so the next onPagesLoaded looks up the last read position again.
        quickReadMode = false;
        quickReadEan = null;
        quickReadPath = null;
        LastReadManager.getInstance().setLrpChecked(false);
        super.onNewIntent(intent);
        setIntent(intent);

        // Once bookmarks are loaded for the open book, a later intent only replaces the stored
        // intent and resets the flags above.
        if (bookmarksLoaded)
            return;

        if (intent != null) {
            String action = intent.getAction();
            // Actions under the drpcommon prefix that end in _button.clicked are forwarded to the
            // handler as ON_BUTTON instead of opening a book.
            if (action.matches("^com\\.bn\\.nook\\.drpcommon\\..+_button\\.clicked")) {
                Message m = messageHandler.obtainMessage(MessageIds.ON_BUTTON, action);
                m.sendToTarget();
                return;
            }
        }

        String normPath = intent.getDataString();
        String lastEan = productEan;

        if (normPath != null && normPath.startsWith("file:///"))
            normPath = normPath.replace("file:///", "/");

        mFilePath = normPath;

        // Per-book fields are reset so that values from the previous book do not carry into
        // analytics or page counts.
        productEan = null;
        quickReadEan = null;
        int bookDNA;
        mProductType = -1;
        mAuthor = "";
        mPublisher = "";
        mTitle = "";
        mKeyPressed = false;
        mPageCount = 0;

        Uri uri = normPath == null ? null : Uri.parse(normPath);
        // bookDNA comes from the extras. It is 1 for a quick-read article, a sideloaded file or a
        // missing product EAN, 2 for an in-store read and 0 for a store product. It stays -1 when
        // extras exist but none of these keys apply, and it is 1 when there are no extras or no
        // path.
        if (intent.getExtras() != null && uri != null) {
            bookDNA = -1;
            if (intent.getExtras().containsKey("drp_quick_read_mode")) {
                quickReadMode = intent.getExtras().getBoolean("drp_quick_read_mode");

                if (intent.getExtras().containsKey("drp_qr_article_ean")) {
                    bookDNA = 1;
                    quickReadEan = intent.getExtras().getString("drp_qr_article_ean");
                    quickReadPath = normPath;
                }
            }

            if (intent.getExtras().containsKey("product_details_type")) {
                // in-store launch
                if (intent.getExtras().containsKey("com.bn.intent.extra.instore.read.seconds")) {
                    bookDNA = 2;
                    String productId = intent.getExtras().getString("product_details_ean");
                    // Seconds become milliseconds for the log; for example, 30 gives 30000.
                    long delay = intent.getExtras().getLong("com.bn.intent.extra.instore.read.seconds") * 1000;
                    if (DrpConfig.debug)
                        Log.v(TAG, " [DRP]        [ACTION_BN_READ_IN_STORE] [ProductID]" + productId + " [BOOKDNA] " + bookDNA + " [DELAY] " + delay);
                } else {
                    if (intent.getExtras().containsKey("product_details_ean")) {
                        productEan = intent.getExtras().getString("product_details_ean");

                        if (intent.getExtras().containsKey("product_details_is_sideloaded") && intent.getExtras().getBoolean("product_details_is_sideloaded")) {
                            uri.toString();
                            bookDNA = 1;
                        } else {
                            intent.getExtras().getString("product_details_ean");
                            bookDNA = 0;
                        }
                    }
                    else {
                        uri.toString();
                        bookDNA = 1;
                    }
                }

            }

        }
        else {

            if(uri != null)
                uri.toString();

            bookDNA = 1;
        }

        // Without a product_details_ean extra, the EAN is the path's hashCode in decimal, so a
        // file whose path hashes to -12345 gets "-12345". The same path always yields the same
        // key.
        if (intent.getExtras() != null && intent.getExtras().getString("product_details_ean") != null)
        {
            productEan = intent.getExtras().getString("product_details_ean");
        }
        else {
            productEan = String.format("%d", normPath.hashCode());
        }

        if (lastEan != null && productEan != null && !productEan.equals(lastEan) && currentPage > -1) {
            if (DrpConfig.debug)
                Log.d(TAG, " [DRP]        [CLOSE PRODUCT]  ean: " + lastEan + " pageIndex: " + currentPage);
        }



        if (intent.getExtras() != null)
        {

            if (intent.getExtras().containsKey("product_details_type"))
                mProductType = intent.getExtras().getInt("product_details_type");

            if (intent.getExtras().containsKey("product_details_author"))
                mAuthor = intent.getExtras().getString("product_details_author");

            if (intent.getExtras().containsKey("product_details_publisher"))
                mPublisher = intent.getExtras().getString("product_details_publisher");

            if (intent.getExtras().containsKey("product_details_title"))
                mTitle = intent.getExtras().getString("product_details_title");

            if (intent.getExtras().containsKey("currentRead_keyPressed"))
                mKeyPressed = intent.getExtras().getBoolean("currentRead_keyPressed");

            // When the intent does not name the previous screen, the screen most recently recorded
            // by the analytics manager is used.
            if (intent.getExtras().containsKey("prevScreen"))
                mPrevScreen = intent.getExtras().getString("prevScreen");
            else if (AnalyticsManager.sCurrentScreen != null)
                mPrevScreen = AnalyticsManager.sCurrentScreen;

            // A marshalled product in the extras is rebuilt through the core product factory and
            // shared with the error reporter.
            if (intent.getExtras().containsKey("marshalledParcelableProduct")) {
                byte[] rawProduct = intent.getExtras().getByteArray("marshalledParcelableProduct");
                product = (Product) ReaderApplication.getCoreContext().getProductFactory().createFromMarshalledBytes(rawProduct);
                errorReporter.setProduct(product);
            }
        }

        // Captured before opening so that onStop can detect a profile switch.
        mLastProductId = getProfileIdValue();
        // openProduct starts first; loadBookInfo then runs BookInfoTask in the background, so
        // sample and page-count values arrive later.
        openProduct(normPath, bookDNA, productEan);
        loadBookInfo(productEan);

        backBlocked = intent.getBooleanExtra("launch_from_widget", false);
        Log.d(TAG, "mLaunchFromWidget = " + backBlocked);

        pageCurlEnabled = getIntent().getBooleanExtra("launch_from_library", false);
        ContentResolver cr = getContentResolver();
        // Recreated for each handled intent with the current handler, content resolver, book
        // version and sideload flag.
        mReaderController = new BookmarkHandler(messageHandler, cr, getBookDna(), product.isSideloaded());
        // Unregistering first keeps a single observer registration across repeated intents; a
        // failure is logged and reading continues.
        try {
            cr.unregisterContentObserver(mBookmarksObserver);
            cr.registerContentObserver(Bookmarks.CONTENT_URI, true, mBookmarksObserver);
        } catch (Exception se) {
            Log.e(TAG," [DRP]     failed to register content observer", se);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, " [DRP][LIFE]      [ON PAUSE] ");

        // isFinishing tells the screen-off handling whether the activity is going away for good.
        ReaderCommonUIUtils.cancelScreenOff(isFinishing());

        // The last-read confirmation dialog is dismissed on pause; showLastReadConfirm fills it
        // again for the next prompt.
        if (mConfDialog != null && mConfDialog.isShowing()) {
            mConfDialog.dismiss();
        }

        // Save the last read point when the reader is left.
        int pageIndex = 0;
        // Skipped while closing or before pages are loaded. shouldSaveReadPositionFor further
        // skips quick-read mode and a page equal to the product's saved page.
        if (!mClosing && pages != null && pages.size() > 0 && currentPage >= 0) {
            int pageNumber = Math.min(currentPage, pages.size() - 1);
            pageIndex = toPageIndexFor(pageNumber);
            if (shouldSaveReadPositionFor(pageIndex))
                LastReadManager.saveLocalPosition(pageNumber, pageIndex, bookType, productEan,
                        getProfileIdValue(), this, false, product != null ? product.getFileVersion() : 0);
            LastReadManager.getInstance().setLrpChecked(false);
        }
        // A sync is triggered even when nothing was saved, while onStopReader(false) never
        // requests the cloud sync itself.
        SyncUtils.triggerSync();
        updateSideloadPageCount();
        onStopReader(false);

        String theme = ReaderThemeUtils.getThemeNameAt(getSettings().getBackgroundColor());
        int percent = 0;
        if(getPageCount()>0) {
            percent = pageIndex * 100 / getPageCount();
        }
    }

    @Override
    protected void onResume() {
        // Consumed-content data is cleared before super.onResume and its start time is set
        // afterwards, which opens a fresh timing window.
        AnalyticsManager.getInstance().contentConsumedData.clear();
        super.onResume();
        // onStop clears the settings handler, so it is attached again here.
        ReaderSettings.getInstance().setHandler(messageHandler);
        AnalyticsManager.getInstance().tagActiveComponent("READER");
        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.DRP_READER);

        AnalyticsManager.getInstance().contentConsumedData.setStartTime();
        ReaderCommonUIUtils.keepScreenOn(getWindow());
        if (DrpConfig.debug)
            Log.d(TAG, " [DRP][LIFE]      [ON RESUME] ");
        // Restores the buy text visibility from the sample flag that BookInfoTask stored.
        if(mBuyText!=null){
            if(mIsSample){
                mBuyText.setVisibility(View.VISIBLE);
            }
            else {
                mBuyText.setVisibility(View.INVISIBLE);
            }
        }
        LastReadManager.getInstance().setLrpChecked(false);
        AnalyticsManager.getInstance().contentConsumedData.stopOpenTimer();
        AnalyticsManager.getInstance().contentConsumedData.stopProductOpenTimer();
        AnalyticsManager.getInstance().contentConsumedData.mAlwaysStatusBar = isStatusBarShown();
        AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = getAnimationMode() == 1 ? "Curl" : "Slide";
        AnalyticsManager.getInstance().contentConsumedData.mVolumePagingUsed = volumePagingEnabled ? "No" : "Disabled";
        // Display rotation at resume is recorded with the session's page-turn and paging settings.
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
        ReaderUtils.checkIngestionMd5(this, product);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (DrpConfig.debug)
            Log.d(TAG, " [DRP][LIFE]      [ON STOP] ");

        // Same dismissal as in onPause, in case the dialog was shown again in between.
        if (mConfDialog != null && mConfDialog.isShowing()) {
            mConfDialog.dismiss();
        }

        // Save the last read position
        if (pages != null && pages.size() > 0 && currentPage >= 0) {
            // Unlike onPause, this uses the page object's own number, and mClosing is not
            // consulted.
            Page current = pages.get(Math.min(currentPage, pages.size() - 1));
            int pageIndex = toPageIndexFor(current.getPageNumber());
            // The position is written only if the active profile matches the one captured in
            // onNewIntent, so a profile switch does not receive this book's position.
            if(mLastProductId == getProfileIdValue()) {
                if (shouldSaveReadPositionFor(pageIndex))
                    LastReadManager.saveLocalPosition(current.getPageNumber(), pageIndex, bookType, productEan,
                            getProfileIdValue(), this, false, product != null ? product.getFileVersion() : 0);
            }
            LastReadManager.getInstance().setLrpChecked(false);
        }

        // Detached so that settings changes stop reaching this activity's handler until onResume.
        ReaderSettings.getInstance().setHandler(null);

        // Passing true lets syncUserData request a cloud sync when bookType is 0 and article
        // navigation happened.
        onStopReader(true);
    }

    @Override
    public void onPagesLoaded(ArrayList<Page> pages) {
        Log.d(TAG, "DRP readLastReadingPoint: bookDna = " + bookType + ", isLRPChecked = " + LastReadManager.getInstance().isLrpChecked());

        // The lookup runs once per opening. The flag is set right after, and onNewIntent and the
        // lifecycle methods reset it, so a later onPagesLoaded repeats the lookup.
        if (!LastReadManager.getInstance().isLrpChecked()) {
            Log.d(TAG, "DRP loadOtherLRP");

            int lastPage = 0;
            // The product's own last page is passed only for non-comic products that are known.
            // Comics, unknown products and streamable products are flagged as online articles.
            if (!isComicBook() && product != null)
                lastPage = product.getLastPage();

            boolean isOnlineArticle;
            if(isComicBook() || product == null || product.isStreamable())
                isOnlineArticle = true;
            else
                isOnlineArticle = false;

            // Results return to messageHandler as GET_LRP_FROM_EPD_SUCCESS or
            // GET_LRP_FROM_EPD_FAILED; the initial index is the first page for left-to-right books
            // and the last loaded page otherwise.
            LastReadManager.getInstance().loadOtherLrp(currentPage, productEan,
                    getProfileIdValue(), this, messageHandler, MessageIds.GET_LRP_FROM_EPD_SUCCESS,
                    MessageIds.GET_LRP_FROM_EPD_FAILED, getInitialPageIndex(pages), lastPage,
                    getPageCount(), IOUtils.getFileHash(mFilePath), isOnlineArticle);
        }
        LastReadManager.getInstance().setLrpChecked(true);
    }

    @Override
    public void onRetry() {
    }

    public void showLastReadConfirm(int currentPageIdx, int newPageIdx, Context context) {
        // -1 means there is no target page, so no dialog is shown.
        if (newPageIdx == -1) {
            return;
        }

        // The dialog and its view are created once and reused; later calls only replace the texts
        // and the click listener.
        if(mLastReadConfView == null){
            if(mConfDialog == null) {
                mConfDialog = new DialogBuilder.Builder(context).create();
            }
            if(mLastReadConfView == null) {
                mLastReadConfView = new ReaderCommonConfView(context, "", "");
            }
        }

        int curPage = currentPageIdx;
        // curPage starts as the caller's saved page. Once pages are loaded it becomes the
        // displayed page's number, or 0 when that slot holds null.
        if (pages != null && currentPage >= 0) {
            Page current = pages.get(Math.min(currentPage, pages.size() - 1));

            if (current != null)
                curPage = current.getPageNumber();
            else
                curPage = 0;
        }

        int targetPage = newPageIdx;
        // For books that are not left-to-right, both numbers are mirrored against the loaded page
        // list. With 10 pages, for example, target 2 is shown as 7.
        if (readingDirection != ReadingDirection.leftToRight)
            targetPage = pages.size() - 1 - targetPage;

        if (readingDirection != ReadingDirection.leftToRight)
            curPage = pages.size() - 1 - curPage;

        String lastPageNumberText;
        String goToPageNumberText;
        String yesButtonNumberText;
        String bodyText;
        String yesButtonLabel;
        String noButtonLabel;
        String dialogTitle;
        String lastPageFormat;
        String goToPageFormat;

        // Page 0 selects the cover wording instead of the numbered text, for both the current and
        // the target part.
        lastPageFormat = context.getResources().getString(
                curPage == 0 ? R.string.last_read_conf_text_1_cover : R.string.last_read_conf_text_1);
        lastPageNumberText = String.format(lastPageFormat, curPage);

        goToPageFormat = context.getResources().getString(
                targetPage == 0 ? R.string.last_read_conf_text_2_cover : R.string.last_read_conf_text_2);
        goToPageNumberText = String.format(goToPageFormat, targetPage);
        bodyText = lastPageNumberText + goToPageNumberText;

        String yesbText = context.getResources().getString(
                R.string.last_read_yes_button_label_int);
        yesButtonNumberText = String.format(yesbText, targetPage);

        yesButtonLabel = yesButtonNumberText;

        noButtonLabel = context.getResources().getString(
                R.string.last_read_no_button_label);

        dialogTitle = context.getResources().getString(R.string.last_read_conf_title);

        mLastReadConfView.getGoButton().setText(yesButtonLabel);
        mLastReadConfView.getCancelButton().setText(noButtonLabel);
        mLastReadConfView.setButtonOnclickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Go posts SET_POSITION with the page stored in LastReadManager, which the
            // DO_PROCESS_LRP case set to the unmirrored target before calling here. Both buttons
            // close the dialog.
            if (view.getId() == R.id.common_conf_button_go && messageHandler != null) {
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.SET_POSITION, Integer.valueOf(LastReadManager.getInstance().getSavedPage())));
            }
            mConfDialog.dismiss();
        }
      });

        mLastReadConfView.setBodyText(bodyText);

        mConfDialog.setTitle(dialogTitle);
        mConfDialog.setView(mLastReadConfView);
        mConfDialog.show();
    }

    @Override
    public void onDismiss() {
        finish();
    }

    @Override
    protected void handleCustomMessage(Message msg) {
        switch (msg.what) {
            case MessageIds.LRP_HIGHER_VERSION: {
                showHigherVersionLrpDialog((String) msg.obj);
                break;
            }

            case MessageIds.LRP_LOWER_VERSION: {
                showLrpFromLowerVersionDialog((String) msg.obj);
                break;
            }

            case MessageIds.BOOKMARK_MIGRATION_FAILED: {
                showMigrationFailedDialog();
                break;
            }

            case MessageIds.UPDATE_BOOKMARK_MIGRATION_STATUS:{
                // Pushes the current bookmarks to the library along with the book's version and
                // page count.
                if (mReaderController != null)
                    mReaderController.syncToLibrary(productEan, getBookmarkList(), getBookDna(), getPageCount());
                break;
            }

            case MessageIds.DO_PROCESS_LRP: {
                // The offset checked by the read-position receiver; -1 means no last read position
                // was found.
                int pageNumber = (Integer) msg.obj;

                // no last read position was found
                if (pageNumber == -1)
                    break;

                int currentPageNo = -1;
                if (pages != null && currentPage >= 0) {
                    currentPageNo = pages.get(Math.min(currentPage, pages.size() - 1)).getPageNumber();
                }

                // The reader already shows that page, so no prompt appears.
                if (currentPageNo == pageNumber && currentPageNo != -1)
                    break;

                // The previous saved page becomes the fallback current page for the prompt. The
                // new target is then stored so that the Go button jumps there.
                int oldPageNumber = LastReadManager.getInstance().getSavedPage();
                LastReadManager.getInstance().setSavedPage(pageNumber);


                showLastReadConfirm(oldPageNumber, pageNumber, this);
                // A null notifier is skipped.
                ReaderNotifier notifier = ReaderNotifier.getInstance();
                if (notifier != null)
                    notifier.notifyUpdate();
                break;
            }

            case MessageIds.GET_LRP_FROM_EPD_SUCCESS: {
                int offset = ((Integer) msg.obj).intValue();
                // Negative offsets are clamped, so -5 is stored and forwarded as 0 with
                // UPDATE_POSITION; no version check or prompt happens on this path.
                if (offset < 0) offset = 0;
                LastReadManager.getInstance().setSavedPage(offset);
                if (messageHandler != null)
                    messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.UPDATE_POSITION, offset));
                break;
            }

        } // switch
    }


    private static final String TAG = "DRPReaderActivity";

    /**
     * notify book to update bookmark
     */
    private final ContentObserver mBookmarksObserver = new ContentObserver(new Handler()) {
        // Returning false keeps notifications that name this observer as their source from
        // reaching onChange.
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DrpConfig.debug)
                Log.d(TAG, " [DRP]     [Bookmarks changed] ");

            setArticleNavigating(true);

            if (mReaderController != null)
                mReaderController.setLastRead(productEan, getProfileIdValue());
        }
    };


    private BroadcastReceiver mReadPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two actions are handled: a finished read-position lookup, handled below, and a
            // bookmark migration result, which shows a failure dialog only when success is false
            // and a bookmark handler exists.
            if ("com.bn.nook.intent.action.do.get.readposition.done".equals(intent.getAction())) {

                int offset = -1;
                int pageNo = -1;
                int fileVersion = 0;
                String deviceModel = null;
                String ean;

                try {

                    if (DrpConfig.debug)
                        Log.w(TAG, "[DRP]     [LRP On Receive] ");

                    //Get EAN and value out of the Intent
                    Bundle extras = intent.getExtras();
                    ean = intent.getExtras().getString("com.bn.intent.extra.getreadposition.ean");
                    String lrpValue = null;
                    if (extras != null) {
                        lrpValue = intent.getExtras().getString("com.bn.intent.extra.getreadposition.value");
                        // pageNo stays -1 only when there are no extras; a bundle without the page
                        // key yields 0, and a missing version yields 0, which migrateLrp treats as
                        // unknown.
                        fileVersion = extras.getInt("com.bn.intent.extra.getreadposition.file.version", 0);
                        deviceModel = extras.getString("com.bn.intent.extra.getreadposition.device.model");
                        pageNo = extras.getInt("com.bn.intent.extra.getreadposition.page.number", 0);
                    }

                    if (DrpConfig.debug)
                        Log.d(TAG, " [DRP]        EXTRA_BN_GET_READPOSITION_VALUE: " + lrpValue + ", EXTRA_BN_GET_READPOSITION_EAN: " + ean);
                    //If the EAN doesn't match the open book, don't update the page
                    if (ean != null && !ean.equals(productEan)) {

                        if (DrpConfig.debug)
                            Log.w(TAG, " [DRP]        This book is already closed... ignore lrp returned from server.");
                        return;
                    }

                    //Else, apply the new LRP value to the DRP Reader
                    if (!TextUtils.isEmpty(lrpValue)) {
                        if (messageHandler != null) {
                            try {
                                // A non-numeric value falls back to the page number, mirrored for
                                // right-to-left books by toPageNumber. If the page number is -1,
                                // the offset stays -1 and is rejected below.
                                offset = Integer.parseInt(lrpValue);
                            } catch (Exception ex) {
                                Log.w(TAG, " [DRP]        e " + ex.getMessage());
                                if (pageNo != -1) {
                                    //set offset to converted page
                                    offset = toPageNumber(pageNo);
                                }
                            }

                            // A value equal to the already saved page is ignored, so the same
                            // position does not prompt twice.
                            if (LastReadManager.getInstance().getSavedPage() != -1 && LastReadManager.getInstance().getSavedPage() == offset) {
                                if (DrpConfig.debug)
                                    Log.w(TAG, " [DRP]        [Received old LRP] ");
                                return;
                            }

                            // Only offsets from 0 to pageCount - 1 that migrateLrp accepts become
                            // DO_PROCESS_LRP. With 120 pages, for example, 119 passes and 120 is
                            // dropped.
                            if (migrateLrp(ean, offset, pageNo, fileVersion, deviceModel) && offset >= 0 && offset < getPageCount())
                                messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.DO_PROCESS_LRP, Integer.valueOf(offset)));
                        }
                    } else if (null != ean) {

                        if (DrpConfig.debug)
                            Log.w(TAG, " [DRP]        [DRPReaderActivity, LRPReceiver received null LRP] ");

                        String localUpdateTimeStamp = LastReadManager.getInstance().getLocalUpdateTime(DRPReaderActivity.this, getProfileIdValue(), ean);
                        String syncUpdateTimeStamp = LastReadManager.getInstance().getSyncUpdateTime(DRPReaderActivity.this, getProfileIdValue(), ean);
                        Log.d("DRPReaderActivity", "User Stats: getUpdateTimeFromLocalDB = " + localUpdateTimeStamp + ", getUpdateTimeFromSyncDB = " + syncUpdateTimeStamp);

                        // If either time stamp is missing, a null sync time means nothing happens.
                        // If only the local time is missing, the sync offset is posted directly as
                        // GET_LRP_FROM_EPD_SUCCESS without a version check.
                        if(localUpdateTimeStamp == null || syncUpdateTimeStamp == null){
                            if(syncUpdateTimeStamp == null) {
                                if (DrpConfig.debug)
                                    Log.v(TAG, " [DRP]        [LocalDBUpdateTime OR SyncDBUpdateTime] is NULL ");
                            }
                            else {
                                if (DrpConfig.debug)
                                    Log.v(TAG, " [DRP]        [LocalDBUpdateTime is null, use LRP in SYNC db]");
                                BaseBundle lrpFromSyncDBforThisEAN = LastReadManager.getInstance().getSyncPosition(DRPReaderActivity.this, getProfileIdValue(),ean);
                                if(lrpFromSyncDBforThisEAN == null)
                                    return;
                                String offsetRMSDK = lrpFromSyncDBforThisEAN.getString("offsetrmsdk");
                                Log.d("DRPReaderActivity", "User Stats: getLRPFromSyncDB offsetRMSDK = " + offsetRMSDK);
                                // A missing or empty offset updates profile stats. A null offset
                                // is then read as 0, while an empty or non-numeric one ends the
                                // handling.
                                if (TextUtils.isEmpty(offsetRMSDK)) {
                                    ProfileStats.updateStats(DRPReaderActivity.this, product);
                                }

                                int offsetLrp;
                                try {
                                    offsetLrp = Integer.parseInt(offsetRMSDK != null ? offsetRMSDK: "0");
                                } catch (NumberFormatException e) {
                                    return;
                                }

                                messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.GET_LRP_FROM_EPD_SUCCESS, offsetLrp));
                            }
                            return;
                        }

                        // The sync row must be newer than the local one: sync 1700 and local 1650
                        // give 50 and continue, while equal or older sync times return.
                        // Non-numeric time stamps throw and are logged by the outer catch.
                        Long diffTimestamp = Long.valueOf(syncUpdateTimeStamp) - Long.valueOf(localUpdateTimeStamp);
                        if (DrpConfig.debug)
                            Log.v(TAG, " [DRP]        [LocalDBUpdateTime] " + localUpdateTimeStamp + " [SyncDBUpdateTime] " + syncUpdateTimeStamp + " DIFF " + diffTimestamp);
                        if (diffTimestamp <= 0 ) {
                            if (DrpConfig.debug)
                                Log.v(TAG, " [DRP]        [LOCAL and SYNC db have same values] ");
                            return;
                        }

                        try {
                            BaseBundle lrpSync = LastReadManager.getInstance().getSyncPosition(DRPReaderActivity.this, getProfileIdValue(),ean);
                            if(lrpSync == null)
                                return;
                            pageNo = lrpSync.getInt("pagenumber");
                            String offsetRMSDK = lrpSync.getString("offsetrmsdk");
                            int offsetLrp = -1;

                            try {
                                // As on the direct-value path, an unparsable offset falls back to
                                // the mirrored page number.
                                offsetLrp = Integer.parseInt(offsetRMSDK != null ? offsetRMSDK: "0");
                            }
                            catch (Exception ex){
                                Log.e("DRPReaderActivity", " Exception Parsing offsetRmsdk field. Use Page number instead");
                                if (pageNo != -1)
                                    offsetLrp = toPageNumber(pageNo);
                            }

                            fileVersion = lrpSync.getInt("fileVersion");
                            deviceModel = lrpSync.getString("deviceModel");
                            // On this path the offset only has to be non-negative and accepted by
                            // migrateLrp before DO_PROCESS_LRP is posted.
                            if (migrateLrp(ean, offsetLrp, pageNo, fileVersion, deviceModel) && offsetLrp >= 0) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.DO_PROCESS_LRP, Integer.valueOf(offsetLrp)));
                            }
                        } catch (NumberFormatException e) {
                            // malformed sync data is ignored
                        }

                    }
                } catch (Exception ex) {
                    Log.e(TAG, " [DRP]        [lrpReceiver, failed] ", ex);
                }
            } else if ("com.bn.nook.intent.action.migrate.bookmarks.complete".equals(intent.getAction())
                    && mReaderController != null
                    && !intent.getBooleanExtra("com.bn.intent.extra.migrate.bookmarks.success", false)) {
                showBookmarkMigrationFailed();
            }
        }
    };


    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "onReceive: ACTION_SHUTDOWN");

            // On device shutdown the current page is saved locally, as in onStop but without the
            // profile check.
            if (pages != null && currentPage >= 0) {
                Page current = pages.get(Math.min(currentPage, pages.size() - 1));
                int pageIndex = toPageIndexFor(current.getPageNumber());
                if (shouldSaveReadPositionFor(pageIndex))
                    LastReadManager.saveLocalPosition(current.getPageNumber(), pageIndex, bookType, productEan,
                            getProfileIdValue(), DRPReaderActivity.this, false, product != null ? product.getFileVersion() : 0);
            }
        }
    };


    /**
     * For right-to-left books the value is mirrored as pageCount - pageIndex, so 200 pages and 10
     * give 190; other directions pass it through unchanged.
     */
    private int toPageNumber(int pageIndex) {
        if (readingDirection == ReadingDirection.rightToLeft) {
            return getPageCount() - pageIndex;
        }
        return pageIndex;
    }

    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DrpConfig.debug)
                Log.w(TAG, " [DRP]        [unmountReceiver, onReceive] " + intent.getAction());

            // A remount while a book is loaded clears bookmarksLoaded and reopens currentPath with
            // the same bookType and EAN. With no current path, an OPEN_FAILED_NO_LAST_FILE error
            // is recorded and posted instead.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) &&
                    bookmarksLoaded) {
                Uri uri = intent.getData();

                String path = uri != null && uri.getScheme().equals("file") ?
                        uri.getPath() : null;

                if (currentPath == null) {
                    String message = context.getResources().getString(R.string.unable_to_open) + currentPath;
                    errorReporter.addCodedError("com.bn.DRPReader.ErrorDomain #", ContentReader.OpenResult.OPEN_FAILED_NO_LAST_FILE.ordinal(), message);
                    final Message msg = messageHandler.obtainMessage(MessageIds.ERROR, message);
                    messageHandler.sendMessage(msg);
                    return;
                }

                bookmarksLoaded = false;

                openProduct(currentPath, bookType, productEan);
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) && mFilePath.contains("storage")) {
                Log.d(TAG, "sdcard ejected.closing reader");
                finish();
            }
        }
    };


    /**
     * The task is created every time but started only for a non-null EAN; its results reach this
     * activity through setPageCount, setIsSample and getBuyText.
     */
    private void loadBookInfo(String ean) {
        BookInfoTask task = new BookInfoTask(this, ean);
        if (ean != null) {
            task.execute();
        }
    }

    /**
     * Written from BookInfoTask.doInBackground on a worker thread and read on the UI thread by
     * updateSideloadPageCount.
     */
    void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    /**
     * Set in BookInfoTask.onPostExecute and read by onResume and the analytics report in
     * onDestroy.
     */
    void setIsSample(boolean isSample) {
        mIsSample = isSample;
    }

    TextView getBuyText() {
        return mBuyText;
    }

    /**
     * Message codes posted to messageHandler; handleCustomMessage switches on them, so each value
     * must stay distinct.
     */
    private static interface MessageIds {
        final int ERROR = 903;
        final int SET_POSITION = 906;
        final int UPDATE_POSITION = 911;
        final int DO_PROCESS_LRP = 917;
        final int ON_BUTTON = 948;
        final int LRP_HIGHER_VERSION = 955;
        final int LRP_LOWER_VERSION = 956;
        final int BOOKMARK_MIGRATION_FAILED = 957;
        final int UPDATE_BOOKMARK_MIGRATION_STATUS = 958;
        final int GET_LRP_FROM_EPD_SUCCESS = 3456001;
        final int GET_LRP_FROM_EPD_FAILED = 3456002;
    }

    private void syncUserData(boolean sync) {
        // A cloud sync is requested only when sync is true, bookType is 0 and the bookmarks
        // observer has flagged article navigation; otherwise only a debug log is written.
        if (sync && bookType == 0 && isArticleNavigating()) {
            if (DrpConfig.debug)
                Log.v(TAG, " [DRP] sendIntentToSyncUserData: sending ACTION_BN_DO_SYNC");
            CloudHandler.requestSync(DRPReaderActivity.this, -2);
        } else {
            if (DrpConfig.debug)
                Log.v(TAG, " [DRP]        [Do not sync] ");
        }
    }

    private void closeReader() {
        // Set before onResult so that the following onPause skips saving a position;
        // onResult(true) removes the product from the device and finishes.
        mClosing = true;

        onResult(true);
    }

    /**
     * Fills the shared LRP migration analytics record; applyLrpPage, onUpgradeYes or onUpgradeNo
     * then add the outcome and report it.
     */
    private void setLrpMigrationInfo(String ean, int latestVersion, int localVersion) {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
        data.mUGCType = "LRP";
        data.mEan = ean;
        data.mFormatType = "DRP";
        data.mLatestVersion = latestVersion;
        data.mLocalVersion = localVersion;
    }

    private boolean applyLrpPage(String ean, int pageIndex, int pageNumber, boolean isUnknownVersion) {
        boolean succeeded = true;
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();

        // Validity depends on direction: left-to-right checks pageIndex and right-to-left checks
        // pageNumber, each against 0 to pageCount - 1; any other direction fails. With 100 pages
        // left-to-right, index 100 fails and records a failure.
        if ((readingDirection == ReadingDirection.leftToRight &&
                pageIndex >= 0 && pageIndex < getPageCount()) ||
            (readingDirection == ReadingDirection.rightToLeft &&
                pageNumber >= 0 && pageNumber < getPageCount())) {
            // position is valid
            LastReadManager.getInstance().applyPosition(this, getProfileIdValue(), ean, getBookDna());
            if (isUnknownVersion) {
                data.mSucceededWithPageNumberForUnknownVersion = 1;
            } else {
                data.mSucceededWithPageNumberForLowerVersion = 1;
            }
            data.mSucceededPercentage = 100;
        } else {
            if (isUnknownVersion) {
                data.mFailedWithUnknownVersion = 1;
            } else {
                data.mFailedWithLowerVersion = 1;
            }
            data.mSucceededPercentage = 0;
            succeeded = false;
        }

        // Reported on both outcomes.
        AnalyticsManager.reportLRPMigratedData();
        return succeeded;
    }

    private boolean migrateLrp(String ean, int pageIndex, int pageNumber, int fileVersion, String deviceModel) {
        // Remote versions newer than this book post LRP_HIGHER_VERSION and return false; with
        // bookDna 3 and fileVersion 5, for example, the upgrade dialog appears. Version 0 counts
        // as unknown and returns true even when the page check fails.
        int bookDna = getBookDna();
        if (fileVersion > bookDna) {
            setLrpMigrationInfo(ean, fileVersion, bookDna);
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.LRP_HIGHER_VERSION, deviceModel));
            // Need to ask for download the higher version file
            return false;
        }

        if (fileVersion == 0) {
            setLrpMigrationInfo(ean, bookDna, bookDna);
            applyLrpPage(ean, pageIndex, pageNumber, true);
            return true;
        }

        // Older versions return false and post LRP_LOWER_VERSION only when the page check fails;
        // equal versions return true with no check.
        if (fileVersion < bookDna) {
            setLrpMigrationInfo(ean, bookDna, bookDna);
            if (!applyLrpPage(ean, pageIndex, pageNumber, false)) {
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageIds.LRP_LOWER_VERSION, deviceModel));
                return false;
            }
        }
        return true;
    }

    private int getInitialPageIndex(ArrayList<Page> pages) {
        // The first page for left-to-right books and the last loaded page otherwise, so 50 loaded
        // pages give 49.
        return readingDirection == ReadingDirection.leftToRight ?
                0 : pages.size() - 1;
    }

    private int toPageIndexFor(int pageNumber) {
        // Right-to-left mirroring as pageCount - pageNumber - 1; with 200 pages, 0 maps to 199 and
        // 199 maps to 0.
        if (readingDirection == ReadingDirection.rightToLeft) {
            return getPageCount() - pageNumber - 1;
        }
        return pageNumber;
    }

    private boolean shouldSaveReadPositionFor(int pageIndex) {
        // A save happens outside quick-read mode for a known product that has no saved page or a
        // different one, so an unchanged position is not written again.
        return !quickReadMode && product != null && (!product.hasSavedPage() ||
                product.getSavedPage() != pageIndex);
    }

    /**
     * Shown for BOOKMARK_MIGRATION_FAILED; its Yes and No buttons run onTwoButtonYes and
     * onTwoButtonNo.
     */
    private void showMigrationFailedDialog() {
        String title = getResources().getString(R.string.title_lrp_from_higher_version);
        String message = getResources().getString(R.string.msg_bookmark_migration_failed_from_higher_version);
        CustomDialogFragment.showFunctionDialog(getSupportFragmentManager(), null, (fragment) -> createTwoButtonDialog(title, message, fragment) );
    }

    private void onRetryMigration(DialogInterface dialog, int which) {
        // With a network, bookmark migration is marked succeeded and the reader closes, which
        // removes the product from the device; without one, the retry dialog appears again.
        if (!MigrationUtil.isNetworkReady(this)) {
            showNetworkRetryDialog();
        } else {
            markBookmarkMigrationSucceeded();
            closeReader();
        }
    }

    /**
     * Records a higher-version LRP failure and reports it; the reader stays open at its current
     * position.
     */
    private static void onUpgradeNo(DialogInterface dialog, int which) {
        AnalyticsManager.getLRPMigratedData().mFailedWithHigherVersion = 1;
        AnalyticsManager.reportLRPMigratedData();
    }

    private void onCancelMigration(DialogInterface dialog, int which) {
        // Marks every migration failed, then resyncs the current bookmarks to the library.
        markBookmarkMigrationFailed();
        if (mReaderController != null) {
            mReaderController.syncToLibrary(productEan, getBookmarkList(), getBookDna(), getPageCount());
        }
    }

    private void onUpgradeYes(DialogInterface dialog, int which) {
        // Reports the upgrade choice, then closes the reader, which also removes the product from
        // the device.
        AnalyticsManager.getLRPMigratedData().mSucceededWithUpgradeForHigherVersion = 1;
        AnalyticsManager.reportLRPMigratedData();
        closeReader();
    }

    private void showHigherVersionLrpDialog(String deviceModel) {
        // deviceModel fills the message's format argument.
        String message = String.format(getResources().getString(R.string.msg_lrp_from_higher_version), deviceModel);
        new DialogBuilder.Builder(this)
                .setTitle(getResources().getString(R.string.title_lrp_from_higher_version))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> onUpgradeYes(dialog, which))
                .setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> onUpgradeNo(dialog, which))
                .setCancelable(false)
                .show();
    }

    private void showNetworkRetryDialog() {
        CustomDialogFragment.showFunctionDialog(getSupportFragmentManager(), null, (fragment) -> createRetryDialog(fragment) );
    }

    private void showBugReport() {
        // The feedback subject from app settings gets the bugs suffix appended before the report
        // is sent.
        String tag = AppSettingsUtils.getFeedbackSubject(this);
        tag += getString(R.string.nook_app_feedback_bugs);
        errorReporter.sendBugReport(tag);
    }

    private void onTwoButtonYes(DialogInterface dialog, int which) {
        if (!MigrationUtil.isNetworkReady(this)) {
            showNetworkRetryDialog();
        } else {
            markBookmarkMigrationSucceeded();
            closeReader();
        }
    }

    private void onTwoButtonNo(DialogInterface dialog, int which) {
        markBookmarkMigrationFailed();
        if (mReaderController != null) {
            mReaderController.syncToLibrary(productEan, getBookmarkList(), getBookDna(), getPageCount());
        }
    }

    private void markBookmarkMigrationFailed() {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getBookmarkMigratedData();
        // Counts every migration as failed but sends no report here; the caller's syncToLibrary
        // follows.
        data.mFailedWithHigherVersion = data.mTotalMigrations;
    }

    private void markBookmarkMigrationSucceeded() {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getBookmarkMigratedData();
        // Counts all migrations as succeeded at 100 percent and reports at once, before the reader
        // closes.
        data.mSucceededWithUpgradeForHigherVersion = data.mTotalMigrations;
        data.mSucceededPercentage = 100;
        AnalyticsManager.reportBookmarksMigratedData();
    }
}
