/*
 * Shows one titled, horizontally scrolling row of products with an optional see-all control.
 * setProducts copies the list into a ProductListAdapter and starts a background preload. The
 * preload builds cover views for up to six products into the shared EAN-keyed map, drops the
 * product whose EAN is the primary EAN and sorts the row for series and author titles. When it
 * finishes, the adapter is attached and the row shown, or the row is hidden when no product
 * remains. getView takes preloaded views out of the map first and builds or rebinds the others on
 * demand.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductGallery2 extends LinearLayout {
    /**
     * Static, so it is shared by every gallery and keyed by EAN alone. A later preload of the same
     * EAN replaces the earlier view, and release() on any gallery clears the entries of all
     * galleries. Synchronized, as preload tasks fill it in the background while the UI thread
     * takes and clears entries.
     */
    private static Map<String, ProductView2> mProductMap = Collections.synchronizedMap(new HashMap<String, ProductView2>());


    public interface OnSeeAllClickListener {
        public void onSeeAllClick();
    }

    private LayoutInflater mInflater;
    private HorizontalListView2 mGallery;
    private OnSeeAllClickListener mSeeAllClickListener;
    private ShopGalleryTouchHandler mShopGalleryTouchhandler;
    private TextView mTextView;
    /**
     * Primary EAN: the product with this EAN is left out of the row.
     */
    private String mEan;
    private String mTitle;

    private AsyncTask<ProductListAdapter, Void, ProductListAdapter> mPreloadTask;



    public ProductGallery2(Context context){
        super(context);
        init(context);
    }

    public ProductGallery2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.product_details__gallery, this, true);

        mGallery = (HorizontalListView2) findViewById(R.id.products_gallery);
        mTextView = (TextView) findViewById(R.id.text_header);

        // gallery handles its own touch events;
        // keep the parent from intercepting them while scrolling
        mShopGalleryTouchhandler = new ShopGalleryTouchHandler(context, mGallery);
        mGallery.setOnTouchListener(mShopGalleryTouchhandler);
        mGallery.setDisallowParentInterceptTouchWhenScroll(true);
        mGallery.setAnimationCacheEnabled(false);
    }

    /**
     * With the adapter detached, getCount reports 0 until a later preload attaches a new one.
     */
    public void release() {
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }

        mGallery.setAdapter(null);

        // for ProductView2
        mProductMap.clear();
    }

    /**
     * Null or empty titles are ignored, keeping the previous header and the sort choice made from
     * mTitle.
     */
    public void setTitle(String title){
        if (!TextUtils.isEmpty(title)) {
            mTextView.setText(title);
            mTitle = title;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Null or empty EANs are ignored, and the previous primary EAN is kept.
     */
    public void setPrimaryEan(String ean) {

        if (!TextUtils.isEmpty(ean)) {
            mEan = ean;
        }
    }

    /**
     * The adapter wraps a copy of the list, so removing and sorting in the preload leave the
     * caller's list untouched. An empty list starts no preload, so the adapter and visibility stay
     * as they were.
     */
    public void setProducts(List<ProductInfo.ProductV2> products){
        ProductListAdapter adapter = new ProductListAdapter(getContext(), new ArrayList<ProductInfo.ProductV2>(products));
        if (adapter.getCount() > 0) {
            startPreloadProductView(adapter);
        }
    }

    /**
     * A null listener makes the control invisible, which keeps its space. The click handler reads
     * the field at click time, so it calls whichever listener is current.
     */
    public void setSeeAllClickListener(OnSeeAllClickListener clickListener){

        mSeeAllClickListener = clickListener;

        View seeall = findViewById(R.id.see_all);

        if (mSeeAllClickListener != null){
            seeall.setVisibility(View.VISIBLE);

            View seeall_clickable_area = findViewById(R.id.see_all_clickable_area);

            if(seeall_clickable_area != null) {
                seeall_clickable_area.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSeeAllClickListener.onSeeAllClick();
                    }
                });
            }

            // leave room on the right of the title for the see all button
            mTextView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.pd_product_relative_title_horizontal_padding), 0);

        } else {
            seeall.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts the attached adapter's items, which is 0 before the first preload finishes and after
     * release.
     */
    public int getCount() {
        return (mGallery != null && mGallery.getAdapter() != null) ? mGallery.getAdapter().getCount() : 0;
    }

    private void startPreloadProductView(ProductListAdapter adapter) {

        // Only the newest preload should finish; a cancelled task puts nothing more into the map
        // and does not reach onPostExecute.
        if (mPreloadTask != null) {
            mPreloadTask.cancel(true);
        }

        mPreloadTask = new AsyncTask<ProductListAdapter, Void, ProductListAdapter>() {

            @Override
            protected ProductListAdapter doInBackground(ProductListAdapter... params) {

                ProductListAdapter productListAdapter = params[0];

                int MaxPreloadCount = 6;
                // At most six views are built ahead: 10 products preload 6, and 4 products preload
                // all 4.
                int preload = (productListAdapter.getCount() > MaxPreloadCount) ? MaxPreloadCount : productListAdapter.getCount();
                ProductInfo.ProductV2 dup_product = null;
                for(int i = 0; i < preload; ++i){
                    String ean = productListAdapter.getItem(i).getEan();
                    // The primary product is only remembered here, not preloaded, so it can be
                    // removed after the loop; if it appears more than once, the last one wins.
                    if(mEan != null && mEan.equals(ean)) {
                        dup_product = productListAdapter.getItem(i);
                    } else {
                        ProductView2 pv = new ProductView2(getContext(), mGallery, ProductView2.ProductMix.MIXED, 4, ProductView2.CoverSizeMode.FIXED_HLIST_ITEM_COUNT);
                        pv.setTag(ean);
                        try {
                        	ShopUtil.applyBadgeInfoFromProductV2(pv, productListAdapter.getItem(i), 0);
                            // Checked under the map's own lock, so a task cancelled by release
                            // cannot add views after the map was cleared.
                            synchronized (mProductMap) {
                                if (!isCancelled()) {
                                    mProductMap.put(ean, pv);
                                }
                            }
                        } catch(Exception e) {
                            // A product that fails to bind is simply not preloaded; getView builds
                            // its view later.
                            if (D.D) {
                                Log.d(ProductGallery2.class.getSimpleName(), "Unable to bind ProductView2 in background.");
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Removal and sorting happen after preloading; preloaded views are found by EAN,
                // not position, so the new order does not affect them.
                removeDuplicateProduct(dup_product, productListAdapter, preload);

                // With no title, the given order is kept. matches() must cover the whole title, so
                // the author sort applies only to titles starting with "More by".
                if(mTitle != null) {
                    // for "More in Series"
                    if (mTitle.equals("More in Series")) {
                        productListAdapter.sort(new Comparator<ProductInfo.ProductV2>() {

                            @Override
                            public int compare(ProductInfo.ProductV2 lhs, ProductInfo.ProductV2 rhs) {
                                return ProductGallery2.this.sortBySeriesNumber(lhs, rhs);
                            }
                        });
                    } else if ( mTitle.matches("(More by).*")) {
                        // for "More by [Author name]"
                        productListAdapter.sort(new Comparator<ProductInfo.ProductV2>() {

                            @Override
                            public int compare(ProductInfo.ProductV2 lhs, ProductInfo.ProductV2 rhs) {
                                        return ProductGallery2.this.sortByAuthor(lhs, rhs);
                                    }
                                });
                    }
                }

                return productListAdapter;
            }

            // Searches past the preloaded range only when the first scan found no match, again
            // keeping the last match; a single item is removed even when the EAN appears more than
            // once.
            private void removeDuplicateProduct(ProductInfo.ProductV2 dup_product, ProductListAdapter productListAdapter, int preload) {
                if (dup_product == null) {
                    if (preload < productListAdapter.getCount()) {
                        for (int i = preload; i < productListAdapter.getCount(); ++i) {
                            String ean = productListAdapter.getItem(i).getEan();
                            if (mEan != null && mEan.equals(ean)) {
                                dup_product = productListAdapter.getItem(i);
                            }
                        }
                    }
                }
                if (dup_product != null) {
                    productListAdapter.remove(dup_product);
                }
            }

            @Override
            protected void onPostExecute(ProductListAdapter productAdapter) {
                // An empty adapter hides the whole row, for example a one-product list whose only
                // product has the primary EAN.
                if (productAdapter.getCount() > 0) {
                    mGallery.setAdapter(productAdapter);
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            }
        };

        mPreloadTask.execute(adapter);
    }

    /**
     * Orders the newest published date first. On equal dates, a product with a series ID comes
     * before one with 0, and two zero IDs compare by first title. Two non-zero IDs go in ascending
     * ID order, then by series number. For example, equal dates with series IDs 5 and 0 return -1,
     * so the ID 5 product comes first.
     */
    private int sortByAuthor(ProductInfo.ProductV2 lhs, ProductInfo.ProductV2 rhs){
        int val = 0;

        long lhsPublishedDate = lhs.getPublishedDate();
        long rhsPublishedDate = rhs.getPublishedDate();

        // the latest published date shows first
        if (lhsPublishedDate < rhsPublishedDate) {
            val = 1;
        } else if (lhsPublishedDate > rhsPublishedDate) {
            val = -1;
        }else {

            //sort by seriesId
            int lhsSeriesId = lhs.getSeriesId();
            int rhsSeriesId = rhs.getSeriesId();

            // both are 0, so we sort by titles
            if (lhsSeriesId == 0 && rhsSeriesId == 0) {
                String lhsTitle = lhs.getTitles(0);
                String rhsTitle = rhs.getTitles(0);
                val = lhsTitle.compareTo(rhsTitle);
            } else if (lhsSeriesId == 0) {
                val = 1;
            } else if (rhsSeriesId == 0){
                val = -1;
            }else {
                val = lhsSeriesId - rhsSeriesId;

                if (val == 0) {
                    val = sortBySeriesNumber(lhs, rhs);
                }
            }
        }

        return val;
    }

    /**
     * Compares the numbers found in the first titles only when both are positive; otherwise, or on
     * a tie, it falls back to plain title order. "Saga #3" against "Saga #12" gives 3 - 12 = -9,
     * so #3 comes first, while plain string order would put #12 first.
     */
    private int sortBySeriesNumber(ProductInfo.ProductV2 lhs, ProductInfo.ProductV2 rhs){
        int val = 0;

        String lhsTitle = lhs.getTitles(0);
        String rhsTitle = rhs.getTitles(0);

        int lhsNumber = Integer.parseInt(getSeriesNumberFromTitle(lhsTitle));
        int rhsNumber = Integer.parseInt(getSeriesNumberFromTitle(rhsTitle));

        if (lhsNumber > 0 && rhsNumber > 0) {
            val = lhsNumber - rhsNumber;
        }

        if (val == 0) {
            val = lhsTitle.compareTo(rhsTitle);
        }

        return val;
    }

    /**
     * Returns the digits of the first match of a "#", quoted "Volume" or "Vol" number, or "0" when
     * nothing matches; "Book #  7" matches "#  7", which becomes "7".
     */
    private String getSeriesNumberFromTitle(String lhsTitle) {
        String seriesNumberText = "0";

        Pattern pattern = Pattern.compile("(#\\s*\\d+)|(\"Volume\\s*\\d+\")|(Vol.\\s*\\d+)");
        Matcher matcher = pattern.matcher(lhsTitle);

        if (matcher.find()) {
            seriesNumberText = matcher.group(0).replaceAll("[^0-9]+", "");
        }

        return seriesNumberText;
    }

    /**
     * Item views are built in getView, so no layout resource is passed to the superclass.
     */
    public static class ProductListAdapter extends ArrayAdapter<ProductInfo.ProductV2> {

        public ProductListAdapter(Context context, List<ProductInfo.ProductV2> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String ean = getItem(position).getEan();

            // try to reuse a ProductView2 preloaded into the map
            if (convertView == null) {
                // Removing the entry means each preloaded view is handed out once; it is returned
                // unchanged because its badge info was already applied during preload.
                convertView = mProductMap.remove(ean);

                if (convertView != null) {
                    return convertView;
                }
            }

            if (convertView == null) {
                convertView = new ProductView2(getContext(), parent, ProductView2.ProductMix.MIXED, 4, ProductView2.CoverSizeMode.FIXED_HLIST_ITEM_COUNT);
            }

            // A view's tag holds the EAN it shows, so a recycled view already showing this product
            // is not bound again.
            if (!ean.equals(convertView.getTag())){
                convertView.setTag(getItem(position).getEan());
            	ShopUtil.applyBadgeInfoFromProductV2((ProductView2) convertView, getItem(position), 0);
            }

            return convertView;
        }
    }
}
