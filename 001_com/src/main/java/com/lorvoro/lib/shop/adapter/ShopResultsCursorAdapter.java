/*
 * Shows shop results as RecyclerView items, with a product cell per loaded product and, depending
 * on view type and state, a trailing "more" item, a loading item or blank filler cells.
 * getItemCount and getItemViewType must agree: the count adds extra slots past the product list,
 * and the view-type function tells onCreateViewHolder and onBindViewHolder what each slot is. Each
 * product cell carries a ViewContainer tag that binding fills in and that click, buy and delete
 * handlers read back before they call OnItemSelectListener. Badges bind synchronously when idle,
 * or through a background task while scrolling with async binding enabled.
 */
package com.lorvoro.lib.shop.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.v4.ProductItemInterface;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;

import java.lang.ref.WeakReference;

public class ShopResultsCursorAdapter extends ResultsCursorAdapter implements PurchaseFlowButton.OnPurchaseFlowChangedListener {
    private static final String TAG = ShopResultsCursorAdapter.class.getSimpleName();
    private OnItemSelectListener mItemSelectListener;
    /**
     * Product built on the last long press; it is closed before a new one replaces it, so at most
     * one is held open by this adapter.
     */
    private Product mProduct;

    /**
     * Callbacks for clicks, buying, deleting and paging, plus the request handler and context-menu
     * target needed on long press.
     */
    public interface OnItemSelectListener {
        void onArticleSelected(ViewContainer v);
        void onBuyItem(ViewContainer v);
        void onDeleteItem(ViewContainer v);
        void onMoreSelected();
        void onFetchMoreData();
        BnCloudRequestSvcManager getBnRequestHandler();
        ProductItemInterface getProductItemInterface();
        void onBuyButtonClicked(final String ean, final int productType,
                                final String subscriptionEan, final int position,
                                final String title, final String author);
    }

    /**
     * Opening a product from the purchase button is ignored here.
     */
    @Override
    public void onProductOpen(String ean, int productType) {
    }

    @Override
    public void onBuyButtonClicked(final String ean, final int productType,
                                   final String subscriptionEan, final int position,
                                   final String title, final String author) {
        // Rebinds every row before forwarding, so cells show the button change at once even when
        // no listener is set.
        notifyDataSetChanged();
        if (mItemSelectListener != null) {
            mItemSelectListener.onBuyButtonClicked(ean, productType,
                    subscriptionEan, position, title, author);
        }
    }

    @Override
    public void onConfirmButtonClicked(final String ean, final int productType,
                                       final String subscriptionEan) {
        // Only sets analytics flags, marking the purchase as coming from search; the listener is
        // not told.
        LocalyticsUtils.getInstance().pdpData.mBuySelected = true;
        LocalyticsUtils.getInstance().purchaseData.mIsSearchPurchase = true;
    }

    @Override
    public void onViewProductDetails(String ean, int position, int productType,
                                     String title, String author, String publisher) {
        Log.d(TAG, "RCA view product: ean = " + ean + ", position = "
                + position + ", productType = " + productType);
        if (mItemSelectListener != null) {
            // The listener gets a container with only the EAN filled in; position, type and title
            // keep their defaults.
            ViewContainer v = new ViewContainer();
            v.ean = ean;
            mItemSelectListener.onArticleSelected(v);
        }
    }

    /**
     * Builds the badge settings that bindProductViewHolder uses for every product; the cover
     * margin depends on view type and appliance mode.
     */
    protected void setupBadgeInfoBuilder(boolean hasBadges) {
        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showLendingInfo();
        builder.showStandardBadgeInfo();
        builder.showReadInStore();
        builder.showDownloadProgress();
        builder.hidePreorderInfo();
        builder.showArchivedInfo();
        builder.showUnsupportedInfo();
        builder.showPurchasedInfo();
        mBadgeBuilder = builder;

        // Every case except a horizontal list outside appliance mode gets the shop grid cover
        // margin; that case gets a zero margin.
        if (mViewType != LibraryConstants.ViewType.HORIZONTAL_LIST || EpdUtils.isApplianceMode()) {
            mBadgeBuilder.removeCoverMargin(true,
                    mContext.getResources().getDimensionPixelSize(R.dimen.bbv_grid_shop_cover_margin));
        } else {
            mBadgeBuilder.removeCoverMargin(true, 0);
        }
    }

    @Override
    protected void fetchMoreData() {
        // Unlike the other callbacks this one does not check the listener, so a null listener
        // throws here.
        mItemSelectListener.onFetchMoreData();
    }

