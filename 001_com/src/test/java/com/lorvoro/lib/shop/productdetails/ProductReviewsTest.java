package com.lorvoro.lib.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.social.share.RateAndReviewProductActivity;
import com.lorvoro.lib.library.LibrarySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A catalogue title's details page lists its customer reviews, and its rating row opens the review screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductReviewsTest extends CloudTestBase {
    @Test
    public void theDetailsPageListsReviewsAndItsRatingRowOpensTheReviewScreen() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        LaunchUtils.showProductDetails(home, "9780000000011", null);
        Activity page = session.next(home);
        assertTrue("the page lists no reviews", showsReview(page, "Quietly wonderful"));

        VotingView rating = find(page.getWindow().getDecorView(), VotingView.class);
        assertTrue("the page has no rating row", rating != null);
        rating.performClick();
        Activity review = session.next(page);
        assertTrue(review.getClass().getName(), review instanceof RateAndReviewProductActivity);
        assertEquals("9780000000011", review.getIntent().getStringExtra("product_details_ean"));
    }

    /** The page lists its reviews once the reader scrolls against its bottom. */
    private boolean showsReview(Activity page, String headline) throws Exception {
        BNScrollView scroll = find(page.getWindow().getDecorView(), BNScrollView.class);
        return session.waitFor(() -> {
            scroll.onOverScrolled(0, 1, false, true);
            return LibrarySession.shownTexts(page).contains(headline);
        });
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
