/*
 * Turns a list of shop products into RecyclerView rows: product cells, a "more" tile in horizontal
 * lists, a loading cell, an optional footer, and padding cells that fill out the last page.
 * getItemCount and getItemViewType decide together what sits at each position: products first,
 * then the loading cell, then the footer, then padding. onCreateViewHolder wraps each product view
 * in a frame or a swipe-reveal layout. bindProduct fills the view's ResultItem tag and wires
 * clicks that forward to Listener. Page counts and padding depend on pageSize and on spanCount,
 * which is read from the grid layout manager on attach, so setSpacing must be called before the
 * adapter is attached.
 */
package library.grid;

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

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.CustomGridLayoutManager;
import com.bn.nook.widget.TriBox;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.widget.SwipeRevealLayout;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.productview.ProductView2.CoverSizeMode;
import com.lorvoro.productview.ProductView2.ProductMix;
import com.lorvoro.productview.SelectableProduct;
import com.lorvoro.usage.AnalyticsManager;

import app.library.ProductActionListener;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import com.lorvoro.app.lib.R;

public class ShopResultsCursorAdapter extends ResultsAdapter implements PurchaseFlowButton.ButtonListener {
    /**
     * View types returned by getItemViewType; onCreateViewHolder and onBindViewHolder switch on
     * them, and the span lookup uses TYPE_FOOTER to give the footer a whole row.
     */
    private static final int TYPE_PRODUCT = 0;
    private static final int TYPE_MORE = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_FOOTER = 3;
    private static final int TYPE_PADDING = 4;

    /**
     * When set, a footer cell follows the products and the loading cell, and the page math in
     * getPaginationPadding and getPaginationTotalPage reserves one full row of spanCount slots for
     * it.
     */
    private boolean showFooter;
    private boolean showSettings;
    private String footerText = null;

    private Listener listener;

    /**
     * EANs read by updateWishFlag; when this is null or empty, each product's wish flag is left as
     * it is.
     */
    private List wishListIds;

    /**
     * The product loaded by the latest long press; it is closed before a new one replaces it.
     */
    private Product currentProduct;

    /**
     * Set by setDisplayType and handed to every ProductView2; it stays null until setDisplayType
     * picks a mix.
     */
    private ProductMix productViewType;

    public ShopResultsCursorAdapter(Context context, Cursor cursor,
                                    LibraryViewType viewType, boolean isStart,
                                    ShopQuery resultSet, Listener listener) {
        super(context, viewType, cursor, resultSet, isStart);
        this.listener = listener;
        // Builds the shared badge template at construction, so viewType, which is set by the
        // superclass constructor, must already be in place.
        configure(false);
    }

    public void setWishListIds(List<String> wishListIds) {
        this.wishListIds = wishListIds;
    }

    /**
     * Builds the BadgeInfo template that bindProduct adapts to each product. Horizontal lists get
     * a zero cover margin when EpdUtils.isEpd() is false; every other layout uses the shop
     * cover-margin dimension.
     */
    protected void configure(boolean swipable) {
        badgeInfo = new BadgeInfo.Builder()
                .showStandardBadgeInfo()
                .showTitleAuthorIfImageIsUnavailable()
                .showPurchaseDownloadInstallButton(true)
                .create(null);
        if ((viewType == LibraryViewType.HORIZONTAL_LIST) && !EpdUtils.isEpd()) {
            badgeInfo.setCoverMargin(true, 0);
        } else {
            badgeInfo.setCoverMargin(true, context.getResources().getDimensionPixelSize(R.dimen.bbv_grid_shop_cover_margin));
        }
    }

    @Override
    protected void refreshData() {
        // Uses the listener given to the constructor without a null check, unlike onCartUpdated
        // and onProductViewed.
        listener.onRefreshRequested();
    }

