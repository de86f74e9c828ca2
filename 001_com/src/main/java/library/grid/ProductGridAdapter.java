/*
 * Turns a product list into grid or list rows for a RecyclerView and routes taps on those rows to
 * a ProductActionListener. Items arrive through updateProducts. onCreateViewHolder builds a
 * product view, tags it with a ResultItem and attaches click handlers. bindItem later writes the
 * row position into that tag and binds badge info built for the product. Click handlers read the
 * tag and the view's product, then call the listener or its wish list manager to show info,
 * download, delete or act on the product. setMaxItems can cap the row count.
 */
package library.grid;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductList;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.LibraryGridSearchProductView;
import com.lorvoro.productview.LibraryListProductView;
import com.lorvoro.productview.SelectableProduct;

import com.lorvoro.app.lib.R;

/**
 * ProductGridAdapter.java
 * <p>
 * Encapsulates creating corresponding ProductView for a {@link ProductList}.
 */

public class ProductGridAdapter extends ResultsAdapter {

    /**
     * Receives single-click and long-click actions; its wish list manager handles info, download
     * and delete requests.
     */
    private ProductActionListener actionListener;
    /**
     * Zero, the default, shows every item; a positive value caps getItemCount.
     */
    private int maxItems = 0;
    /**
     * Passed as the selected argument of single-click actions; only the second constructor sets
     * it.
     */
    private boolean compact = false;
    /**
     * Pixel margin read from resources and handed to the badge builder.
     */
    private int coverMargin;

    public interface ProductActionListener {
        void onProductAction(boolean edit, boolean selected, int position, Product product);
        public app.library.ProductActionListener getWishListManager();
    }

    public ProductGridAdapter(Context context, Cursor data, LibraryViewType viewType, boolean autoRequery, ProductActionListener listener) {
        super(context, viewType, data, null, autoRequery);
        actionListener = listener;
        coverMargin = this.context.getResources().getDimensionPixelSize(R.dimen.library_grid_cover_margin);
        // Row ids equal positions (see getItemId), so an id follows the slot rather than the
        // product.
        setHasStableIds(true);
    }

    public ProductGridAdapter(Context context, Cursor data, boolean isCompact, LibraryViewType viewType, boolean autoRequery, ProductActionListener listener) {
        super(context, viewType, data, null, autoRequery);
        actionListener = listener;
        coverMargin = this.context.getResources().getDimensionPixelSize(R.dimen.library_grid_cover_margin);
        compact = isCompact;
        setHasStableIds(true);
    }

    public void updateProducts(ProductList items) {
        // After replacing the items, this reports the full list size to any count listener rather
        // than the maxItems cap, then redraws every row.
        setItems(items);

        if (resultCountListener != null) {
            int itemCount = this.items.size();
            resultCountListener.onCountChanged(itemCount);
        }
        notifyDataSetChanged();
    }

    public void setMaxItems(int max) {
        maxItems = max;
    }

    // Tells single clicks from double clicks by waiting 200 ms before acting.
    class ProductClickListener implements View.OnClickListener {

