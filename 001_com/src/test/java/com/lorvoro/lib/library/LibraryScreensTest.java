/*
 * Drives the signed-in library home under Robolectric through its real views. Static helpers read
 * the grid's titles and badges, find visible views, pick spinner entries and click entries of an
 * item's contextual menu. Other helpers synthesize long presses and taps with MotionEvents while
 * advancing the main looper; LibraryHomeTest and LibraryItemActionsTest reuse several of these
 * helpers. The tests cover sorting and categories, archiving, shelves, download and removal, and
 * the library and all-sources search screens, and they check changes on the rule's cloud server
 * through CloudLockers as well as in the UI. Every test ends by asserting waitForSyncEnd.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.lrp.Annotation;
import app.lrp.AnnotationSet;
import cloudapi.CloudLockers;

import com.bn.gpb.sync.SyncGPB;

import com.bn.nook.model.product.Products;
import com.bn.nook.widget.ContextualMenuDialog;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.search.SearchLibraryActivity;
import com.lorvoro.lib.search.SearchActivity;
import com.lorvoro.lib.shop.V2.GlobalResultsActivity;
import com.lorvoro.lib.shop.V2.MixedResultsV2Activity;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.productview.BadgeIcon;
import com.lorvoro.productview.LibraryGridSearchProductView;
import com.lorvoro.productview.ProductView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The library home's screens and per-item actions, from the signed-in library home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class LibraryScreensTest {
    /**
     * Each test signs in against this rule's cloud.server.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /** The titles of the library grid, in order. */
    static List<String> titles(Activity home) {
        List<String> titles = new ArrayList<>();
        LibrarySession.shownTexts(home); // lays the window out
        GridView grid = find(home.getWindow().getDecorView(), GridView.class);
        // A missing or hidden grid yields an empty list instead of an exception, so waitFor
        // conditions can call this before the grid appears. Only ProductView2 children count, and
        // a GridView's children are only its laid-out items, so titles scrolled out of view are
        // not listed.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ProductView2) {
                ProductView2 item = (ProductView2) grid.getChildAt(i);
                titles.add(item.getBadgeInfo().getProduct().getTitle());
            }
        }
        return titles;
    }

    /**
     * Depth-first search for the first visible view of the type. A view that is not VISIBLE is
     * skipped together with its whole subtree. The view itself is tested before its children, so a
     * ViewGroup of the wanted type returns itself.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the view has height and lies inside the window, as the last layout of the window placed it. */
    static boolean inWindow(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only the vertical extent is checked. For example, a 100 px view at y 600 in a 640 px
        // decor view fails, because 700 > 640. A view of height zero fails as well.
        return view.getHeight() > 0 && at[1] >= 0
                && at[1] + view.getHeight() <= activity.getWindow().getDecorView().getHeight();
    }

    static Spinner spinner(Activity home, int id) {
        return home.findViewById(id);
    }

    /** Picks the entry of the spinner whose text starts with the given words. */
    static void pick(Activity home, int spinnerId, String startOfText) {
        Spinner spinner = spinner(home, spinnerId);
        // Rows are made with the adapter's getView and no convert view, so entries not on screen
        // are checked too. The first entry whose text has the given prefix wins. An AssertionError
        // is thrown when no entry matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            // A row may be the TextView itself or contain one; in that case its first visible
            // TextView is compared.
            TextView text = row instanceof TextView ? (TextView) row : find(row, TextView.class);
            if (text != null && text.getText().toString().startsWith(startOfText)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no entry " + startOfText + " in the spinner");
    }

    /** Presses and holds the grid item with the title, and returns the menu that opens. */
    static Dialog longPress(LibrarySession session, Activity home, String title) throws Exception {
        GridView grid = find(home.getWindow().getDecorView(), GridView.class);
        // Lays the window out before the tiles' positions are read. If several tiles share the
        // title, the last one is pressed.
        titles(home);
        View item = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ProductView2
                    && title.equals(((ProductView2) grid.getChildAt(i)).getBadgeInfo().getProduct().getTitle())) {
                item = grid.getChildAt(i);
            }
        }
        assertNotNull(title + " shown", item);
        long now = SystemClock.uptimeMillis();
        // The centre of the tile, in the grid's coordinates: getLeft and getTop are relative to
        // the grid, and the grid receives the events.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout, plus 100 ms, runs the pending long-press callback
        // before the up event. The up event then carries the later uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Dialog[] menu = new Dialog[1];
        // the menu shows a moment after the item is looked up
        assertTrue("the item's menu", session.waitFor(() -> {
            // Each poll advances the looper by 50 ms. It succeeds only when the latest dialog is a
            // ContextualMenuDialog that is showing, so an older dismissed dialog does not count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return (menu[0] = ShadowDialog.getLatestDialog()) instanceof ContextualMenuDialog && menu[0].isShowing();
        }));
        return menu[0];
    }

    /** Taps the grid item with the title; the tap counts once a double tap is ruled out. */
    static void tap(Activity home, String title) {
        GridView grid = find(home.getWindow().getDecorView(), GridView.class);
        // The tile is found at the title's index in titles(), which also lays the window out. The
        // title must be shown, or indexOf gives -1 and no tile is found.
        View tile = grid.getChildAt(titles(home).indexOf(title));
        LibrarySession.tap(grid, tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f);
        // Idling past the double-tap timeout lets the single-tap confirmation run, so the tap
        // takes effect before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Clicks the menu entry with the text. */
    static void choose(Dialog menu, String entry) {
        // Matches the whole text exactly, unlike pick's prefix match. performItemClick passes the
        // position and the adapter's id for it to the list's item-click handling.
        ListView list = menu.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : find(row, TextView.class);
            if (text != null && entry.equals(text.getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in the menu");
    }

    /** The item menu's details open the product details of the shop. */
    static Intent detailsOf(LibrarySession session, Activity home, String title) throws Exception {
        // Opens the item's details through its menu. The first activity started afterwards must
        // carry the shop's details action, and its intent is returned so that callers can check
        // the extras.
        choose(longPress(session, home, title), home.getString(R.string.menu_view_details));
        Intent[] started = new Intent[1];
        assertTrue(session.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null));
        assertEquals("com.lorvoro.lib.shop.action.show.details", started[0].getAction());
        return started[0];
    }

    @Test
    public void sortsByTitleAndShowsACategory() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // The order shown after sign-in, which the Books category must show again after the title
        // sort is picked.
        List<String> recentFirst = Arrays.asList("The Quiet Harbour", "Notes on Rivers");
        assertTrue(session.waitFor(() -> titles(home).equals(recentFirst)));

        pick(home, R.id.sort_filters, "Title");
        // Sorted by title, "Notes on Rivers" comes before "The Quiet Harbour".
        assertTrue(titles(home).toString(), session.waitFor(() -> titles(home).equals(Arrays.asList("Notes on Rivers", "The Quiet Harbour"))));
        // the Books category keeps its own sort, the most recent first
        pick(home, R.id.category_filters, home.getString(R.string.books_title));
        assertTrue(titles(home).toString(), session.waitFor(() -> titles(home).equals(recentFirst)));
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void archivesFromTheItemMenu() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // The wait also requires the category adapter, because that adapter's identity is captured
        // next.
        assertTrue(session.waitFor(() -> titles(home).size() == 2 && spinner(home, R.id.category_filters).getAdapter() != null));

        // Kept only for an identity comparison: the later wait requires a different adapter
        // object, which shows that the list was rebuilt.
        SpinnerAdapter categories = spinner(home, R.id.category_filters).getAdapter();
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.archive));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("The Quiet Harbour"))));
        // the screen's refresh rebuilds its category list; the archive is picked once it stands
        assertTrue(session.waitFor(() -> spinner(home, R.id.category_filters).getAdapter() != categories));
        Intent details = detailsOf(session, home, "The Quiet Harbour");
        // The details intent of the title that remains carries that title's EAN.
        assertEquals("9780000000011", details.getStringExtra("product_details_ean"));
        pick(home, R.id.category_filters, home.getString(R.string.archived_title));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("Notes on Rivers"))));
        // the change goes to the cloud with the next sync
        assertTrue(session.waitFor(() -> CloudLockers.lockerStatus(cloud.server, "reader@example.com", "9780000000028") == SyncGPB.DisplaytStatus.ARCHIVED));
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void makesAShelfAndPutsABookOnIt() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));

        // the menu's new shelf: name it, then pick its books
        shadowOf(home).clickMenuItem(R.id.action_create_shelf);
        // The activity that the create-shelf menu item started, which the test then drives: it
        // takes the name and then the books.
        Activity picking = session.next(home);
        ((EditText) picking.findViewById(R.id.new_stack_name)).setText("Beach reads");
        picking.getWindow().getDecorView().findViewById(R.id.action).performClick();
        assertTrue(session.waitFor(() -> titles(picking).size() == 2));
        GridView grid = find(picking.getWindow().getDecorView(), GridView.class);
        int position = titles(picking).indexOf("The Quiet Harbour");
        // The child index for the click comes from the title's index in titles().
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        picking.findViewById(R.id.button_positive).performClick();
        // Waiting for the picker to finish lets its confirmation complete before the cloud is
        // checked.
        assertTrue(session.waitFor(picking::isFinishing));

        // the shelf is in the library and goes to the cloud with its book
        assertTrue(session.waitFor(() -> CloudLockers.shelves(cloud.server, "reader@example.com")
                .equals(Collections.singletonMap("Beach reads", Arrays.asList("9780000000011")))));

        // another book's menu puts it on the shelf too: the picker offers the shelf
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.my_shelves_add_to_shelf));
        Activity shelves = session.next(home);
        // The shelf picker shows one item, the shelf made above, so position 0 is that shelf.
        assertTrue(session.waitFor(() -> titles(shelves).size() == 1));
        GridView shelfGrid = find(shelves.getWindow().getDecorView(), GridView.class);
        shelfGrid.performItemClick(shelfGrid.getChildAt(0), 0, shelfGrid.getItemIdAtPosition(0));
        shelves.findViewById(R.id.button_positive).performClick();
        assertTrue(session.waitFor(shelves::isFinishing));
        // After the second pick, the cloud's shelf holds both books.
        assertTrue(session.waitFor(() -> CloudLockers.shelves(cloud.server, "reader@example.com").get("Beach reads").size() == 2));
        assertTrue(session.waitForSyncEnd());
    }

    /** The action badge that the tile of the title shows (download, cancel, ...), or null for none. */
    static Object badgeOf(Activity home, String title) {
        titles(home);
        GridView grid = find(home.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every child is cast to ProductView2, so the grid must hold only tiles. The badge's
            // tag is returned when the badge is visible, for example BadgeIcon.DOWNLOAD, and null
            // otherwise. A title that is not shown raises an AssertionError.
            ProductView2 tile = (ProductView2) grid.getChildAt(i);
            if (title.equals(tile.getBadgeInfo().getProduct().getTitle())) {
                View badge = tile.findViewById(R.id.action_badge);
                return badge.getVisibility() == View.VISIBLE ? badge.getTag() : null;
            }
        }
        throw new AssertionError(title + " shown");
    }

    @Test
    public void aTappedTileFollowsItsDownloadAndItsRemoval() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        // The shadowed file system reports the data directory with all of its blocks free and
        // available, set before sign-in.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        assertEquals(BadgeIcon.DOWNLOAD, badgeOf(home, "Notes on Rivers"));
        GridView grid = find(home.getWindow().getDecorView(), GridView.class);
        View tile = grid.getChildAt(titles(home).indexOf("Notes on Rivers"));
        long now = SystemClock.uptimeMillis();
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        // A down and an up 50 ms apart at the tile's centre make a short tap, well under the
        // long-press timeout.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the tap counts once a double tap is ruled out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        // the open library's tile shows the title downloaded: no download badge
        assertTrue(session.waitFor(() -> Products.newParcelableLockerProduct(home, "9780000000028").isDownloaded()));
        // Polled, because the tile's badge changes only after the product's stored state shows it
        // downloaded.
        assertTrue(session.waitFor(() -> badgeOf(home, "Notes on Rivers") == null));
        // removed from the device, it offers the download again
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.remove_from_device));
        assertTrue(session.waitFor(() -> badgeOf(home, "Notes on Rivers") == BadgeIcon.DOWNLOAD));
        assertTrue(session.waitForSyncEnd());
    }

    /** The titles that the search screen shows under the library, with their places in its list. */
    static List<long[]> libraryResults(ExpandableListView results, List<String> titles) {
        // Fills titles in place, after clearing it, and returns each match's group and child
        // indexes in the same order, so titles.get(i) belongs to places.get(i). Entries from other
        // sources, or with no source, are skipped, and a null adapter gives two empty lists.
        List<long[]> places = new ArrayList<>();
        titles.clear();
        ExpandableListAdapter adapter = results.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                SearchItem item = (SearchItem) adapter.getChild(g, c);
                if (item.getSource() != null && SearchSource.LIBRARY.equals(item.getSource().getName())) {
                    titles.add(item.getLabel());
                    places.add(new long[] {g, c});
                }
            }
        }
        return places;
    }

    @Test
    public void searchesTheLibraryAndOpensATitle() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));

        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) session.next(home);
        EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
        ExpandableListView results = search.findViewById(R.id.suggestions);
        List<String> found = new ArrayList<>();
        query.setText("harbour");
        // Setting the text starts the suggestion search; the condition is polled until a library
        // entry appears.
        assertTrue(found.toString(), session.waitFor(() -> !libraryResults(results, found).isEmpty()));
        assertEquals(Arrays.asList("The Quiet Harbour"), found);

        // a word that no title or author holds finds nothing in the library
        query.setText("zeppelin");
        // The same list is refilled on each poll, so emptiness must hold for the new word's
        // results.
        assertTrue(found.toString(), session.waitFor(() -> libraryResults(results, found).isEmpty()));

        // the picked title opens through the library's search screen
        query.setText("rivers");
        assertTrue(session.waitFor(() -> libraryResults(results, found).size() > 0 && found.contains("Notes on Rivers")));
        long[] place = libraryResults(results, found).get(found.indexOf("Notes on Rivers"));
        // The group must be expanded before its child has a flat list position; for a child of a
        // collapsed group, getFlatListPosition gives -1.
        results.expandGroup((int) place[0]);
        int position = results.getFlatListPosition(ExpandableListView.getPackedPositionForChild((int) place[0], (int) place[1]));
        results.performItemClick(null, position, results.getItemIdAtPosition(position));
        // The click first opens SearchLibraryActivity, which then starts the screen whose intent
        // carries the picked title's EAN.
        Activity opening = session.next(search);
        assertTrue(opening instanceof SearchLibraryActivity);
        Intent opened = session.next(opening).getIntent();
        assertEquals("9780000000028", opened.getStringExtra("product_details_ean"));
        assertTrue(session.waitForSyncEnd());
    }

    /** Searches from the library home's search screen, which opens the results of all sources. */
    private static GlobalResultsActivity searchAll(LibrarySession session, LibraryV2Activity home, String word) throws Exception {
        // Enter on the query field submits the search, and the next started screen must be
        // GlobalResultsActivity, or the cast fails.
        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) session.next(home);
        EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
        query.setText(word);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return (GlobalResultsActivity) session.next(search);
    }

    @Test
    public void searchResultsShowTheLibraryMatchOrTheLibrarysEmptyState() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));

        GlobalResultsActivity found = searchAll(session, home, "harbour");
        TextView title = found.findViewById(R.id.search_library_title_text);
        // The library section's title fills in later; non-empty text marks the section as loaded,
        // and the no-result view must then be GONE.
        assertTrue(session.waitFor(() -> title.getText().length() > 0));
        assertEquals(View.GONE, found.findViewById(R.id.library_no_result).getVisibility());

        // the library's More opens its matches on the library results screen
        found.findViewById(R.id.library_more_button).performClick();
        MixedResultsV2Activity more = (MixedResultsV2Activity) session.next(found);
        TextView moreTitle = more.findViewById(R.id.search_library_title).findViewById(R.id.title);
        // The title ends with the match count in parentheses: one match here.
        assertTrue(moreTitle.getText().toString(), session.waitFor(() -> moreTitle.getText().toString().endsWith("(1)")));

        GlobalResultsActivity none = searchAll(session, home, "zeppelin");
        TextView empty = none.findViewById(R.id.library_no_result);
        // The empty state shows the searched word on a new line, between curly double quotes.
        assertTrue(empty.getText().toString(), session.waitFor(() -> empty.getText().toString().contains("\n\u201czeppelin\u201d")));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void anArchivedTitlesEanFindsNothingInTheLibrary() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.archive));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("The Quiet Harbour"))));

        // the EAN match keeps the library's other criteria: the archived title stays out
        GlobalResultsActivity none = searchAll(session, home, "9780000000028");
        TextView empty = none.findViewById(R.id.library_no_result);
        // The empty state quotes the EAN that was searched for.
        assertTrue(empty.getText().toString(), session.waitFor(() -> empty.getText().toString().contains("9780000000028")));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void searchResultsShowTheirSectionsTilesOrTheNoResultTextInTheWindow() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));

        GlobalResultsActivity found = searchAll(session, home, "rivers");
        RecyclerView library = found.findViewById(R.id.suggestions);
        RecyclerView shop = found.findViewById(R.id.shop_results_recycler_view);
        // shownTexts lays the window out. The wait also needs a child in both the library and the
        // shop recycler views before their positions are checked.
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(found) != null && library.getChildCount() > 0 && shop.getChildCount() > 0));
        // inWindow reads the last layout, which the wait above has just produced.
        assertTrue(inWindow(found, library.getChildAt(0)));
        assertTrue(inWindow(found, shop.getChildAt(0)));

        GlobalResultsActivity none = searchAll(session, home, "zeppelin");
        TextView empty = none.findViewById(R.id.library_no_result);
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(none).contains(empty.getText().toString())));
        assertTrue(inWindow(none, empty));
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void aDownloadedBookShowsInTheLibraryResultsAndOpens() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        // The same tap as in the tile test; the book must then count as downloaded before the
        // search runs.
        tap(home, "Notes on Rivers");
        assertTrue(session.waitFor(() -> Products.newParcelableLockerProduct(home, "9780000000028").isDownloaded()));

        GlobalResultsActivity found = searchAll(session, home, "rivers");
        // the library section's grid, as the window lays it out
        RecyclerView library = found.findViewById(R.id.suggestions);
        // Exactly one tile in the library section, because only one title matches the word.
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(found) != null && library.getChildCount() == 1));
        LibraryGridSearchProductView book = find(library, LibraryGridSearchProductView.class);
        assertEquals("Notes on Rivers", book.getProduct().getTitle());
        // a tap opens the downloaded book in the reader
        book.performClick();
        // Idling past the double-tap timeout confirms the single tap before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        Intent[] opened = new Intent[1];
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(found).getNextStartedActivity()) != null));
        // The reader's intent carries the book's EAN.
        assertEquals("9780000000028", opened[0].getStringExtra("product_details_ean"));
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void searchOfAllSourcesShowsTheBookWhoseNoteHoldsTheWord() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        // the reader stores a highlight with a note in the book
        AnnotationSet set = new AnnotationSet(home);
        set.setBookEan("9780000000028");
        set.load();
        long now = System.currentTimeMillis();
        // The note text "Worth rereading" is what the search word matches.
        set.saveAnnotation(new Annotation("OEBPS/c1.xhtml#point(/1/2:0)", "Worth rereading", "OEBPS/c1.xhtml#point(/1/2:9)",
                "The river bends", "3", now, now, false, true, "#FFFF00", 0, null, null, null));

        GlobalResultsActivity found = searchAll(session, home, "rereading");
        TextView title = found.findViewById(R.id.search_annotation_title_text);
        // The count in parentheses is the one book whose note matched.
        assertTrue(session.waitFor(() -> title.getText().toString().endsWith("(1)")));
        assertEquals(View.VISIBLE, found.findViewById(R.id.annotation_search_result).getVisibility());
        // the section's grid shows the book, as the window lays it out
        RecyclerView annotations = found.findViewById(R.id.annotation_suggestions);
        // Called for its layout pass, so that the recycler view has children to count.
        LibrarySession.shownTexts(found);
        assertEquals(1, annotations.getChildCount());
        assertEquals("Notes on Rivers", find(annotations, LibraryGridSearchProductView.class).getProduct().getTitle());

        // the section's More opens the book's matches on the mixed results screen
        found.findViewById(R.id.annotation_more_button).performClick();
        MixedResultsV2Activity more = (MixedResultsV2Activity) session.next(found);
        TextView moreTitle = more.findViewById(R.id.search_annotation_title).findViewById(R.id.title);
        assertTrue(moreTitle.getText().toString(), session.waitFor(() -> moreTitle.getText().toString().endsWith("(1)")));
        assertTrue(session.waitForSyncEnd());
    }
}
