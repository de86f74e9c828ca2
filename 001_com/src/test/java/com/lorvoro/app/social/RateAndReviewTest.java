/*
 * Drives the review screen from a signed-in library. The share-review launch helper starts the
 * screen, and each test then works its widgets, using the base class's polling to wait for the
 * product to load or for the screen to close. One test fills in a headline, a body and a rating,
 * checks that the submit button follows the rating, and posts. The other opens an EAN the cloud
 * has no product for and expects the screen to close with a not-found toast.
 */
package com.lorvoro.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RatingBar;

import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.social.share.RateAndReviewProductActivity;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Rating and reviewing a book: the screen that the share-review intent opens posts the review to
 * the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAndReviewTest extends CloudTestBase {

    /**
     * Starts the review screen from the library with the share-review helper, then returns the
     * activity the base class reports as started next. The cast fails the test if anything other
     * than the review screen opens. The EAN picks the product the screen looks up.
     */
    private RateAndReviewProductActivity open(LibraryV2Activity library, String ean) throws Exception {
        CommonLaunchUtils.shareReview(library, ean, "The Quiet Harbour", 0, null, null, 7);
        return (RateAndReviewProductActivity) next(library);
    }

    @Test
    public void reviewOfAShopBookIsPostedOnceRatedAndWritten() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        RateAndReviewProductActivity review = open(library, "9780000000011");
        ((EditText) review.findViewById(R.id.edit_headline)).setText("Worth the wait");
        EditText text = review.findViewById(R.id.edit_review);
        text.setText("A slow, quiet book.\nAbout winter.");
        // leaving the field cleans its text, and keeps its line breaks
        text.requestFocus();
        // Moving focus from the body to the headline fires the body's focus-loss handling, which
        // is what the next assertion checks.
        review.findViewById(R.id.edit_headline).requestFocus();
        assertEquals("A slow, quiet book.\nAbout winter.", text.getText().toString());
        RatingBar rating = review.findViewById(R.id.rating_bar);
        rating.setRating(4f);
        // Submit turns on only once the product has loaded and a rating is set. The load is
        // asynchronous, so this polls instead of asserting right after the rating is set.
        waitFor("the product, and submit enabled", () -> review.findViewById(R.id.submit_button).isEnabled());
        // a review needs a rating
        rating.setRating(0f);
        // Dropping the rating to zero disables submit at once, with no wait, so this assertion
        // runs directly.
        assertFalse(review.findViewById(R.id.submit_button).isEnabled());
        rating.setRating(4f);

        // A successful post finishes the screen with RESULT_OK and shows the success toast, which
        // the next three lines check in that order.
        review.findViewById(R.id.submit_button).performClick();
        waitFor("the review posted", review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals(review.getString(R.string.success_post), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownProductClosesTheScreen() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        // The cloud serves no product for this EAN, so the screen closes on its own without any
        // user action.
        RateAndReviewProductActivity review = open(library, "9780000009999");
        waitFor("the screen to close", review::isFinishing);
        assertTrue(ShadowToast.showedToast(review.getString(R.string.share_product_not_found)));
    }
}