        /**
         * Counts taps within the current 200 ms window and is reset to zero after each dispatch.
         */
        private int clicks = 0;
        /**
         * Position and product come from the most recent tap, so a double tap acts on the item
         * tapped last.
         */
        private int position = 0;
        private Product product;
        private final Runnable clickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Example: taps at 0 ms and 150 ms leave clicks at 2 when the runnable
                        // fires at 350 ms, so the product is downloaded instead of opened.
                        if (clicks >= 2) {
                           if (product != null) {
                               actionListener.getWishListManager().onDownload(product);
                           }
                        } else if (clicks == 1){
                            if (product != null) {
                                actionListener.onProductAction(false, compact, position, product);
                            }
                        }
                        clicks = 0;
                    }
                };

        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            // Taps on views that are not product views, or that lack a ResultItem tag, are
            // ignored.
            if ((v instanceof SelectableProduct) && (object instanceof ResultItem)) {
                position = ((ResultItem)object).position;
                product = ((SelectableProduct) v).getProduct();
                clicks++;
                // Cancelling the pending runnable before reposting restarts the 200 ms wait, so
                // the action fires only after the taps stop.
                v.removeCallbacks(clickRunnable);
                v.postDelayed(clickRunnable, 200);
            }
        }
    }

    private void onMoreClicked(SelectableProduct view, View sender) {
        actionListener.getWishListManager().onInfo(view.getProduct());
    }

    private void onStatusIconClicked(SelectableProduct view, ViewGroup parent, View sender) {
        // Deletable products go to the delete handler; other products are submitted to the shared
        // task executor with the parent's context.
        if (view.getProduct() != null) {
            if (view.getProduct().isUserDeletable()) {
                actionListener.getWishListManager().onDelete(view.getProduct());
            } else {
                ProductTaskExecutor.Companion.getInstance().submitWithContext(parent.getContext(), view.getProduct(), null, true, null);
            }
        }
    }

    private boolean onProductLongClick(SelectableProduct view, View sender) {
        // Products not yet downloaded show info; downloaded products, or a view with no product,
        // go to onProductAction with position 0. Returning true consumes the long press so no
        // click follows.
        if (view.getProduct() != null && !view.getProduct().isDownloaded()) {
            actionListener.getWishListManager().onInfo(view.getProduct());
        } else {
            actionListener.onProductAction(false, false, 0, view.getProduct());
        }
        return true;
    }

    private SelectableProduct createProductView(@NonNull ViewGroup parent) {
        SelectableProduct productView;

        // List rows also get a more button wired to info and a status icon wired to delete or the
        // task executor; grid rows get neither.
        if (viewType == LibraryViewType.LIST) {
            productView = LibraryListProductView.ProductHolder
                    .create(LayoutInflater.from(parent.getContext()), parent, new LibraryListProductView.ProductHolder.Params(false, null, null)).getProductView();
            View moreButton = ((LibraryListProductView) productView).getMoreButton();
            if (moreButton != null) {
                moreButton.setOnClickListener((buttonView) -> onMoreClicked(productView, buttonView));
            }
            View statusIcon = ((LibraryListProductView) productView).getStatusIconView();
            if (statusIcon != null) {
                statusIcon.setOnClickListener((buttonView) -> onStatusIconClicked(productView, parent, buttonView));
            }
        } else {
            productView = LibraryGridSearchProductView.GridSearchHolder
                    .create(LayoutInflater.from(parent.getContext()), parent,
                            new LibraryGridSearchProductView.GridSearchHolder.GridSearchParams(null,
                                    null)).getProductView();
        }

        // The ResultItem tag links binding and clicks: bindItem writes the position into it and
        // ProductClickListener reads it back.
        ResultItem resultItem = new ResultItem();
        View resultProductView = (View) productView;
        resultProductView.setTag(resultItem);
        // A new listener per view keeps each view's tap count separate.
        resultProductView.setOnClickListener(new ProductClickListener());
        resultProductView.setOnLongClickListener((view)-> onProductLongClick(productView, view));
        return productView;
    }

    @Override
    protected void clearState() {
        // nothing to clear
    }

    protected void applyGridStyle(boolean showProgressBar) {
        // A fresh builder is made on each bind because the badge set depends on the product; a
        // coverMargin of zero or more turns on margin removal.
        badgeBuilder = new BadgeInfo.Builder()
                .showStandardBadgeInfo().removeCoverMargin(coverMargin >= 0, coverMargin);
        // Lending, download progress and archived badges are added unless the caller passes true.
        if (!showProgressBar) {
            badgeBuilder.showStandardBadgeInfo().showLendingInfo().showDownloadProgress().showArchivedInfo();
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        // Example: 12 items with maxItems 5 give 5 rows; with maxItems 0 all 12 show.
        return (maxItems > 0) ? Math.min(items.size(), maxItems) : items.size();
    }

    @Override
    protected int getExtraItemCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, matching the stable ids set in the constructors.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The grid layout maps to type 0 and any other layout to 1.
        return (viewType == LibraryViewType.GRID) ? 0 : 1;
    }

    private void bindItem(ResultCountHeader holder, int position) {

        boolean isDownloaded;
        int progress = 0;

        if (items == null) {
            return;
        }

        // The position is stored in the tag before the range check, so clicks report it even when
        // no product is bound.
        ResultItem one = (ResultItem) ((View)holder.productView).getTag();
        one.position = position;

        // Positions past the item list, or null products, leave the view as it was last bound.
        if (position < items.size()) {
            Product product = items.get(position);

            if (product == null) {
                return;
            }

            isDownloaded = product.isDownloaded();

            // Progress is read only for downloaded products; otherwise it stays 0.
            if (isDownloaded) {
                progress = product.getDownloadProgress();
            }

            // Example: a downloaded product at progress 0 passes true; one at progress 40, or one
            // not downloaded, passes false and gets the extra badges.
            applyGridStyle(isDownloaded && progress == 0);

            try {
                BadgeInfo info = badgeBuilder.create(product, true);
                holder.productView.bindListener(info, null);
            } catch (Exception exception) {
                // a failed bind leaves the item as it is
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ResultCountHeader)holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SelectableProduct productView = createProductView(parent);
        View productItem = (View)productView;
        // When a fixed itemHeight is set, the product view is wrapped in a container of that
        // height; list rows fill the parent width and grid rows use itemWidth.
        if (itemHeight > 0) {
            int width = (this.viewType == LibraryViewType.LIST) ? ViewGroup.LayoutParams.MATCH_PARENT : itemWidth;
            FrameLayout container = new FrameLayout(context);
            container.setLayoutParams(new ViewGroup.LayoutParams(width, itemHeight));
            int gravity = Gravity.CENTER_HORIZONTAL;
            // On EPD screens the product is also centred vertically and keeps its own layout
            // height inside the container.
            if (EpdUtils.isEpd()) {
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            }
            int productHeight = itemHeight;
            if (EpdUtils.isEpd()) {
                ViewGroup.LayoutParams params = productItem.getLayoutParams();
                if (params != null) {
                    productHeight = params.height;
                }
            }
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, productHeight, gravity);
            container.addView(productItem, layout);
            productItem = container;
        }
        // The holder keeps the outer item and the product view apart, so bindItem can reach the
        // tagged product view inside any container.
        return new ResultCountHeader(productItem, productView);
    }
}