    /**
     * Returns how many empty cells fill out the last page once every result is loaded. The result
     * is 0 when pageSize is 0, when a wish list still has a next page key, or while fewer results
     * than the total count are loaded. Example: pageSize 12 and 20 items with no footer; if
     * getPaginationPosition(20) returns 2, padding is 24 - 20 = 4.
     */
    @Override
    protected int getPaginationPadding() {
        int padding = 0;
        if ((pageSize == 0) || (resultSet.isWishList() && !TextUtils.isEmpty(resultSet.getNextPageKey()))) {
            return padding;
        }

        if (results.size() == resultSet.getTotalCount()) {
            int itemCount = results.size();
            if (showFooter) {
                // Rounds the count up to whole rows and then adds one full row for the footer,
                // which spans the row. Example: 10 items and spanCount 3 give 4 rows, so itemCount
                // becomes 4 * 3 + 3 = 15.
                int row = (itemCount + spanCount - 1) / spanCount;
                itemCount = row * spanCount + spanCount;
            }

            padding = (getPaginationPosition(itemCount) * pageSize - itemCount);
            // A negative gap, or one that is an exact multiple of pageSize (a whole empty page),
            // adds no padding.
            if (padding < 0 || (padding % pageSize == 0)) {
                padding = 0;//need not padding.
            }
        }
        return padding;
    }

