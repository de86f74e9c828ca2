/*
 * Adapts the search framework's promoted suggestions to a RecyclerView by wrapping a
 * SuggestionResultsCursorAdapter. Each time notifyDataSetChanged is called, the current promoted
 * suggestions are pushed into the inner adapter as a SmartProductCursor, or null when there are
 * none. The framework gets that inner adapter from getListAdapter. Size hints and pagination
 * settings are passed straight through to the inner adapter.
 */
package com.lorvoro.lib.shop.adapter;

import com.lorvoro.lib.library.LibraryConstants;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.search.SuggestionPosition;
import com.lorvoro.lib.search.ui.SuggestionViewFactory;
import com.lorvoro.lib.search.ui.SuggestionsAdapterBase;
import com.lorvoro.lib.search.ui.SuggestionsListAdapter;
import com.lorvoro.productview.ProductView2;

public class SuggestionsRecyclerAdapter extends SuggestionsAdapterBase<RecyclerView.Adapter> {
  private static final String TAG = "QSB." + SuggestionsListAdapter.class.getSimpleName();

  private SuggestionResultsCursorAdapter mAdapter;

  /** use grid pattern */
  public SuggestionsRecyclerAdapter(
      Context context,
      SuggestionViewFactory pSuggestionViewFactory,
      SuggestionResultsCursorAdapter.OnItemSelectListener listener) {
    super(pSuggestionViewFactory);

    // No row limit is set here, so the limit stays at 0 and every product is shown. The inner
    // adapter is built with the application context.
    mAdapter =
        new SuggestionResultsCursorAdapter(
            NookApplication.getContext(),
            null,
            ViewType.GRID,
            false,
            listener);
  }

  /** use specific pattern */
  public SuggestionsRecyclerAdapter(
      Context context,
      SuggestionViewFactory pSuggestionViewFactory,
      ViewType viewType,
      int limit,
      SuggestionResultsCursorAdapter.OnItemSelectListener listener) {
    super(pSuggestionViewFactory);

    mAdapter =
        new SuggestionResultsCursorAdapter(
            NookApplication.getContext(),
            null,
            viewType,
            false,
            listener);
    // A limit of zero or less leaves the row count uncapped.
    mAdapter.setLimit(limit);
  }

  @Override
  public SuggestionPosition getSuggestion(long position) {
    // The long position is cast to int and paired with the current promoted suggestions.
    return new SuggestionPosition(getCurrentPromotedSuggestions(), (int) position);
  }

  // QSB functions to interact with Suggestion list

  @Override
  public RecyclerView.Adapter<RecyclerView.ViewHolder> getListAdapter() {
    return mAdapter;
  }

  @Override
  public void notifyDataSetChanged() {
    // Null or empty promoted suggestions clear the inner adapter by passing a null cursor.
    if ((getCurrentPromotedSuggestions() != null)
        && (getCurrentPromotedSuggestions().getCount() != 0)) {
      mAdapter.changeCursor(getCurrentPromotedSuggestions().getSmartProductCursor());
    } else {
      mAdapter.changeCursor(null);
    }
  }

  @Override
  public void notifyDataSetInvalidated() {
    // just override this function do nothing.
  }

  @Override
  public boolean willPublishNonPromotedSuggestions() {
    // Only promoted suggestions are ever shown by this adapter.
    return false;
  }

  @Override
  public void setHideGroupView(boolean pbHideGroupView) {
    // nothing to do
  }

  public void setProductViewHint(ProductView2.CoverSizeMode size, int sizeValue) {
    mAdapter.setProductViewHint(size, sizeValue);
  }

  public void setPaginationInfo(int itemsPerPage, int itemHeight, int totalPages) {
    mAdapter.setPaginationInfo(itemsPerPage, itemHeight, totalPages);
  }
}
