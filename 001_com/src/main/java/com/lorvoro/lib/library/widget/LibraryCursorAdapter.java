/*
 * Adapts a library cursor into RecyclerView rows for a product grid or list, with an optional
 * header row first and an optional footer row last. Product rows are bound from the cursor through
 * BadgeInfo; while the list is scrolling or fast-flipping, the expensive bind is deferred to a
 * BadgeBinderTask that rebinds the view later with throttling. The scroll state, set by
 * onScrollStateChanged and onFastFlipStateChanged, decides between immediate and deferred binding.
 * Pagination support splits cursor rows into pages of mPageItemCount starting indices and pads the
 * last page through the footer height. setPaginationInfo, enableHeader and enableFooter should run
 * before the cursor is bound, since layout sizes and counts are derived from them.
 */
package com.lorvoro.lib.library.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdFastFlipModeInterface;
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
import com.lorvoro.lib.library.v4.OnProductItemClickListener;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Cursor-backed adapter for the main views. This class takes shared code for the main view adapters
 * and encapsulates it so that a similar implementation can be used for the different views.
 * This class also provides a common place for common logic for different views.
 */
public class LibraryCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        EpdPagePositionInterface, EpdFastFlipModeInterface {
    private final String TAG = LibraryCursorAdapter.class.getSimpleName();
    /**
     * Sleep applied on the background thread before a deferred bind while the list is settling: 25
     * ms in appliance mode, otherwise 2 * 90 = 180 ms.
     */
    protected final int mAsyncBinderBackgroundDelay;
    /**
     * Minimum spacing between consecutive foreground rebinds while not idle; 16 ms in both modes.
     */
    protected final int mAsyncBinderForegroundDelay;
    /**
     * Read on the main thread and from BadgeBinderTask's background thread; any state other than
     * SCROLL_STATE_IDLE routes binds through the deferred path in bindBadge.
     */
    protected int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private Context mContext;
    private Cursor mCursor;
    private LibraryConstants.MediaType mMediaType;
    private ViewType mViewType;
    private SortType mSortType;
    ProductView2.ProductMix mPv2HintMixType;
    /**
     * Uptime at which the most recently scheduled foreground rebind will run, shared by all tasks
     * so that their rebinds are spaced by mAsyncBinderForegroundDelay.
     */
    private long mLastBindTime = 0;
    /**
     * Hint fields left at null or -1 fall back to the media type, view type and sort type values
     * in getProductView.
     */
    int mPv2HintLayoutType = -1;
    ProductView2.CoverSizeMode mPv2HintSize;
    int mPv2HintCustomSize = -1;
    int mPv2HintCustomMargin = -1;
    private boolean mShowDownloadInstallButton = true;
    /**
     * When positive (set through setPaginationInfo), each product view is wrapped in a FrameLayout
     * of this fixed height and mSingleItemWidth.
     */
    private int mSingleItemHeight = -1;
    private int mSingleItemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private View.OnTouchListener mProductItemClickListener;
    private boolean mIsEditMode = false;
    private Set<String> mSelectedSet;
    private boolean mHeaderEnabled = false;
    private boolean mFooterEnabled = false;
    private String mHeaderTitle = null;
    private String mFooterTitle = null;
    private View.OnClickListener mFooterListener = null;
    private boolean mArchivedBadgeEnabled = false;
    private boolean mUnsupportedBadgeEnabled = false;
    /**
     * Cursor positions at which each page starts, e.g. [0, 4, 8] for 10 rows and 4 items per page;
     * null when pagination is off.
     */
    private ArrayList<Integer> mPaginationList;
    private int mPageItemCount;
    private boolean mPaginationEnabled = false;
    /**
     * Rows of padding needed to fill out the last partial page, computed by getEmptyRowCount.
     */
    private int mEmptyRowCount;
    private int mColumnsCount;
    private ExecutorService mBindExecutorService = NookApplication.getUiExecutor();

