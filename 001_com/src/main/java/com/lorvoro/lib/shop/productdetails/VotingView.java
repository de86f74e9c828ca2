/*
 * Inflates the voting layout into itself and decides once, at construction, whether voting shows.
 * When it does, the stars start at zero. setSelfReview later replaces that rating with the user's
 * own review score, and getSelfReview returns the stored review.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;

public class VotingView extends LinearLayout {

    private CustomReview mSelfReview;

    public VotingView(Context context, Product product) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.product_details__voting_view, this, true);
        setViewVisibility(context, product);
    }

    public void setSelfReview(CustomReview review) {
        // The review must not be null, since its rating is read right away to redraw the stars.
        mSelfReview = review;
        ((StarsView) findViewById(R.id.stars)).setRating(mSelfReview.getRatingScore());
    }

    public CustomReview getSelfReview() {
        return mSelfReview;
    }

    private void setViewVisibility(Context context, Product product) {
        boolean notProvision = !SystemUtils.isProvisionedDueToSignIn(context);

        // Hide the entire thing for non-provisioned users
        if(notProvision) {
            // Only the inner block is hidden here; the outer view keeps whatever visibility it
            // already had.
            findViewById(R.id.voting_view_block).setVisibility(GONE);
        }
        // Bundled apps or product types 5 and 6
        else if((product.isApp() && product.isBundledApp()) || product.getProductType() == 5 || product.getProductType() == 6) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
            StarsView starsView = (StarsView) findViewById(R.id.stars);
            // Five stars are set up: one drawable for selected stars and the same drawable for
            // both other states.
            starsView.setStyle(R.drawable.bn_ic_pdp_vote_star_selected,
                    R.drawable.bn_ic_pdp_vote_star, R.drawable.bn_ic_pdp_vote_star, getResources().getDimensionPixelSize(R.dimen.voting_star_margin), 5);
            starsView.setRating((float)0.0);
        }
    }
}