    @Override
    public void onCartUpdated(String ean, int quantity, String slot, int quantity1,
                              String title, String imgUrl, String author) {
        // Redraws every row so purchase buttons reflect the cart, then forwards the cart arguments
        // unchanged and in the same order.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onPurchaseRequested(ean, quantity, slot, quantity1, title, imgUrl, author);
        }
    }

    /**
     * With a footer, the count is the results plus one, and padding is added only when
     * EpdUtils.isEpd() is true. Without a footer, maxItems caps the count when it is positive.
     * Otherwise a horizontal list shows 16 products plus the MORE box at position 16 once there
     * are 16 or more results, so it returns 17. Any other layout adds one loading cell, or the
     * pagination padding when loading is hidden.
     */
    @Override
    public int getItemCount() {
        if (results == null) {
            return 0;
        } else {
            int x = results.size();
            if (showFooter) {
                x++;//add footer item
                if (!EpdUtils.isEpd()) {
                    return x;
                }
                return x + getPaginationPadding();
            }
            if (maxItems > 0) {
                if (x >= maxItems) {
                    return maxItems;
                } else {
                    return x;
                }
            }

            // Add 1 more for the special "MORE" box.
            if (viewType == LibraryViewType.HORIZONTAL_LIST) {
                if (x >= 16) {
                    return 17;
                } else {
                    return x;
                }
            }
            // A visible loading indicator takes exactly one extra cell, in place of the padding
            // cells.
            return loadingVisible ? (x + 1) : (x + getPaginationPadding());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This check must come first, so that position 16 of a horizontal list is the MORE box
        // even though it falls inside the results.
        if (viewType == LibraryViewType.HORIZONTAL_LIST && (position == 16))
            return TYPE_MORE;
        // The loading slot is reserved whenever loading is visible or the loaded results are fewer
        // than the total count. In that case position results.size() is the loading cell, and the
        // footer moves one slot further. Example: 10 of 30 results loaded with the footer shown:
        // position 10 is loading, 11 is the footer, and any later position is padding.
        boolean hasLoading = (loadingVisible || (resultSet != null && results.size() < resultSet.getTotalCount()));
        if (hasLoading && (position == results.size())) return TYPE_LOADING;
        if (position >= results.size()) {
            return (showFooter && (position == results.size() + (hasLoading ? 1 : 0))) ? TYPE_FOOTER : TYPE_PADDING;
        }
        return TYPE_PRODUCT;
    }

    @Override
    public int getNextPositionByPage(int page) {
        // The superclass result is discarded; only the local computation below is returned.
        super.getNextPositionByPage(page);

        // Returns the last adapter position of the requested page, with the page clamped to the
        // last one. Example: pageSize 12 and page 1 give pos 23.
        int maxPage = getPaginationTotalPage() - 1;
        int pageIndex = (page >= maxPage) ? maxPage : page;
        int pos =  (pageIndex + 1) * pageSize - 1;
        //make sure to align with the left side first
        if (pos >= resultSet.getTotalCount()) {
            // Past the end, the position moves back by the empty columns of the last row. Example:
            // total 20, spanCount 3, pos 23: r = 2, so pos becomes 23 - 1 = 22.
            int r  = (spanCount > 1) ? (resultSet.getTotalCount() % spanCount) : 0;
            pos = pos - ((r > 0) ? (spanCount - r) : 0);
        }

        // On the last page with a footer, the position moves back spanCount - 1 cells. Example: 22
        // - 3 + 1 = 20.
        return showFooter && (pageIndex == (getPaginationTotalPage() - 1)) ? (pos - spanCount + 1) : pos;
    }

    @Override
    public int getPaginationTotalPage() {
        // Ceiling division of the slot count by pageSize; a footer adds one row of spanCount
        // slots. Example: total 25, footer on, spanCount 3, pageSize 12: (25 + 3 + 11) / 12 = 3
        // pages. With no result set or no page size the result is 0.
        if (resultSet == null || pageSize <= 0) {
            return 0;
        }
        return (resultSet.getTotalCount() + (showFooter ? spanCount : 0) + pageSize - 1)/ pageSize;
    }

    /**
     * Stores footer state without notifying the list; counts and types change only after the next
     * refresh, such as setLoadingVisible or a data change.
     */
    public void setFooter(boolean show, String message, boolean showSettings) {
        this.showFooter = show;
        this.footerText = message;
        this.showSettings = showSettings;
    }

    /**
     * Maps each index symbol to the first result position whose key starts with it. LinkedHashMap
     * keeps the symbols in the order the results are sorted. Results whose key is empty get no
     * entry, and a symbol that is already present keeps its earlier position.
     */
    public Map<String, Integer> getSectionIndexMap(int criteria) {
        Map<String, Integer> indexMap = new LinkedHashMap<>();
        for (int i = 0; i < results.size(); i++) {
            // criteria 7 and 8 index by title, all others by sort key
            String sortKey = (criteria == 7 || criteria == 8)
                    ? results.get(i).getTitle()
                    : results.get(i).getAuthor();
            if (!sortKey.isEmpty()) {
                String indexValue = getSectionIndex(sortKey);
                if (indexMap.get(indexValue) == null) {
                    indexMap.put(indexValue, i);
                }
            }
        }
        return indexMap;
    }

    /**
     * Upper-cases the first character using the default locale. Digits map to "#", A to Z map to
     * themselves, and anything else, including an empty value, maps to one shared fallback symbol.
     * Example: "zebra" gives "Z", "42 Days" gives "#" and "Éclair" gives the fallback.
     */
    private String getSectionIndex(String sortValue) {
        String value = (TextUtils.isEmpty(sortValue)) ? " " : sortValue.substring(0, 1).toUpperCase(Locale.getDefault()); //get first char
        if (value.matches("[0-9]")) {//number
            return "#";
        } else if (value.matches("[A-Z]")) {//letter
            return value;
        }
        return "\u2042";
    }

    private void onSettingsClick(View view) {
        listener.onSettingsRequested();
    }

    private void onDetailsClick(ResultsAdapter.ResultItem item, View view) {
        listener.onProductSelected(item);
    }

    private void onBuyClick(ResultsAdapter.ResultItem item, View view) {
        // When purchasing is disabled on the device, the buy tap is ignored and the listener is
        // not told.
        if (!DeviceUtils.purchaseDisabled()) {
            listener.onBuyRequested(item);
        }
    }

    /**
     * When EpdUtils.isEpd() is false, the row is removed locally with an animation; otherwise the
     * list is left for the listener to refresh. The listener is told in both cases. item.position
     * is the position stored at the last bind.
     */
    private void onRemoveClick(ResultsAdapter.ResultItem item, View view) {
        int position = item.position;
        if (!EpdUtils.isEpd() && (position < results.size())) {
            results.remove(position);
            notifyItemRemoved(position);
        }
        listener.onProductRemoved(item);
    }

    private void onProductClick(View view) {
        // The tag is the ResultItem created in createProductView and filled in bindProduct.
        // Wish-list taps set the analytics shop section before the selection is forwarded.
        if (resultSet.isWishList()) {
            AnalyticsManager.getInstance().pdpData.mShopSection = "WS";
        }
        listener.onProductSelected((ResultItem) view.getTag());
    }

    /**
     * Loads the product by its EAN through a blocking call on the thread that handles the long
     * press, and hands it to the wish-list manager. Returning true consumes the long press, so no
     * click follows.
     */
    private boolean onProductLongClick(ProductView2 productView, View view) {
        if (currentProduct != null && !currentProduct.isClosed()) {
            currentProduct.close();
        }
        currentProduct = Products.newPurchasableProductFromEanBlocking(context,
                productView.getBadgeInfo().getProduct().getEan(), listener.getUserAccount(),
                null);
        listener.getWishListManager().onInfo(currentProduct);
        return true;
    }

    /**
     * Position of the wish-list row whose swipe was last opened, so that opening another row can
     * close it.
     */
    private int selectedPosition;

    /**
     * Closes only the previously opened row's swipe layout. Nothing happens when the same row
     * reopens or the old row has no attached holder. It reads the recyclerView field, which is set
     * in onCreateViewHolder for wish-list LIST rows, the only rows given a swipe listener.
     */
    private void updateSelectionHighlight(int oldSelection, int newSelection) {
        if (oldSelection != newSelection) {
            ResultViewHolder oldHolder = (ResultViewHolder) recyclerView.findViewHolderForLayoutPosition(oldSelection);
            if (oldHolder != null) {
                oldHolder.swipeLayout.close(true);
            }
        }
    }

    private View createItemView(@NonNull ViewGroup parent) {
        return createProductView(parent);
    }

    /**
     * Picks the cover sizing for each layout. GRID uses a fixed width of coverWidth, or SMALL for
     * wish lists when EpdUtils.isEpd() and EpdUtils.isInRange(0f, 6.5f) both hold. Other layouts,
     * when EpdUtils.isEpd() is true, use a fixed height of coverHeight when it is positive.
     */
    private ProductView2 createProductView(@NonNull ViewGroup parent) {
        ProductView2 productView;
        if (viewType == LibraryViewType.GRID) {
            CoverSizeMode sizeMode = CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT;
            if (EpdUtils.isEpd() && EpdUtils.isInRange(0f, 6.5f) && resultSet.isWishList()) {
                sizeMode = CoverSizeMode.SMALL;
            }
            productView = new ProductView2(parent.getContext(), parent, productViewType, 3, sizeMode, coverWidth);
        } else if (viewType == LibraryViewType.HORIZONTAL_LIST) {
            productView = new ProductView2(parent.getContext(), parent, productViewType, 1, CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, coverWidth);
        } else {
            if (EpdUtils.isEpd()) { // EPD
                if (coverHeight > 0) {
                    productView = new ProductView2(parent.getContext(), parent, productViewType, 17,
                            CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, coverHeight);
                } else {
                    productView = new ProductView2(parent.getContext(), parent, productViewType, 17, CoverSizeMode.SMALL);
                }
            } else { // LCD: a row with the small cover beside the title (coverWidth is the whole row's width here)
                productView = new ProductView2(parent.getContext(), parent, productViewType, 8, CoverSizeMode.SMALL);
            }
        }

        // Each product view gets one ResultItem as its tag for its whole life; bindProduct
        // overwrites its fields on every bind, and the click handlers read it back from the tag.
        ResultItem item = new ResultItem();
        final PurchaseFlowButton btn = (PurchaseFlowButton)productView.findViewById(R.id.purchase_flow_button);
        item.purchaseButton = btn;
        if (btn != null) {
            btn.setListener(this);
        }
        productView.setTag(item);
        productView.setOnClickListener(view -> onProductClick(view));
        productView.setOnLongClickListener(view -> ShopResultsCursorAdapter.this.onProductLongClick(productView, view));
        // The touch handler returns false, so the click and long-click listeners still receive the
        // gesture.
        productView.setOnTouchListener((View v, MotionEvent event) -> onProductTouch(v, event));
        if (resultSet != null) {
            productView.setWishList(resultSet.isWishList());
        }
        return productView;
    }

    /**
     * Press feedback starts on ACTION_DOWN only when EpdUtils.isEpd() is false, while ACTION_UP is
     * always forwarded. Returning false lets normal click handling continue.
     */
    private static boolean onProductTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!EpdUtils.isEpd()) {
                    if (v instanceof ProductView2) {
                        ((ProductView2) v).onTouchDown();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (v instanceof ProductView2) {
                    ((ProductView2) v).onTouchUp();
                }
                break;
        }
        return false;
    }

    private void onMoreClick(View view) {
        listener.onMoreRequested();
    }

    /**
     * Column count of the grid. It is reset to 1 on attach and refreshed from the grid manager on
     * attach and on every span lookup. The page math and the first-row top gap both use it.
     */
    private int spanCount = 1;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int edgeSpacing;

    /**
     * The gaps of the result cells in pixels: beside each cell, below it and above the first row.
     * They take effect when the adapter is attached to its list.
     */
    public void setSpacing(int horizontal, int vertical, int edge) {
        horizontalSpacing = horizontal;
        verticalSpacing = vertical;
        edgeSpacing = edge;
    }

    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        spanCount = 1;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // The spacing decoration is added only when a gap was set before attach. It reads the
        // spacing fields each time offsets are computed.
        if (horizontalSpacing > 0 || verticalSpacing > 0 || edgeSpacing > 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull android.graphics.Rect outRect, @NonNull View view,
                                           @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Half the horizontal gap goes on each side, so neighbouring cells together
                    // show the full gap. Example: 16 px gives 8 px on each side. Positions in the
                    // first row get edgeSpacing on top instead of 0.
                    outRect.set(horizontalSpacing / 2, 0, horizontalSpacing / 2, verticalSpacing);
                    if (parent.getChildAdapterPosition(view) < spanCount) {
                        outRect.top = edgeSpacing;
                    }
                }
            });
        }
        // Only CustomGridLayoutManager gets the footer-aware span lookup; for any other manager
        // spanCount stays 1.
        if (lm instanceof CustomGridLayoutManager) {
            final CustomGridLayoutManager a = (CustomGridLayoutManager) lm;
            spanCount = a.getSpanCount();
            a.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    spanCount = a.getSpanCount();
                    // The footer takes every column and all other cells take one. spanCount is
                    // refreshed here so the page math follows column changes.
                    return (getItemViewType(position) == TYPE_FOOTER) ? a.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position; loading and padding cells need no binding.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_PRODUCT:
                bindProduct((ResultViewHolder)holder, position);
                break;
            case TYPE_MORE:
                holder.itemView.setOnClickListener(view -> onMoreClick(view));
                break;
            case TYPE_LOADING:
                break;//no need any binding
            case TYPE_FOOTER:
                bindFooter((FooterHolder)holder);
                break;
            case TYPE_PADDING:
                break;
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView;
        PlaceholderHolder holder;
        if (viewType == TYPE_MORE) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_details_gallery_more_item, parent, false);
            holder = new PlaceholderHolder(convertView);
            return holder;
        } else if (viewType == TYPE_FOOTER) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_results_footer_item, parent, false);
            // A positive coverHeight fixes the footer to the cover height so it lines up with the
            // product cells.
            if (coverHeight > 0) {//set cover height for fix size.
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.height = coverHeight;
                convertView.setLayoutParams(layoutParams);
            }
            FooterHolder footerHolder = new FooterHolder(convertView);
            return footerHolder;
        } else if (viewType == TYPE_LOADING) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_details_gallery_loading_item, parent, false);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            // The loading cell is coverWidth wide, the same as one product cell.
            layoutParams.width = coverWidth;
            convertView.setLayoutParams(layoutParams);
            if (EpdUtils.isEpd()) {
                convertView.findViewById(R.id.loading_text).setVisibility(View.GONE);
            }
            holder = new PlaceholderHolder(convertView);
            return holder;
        }
        convertView = createItemView(parent);
        final RecyclerView.ViewHolder viewHolder;
        View viewHolderView;
        // Wish lists in LIST layout nest the product inside a swipe-reveal wrapper whose hidden
        // area holds the remove action. The parent is kept as recyclerView for
        // updateSelectionHighlight.
        if (resultSet.isWishList() && (this.viewType == LibraryViewType.LIST)) {
            recyclerView = (RecyclerView) parent;
            viewHolderView = View.inflate(context, R.layout.swipe_to_reveal_wrapper, null);
            FrameLayout productContainer = viewHolderView.findViewById(R.id.product_container);
            productContainer.addView(convertView);
        } else {
            // With a positive coverHeight, the product sits horizontally centred in a fixed-size
            // frame, coverWidth wide (full width in LIST). Padding cells get the frame without a
            // product inside.
            if (coverHeight > 0) {
                int frameWidth = coverWidth;
                if (this.viewType == LibraryViewType.LIST) {
                    frameWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(frameWidth, coverHeight);
                viewHolderView = new FrameLayout(context);
                viewHolderView.setLayoutParams(lp);

                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(coverWidth, coverHeight, Gravity.CENTER_HORIZONTAL);
                if (viewType != TYPE_PADDING) {
                    ((FrameLayout) viewHolderView).addView(convertView, lp1);
                }
            } else if (resultSet.isWishList()) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolderView = new FrameLayout(context);
                viewHolderView.setLayoutParams(lp);

                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                if (viewType != TYPE_PADDING) {
                    ((FrameLayout) viewHolderView).addView(convertView, lp1);
                }
            } else {
                viewHolderView = convertView;
            }
        }
        // The holder keeps both the outer view and the product view; bindProduct works on the
        // product view.
        viewHolder = new ResultViewHolder(viewHolderView, (SelectableProduct)convertView);
        return viewHolder;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Restores the default span lookup so the grid manager stops calling back into this
        // adapter after detach.
        super.onDetachedFromRecyclerView(recyclerView);
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof CustomGridLayoutManager) {
            ((CustomGridLayoutManager)lm).setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        final ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // In staggered grids the footer spans every column; every other holder is explicitly set
        // back to a single column.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
            if (holder.getItemViewType() == TYPE_FOOTER) {
                sglp.setFullSpan(true);
            } else {
                sglp.setFullSpan(false);
            }
        }
    }

    /**
     * The position is stored on the tag before the bounds check, so a bind past the results still
     * updates it and then returns early.
     */
    private void bindProduct(ResultViewHolder holder, int position) {
        if (results == null) return;
        View v = ((View)holder.productView);

        ResultItem item = (ResultItem)v.getTag();
        item.position = position;

        if (position >= results.size()) {
            return;
        }
        Product product = results.get(position);

        updateWishFlag(product);
        if (item.purchaseButton != null) {
            item.purchaseButton.setListPosition(item.position);
        }

        item.productType = product.getProductType();
        // When the product has a sample EAN, item.ean takes the sample EAN and item.sampleEan
        // takes the product EAN; otherwise ean is the product EAN and sampleEan is empty.
        if (!TextUtils.isEmpty(product.getSampleEan())) {
            item.sampleEan = product.getEan();
            item.ean = product.getSampleEan();
            if (TextUtils.isEmpty(item.ean)) {// no sample ean, fall back to the product ean
                item.ean = product.getEan();
            }
        } else {
            item.ean = product.getEan();
            item.sampleEan = "";
        }
        item.title = product.getTitle();
        item.author = product.getAuthor();
        try {
            item.series = product.getSeriesTitle();
        } catch (NoSuchElementException e) {
            // a shop row has no series title: series stays unset
        }
        item.parentEan = product.getParentEan();
        item.format = product.getFormatType();
        item.coverUrl = product.getCoverImageUri();
        // item.product is built only when forNumber maps the product type to a ProductTypeV1; an
        // unknown type number leaves it null.
        ProductInfo.ProductTypeV1 cloudType = ProductInfo.ProductTypeV1.forNumber(product.getProductType());
        item.product = cloudType == null ? null : ProductV2.newBuilder()
                .setEan(product.getEan()).setProductType(cloudType).build();

        // When EpdUtils.isEpd() is true, the right-side area is shown only for wish lists, and the
        // buy_now label depends on whether the product is purchasable. Otherwise the price is
        // copied and the price_info_text view is used.
        if (EpdUtils.isEpd()) {
            View rightSideView = v.findViewById(R.id.right_side);
            if (rightSideView != null) {
                rightSideView.setVisibility(resultSet.isWishList() ? View.VISIBLE : View.GONE);
            }
            // buy-now button
            item.priceView = v.findViewById(R.id.buy_now);
            if (item.priceView != null) {
                if (!product.isPurchasable()) {
                    item.priceView.setText(R.string.btn_view_details);
                } else {
                    item.priceView.setText(R.string.buy_now);
                }
            }
        } else { // LCD
            try {
                item.price = product.getPrice();
            } catch (NoSuchElementException e) {
                // price stays unset
            }
            item.priceView = v.findViewById(R.id.price_info_text);
        }

        // The remove button is hidden for removable result sets and shown for wish lists that are
        // not removable; any other set leaves it unchanged.
        if (resultSet.isWishList() || resultSet.isRemovable()) {
            if (v.findViewById(R.id.remove_item) != null) {
                if (resultSet.isRemovable()) {
                    v.findViewById(R.id.remove_item).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.remove_item).setVisibility(View.VISIBLE);
                }
            }

        }
        // Tapping the price or buy view opens details for products that cannot be bought and
        // starts a purchase for those that can.
        if (item.priceView != null) {
            if (!product.isPurchasable()) {
                item.priceView.setOnClickListener(view -> onDetailsClick(item, view));
            } else {
                item.priceView.setOnClickListener(view -> onBuyClick(item, view));
            }
        }

        // The badge stays enabled unless the product is both purchasable and owned. It is set on
        // the shared template before forProduct builds this product's badge.
        badgeInfo.setEnabled(!product.isPurchasable() || !product.isOwned());
        BadgeInfo badgeInfo2 = this.badgeInfo.forProduct(product, true);

        bindBadgeListener(badgeInfo2, v);

        // Removal wiring: the product's own remove_item button is used when EpdUtils.isEpd() is
        // true or the layout is not LIST, and swipe dragging is locked in that LIST case. A LIST
        // layout with EpdUtils.isEpd() false uses the revealed bottom area of the swipe wrapper.
        // LIST rows are closed without animation on every bind because recycled holders may still
        // be open.
        if (resultSet.isWishList()) {
            View lockView;
            if (EpdUtils.isEpd() || (viewType != LibraryViewType.LIST)) {
                if (viewType == LibraryViewType.LIST) {
                    holder.swipeLayout.setLockDrag(true);
                }
                lockView = v.findViewById(R.id.remove_item);
            } else {
                lockView = holder.swipeLayout.findViewById(R.id.bottom_wrapper);
            }
            if (lockView != null) {
                lockView.setOnClickListener(view -> onRemoveClick(item, view));
            }
            if (viewType == LibraryViewType.LIST) {
                holder.swipeLayout.close(false);
                holder.swipeLayout.setSwipeListener(new SwipeListenerBase() {
                    @Override
                    public void onOpened(final SwipeRevealLayout layout) {
                        super.onOpened(layout);
                        // close the previously opened row and remember this one
                        updateSelectionHighlight(selectedPosition, position);
                        selectedPosition = position;
                    }
                });
            }
        }
    }

    /**
     * Base for the anonymous swipe listener in bindProduct, which overrides only onOpened.
     */
    abstract class SwipeListenerBase extends SwipeRevealLayout.SwipeListenerAdapter {
        SwipeListenerBase() {
            super();
        }
    }

    /**
     * Changes the Product object held in results; a null or empty id list leaves each flag as it
     * is.
     */
    private void updateWishFlag(Product product) {
        if (wishListIds != null && wishListIds.size() > 0) {
            if (wishListIds.contains(product.getEan())) {
                product.setWishListed(true);
            } else {
                product.setWishListed(false);
            }
        }
    }

    /**
     * Binds directly when not rotating or when scrolling is idle. Otherwise it starts a BindTask,
     * unless one already runs for this exact badge, and keeps only a weak reference to the task on
     * the view's tag.
     */
    private void bindBadgeListener(BadgeInfo badgeInfo, View view) {
        if (!isRotating || (scrollState == RecyclerView.SCROLL_STATE_IDLE)) {
            badgeInfo.setLoading(false);
            if (view instanceof ProductView2) {
                final ProductView2 productView = (ProductView2)view;
                productView.setProductViewType(productViewType);
                productView.bindBadge(Boolean.FALSE, badgeInfo);
            } else if (view instanceof SelectableProduct) {
                ((SelectableProduct) view).bindListener(badgeInfo, TriBox.CheckState.UNCHECKED);
            }
            return;
        }
        if (shouldStartTask(badgeInfo, view)) {
            BindTask task = new BindTask(view);
            ResultItem item = (ResultItem) view.getTag();
            item.taskRef = new WeakReference<>(task);
            badgeInfo.setLoading(false);
            if (view instanceof ProductView2) {
                final ProductView2 productView = (ProductView2)view;
                productView.setProductViewType(productViewType);
                productView.bindBadge(Boolean.TRUE, badgeInfo);
            } else if (view instanceof SelectableProduct) {
                ((SelectableProduct) view).bindListener(badgeInfo, TriBox.CheckState.UNCHECKED);
            }
            final PurchaseFlowButton purchaseButton = item.purchaseButton;
            if (purchaseButton != null) {
                purchaseButton.refresh();
                purchaseButton.setVisibility(View.VISIBLE);
            }
            task.execute(badgeInfo);
        }
    }

    /**
     * Returns false when the view's current task already holds this same BadgeInfo instance
     * (compared by reference). Otherwise it cancels any other running task and returns true.
     */
    private static boolean shouldStartTask(BadgeInfo badgeInfo, View view) {
        BindTask task = getBindTask(view);
        if (task != null) {
            if (task.badgeInfo == badgeInfo) {
                return false;
            } else {
                // Cancel previous task
                task.cancel(true);
            }
        }
        return true;
    }

    /**
     * The else branch is reached only if the footer is bound after showFooter was turned off
     * without a refresh; the settings click listener is set again on every bind.
     */
    private void bindFooter(FooterHolder holder) {
        if (showFooter) {
            holder.container.setVisibility(View.VISIBLE);
            holder.message.setText(footerText);
            holder.settingsButton.setVisibility(showSettings ? View.VISIBLE : View.GONE);
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onSettingsClick(view);
                }
            });
        } else {
            holder.container.setVisibility(View.GONE);
        }
    }

    /**
     * The whole inflated view serves as the container that bindFooter shows or hides.
     */
    public static class FooterHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView message;
        public View settingsButton;
        public FooterHolder(View v) {
            super(v);
            container = v;
            message = (TextView) v.findViewById(R.id.footer_msg);
            settingsButton = v.findViewById(R.id.settings_button);
        }
    }

    public static class PlaceholderHolder extends RecyclerView.ViewHolder {
        PlaceholderHolder(View v) {
            super(v);
        }
    }

    /**
     * Callbacks this adapter raises; onPurchaseRequested receives onCartUpdated's arguments
     * position by position.
     */
    public interface Listener {
        public void onProductSelected(ResultItem item);
        public void onProductRemoved(ResultItem item);
        public void onMoreRequested();
        public ProductActionListener getWishListManager();
        public CloudRequestService getUserAccount();
        public void onPurchaseRequested(String ean,
                                        int productType, String sampleEan, int price, String title, String author, String image);
        public void onSettingsRequested();
        public void onRefreshRequested();
        public void onBuyRequested(ResultItem item);
    }

    /**
     * Only sets analytics flags; the cart change itself arrives through onCartUpdated.
     */
    @Override
    public void onBuySelected(String ean, int productType, String sampleEan) {
        AnalyticsManager.getInstance().pdpData.mBuySelected = true;
        AnalyticsManager.getInstance().purchaseData.isSearchPurchase = true;
    }

    /**
     * The forwarded item carries only the EAN; the row and content type are used only for logging.
     */
    @Override
    public void onProductViewed(String id, int row, int contentType, String imprId,
                                String recDetails, String view) {
        Log.d("ShopResultsCursorAdapter", "RCA view product: ean = " + id + ", position = " + row +
                ", productType = " + contentType);
        if (listener != null) {
            ResultItem item = new ResultItem();
            item.ean = id;
            listener.onProductSelected(item);
        }
    }

    @Override
    public void onProductEvent(String view, int type) {

    }

    /**
     * While rotating and scrolling, product binds go through a BindTask instead of binding
     * directly.
     */
    public void setRotating(boolean rotating) {
        this.isRotating = rotating;
    }

    /**
     * Refreshes every row because the item count and types depend on loadingVisible, then tells
     * the superclass click listener, if one is set.
     */
    public void setLoadingVisible(boolean visible) {
        this.loadingVisible = visible;
        notifyDataSetChanged();
        if (clickListener != null) {
            clickListener.onLoadingVisibilityChanged();
        }
    }

    /**
     * "All Types", "Free" or an out-of-box display selects MIXED. Otherwise the first ProductMix
     * whose name contains the display type, upper-cased in the default locale, is chosen; for
     * example "Book" picks the first name containing "BOOK". With no match the previous value is
     * kept. displayType must not be null.
     */
    public void setDisplayType(final  String displayType, final boolean selectedOutOfBoxDisplay) {
        if (displayType.equals("All Types") || displayType.equals("Free") ||
                (selectedOutOfBoxDisplay)) {
            productViewType = ProductMix.MIXED;
            return;
        }
        for(ProductMix type: ProductMix.values()) {
            if (type.name().contains(displayType.toUpperCase())) {
                productViewType = type;
                return;
            }
        }
    }

    /**
     * Replaces the result set without notifying the list. Several paths, such as
     * onCreateViewHolder and getNextPositionByPage, dereference it without a null check.
     */
    public void setResultSet(ShopQuery resultSet) {
        this.resultSet = resultSet;
    }
}
