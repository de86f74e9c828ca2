/*
 * Shows the most recently read library item as one large cover next to a grid of other recent
 * items, filled by a background library query. Construction first checks a feature flag and, when
 * it is absent, hides the view and skips all later work. Otherwise initLayout works out item
 * widths from the screen width and resource weights, inflates the layout and starts a QueryTask.
 * The task builds ProductView2 views off the UI thread, then onPostExecute binds them, wires
 * clicks and decides what is visible. The isUpdating flag stops initLayout from starting another
 * query until onPostExecute has run, while refresh starts one without checking it.
 */
package com.lorvoro.lib.YNT;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;

public class YntRecentView extends FrameLayout {
    private final String TAG = YntRecentView.class.getSimpleName();
    private Context mContext;
    private YntGridView mGridView = null;
    private FrameLayout mLastReadRoot = null;
    private TextView mLastReadHint = null;
    private TextView mRecentTitle = null;
    private TextView mOpenLibText = null;
    private View mOpenLibArea = null;
    private View mUpgradeMsg, mMainView;
    /**
     * Default column and item counts; initLayout replaces both from integer resources before any
     * query runs.
     */
    private int mGridNum = 2;
    private int mRecentItemCount = 4;
    /**
     * Shrinks both computed item widths to 85% of their share of the screen.
     */
    private float ITEM_SCALE_RATIO = 0.85f;
    private int mRecentItemWidth, mLastReadItemWidth;
    /**
     * Read from an optional bool resource in initLayout and stays false when that resource is
     * missing.
     */
    private boolean mUseLargeCoverForSingleItem = false;
    private volatile boolean isUpdating = false; // protect this from an update storm
    private LibraryDao mLibraryDao;
    /**
     * Set once in initialSetup; while true, initLayout and refresh do nothing and the view stays
     * GONE.
     */
    private boolean mHideSelf = false;

