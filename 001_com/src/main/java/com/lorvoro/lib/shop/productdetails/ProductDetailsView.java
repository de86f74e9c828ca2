/*
 * Shows one product's detail page as a scrolling column of sections: a blurred cover with action
 * buttons, the title, a wishlist icon, screenshots, a description, related titles, reviews and a
 * voting control. A load starts in update, loadWithCloud or refresh, which run a
 * GetProductAndRefreshViewTask. Its onPostExecute stores the holder and product and calls
 * refreshView to bind the top sections. A main-thread handler message 0 then runs
 * updateSecondPartImpl, which appends the lower sections once binding is done. The flags
 * mUpdating, mReleased and mIsViewBinded order these steps, and release() cancels the task and
 * tears the sections down. dispatchTouchEvent turns a drag at the top into cover expansion, and
 * the listeners hear each loaded product and forward purchase, sample and profile-assignment
 * actions.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.AbstractGetProfilesDataTask;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.ProfileAssignmentPopup;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.v4.ProductItemInterface;
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;

import app.model.ProductLoadTask;
import data.ProductDataLoader;

/**
 * View to display the details of a Product.
 */
public class ProductDetailsView extends FrameLayout implements
                    OnButtonActionListener,
                    ProductDetailsCallback,
                    BlurredCoverContentView.OnCoverActionListener {

    /** What the details page that hosts the view (ProductDetailsFragment) gives it. */
    public interface HostCallbacks {
        boolean canShowActions();
        app.library.ProductActionListener getProductData();
        void openShopSection(String section);
        CloudRequestService getCloudRequest();
        void onBuyAction(Product product);
    }

    /** The end-of-book page that hosts the view: its item actions and its cloud service. */
    public interface ProductActionListener {
        void onProductSelected(String ean);
        app.library.ProductActionListener productHandler();
        boolean isEndOfBook();
        CloudRequestService cloudRequestHandler();
    }

    /** Hears each product that the view has loaded and shows. */
    public interface ProductLoadedListener {
        void onProductLoaded(String ean, ProductDataLoader.ProductDataEntry productDataEntry, boolean skipAnalytics);
    }

    /** Hears the view's progress and the product that it shows. */
    public interface ProductViewActionListener {
        void onProgressChanged(int progress);
        void onEanChanged(String ean);
        void onProductChanged(String productTitle, Product product, boolean isUpdate);
        void onParentEanChanged(String ean, String parentEan);
    }

    /**
     * The related-titles section receives this as its click listener. Only the first constructor
     * takes one; the other constructors pass null.
     */
    public interface OnItemSelectListener {
        /**
         * Called when a title is selected.
         * @param ean
         */
        void onSingleTapSelected(String ean);

        /**
         * Used to supply the bnRequestSvcHandler
         */
        public BnCloudRequestSvcManager getBnRequestHandler();
        public ProductItemInterface getProductItemInterface();

    }

    /**
     * Log tag used by the load task's trace lines.
     */
    private static final String TAG = ProductDetailsView.class.getSimpleName();
    /**
     * The empty defaults let an implementer handle only the actions. The view forwards onPurchase,
     * onGetSample and onRefreshProfileAssignments only after an instanceof check, so a plain
     * ProductViewActionListener receives just the product and EAN updates.
     */
    public static interface OnActionListener extends ProductViewActionListener {
        default void onProgressChanged(int progress) {}
        default void onEanChanged(String ean) {}
        default void onProductChanged(String productTitle, Product product, boolean isUpdate) {}
        default void onParentEanChanged(String ean, String parentEan) {}

        /**
         * Called when the user purchase a product
         * @param ean
         * @param product
         * @param buyElf
         */
        public void onPurchase(String ean, Product product, boolean buyElf);
        /**
         * Called when the user request to get sample of a product
         * @param ean
         */
        public void onGetSample(String ean, String title);

        /**
         * Called when the user requests titles to be assigned to profiles.
         * @param ean
         */
        public void onRefreshProfileAssignments(String ean);
    }

    /**
     * When the loaded-listener is of this type, refreshView first passes it the raw holder through
     * onLoaded and then calls onProductLoaded, which does nothing by default here.
     */
    public interface OnProductLoadedListener extends ProductLoadedListener {
        void onLoaded(String ean, AbstractGetProductTask.ProductHolder holder);

        @Override
        default void onProductLoaded(String ean, ProductDataLoader.ProductDataEntry productDataEntry, boolean skipAnalytics) {}
    }

    // Member Variables
    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;

    private final LayoutInflater mInflater;
    /**
     * Fixed for the view's life: every load task, listener call and review launch uses this EAN.
     */
    private final String mEan;
    /**
     * The view owns this holder: release() closes and clears it, and a task result that arrives
     * after release or cancel is closed instead of stored. It is also handed to the next load
     * task.
     */
    private AbstractGetProductTask.ProductHolder mProductHolder;
    /**
     * Taken from the holder on each load. Sections are bound only while it is non-null and valid.
     */
    private Product mProduct;
    /**
     * May be null, because the load-result constructors pass null. When it is set, a child profile
     * without the "shop" permission turns on locker-only mode and hides related titles.
     */
    private AbstractGetProfilesDataTask.Holder mProfileData;
    private Context mContext;
    private ConnectivityWatcher mConnectivityWatcher = null;

    private OnItemSelectListener mOnItemSelectListener;
    private ProductLoadedListener mOnProductLoadedListener;
    private ProductViewActionListener mOnActionListener;
    private HostCallbacks mHost;
    /**
     * Replaced by loadWithCloud and refresh, and passed to the button panel and the
     * profile-assignment popup on every bind.
     */
    private ProductLoadTask.ProductLoadResult mLoadResult;
    /** Held here: the fragment keeps only a weak reference to the entry it was handed. */
    private ProductDataLoader.ProductDataEntry mProductDataEntry;
    /**
     * One-shot: refreshView clears it after scrolling to the title once the title view exists.
     */
    private boolean mNeedToShowTitleInfoFirst;
    /**
     * At most one task is kept; a new load cancels the previous one before replacing it.
     */
    private GetProductAndRefreshViewTask mProductRefreshTask;
    /**
     * Written from the task's result in onPostExecute and read each time the description section
     * is updated.
     */
    private volatile long mStorageSpaceConsumed;
    /**
     * Set only in onPostExecute and never set back to false in this class. While true, the
     * loaded-listener is not told, related titles and reviews are skipped, and the sections get
     * the flag.
     */
    private volatile boolean mLockerOnlyMode = false;
    /**
     * True from the end-of-book constructor or from the activity's extra. With a non-sample
     * product it hides the action buttons and screenshots, and places the voting control right
     * after the description.
     */
    private boolean isEOBLaunch = false;
    /**
     * Containers whose tagged, visible children slide up as they scroll into sight. It starts with
     * the top column, and the related-titles view is added once.
     */
    private ArrayList<ViewGroup> mScrollAnimTarget= new ArrayList<>();
    /**
     * The previous scroll position, compared with the next one to tell the scroll direction.
     */
    private int mLastScrollY = 0;
    /**
     * True from release() until the next load starts. While true, queued second-part work and late
     * task results are dropped.
     */
    private boolean mReleased;

    /** The sections that the view shows; a host page that lays out its own parts turns some off. */
    protected boolean showHeader = true;
    protected boolean showActionButtons = true;
    protected boolean showPrice = true;
    protected boolean showRating = true;
    protected boolean showDescription = true;
    protected boolean showReviews = true;
    protected boolean showShareButton = true;
    protected boolean showRelatedTitles = true;
    protected boolean showSeries = true;

    // Part of View
    private BNScrollView mScrollView;
    /**
     * An error text view: the error screens cast it to TextView to set their message.
     */
    private View mServiceError;
    /**
     * The content pane. It stays invisible until the content is ready or an error is shown.
     */
    private LinearLayout mPDView;
    private ProgressBar mLoadingSpinner;
    private LinearLayout mTopLinearLayout;
    private RelatedTitlesView3 mRelatedTitlesView;
    private ExpandedCustomerReviewsView2 mCustomerReviewsView;
    private ExpandedEditorialReviewsView2 mEditorialReviewsView;
    private ExpandedOverviewView mOverviewView;
    private ImageView mBackToTop;
    /**
     * Display height in pixels, read in initViews. It sets the slide-up trigger line and the
     * visible span that scrollToY tests.
     */
    private int mScreenHeight;


    /**
     * Set at the end of refreshView and cleared by release(). updateSecondPartImpl waits for it.
     */
    private boolean mIsViewBinded = false;
    private BlurredCoverContentView mBlurredCoverContentView;
    private ProductButtonsView mBlurredProductButtonsView;
    private VotingView mVotingView;
    private ScreenshotsView mScreenshotsView;
    private TitleAuthorView mTitleAuthorView;
    private WishlistStatusView mWishlistView;
    /**
     * When set, onPostExecute queues the second part straight after binding, unless the refresh
     * was BADGE_BUTTON.
     */
    private boolean mShowAllContentAsap = false;

    /**
     * Set when the scroll reaches the top or the cover reports it has loaded. While set, a
     * vertical drag drives the cover's expansion instead of the scroll. It is cleared when the
     * finger lifts.
     */
    private boolean mTouchScrolledTop = false;
    /**
     * Drag tracking in view coordinates. A start of 0 means no drag is in progress, and the first
     * move seeds all four values.
     */
    private float mStartY = 0f;
    private float mPrivY = 0f;
    private float mPrivRecordY = 0f;
    private float mCurrentY = 0f;
    /**
     * True while a load task is outstanding. Requests made during that time are dropped, not
     * queued.
     */
    private boolean mUpdating = false;
    /**
     * Never cleared in this class, so only the first no-connection error opens the Wi-Fi picker;
     * later ones show the network message.
     */
    private boolean hasRetryConnection = false;

    private Runnable mAutoCollapseRunnable = new Runnable() {
        @Override
        public void run() {
            // Collapses only if the cover is still shown, can expand and is expanded, so a user
            // who collapsed it during the delay is left alone.
            if(mBlurredCoverContentView != null && mBlurredCoverContentView.getVisibility() == View.VISIBLE &&
                    mBlurredCoverContentView.getExpandable() && mBlurredCoverContentView.getExpandState()) {
                mBlurredCoverContentView.autoCollapseAnimation(750);
                mTouchScrolledTop = false;
            }
        }
    };

    /**
     * Bound to the main looper so the second part touches views on the UI thread. Message 0 is its
     * only message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is also what release() and resetViews remove to cancel pending second-part
            // work.
            if (msg.what == 0) {
                updateSecondPartImpl();
            }
        }
    };

    /**
     * The pane is inflated at once in initViews, so the child views exist before any load.
     */
    public ProductDetailsView(Context context,
                              String ean,
                              AbstractGetProfilesDataTask.Holder profileData,
                              OnItemSelectListener onItemSelectListener) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mEan = ean;
        mProfileData = profileData;
        mContext = context;
        mOnItemSelectListener = onItemSelectListener;

        initViews();
    }

    /**
     * The view of the newer details page: the host's load result holds the current profile, and
     * the host hears the loaded product through {@link #setOnProductLoadedListener}.
     */
    public ProductDetailsView(Context context, String ean, ProductLoadTask.ProductLoadResult loadResult,
                              HostCallbacks host) {
        // The cast selects the first constructor with no profile data and no item listener; the
        // load result and host are stored afterwards.
        this(context, ean, (AbstractGetProfilesDataTask.Holder) null, null);
        mLoadResult = loadResult;
        mHost = host;
    }

    /** The view of the end-of-book page, which tells whether the book was read to its end. */
    public ProductDetailsView(Context context, String ean, ProductLoadTask.ProductLoadResult loadResult,
                              ProductActionListener listener) {
        // The cast selects the HostCallbacks constructor with a null host.
        this(context, ean, loadResult, (HostCallbacks) null);
        // A null listener leaves the view as a normal details page.
        isEOBLaunch = listener != null && listener.isEndOfBook();
    }

    /** The first load, through the host's cloud service. */
    public void loadWithCloud(CloudRequestService cloudService, ProductLoadTask.ProductLoadResult loadResult,
                              boolean isCacheEnabled, boolean showAllContentAsap) {
        mLoadResult = loadResult;
        // The view's current profile data is reused, and the showAllContentAsap choice is kept for
        // the following loads.
        update(cloudService, mProfileData, isCacheEnabled, showAllContentAsap);
    }

    /** Loads the product again with the host's newer load result. */
    public void refresh(CloudRequestService cloudService, ProductLoadTask.ProductLoadResult loadResult,
                        boolean isCacheEnabled) {
        mLoadResult = loadResult;
        // With neither a new service nor a stored one, nothing is loaded, though the new load
        // result is already kept for later binds.
        if (mBnCloudRequestSvcManager == null && cloudService == null) {
            return;
        }
        update(cloudService != null ? cloudService : mBnCloudRequestSvcManager, mProfileData, isCacheEnabled);
    }

    public void setNeedToShowTitleInfoFirst(boolean needToShowTitleInfoFirst) {
        // Takes effect at the end of the next refreshView.
        mNeedToShowTitleInfoFirst = needToShowTitleInfoFirst;
    }

    /** Brings the title and author at the top of the page into sight. */
    public void showTitleInfo(boolean show, int durationMs) {
        // The duration is not used; the scroll to the top happens only once the title view has
        // been bound.
        if (show && mScrollView != null && mTitleAuthorView != null) {
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    public void pause() {
        // Only dismisses the button panel's popups; the load and sections are kept.
        onPause();
    }

    /** After the review screen: the reader's review is read again. */
    public void resume() {
        // The reviews section refetches so the reader's new review shows, and a badge-and-button
        // reload follows. The reload is dropped if a load is already running.
        successfullyPostReview();
        requestRefresh();
    }

    public void onHostPause() {
        onPause();
    }

    public void onHostResume() {
        // Rebinds the badges, buttons and description from the held product without loading again.
        refreshBadgeAndButtons();
    }

    public void clear() {
        // Unlike destroy(), this leaves the connectivity watcher registered.
        release();
    }

    public void destroy() {
        // Releases the sections and then stops the connectivity watcher, so no reload follows a
        // network change.
        release();
        unregisterReceiver();
    }

    public void detachView() {
        // Removing the view from its parent triggers onDetachedFromWindow, which also releases it.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void showProfileMenu(View anchor) {
        showProfileAssignPopup(anchor);
    }

    public void update(BnCloudRequestSvcManager bnCloudRequestSvcManager,
                       AbstractGetProfilesDataTask.Holder profileData,
                       boolean isCacheEnabled) {
        // This shorter form always asks for the lower sections right after each load.
        update(bnCloudRequestSvcManager, profileData, isCacheEnabled, true /* showAllContentAsap */);
    }

    public void update(BnCloudRequestSvcManager bnCloudRequestSvcManager,
                       AbstractGetProfilesDataTask.Holder profileData,
                       boolean isCacheEnabled, boolean showAllContentAsap) {
        mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
        mProfileData = profileData;
        mShowAllContentAsap = showAllContentAsap;
        // A cached product that is no longer valid forces a full reload. Example: with caching on
        // and an invalid product, the views are rebuilt and the type becomes ALL; with a valid
        // product the type is BADGE_BUTTON, which rebinds only badges and buttons.
        if (isCacheEnabled && mProduct != null && !mProduct.isValid()) {
            isCacheEnabled = false;
            resetViews();
        }
        getProductAndRefreshView(isCacheEnabled ? RefreshType.BADGE_BUTTON : RefreshType.ALL);
    }

    public void successfullyPostReview() {
        if (mCustomerReviewsView != null) {
            mCustomerReviewsView.forceUpdate();
        }
    }

    void getProductAndRefreshView(RefreshType refreshType) {
        // A request made while a task is outstanding is dropped, so a caller cannot queue a second
        // load.
        if (mUpdating)
            return;

        // A full refresh discards the sections and closes the holder first, so the task starts
        // with a null holder.
        if (refreshType == RefreshType.ALL)
            release();
        mUpdating = true;
        // Cleared only now, so that onPostExecute accepts this load's result.
        mReleased = false;
        if (mProductRefreshTask != null) {
            // After an ALL release the field is already null; this covers the badge and reconnect
            // types.
            mProductRefreshTask.cancel(true);
        }
        mProductRefreshTask =
            new GetProductAndRefreshViewTask(mContext, mBnCloudRequestSvcManager, mEan, mProductHolder, refreshType);
        mProductRefreshTask.execute();
    }

    public void updateSecondPart() {
        // Posting defers the work to the main thread after the current message, even when called
        // from onPostExecute.
        mHandler.sendEmptyMessage(0);
    }

    private void updateSecondPartImpl() {
        // Not yet bound but not released: try again in 500 ms. Released: drop the request. A
        // request made before the first load finishes therefore retries every half second until
        // refreshView binds.
        if (!mIsViewBinded || mReleased) {
            if (!mReleased)
                mHandler.sendEmptyMessageDelayed(0, 500);
            return;
        }
        // Binding may have shown an error screen; with no valid product there is nothing to add.
        if (mProduct == null || !mProduct.isValid()) {
            return;
        }

        // Built once per bind cycle, because release() clears it. Later badge updates reach it
        // through refreshBadgeAndButtons.
        if (mOverviewView == null) {
            mOverviewView = new ExpandedOverviewView(getContext(), mBnCloudRequestSvcManager,
                    mLockerOnlyMode, new ExpandedOverviewView.OnActionListener() {
                @Override
                public void goToBottom() {
                    if (mScrollView != null) {
                        scrollToY(mScrollView, mOverviewView.getTop(), getResources()
                                .getDimensionPixelSize(R.dimen.expanded_overview_min_height));
                    }
                }
            });
            mOverviewView.update(mProductHolder, mStorageSpaceConsumed,
                      isEOBLaunch && !mProduct.isSample());
            mOverviewView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        mOverviewView.updateLayoutMargin();
        mOverviewView.setVisibility(showDescription ? VISIBLE : GONE);
        // A view can have only one parent, and resetViews may leave the section attached to the
        // old pane. Detaching it first also places it after the top sections, since the order of
        // addView calls sets the section order.
        if(mOverviewView.getParent() != null) {
            ((ViewGroup)mOverviewView.getParent()).removeView(mOverviewView);
        }
        mTopLinearLayout.addView(mOverviewView);
        // Appends related titles, editorial reviews, voting and customer reviews after the
        // description, in that order.
        fillSimilarProductsAndReviews();
        // Runs after every section of this pass is in the column.
        buildViews();
    }

    /** Called once the sections are in place; a host page lays out its own parts around them. */
    protected void buildViews() {
    }

    /** The column that holds the sections. */
    protected LinearLayout getContentLayout() {
        return mTopLinearLayout;
    }

    /** The description section. */
    protected View getDetailsView() {
        return mOverviewView;
    }

    protected RelatedTitlesView3 getRelatedTitlesView() {
        return mRelatedTitlesView;
    }

    /**
     * badgeOnly is true for the BADGE_BUTTON and RECONNECT results and for configuration changes.
     * currentTime is the number of milliseconds since the load task was created, and it decides
     * whether the content is shown before the cover loads.
     */
    private void refreshView(boolean badgeOnly, long currentTime) {
        boolean isEOBView = false;
        // A static value shared with the query layer. The branches below clear it when they use a
        // listed code, so a later load does not reuse it.
        String mErrorCode = QueryHelper.ProductDetailCallbackHandler.mErrorCode;
        if (mProduct != null && mProduct.isValid()) {
            // In locker-only mode the host is not told about the product.
            if (mOnProductLoadedListener != null && !mLockerOnlyMode) {
                if (mOnProductLoadedListener instanceof OnProductLoadedListener) {
                    ((OnProductLoadedListener) mOnProductLoadedListener).onLoaded(mEan, mProductHolder);
                }
                mProductDataEntry = new ProductDataLoader.ProductDataEntry(mProductHolder.product, mProductHolder.subscriptionProduct);
                mOnProductLoadedListener.onProductLoaded(mEan, mProductDataEntry, badgeOnly);
            }
            if (mOnActionListener != null) {
                mOnActionListener.onProductChanged(mProduct.getTitle(), mProduct, badgeOnly);
                mOnActionListener.onEanChanged(mEan);
            }
            // With a cover already bound, a badge-only refresh shows the content and rebinds the
            // buttons without rebuilding the top sections.
            if (badgeOnly && mBlurredCoverContentView != null) {
                mLoadingSpinner.setVisibility(View.INVISIBLE);
                mServiceError.setVisibility(View.INVISIBLE);
                mPDView.setVisibility(View.VISIBLE);
                refreshBadgeAndButtons();
            } else {
                initEOBExtras();
                if (isEOBLaunch && !mProduct.isSample()) {
                    isEOBView = true;
                }
                if(isEOBView) {
                    // 5000 is not greater than 5000, so an end-of-book view also waits for the
                    // cover's onCoverLoaded before its content shows; the same value goes to the
                    // cover's update.
                    currentTime = 5000L;
                }
                // A slow load shows the content at once. Example: a load that took 6200 ms shows
                // it now, while one that took 800 ms waits for onCoverLoaded.
                if(currentTime > 5000L) {
                    setContentVisible();
                    mTouchScrolledTop = false;
                }

                // Looked up again on each bind because resetViews inflates a new pane.
                mBlurredCoverContentView = (BlurredCoverContentView)findViewById(R.id.blurred_cover_content_view);
                if(mBlurredCoverContentView != null) {
                    mBlurredCoverContentView.update(mProductHolder, currentTime, this, mBnCloudRequestSvcManager);
                }

                // use the subscription product when there is one
                Product product = null;
                if(mProductHolder.subscriptionProduct == null) {
                    product = mProductHolder.product;
                } else  {
                    product = mProductHolder.subscriptionProduct;
                }

                mWishlistView = (WishlistStatusView)findViewById(R.id.wishlist_view);
                // The subscription product decides whether the icon shows, but the icon is always
                // set up with the main product's purchasable EAN.
                if(WishlistStatusView.needShowWishlistIcon(product)) {
                    mWishlistView.init(mProductHolder.product.getPurchaseableEan(), mBnCloudRequestSvcManager);
                } else {
                    mWishlistView.setVisibility(View.GONE);
                    // The analytics record must not report a wishlist state when the icon is
                    // hidden.
                    LocalyticsUtils.getInstance().pdpData.mOnWishlist = false;
                }

                mBlurredProductButtonsView = (ProductButtonsView)findViewById(R.id.blurred_product_buttons_view);
                if(mBlurredProductButtonsView != null) {
                    mBlurredProductButtonsView.setData(mEan, this, mLockerOnlyMode, mProduct.isSample());
                    mBlurredProductButtonsView.bindProductState(buttonsEntry(), mLoadResult);
                    // The cover becomes visible only when the button panel is found in the pane.
                    mBlurredCoverContentView.setVisibility(View.VISIBLE);
                }

                mTitleAuthorView = (TitleAuthorView)findViewById(R.id.title_author_view);
                if(mTitleAuthorView != null) {
                    mTitleAuthorView.init(mProduct, mLockerOnlyMode);
                    mTitleAuthorView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
                }

                // Screenshots are shown only for apps that are not bundled.
                if (mProduct.isApp() && !mProduct.isBundledApp()) {
                    mScreenshotsView = (ScreenshotsView)findViewById(R.id.screenshots);
                    if(mScreenshotsView != null) {
                        mScreenshotsView.setVisibility(View.VISIBLE);
                        mScreenshotsView.setScreenshotsSize(ScreenshotsView.Size.SMALL);
                        mScreenshotsView.init(mProduct);
                    }
                }
                if (mBlurredProductButtonsView != null) {
                    // Hidden for an end-of-book non-sample product or when the host page turned
                    // the buttons off.
                    mBlurredProductButtonsView.setVisibility(isEOBView || !showActionButtons ? View.GONE : View.VISIBLE);
                }
                if (mScreenshotsView != null && isEOBView) {
                    mScreenshotsView.setVisibility(View.GONE);
                }
            }
        } else if (mErrorCode != null && mErrorCode.equals(String.valueOf(-205))) {
                QueryHelper.ProductDetailCallbackHandler.mErrorCode = null;
                mLoadingSpinner.setVisibility(View.INVISIBLE);
                goToInternetUnavailableErrorScreen();
        } else if (mErrorCode != null && (mErrorCode.equals(String.valueOf(-1))
                        || mErrorCode.equals(String.valueOf(-131))
                        || mErrorCode.equals(String.valueOf(-119))
                        || mErrorCode.equals(String.valueOf(-111))
                        || mErrorCode.equals(String.valueOf(-201))
                        || mErrorCode.equals(String.valueOf(-117))
                        || mErrorCode.equals(String.valueOf(-113))
                        || mErrorCode.equals(String.valueOf(-132))
                        || mErrorCode.equals(String.valueOf(-101))
                        || mErrorCode.equals(String.valueOf(-114))
                        || mErrorCode.equals(String.valueOf(-122)))) {
                QueryHelper.ProductDetailCallbackHandler.mErrorCode = null;
                mLoadingSpinner.setVisibility(View.INVISIBLE);
                goToCloudErrorScreen();
        } else {
            mLoadingSpinner.setVisibility(View.INVISIBLE);
            goToErrorScreen();
        }

        // Runs on every path, including the error screens, but scrolls only once the title view
        // exists.
        if (mNeedToShowTitleInfoFirst && mTitleAuthorView != null) {
            mNeedToShowTitleInfoFirst = false;
            showTitleInfo(true, 0);
        }
        // Set on the error paths too, so a queued second part stops retrying and returns at its
        // product check.
        mIsViewBinded = true;
    }

    @Override
    public void onCoverLoaded(boolean mTouchScrolledTopFlag) {
        mTouchScrolledTop = mTouchScrolledTopFlag;
        setContentVisible();
        if(mTouchScrolledTopFlag && getResources().getBoolean(R.bool.pdp_cover_auto_collapse)) {
            mHandler.postDelayed(mAutoCollapseRunnable, 750L);
        }
    }

    @Override
    public void jumpToCustomerReviews() {
        if(mCustomerReviewsView != null && mScrollView != null) {
            // Posted so that the scroll runs after layout, when the reviews view has its position.
            // A synthetic clamped over-scroll is sent before the smooth scroll.
            mScrollView.post(() -> {
                mScrollView.onOverScrolled(0, 1,false, true);
                mScrollView.smoothScrollTo(0, (int) mCustomerReviewsView.getY());
            });
        }
    }

    private void setContentVisible() {
        mLoadingSpinner.setVisibility(View.INVISIBLE);
        mServiceError.setVisibility(View.INVISIBLE);
        mPDView.setVisibility(View.VISIBLE);
    }

    private void goToErrorScreen() {
        // Offline errors go to noConnection, so the service error shows only while a connection
        // exists.
        if (!SystemUtils.isConnectedNoThrowable())
        {
            noConnection();
        }
        else {
            mServiceError.setVisibility(View.VISIBLE);
            mPDView.setVisibility(View.INVISIBLE);
        }
    }

    private void goToCloudErrorScreen() {
        if (!SystemUtils.isConnectedNoThrowable()) {
            noConnection();
        }
        else {
            ((TextView)mServiceError).setText(R.string.dialog_error_nook_cloud_network_msg);
            mServiceError.setVisibility(View.VISIBLE);
            mPDView.setVisibility(View.INVISIBLE);
        }
    }

    private void goToInternetUnavailableErrorScreen()
    {
        if (!SystemUtils.isConnectedNoThrowable()) {
            noConnection();
        } else {
            ((TextView)mServiceError).setText(R.string.dialog_error_connect_msg);
            mServiceError.setVisibility(View.VISIBLE);
            mPDView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The first offline failure opens the system Wi-Fi picker through its intent action, with no
     * message on the page. Each later one shows the network message in place of the content.
     */
    private void noConnection() {
        if(!hasRetryConnection) {
            hasRetryConnection = true;
            //noWifi system ui, show wifi list
            Intent pickWifiIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
            getContext().startActivity(pickWifiIntent);
        } else {
            ((TextView)mServiceError).setText(R.string.dialog_error_network_msg);
            mServiceError.setVisibility(View.VISIBLE);
            mPDView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Nothing is added in locker-only mode or for sideloaded products. Related titles are not
     * shown for product types 5 and 6.
     */
    private void fillSimilarProductsAndReviews() {
        final int productType = mProduct.getProductType();

        if (!mLockerOnlyMode && !mProduct.isSideloaded()) {
            // no related titles for these product types
            if (showRelatedTitles && !(productType == 5 || productType == 6)) {
                // Related titles show when there is no profile data, the profile id is 0, the
                // profile is not a child, or the child has the "shop" permission.
                if (mProfileData == null || mProfileData.currentProfile.getId() == 0
                        || !mProfileData.currentProfile.isChild()
                        || mProfileData.getCurrentProfilePermissions().isSet("shop")) {
                    // Inside one bind cycle the section is reused: it is updated and detached,
                    // then appended again after the description.
                    if (mRelatedTitlesView == null) {
                        mRelatedTitlesView = new RelatedTitlesView3(getContext());
                        Product product = null;

                        if(mProductHolder.subscriptionProduct == null) {
                            product = mProduct;
                        } else  {
                            product = mProductHolder.subscriptionProduct;
                        }
                        mRelatedTitlesView.init(product, mBnCloudRequestSvcManager);
                    } else {
                        mRelatedTitlesView.update();
                        if (mRelatedTitlesView.getParent() != null) {
                            ((ViewGroup)mRelatedTitlesView.getParent()).removeView(mRelatedTitlesView);
                        }
                    }
                    mRelatedTitlesView.setOnItemClickListener(mOnItemSelectListener);
                    mTopLinearLayout.addView(mRelatedTitlesView);
                    // The list check keeps repeated second-part runs from adding the same target
                    // twice.
                    if (!mScrollAnimTarget.contains(mRelatedTitlesView))
                        mScrollAnimTarget.add(mRelatedTitlesView);
                }
            }

            if (ProductDetailsUtil.needReviewInformation(mProduct)) {
                // Editorial reviews are shown only for products that are not apps.
                if (showReviews && !mProduct.isApp()) {
                    if (mEditorialReviewsView == null) {
                        mEditorialReviewsView = new ExpandedEditorialReviewsView2(getContext(),
                                mProduct, mBnCloudRequestSvcManager,
                                new ExpandedEditorialReviewsView2.OnActionListener() {
                            @Override
                            public void goToBottom() {
                                if (mScrollView != null) {
                                    scrollToY(mScrollView, mEditorialReviewsView.getTop(), getResources()
                                            .getDimensionPixelSize(R.dimen.expanded_editorial_reviews_min_height));
                                }
                            }
                        });
                        mEditorialReviewsView.init();
                    } else {
                        mEditorialReviewsView.update();
                        if (mEditorialReviewsView.getParent() != null) {
                            ((ViewGroup)mEditorialReviewsView.getParent()).removeView(mEditorialReviewsView);
                        }
                    }
                    // Tagged so that applyScrollAnimation slides the section in as it enters from
                    // the bottom.
                    setNeedScrollAnimaTag(mEditorialReviewsView);
                    mTopLinearLayout.addView(mEditorialReviewsView);
                    int leftAndRightMargin = mContext.getResources().getDimensionPixelSize(
                            R.dimen.pd_side_margin);
                    ProductDetailsUtil.setMaxParagraphHorizontalMargin(mContext,
                            mEditorialReviewsView, leftAndRightMargin);
                }
                // The voting control depends on the product being reviewable, not on showReviews.
                if (mProduct.isReviewable()) {
                    if (mVotingView == null) {
                        mVotingView = new VotingView(getContext(), mProduct);
                        // A click opens the review form filled with the reader's own review when
                        // the control holds one.
                        mVotingView.setOnClickListener(v -> {
                                CustomReview rprod = ((v instanceof VotingView)?((VotingView)v).getSelfReview() :null);
                                launchEditReview(rprod);
                        });
                    } else if (mVotingView.getParent() != null) {
                        ((ViewGroup)mVotingView.getParent()).removeView(mVotingView);
                    }
                    setNeedScrollAnimaTag(mVotingView);
                    if (isEOBLaunch && !mProduct.isSample()) {
                        // updateSecondPartImpl added the description just before this call, so the
                        // search finds it and the control goes directly below it.
                        for (int i =0; i < mTopLinearLayout.getChildCount(); i++) {
                            if (mTopLinearLayout.getChildAt(i) instanceof ExpandedOverviewView) {
                                mTopLinearLayout.addView(mVotingView, i + 1);
                                break;
                            }
                        }
                    } else {
                        mTopLinearLayout.addView(mVotingView);
                    }
                }
                if (!showReviews) {
                    // Leaves the method, so customer reviews are skipped while the voting control
                    // stays placed.
                    return;
                }
                if (mCustomerReviewsView == null) {
                    mCustomerReviewsView = new ExpandedCustomerReviewsView2(getContext(),
                            mProduct, mBnCloudRequestSvcManager,
                            new ExpandedCustomerReviewsView2.OnActionListener() {
                        @Override
                        public void goToBottom(int offset) {
                            if (mScrollView != null) {
                                scrollToY(mScrollView, mCustomerReviewsView.getTop() + offset, 0);
                            }
                        }
                        @Override
                        public void fetchMoreReviews() {
                            if(mCustomerReviewsView != null)
                                mCustomerReviewsView.fetchMoreReviews();
                        }
                        @Override
                        public void reportCustomerReviewsCount(int count) {
                            // Passes the review count to the cover for its display.
                            if(mBlurredCoverContentView != null)
                                mBlurredCoverContentView.setCustomerReviewsCount(count);
                        }
                        @Override
                        public void reportSelfReview(CustomReview review) {
                            if(mVotingView != null)
                                mVotingView.setSelfReview(review);
                        }
                        @Override
                        public void editSelfReview() {
                            CustomReview selfReview = mVotingView.getSelfReview();
                            launchEditReview(selfReview);
                        }
                    });
                    mCustomerReviewsView.init();
                } else {
                    mCustomerReviewsView.update();
                    if (mCustomerReviewsView.getParent() != null) {
                        ((ViewGroup)mCustomerReviewsView.getParent()).removeView(mCustomerReviewsView);
                    }
                }
                setNeedScrollAnimaTag(mCustomerReviewsView);
                mTopLinearLayout.addView(mCustomerReviewsView);
            }
        }
    }

    private void launchEditReview(CustomReview curRev) {
        //launch rate & review activity
        String headline = null;
        String body = null;
        int rating = 0;
        // Without a review the form opens empty with rating 0. A fractional score is truncated, so
        // 4.5 becomes 4.
        if (curRev != null) {
            rating = (int)curRev.getRatingScore();
            headline = curRev.getReviewHeadline();
            body = curRev.getReviewContent();
        }

        final String ean = mEan;
        final String title = mProduct.getTitle();

        // The final argument is passed on unchanged.
        CommonLaunchUtils.shareReview(mContext, ean, title, rating, headline, body, 1351);
    }

    private void initEOBExtras() {
        // Requires the context to be a FragmentActivity, otherwise the cast throws. Without the
        // extra, isEOBLaunch keeps its previous value (the end-of-book page's view sets it).
        Bundle extras = ((FragmentActivity)getContext()).getIntent().getExtras();
        if(extras != null) {
            isEOBLaunch = extras.getBoolean("extra_eob_details_request", isEOBLaunch);
        }
    }

    /**
     * The key is the scroll view id and the value is true; applyScrollAnimation checks only that
     * the tag is present.
     */
    public static void setNeedScrollAnimaTag(View view) {
        view.setTag(R.id.scroll_view, Boolean.valueOf(true));
    }

    private void applyScrollAnimation(int screenHeight, boolean isScrollingDown) {
        // Only downward scrolling animates, so sections already in sight do not replay when
        // scrolling back up.
        if(!isScrollingDown) {
            return;
        }
        final int[] distances = {0,0};
        for (ViewGroup node : mScrollAnimTarget) {
            final int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View pane = node.getChildAt(i);
                if (pane.getVisibility() == View.VISIBLE && pane.getTag(R.id.scroll_view) != null) {
                    pane.getLocationOnScreen(distances);
                    int Y = distances[1];
                    // A section animates when its top on screen is within 40 px of the screen's
                    // bottom edge and no animation is running on it. Example: with a 1920 px
                    // screen, a top at 1900 px (20 px away) animates, but one at 1850 px (70 px
                    // away) does not.
                    if (Math.abs(Y - screenHeight) < 40
                            && pane.getAnimation() == null) {
                        Animation animation = AnimationUtils.loadAnimation(
                                mContext, R.anim.item_bottom_slide_up);
                        pane.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Runs from the constructor and again from resetViews after the old pane is removed, so every
     * view field is rebound to the new pane. The connectivity watcher is created only once,
     * because of the null check.
     */
    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mScreenHeight = dm.heightPixels;
        mInflater.inflate(R.layout.product_details_view_pane, this, true);
        mLoadingSpinner = findViewById(R.id.pd_progress);
        mLoadingSpinner.setIndeterminate(true);
        mScrollView = findViewById(R.id.scroll_view);
        mScrollView.setActionListener(new BNScrollView.OnActionListener() {
            @Override
            public void scrollPosition(int deltaX, int deltaY) {
                // The value passed as deltaY is the scroll position; direction comes from
                // comparing it with the last position.
                boolean isScrollingDown = deltaY - mLastScrollY > 0;
                if(deltaY == 0) {
                    if(mBackToTop != null) mBackToTop.setVisibility(View.GONE);
                    if(mBlurredCoverContentView != null) {
                        // The cover resets only once each time the top is reached, until a drag
                        // clears the flag.
                        if(!mTouchScrolledTop) {
                            mBlurredCoverContentView.reset();
                            mTouchScrolledTop = true;
                        }
                    }
                } else {
                    if(mBackToTop != null) mBackToTop.setVisibility(View.VISIBLE);
                }
                mLastScrollY = deltaY;
                applyScrollAnimation(mScreenHeight, isScrollingDown);
            }

            @Override
            public void touchBottom() {
                // Reaching the bottom appends more customer reviews.
                if(mCustomerReviewsView != null) {
                    mCustomerReviewsView.addReviews();
                }
            }

            @Override
            public void touchTop() {
                if(mBlurredCoverContentView != null) {
                    if(!mTouchScrolledTop) {
                        mBlurredCoverContentView.reset();
                        mTouchScrolledTop = true;
                    }
                }
            }
        });

        mServiceError = findViewById(R.id.pd_load_error);
        mServiceError.setVisibility(View.INVISIBLE);
        mPDView = findViewById(R.id.pd_view);
        mPDView.setVisibility(View.INVISIBLE);
        mTopLinearLayout = findViewById(R.id.pd_top_linear_layout);
        if (mBackToTop != null) mBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.scrollTo(0, 0);
            }
        });

        // Tagged children of the top column slide in as they enter the screen.
        mScrollAnimTarget.add(mTopLinearLayout);
        if (mConnectivityWatcher == null) {
            mConnectivityWatcher = new ConnectivityWatcher(getContext().getApplicationContext(),
                    new ConnectivityWatcher.ChangeListener() {
                @Override
                public void onStateChanged(boolean connected) {
                    if (!connected) {
                        if (mProduct != null && !mProduct.isValid()) {
                            resetViews();
                            getProductAndRefreshView(RefreshType.ALL);
                        } else {
                            getProductAndRefreshView(RefreshType.RECONNECT);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a valid product; otherwise it rebinds from the held data without
     * loading.
     */
    public void refreshBadgeAndButtons() {
        if (mProduct != null && mProduct.isValid()) {
            if(mBlurredCoverContentView != null) {
                mBlurredCoverContentView.updateExtraMessage();
            }

            if(mBlurredProductButtonsView != null) {
                mBlurredProductButtonsView.bindProductState(buttonsEntry(), mLoadResult);
            }

            if (mOverviewView != null) {
                mOverviewView.update(mProductHolder, mStorageSpaceConsumed,
                      isEOBLaunch && !mProduct.isSample());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetViews();
        refreshView(true /* update badges only */, 5000);
        updateSecondPart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the load and closes the holder once the view leaves the window.
        release();
        super.onDetachedFromWindow();
    }

    private void resetViews()
    {
        // Removes the inflated pane itself as well as the column's children, and drops pending
        // collapse and second-part work. The product holder and the lower section objects are
        // kept; the second part detaches them and adds them to the new column.
        removeAllViews();
        mTopLinearLayout.removeAllViews();
        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoCollapseRunnable);
            mHandler.removeMessages(0 /*what*/);
        }

        if(mBlurredCoverContentView != null) {
            mBlurredCoverContentView.release();
            mBlurredCoverContentView = null;
        }

        if(mBlurredProductButtonsView != null) {
            mBlurredProductButtonsView.releaseResources();
            mBlurredProductButtonsView = null;
        }
        // Inflates a new pane and rebinds the fields to it.
        initViews();
    }

    /**
     * Cancels the load, clears the sections so the next bind builds new ones, and closes the
     * holder. mUpdating is cleared so that a new load can start at once.
     */
    public void release() {
        if (mProductRefreshTask != null) {
            mProductRefreshTask.cancel(true);
            mProductRefreshTask = null;
        }
        mUpdating = false;

        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoCollapseRunnable);
            mHandler.removeMessages(0 /*what*/);
        }

        if (mRelatedTitlesView != null) {
            mRelatedTitlesView.setVisibility(GONE);
            mRelatedTitlesView.release();
            mRelatedTitlesView = null;
        }
        if (mCustomerReviewsView != null) {
            mCustomerReviewsView.setVisibility(GONE);
            mCustomerReviewsView.release();
            mCustomerReviewsView = null;
        }
        if (mEditorialReviewsView != null) {
            mEditorialReviewsView.setVisibility(GONE);
            mEditorialReviewsView.release();
            mEditorialReviewsView = null;
        }
        if (mOverviewView != null) {
            mOverviewView.release();
            mOverviewView = null;
        }

        if(mBlurredCoverContentView != null) {
            mBlurredCoverContentView.release();
            mBlurredCoverContentView = null;
        }
        if(mWishlistView != null) {
            mWishlistView.release();
            mWishlistView = null;
        }
        if(mBlurredProductButtonsView != null) {
            mBlurredProductButtonsView.releaseResources();
            mBlurredProductButtonsView = null;
        }

        if (mVotingView != null) {
            mVotingView.setVisibility(GONE);
            mVotingView = null;
        }

        if (mProductHolder != null) {
            mProductHolder.close();
            mProductHolder = null;
        }
        mReleased = true;
        mIsViewBinded = false;
    }

    @Override
    public void requestRefresh() {
        // A badge-and-button reload. It does not queue the lower sections, and it is dropped while
        // a load runs.
        getProductAndRefreshView(RefreshType.BADGE_BUTTON);
    }

    @Override
    public void onPurchase(String ean, boolean wishlisted) {
        if (mOnActionListener instanceof OnActionListener) {
            ((OnActionListener) mOnActionListener).onPurchase(ean, mProduct, wishlisted);
        }
        // A wishlist purchase of the shown product hides the wishlist icon and clears the
        // analytics wishlist flag.
        if(mWishlistView != null && wishlisted && ean != null && ean.equals(mProduct.getEan())) {
             LocalyticsUtils.getInstance().pdpData.mOnWishlist = false;
             mWishlistView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetSample(String ean) {
        if (mOnActionListener instanceof OnActionListener) {
            ((OnActionListener) mOnActionListener).onGetSample(ean, mProduct.getTitle());
        }
    }

    @Override
    public void onRefreshProfileAssignments(String ean) {
        if (mOnActionListener instanceof OnActionListener) {
            ((OnActionListener) mOnActionListener).onRefreshProfileAssignments(ean);
        }
    }

    /** The loaded product for the button panel, with the subscription that stands in for it. */
    private ProductDataLoader.ProductDataEntry buttonsEntry() {
        // A new entry is made on each call from the current holder, which must be set.
        return new ProductDataLoader.ProductDataEntry(mProductHolder.product, mProductHolder.subscriptionProduct);
    }

    // The button panel's callbacks: the sample, the profile assignment, a finished purchase, a
    // refresh, and closing the page.
    @Override
    public void onTextChanged(String ean) {
        onGetSample(ean);
    }

    @Override
    public void onLinkClicked(String ean) {
        onRefreshProfileAssignments(ean);
    }

    @Override
    public void onItemSelected(String ean, boolean manual) {
        onPurchase(ean, true);
    }

    @Override
    public void onRefresh() {
        requestRefresh();
    }

    @Override
    public void onDismiss() {
        // Does nothing when the context is not an Activity.
        if (getContext() instanceof android.app.Activity) {
            ((android.app.Activity) getContext()).finish();
        }
    }

    @Override
    public void onBack() {
        if (getContext() instanceof android.app.Activity) {
            ((android.app.Activity) getContext()).onBackPressed();
        }
    }

    public void onPause() {
        if (mBlurredProductButtonsView != null) {
            mBlurredProductButtonsView.dismissPopups();
        }
    }

    /**
     * Set when a press starts over that control. Until the finger leaves the control or lifts, the
     * gesture goes to normal child dispatch and not to cover dragging.
     */
    private boolean mTouchOnButton = false;
    private boolean mTouchOnOverviewButton = false;
    private boolean mTouchWishlistButton = false;
    /**
     * Movement in pixels below which a step counts as jitter.
     */
    private float mTouchVariation = 2.0f;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the cover cannot expand, touches are dispatched normally.
        if(mBlurredCoverContentView != null && mBlurredCoverContentView.getExpandable() == false) {
            return super.dispatchTouchEvent(ev);
        }

        if(mBlurredProductButtonsView != null && mBlurredCoverContentView.getExpandState()) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN && mBlurredProductButtonsView.hitTestButtons((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchOnButton = true;
                return super.dispatchTouchEvent(ev);
            } else if(ev.getAction() == MotionEvent.ACTION_MOVE && mTouchOnButton &&
                    !mBlurredProductButtonsView.hitTestButtons((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchOnButton = false;
            } else if(ev.getAction() == MotionEvent.ACTION_UP && mTouchOnButton) {
                mTouchOnButton = false;
                return super.dispatchTouchEvent(ev);
            } else if(mTouchOnButton) {
                return true;
            }
        }

        if(mWishlistView != null && mBlurredCoverContentView.getExpandState()) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN && mWishlistView.touchOnButton((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchWishlistButton = true;
                return super.dispatchTouchEvent(ev);
            } else if(ev.getAction() == MotionEvent.ACTION_MOVE && mTouchWishlistButton &&
                    !mWishlistView.touchOnButton((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchWishlistButton = false;
            } else if(ev.getAction() == MotionEvent.ACTION_UP && mTouchWishlistButton) {
                mTouchWishlistButton = false;
                return super.dispatchTouchEvent(ev);
            } else if(mTouchWishlistButton) {
                return true;
            }
        }

        if(mOverviewView != null && mBlurredCoverContentView.getExpandState()) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN && mOverviewView.touchOnButton((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchOnOverviewButton = true;
                return super.dispatchTouchEvent(ev);
            } else if(ev.getAction() == MotionEvent.ACTION_MOVE && mTouchOnOverviewButton &&
                    !mOverviewView.touchOnButton((int)ev.getRawX(), (int)ev.getRawY())) {
                mTouchOnOverviewButton = false;
            } else if(ev.getAction() == MotionEvent.ACTION_UP && mTouchOnOverviewButton) {
                mTouchOnOverviewButton = false;
                return super.dispatchTouchEvent(ev);
            } else if(mTouchOnOverviewButton) {
                return true;
            }
        }

        // Until the cover is ready, touches are dispatched normally.
        if(mBlurredCoverContentView == null || !mBlurredCoverContentView.isCoverReady()) {
            return super.dispatchTouchEvent(ev);
        }

        // Drags drive the cover only at the top of the scroll or while it is expanded.
        if(mTouchScrolledTop || mBlurredCoverContentView.getExpandState()) {
            if(ev.getAction() == MotionEvent.ACTION_MOVE) {
                if(mStartY == 0f) {
                    mStartY = mPrivRecordY = mPrivY = mCurrentY = ev.getY();
                }

                mPrivRecordY = mCurrentY;
                mCurrentY = ev.getY();

                // The previous position advances only on steps larger than 2 px, so jitter before
                // lifting does not change the chosen direction.
                if(Math.abs(mPrivRecordY - mCurrentY) > mTouchVariation) {
                    mPrivY = mPrivRecordY;
                }

                // The total drag from the start decides how far the cover expands.
                float diffY = mCurrentY - mStartY;
                int overDiffY = mBlurredCoverContentView.getOverDiff(diffY);

                // When the cover reports drag beyond its range, the start point moves so that the
                // excess is not counted again, and the scroll stays at the top.
                if(overDiffY > mTouchVariation) {
                    if(mBlurredCoverContentView.getExpandState()) {
                        mStartY = mCurrentY - mTouchVariation;
                    } else {
                        mStartY = mStartY + overDiffY - mTouchVariation;
                    }
                    mScrollView.scrollTo(0, 0);
                } else if(overDiffY + mTouchVariation < 0){//here we set touch variation to avoid scrollview missed over scroll position
                    mScrollView.scrollTo(0, Math.abs(overDiffY));
                }
                mBlurredCoverContentView.expand(diffY);

                // Consumed, so the scroll view does not also scroll for this move.
                return true;
            } else if(ev.getAction() == MotionEvent.ACTION_UP) {

                boolean doExpand = false;

                // Direction comes from the last large step, then from the total drag, and with
                // neither the cover keeps its state. Example: start 300, previous 420, current 430
                // gives a 10 px step downward, so the cover expands.
                if (Math.abs(mPrivY - mCurrentY) > mTouchVariation) { //if move finger
                    doExpand = (mCurrentY - mPrivY > 0);
                } else if(Math.abs(mStartY - mCurrentY) > mTouchVariation) {
                    doExpand = (mCurrentY - mStartY > 0);
                } else {
                    doExpand = mBlurredCoverContentView.getExpandState();
                }

                // When scrolled past the cover's bottom, the cover collapses instead of expanding.
                if(doExpand && mScrollView.getScrollY() > mBlurredCoverContentView.getBottom()) {
                    doExpand = false;
                }

                mBlurredCoverContentView.autoExpandOrCollapse(doExpand);
                // Clears the drag so that the next move seeds new values.
                mCurrentY = mPrivY = mStartY = 0f;
                mTouchScrolledTop = false;

                if(doExpand) {
                    mScrollView.smoothScrollTo(0, 0);
                }

                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnProductLoadedListener(ProductLoadedListener listener) {
        // One listener at a time; a new one replaces the old.
        mOnProductLoadedListener = listener;
    }

    public void setOnActionListener(ProductViewActionListener listener) {
        mOnActionListener = listener;
    }

    public void showProfileAssignPopup(View anchor) {
        // Does nothing until the button panel has been bound.
        if (mBlurredProductButtonsView != null)
            mBlurredProductButtonsView.showProfileAssignment(anchor, mLoadResult, mProduct);
    }

    public ProfileAssignmentPopup getProfileAssignmentPopup() {
        if (mBlurredProductButtonsView != null) {
            return mBlurredProductButtonsView.getProfileAssignmentPopup();
        } else {
            return null;
        }
    }

    /**
     * ALL releases everything and rebuilds the page. BADGE_BUTTON rebinds badges and buttons only.
     * RECONNECT rebinds like a badge refresh but also queues the lower sections when
     * mShowAllContentAsap is set.
     */
    enum RefreshType {
        ALL,
        BADGE_BUTTON,
        RECONNECT,
    }

    private class GetProductAndRefreshViewTask extends AbstractGetProductTask {
        private final RefreshType refreshType;
        /**
         * onPostExecute passes the time since creation to refreshView, which uses it to decide
         * when the content shows.
         */
        private final long createdTime;

        private GetProductAndRefreshViewTask(Context context, BnCloudRequestSvcManager bnCloudRequestSvcManager, String ean, AbstractGetProductTask.ProductHolder holder, RefreshType refreshType) {
            super(context, bnCloudRequestSvcManager, ean, holder);
            Log.d(TAG, "GetProductAndRefreshViewTask " + this + ", ean=" + mEan+ ", " + refreshType);

            this.refreshType = refreshType;
            createdTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(AbstractGetProductTask.ProductHolder holder) {
            Log.d(TAG, "GetProductAndRefreshViewTask " + this + ", onPostExecute+ ean=" + mEan);
            try {
                // A result that arrives after release or cancel is closed instead of stored, so
                // the holder never outlives the view.
                if (!mReleased && !isCancelled()) {
                    mStorageSpaceConsumed = getStorageSpaceConsumed();
                    mProductHolder = holder;
                    mProduct = holder.product;
                    // Locker-only mode is turned on for locker products and for child profiles
                    // without the "shop" permission.
                    if (isLockerProduct() || (mProfileData != null && mProfileData.currentProfile.isChild()
                                && !mProfileData.getCurrentProfilePermissions().isSet("shop"))) {
                        mLockerOnlyMode = true;
                    }
                    // Only ALL binds in full; the other types take the badge-only path when a
                    // cover exists.
                    refreshView(refreshType != RefreshType.ALL, System.currentTimeMillis() - createdTime);
                    if (mShowAllContentAsap && refreshType != RefreshType.BADGE_BUTTON) {
                        updateSecondPart();
                    }
                } else if (holder != null){
                    holder.close();
                }
            } catch (Exception e) {
                // A failing bind is only logged, and the lines below still run.
                Log.d(TAG, "Exception while refreshing view "+e);
            }

            Log.d(TAG, "GetProductAndRefreshViewTask " + this + ", onPostExecute- ean=" + mEan);
            // mUpdating is cleared here and in release(). The catch above ensures a failing
            // refresh still clears it, so later refresh requests are not ignored.
            mUpdating = false;
        }
    }

    private void scrollToY(NestedScrollView parent, int targetY, int extraY) {
        // The check uses the screen height as the visible span. Example: scrollY 1000, screen
        // 1920, targetY 2800 and extraY 200 give a bottom of 3000, which is past 2920, so the view
        // scrolls to 2900.
        int scrollY = parent.getScrollY();
        int bottomY = targetY + extraY;
        if (bottomY < scrollY || bottomY > (scrollY + mScreenHeight)) {
            parent.scrollTo(0, targetY + extraY / 2);
        }
    }

    public void unregisterReceiver() {
        // The field is cleared, so a second call does nothing.
        if (mConnectivityWatcher != null) {
            mConnectivityWatcher.unregister();
            mConnectivityWatcher = null;
        }
    }
}
