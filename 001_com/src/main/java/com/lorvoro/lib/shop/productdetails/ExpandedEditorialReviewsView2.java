/*
 * Shows a product's editorial reviews in a collapsible text view and fetches them lazily by EAN.
 * init, which update also calls, starts a fetch until a response has arrived, and an error leaves
 * the flag clear so a later init retries. The reviews are joined into one HTML string of content
 * and source lines and rendered through Html.fromHtml. An empty list or an error shows a message
 * in the empty-text view instead. The expand link appears once the text reports itself ellipsized,
 * and a click on the text or the link toggles expansion.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors;
import com.lorvoro.lib.shop.widget.EllipsizedTextView;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.List;

public class ExpandedEditorialReviewsView2 extends LinearLayout {

    private final LayoutInflater mInflater;
    private final EllipsizedTextView mReviewsContentView;
    private final TextView mExpandView;

    /**
     * The flag is set only when a response arrives, including an empty one, and it stops init from
     * fetching again.
     */
    private volatile boolean mEditorialReviewsFetched = false;
    /**
     * The EAN is read once from the product's purchasable EAN at construction.
     */
    private final String mEan;
    private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;

    /**
     * goToBottom is called only when the user collapses expanded text.
     */
    public interface OnActionListener {
        public void goToBottom();
    }

    public ExpandedEditorialReviewsView2(Context context, Product purchasableProduct,
            BnCloudRequestSvcManager bnCloudRequestSvcManager, final OnActionListener actionListener) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        mInflater = LayoutInflater.from(context);
        mEan = purchasableProduct.getPurchaseableEan();
        mBnCloudRequestSvcManager = bnCloudRequestSvcManager;

        mInflater.inflate(R.layout.product_details__editorial_reviews_2, this, true);

        mReviewsContentView = (EllipsizedTextView) findViewById(R.id.editorial_review_content);
        mReviewsContentView.setEllipsizedLineCount(getResources().getInteger(R.integer.pdp_editorial_reviews_collapse_lines_count));
        // This listener only ever shows the link and never hides it again, so once shown the link
        // stays visible.
        mReviewsContentView.addOnEllipsizedChangeListener(new EllipsizedTextView.OnEllipsizedChangeListener() {
            @Override
            public void onEllipsizedChange(boolean isEllipsized) {
                if (isEllipsized) {
                    // mExpandView is read when the event fires, and it is assigned at the end of
                    // this constructor.
                    mExpandView.setVisibility(View.VISIBLE);
                }
            }
        });

        OnClickListener expandCollapseListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is chosen from the state before the toggle. Expanded text gets the
                // expand label and the listener call, while collapsed text gets the collapse label
                // and the analytics flag.
                if ( mReviewsContentView.isExpanded() ) {
                    mExpandView.setText(R.string.pd_overview_expand);
                    mExpandView.setContentDescription(getResources().getString(R.string.pd_expand_icon));
                    if (actionListener != null) {
                        actionListener.goToBottom();
                    }
                } else {
                    mExpandView.setText(R.string.pd_overview_collapse);
                    mExpandView.setContentDescription(getResources().getString(R.string.pd_collapse_icon));

                    // The analytics flag only records that reviews were expanded at least once and
                    // is never reset here.
                    LocalyticsUtils.getInstance().pdpData.mEditorialReviewsExpanded = true;
                }
                // The toggle happens after the label update, so the label always describes the
                // next action.
                mReviewsContentView.setExpanded(!mReviewsContentView.isExpanded());
            }
        };

        mReviewsContentView.setOnClickListener(expandCollapseListener);

        mExpandView = (TextView) findViewById(R.id.expand_overview);
        mExpandView.setOnClickListener(expandCollapseListener);
    }

    public void init() {
        if (!mEditorialReviewsFetched) {
            // Progress is made visible here and again in main_pre, so it shows even before the
            // executor's pre-step runs.
            findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
            fetchEditorialReviews();
        }
    }

    public void update() {
        init();
    }

    public void release() {}

    private void fetchEditorialReviews() {
        // A new executor is created on each call, so two init calls before any response start two
        // requests.
        EditorialReviewExecutor editorialReviewExecutor = new EditorialReviewExecutor(mBnCloudRequestSvcManager, mEan);
        editorialReviewExecutor.execute();
    }

    private class EditorialReviewExecutor extends ProductDetailsCloudExecutors.EditorialReviewExecutor {

        public EditorialReviewExecutor(BnCloudRequestSvcManager handler, String ean) {
            super(handler, ean);
        }

        @Override
        protected void main_pre() {
            findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void main_processError(CloudRequestError error) {
            showError(R.string.loading_error);
            findViewById(R.id.pd_editorial_progress).setVisibility(View.GONE);
        }

        @Override
        protected void main_processResponse(ProductInfo.EditorialReviewResponseV1 result) {
            // The flag is set before the list is checked, so an empty result also counts as
            // fetched and is not retried.
            mEditorialReviewsFetched = true;
            findViewById(R.id.pd_editorial_progress).setVisibility(View.GONE);

            List<ProductInfo.EditorialReviewV1> reviewContentList = result.getReviews().getReviewsList();
            if ( !reviewContentList.isEmpty() ) {
                StringBuilder reviewsText = new StringBuilder();

                for (ProductInfo.EditorialReviewV1 review : reviewContentList) {
                    // Each review ends with a break, and this adds one more before the next
                    // review. For reviews A by X and B by Y the result is "A<br
                    // /><b>&#151;X</b><br /><br />B<br /><b>&#151;Y</b><br />".
                    if (reviewsText.length() > 0)
                        reviewsText.append("<br />");
                    reviewsText.append(removeReviewsTextStyle(review.getContent()));
                    reviewsText.append("<br />");
                    reviewsText.append("<b>&#151;").append(review.getSource()).append("</b>");
                    reviewsText.append("<br />");
                }
                findViewById(R.id.pd_editorial_empty_txt).setVisibility(View.GONE);
                mReviewsContentView.setVisibility(View.VISIBLE);
                mReviewsContentView.setFullText(Html.fromHtml(reviewsText.toString()));
            } else {
                showError(R.string.pd_no_editorial_reviews);
            }
        }
    }

    /**
     * This helper shares the empty-text view for both the load-error message and the no-reviews
     * message.
     */
    private void showError(int textId) {
        TextView errorText = (TextView) findViewById(R.id.pd_editorial_empty_txt);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(textId);
    }

    /**
     * The text is trimmed before newlines are converted, so for example "  a\nb\n" becomes "a<br
     * />b" with no trailing break.
     */
    private String removeReviewsTextStyle(String text) {
        String temp = FormatUtils.prepareHtmlText(text);

        // Keep line breaks when the text is rendered as HTML
        String reviewsContent = temp.trim().replace("\n", "<br />");

        return reviewsContent;
    }
}
