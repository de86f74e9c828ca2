package com.bn.nook.reader.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.model.sideloaded.SideLoadedItem;
import com.bn.nook.reader.addons.search.SearchAddOn;
import com.bn.nook.reader.lib.receiver.ReceiverForLRP;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.receivers.ReaderReceiver;
import com.bn.nook.reader.receivers.ReceiverForBookmarksAndAnnotations;
import com.bn.nook.reader.receivers.ReceiverForHighlightUpdated;
import com.bn.nook.reader.ui.TipController;
import com.bn.nook.reader.util.FixedLayoutRenderer;
import com.bn.nook.reader.util.ReaderDisplayUtils;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.ReaderListener;
import com.bn.nook.util.ReaderWaitViewModel;
import com.draverel.util.AdobeCallbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import java.io.File;
import java.util.Timer;

import content.TocController;
import display.DisplayCallback;
import display.DisplayConfig;
import epd.EpdMode;
import layout.ReaderLayout;
import navigation.PageNavigator;
import overlay.PageOverlay;
import profile.ProfileManager;
import app.display.FontNameResolver;
import app.display.ReaderCommonUIUtils;
import readercore.ReaderConfig;
import resources.ViewIds;
import sideload.SideloadedUtils;
import reader.state.BookState;

public class ReaderActivity extends BaseAppCompatActivity
        implements PageNavigator, ReaderListener, SensorEventListener, AdobeCallbacks, FontNameResolver {

    private static int pendingSeekPage;
    /**
     * This field is static, so every ReaderActivity instance shares one renderer.
     */
    private static FixedLayoutRenderer fixedLayoutRenderer;
    private boolean isStarted;
    private TocController tocController;
    private boolean wasResumed;
    private boolean toolbarChanged;
    private boolean overlayShowing;
    private TipController tipController;
    private boolean tablet;
    private Product product;
    private ProfileManager.Profile currentProfile;
    private DisplayCallback displayCallback;
    private Runnable delayedAction;
    Sensor lightSensor;
    boolean hasSensor;
    boolean sensorRegistered;
    private ReaderWaitViewModel waitViewModel;
    private ReaderLayout readerLayout;
    private Timer timer;
    private Uri lastUri;
    private Intent readerIntent;
    private int currentOrientation;
    private boolean finishRequested = false;
    long createdAtMillis = 0L;
    private boolean receiversRegistered = false;
    private boolean curlMode = false;

    // Event receivers
    private final ReaderReceiver readerReceiver = new ReaderReceiver(this);
    private ReceiverForHighlightUpdated highlightReceiver = new ReceiverForHighlightUpdated(this);
    /**
     * Field initializers run in declaration order during construction, so this call creates the
     * TOC controller before the constructor body runs.
     */
    private final ReceiverForLRP lrpReceiver = new ReceiverForLRP(this, getTocController());
    private final ReceiverForBookmarksAndAnnotations bookmarkReceiver = new ReceiverForBookmarksAndAnnotations(
            getBookmarkStore());
    private HeadsetStateBroadcastReceiver headsetReceiver = new HeadsetStateBroadcastReceiver();
    private AudioBookEventReceiver audioBookReceiver = new AudioBookEventReceiver();

    private boolean toolbarVisible = true;
    private boolean reloading = false;
    private boolean waitingForResult = false;
    private boolean firstLaunch = true;
    private boolean pageTurnAnimation = true;
    /**
     * The value -1000 stays until load opens a new book and records the current profile's id.
     */
    private long lastProfileId = -1000L;
    private PageOverlay pageOverlay = null;
    private boolean dialogShowing = false;
    private boolean needReformatPage = false;
    private boolean bookClosed = false;
    private boolean openedFromLibrary = false;
    private boolean searchVisible = false;
    private boolean skipReadInStore = false;
    private String previousScreen = null;
    private int firstTimeOpenBook = -1;
    private boolean bookReloading;
    private final BroadcastReceiver localReceiver;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("ReaderActivity", "dispatchTouchEvent: ev.getAction() = " + ev.getAction() + ", ev.getX() = " + ev.getX() +
                ", ev.getY() = " + ev.getY());

        // Only the start and end of a gesture refresh the keep-screen-on state; move events do
        // not.
        if (ev.getAction() == MotionEvent.ACTION_DOWN ||
                ev.getAction() == MotionEvent.ACTION_CANCEL ||
                ev.getAction() == MotionEvent.ACTION_UP) {
            ReaderCommonUIUtils.keepScreenOn((getWindow()));
        }

        try {
            super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.e("ReaderActivity", "Exception: " + e);
        }

        // The touch is always reported as unconsumed, whatever the super call returned. An
        // exception during dispatch is logged and that event is dropped instead of ending the
        // activity.
        return false;
    }

    @Override
    public void onScrubberCompleted() {
        clearPageImage();
    }

    @Override
    public void isPortrait(String note) {
        sendReaderMessage(9, 1, 0, note);
        // A note that is not an integer leaves the page number at 0, and message 42 is still sent.
        // Message 9 always receives the raw note first.
        int bookmarkPageNumber = 0;
        try {
            bookmarkPageNumber = Integer.parseInt(note);
        } catch (final NumberFormatException e) {
            Log.d("ReaderActivity", "gotoPageLocation error: " + e.getMessage());
        }
        sendReaderMessage(42, bookmarkPageNumber, 0, null);
    }

    public void restoreReadingStats(Context context, long profileId) {
        // PDF books keep whatever reading stats are already in BookState.
        if (BookState.getInstance().isPdfBook()) {
            return;
        }

        // Every key is prefixed per profile, so each profile keeps its own stats; missing keys
        // restore as 0.
        final String prefKeyNamespace = ConfigFlags.getProfilePrefKey(profileId);
        final SharedPreferences prefs = androidx.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        BookState.getInstance().setReadingElapsedTime(prefs.getLong(
                prefKeyNamespace + "pref_key_reading_elapsed_time", 0L));
        BookState.getInstance().setPageTurnCountValue(
                prefs.getInt(prefKeyNamespace + "pref_key_page_turn_count", 0));
        BookState.getInstance().setTotalWordCount(prefs.getLong(prefKeyNamespace +
                "pref_key_page_word_count", 0L));
    }

    public final boolean portraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public double getProgress() {
        return getReaderCommonUIUtils().getProgress();
    }

    @Override
    public String getPageTitle() {
        final String pageTitle = getReaderCommonUIUtils().getTextBetween(
                getReaderCommonUIUtils().getPageStartLocation(),
                getReaderCommonUIUtils().getPageEndLocation());

        if (pageTitle != null) {
            // Collapses a run of two or more whitespace characters between word characters into
            // one space, so "Chapter \n  One" becomes "Chapter One"; a single space or tab is left
            // as it is.
            String betterTitle = pageTitle.replaceAll("\\b\\s{2,}\\b", " ");
            // The title is cut to its first 100 characters and then trimmed, so it can end up
            // shorter than 100; a null text range yields "" rather than null.
            if (betterTitle.length() > 100) {
                betterTitle = betterTitle.substring(0, 100).trim();
            }
            return betterTitle;
        }

        return "";
    }

    @Override
    public void isStoreReading(int position, View sourceView) {
        if (sourceView != null) {
            // The receiver gets a zero-based value: position 5 is sent as 4.
            getReaderForView(sourceView).sendReaderMessage(14, position - 1, 0, null);
            getAnalyticsTracker().sendMessage(7);
            getReaderForView(sourceView).setPureReadingMode();
        } else {
            sendReaderMessage(14, position - 1, 0, null);
            getAnalyticsTracker().sendMessage(7);
            setPureReadingMode();
        }
    }

    public void applyFeatureFlags() {
        // Feature 75 turns EPD mode off on non-tablets only; tablets keep their current setting.
        if (NookApplication.hasFeature(75) && !DeviceUtils2.isTablet()) {
            EpdMode.setEnabled(false);
        }
    }

    public int getScreenHeight() {
        return ReaderCommonUIUtils.getScreenHeight();
    }

    public void searchInBook(String str) {
        prepareSearch();
        SearchAddOn iSearchAddon;
        // The tertiary handler must be a SearchAddOn, otherwise this cast throws
        // ClassCastException.
        iSearchAddon = (SearchAddOn) getAnalyticsTracker().getTertiaryHandler();
        iSearchAddon.startSearch(str);
    }

    @Override
    public void onResult(boolean result) {
        // The product is deleted whatever the result; only a true result also finishes the
        // activity.
        ProductHelper.deleteProduct(this, product.getEan(), product);
        if (result) {
            finish();
        }
    }

    @Override
    public void onSearchResult(String query, int totalResults) {
    }

    public boolean toggleBookmark() {
        final Integer focusPageNumber = BookState.getInstance().getCurrentPageNumber();
        // With no current page nothing changes and false is returned.
        if (focusPageNumber == null)
            return false;
        boolean isBookmarkedPage = getBookmarkStore().isBookmarked(focusPageNumber);
        // On e-ink compatible devices a bookmark on the following page also counts, and both pages
        // are then cleared together.
        if (isEinkCompatible() && !isBookmarkedPage) {
            // Check next page also to see if need to remove first
            isBookmarkedPage = getBookmarkStore().isBookmarked(focusPageNumber + 1);
        }
        setLoading(true);
        this.getPageLoader().resetPages();

        if (isOverlayShowing()) {
            pageOverlay.dismiss();
        }

        if (isBookmarkedPage) {
            getBookmarkStore().removeBookmark(this.getCurrentPageLabel(),
                    focusPageNumber);

            if (isEinkCompatible()) {
                getBookmarkStore().removeBookmark(this.getCurrentPageLabel(),
                        focusPageNumber + 1);
            }
            slideContent(false);
        } else {
            getBookmarkStore().addBookmark(this.getCurrentPageLabel(),
                    focusPageNumber,
                    null);

            slideContent(true);
        }

        // The returned value is the state before the toggle, so true means a bookmark was removed.
        return isBookmarkedPage;
    }

    public View getScrubber() {
        return findViewById(ViewIds.scrubber);
    }

    public final boolean isTablet() {
        return tablet;
    }

    public void loadBook() {
        Uri dataUri = Uri.parse(readerIntent.getDataString());
        String gotoLocation = readerIntent.getStringExtra("goto_location");
        String highlightStart = readerIntent.getStringExtra("highlight_loc_start");
        String highlightEnd = readerIntent.getStringExtra("highlight_loc_end");
        Uri uri = ReaderConfig.DEBUG && readerIntent.getDataString() == null ? Uri.parse(getDebugBookUri()) : dataUri;
        Log.x("ReaderActivity", "load: uri = " + uri);
        CrashTracker.leaveBreadcrumb("Reader load: " + uri);
        // The location and highlight extras are read once and then removed, so a later load from
        // the same intent does not jump or highlight again.
        readerIntent.removeExtra("goto_location");
        readerIntent.removeExtra("highlight_loc_start");
        readerIntent.removeExtra("highlight_loc_end");
        // Whether this is a new book is decided from the URI alone, before the product is
        // resolved. The same value is kept in bookReloading.
        boolean newBook = isNewBook(uri);
        bookReloading = newBook;
        Bundle extras = readerIntent.getExtras();
        byte[] marshalledProduct;
        if (extras == null) {
            marshalledProduct = null;
        } else {
            marshalledProduct = extras.getByteArray("marshalledParcelableProduct");
        }
        // A failure to unmarshal is only logged, and the path lookup below takes over.
        if (marshalledProduct != null) {
            try {
                product = (Product) ReaderApplication.getCoreContext().getProductFactory().fromBytes(marshalledProduct);
            } catch (Exception e) {
                Log.w("ReaderActivity", "Cannot create a new Product from marshalled bytes: " + e);
            }
        }
        // The product comes from the marshalled bytes first and from the file path second. If both
        // fail, a sideloaded entry found by path still selects the current book, but product stays
        // null.
        if (product == null && (product = ProductHelper.getProductFromPath(this, uri.getPath())) == null) {
            Log.w("ReaderActivity", "Cannot create a new Product from the Uri: " + uri);
            SideLoadedItem item = SideloadedUtils.findItem(this, uri.getPath(), "");
            if (item != null) {
                setCurrentBook(item.getEan(), ReaderConfig.BookType.SIDELOADED_BOOK);
            }
        }
        // When no product was resolved, the first call below throws, the catch only logs it, and
        // productType keeps this default of 1.
        int productType = 1;
        try {
            String filePath = product.getLocalFilePath();
            boolean previewable = product.isPreviewable();
            productType = product.getProductType();
            // Rebuild the product from the sideloaded library entry
            if (newBook && SideloadedUtils.isSideloadedPath(filePath)) {
                Uri contentUri = SideloadedUtils.CONTENT_URI;
                String storedPath = SideloadedUtils.getFilePathForEan(this, contentUri, product.getEan());
                if (TextUtils.isEmpty(storedPath)) {
                    SideLoadedItem item = SideloadedUtils.createItem(this, filePath,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                    SideloadedUtils.insertItem(this, item, contentUri,
                            Environment.getExternalStorageDirectory().getAbsolutePath(), item.getFilePath(), null);
                    // The file length is cast to int, so files longer than Integer.MAX_VALUE bytes
                    // wrap to a wrong size.
                    product = new ParcelableProduct.Builder().setEan(item.getEan()).setFilePath(filePath)
                            .setCoverImagePath(item.getLocalCoverImagePath()).setCoverUrl(null).setFormat(1500)
                            .setCountry("RU").setAuthors(item.getAuthor()).setPublisher(item.getPublisher())
                            .setInStore(false).setTitle(item.getTitle()).setFileSize((int) new File(filePath).length())
                            .setPurchaseDate(0L).setInLocker(true).setPageCount(0)
                            .setAddedDate(System.currentTimeMillis()).setPreviewable(previewable).build();
                } else {
                    // If no sideloaded entry matches the stored path, the product resolved earlier
                    // is kept unchanged.
                    SideLoadedItem item = SideloadedUtils.findItem(this, storedPath,
                            Environment.getExternalStorageDirectory().getAbsolutePath());
                    if (item != null) {
                        product = new ParcelableProduct.Builder().setEan(item.getEan()).setFilePath(storedPath)
                                .setCoverImagePath(item.getLocalCoverImagePath()).setCoverUrl(null).setFormat(1500)
                                .setCountry("RU").setAuthors(item.getAuthor()).setPublisher(item.getPublisher())
                                .setInStore(false).setTitle(item.getTitle())
                                .setFileSize((int) new File(storedPath).length()).setPurchaseDate(0L)
                                .setInLocker(true).setPageCount(0).setAddedDate(System.currentTimeMillis())
                                .setPreviewable(previewable).build();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ReaderActivity", "load", e);
        }
        BookState.getInstance().setProductType(productType);
        // An existing wait view model is reset and rebound to the new product rather than
        // replaced.
        ReaderWaitViewModel waitViewModel = this.waitViewModel;
        if (waitViewModel != null) {
            waitViewModel.reset();
            this.waitViewModel.setProduct(product);
        } else {
            this.waitViewModel = new ReaderWaitViewModel(this, product);
        }
        if (product != null) {
            CrashTracker.leaveBreadcrumb("title: " + product.getTitle());
            Log.x("ReaderActivity", "load: mProduct.getProductType() = " + productType);
            Log.x("ReaderActivity",
                    "load: mProduct.isInStore() = " + product.isInStore() + ", !mProduct.isInLocker() = "
                    + !product.isInLocker());
            Log.x("ReaderActivity", "load: mProduct = " + product);
            // The order of these branches matters. Read-in-store wins unless the open came from
            // the library, was told to skip it, or is sideloaded; then come deferred samples,
            // sideloaded books and locker books.
            if (!skipReadInStore && !openedFromLibrary && !product.isSideloaded() && ConfigFlags.isReadInStoreEnabled(this)
                    && DeviceUtils2.supportsReadInStore(product)) {
                Log.x("ReaderActivity", "load: Read in store");
                readInStore();
            } else if (product.isDeferredSample()) {
                setCurrentBook(ReaderHelper.getPathFromUri(uri.toString()), ReaderConfig.BookType.DEFERRED_BOOK);
                BookState.getInstance().setDeferredSampleEan(product.getEan());
                BookState.getInstance().setFormatCode(product.getFormatCode());
                Log.x("ReaderActivity", "load: Deferred sample EAN = " + product.getEan());
            } else if (product.isSideloaded()) {
                setCurrentBook(product.getEan(), ReaderConfig.BookType.SIDELOADED_BOOK);
            } else {
                String ean;
                if (product.isSample()) {
                    // A locker sample is opened under its sample EAN, not the product EAN.
                    ean = product.getSampleEan();
                } else {
                    ean = product.getEan();
                }
                Log.x("ReaderActivity", "load: isSample? " + product.isSample() + ", EAN = " + ean);
                setCurrentBook(ean, ReaderConfig.BookType.LOCKER_BOOK);
                BookState.getInstance().setFormatCode(product.getFormatCode());
            }
        }
        Log.x("ReaderActivity", "load: Last product ID = " + getLastProductId() + " current product ID = "
                + BookState.getInstance().getProductId());
        // currentProfile must be set before load runs, because it is dereferenced here and again
        // when a new book is opened.
        Log.x("ReaderActivity", "load: Last profile = " + lastProfileId + ", current profile = " + currentProfile.getId());
        Uri previousUri = this.lastUri;
        Log.x("ReaderActivity",
                "load: Last uri = " + (previousUri == null ? "null" : Uri.decode(previousUri.toString()))
                + ", current uri = " + (uri != null ? Uri.decode(uri.toString()) : "null")
                + ", isBookOpen? " + isBookOpen()
                + ", ReceiverForBookmarksAndAnnotations.isDirty() = " + ReceiverForBookmarksAndAnnotations.isDirty());
        getSessionTracker().restart();
        // A new book resets the overlay, records the URI and profile and opens from scratch. The
        // same book is only reformatted if flagged and repositioned by message 39, and its bundle
        // values may be null.
        if (newBook) {
            if (getPageOverlay() != null) {
                getPageOverlay().reset();
            }
            this.lastUri = uri;
            lastProfileId = currentProfile.getId();
            openBook(gotoLocation, highlightStart, highlightEnd);
        } else {
            Log.x("ReaderActivity", "load: mNeedReformatPage = " + needReformatPage);
            if (needReformatPage) {
                sendReaderMessage(24, 0, 0, null);
            }
            Bundle bundle = new Bundle();
            bundle.putString("goto_location", gotoLocation);
            bundle.putString("highlight_loc_start", highlightStart);
            bundle.putString("highlight_loc_end", highlightEnd);
            sendReaderMessage(39, 0, 0, bundle);
            tipController.update(getPageLoader(), BookState.getInstance().isScrollMode(), false);
        }
        // The reformat flag is consumed by every load, whichever branch ran.
        needReformatPage = false;
        if (NookApplication.hasFeature(75)) {
            updateEpdMode(true);
        }
        ReaderLayout readerLayout = this.readerLayout;
        if (readerLayout != null) {
            // The bottom inset is recomputed on every load, since navigation bar presence can
            // differ between loads.
            readerLayout.setBottomInset(getBottomInset());
        }
    }

    protected final void registerReceivers() {
        final IntentFilter controlIntentFilter = new IntentFilter("com.bn.nook.reader.intent.action.close.book");
        final IntentFilter thumbnailIntentFilter = new IntentFilter("thumbnailservice_done");
        final IntentFilter getPositionIntentFilter = new IntentFilter(
                "com.bn.nook.intent.action.do.get.readposition.done");

        controlIntentFilter.addAction("com.bn.intent.action.FINISH_READER");
        controlIntentFilter.addAction("com.bn.intent.action.FINISH_AND_REMOVE_READER");
        controlIntentFilter.addAction("com.bn.intent.action.STATUS_BAR_MODE_CHANGE");
        controlIntentFilter.addAction("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE");
        controlIntentFilter.addAction("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT");
        controlIntentFilter.addAction("com.bn.nook.reader.action.sample_to_full");
        controlIntentFilter.addAction("com.bn.nook.reader.action.borrowed_book_purchased");
        controlIntentFilter.addAction("com.lorvoro.lib.shop.action.mini_pdp_sticky_changed");
        controlIntentFilter.addAction("com.bn.intent.action.VOLUME_BUTTON_PAGE_TURN");
        controlIntentFilter.addAction("com.bn.nook.intent.action.sync.delete");
        thumbnailIntentFilter.addAction("thumbnailservice_pct_done");
        getPositionIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getPositionIntentFilter.addAction("com.bn.nook.intent.action.migrate.lrp.success");
        getPositionIntentFilter.addAction("com.bn.nook.intent.action.migrate.lrp.failed");

        ActivityHelper.registerReceiver(this, readerReceiver, controlIntentFilter);
        ActivityHelper.registerReceiver(this, lrpReceiver, getPositionIntentFilter);

        ActivityHelper.registerReceiver(this, highlightReceiver,
                new IntentFilter("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED"));
        ActivityHelper.registerReceiver(this, this.lockScreenReceiver, thumbnailIntentFilter);

        IntentFilter filterSyncedData = new IntentFilter("com.bn.nook.intent.action.synced.data");
        filterSyncedData.addAction("com.bn.nook.intent.action.migrate.bookmarks.complete");
        filterSyncedData.addAction("com.bn.nook.intent.action.migrate.annotations.complete");
        ActivityHelper.registerReceiver(this, bookmarkReceiver, filterSyncedData);

        // Register the headset-related intents if supported
        if (EpdUtils.isAudioSupported()) {
            IntentFilter headsetIntentFilter = new IntentFilter();
            for (String action : HeadsetStateBroadcastReceiver.ACTIONS) {
                headsetIntentFilter.addAction(action);
            }
            ActivityHelper.registerReceiver(this, this.headsetReceiver, headsetIntentFilter);
        }

        final IntentFilter audioBookEventFilter = new IntentFilter();
        audioBookEventFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.audiobook.download.event");
        ActivityHelper.registerReceiver(ReaderActivity.this, this.audioBookReceiver, audioBookEventFilter);

        // This flag is set only after every registration has succeeded. If any of them throws, it
        // stays false.
        receiversRegistered = true;
    }

    @Override
    public final String getFilePath() {
        return BookState.getInstance().getFilePath();
    }

    @Override
    public String getFontName(int byOpdsFontId) {
        return getReaderCommonUIUtils().getFontName(byOpdsFontId);
    }

    @Override
    public void onScrubberStarted() {
        startScrubbing();
    }

    @Override
    public boolean isSampleOrSideloaded() {
        Product currentProduct = product;
        // A missing product is treated as sample-or-sideloaded.
        return currentProduct == null || currentProduct.isSample() || product.isSideloaded();
    }

    public DisplayConfig getDisplayConfig() {
        return ReaderDisplayUtils.getConfig();
    }

    public final boolean isPageTurnAnimationEnabled() {
        return pageTurnAnimation;
    }

    public final void loadBookOnOpenForFirstTime() {
        String title = getReaderCommonUIUtils().getMetadata("DC.title");
        Product currentProduct = product;
        // The sideloaded database is updated only for a local sideloaded product that has an EAN.
        if (currentProduct != null && currentProduct.isLocal() && !TextUtils.isEmpty(product.getEan())
                && product.isSideloaded()) {
            ContentValues values = new ContentValues();
            if (BookState.getInstance().isPdfBook()) {
                String creator = getReaderCommonUIUtils().getMetadata("DC.creator");
                String description = getReaderCommonUIUtils().getMetadata("DC.description");
                String productTitle = product.getTitle();
                String productAuthors = product.getAuthors();
                String productSynopsis = "";
                try {
                    // A failing getter leaves the synopsis as "", so any non-empty description
                    // then counts as different.
                    productSynopsis = product.getShortSynopsis();
                } catch (Exception e) {}
                // PDF metadata overrides the stored title, authors and synopsis only when it is
                // non-empty and differs from what is stored.
                if (!TextUtils.isEmpty(title) && !textEquals(title, productTitle)) {
                    values.put("title", title);
                }
                if (!TextUtils.isEmpty(creator) && !textEquals(creator, productAuthors)) {
                    values.put("authors", creator);
                }
                if (!TextUtils.isEmpty(description) && !textEquals(description, productSynopsis)) {
                    values.put("short_synopsis", description);
                }
            }
            int productPageCount = 0;
            try {
                productPageCount = product.getPageCount();
            } catch (Exception e) {}
            int pageCount;
            if (BookState.getInstance().isFixedLayout() && getFixedLayoutRenderer() != null) {
                pageCount = getFixedLayoutRenderer().getPageCount();
            } else {
                pageCount = getReaderCommonUIUtils().getPageCount();
            }
            if (pageCount != productPageCount) {
                values.put("page_count", Integer.valueOf(pageCount));
            }
            // The update runs only when at least one column changed.
            if (values.size() > 0) {
                Log.d("ReaderActivity",
                        "Number of rows updated is: "
                        + getContentResolver().update(SideloadedUtils.CONTENT_URI, values, "ean=?",
                                new String[] {product.getEan()}));
            }
        }
        Product loadedProduct = product;
        // Title precedence: the product title, then the book's DC.title, then the file name.
        if (loadedProduct != null) {
            title = loadedProduct.getTitle();
            if (ReaderConfig.DEBUG) {
                Log.d("ReaderActivity", "loadBookOnOpenForFirstTime: Set title from Product: " + title);
            }
        } else if (!TextUtils.isEmpty(title)) {
            if (ReaderConfig.DEBUG) {
                Log.d("ReaderActivity", "loadBookOnOpenForFirstTime: Set title from Book: " + title);
            }
        } else {
            // lastUri must be set here. A path such as "/books/My Book.epub" gives the title "My
            // Book", while a path with no dot after its last slash leaves the title unchanged.
            String path = ReaderHelper.getPathFromUri(lastUri.toString());
            int extensionIndex = path.lastIndexOf(".");
            int separatorIndex = path.lastIndexOf("/");
            if (extensionIndex > 0 && separatorIndex < extensionIndex) {
                title = path.substring(separatorIndex + 1, extensionIndex);
                Log.i("ReaderActivity", "loadBookOnOpenForFirstTime: Generated title: " + title);
            }
        }
        BookState.getInstance().setTitle(title);
        sendReaderMessage(23, 0, 4, null);
        // Fixed-layout books take the page count straight from the renderer; other books ask for
        // it with message 36.
        if (BookState.getInstance().isFixedLayout() && getFixedLayoutRenderer() != null) {
            BookState.getInstance().setPageCount(getFixedLayoutRenderer().getPageCount());
        } else {
            sendReaderMessage(36, 0, 0, null);
        }
        setBookLoaded(true);
        // Reading stats are restored only after the book is marked loaded.
        restoreReadingStats(this, getCurrentProfileId());
    }

    public final void setToolbarVisible(boolean visible) {
        toolbarVisible = visible;
        // Setting the visibility explicitly also clears any pending toolbar change.
        toolbarChanged = false;
    }

    @Override
    public int resolveLocation(String startLocation, String endLocation, int defaultValue) {
        return getReaderCommonUIUtils().resolveLocation(startLocation, endLocation, defaultValue);
    }

    @Override
    public double getPagePosition(String str) {
        return getReaderCommonUIUtils().getPositionForLocation(str);
    }

    @Override
    public final String getCurrentProductId() {
        return BookState.getInstance().getProductId();
    }

    public int getBottomInset() {
        // A fixed inset of 60 is used when a navigation bar is present, otherwise 0.
        if (hasNavigationBar()) {
            return 60;
        }
        return 0;
    }

    public boolean isRendererReady() {
        // Reflowable books never wait on the renderer. Fixed-layout books are ready only once the
        // shared renderer exists and reports ready.
        if (!BookState.getInstance().isFixedLayout()) {
            return true;
        }
        FixedLayoutRenderer renderer = ReaderActivity.fixedLayoutRenderer;
        return renderer != null && renderer.isReady();
    }

    public void setBookReloading(boolean isBookReloading) {
        bookReloading = isBookReloading;
    }

    @Override
    public void refreshPage() {
        getReaderCommonUIUtils().refreshPage();
    }

    @Override
    public int getProfileId() {
        return BookState.getInstance().getProfileId();
    }

    public boolean isBookReloading() {
        return bookReloading;
    }

    public RelativeLayout getSlidingSpinnerWrapper() {
        return (RelativeLayout) findViewById(ViewIds.sliding_spinner_wrapper);
    }

    public boolean isCurlMode() {
        return curlMode;
    }

    public final boolean isReloading() {
        return reloading;
    }

    public final void setWaitingForResult(boolean waiting) {
        waitingForResult = waiting;
    }

    @Override
    public boolean fillLocations(String[] startLocations, String[] endLocations, int[] startPages, int[] endPages) {
        return getReaderCommonUIUtils().fillLocations(startLocations, endLocations, startPages, endPages);
    }

    public boolean isReflowSupported(BookState state) {
        // Reflow needs feature 70, the EPD range check with bounds 1 and 35, and a book that is
        // not a PDF.
        return NookApplication.hasFeature(70) && EpdUtils.isInRange(1.0F, 35.0F) && !state.isPdfBook();
    }

    public TocController getTocController() {
        // The controller is created once, on first access.
        if (tocController == null) {
            tocController = new TocController(this);
        }
        return tocController;
    }

    public boolean isOverlayShowing() {
        return overlayShowing;
    }

    public void setDisplayCallback(DisplayCallback callback) {
        displayCallback = callback;
    }
}
