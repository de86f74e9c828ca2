/*
 * Drives the shop's results screens end to end under Robolectric, against one local cloud API
 * server that every test in the class shares. Each test signs in through a fresh LibrarySession
 * and reaches a screen the way the app does: a search launch, a details page, the wishlist link or
 * the barcode scanner. It then takes the activity that launch started from cloud.next. The helpers
 * search, scan and titles wrap these steps. titles reads the title column from the results
 * adapter's cursor, so a check can test the data bound to the list apart from what shownTexts
 * finds drawn, and results arrive asynchronously, so checks poll through cloud.waitFor.
 */
package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.search.SearchActivity;
import com.lorvoro.lib.settings.SettingsActivity;
import com.lorvoro.lib.shop.V2.BarcodeEmptyResultActivity;
import com.lorvoro.lib.shop.V2.BarcodeResultActivity;
import com.lorvoro.lib.shop.V2.ResultsV2Activity;
import com.lorvoro.lib.shop.V2.ShopViewModel;
import com.lorvoro.app.oobe.SignInTest;

import library.grid.ResultsAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shop's results screen, opened as the search screen opens it for a shop search: it lists the
 * catalogue's matches (each tile with its title, the footer at the end), sorts them again when the sort changes, opens a
 * tapped tile's details page, and shows its empty state for a word that matches nothing; its menu searches and opens the settings;
 * the wishlist's list lists a title added from its page; a scanned barcode opens the title's results or the
 * empty result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class ShopResultsScreenTest {
    /**
     * Created once in startCloud and used by every test, so each test's LibrarySession talks to
     * the same catalogue.
     */
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the server take any free port.
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    /**
     * Builds a Search-type query with the keyword and launches it as a shop search does; the cast
     * holds because that launch opens ResultsV2Activity, and cloud.next hands back the activity it
     * started.
     */
    private static ResultsV2Activity search(LibrarySession cloud, Activity from, String word) throws Exception {
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Search);
        query.setKeyword(word);
        CommonLaunchUtils.openSearchResultsWithType(from, query, 1);
        return (ResultsV2Activity) cloud.next(from);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Yields an empty list while the adapter is unset or its cursor is null or closed, so a
        // waitFor predicate can call it before results arrive without throwing.
        Cursor cursor = list.getAdapter() == null ? null : ((ResultsAdapter) list.getAdapter()).getCursor();
        // Reads rows until moveToPosition refuses a position: with three rows it reads 0, 1 and 2
        // and stops at 3.
        for (int i = 0; cursor != null && !cursor.isClosed() && cursor.moveToPosition(i); i++) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void aSearchListsItsMatchesAndAWordWithoutMatchShowsTheEmptyState() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");

        ResultsV2Activity results = search(cloud, home, "river");
        RecyclerView list = results.findViewById(R.id.recycler_view);
        // The word matches three titles on the server; the titles read so far go into the failure
        // message.
        assertTrue(titles(list).toString(), cloud.waitFor(() -> titles(list).size() == 3));
        // a match's copy, as a tile hands it on, reads its stored contributors back
        Product hit = Products.newCachedPurchasableProductFromCursorAtPosition(((ResultsAdapter) list.getAdapter()).getCursor(), 0);
        assertEquals(1, ParcelableProduct.copyOf(hit).getContributorsList().size());
        // the list is laid out where it can be seen, each tile with its own title, and its end with the footer
        assertTrue(cloud.waitFor(() -> list.getHeight() > 0 && list.getChildCount() > 0));
        for (String title : titles(list)) {
            // A RecyclerView binds only tiles near the visible area, so each title's tile is
            // scrolled into view before shownTexts is checked for its text.
            list.scrollToPosition(titles(list).indexOf(title));
            assertTrue(title, cloud.waitFor(() -> LibrarySession.shownTexts(results).contains(title)));
        }
        // Scrolling to the adapter's last position brings the list's end into view, where the
        // footer message must be shown.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(cloud.waitFor(() -> list.findViewById(R.id.footer_msg) != null && list.findViewById(R.id.footer_msg).isShown()));
        // The expected order after the resort is the current titles in reverse string order, taken
        // before the sort is applied.
        List<String> descending = new ArrayList<>(titles(list));
        descending.sort(Collections.reverseOrder());
        // The filter bar's sort choice: index 3 of sort_array is title Z-A.
        new ViewModelProvider(results).get(ShopViewModel.class).applySortOrder(3);
        // The resort reaches the cursor asynchronously, so the new order is polled for.
        assertTrue(titles(list).toString(), cloud.waitFor(() -> titles(list).equals(descending)));
        // a tap on the first tile opens its details page
        list.scrollToPosition(0);
        // A view holder for position 0 exists only once the list has been laid out again after the
        // scroll.
        assertTrue(cloud.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Taps the centre of the tile's visible part; the bottom is capped at the list's height so
        // a tile cut off by the list still gets hit inside it, e.g. a tile from 0 to 800 px in a
        // 640 px list is tapped at y 320.
        LibrarySession.tap(list, first.getLeft() + first.getWidth() / 2f, (first.getTop() + Math.min(first.getBottom(), list.getHeight())) / 2f);
        Activity page = cloud.next(results);
        // After the resort the first tile holds descending.get(0), so the details page must show
        // that title.
        assertTrue(cloud.waitFor(() -> LibrarySession.shownTexts(page).contains(descending.get(0))));

        // A second search from the home screen, with a word that matches nothing.
        ResultsV2Activity none = search(cloud, home, "zeppelin");
        EmptyStateView empty = none.findViewById(R.id.empty_state_view);
        assertTrue(cloud.waitFor(() -> empty.getCategory() == EmptyStateView.EmptyStateCategory.EMPTY_SEARCH));
        assertEquals(View.VISIBLE, empty.getVisibility());
        // No match leaves the list with no rows to read.
        assertEquals(List.of(), titles(none.findViewById(R.id.recycler_view)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void atAPhoneSizeEachTileFitsInTheList() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        ResultsV2Activity results = search(cloud, home, "river");
        RecyclerView list = results.findViewById(R.id.recycler_view);
        // Waits for the data and for the first tile to be drawn with its title, so the tile has
        // been laid out before its height is read.
        assertTrue(cloud.waitFor(() -> titles(list).size() == 3 && list.findViewHolderForAdapterPosition(0) != null
                && LibrarySession.shownTexts(results).contains(titles(list).get(0))));
        View tile = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue("a tile " + tile.getHeight() + " px high in a list " + list.getHeight() + " px high",
                tile.getHeight() > 0 && tile.getHeight() <= list.getHeight());
    }

    @Test
    public void aTitleAddedFromItsPageIsListedOnTheWishlistScreen() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        // Opens a title's details page straight from its EAN.
        LaunchUtils.showProductDetails(home, "9780000000042", null);
        Activity page = cloud.next(home);
        assertTrue(cloud.waitFor(() -> LibrarySession.shownTexts(page).contains("The River Keeper")));
        // The wishlist control is the first child of the wishlist_view group; it stays null when
        // the page lacks that view, so the waitFor below fails the test instead of this line
        // throwing.
        TextView wishlist = page.findViewById(R.id.wishlist_view) == null ? null
                : (TextView) ((ViewGroup) page.findViewById(R.id.wishlist_view)).getChildAt(0);
        String add = page.getString(R.string.wishlist_add);
        // Before the tap the control must be visible and offer the add label.
        assertTrue(cloud.waitFor(() -> wishlist != null && wishlist.isShown() && add.contentEquals(wishlist.getText())));
        wishlist.performClick();
        String remove = page.getString(R.string.wishlist_remove);
        // The label turning to the remove text shows that the tap took effect.
        assertTrue(cloud.waitFor(() -> remove.contentEquals(wishlist.getText())));

        // As the shop's wishlist link opens it.
        CommonLaunchUtils.openWishlist(page);
        // The wishlist opens in the same results activity that a search uses.
        ResultsV2Activity list = (ResultsV2Activity) cloud.next(page);
        RecyclerView titles = list.findViewById(R.id.recycler_view);
        assertTrue(titles(titles).toString(), cloud.waitFor(() -> titles(titles).equals(List.of("The River Keeper"))));
        // Beyond the cursor's rows, the list must be laid out and actually draw the title.
        assertTrue(cloud.waitFor(() -> titles.getHeight() > 0 && LibrarySession.shownTexts(list).contains("The River Keeper")));
    }

    @Test
    public void theResultsMenuSearchesOpensSettingsAndOffersTheBarcodeScanWhereTheFeatureIsOn() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        ResultsV2Activity results = search(cloud, home, "river");
        // The options menu is built after the activity starts, so the test waits for it and for
        // the barcode item within it.
        assertTrue(cloud.waitFor(() -> shadowOf(results).getOptionsMenu() != null
                && shadowOf(results).getOptionsMenu().findItem(R.id.action_barcode_scan) != null));
        assertFalse(shadowOf(results).getOptionsMenu().findItem(R.id.action_barcode_scan).isVisible());
        // With flag 67 on, invalidating the menu rebuilds it and the item must then be visible;
        // the flag is set through a static call, so it is turned off again for later tests.
        NookApplication.setFeatureEnabled(67, true);
        results.invalidateOptionsMenu();
        assertTrue(cloud.waitFor(() -> shadowOf(results).getOptionsMenu().findItem(R.id.action_barcode_scan).isVisible()));
        NookApplication.setFeatureEnabled(67, false);

        // clickMenuItem runs the item's handler, and getNextStartedActivity takes the intent that
        // click started, so each assertion checks only the click just before it.
        shadowOf(results).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        shadowOf(results).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    /** The results screen's barcode menu item, and the scanner (its camera a stand-in) reading the EAN. */
    private static Activity scan(LibrarySession cloud, ResultsV2Activity from, String ean) throws Exception {
        // Reaches the scanner through the results screen's barcode item.
        shadowOf(from).clickMenuItem(R.id.action_barcode_scan);
        Activity scanner = cloud.next(from);
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(ean);
        // Confirms the EAN typed into the scanner's field; the activity that follows is either the
        // results for that title or the empty result.
        scanner.findViewById(android.R.id.button1).performClick();
        return cloud.next(scanner);
    }

    @Test
    public void aScannedBarcodeListsItsTitleOrShowsTheEmptyResult() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        // The scan path runs with the camera permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The barcode item lives on a results screen, so a search opens one first.
        ResultsV2Activity results = search(cloud, home, "river");

        // A known EAN opens BarcodeResultActivity listing just that title.
        RecyclerView list = ((BarcodeResultActivity) scan(cloud, results, "9780000000028")).findViewById(R.id.recycler_view);
        assertTrue(titles(list).toString(),
                cloud.waitFor(() -> titles(list).equals(List.of("Notes on Rivers"))));

        // An EAN missing from the catalogue opens BarcodeEmptyResultActivity instead; its class
        // name goes into the failure message.
        Activity none = scan(cloud, results, "9780000009999");
        assertTrue(none.getClass().getName(), none instanceof BarcodeEmptyResultActivity);
        EmptyStateView empty = none.findViewById(R.id.empty_state_view);
        assertEquals(EmptyStateView.EmptyStateCategory.EMPTY_SEARCH, empty.getCategory());
    }
}
