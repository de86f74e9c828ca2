/*
 * Adapts a list of products for a horizontal shelf, where null entries stand for special cells
 * rather than products. A null at mLinkIndex becomes a "more items" link view, a null at
 * mAlignIndex a spacer that lines the first cover up with another view, and any other null a thin
 * filler cell. In appliance mode a filler is kept at the end of the list. Real products become
 * ProductView2 cells whose width is the screen width divided by the items-per-page value.
 */
package com.lorvoro.home.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;

public class RecentOrNewAdapter extends ArrayAdapter<Product> {
    /**
     * Defaults to 3.5 and is replaced by the active_shelf_slots float resource when that can be
     * read; a failed read keeps the default.
     */
    private float mItemsPerPage;
    private Context mContext;
    /**
     * The same list handed to ArrayAdapter, so the nulls added here also change the adapter's
     * count.
     */
    private ArrayList<Product> mProducts;
    private int mPvWidth;
    /**
     * Layout type passed to each ProductView2; 14 makes new cells use the fixed mPvWidth.
     */
    private int mProductViewType = 4;
    private int mLinkIndex = -1;
    private int mAlignIndex = -1;
    private View mAlignView;

    public RecentOrNewAdapter(Context context, ArrayList<Product> objects) {
        super(context, 0, objects);
        this.mContext = context;
        mProducts = objects;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mItemsPerPage = 3.5f;
        try {
            TypedValue value = new TypedValue();
            mContext.getResources().getValue(R.dimen.active_shelf_slots, value, true);
            mItemsPerPage = value.getFloat();
        } catch (Exception ex) {
            // Ignore
        }
        // Truncates, e.g. 1080 pixels over 3.5 slots gives 308.
        mPvWidth = (int) (metrics.widthPixels / mItemsPerPage);
        fillLastPage();
    }

    public float getItemsPerPage() {
        return mItemsPerPage;
    }

    /**
     * Builds a throwaway view at the exact cell width with an unspecified height (mode 0) and
     * returns the height it measures to; the spacer cell takes this height.
     */
    public int getProductViewHeight() {
        ProductView2 pv = new ProductView2(mContext, null, ProductView2.ProductMix.MIXED, mProductViewType,
                ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPvWidth);

        pv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pv.measure(View.MeasureSpec.makeMeasureSpec(mPvWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, 0));

        return pv.getMeasuredHeight();
    }

    public void setProductViewType(int type) {
        mProductViewType = type;
    }

    @Override
    public boolean isEmpty() {
        // In appliance mode the list carries a trailing filler, so up to two nulls still count as
        // empty; otherwise only an empty list or a single null does. A list like [null, product]
        // is never empty.
        if (EpdUtils.isApplianceMode()) {
            if (mProducts.size() == 0
                    || (mProducts.size() == 1 && mProducts.get(0) == null)
                    || (mProducts.size() == 2 && mProducts.get(0) == null && mProducts.get(1) == null)) {
                return true;
            }
            return false;
        }

        if (mProducts.size() == 0 ||
                (mProducts.size() == 1 && mProducts.get(0) == null)) {
            return true;
        }
        return false;
    }

    /**
     * Expects a non-empty list. A trailing filler is dropped first so the link cell sits directly
     * after the last product, then re-added in appliance mode.
     */
    public void addLinkItem() {
        if (mProducts.get(mProducts.size() - 1) == null) {
            mProducts.remove(mProducts.size() - 1);
        }
        mLinkIndex = mProducts.size();
        mProducts.add(null);
        fillLastPage();
    }

    private void fillLastPage() {
        if (EpdUtils.isApplianceMode()) {
            mProducts.add(null);
        }
    }

    public void setAlignView(View v) {
        mAlignView = v;
        // Inserting at the front shifts every existing entry up by one.
        mProducts.add(0, null);
        mAlignIndex = 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product prod = mProducts.get(position);
        if (position == mLinkIndex) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout linkView = (LinearLayout) inflater.inflate(R.layout.more_recent_items_view, null);
            linkView.setLayoutParams(new ViewGroup.LayoutParams(mPvWidth, parent.getHeight()));
            return linkView;
        } else if (position == mAlignIndex) {
            // Builds the view for position 1, the entry after the spacer, only to read its cover
            // margin.
            View dummyPv = getView(1, null, null);
            int leftMargin = 0;
            if(dummyPv instanceof ProductView2){
                leftMargin = ((ProductView2) dummyPv).getCoverMargin();
            }
            TextView tv = new TextView(mContext);
            
            // Width is the aligning view's left edge minus that margin, floored at 0: a left of 40
            // and a margin of 12 give 28, and a left of 10 gives 0.
            if(mAlignView.getLeft() - leftMargin  > 0){
                leftMargin = mAlignView.getLeft() - leftMargin;
            }else{
                leftMargin = 0;
            }
            
            tv.setLayoutParams(new ViewGroup.LayoutParams(leftMargin, getProductViewHeight()));
            return tv;
        } else if (prod == null) {
            TextView tv = new TextView(mContext);
            // Fillers are 1000 by 1 pixel cells.
            tv.setLayoutParams(new ViewGroup.LayoutParams(1000, 1));
            return tv;
        } else {
            // A recycled ProductView2 is reused; any other convertView is ignored and a new view
            // is built.
            ProductView2 pv = convertView instanceof ProductView2 ? (ProductView2) convertView : null;
            if(pv == null){
                if(mProductViewType == 14){
                    pv = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, mProductViewType,
                            ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPvWidth);
                }else{
                    pv = new ProductView2(mContext, parent, ProductView2.ProductMix.MIXED, mProductViewType,
                            ProductView2.CoverSizeMode.FIXED_HLIST_ITEM_COUNT);
                }
            }
            boolean isStack = prod.isStack();
            int stackCount = isStack ? prod.getStackCount() : 0;
            // A stack with a zero count gets only the stack badge, skipping lending, progress,
            // download button and title fallback.
            boolean isDummyStack = isStack && stackCount == 0;

            BadgeInfo.Builder builder = new BadgeInfo.Builder();
            builder.showStackIfPresent();
            if (!isDummyStack) {
                builder.showLendingInfo();
                builder.showDownloadProgress();
                builder.showStandardBadgeInfo();
                builder.showPurchaseDownloadInstallButton(true);
                builder.showTitleAuthorIfImageIsUnavailable();
            }
            BadgeInfo badgeInfo = builder.create(prod);
            boolean workaround = false;
            try {
                pv.bind(Boolean.valueOf(workaround), badgeInfo);
            } catch (Exception ex) {
                Log.e("RecentOrNewAdapter",
                        "Error in ProductView2! Please file a bug against UI-Common.", ex);
            }
            pv.setEnablePressAnimation(false);
            return pv;
        }
    }

}
