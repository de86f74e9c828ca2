/*
 * Tests open catalogue titles' details pages through the signed-in session from CloudTestBase and
 * check what the pages show and do. They cover title, author, buttons and related titles; reviews
 * and writing one; layout at phone size; an unknown title; the toolbar menu; review sorting;
 * sample download; the reviews screen opened twice; and the pause-downloading action. Most checks
 * poll with session.waitFor, because the page fills in as cloud loads land. The helpers open,
 * scrollToEnd and viewsOf serve every test. viewsOf appends to the caller's list, so callers clear
 * that list at the start of each poll.
 */
package com.lorvoro.lib.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.widget.FilterBarView;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.social.share.RateAndReviewProductActivity;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.shop.widget.SampleFlowButton;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The details page of a catalogue title, opened the way the shop's tiles and search results open it. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsPageTest extends CloudTestBase {
    @Test
    public void aCatalogueTitleOpensItsPageWithTitleAuthorAndButtons() throws Exception {
        Activity page = open("9780000000011");
        assertTrue(page.getClass().getName(), page instanceof LcdProductDetailsActivity);

        assertTrue("the page shows no title", session.waitFor(() -> LibrarySession.shownTexts(page).contains("The Quiet Harbour")));
        List<AbstractPurchaseButton> buttons = new ArrayList<>();
        // Cleared at each poll so buttons found by earlier polls are not counted twice.
        assertTrue("the page shows no buttons", session.waitFor(() -> { buttons.clear(); return !viewsOf(page.getWindow().getDecorView(), AbstractPurchaseButton.class, buttons).isEmpty(); }));
        assertTrue(LibrarySession.shownTexts(page).toString(), LibrarySession.shownTexts(page).contains("Mara Lind"));

        // the related titles' row in the page's scroll view is as high as its tiles, and a tap on one opens its page
        List<HorizontalListView2> rows = new ArrayList<>();
        assertTrue("no related titles", session.waitFor(() -> { rows.clear(); viewsOf(page.getWindow().getDecorView(), HorizontalListView2.class, rows);
            // Rows with no children are dropped, so the first row left has tiles to tap.
            rows.removeIf(row -> row.getChildCount() == 0); return !rows.isEmpty(); }));
        HorizontalListView2 row = rows.get(0);
        assertTrue("the related titles' row is " + row.getHeight() + " px high", session.waitFor(() -> row.getHeight() > 0));
        // Taps the middle of the row's first tile: half the first child's width across and half
        // the row's height down.
        LibrarySession.tap(row, row.getChildAt(0).getWidth() / 2f, row.getHeight() / 2f);
        Activity related = session.next(page);
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(related).contains("The River Keeper")));
        // the related page's last load is its reviews: none of its loads is left to land in the next test
        assertTrue("the related page shows no reviews", session.waitFor(() -> {
            scrollToEnd(related.findViewById(R.id.scroll_view));
            return LibrarySession.shownTexts(related).contains("Steady and kind");
        }));
    }

    @Test
    public void theReviewsOfATitleShowAndAWrittenReviewIsListed() throws Exception {
        Activity page = open("9780000000042");
        // the list joins the page once the reader scrolls to its end
        assertTrue("the page shows no reviews", session.waitFor(() -> {
            scrollToEnd(page.findViewById(R.id.scroll_view));
            return LibrarySession.shownTexts(page).contains("Steady and kind");
        }));

        // Not cleared between polls, but a failed poll adds nothing, so the first vote view found
        // is the first one in the tree.
        List<VotingView> votes = new ArrayList<>();
        assertTrue(session.waitFor(() -> !viewsOf(page.getWindow().getDecorView(), VotingView.class, votes).isEmpty()));
        votes.get(0).performClick();
        // opened from a copy: the started intent stays as the page sent it, for the result
        Intent toReview = shadowOf(page).getNextStartedActivity();
        RateAndReviewProductActivity review = Robolectric.buildActivity(RateAndReviewProductActivity.class, new Intent(toReview)).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(4f);
        ((EditText) review.findViewById(R.id.edit_headline)).setText("Worth the wait");
        ((EditText) review.findViewById(R.id.edit_review)).setText("A slow, quiet book about winter.");
        // Polls until the submit button becomes enabled after the fields are filled.
        assertTrue(session.waitFor(() -> review.findViewById(R.id.submit_button).isEnabled()));
        review.findViewById(R.id.submit_button).performClick();
        // the screen closes a moment after the cloud took the review
        waitFor("the review sent", review::isFinishing);
        // Hands the review screen's result code and intent back to the page as the result of the
        // original request intent.
        shadowOf(page).receiveResult(toReview, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());

        assertTrue("the written review is not listed", session.waitFor(() -> {
            scrollToEnd(page.findViewById(R.id.scroll_view));
            return LibrarySession.shownTexts(page).contains("Worth the wait");
        }));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void atAPhoneSizeTheOverviewAndTheCustomerReviewsHaveRoomInTheWindow() throws Exception {
        Activity page = open("9780000000042");
        List<ExpandedOverviewView> overviews = new ArrayList<>();
        assertTrue("the overview has no room in the window", session.waitFor(() -> { overviews.clear();
            return !viewsOf(page.getWindow().getDecorView(), ExpandedOverviewView.class, overviews).isEmpty() && hasRoom(page, overviews.get(0)); }));
        View scroll = page.findViewById(R.id.scroll_view);
        List<ExpandedCustomerReviewsView2> reviews = new ArrayList<>();
        // Each poll drags to the end first, since the reviews only join the page when scrolled to.
        // hasRoom is checked only after they show.
        assertTrue("the page shows no reviews", session.waitFor(() -> { scrollToEnd(scroll); reviews.clear();
            return LibrarySession.shownTexts(page).contains("Steady and kind")
                    && !viewsOf(page.getWindow().getDecorView(), ExpandedCustomerReviewsView2.class, reviews).isEmpty(); }));
        assertTrue("the customer reviews have no room in the window", hasRoom(page, reviews.get(0)));
    }

    @Test
    public void aTitleThatTheCatalogueDoesNotHoldTellsThatItCannotBeShown() throws Exception {
        Activity page = open("9780000007777");
        TextView error = page.findViewById(R.id.pd_load_error);
        // The EAN is one the test treats as absent from the catalogue; the page must show its load
        // error text.
        assertTrue("the page shows no error", session.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(page.getString(R.string.pd_load_error), error.getText().toString());
        assertTrue(LibrarySession.shownTexts(page).toString(), LibrarySession.shownTexts(page).contains(error.getText().toString()));
    }

    @Test
    public void theMenuOfATitleNotOwnedHidesItsOwnedBookItemsAndAddsItToTheWishlist() throws Exception {
        Activity page = open("9780000000042");
        List<Toolbar> bars = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // the menu's items come as the page and the profile load
        session.waitFor(() -> { bars.clear(); shown.clear(); viewsOf(page.getWindow().getDecorView(), Toolbar.class, bars);
            for (int i = 0; !bars.isEmpty() && i < bars.get(0).getMenu().size(); i++) {
                if (bars.get(0).getMenu().getItem(i).isVisible()) shown.add(bars.get(0).getMenu().getItem(i).getTitle().toString());
            }
            return shown.equals(List.of("Share", "Profile", "Add to wishlist")); });
        // The poll's result is not asserted; this assertion reports the last gathered list if the
        // poll timed out.
        assertEquals(List.of("Share", "Profile", "Add to wishlist"), shown);
        Menu menu = bars.get(0).getMenu();

        menu.performIdentifierAction(R.id.action_wishlist_add, 0);
        // Looks the EAN up in the wishlist of the current profile's id.
        assertTrue("the title is not in the wishlist", session.waitFor(() -> Profile.isInWishList(page.getContentResolver(), "9780000000042",
                Profile.getCurrentProfileInfo(page.getContentResolver()).getId())));
        // the wishlist goes to the cloud with a sync
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void reviewsSortedByLowestRatingComeLowestFirst() throws Exception {
        Activity page = open("9780000000059");
        List<FilterBarView> bars = new ArrayList<>();
        assertTrue("the page shows no reviews", session.waitFor(() -> { scrollToEnd(page.findViewById(R.id.scroll_view)); bars.clear();
            return LibrarySession.shownTexts(page).contains("A quiet joy") && !viewsOf(page.getWindow().getDecorView(), FilterBarView.class, bars).isEmpty(); }));
        bars.get(0).getSortTypeAnchor().performClick();
        // The sort anchor opens a popup window, and the first ListView inside it holds the sort
        // options.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = viewsOf(popup.getContentView(), ListView.class, new ArrayList<>()).get(0);
        // Clicks the option at position 3 with id 3, which this test relies on being the
        // lowest-rating sort.
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        boolean sorted = session.waitFor(() -> { List<String> texts = LibrarySession.shownTexts(page);
            // Both texts must be present, since indexOf gives -1 for a missing text and -1 would
            // pass the ordering check. E.g. with texts [Lost me midway, A quiet joy] the indices
            // are 0 and 1, so the order holds.
            return texts.contains("A quiet joy") && texts.indexOf("Lost me midway") < texts.indexOf("A quiet joy") && texts.contains("Lost me midway"); });
        assertTrue(LibrarySession.shownTexts(page).toString(), sorted);
    }

    @Test
    public void downloadSampleOfATitleNotOwnedFetchesTheSample() throws Exception {
        // Registers 100000 total, free and available blocks for the data directory, so the
        // download finds space on the device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Activity page = open("9780000000042");
        List<SampleFlowButton> samples = new ArrayList<>();
        assertTrue("the page offers no sample", session.waitFor(() -> !viewsOf(page.getWindow().getDecorView(), SampleFlowButton.class, samples).isEmpty()));
        samples.get(0).performClick();
        // Waits for Read sample to appear among the page's texts after the click.
        assertTrue(LibrarySession.shownTexts(page).toString(), session.waitFor(() -> LibrarySession.shownTexts(page).contains("Read sample")));
        Product sample = Products.newLockerProductFromEanBlocking(page, "9780000000042");
        // The locker row for the EAN must be a sample whose file is on disk.
        assertTrue("the sample's file is not on the device", sample.isSample() && new File(sample.getLocalFilePath()).exists());
    }

    @Test
    public void theReviewsScreenOpenedASecondTimeListsEachReviewOnce() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitForSyncEnd());
        Intent intent = new Intent(home, EpdCustomerReviewsActivity.class).putExtra(EpdCustomerReviewsActivity.EXTRA_EAN, "9780000000059");
        String[] page = new String[1];
        // The same intent builds two screens in turn. page keeps the data of the latest run, and
        // each screen is finished before the next one is built.
        for (int run = 0; run < 2; run++) {
            Activity reviews = Robolectric.buildActivity(EpdCustomerReviewsActivity.class, intent).setup().get();
            WebView web = reviews.findViewById(R.id.webview);
            assertTrue("the screen shows no reviews", session.waitFor(() -> {
                // A web view with no data loaded yet counts as an empty page, so the poll keeps
                // going instead of throwing.
                page[0] = shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
                return page[0].contains("A quiet joy");
            }));
            reviews.finish();
        }
        // Counts occurrences by splitting: a page holding the phrase once splits into 2 parts,
        // giving 1. Limit -1 keeps a trailing empty part, so a phrase at the very end is counted
        // too.
        assertEquals(page[0], 1, page[0].split("A quiet joy", -1).length - 1);
    }

    @Test
    public void pauseDownloadingInThePageMenuSendsAPauseNotAResume() throws Exception {
        Activity page = open("9780000000011");
        List<Toolbar> bars = new ArrayList<>();
        // the menu acts on the page's product once it has loaded
        assertTrue("the page shows no title", session.waitFor(() -> { bars.clear(); viewsOf(page.getWindow().getDecorView(), Toolbar.class, bars);
            return !bars.isEmpty() && LibrarySession.shownTexts(page).contains("The Quiet Harbour"); }));
        // Drops earlier broadcasts so that only those sent by the menu action are searched.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        bars.get(0).getMenu().performIdentifierAction(R.id.action_pause_downloading, 0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent control = sent.stream().filter(i -> "com.bn.nook.download.DOWNLOAD_CONTROL".equals(i.getAction())).findFirst().orElse(null);
        assertTrue(sent.toString(), control != null);
        // The default of 0 makes a missing extra fail the check; 1 is the value the test expects
        // for a pause.
        assertEquals(1, control.getIntExtra("com.bn.nook.download.EXTRA_CONTROL", 0));
    }

    /**
     * Signs in, waits for the sign-in sync, asks for the details page of the EAN and returns the
     * next activity from the session.
     */
    private Activity open(String ean) throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        // the sign-in's sync runs first, so the page's loads do not queue behind it
        assertTrue(session.waitForSyncEnd());
        LaunchUtils.showProductDetails(home, ean, null);
        return session.next(home);
    }

    /** A drag up past the end of the page, as a reader's finger does it. */
    private static void scrollToEnd(View scroll) {
        // All four events share down time t and are 10 ms apart. The final move to y -100000 drags
        // far past any content height, so the scroll ends at the bottom.
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, -100000, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, -100000, 0));
    }

    /**
     * Searches depth first and pre-order. Every view of the type whose own visibility is VISIBLE
     * is appended to found, including views nested inside another match, and the same list is
     * returned.
     */
    private static <T extends View> List<T> viewsOf(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                viewsOf(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
