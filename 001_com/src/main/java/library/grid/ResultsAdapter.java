package library.grid;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductList;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.widget.SwipeRevealLayout;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.productview.SelectableProduct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.bn.nook.model.ShopQuery;

/**
 * The base of the result lists of the shop and the library search: the products of a cursor (or
 * a product list) in a grid, strip or list, with the sizes of their covers, the paging of e-paper
 * screens and the listener told of the count each time the rows change.
 */
public abstract class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of the number of rows after each change of the cursor, and when it is cleared. */
    public interface ResultClickListener {
        void onItemSelected(int count);

        void onCleared();

        default void onLoadingVisibilityChanged() {
        }
    }

    public interface ResultCountListener {
        void onCountChanged(int count);
    }

    /** What a row's views and click handlers know of its product. */
    public static class ResultItem {
        public int position;
        public String ean;
        public String sampleEan;
        public int productType;
        public String title;
        public String author;
        public String series;
        /** The product an issue belongs to (its subscription), else the product itself. */
        public String parentEan;
        public String format;
        public String coverUrl;
        /** The row's product as the cloud types it (EAN and product type); null for a type it has no name for. */
        public com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 product;
        public float price;
        public TextView priceView;
        public PurchaseFlowButton purchaseButton;
        WeakReference<BindTask> taskRef;
    }

    /** A row of the library search lists: the outer view and the product tile in it. */
    public static class ResultCountHeader extends RecyclerView.ViewHolder {
        public final SelectableProduct productView;

        public ResultCountHeader(View itemView, SelectableProduct productView) {
            super(itemView);
            this.productView = productView;
        }
    }

    /** A row of the shop lists; wishlist rows in a list sit in a swipe-to-remove layout. */
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        public final SelectableProduct productView;
        public final SwipeRevealLayout swipeLayout;

        public ResultViewHolder(View itemView, SelectableProduct productView) {
            super(itemView);
            this.productView = productView;
            swipeLayout = itemView instanceof SwipeRevealLayout ? (SwipeRevealLayout) itemView : null;
        }
    }

    /** Binds a tile's badge info off the scroll, while the list turns. */
    protected static class BindTask extends AsyncTask<BadgeInfo, Void, BadgeInfo> {
        final WeakReference<View> viewRef;
        BadgeInfo badgeInfo;

        BindTask(View view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected BadgeInfo doInBackground(BadgeInfo... infos) {
            badgeInfo = infos[0];
            return badgeInfo;
        }

        @Override
        protected void onPostExecute(BadgeInfo info) {
            View view = viewRef.get();
            if (!isCancelled() && view instanceof ProductView2) {
                ((ProductView2) view).bind(false, info);
            }
        }
    }

    protected static BindTask getBindTask(View view) {
        Object tag = view.getTag();
        if (tag instanceof ResultItem && ((ResultItem) tag).taskRef != null) {
            return ((ResultItem) tag).taskRef.get();
        }
        return null;
    }

    protected final Context context;
    protected LibraryViewType viewType;
    protected Cursor cursor;
    protected ShopQuery resultSet;
    protected final boolean isStart;
    /** The products of the cursor's rows. */
    protected List<Product> results = new ArrayList<>();
    /** The products handed in as a list (the library search). */
    protected ProductList items;
    protected BadgeInfo badgeInfo;
    protected BadgeInfo.Builder badgeBuilder;
    protected ResultClickListener clickListener;
    protected ResultCountListener resultCountListener;
    protected ProductView2.CoverSizeMode coverSizeMode;
    protected int coverWidth;
    protected int coverHeight;
    protected int itemWidth;
    protected int itemHeight;
    /** Items of one e-paper page; 0 when the list scrolls. */
    protected int pageSize;
    protected int maxItems;
    protected boolean loadingVisible;
    protected boolean isRotating;
    protected boolean selectable;
    protected int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    protected ResultsAdapter(Context context, LibraryViewType viewType, Cursor cursor,
                             ShopQuery resultSet, boolean isStart) {
        this.context = context;
        this.viewType = viewType;
        this.resultSet = resultSet;
        this.isStart = isStart;
        readCursor(cursor);
    }

    /** Asks the owner for fresh rows. */
    protected void refreshData() {
    }

    protected void clearState() {
    }

    /** Cells after the products, such as the footer. */
    protected int getExtraItemCount() {
        return 0;
    }

    /** Empty cells that fill out the last e-paper page. */
    protected int getPaginationPadding() {
        return 0;
    }

    /** The 1-based page that holds the given number of cells. */
    protected int getPaginationPosition(int itemCount) {
        return pageSize <= 0 ? 0 : (itemCount + pageSize - 1) / pageSize;
    }

    public int getPaginationTotalPage() {
        return getPaginationPosition(getItemCount());
    }

    /** The last position of the given 0-based page. */
    public int getNextPositionByPage(int page) {
        return Math.max(0, Math.min(getItemCount(), (page + 1) * pageSize) - 1);
    }

    public void setResultClickListener(ResultClickListener listener) {
        clickListener = listener;
    }

    public void setResultCountListener(ResultCountListener listener) {
        resultCountListener = listener;
    }

    public void setViewType(LibraryViewType viewType) {
        this.viewType = viewType;
    }

    public void setResultMode(LibraryViewType viewType) {
        setViewType(viewType);
    }

    public void setCoverSize(ProductView2.CoverSizeMode mode, int width) {
        coverSizeMode = mode;
        coverWidth = width;
    }

    /**
     * The items of one e-paper page, the spacing between cells and a cell's height (0 keeps the
     * covers' own height).
     */
    public void setItemSize(int pageSize, int spacing, int itemHeight) {
        this.pageSize = pageSize;
        this.itemHeight = itemHeight;
        if (itemHeight > 0) {
            coverHeight = itemHeight;
        }
    }

    public int getRowHeight() {
        return itemHeight > 0 ? itemHeight : coverHeight;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setScrollState(int state) {
        scrollState = state;
    }

    public void setItems(ProductList items) {
        this.items = items;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of a new cursor, or none; the old cursor is left to its owner. */
    public void changeCursor(Cursor newCursor) {
        readCursor(newCursor);
        notifyDataSetChanged();
        if (clickListener != null) {
            if (newCursor == null) {
                clickListener.onCleared();
            } else {
                clickListener.onItemSelected(results.size());
            }
        }
    }

    private void readCursor(Cursor newCursor) {
        cursor = newCursor;
        results = new ArrayList<>();
        if (newCursor != null && !newCursor.isClosed()) {
            for (int i = 0; i < newCursor.getCount(); i++) {
                Product product;
                if (newCursor instanceof JoinedCursor) {
                    // A wishlist's rows: the shop's product rows are the primary cursor when the
                    // list was filtered, else the first joined one, where a wishlist entry with no
                    // shop row is left out.
                    JoinedCursor joined = (JoinedCursor) newCursor;
                    joined.moveToPosition(i);
                    Cursor shopRows = joined.getPrimaryCursor() instanceof SmartProductCursor
                            ? joined.getPrimaryCursor() : joined.getJoinedCursor(0);
                    product = shopRows != joined.getPrimaryCursor() && joined.isEmptyRow(shopRows) ? null
                            : Products.newCachedPurchasableProductFromCursorAtPosition(shopRows, shopRows.getPosition());
                } else {
                    newCursor.moveToPosition(i);
                    product = Products.newCachedPurchasableProductFromCursorAtPosition(newCursor, i);
                }
                if (product != null) {
                    results.add(product);
                }
            }
        }
    }

    /** Drops the rows and the state of the tiles when the screen goes. */
    public void release() {
        clearState();
        cursor = null;
        results = new ArrayList<>();
        items = null;
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
            scrollState = newState;
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(scrollListener);
    }
}
