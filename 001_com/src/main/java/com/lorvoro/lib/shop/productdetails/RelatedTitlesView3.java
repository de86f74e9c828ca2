package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.view.View;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.model.product.Product;

/**
 * The related titles of the details view: the rows of RelatedTitlesView2, hidden when the cloud
 * has no related list for the product.
 */
public class RelatedTitlesView3 extends RelatedTitlesView2 {
    private Product mProduct;
    private BnCloudRequestSvcManager mService;
    /**
     * The host's listener for a chosen title. The rows open a tapped title's details themselves
     * (ShopGalleryTouchHandler), as the host's listener does.
     */
    private ProductDetailsView.OnItemSelectListener mOnItemSelectListener;

    public RelatedTitlesView3(Context context) {
        super(context);
    }

    /** Asks the cloud for the product's related lists, once. */
    public void init(Product product, BnCloudRequestSvcManager service) {
        mProduct = product;
        mService = service;
        init(product, service, hasProducts -> setVisibility(hasProducts ? View.VISIBLE : View.GONE));
    }

    /** Shows the view again; asks the cloud only when no answer has come yet. */
    public void update() {
        init(mProduct, mService);
    }

    public void setOnItemClickListener(ProductDetailsView.OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }
}