    /**
     * Counts blank cells that pad the last page in LIST view once every result has loaded;
     * otherwise it returns 0.
     */
    @Override
    protected int getEmptyCount(){
        if (mPageItemCount == 0){
            return 0;
        }

        int emptyCount = 0;
        if (mViewType == LibraryConstants.ViewType.LIST && mProducts.size() == mShopQuery.getAbsoluteTotal()){
            int currentPage = getPaginationPosition(mProducts.size());
            // Example: 5 items per page and 12 products, all loaded; if getPaginationPosition
            // returns 3 then missing = 15 - 12 = 3, and 3 % 5 != 0, so 3 fillers. A full last page
            // gives 0.
            int missing = currentPage * mPageItemCount - mProducts.size();
            if (missing >= 0 && missing % mPageItemCount != 0){
                emptyCount = missing;
            }
        }

        return emptyCount;
    }

    public ShopResultsCursorAdapter(final Context context, final Cursor cursor,
                                    final LibraryConstants.ViewType viewType, boolean asyncBadgeBinderEnable,
                                    ShopQuery query, OnItemSelectListener listener) {
        // The badge builder is set up after super because it reads mViewType and mContext.
        super(context, viewType, cursor, query, asyncBadgeBinderEnable);
        mItemSelectListener = listener;
        setupBadgeInfoBuilder(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 = "more" item, 2 = loading item, 3 = empty filler item
        if (viewType == 1){
            View moreView = LayoutInflater.from(mContext).inflate(R.layout.product_details_gallery_more_item, parent, false);
            RecyclerView.ViewHolder vh = new MoreHolder(moreView);
            return vh;
        } else if (viewType == 2) {
            // The loading item takes the same width as product cells so it lines up with them in
            // the list.
            View v = LayoutInflater.from(mContext).inflate(R.layout.product_details_gallery_loading_item, parent, false);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = mPv2HintCustomSize;
            v.setLayoutParams(lp);
            if (EpdUtils.isApplianceMode()) {
                v.findViewById(R.id.loading_text).setVisibility(View.GONE);
            }
            RecyclerView.ViewHolder vh = new MoreHolder(v);
            return vh;
        }

        // Types 0 and 3 both reach here, so a filler slot also builds a full product view.
        final ProductView2 productView = getProductView(parent);
        ViewGroup wrapperView = productView;

        // With a fixed page item height each cell is wrapped in a FrameLayout of that height; LIST
        // cells span the full width and the product view is centred in them.
        if (mPageItemHeight > 0){
            int pvWidth = mPv2HintCustomSize;

            if (mViewType == LibraryConstants.ViewType.LIST){
                pvWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            wrapperView = new FrameLayout(mContext);

            ViewGroup.LayoutParams wrapperLayoutParams = new ViewGroup.LayoutParams(pvWidth, mPageItemHeight);
            ((FrameLayout)wrapperView).setLayoutParams(wrapperLayoutParams);

            FrameLayout.LayoutParams pvParams = new FrameLayout.LayoutParams(mPv2HintCustomSize, mPageItemHeight, Gravity.CENTER_HORIZONTAL);

            // Filler cells leave the wrapper empty, so they keep the page height but show nothing.
            // With no page height the filler is a bare ProductView2 that stays unbound.
            if (viewType != 3){
                wrapperView.addView(productView, pvParams);
            }
        }

        // The holder keeps the wrapper as its item view and the inner product view for binding.
        ProductViewHolder vh = new ProductViewHolder(wrapperView, productView);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == 1){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "more" item only asks the listener to open the full result list.
                    mItemSelectListener.onMoreSelected();
                }
            });
        } else if (viewType == 2) {
            //do nothing
        } else if (viewType == 3) {
            //do nothing
        } else {
            // Only type 0 reaches here, and only product cells are built as ProductViewHolder.
            bindProductViewHolder((ProductViewHolder)holder, position);
        }
    }

    @Override
    public int getItemViewType(int position){
        // Position 16 is the 17th slot, the one getItemCount adds after 16 products in a
        // horizontal list. This check comes first, so that slot is never treated as a product.
        if (mViewType == LibraryConstants.ViewType.HORIZONTAL_LIST && position == 16) {
            return 1;
        }else if (mIsFetchingData && position == mProducts.size()){
            return 2;
        }else if (position >= mProducts.size()) {
            return 3;
        }
        return 0;
    }

    @Override
    public int getItemCount(){
        if (mProducts == null){
            return 0;
        }
        // A positive page limit caps the count, with no loading or filler slots: limit 10 with 25
        // products gives 10, with 6 products gives 6.
        if (mPageItemLimit > 0){
            if (mProducts.size() >= mPageItemLimit){
                return mPageItemLimit;
            } else {
                return mProducts.size();
            }
        } else {
            if (mViewType == LibraryConstants.ViewType.HORIZONTAL_LIST) {
                // horizontal lists show at most 16 products plus a "more" item
                if (mProducts.size() >= 16) {
                    return 17;
                } else {
                    return mProducts.size();
                }
            } else {
                // The extra slot is the loading item at index mProducts.size(); fillers are
                // counted only when not fetching.
                if (mIsFetchingData){
                    return mProducts.size() + 1;
                }else{
                    return mProducts.size() + getEmptyCount();
                }
            }
        }
    }

    /**
     * Replaces the query read by getEmptyCount and by the wish-list and recently-viewed checks
     * during binding; nothing is rebound until the next notify.
     */
    public void setQuery(ShopQuery query){
        mShopQuery = query;
    }

    /**
     * Picks the product view layout and cover sizing from view type, appliance mode, page item
     * height and custom size hint, then wires the shared tag and listeners.
     */
    private ProductView2 getProductView(final ViewGroup parent) {

        ProductView2 pv2;

        if (mViewType == LibraryConstants.ViewType.GRID) {
            if (EpdUtils.isApplianceMode()) {
                pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 19, ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2HintCustomSize);
            } else {
                pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 3,
                        ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2HintCustomSize);
            }
        } else if (mViewType == LibraryConstants.ViewType.HORIZONTAL_LIST){
            pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 1,
                    ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2HintCustomSize);
        }else {
            if (EpdUtils.isApplianceMode()){
                 if (mPageItemHeight > 0){
                    pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 17, ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, mPageItemHeight);
                 }else{
                    pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 17, ProductView2.CoverSizeMode.SMALL);
                 }
            }else{
                if (mPv2HintCustomSize > 0){
                    pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 8,
                            ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2HintCustomSize);
                } else {
                    pv2 = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, 8, ProductView2.CoverSizeMode.SMALL);
                }
            }
        }

        // One container per view, reused across binds; bindProductViewHolder overwrites its fields
        // for each new position.
        final ViewContainer vc = new ViewContainer();
        vc.buyButton = (PurchaseFlowButton) pv2.findViewById(R.id.purchase_flow_button);
        if (vc.buyButton != null) {
            // Purchase button events come back to this adapter's onBuyButtonClicked,
            // onConfirmButtonClicked and onViewProductDetails.
            vc.buyButton.setListener(this);
        }

        pv2.setTag(vc);

        pv2.setOnClickListener((View v) -> {
            mItemSelectListener.onArticleSelected((ViewContainer) v.getTag());
        });

        pv2.setOnLongClickListener((View v) -> {
            if (mProduct != null && !mProduct.isClosed()){
                mProduct.close();
            }
            // Builds a purchasable product from the EAN of whatever badge is bound now, inside the
            // long-click handler, and hands it to the context menu.
            mProduct = Products.newPurchasableProductFromEanBlocking(mContext, pv2.getBadgeInfo().getProduct()
                    .getEan(), mItemSelectListener.getBnRequestHandler(), null);
            mItemSelectListener.getProductItemInterface().onShowContextMenu(mProduct);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });

        pv2.setOnTouchListener((View v, MotionEvent event) -> {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The press animation is skipped in appliance mode, but the release animation
                    // always runs.
                    if (!EpdUtils.isApplianceMode() && v instanceof ProductView2){
                        ProductView2 pv = (ProductView2) v;
                        pv.startPressAnimation();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(v instanceof ProductView2){
                        ProductView2 pv = (ProductView2) v;
                        pv.startReleaseAnimation();
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so click and long-click listeners still
            // fire.
            return false;
        });

        return pv2;
    }

    /**
     * Holder for the "more" and loading items; neither needs any view references.
     */
    public static class MoreHolder extends RecyclerView.ViewHolder{
        public MoreHolder(View v){
            super(v);
        }
    }

    private void bindProductViewHolder(final ProductViewHolder productViewHolder, int position) {
        if (mProducts != null) {
            final ProductView2 productView = productViewHolder.mProductView;
            final ViewContainer container = (ViewContainer)productView.getTag();

            // Storing the position on every bind lets the click and delete handlers use the
            // position this view was last bound to.
            container.position = position;

            if (position < mProducts.size()) {
                Product product = mProducts.get(position);

                if (container.buyButton != null) {
                    container.buyButton.setListPosition(container.position);
                }

                container.productType = product.getProductType();
                String ean = "";
                String subscriptionEan = "";
                // For a subscription the issue EAN is shown and the subscription EAN kept apart;
                // with no issue EAN the product EAN is used for both. Other products leave
                // subscriptionEan empty.
                if (product.isSubscription()){
                    subscriptionEan = product.getEan();
                    ean = product.getIssueEan();
                    if(TextUtils.isEmpty(ean)){
                        ean = product.getEan();
                    }
                }else{
                    ean = product.getEan();
                }

                container.ean = ean;
                container.subscriptionEan = subscriptionEan;
                container.title = product.getTitle();
                container.author = product.getAuthor();
                container.publisher = product.getPublisher();

                if (EpdUtils.isApplianceMode()) {
                    container.buyTextView = (TextView) productView
                            .findViewById(R.id.buy_now);
                    if (container.buyTextView != null) {
                        // In appliance mode the button reads "view details" for products with an
                        // active purchase and "buy now" otherwise.
                        if (product.getPurchaseStatus() == Product.PURCHASE_STATUS_ACTIVE) {
                            container.buyTextView
                                    .setText(R.string.btn_view_details);
                        } else {
                            container.buyTextView.setText(R.string.buy_now);
                        }
                    }
                } else {
                    container.buyTextView = (TextView) productView.findViewById(R.id.price_info_text);
                }
                // Wish list and recently viewed add their own button handling; the remove control
                // shows only for the wish list.
                if (mShopQuery.isWishList() || mShopQuery.isRecentlyViewed()) {
                    if (productView.findViewById(R.id.remove_item) != null) {
                        if (mShopQuery.isRecentlyViewed()) {
                            productView.findViewById(R.id.remove_item).setVisibility(View.GONE);
                        } else {
                            productView.findViewById(R.id.remove_item).setVisibility(View.VISIBLE);
                        }
                    }
                    if(container.buyTextView != null) {
                        // An active purchase opens details, anything else starts a purchase,
                        // matching the appliance label above.
                        if (product.getPurchaseStatus() == Product.PURCHASE_STATUS_ACTIVE) {
                            container.buyTextView.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    mItemSelectListener.onArticleSelected(container);
                                }
                            });
                        } else {
                            container.buyTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mItemSelectListener.onBuyItem(container);
                                }
                            });
                        }
                    }
                }
                // A new BadgeInfo is created on each bind, so cancelPotentialBind's identity check
                // matches only a task started with this exact object.
                final BadgeInfo badgeInfo = mBadgeBuilder.create(product, true);
                bindBadge(badgeInfo, productView);
                if(mShopQuery.isWishList()) {
                    // Delete removes the row locally and animates it, except in appliance mode,
                    // then always informs the listener, which receives the container's stored
                    // position.
                    productView.setDeleteClickAction((v)->{
                        if(mProducts.size()>0) {
                            if(!EpdUtils.isApplianceMode()) {
                                mProducts.remove(container.position);
                                notifyItemRemoved(container.position);
                            }
                            mItemSelectListener.onDeleteItem(container);
                        }
                    });
                }
            }
        }
    }

    public void bindBadge(final BadgeInfo badgeInfo,
                          final ProductView2 productView) {
        // Async binding applies only while the list is scrolling; when idle it binds fully on the
        // calling thread.
        if (mAsyncBinderEnable && mScrollState != RecyclerView.SCROLL_STATE_IDLE){
            // If a task is already binding this same BadgeInfo nothing is started again.
            if (cancelPotentialBind(badgeInfo, productView)) {
                final BadgeBinderTask task = new BadgeBinderTask(productView);
                final ViewContainer vc = (ViewContainer) productView.getTag();

                // The weak reference lets getBadgeBinderTask find the running task for this view
                // without keeping the task alive.
                vc.badgeBinderTaskReference = new WeakReference<>(task);

                badgeInfo.setShowTitleAuthorIfImageIsUnavailable(false);
                // Binds in its quick mode first so the cell shows at once; the task finishes the
                // binding later.
                productView.bind(true, badgeInfo);
                // show the buy button in its loading state while scrolling
                if(vc.buyButton != null) {
                    vc.buyButton.setLoading();
                    vc.buyButton.setVisibility(View.VISIBLE);
                }

                task.execute(badgeInfo);
            }
        }else{
            badgeInfo.setShowTitleAuthorIfImageIsUnavailable(false);
            productView.bind(false, badgeInfo);
        }
    }

    /**
     * Returns false only when the view's current task already holds this exact BadgeInfo; a task
     * for another BadgeInfo is cancelled first, and true means a new bind should start.
     */
    public static boolean cancelPotentialBind(final BadgeInfo badgeInfo, final ProductView2 productView) {
        final BadgeBinderTask bindWorkerTask = getBadgeBinderTask(productView);

        if (bindWorkerTask != null) {
            if (bindWorkerTask.bindBadgeInfo == badgeInfo) {
                // already binding this badge info
                return false;
            } else {
                bindWorkerTask.cancel(true);
            }
        }

        return true;
    }

    /**
     * Takes effect on the next bindBadge call; bound rows are left as they are.
     */
    public void setAsyncBinderEnable(boolean enable){
        mAsyncBinderEnable = enable;
    }

    public void setFetchingData(boolean isFetching){
        mIsFetchingData = isFetching;
        // Notifying first lets getItemCount add or drop the loading slot. The content listener
        // hears onContentLoading whether fetching starts or stops.
        notifyDataSetChanged();

        if (mOnContentChangedListener != null){
            mOnContentChangedListener.onContentLoading();
        }
    }
}
