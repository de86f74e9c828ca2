/*
 * Shows search-suggestion products in a RecyclerView, as a grid or a list, with header and footer
 * rows for view types 1 and 2 and product cells for every other type. Each product cell is a
 * ProductView2 whose tag is a ViewContainer; binding stores the row position there, and the click
 * listener reads it back to report the chosen item to the OnItemSelectListener. New data arrives
 * through changeCursor, which refills the product list from the cursor and then refreshes the
 * view. getItemCount can cap the row count with setLimit, and this adapter never pages in more
 * data.
 */
package com.lorvoro.lib.shop.adapter;

import com.lorvoro.lib.library.LibraryConstants;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.SmartProductCursor;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.v4.ProductItemInterface;
import com.lorvoro.lib.library.widget.LibraryCursorAdapter;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

public class SuggestionResultsCursorAdapter extends ResultsCursorAdapter {
  /**
   * Maximum number of rows to show; zero or less means no cap.
   */
  private int mQueryLimit = 0;
  /**
   * Cover margin in pixels, read once from resources and handed to each new badge builder.
   */
  private int mPv2HintCustomMargin = 0;
  private OnItemSelectListener mItemSelectListener;

  public SuggestionResultsCursorAdapter(
      Context c,
      Cursor sc,
      ViewType type,
      boolean mixedView,
      OnItemSelectListener listener) {
    super(c, type, sc, null, mixedView);
    mItemSelectListener = listener;
    mPv2HintCustomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.library_grid_cover_margin);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == 1) {
      View view =
          LayoutInflater.from(mContext).inflate(R.layout.library_titles_header_item, parent, false);
      return new LibraryCursorAdapter.HeaderViewHolder(view);
    }

    if (viewType == 2) {
      View view =
          LayoutInflater.from(mContext).inflate(R.layout.library_titles_footer_item, parent, false);
      return new LibraryCursorAdapter.FooterViewHolder(view);
    }

    // When a page item height is set, the product view is wrapped in a fixed-height FrameLayout so
    // every row takes the same height on a page. In LIST mode the wrapper fills the parent's
    // width, otherwise it uses the size hint, and the product view is centred inside it. The
    // holder keeps both the outer view and the product view, because binding and the click tag
    // work on the product view.
    ProductView2 pv = getProductView(parent);
    ViewGroup viewForRecyclerView = pv;
    if (mPageItemHeight > 0) {
      int width = mViewType == ViewType.LIST 
        ? LinearLayout.LayoutParams.MATCH_PARENT : mPv2HintCustomSize;
      viewForRecyclerView = new FrameLayout(mContext);
      viewForRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(width, mPageItemHeight));
      ((FrameLayout) viewForRecyclerView)
          .addView(pv, new FrameLayout.LayoutParams(mPv2HintCustomSize, mPageItemHeight, Gravity.CENTER_HORIZONTAL));
    }

    return new ProductViewHolder(viewForRecyclerView, pv);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    bindProductViewHolder((ProductViewHolder) holder, position);
  }

  @Override
  public int getItemCount() {
    // No products yet, for example before the first cursor arrives, gives an empty list.
    if (mProducts == null) {
      return 0;
    }

    int limit = mQueryLimit;
    int size = mProducts.size();

    // A positive limit only caps the count: with 12 products and a limit of 5 this returns 5, and
    // with a limit of 0 it returns 12.
    if (limit > 0) {
      return Math.min(size, limit);
    } else {
      return size;
    }
  }

  public void setLimit(int limit) {
    mQueryLimit = limit;
  }

  /**
   * Zero here means the adapter adds no empty placeholder rows.
   */
  @Override
  protected int getEmptyCount() {
    return 0;
  }

  /**
   * Suggestions are shown only as delivered by the cursor, so there is nothing further to load.
   */
  @Override
  protected void fetchMoreData() {
    // nothing to do
  }

  private ProductView2 getProductView(ViewGroup parent) {

    final ProductView2 pv2;
    // GRID cells are built with the custom size hint and always show their label in appliance
    // mode. List cells use the size hint when one is set, and otherwise fall back to the
    // search-results product view height from resources.
    if (mViewType == ViewType.GRID) {
      pv2 = new ProductView2(mContext, parent,
          ProductView2.ProductMix.MIXED,
          1,
          ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT,
          mPv2HintCustomSize, true);

      if (EpdUtils.isApplianceMode()) {
        pv2.setAlwaysShowLabel(true);
      }
    } else {
      if (mPv2HintCustomSize > 0) {
        pv2 = new ProductView2(mContext, parent,
            ProductView2.ProductMix.MIXED,
            8,
            ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT,
            mPv2HintCustomSize);
      } else {
        pv2 = new ProductView2(mContext, parent,
            ProductView2.ProductMix.MIXED,
            8,
            ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT,
            mContext.getResources()
            .getDimensionPixelSize(R.dimen.search_results_product_view_height));
      }
    }
    // The empty ViewContainer is filled with the row position at bind time; the click listener
    // passes this same object to onArticleSelected.
    pv2.setTag(new ResultsCursorAdapter.ViewContainer());
    pv2.setOnClickListener(
        v ->
            mItemSelectListener.onArticleSelected(
                false,
                (ViewContainer) v.getTag()));
    // Long-press opens the context menu for the product currently bound to this view and returns
    // true so the event is consumed.
    pv2.setOnLongClickListener(
        v -> {
          mItemSelectListener
              .getProductItemInterface()
              .onShowContextMenu(pv2.getBadgeInfo().getProduct());
          return true;
        });

    // show press animation
    pv2.setOnTouchListener(
        (view, motionEvent) -> {
          // The press animation is skipped in appliance mode, but the release animation always
          // runs on ACTION_UP.
          switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
              if (!EpdUtils.isApplianceMode() && view instanceof ProductView2) {
                ((ProductView2) view).startPressAnimation();
              }
              break;

            case MotionEvent.ACTION_UP:
              if (view instanceof ProductView2) {
                ((ProductView2) view).startReleaseAnimation();
              }
              break;

            default:
              // nothing to do
              break;
          }

          // Returning false leaves the event unconsumed, so the click and long-click listeners
          // still fire.
          return false;
        });

    return pv2;
  }

  private void bindProductViewHolder(ProductViewHolder holder, int position) {
    if (mProducts == null) {
      return;
    }

    ((ViewContainer) holder.mProductView.getTag()).position = position;
    if (position >= mProducts.size()) {
      return;
    }

    Product p = mProducts.get(position);
    if (p == null) {
      return;
    }

    boolean isStack = p.isStack();
    int stackCount = isStack ? p.getStackCount() : 0;
    // A stack whose count is zero gets the reduced badge set, limited to lending, stack and
    // cover-margin settings.
    setupBadgeInfoBuilder(isStack && stackCount == 0);

    try {
      // If badge creation or binding throws, the view keeps whatever it showed before.
      BadgeInfo badgeInfo = mBadgeBuilder.create(p);
      holder.mProductView.bind(false, badgeInfo);
    } catch (Exception ignore) {
      // leave the view unbound
    }
  }

  protected void setupBadgeInfoBuilder(boolean showStacksLabel) {
    // A new builder is made on every call because the set of badges depends on the product being
    // bound.
    mBadgeBuilder = new BadgeInfo.Builder();
    mBadgeBuilder.showLendingInfo();
    mBadgeBuilder.showStackIfPresent();
    mBadgeBuilder.removeCoverMargin(mPv2HintCustomMargin>=0,mPv2HintCustomMargin);

    if (!showStacksLabel) {
      mBadgeBuilder.showLendingInfo();
      mBadgeBuilder.showDownloadProgress();
      mBadgeBuilder.showStandardBadgeInfo();
      mBadgeBuilder.showArchivedInfo();
      mBadgeBuilder.showUnsupportedInfo();
      mBadgeBuilder.showPurchaseDownloadInstallButton(true);
      mBadgeBuilder.showTitleAuthorIfImageIsUnavailable();
    }
  }

  /**
   * The listener is given the full product count from the cursor, not the count capped by
   * setLimit.
   */
  public void changeCursor(SmartProductCursor c) {
    updateResultProduct(c);
    if (mOnContentChangedListener != null) {
      int count = mProducts.size();
      mOnContentChangedListener.onContentChanged(count);
    }
    notifyDataSetChanged();
  }

  public interface OnItemSelectListener {
    void onArticleSelected(boolean refresh, ViewContainer container);

    ProductItemInterface getProductItemInterface();
  }
}
