/*
 * Connects a search controller's cursor to a product grid or list. Each constructor builds a
 * ProductGridAdapter with no cursor of its own. updateAdapter later pushes the current cursor's
 * product list into it. The search framework reads rows through getItem and displays the wrapped
 * adapter returned by getAdapter.
 */
package library.grid;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.search.SearchResultItem;
import com.lorvoro.lib.search.ui.BaseThreadPool;
import com.lorvoro.lib.search.ui.SearchViewController;
import com.lorvoro.productview.ProductView2;

/**
 * LibrarySearchAdapter.java
 * <p>
 * Adapter implementation, specifically implemented for supporting the display of
 * search results for the Library view.
 */

public class LibrarySearchAdapter extends BaseThreadPool<RecyclerView.Adapter<?>> {
    /**
     * Assigned only in the constructors and returned by getAdapter, so the RecyclerView and
     * updateAdapter work on the same object.
     */
    private ProductGridAdapter productAdapter;

    /**
     * Uses the grid constructor without a compact flag, so single-click actions report selected as
     * false; the adapter is built on the application context.
     */
    public LibrarySearchAdapter(Context context, SearchViewController searchView, ProductGridAdapter.ProductActionListener actionListener) {
        super(searchView);
        productAdapter = new ProductGridAdapter(NookApplication.
                getContext(), null, LibraryViewType.GRID, false, actionListener);
    }

    /**
     * Passes true as the compact flag, which the grid adapter forwards as the selected argument of
     * single-click actions.
     */
    public LibrarySearchAdapter(Context context, SearchViewController searchView,
                                LibraryViewType viewType, ProductGridAdapter.ProductActionListener actionListener) {
        super(searchView);
        productAdapter = new ProductGridAdapter(NookApplication.
                getContext(), null, true, viewType, false, actionListener);
    }

    /**
     * The isTrending flag becomes the compact flag, and maxItems caps the rows shown; zero or a
     * negative value leaves no cap.
     */
    public LibrarySearchAdapter(Context context, SearchViewController searchView,
                                boolean isTrending, LibraryViewType viewType, int maxItems,
                                ProductGridAdapter.ProductActionListener actionListener) {
        super(searchView);
        productAdapter = new ProductGridAdapter(NookApplication.
                getContext(), null, isTrending, viewType, false, actionListener);
        productAdapter.setMaxItems(maxItems);
    }

    @Override
    public SearchResultItem getItem(long position) {
        // Moves the shared cursor to the row before building the item; the long position is
        // narrowed to int.
        getCursor().moveToPosition((int) position);
        return SearchResultItem.Companion.create(getCursor());
    }

    public void setCoverWidth(final ProductView2.CoverSizeMode mode, int width) {
        productAdapter.setCoverSize(mode, width);
    }

    @Override
    public void updateAdapter() {
        // A missing or empty cursor clears the grid by passing null instead of reading a product
        // list from the cursor.
        if (getCursor() == null || getCursor().getCount() == 0) {
            productAdapter.updateProducts(null);
        } else {
            productAdapter.updateProducts(getCursor().getProductList());
        }
    }

    @Override
    public void onVisibilityChanged(boolean isShowing) { }

    @Override
    public void onDetach() { }

    @Override
    public boolean isEmptyStateShown() {
        return false;
    }

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return productAdapter;
    }
}