    public YntRecentView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialSetup();
        initLayout(mContext);
    }

    public YntRecentView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mContext = context;
        initialSetup();
        initLayout(mContext);
    }

    /**
     * Must run before initLayout so that mHideSelf is already decided when initLayout checks it.
     */
    private void initialSetup() {
        mHideSelf = !NookApplication.hasFeature(2097152);
        if (mHideSelf) {
            D.logcat(TAG, "hide self:" + mHideSelf);
            setVisibility(GONE); //hide view and all its' children
        }
    }

    public void initLayout(Context context) {
        if (!isUpdating && !mHideSelf) {
            isUpdating = true; // don't let an update storm happen

            // hide self until you get your query results
            // the last thing you need is a horizontal line with no content
            setVisibility(GONE);

            mGridNum = getResources().getInteger(R.integer.ynt_recent_grid_column);
            mRecentItemCount = getResources().getInteger(R.integer.ynt_recent_item_count);
            int lastReadWeight = getResources().getInteger(R.integer.ynt_recent_lastread_weight);
            int currentWeight = getResources().getInteger(R.integer.ynt_recent_new_weight);
            WindowManager windowManager = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            int screeWidth = windowManager.getDefaultDisplay().getWidth();
            // The screen is split by the two weights, and grid cells also share their part among
            // the columns. With a width of 1200, weights 2 and 3 and 2 columns, the last-read
            // width is 1200/5*2*0.85 = 408 and each grid width is 1200/5*3/2*0.85 = 306.
            mLastReadItemWidth = (int) (((float) screeWidth / (lastReadWeight + currentWeight)) * lastReadWeight * ITEM_SCALE_RATIO) ;
            mRecentItemWidth = (int) (((float) screeWidth / (lastReadWeight + currentWeight)) * currentWeight / mGridNum * ITEM_SCALE_RATIO);

            // Adds the layout's children to this view, so the findViewById calls below only work
            // after this line.
            inflate(context, R.layout.ynt_current_read, this);
            mLastReadHint = (TextView) findViewById(R.id.last_read_hint);
            mRecentTitle = (TextView) findViewById(R.id.ynt_recent_title);
            mOpenLibText = (TextView) findViewById(R.id.open_lib_text);
            mOpenLibArea = findViewById(R.id.open_lib_area);
            mMainView = findViewById(R.id.ynt_main_view);
            mUpgradeMsg = findViewById(R.id.ynt_upgrade_message);
            mLastReadRoot = (FrameLayout) findViewById(R.id.last_read_root);
            mGridView = (YntGridView) findViewById(R.id.recent_grid);
            mGridView.setNumColumns(mGridNum);
            // A missing resource leaves single grid items at the normal grid width.
            try {
                mUseLargeCoverForSingleItem = context.getResources()
                        .getBoolean(R.bool.ynt_single_recent_item_use_large_cover);
            } catch (Resources.NotFoundException e) {
            }
            new QueryTask().execute();
        } else {
            D.logcat(TAG, "isUpdating or hide self, ignore");
        }
    }

    public void refresh() {
        if (!mHideSelf) {
            new QueryTask().execute();
        }
    }

    /**
     * Builds the badge settings from the product and a view with a fixed width whose height
     * follows the cover. The same helper makes both last-read and grid items, so only the width
     * differs.
     */
    private ProductView2 createYntItemView(Product product, int itemWidth) {
        final BadgeInfo badgeInfo = new BadgeInfo.Builder()
                .showLendingInfo()
                .showStandardBadgeInfo()
                .showPurchaseDownloadInstallButton(true)
                .showDownloadProgress()
                .showTitleAuthorIfImageIsUnavailable() // Show Title Below Cover
                .create(product);
        final ProductView2 pv = new ProductView2(mContext, null,
                ProductView2.ProductMix.MIXED,
                11,
                ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT,
                itemWidth);
        pv.bind(badgeInfo);
        return pv;
    }

    /**
     * Builds a placeholder cell the size of a grid item, 1.5 times as tall as it is wide, with the
     * frame drawable at 90% width anchored bottom-centre. For a width of 306 the cell is 306x459
     * and the inner frame is 275x412.
     */
    private View createEmptyFrame() {
        FrameLayout rootView = new FrameLayout(mContext);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mRecentItemWidth, (int) (mRecentItemWidth * 1.5f));
        rootView.setLayoutParams(lp);
        View v = new View(mContext);
        v.setBackgroundResource(R.drawable.ynt_empty_frame);
        int width = (int) (mRecentItemWidth * 0.9);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, (int) (width * 1.5f));
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        rootView.addView(v, flp);
        return rootView;
    }

    /**
     * A null product is ignored, and every other click is reported to analytics first. Videos in
     * the locker are never launched from here: unsupported UV videos show a toast, and all others
     * open their details. Any other product opens if it is openable and not downloading, else
     * starts a download if it can be downloaded, else shows its details.
     */
    private void onClickProduct(Product product) {
        if (product != null) {
            LocalyticsUtils.reportYourNookToday(true, LocalyticsUtils.ModuleType.ACTIVE_SHELF);
            if (product.isVideo() && product.isInLocker()) {
                // Do not launch the video in YNT
                if (product.getIsUV()) {
                    if (product.isUVSupported()) {
                        // show video details
                        onShowDetails(product, false);
                    } else {
                        Toast.makeText(mContext, R.string.uv_video_unsupported, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // show video details
                    onShowDetails(product, false);
                }
            } else {
                if (!product.isDownloading() && product.isUserOpenable(mContext)) {
                    LaunchUtils.launchProductFromItem(mContext, product);
                }else if (product.isUserDownloadable(mContext)) {
                    Products.triggerDownload(mContext.getApplicationContext(), product.getEan(), product);
                }else {
                    onShowDetails(product, false);
                }
            }
        }
    }

    /**
     * Deferred samples open details by EAN alone with no library URI. Locker items that are not
     * bundled pass their library id and EAN, using the product EAN when forIssue is set. Any other
     * product opens nothing; every caller here passes false.
     */
    private void onShowDetails(Product product, boolean forIssue) {
        String ean = null;
        if (product.isDeferredSample()) {
            onShowDetails(null, product.getEan());
        } else if (product.isInLocker() && !product.isBundled()) {
            if (product.isInLocker()) {
                ean = forIssue ? product.getProductEan() : product.getEan();
            }

            onShowDetails(product.getId(), ean);
        }
    }

    /**
     * A null library id gives a null URI, so the details screen gets only the EAN.
     */
    private void onShowDetails(String libraryId, String ean) {
        Uri libraryItemUri = libraryId != null ? Uri.parse(libraryId) : null;
        LaunchUtils.showProductDetails(mContext, ean, libraryItemUri);
    }

    /**
     * The background thread fills these fields and onPostExecute reads them on the UI thread. Each
     * refresh creates a new task, so every run starts with empty lists.
     */
    class QueryTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<View> mRecentProducts = new ArrayList<View>();
        ProductView2 mCurrentReadProduct;


        @Override
        protected Boolean doInBackground(Void... params) {
            // Created on the first run and kept, so later tasks reuse the same DAO.
            if (mLibraryDao == null) {
                // non singleton
                mLibraryDao = new LibraryDao(mContext, true);
            }

            int itemCount = 0;
            // The query is sorted by most recent, so the first qualifying row is taken as the
            // last-read item.
            Cursor cursor = mLibraryDao.query(LibraryDao.DaoMediaType.ALL,
                    LibraryDao.DaoSortType.MOST_RECENT,
                    LibraryDao.DaoQueryType.WITHOUT_STACKS,
                    LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY,
                    LibraryDao.DaoExtraFilter.OPENED_SIDELOADED
            );

            if (cursor != null) {
                D.logcat(TAG, "cursor count:" + cursor.getCount());
                Product product;
                try {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        product = Products.newCachedLockerProductFromCursorAtPosition(cursor, i);

                        if (product != null) {
                            // Only the first product that has a last-accessed time and one of the
                            // listed types becomes the last-read item. The continue keeps it out
                            // of the grid, and the null check stops later rows from replacing it.
                            if (mCurrentReadProduct == null &&
                                    product.getDateLastAccessed() > 0) {

                                // create last read view for the product types that support it;
                                // that product is not added to the recent list
                                switch (product.getProductType()) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 7:
                                    case 1500:
                                        mCurrentReadProduct = createYntItemView(
                                                product, mLastReadItemWidth);
                                        continue;
                                    default:
                                        break;
                                }
                            }

                            // create recent view
                            if (itemCount < mRecentItemCount) {
                                ProductView2 pv = createYntItemView(
                                        product, mRecentItemWidth);
                                mRecentProducts.add(pv);
                                itemCount++;
                            } else if (mCurrentReadProduct != null) {
                                // The scan stops only when the grid is full and a last-read item
                                // exists. With a count of 4 and four rows already taken, later
                                // rows are read only in search of a last-read item.
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the scan, and whatever views were built before it are
                    // still shown.
                    D.logcat(TAG, "Got exception:" + ex.getMessage());
                } finally {
                    // Closes the cursor on both normal exit and exception, since the views keep
                    // their own Product objects.
                    cursor.close();
                }
            }

            // A lone grid item is rebuilt at the last-read width so it appears as one large cover;
            // onPostExecute sets the grid to one column to match.
            if (mRecentProducts.size() == 1 && mUseLargeCoverForSingleItem) {
                // use mLastReadItemWidth instead
                ProductView2 pv = (ProductView2) mRecentProducts.get(0);
                Product product = pv.getBadgeInfo().getProduct();
                ProductView2 newPv = createYntItemView(product, mLastReadItemWidth);
                mRecentProducts.clear();
                mRecentProducts.add(newPv);
            }
            // Always true, so the null check in onPostExecute always passes.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            if (succeeded != null) {
                boolean hasRecentItems = mRecentProducts.size() > 0;
                boolean showEmptySlot = false;
                boolean alignRecentTitle = false;
                D.logcat(TAG, "recent count:" + mRecentProducts.size());
                if (hasRecentItems) {
                    try {
                        // Both flags stay false when the resources are missing; if the first
                        // lookup throws, the second is skipped.
                        showEmptySlot = mContext.getResources()
                                .getBoolean(R.bool.ynt_show_empty_slot);
                        alignRecentTitle = mContext.getResources()
                                .getBoolean(R.bool.ynt_align_title_with_first_item);
                    } catch (Resources.NotFoundException e) {
                    }

                    if (alignRecentTitle) {
                        View v = mRecentProducts.get(0);
                        if (v instanceof ProductView2) {
                            ProductView2 pv = (ProductView2) v;
                            // The title and the library link are indented by twice the first
                            // cover's margin so they line up with that cover.
                            int margin = pv.getBoundingBoxView().getCoverMargin() * 2;
                            mRecentTitle.setPadding(margin, 0, 0, 0);
                            mOpenLibText.setPadding(margin, 0, 0, 0);
                        }
                    }
                } else {
                    // With no recent items the grid is still filled with empty frames, so an
                    // adapter is always attached.
                    showEmptySlot = true;
                }

                // Resets the column count on every run, because an earlier single-large-item run
                // may have left it at one.
                mGridView.setNumColumns(mGridNum);
                if (mUseLargeCoverForSingleItem && mRecentProducts.size() == 1) {
                    // only 1 large item
                    mGridView.setNumColumns(1);
                } else if (showEmptySlot) {
                    // Pads the list up to the item count, for example 1 product with a count of 4
                    // adds 3 empty frames; a full list gets none.
                    for (int i = mRecentProducts.size(); i < mRecentItemCount; i++) {
                        View v = createEmptyFrame();
                        mRecentProducts.add(v);
                    }
                }

                // only attach an adapter if we have something to show
                if (hasRecentItems || showEmptySlot) {
                    // Each position already has its own built view, so getView returns it as is
                    // and ignores convertView. The layout id of 0 is never used, because getView
                    // is overridden.
                    ArrayAdapter<View> gridAdapter =
                            new ArrayAdapter<View>(mContext, 0, mRecentProducts) {
                                @Override
                                public View getView(int position, View convertView,
                                                    ViewGroup parent) {
                                    return getItem(position);
                                }
                            };
                    mGridView.setAdapter(gridAdapter);
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // Empty frames are plain FrameLayouts, so taps on them do nothing.
                            if (view instanceof ProductView2) {
                                ProductView2 pv2 = (ProductView2) view;
                                Product product = pv2.getBadgeInfo().getProduct();
                                onClickProduct(product);
                            }
                        }
                    });
                }

                // With recent items, the link reads "see more" and opens the library; with none,
                // it points to the shop.
                if (hasRecentItems) {
                    mOpenLibText.setText(R.string.ynt_see_more);
                    mOpenLibArea.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                LocalyticsUtils.reportYourNookToday(true, LocalyticsUtils.ModuleType
                                        .ACTIVE_SHELF);
                                CommonLaunchUtils.openLibraryDefault(mContext);
                            } catch (Exception e) {
                                D.logcat(TAG, "Failed to launch Library", e);
                            }
                        }
                    });
                } else {
                    // bring to shop
                    mOpenLibText.setText(R.string.ynt_shop_more);
                    mOpenLibArea.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                CommonLaunchUtils.openShop(mContext, null);
                            } catch (Exception e) {
                                D.logcat(TAG, "Failed to launch Shop", e);
                            }
                        }
                    });
                }

                // A found last-read item is placed at the bottom of its frame and the hint is
                // hidden. With no such item, the frame is emptied and centred and the hint is
                // shown.
                if (mCurrentReadProduct != null) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.BOTTOM;
                    mCurrentReadProduct.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickProduct(mCurrentReadProduct.getBadgeInfo().getProduct());
                        }
                    });
                    mLastReadRoot.removeAllViews();
                    mLastReadRoot.addView(mCurrentReadProduct, lp);
                    mLastReadHint.setVisibility(GONE);
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                        mLastReadRoot.getLayoutParams();
                    lp.gravity = Gravity.CENTER;
                    mLastReadRoot.setLayoutParams(lp);
                    mLastReadRoot.removeAllViews();
                    mLastReadHint.setVisibility(VISIBLE);
                }

                // only show self if we have something to show, or if it's an upgrade case.
                if (hasRecentItems || mCurrentReadProduct != null) {
                    setVisibility(VISIBLE);
                    mMainView.setVisibility(View.VISIBLE);
                    mUpgradeMsg.setVisibility(View.GONE);
                } else {
                    // With nothing to show, the view appears only with the upgrade message, and
                    // only while an upgraded user's first sync is still unfinished; otherwise it
                    // stays hidden.
                    if (SystemUtils.isUserUpgradeTo40(mContext) &&
                            !SystemUtils.isInitialSyncCompleted(mContext)) {
                        D.logcat(TAG, "Upgrade case, initial sync is not done");
                        setVisibility(VISIBLE);
                        mUpgradeMsg.setVisibility(VISIBLE);
                        mMainView.setVisibility(GONE);
                    } else {
                        setVisibility(GONE);
                    }
                }
                isUpdating = false; // let the next update storm in
            }
        }
    }
}
