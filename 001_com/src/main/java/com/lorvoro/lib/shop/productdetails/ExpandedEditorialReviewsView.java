/*
 * Shows a product's editorial reviews in a panel that can be collapsed. init starts a cloud
 * executor until a response has been handled; its callbacks toggle the progress indicator, show an
 * error or empty message, or inflate one headline-and-text item per review into the content
 * layout. The expand icon switches the content between wrap-content height and a fixed minimum
 * height, updating icon, tag, content description and shadow, and calls the listener after
 * collapsing. A layout-change listener on the content passes the same minimum height to
 * ProductDetailsUtil.adjustExpandCollapse after every layout of the content.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.List;

public class ExpandedEditorialReviewsView extends RelativeLayout {
    private static final String TAG = ExpandedEditorialReviewsView.class.getSimpleName();

    private Context mContext;
    private final LayoutInflater mInflater;
    private final Product mProduct;
    private final String mEan;
    private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    /**
     * Set only after a successful response; an error leaves it false, so a later init fetches
     * again.
     */
    private volatile boolean mEditorialReviewsFetched = false;

    private final LinearLayout mContentView;
    private final View mShadow;
    private final ImageView mExpandView;

    /**
     * Implemented by the host; invoked only after a click collapses the panel back to its minimum
     * height.
     */
    public interface OnActionListener {
        void goToBottom();
    }

    public ExpandedEditorialReviewsView(Context context, Product product,
                                        BnCloudRequestSvcManager bncrSvcManager,
                                        final OnActionListener listener) {
        super(context);

        mContext = context;

        mInflater = LayoutInflater.from(context);
        mProduct = product;
        mEan = product.getPurchaseableEan();
        mBnCloudRequestSvcManager = bncrSvcManager;
        mInflater.inflate(R.layout.product_details__editorial_reviews, this, true);

        mContentView = (LinearLayout) findViewById(R.id.editorial_layout);
        // Registered before mShadow and mExpandView are assigned; the listener reads those fields
        // only when a layout change occurs.
        mContentView.addOnLayoutChangeListener( new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange (View v,
                                        int left, int top, int right, int bottom,
                                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // fix expand icon
                ProductDetailsUtil.adjustExpandCollapse(mContentView, mExpandView, mShadow,
                        mContext.getResources().getDimensionPixelSize(R.dimen.expanded_editorial_reviews_min_height));
            }
        });

        mShadow = findViewById(R.id.expand_shadow);
        mExpandView = (ImageView) findViewById(R.id.expand_overview);

        // The tag holds the drawable id currently shown and changes together with the image on
        // every click.
        mExpandView.setTag(R.drawable.bn_ic_shop_pdp_expand);
        mExpandView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ViewGroup.LayoutParams contentViewParams = mContentView.getLayoutParams();
                // Any height other than WRAP_CONTENT means collapsed, so this click expands;
                // otherwise it collapses to expanded_editorial_reviews_min_height.
                if (contentViewParams.height != LayoutParams.WRAP_CONTENT) {
                    contentViewParams.height = LayoutParams.WRAP_CONTENT;
                    mExpandView.setImageResource(R.drawable.bn_ic_shop_pdp_collapse);
                    mExpandView.setTag(R.drawable.bn_ic_shop_pdp_collapse);
                    mExpandView.setContentDescription(getResources().getString(R.string.pd_collapse_icon));
                    mShadow.setVisibility(View.GONE);
                    LocalyticsUtils.getInstance().pdpData.mEditorialReviewsExpanded = true;
                } else {
                    contentViewParams.height = getResources().getDimensionPixelSize(R.dimen.expanded_editorial_reviews_min_height);
                    mExpandView.setImageResource(R.drawable.bn_ic_shop_pdp_expand);
                    mExpandView.setTag(R.drawable.bn_ic_shop_pdp_expand);
                    mExpandView.setContentDescription(getResources().getString(R.string.pd_expand_icon));
                    mShadow.setVisibility(View.VISIBLE);
                }
                // Setting the params back and requesting layout applies the new height, which also
                // runs the layout-change listener.
                mContentView.setLayoutParams(contentViewParams);
                mContentView.requestLayout();

                // After the branch the height is WRAP_CONTENT only if it was just expanded, so
                // goToBottom runs only on collapse, and only when a listener was given.
                if (contentViewParams.height != LayoutParams.WRAP_CONTENT && listener != null) {
                    listener.goToBottom();
                }
            }
        });
    }

    /**
     * Each call made before a successful response starts a new executor; after success it does
     * nothing.
     */
    public void init() {

        if (!mEditorialReviewsFetched) {
            findViewById(R.id.pd_editorial_progress).setVisibility(VISIBLE);
            fetchEditorialReviews();
        }
    }

    public void release() {
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    private void fetchEditorialReviews() {
        new EditorialReviewExecutor(mBnCloudRequestSvcManager, mEan).execute();
        // eventually call main_processResponse or main_processError
    }

    /**
     * Shows the given message in the empty-text view; callers hide the progress indicator
     * themselves.
     */
    private void showError(int errorTextId) {
        TextView errText = (TextView) findViewById(R.id.pd_editorial_empty_txt);
        errText.setVisibility(android.view.View.VISIBLE);
        errText.setText(errorTextId);
    }

    private class EditorialReviewExecutor extends ProductDetailsCloudExecutors.EditorialReviewExecutor {

        public EditorialReviewExecutor(BnCloudRequestSvcManager bncrSvcManager, String ean) {
            super(bncrSvcManager, ean);
        }

        protected void main_pre() {
            findViewById(R.id.pd_editorial_progress).setVisibility(VISIBLE);
        }

        /**
         * Leaves mEditorialReviewsFetched false so that init can retry.
         */
        protected void main_processError(CloudRequestError cre) {
            showError(R.string.loading_error);
            findViewById(R.id.pd_editorial_progress).setVisibility(GONE);
        }

        protected void main_processResponse(ProductInfo.EditorialReviewResponseV1 response) {

            // Set before the list is read, so an empty list also counts as fetched and init will
            // not fetch again.
            mEditorialReviewsFetched = true;
            findViewById(R.id.pd_editorial_progress).setVisibility(GONE);
            findViewById(R.id.pd_editorial_empty_txt).setVisibility(GONE);
            final List<ProductInfo.EditorialReviewV1> reviewsList = response.getReviews().getReviewsList();

            if (!reviewsList.isEmpty()) {

                for (ProductInfo.EditorialReviewV1 editorialReview : reviewsList) {
                    // Inflated with this view as parent for its layout params but not attached; it
                    // is added to mContentView instead.
                    View view = mInflater.inflate(R.layout.product_details__editorial_review_item, ExpandedEditorialReviewsView.this, false);
                    TextView headline = (TextView) view.findViewById(R.id.headline);
                    TextView review = (TextView) view.findViewById(R.id.review);
                    headline.setText(FormatUtils.prepareHtmlText(editorialReview.getSource()));
                    review.setText(FormatUtils.prepareHtmlText(editorialReview.getContent()) + "\n");
                    mContentView.addView(view);
                }

            } else {

                // An empty list reuses the error text view to show the no-reviews message.
                showError(R.string.pd_no_editorial_reviews);
            }
        }
    }
}