    /**
     * Only stores the arguments; header, footer, pagination and hints are configured afterwards
     * through their setters.
     */
    public LibraryCursorAdapter(Context context, Cursor cursor,
                                LibraryConstants.MediaType mediaType, SortType sortType, ViewType viewType,
                                boolean showDownloadInstallButton, boolean isEditMode,
                                View.OnTouchListener click_listener) {
        mContext = context;
        mCursor = cursor;
        mMediaType = mediaType;
        mSortType = sortType;
        mViewType = viewType;
        mShowDownloadInstallButton = showDownloadInstallButton;
        mIsEditMode = isEditMode;
        mProductItemClickListener = click_listener;
        mAsyncBinderBackgroundDelay = EpdUtils.isApplianceMode() ? 25 : 2 * 90; // msec; delay
        // needed for
        // scroll to
        // smooth-out
        mAsyncBinderForegroundDelay = EpdUtils.isApplianceMode() ? 1 * 16 : 1 * 16; // msec;
        // delay
        // needed
        // for
        // scroll
        // to
        // smooth-out
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 is the header and 3 the footer, matching getItemViewType; everything else is
        // a product row.
        if (viewType == 2) { //header
            View view = LayoutInflater.from(mContext).inflate(R.layout.library_titles_header_item, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 3) { //footer
            View view = LayoutInflater.from(mContext).inflate(R.layout.library_titles_footer_item, parent, false);
            return new FooterViewHolder(view);
        } else {
            ProductView2 pv = getProductView(mContext, parent);
            pv.enableContentDescription(true);
            ViewContainer vc = new ViewContainer();
            // The ViewContainer tag is required later: getBadgeBinderTask casts this tag to find
            // the view's pending badge task.
            pv.setTag(vc);

            View itemView = pv;
            if (mSingleItemHeight > 0) { // altered item need to add frame layout
                // for the consistence
                FrameLayout frameLayout = new FrameLayout(mContext);
                itemView = frameLayout;
                frameLayout.
                        setLayoutParams(new ViewGroup.LayoutParams(mSingleItemWidth, mSingleItemHeight));
                frameLayout.addView(pv, new FrameLayout.LayoutParams(mSingleItemWidth,
                        mSingleItemHeight,
                        Gravity.CENTER_HORIZONTAL));
            }
            // The holder keeps the inner ProductView2 separately because itemView may be the
            // wrapping FrameLayout.
            ProductViewHolder productViewHolder = new ProductViewHolder(itemView, pv);

            // click listener handling
            if (mProductItemClickListener != null) {
                pv.setClickable(true);
                pv.setOnTouchListener(mProductItemClickListener);
                // Enter on key down is turned into the same tap handling as a touch; returning
                // false lets the key event continue to other handlers.
                pv.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            performClickOnView(v);
                        }
                    }
                    return false;
                });
            }
            if (mIsEditMode) {
                pv.enableCheckbox(true);
            } else {
                pv.enableCheckbox(false);
            }
            return productViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeaderViewHolder((HeaderViewHolder) holder);
        } else if (holder instanceof FooterViewHolder) {
            bindFooterViewHolder((FooterViewHolder) holder);
        } else if (holder instanceof ProductViewHolder) {
            // Product rows are bound at the cursor position, which is one less than the adapter
            // position when a header is shown.
            bindProductViewHolder((ProductViewHolder) holder, convertItemPositionToCursorPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;

            // Header and footer rows take the full span count so they occupy a whole grid row,
            // while product rows take one cell.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == 2
                            || getItemViewType(position) == 3
                            ? gridManager.getSpanCount()
                            : 1;
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            // Puts back the default one-cell lookup so the grid manager no longer refers to this
            // adapter after detaching.
            gridManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Staggered grids have no span lookup, so full width for header and footer is set on each
        // item's layout params when it attaches.
        if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) layoutParams;

            if (holder.getItemViewType() == 2
                    || holder.getItemViewType() == 3) {
                params.setFullSpan(true);
            } else {
                params.setFullSpan(false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderEnabled && position == 0) {
            return 2;
        } else if (convertItemPositionToCursorPosition(position) < mCursor.getCount()) {
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemCount() {
        // Zero when the cursor is missing or closed, even if header or footer are enabled.
        // Otherwise, for example, 10 rows plus header plus footer gives 12.
        int count = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            count = mCursor.getCount();
            if (mHeaderEnabled) {
                count += 1;
            }
            // A footer row also appears, without enableFooter, when pagination leaves empty rows
            // on the last page, so the footer pads that page.
            if (mFooterEnabled || ((mPaginationList != null && mPaginationList.size() > 0) && (mEmptyRowCount > 0))) {
                count += 1;
            }
        }
        return count;
    }


    /**
     * @return count of all items
     */
    public int getRealItemCount() {
        // Unlike getItemCount, header and footer are never counted here.
        int count = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            // With library stacks enabled, a LibraryItemCursor reports its total count rather than
            // its row count.
            if (mCursor instanceof LibraryItemCursor
                    && SystemUtils.isLibraryStackEnabled(mContext.getApplicationContext())) {
                count = ((LibraryItemCursor) mCursor).getTotalCount();
            } else {
                count = mCursor.getCount();
            }
        }
        return count;
    }

    public Cursor getCursor() {
        return mCursor;

    }

    /**
     * The old cursor is closed unless it is the same object being set again; setting the same
     * cursor does nothing, so no refresh is triggered.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursor != null && mCursor != cursor && !mCursor.isClosed()) {
            mCursor.close();
        }

        if (mCursor != cursor) {
            mCursor = cursor;
            // Page starts depend on the row count, so they are rebuilt before listeners are
            // notified.
            if (mPaginationEnabled) {
                setupPaginationArray();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Should be called when adapter is not going to be used any more.
     */
    public void release() {
        // Passing null closes the current cursor, after which getItemCount reports 0.
        changeCursor(null);
        mProductItemClickListener = null;
    }

    /**
     * Item height and width are stored even when pagination is disabled, and they also control the
     * FrameLayout wrapping in onCreateViewHolder for views created afterwards.
     */
    public void setPaginationInfo(boolean enabled, int pageItemsCount, int columnsCount, int itemHeight, int itemWidth) {
        mPageItemCount = pageItemsCount;
        mColumnsCount = columnsCount;
        mSingleItemHeight = itemHeight;
        mSingleItemWidth = itemWidth;
        mPaginationEnabled = enabled;
        if (enabled) {
            setupPaginationArray();
        } else {
            clearPaginationArray();
        }
    }

    /**
     * Expects mPageItemCount and mColumnsCount to be positive, as the loop step and the division
     * in getEmptyRowCount use them.
     */
    private void setupPaginationArray() {
        if (mCursor == null || mCursor.isClosed()) {
            clearPaginationArray();
            mEmptyRowCount = 0;
        } else {
            if (mPaginationList != null) {
                mPaginationList.clear();
            } else {
                mPaginationList = new ArrayList<Integer>();
            }
            // Records the first cursor position of each page, e.g. 10 rows with 4 per page gives
            // [0, 4, 8].
            for (int i = 0; i < mCursor.getCount(); i += mPageItemCount) {
                mPaginationList.add(i);
            }

            mEmptyRowCount = getEmptyRowCount();
            // When the last page is exactly full and a footer is enabled, the footer gets a page
            // of its own, starting at the row count (e.g. 8 rows, 4 per page gives [0, 4, 8]).
            if (mFooterEnabled && mEmptyRowCount == 0) {
                mPaginationList.add(mCursor.getCount());
            }
        }
    }

    private void clearPaginationArray() {
        if (mPaginationList != null) {
            mPaginationList.clear();
            mPaginationList = null;
        }
    }

    @Override
    public void onFastFlipStateChanged(boolean inFastFlip) {
        // Fast flip is treated like a settling scroll, so binds during it take the deferred path
        // in bindBadge.
        mScrollState = inFastFlip == true ? RecyclerView.SCROLL_STATE_SETTLING :
                RecyclerView.SCROLL_STATE_IDLE;
    }

    @Override
    public int getPaginationTotalPage() {
        // Never less than 1, so an empty or unpaginated list still reports one page.
        return mPaginationList != null ? Math.max(mPaginationList.size(), 1) : 1;
    }

    @Override
    public int getPaginationPosition(int i) {
        // Returns a 1-based page number when i is a page start, e.g. 4 in [0, 4, 8] gives 2; a
        // position that is not a page start gives 0 because indexOf returns -1.
        return mPaginationList != null ? mPaginationList.indexOf(i) + 1 : 1;
    }

    @Override
    public int getNextPositionByPage(int i) {
        // With i as the current 1-based page number, index i is the start of the following page,
        // e.g. page 2 of [0, 4, 8] gives 8.
        return getPositionByIndex(i);
    }

    @Override
    public int getPrevPositionByPage(int i) {
        // i - 2 turns the current 1-based page number into the index of the previous page, e.g.
        // page 2 of [0, 4, 8] gives 0.
        return getPositionByIndex(i - 2);
    }

    /**
     * Indices past the end clamp to the last page start, and negative indices or no pagination
     * give position 0.
     */
    private int getPositionByIndex(int i) {
        int pageIndex = 0;
        if (mPaginationList != null && mPaginationList.size() > 0) {
            if (i >= mPaginationList.size()) {
                pageIndex = mPaginationList.get(mPaginationList.size() - 1);
            } else if (i >= 0) {
                pageIndex = mPaginationList.get(i);
            }
        }
        return pageIndex;
    }

    public void onScrollStateChanged(int newState) {
        mScrollState = newState;
    }

    /**
     * Overrides product hints for all items displayed by adapter.
     *
     * @param pmType  - with mix type
     * @param layout  - with layout
     * @param size    - with tile size
     * @param widthPX - with custom size
     * @param margin  - with margin size
     */
    public void setProductViewHint(ProductView2.ProductMix pmType, int layout, ProductView2.CoverSizeMode size, int widthPX, int margin) {
        // Only views created after this call pick up the hints, except the margin, which
        // bindProductViewHolder reads on every bind.
        mPv2HintMixType = pmType;
        mPv2HintLayoutType = layout;
        mPv2HintSize = size;
        mPv2HintCustomSize = widthPX;
        mPv2HintCustomMargin = margin;
    }

    public void setSelectedSet(Set<String> mSelectedSet) {
        this.mSelectedSet = mSelectedSet;
    }

    public void enableHeader(boolean enabled, String title) {
        mHeaderEnabled = enabled;
        mHeaderTitle = title;
    }

    public void enableFooter(boolean enabled, String title, View.OnClickListener listener) {
        mFooterEnabled = enabled;
        mFooterTitle = title;
        mFooterListener = listener;
    }

    public void showArchivedBadge(boolean enabled) {
        mArchivedBadgeEnabled = enabled;
    }

    public void showUnsupportedBadge(boolean enabled) {
        mUnsupportedBadgeEnabled = enabled;
    }

    /**
     * Performs click action on given View if it is a ProductView2 or a derived class
     *
     * @param v - the item view
     */
    public void performClickOnView(View v) {

        // Tap handling runs only when the touch listener is an OnProductItemClickListener; the
        // view is recorded first so the tap applies to it.
        if (mProductItemClickListener instanceof OnProductItemClickListener &&
                v instanceof ProductView2) {
            ((OnProductItemClickListener) mProductItemClickListener).setLastProductView(v);
            ((OnProductItemClickListener) mProductItemClickListener).proccessTap();
        }
    }

    private ProductView2 getProductView(Context context, ViewGroup parent) {
        // A positive custom width selects the constructor that takes an explicit cover size.
        if (mPv2HintCustomSize > 0) {
            return new ProductView2(context,
                    parent,
                    mPv2HintMixType != null ? mPv2HintMixType :
                            mMediaType.getProductMix(),
                    mPv2HintLayoutType > 0 ? mPv2HintLayoutType :
                            mViewType.getLayoutType(),
                    mPv2HintSize != null ? mPv2HintSize :
                            mViewType.getSize(),
                    mPv2HintCustomSize,
                    mSortType.getDaoSortType());
        } else {
            return new ProductView2(context,
                    parent,
                    mPv2HintMixType != null ? mPv2HintMixType :
                            mMediaType.getProductMix(),
                    mPv2HintLayoutType > 0 ? mPv2HintLayoutType :
                            mViewType.getLayoutType(),
                    mPv2HintSize != null ? mPv2HintSize :
                            mViewType.getSize(),
                    mSortType.getDaoSortType());
        }
    }

    private void bindHeaderViewHolder(HeaderViewHolder holder) {
        View rootView = holder.itemView;
        if (rootView instanceof TextView) {
            ((TextView) rootView).setText(mHeaderTitle);
        }
    }

    private void bindFooterViewHolder(FooterViewHolder holder) {
        if (mPaginationList != null && mPaginationList.size() > 0) {
            // Footer height covers the empty rows of the last page, or a whole page when the
            // footer has a page of its own.
            int height = getFilledFooterHeight();
            int topPadding = NookApplication.getContext().getResources().getDimensionPixelSize(R.dimen.library_footer_item_vertical_padding_top);
            // The smaller top padding is used when a third of an item's height is below the normal
            // padding, e.g. 90 px items against 40 px padding (30 < 40).
            if (mSingleItemHeight / 3 < topPadding) {
                topPadding = NookApplication.getContext().getResources().getDimensionPixelSize(R.dimen.library_footer_item_vertical_padding_top_small);
            }
            int bottomPadding = NookApplication.getContext().getResources().getDimensionPixelSize(R.dimen.library_footer_item_vertical_padding_bottom);
            if (height > 0) {
                holder.view.setPadding(0, topPadding, 0, bottomPadding);
                holder.view.setMinimumHeight(height);
            }

        }
        if (mFooterEnabled) {
            holder.view.setVisibility(View.VISIBLE);
            holder.msg.setText(mFooterTitle);
            holder.button.setVisibility(mFooterListener == null ? View.GONE : View.VISIBLE);
            holder.button.setOnClickListener(mFooterListener);
        } else {
            // INVISIBLE rather than GONE keeps the padding footer's height when it only fills out
            // the last page.
            holder.view.setVisibility(View.INVISIBLE);
        }
    }

    private void bindProductViewHolder(ProductViewHolder holder, int position) {
        int stackCount = 0;
        ParcelableProduct product = Products.newCachedLockerProductFromCursorAtPosition(mCursor, position);
        // A missing product leaves the view with whatever it showed before; only a crash-report
        // breadcrumb records the cursor size and position.
        if (product == null) {
            CrashTracker.leaveBreadcrumb("Product is null. Cursor size = " + mCursor.getCount()
                    + " position = " + position);
            return;
        }
        if (product.isStack()) {
            stackCount = product.getStackCount();
        }
        //when stack is on and the stack count is 0, this is an empty software stack,
        //which gets no lending, download or standard badge info.
        boolean isEmptySwStack = product.isStack() && (stackCount == 0);

        BadgeInfo.Builder bb = new BadgeInfo.Builder();
        bb.showStackIfPresent();
        // A margin hint of zero or more removes the cover margin; the default -1 keeps it.
        bb.removeCoverMargin(mPv2HintCustomMargin >= 0, mPv2HintCustomMargin);
        if (!isEmptySwStack) {
            bb.showLendingInfo();
            bb.showDownloadProgress();
            bb.showStandardBadgeInfo();
            bb.showPurchaseDownloadInstallButton(mShowDownloadInstallButton);
        }

        if (mViewType != ViewType.LIST) {
            bb.showTitleAuthorIfImageIsUnavailable();
        }

        if (mArchivedBadgeEnabled) {
            bb.showArchivedInfo();
        }

        if (mUnsupportedBadgeEnabled) {
            bb.showUnsupportedInfo();
        }

        BadgeInfo bi = bb.create(product);
        ProductView2 pv = holder.mProductView;
        pv.setSortType(mSortType.getDaoSortType());

        bindBadge(bi, pv);

        // In edit mode selection shows as the checkbox state; otherwise selected items are shown
        // through the activated state, and nothing is changed when no selection set is given.
        if (mIsEditMode) {
            boolean isChecked = mSelectedSet != null && mSelectedSet.contains(product.getManageKey());
            pv.setChecked(isChecked);
        } else {
            if (mSelectedSet != null) {
                pv.setActivated(mSelectedSet.contains(product.getManageKey()));
            }
        }
    }


    // *************************************************************************
    // ***
    // *** BACKGROUND DETAIL BINDER
    // ***
    // *************************************************************************

    private void bindBadge(BadgeInfo bi, ProductView2 pv) {
        ViewContainer vc;

        // While not idle, the view is first bound quickly (first argument true), and the full bind
        // is finished later by a BadgeBinderTask.
        if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            // delayed bind
            if (cancelPotentialBind(bi, pv)) {
                // initiate delayed bind for view
                final BadgeBinderTask task = new BadgeBinderTask(pv);
                vc = (ViewContainer) pv.getTag();
                // A weak reference, so the tag does not keep a finished task alive;
                // getBadgeBinderTask later compares against it to see whether a task is still
                // current for the view.
                vc.badgeBinderTaskReference = new WeakReference<BadgeBinderTask>(task);

                // bind with no image

                // prevent title/name from swapping in fast onfastflip mode:
                // in epdcontroller's setimagesurface call mode, we want
                // title/name visible. However, in onfastflip mode, we don't
                // (to prevent screen corruption)
                if (!EpdUtils.isApplianceMode()) {
                    // Outside appliance mode the title and author fallback is hidden for the quick
                    // bind; onPostExecute sets it again for the full rebind.
                    bi.setShowTitleAuthorIfImageIsUnavailable(false);
                }
                try {
                    pv.bind(true, bi);
                } catch (Exception e) {
                    // Treat Exception as non-fatal error.
                    Log.d(TAG, "Error in ProductView2! Please file a bug against UI-Common.", e);
                }

                // and start background bind (which will complete image bind)
                task.executeOnExecutor(mBindExecutorService, bi);
            }
        } else {
            // bind immediately
            try {
                // Idle scrolling binds fully at once, and any pending deferred task for this view
                // is left alone.
                pv.bind(false, bi);
            } catch (Exception e) {
                // Treat Exception as non-fatal error.
                Log.d(TAG, "Error in ProductView2! Please file a bug against UI-Common.", e);
            }
        }

    }

    /**
     * Stored as the ProductView2 tag; links a view to its latest deferred badge task.
     */
    class ViewContainer {
        WeakReference<BadgeBinderTask> badgeBinderTaskReference;
    }

    /**
     * Holds the view weakly so a pending task does not keep a recycled or detached view alive.
     */
    class BadgeBinderTask extends AsyncTask<BadgeInfo, Void, Boolean> {
        private final WeakReference<ProductView2> productViewReference;
        public BadgeInfo bindBadgeInfo = null;

        public BadgeBinderTask(ProductView2 pv) {
            productViewReference = new WeakReference<ProductView2>(pv);
        }

        @Override
        protected Boolean doInBackground(BadgeInfo... params) {
            if (!isCancelled()) {
                // Stored here so cancelPotentialBind can compare the pending BadgeInfo with a new
                // one by identity.
                bindBadgeInfo = params[0];

                // sleep to slow down bind if user is fast-scrolling
                if (mScrollState == RecyclerView.SCROLL_STATE_SETTLING && mAsyncBinderBackgroundDelay > 0) {
                    try {
                        Thread.sleep(mAsyncBinderBackgroundDelay);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            }
            // Returns true even when cancelled; onPostExecute checks isCancelled separately.
            return true;
        }

        @Override
        protected void onCancelled() {
            bindBadgeInfo = null;
        }

        @Override
        protected void onPostExecute(Boolean bound) {
            // Clearing bindBadgeInfo makes a cancelled task never match in cancelPotentialBind.
            if (isCancelled()) {
                bindBadgeInfo = null;
            } else if (bound && bindBadgeInfo != null) {
                final ProductView2 pv = this.productViewReference.get();

                long delay = 0;
                long now = SystemClock.uptimeMillis();

                // sleep to slow down bind if user is fast-scrolling
                if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    // Spaces rebinds by the foreground delay, e.g. 16 ms delay and the last bind
                    // 10 ms ago gives a delay of 6 ms; a last bind 20 ms ago gives -4, clamped to
                    // 0.
                    long elapsedTime = now - mLastBindTime;
                    delay = mAsyncBinderForegroundDelay - elapsedTime;
                    if (delay < 0) {
                        delay = 0;
                    }
                }
                // Recording the scheduled time rather than now keeps the next task spaced from
                // this one even before it runs.
                mLastBindTime = now + delay;

                // Created in onPostExecute, so the Handler uses the main thread's looper and the
                // rebind runs on the UI thread.
                Handler handler = new Handler();
                final BadgeBinderTask task = this;

                handler.postDelayed(() -> {
                    // The view may have been rebound to another item in the meantime; only the
                    // task still registered for the view may rebind it.
                    if (task == getBadgeBinderTask(pv) && pv != null) {
                        // In appliance mode the full rebind is skipped while settling, leaving the
                        // quick bind in place.
                        if (!(EpdUtils.isApplianceMode())
                                || mScrollState != RecyclerView.SCROLL_STATE_SETTLING) {
                            // prevent title/name from swapping in fast onfastflip
                            // mode:
                            // in epdcontroller's setimagesurface call mode, we want
                            // title/name visible. However, in onfastflip mode, we
                            // don't
                            // (to prevent screen corruption)
                            boolean bShowTitle =
                                    mViewType != ViewType.LIST;
                            bindBadgeInfo.setShowTitleAuthorIfImageIsUnavailable(bShowTitle);

                            // rebind ID with full image!
                            pv.bind(false, bindBadgeInfo);
                        }
                    }
                }, delay);

            }
        }
    }

    /**
     * Expects the view's tag to be the ViewContainer set in onCreateViewHolder; returns null when
     * no task was started or the task has been collected.
     */
    private static BadgeBinderTask getBadgeBinderTask(ProductView2 productView) {
        if (productView != null) {
            ViewContainer vc = (ViewContainer) productView.getTag();
            if (vc.badgeBinderTaskReference != null) {
                return vc.badgeBinderTaskReference.get();
            }
        }
        return null;
    }

    // ensures only one background binder task in action for given imageView
    // - if another task is active for bind_value, don't need (or want) to kick-
    // off another one
    public static boolean cancelPotentialBind(BadgeInfo badgeInfo, ProductView2 productView) {
        // Returns true when the caller should start a new task: no task is pending, or the pending
        // one held a different BadgeInfo and has been cancelled.
        BadgeBinderTask badgeBinderTask = getBadgeBinderTask(productView);

        if (badgeBinderTask != null) {
            if (badgeBinderTask.bindBadgeInfo == badgeInfo) {
                return false;
            } else {
                // bind value is different: so cancel the old task
                badgeBinderTask.cancel(true);
            }
        }
        return true;
    }

    private int convertItemPositionToCursorPosition(int itemPosition) {
        // With a header, adapter position 0 becomes -1, which is below every cursor position.
        return mHeaderEnabled ? itemPosition - 1 : itemPosition;
    }

    private int getEmptyRowCount() {
        int allProductItemsCount = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            allProductItemsCount = mCursor.getCount();
        }
        if (allProductItemsCount % mPageItemCount != 0) {
            // Counts whole empty rows on the last page, e.g. 10 rows with 4 per page and 2 columns
            // leaves 2 slots, (4 - 2) / 2 = 1 row; an exactly full last page gives 0.
            return (mPageItemCount - allProductItemsCount % mPageItemCount) / mColumnsCount;
        }
        return 0;
    }

    private int getFilledFooterHeight() {
        int emptyRowCount = mEmptyRowCount;

        if (mFooterEnabled && (emptyRowCount == 0)) {
            // A footer on its own page is a full page tall, e.g. 4 items per page in 2 columns
            // gives 2 rows times the item height.
            emptyRowCount = mPageItemCount / mColumnsCount;
        }

        return emptyRowCount * mSingleItemHeight;
    }

    static public class ProductViewHolder extends RecyclerView.ViewHolder {

        /**
         * The inner product view, which differs from itemView when a fixed-size FrameLayout wraps
         * it.
         */
        public ProductView2 mProductView;


        public ProductViewHolder(@NonNull View itemView, ProductView2 productView2) {
            super(itemView);
            mProductView = productView2;

        }
    }

    static public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    static public class FooterViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView msg;
        public View button;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            // The footer layout is expected to contain footer_msg as a TextView and
            // settings_button, which bindFooterViewHolder uses without null checks.
            msg = (TextView) itemView.findViewById(R.id.footer_msg);
            button = itemView.findViewById(R.id.settings_button);
        }

    }

}
