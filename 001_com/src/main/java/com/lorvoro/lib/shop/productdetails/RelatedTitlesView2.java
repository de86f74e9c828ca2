/*
 * Shows rows of related titles under a product's details. A loading layout is inflated at
 * construction, and init asks for 10 related products for the product's purchasable EAN through
 * the nested executor. The executor's callbacks either show an empty message or build one
 * ProductGallery2 per returned list. Galleries are created on the UI thread, given titles, the
 * primary EAN and see-all actions in a background task, then filled with products and appended
 * when that task finishes. mListOfProductLists is the state shared by the fetch callbacks, the
 * gallery task and the completion report.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.p13n.PnR;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.search.v2.GpbSearch;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ShopQueryUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors;
import com.lorvoro.lib.shop.util.LcdShopUtil;
import com.lorvoro.lib.shop.widget.ProductGallery2;

import java.util.ArrayList;
import java.util.List;

public class RelatedTitlesView2 extends LinearLayout {
    private Context mContext;
    /**
     * Set only when the executor's main_post runs; until then each init call starts another
     * request and the completion listener is not told.
     */
    private volatile boolean mFetched = false;
    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private OnCloudFetchListener mOnCloudFetchListener;
    private Product mProduct;
    private String mEan;
    private AsyncTask<Void, Void, Void> mRelatedProductsTask;
    /**
     * Product lists from the last usable response; it stays null, or keeps earlier lists, when a
     * response is null or the product is no longer valid.
     */
    private List<GpbSearch.ListDetailsProducts> mListOfProductLists;
    private Runnable mOnItemUpdateListener;

    public interface OnCloudFetchListener{
        public void onCloudFetchComplete(boolean has_products);
    }

    public RelatedTitlesView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        addLoadingView();
    }
    public RelatedTitlesView2(Context context) {
        this(context, null);
    }

    /**
     * The fields are stored before the fetch starts because the executor's callbacks read
     * mProduct, mEan and the listener.
     */
    public void init(Product product, BnCloudRequestSvcManager bncrSvcManager, OnCloudFetchListener listener) {
        mProduct = product;

        mBnCloudRequestSvcManager = bncrSvcManager;
        mOnCloudFetchListener = listener;

        mEan = mProduct.getPurchaseableEan();

        if (!mFetched) {
            final GetRelatedProductsExecutorV2 getRelatedProductsExecutor = new GetRelatedProductsExecutorV2(mBnCloudRequestSvcManager, mEan, 10);
            getRelatedProductsExecutor.execute();
        }
    }
    /**
     * Removing all views also drops the loading layout, so a fetch that answers afterwards finds
     * no loading or error view; the null checks in hideLoadingView and showErrorView keep that
     * harmless.
     */
    public void release() {
        if (mRelatedProductsTask != null) {
            mRelatedProductsTask.cancel(true);
        }

        // release each ProductGallery (each ProductGallery has one AsyncTask running)
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child instanceof ProductGallery2) {
                ((ProductGallery2) child).release();
            }
        }

        removeAllViews();
    }
    /** Told each time the rows of related titles have been added. */
    public void setOnItemUpdateListener(Runnable listener) {
        mOnItemUpdateListener = listener;
    }

    private void addLoadingView(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.product_details__loading_related_view, this, true);
    }

    private void hideLoadingView() {
        View loadingView = findViewById(R.id.loading_view);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
    /**
     * Turns the loading state into the empty message by hiding the progress bar and showing the
     * empty text; either lookup may find nothing, for example after release.
     */
    private void showErrorView() {

        View progressBar = findViewById(R.id.pd_related_progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        View errorTextView = findViewById(R.id.pd_related_empty_txt);
        if (errorTextView != null) {
            errorTextView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reports whether any product list is stored; nothing is reported before main_post sets
     * mFetched or when no listener was given.
     */
    private void onCloudFetchComplete() {
        if (mFetched && mOnCloudFetchListener != null) {
            mOnCloudFetchListener.onCloudFetchComplete(mListOfProductLists != null && !mListOfProductLists.isEmpty());
        }
    }
    private class GetRelatedProductsExecutorV2 extends ProductDetailsCloudExecutors.GetRelatedProductsExecutorV2 {
        public GetRelatedProductsExecutorV2(BnCloudRequestSvcManager bncrSvcManager, String ean, int num_related) {
            super(bncrSvcManager, ean, num_related);
        }
        @Override
        protected void main_processError(CloudRequestError cre) {
            showErrorView();
        }

        /**
         * A response counts only when it is non-null, the product is still valid and it holds at
         * least one list; anything else shows the empty message just as a request error does.
         */
        @Override
        protected void main_processResponse(PnR.GetRelatedProductsResponseV1 prods) {
            boolean has_related_products = false;

            if (prods != null && mProduct.isValid()) {
                mListOfProductLists = prods.getProductListList();
                has_related_products = (mListOfProductLists != null && !mListOfProductLists.isEmpty());
            }

            if (has_related_products) {
                hideLoadingAndAddProductLists();
            } else {
                showErrorView();
            }
        }

        @Override
        protected void main_post() {
            mFetched = true;
            onCloudFetchComplete();
        }
    }
    /**
     * Cancelling a task that is still running keeps an older task from appending its rows as well.
     */
    private void hideLoadingAndAddProductLists(){

        if (mRelatedProductsTask != null) {
            mRelatedProductsTask.cancel(true);
        }

        mRelatedProductsTask = new AsyncTask<Void, Void, Void>() {

            // One gallery per product list, in list order; doInBackground and onPostExecute both
            // walk mListOfProductLists with a running index into this list, so both walks must see
            // the same lists.
            ArrayList<ProductGallery2> list;

            @Override
            protected void onPreExecute() {
                // Galleries are created here because onPreExecute runs on the UI thread.
                list = new ArrayList<>();
                int total = mListOfProductLists.size();
                for (int i = 0; i < total; i++) {
                    ProductGallery2 pg = new ProductGallery2(getContext());
                    list.add(pg);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
               int index = 0;
                for (final GpbSearch.ListDetailsProducts prod_list : mListOfProductLists) {
                    ProductGallery2 pg = list.get(index++);
                    pg.setTitle(prod_list.getDescription());
                    pg.setPrimaryEan(mEan);

                    // See all is offered only when the list holds fewer products than its total
                    // and points at the search endpoint; a list of 10 with a total of 25 and the
                    // search endpoint gets the action, while 10 of 10 does not.
                    if (prod_list.getProductCount() < prod_list.getTotal() && prod_list.hasEndpoint() && prod_list.getEndpoint() == GPBAppConstants.Endpoint.SEARCH.getId()) {

                        pg.setSeeAllClickListener(new ProductGallery2.OnSeeAllClickListener() {
                            @Override
                            public void onSeeAllClick() {
                                //We don't know the product type so we check the first product's type and use that one.
                                ProductInfo.ProductV2 product = prod_list.getProduct(0);
                                int productType = (product != null) ? product.getProductTypeValue() : 1;
                                LcdShopUtil.handleEndPoint(RelatedTitlesView2.this.getContext(),
                                        ShopQueryUtils.getCloudEndpointFromInt(prod_list.getEndpoint()),
                                        prod_list.getFilter(),
                                        prod_list.getDescription(),
                                        productType,
                                        prod_list.getSort(),
                                        prod_list.getShowCount());
                            }
                        });
                    } else {
                        pg.setSeeAllClickListener(null);
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {

                // The loading layout is hidden, not removed, so each gallery is appended after it.
                hideLoadingView();

                int index = 0;

                for (final GpbSearch.ListDetailsProducts prod_list : mListOfProductLists) {
                    ProductGallery2 pg = list.get(index++);
                    pg.setProducts(prod_list.getProductList());

                    ProductDetailsView.setNeedScrollAnimaTag(pg);

                    addView(pg);
                }
                if (mOnItemUpdateListener != null) {
                    mOnItemUpdateListener.run();
                }

            }
        };

        mRelatedProductsTask.execute();

    }
}
