/*
 * Turns library cursor rows into ProductView2 cells, building a BadgeInfo for each row and binding
 * it to the view. While the list is scrolling and async binding is on, a row is bound in two
 * passes. First a quick bind(true) runs at once. Then a background task finishes, and a delayed
 * full bind is posted to the main thread, throttled by the foreground delay. The scroll state
 * recorded by onScrollStateChanged chooses the path. A ViewContainer tag on each view holds a weak
 * reference to its pending task, so the task for a recycled view can find out it is stale. The
 * adapter can also pad its count to whole pages with invisible views, and can check items in edit
 * mode against a shared id set.
 */
package com.lorvoro.lib.library.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

public class LibraryItemCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    private static final String mTag = "LibraryItemCursorAdapter";

    private static final boolean TRACE = false;

    private LibraryConstants.MediaType mediaType;

    private LibraryConstants.SortType sortType;

    private LibraryConstants.ViewType viewType;

    /**
     * Last scroll state recorded by onScrollStateChanged; 0 is SCROLL_STATE_IDLE. bindBadge and
     * the binder tasks read it to choose between immediate and deferred binding.
     */
    private int mScrollState = 0;

    /**
     * Uptime in milliseconds at which the most recent deferred bind was scheduled to run; it can
     * lie in the future, which spaces out the binds that follow.
     */
    private long mLastBindTime = 0;

    private boolean mAsyncBinderEnable = false;
    /**
     * Milliseconds the background task sleeps during a fling.
     */
    private int mAsyncBinderBackgroundDelay = 25;
    /**
     * Minimum spacing in milliseconds between deferred binds while not idle.
     */
    private int mAsyncBinderForegroundDelay = 16;

    /**
     * Optional overrides for the view shape: a null mix or size, or a layout type or custom size
     * of 0 or less, falls back to the media type or view type defaults.
     */
    ProductView2.ProductMix mPv2HintMixType;
    int mPv2HintLayoutType = -1;
    ProductView2.CoverSizeMode mPv2HintSize;
    int mPv2HintCustomSize = -1;
    private boolean mIsEditMode = false;
    /**
     * EANs, or shelf ids for shelf stacks, of the checked items; read only while mIsEditMode is
     * true.
     */
    private HashSet <String> mEditList;
    private boolean mShowCheckboxOnStack = false;
    private ExecutorService mBindExecutorService;

    private boolean mFillPageItemCount = false;
    /**
     * With 12 and 25 rows, getCount reports 36.
     */
    private int mPageItemCount = 0; // item count is padded up to a multiple of this value.

    private boolean mShowDownloadInstallButton = true;
    private boolean appUpdateEnabled;

    /**
     * The types are stored before changeCursor so its log and any views created or bound
     * afterwards use the new values.
     */
    public void setData(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, LibraryConstants.ViewType viewType) {
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.viewType = viewType;
        changeCursor(cursor);
    }

    public void setAppUpdateEnabled(boolean p_appUpdateEnabled) {
        appUpdateEnabled = p_appUpdateEnabled;
    }

    /**
     * Tag object that newView puts on every view; getBadgeBinderTask and bindBadge cast the view
     * tag to it, so they need views that came from newView.
     */
    public static class ViewContainer {
        public WeakReference<BadgeBinderTask> badgeBinderTaskReference;
    }

    /**
     * The state is recorded only when hasFeature(29) is false and the state actually changes.
     * mScrollState is written nowhere else, so with that feature it stays idle and bindBadge
     * always binds synchronously.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!NookApplication.hasFeature(29)
                && mScrollState != scrollState) {
            if (SCROLL_STATE_IDLE == scrollState) {
                // scrolling stopped: let the visible product views load their covers
                for (int i = 0; i < view.getChildCount(); i++) {
                    View childView = view.getChildAt(i);
                    if (childView instanceof ProductView2) {
                        ProductView2 pv = (ProductView2) childView;
                        pv.getBadgeInfo().setShowTitleAuthorIfImageIsUnavailable(true);

                        pv.setCoverAfterFling();
                    }
                }
            }
            mScrollState = scrollState;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void setAsyncBinderEnable(boolean enable) {
        mAsyncBinderEnable = enable;
        Log.d(mTag, "set async binding:" + enable);
    }

    public void setAsyncBinderDelays(int backgroundDelay, int foregroundDelay) {
        mAsyncBinderBackgroundDelay = backgroundDelay;
        mAsyncBinderForegroundDelay = foregroundDelay;
    }

    /**
     * Returns the view's pending task, or null when none was registered or its weak reference has
     * been cleared.
     */
    private static BadgeBinderTask getBadgeBinderTask(ProductView2 productView) {
        if (productView != null) {
            ViewContainer viewContainer = (ViewContainer) productView.getTag();
            if (viewContainer.badgeBinderTaskReference != null)
                return viewContainer.badgeBinderTaskReference.get();
        }

        return null;
    }

    /**
     * The worker thread does no binding. It records the BadgeInfo and, during a fling, sleeps to
     * hold back completion; the real bind is posted from onPostExecute on the main thread.
     */
    class BadgeBinderTask extends AsyncTask<BadgeInfo, Void, Boolean> {
        private final WeakReference<ProductView2> productViewReference;
        private BadgeInfo bindBadgeInfo = null;

        public BadgeBinderTask(ProductView2 productView) {
            productViewReference = new WeakReference<ProductView2>(productView);
        }

        @Override
        protected Boolean doInBackground(BadgeInfo... params) {
            if (!isCancelled()) {
                // cancelPotentialBind reads this from the main thread to tell whether a new bind
                // carries the same badge; until this line runs it is null.
                bindBadgeInfo = params[0];

                if ((mScrollState == SCROLL_STATE_FLING) && (mAsyncBinderBackgroundDelay > 0)) {
                    try {
                        Thread.sleep(mAsyncBinderBackgroundDelay);
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }
            }

            // Returns true even when cancelled; onPostExecute checks isCancelled itself.
            return true;
        }

        @Override
        protected void onCancelled() {
            bindBadgeInfo = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task that was cancelled, or that finishes after async binding was turned off,
            // drops its badge and binds nothing.
            if (!isCancelled() && mAsyncBinderEnable) {
                if (result) {
                    if (productViewReference != null && bindBadgeInfo != null) {
                        final ProductView2 productView = productViewReference.get();

                        long now = SystemClock.uptimeMillis();
                        long delay = 0;
                        // Throttling example with the default of 16: the last bind is at 1000 and
                        // now is 1005, so diff is 5 and delay is 11. The bind runs at 1016 and
                        // mLastBindTime becomes 1016. If now were 1030 instead, the delay would be
                        // -14, clamped to 0. When idle the delay is always 0.
                        if (mScrollState != SCROLL_STATE_IDLE) {
                            long diff = now - mLastBindTime;
                            delay = mAsyncBinderForegroundDelay - diff;
                            if (delay < 0) {
                                delay = 0;
                            }
                        }
                        mLastBindTime = now + delay;

                        final BadgeBinderTask task = this;
                        // onPostExecute runs on the main thread, so this Handler posts to the main
                        // looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If the view was rebound in the meantime, its tag holds a newer
                                // task or null, so this stale bind is skipped.
                                BadgeBinderTask bindTask = getBadgeBinderTask(productView);
                                if (task == bindTask) {
                                    if (productView != null) {
                                        bindBadgeInfo.setShowTitleAuthorIfImageIsUnavailable(true);

                                        try {
                                            productView.bind(false, bindBadgeInfo);
                                        } catch (Exception ex){
                                            Log.d(mTag, "Error in ProductView2! Please file a bug against UI-Common.", ex);
                                        }
                                    }
                                }
                            }
                        }, delay);
                    }
                }
            } else {
                bindBadgeInfo = null;
            }
        }
    }

    /**
     * Does a full bind straight away with title/author fallback on; it neither cancels nor clears
     * the view's pending task.
     */
    public void bindBadgeInBg(BadgeInfo badgeInfo, ProductView2 productView) {
        badgeInfo.setShowTitleAuthorIfImageIsUnavailable(true);
        try {
            productView.bind(false, badgeInfo);
        }catch (Exception ex) {
            Log.d(mTag, "Error in ProductView2! Please file a bug against UI-Common.", ex);
        }
    }

    /**
     * Async path only while async binding is enabled and the list is not idle. cancelPotentialBind
     * returns false when a task for this same BadgeInfo object is already pending, and then
     * nothing is done. Since bindView builds a new BadgeInfo every time, that happens only when
     * the same object is passed again.
     */
    public void bindBadge(BadgeInfo badgeInfo, ProductView2 productView) {
        if (mAsyncBinderEnable && (mScrollState != SCROLL_STATE_IDLE)) {
            if (cancelPotentialBind(badgeInfo, productView)) {
                // The new task is registered on the tag before it starts, so any older in-flight
                // task fails its identity check when it posts.
                final BadgeBinderTask task = new BadgeBinderTask(productView);
                ViewContainer viewContainer = (ViewContainer) productView.getTag();
                viewContainer.badgeBinderTaskReference = new WeakReference<BadgeBinderTask>(task);

                badgeInfo.setShowTitleAuthorIfImageIsUnavailable(false);
                try {
                    // Quick first-pass bind with title/author fallback off; the task later
                    // completes it with bind(false).
                    productView.bind(true, badgeInfo);
                }catch (Exception ex) {
                    Log.d(mTag, "Error in ProductView2! Please file a bug against UI-Common.", ex);
                }
                task.executeOnExecutor(mBindExecutorService, badgeInfo);
            }
        } else {
            // Clearing the reference makes any task still running skip its posted bind, so the
            // synchronous bind below is not overwritten.
            cancelPotentialBind(badgeInfo, productView);
            ((ViewContainer) productView.getTag()).badgeBinderTaskReference = null;
            if (mScrollState == SCROLL_STATE_FLING) {
                // if scrolling, it can speed up by not showing the title/author.
                badgeInfo.setShowTitleAuthorIfImageIsUnavailable(false);
            }else{
                badgeInfo.setShowTitleAuthorIfImageIsUnavailable(true);
            }
            try {
                productView.bind(false, badgeInfo);
            }catch (Exception ex) {
                Log.d(mTag, "Error in ProductView2! Please file a bug against UI-Common.", ex);
            }
        }
    }

    /**
     * Returns true when the caller should start a new bind. That is the case when no task is
     * pending, or when the pending task holds a different badge, which is then cancelled. It
     * returns false when the pending task already holds this same object. A task whose background
     * step has not run yet holds null and so is always cancelled.
     */
    public static boolean cancelPotentialBind(BadgeInfo badgeInfo, ProductView2 productView) {
        boolean cancel = true;
        final BadgeBinderTask badgeBinderTask = getBadgeBinderTask(productView);
        if (badgeBinderTask != null) {
            final BadgeInfo backgroundBadgeInfo = badgeBinderTask.bindBadgeInfo;
            if (backgroundBadgeInfo != badgeInfo) {
                badgeBinderTask.cancel(true);
            } else {
                cancel = false;
            }
        }

        return cancel;
    }

    /**
     * mediaType, sortType and viewType stay null here; setData must supply them before newView is
     * called, since newView uses sortType and getProductView uses mediaType and viewType. The
     * false argument turns off CursorAdapter auto-requery.
     */
    public LibraryItemCursorAdapter(Context context) {
        super(context, null, false);
        mBindExecutorService = NookApplication.getUiExecutor();
    }

    public LibraryItemCursorAdapter(Context context, LibraryItemCursor cursor,  LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, LibraryConstants.ViewType viewType) {
        super(context, cursor, false);
        mBindExecutorService = NookApplication.getUiExecutor();
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.viewType = viewType;
        Log.d(mTag, "Constructor, item count:" + (cursor != null ? cursor.getCount() : 0));
    }

    public LibraryItemCursorAdapter(Context context, LibraryItemCursor cursor,
            LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, LibraryConstants.ViewType viewType, 
            boolean showDownloadInstallButton) {
        this(context, cursor, mediaType, sortType, viewType);
        mShowDownloadInstallButton = showDownloadInstallButton;
    }

    /**
     * Each hint replaces its default only when set. A custom size above 0 picks the constructor
     * that takes a size in addition; otherwise the size argument is dropped. For example, a layout
     * hint of -1 falls back to viewType.getLayoutType().
     */
    private ProductView2 getProductView(Context context, ViewGroup parent) {
        return (mPv2HintCustomSize > 0) ? new ProductView2(context, parent,
                ((mPv2HintMixType != null) ? mPv2HintMixType : mediaType.getProductMix()),
                ((mPv2HintLayoutType > 0) ? mPv2HintLayoutType : viewType.getLayoutType()),
                ((mPv2HintSize != null) ? mPv2HintSize : viewType.getSize()),
                mPv2HintCustomSize) : new ProductView2(context, parent,
                (mPv2HintMixType != null) ? mPv2HintMixType : mediaType.getProductMix(),
                ((mPv2HintLayoutType > 0) ? mPv2HintLayoutType : viewType.getLayoutType()),
                (mPv2HintSize != null) ? mPv2HintSize : viewType.getSize());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ProductView2 productView = getProductView(context, parent);

        productView.setSortType(sortType.getDaoSortType());
        // Items shown inside a stack set or a shelf item set are flagged as media stack items.
        productView.setIsMediaStackItem(mediaType == LibraryConstants.MediaType.STACK_ITEM_SET
                || mediaType == LibraryConstants.MediaType.SHELF_ITEM_SET);

        ViewContainer viewContainer = new ViewContainer();
        productView.setTag(viewContainer);
        return productView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindView(view, context, cursor, true);
    }

    /**
     * The Product comes from the locker product cache, which changeCursor releases.
     * showFromMainThread true goes through the scroll-aware bindBadge; false binds at once through
     * bindBadgeInBg.
     */
    public void bindView(View view, Context context, Cursor cursor, boolean showFromMainThread) {
        Product product = Products.newCachedLockerProductFromCursorAtPosition(cursor, cursor.getPosition());
        boolean isStack = product.isStack();
        int stackCount = 0;
        if (isStack) {
            stackCount = product.getStackCount();
        }

        // An empty stack shows only its stack badge, with no lending, download, standard badge,
        // button or title/author information.
        boolean isEmptyStack = (isStack && stackCount == 0);

        BadgeInfo.Builder badgeBuilder = new BadgeInfo.Builder();
        badgeBuilder.showStackIfPresent();
        if (!isEmptyStack) {
            badgeBuilder
                    .showLendingInfo()
                    .showDownloadProgress()
                    .showStandardBadgeInfo()
                    .showPurchaseDownloadInstallButton(mShowDownloadInstallButton)
                    .showTitleAuthorIfImageIsUnavailable();
            if (appUpdateEnabled) {
                badgeBuilder.showAppUpdateButton();
            }
        }

        BadgeInfo badgeInfo = badgeBuilder.create(product);
        ProductView2 productView = (ProductView2) view;
        if (showFromMainThread) {
            bindBadge(badgeInfo, productView);
        } else {
            bindBadgeInBg(badgeInfo, productView);
        }

        // Author sort uses the author-specific description format; both formats take title then
        // author.
        int resourceId = (sortType == LibraryConstants.SortType.AUTHOR) 
                ? R.string.item_description_author 
                : R.string.item_description;
        String itemDescription =
            String.format(context.getString(resourceId),
                    product.getTitle(),
                    product.getAuthor());
        if (isStack) {
            String stackDescription = String.format(context.getString(R.string.stack_count), product.getStackCount());
            view.setContentDescription(itemDescription + stackDescription);
        }
        else {
            String downloadedState = context.getString(
                    (product.isUserOpenable(context)
                        ? R.string.downloaded
                        : R.string.not_downloaded));
            // this creates either empty string, current ribbon state, or "Lend Me" for lendable
            String ribbonTag = "";
            BadgeInfo.Tag ribbonTagToConvert = badgeInfo.getRibbonTagToShow();
            if (ribbonTagToConvert != BadgeInfo.Tag.NONE) {
                if (ribbonTagToConvert == BadgeInfo.Tag.LENDABLE) {
                    ribbonTag = context.getString(R.string.accessible_lend_me);
                }
                else {
                    ribbonTag = ribbonTagToConvert.name();
                }
            }
            // The ribbon part comes last, after a comma; when there is no ribbon the description
            // ends with ", ".
            view.setContentDescription(downloadedState + itemDescription + ", " + ribbonTag);
        }
        // Edit mode turns off the press animation. Stacks get a checkbox only if
        // enableStackEditMode asked for it, and each item's checked state is reset on every bind
        // because views are recycled.
        if (mIsEditMode) {
            productView.setEnablePressAnimation(false);
            if (isStack && (!mShowCheckboxOnStack)) {
                // disable the checkbox on stacks
                productView.enableCheckbox(false);
            } else {
                productView.enableCheckbox(true);
            }
            // shelf stacks are selected by shelf id, other items by EAN
            if (product.isShelfStack()) {
                if (mEditList.contains(product.getShelfId())) {
                    productView.setChecked(true);
                }
                else {
                    productView.setChecked(false);
                }
            }
            else {
                if (mEditList.contains(product.getEan())) {
                    productView.setChecked(true);
                }
                else {
                    productView.setChecked(false);
                }
            }
        }
        else {
            productView.enableCheckbox(false);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Log.d(mTag, "Change cursor is called!!, view Type:" + viewType);
        // CursorAdapter.changeCursor closes the old cursor, so callers must not keep using it.
        super.changeCursor(cursor);
        if(cursor != null) {
            Log.d(mTag, "change cursor, cursor count:" + cursor.getCount());
        }
        // reset the cache to release memory
        Products.releaseLockerProductCache();
    }

    @Override
    protected void onContentChanged() {
        if (TRACE) Log.d(mTag, "onContentChanged cursor = " + getCursor().hashCode() + " adapter = " + hashCode());
        super.onContentChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {        
        if (TRACE) Log.d(mTag, "notifyDataSetChanged cursor = " + getCursor().hashCode() + " adapter = " + hashCode());
        super.notifyDataSetChanged();
    }

    public void setProductViewCustomeSize(int size) {
        mPv2HintCustomSize = size;
    }

    public void setProductViewHint(ProductView2.ProductMix pmix, int layoutType, ProductView2.CoverSizeMode size,
            int customeSize) {
        mPv2HintMixType = pmix;
        mPv2HintLayoutType = layoutType;
        mPv2HintSize = size;
        mPv2HintCustomSize = customeSize;
    }

    public void enableStackEditMode(HashSet<String> editList, boolean enableStackCheckbox) {
        mIsEditMode = true;
        mEditList = editList;
        mShowCheckboxOnStack = enableStackCheckbox;
    }

    public void setFillPageItemCount(boolean enable, int pageItemCount) {
        mFillPageItemCount = enable;
        mPageItemCount = pageItemCount;
    }

    /**
     * pageItemCount is a divisor here, so it must be positive whenever padding is enabled. An
     * empty cursor gives 0 % n = 0, so no padding page is added.
     */
    @Override
    public int getCount() {
        if (mFillPageItemCount) {
            int realCount = super.getCount();
            int remain = realCount % mPageItemCount;
            if (remain != 0) {
                // pad up to a full page
                realCount += (mPageItemCount - remain);
            }
            return realCount;
        } else {
            return super.getCount();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // fill pv2 to make empty space look neat
        if (mFillPageItemCount && (position >= super.getCount())) {
            view = newView(parent.getContext(), getCursor(), parent);
            view.setVisibility(View.INVISIBLE);
        } else {
            view = super.getView(position, convertView, parent);
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Row count without page padding.
     */
    public int getRealCount() {
        return super.getCount();
    }

    /**
     * Prefers the cursor's own total count and falls back to the row count when that is 0 or
     * negative; with no cursor the result is 0.
     */
    public int getTotalCount() {
        if (getCursor() == null) {
            return 0;
        }
        int result = ((LibraryItemCursor) getCursor()).getTotalCount();
        if (result <= 0) {
            result = getRealCount();
        }
        return result;
    }
}
