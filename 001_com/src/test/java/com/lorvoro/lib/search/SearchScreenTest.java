/*
 * Runs the search screen under Robolectric against one local cloud API server shared by all cases
 * of the class, started on a free port before them and stopped after them. Before each case the
 * app's cloud URL preference is pointed at that server, and binding to the cloud request service
 * returns the binder of a service set up in-process. The cases open the screen the way a real
 * entry point does, from the shop menu, the library home menu or the home widget. They then type
 * or submit a query and repeatedly idle the main looper until the expected texts, views or started
 * intents appear. The recursive helpers at the end search the laid-out window for texts and views.
 */
package com.lorvoro.lib.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import com.bn.cloud.BnCloudRequestSvc;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductList;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.SearchWidgetProvider;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.lorvoro.lib.shop.V2.GlobalResultsActivity;
import com.lorvoro.productview.LibraryGridSearchProductView;
import com.lorvoro.lib.search.ui.ClusteredSuggestionsView;
import com.lorvoro.lib.search.ui.SearchActivityView;
import com.lorvoro.lib.search.ui.SearchResultsView;

import library.grid.ProductGridAdapter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen against the cloud API stand-in: the shop's titles appear as the user types,
 * and searching opens the shop's results.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the server choose a free port; its url() is written into the preferences
        // before each case.
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Before
    public void pointAtCloud() {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before any activity of the case reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BNCLOUD_URL", server.url()).commit();
        BnCloudRequestSvc service = Robolectric.setupService(BnCloudRequestSvc.class);
        // Without this, bindService to the cloud request service would get no binder under
        // Robolectric; the binder comes from onBind of the service built on the line above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BnCloudRequestSvc.class), service.onBind(null));
    }

    /** Starts the search screen the way the shop's menu does. */
    private static SearchActivity openShopSearch() {
        // A plain activity acts as the caller, so the intent the shop's launch path starts can be
        // read from its shadow instead of being launched.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LaunchUtils.startSearchActivity(from, null, 1);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks that the launch path targets this screen, then builds the screen from that same
        // intent so its extras are kept.
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Signs in and starts the search screen from the library home's menu. */
    private static SearchActivity openLibrarySearch(LibrarySession cloud) throws Exception {
        LibraryV2Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        // The sign-in sync must end before the menu click, so the search does not run while the
        // library is still being filled.
        assertTrue(cloud.waitForSyncEnd());
        shadowOf(home).clickMenuItem(R.id.action_search);
        return (SearchActivity) cloud.next(home);
    }

    /**
     * Collects the label of every child of every group in adapter order; groups without children
     * add nothing, and the cast requires each child to be a SearchItem.
     */
    private static List<String> shownTitles(ExpandableListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(((SearchItem) adapter.getChild(g, c)).getLabel());
            }
        }
        return titles;
    }

    @Test
    public void typingShowsTheShopTitlesAndSearchingOpensTheResults() throws Exception {
        SearchActivity search = openShopSearch();
        EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
        query.setText("rivers");
        ClusteredSuggestionsView results = search.findViewById(R.id.suggestions);
        List<String> titles = new ArrayList<>();
        // Suggestions come from the server on other threads, so each round idles the main looper
        // and sleeps 20 ms, for at most 500 rounds (about 10 seconds of sleep), ending as soon as
        // the title shows.
        for (int i = 0; i < 500 && !titles.contains("Notes on Rivers"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            titles = shownTitles(results.getExpandableListAdapter());
        }
        assertTrue(titles.toString(), titles.contains("Notes on Rivers"));
        // The one query must suggest both the book and its audio edition.
        assertTrue(titles.toString(), titles.contains("Notes on Rivers (audio)"));

        // Enter is sent through both onKeyDown and dispatchKeyEvent; only the first started
        // activity is read below, so a second start would not change the result.
        query.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertNotNull(opened);
        // The shop's results are opened by action, with the typed text carried in the user_query
        // extra.
        assertEquals("com.lorvoro.lib.shop.action.show.results", opened.getAction());
        assertEquals("rivers", opened.getStringExtra("user_query"));
    }

    /** The shown text view that holds the words, as the last layout of the window placed it. */
    private static TextView shownText(View view, String words) {
        // A hidden view ends the search of its whole subtree, so only texts that are actually
        // shown can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly; the first match in depth-first order is returned, and
        // null when there is none.
        if (view instanceof TextView && words.contentEquals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups, so they need no separate branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = CloudTestBase.ShadowSleepingSystemClock.class)
    public void aTypedSuggestionAndItsGroupHeaderHaveRoom() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        SearchActivity search = openLibrarySearch(cloud);
        ((EditText) search.getSearchBar().findViewById(R.id.search_src_text)).setText("rivers");
        // shownTexts lays the window out
        String library = search.getString(R.string.app_label_library);
        // Both the typed suggestion and the library's group header must be shown; the full list of
        // shown texts is the failure message.
        assertTrue(String.valueOf(LibrarySession.shownTexts(search)), cloud.waitFor(() -> LibrarySession.shownTexts(search).contains("Notes on Rivers")
                && LibrarySession.shownTexts(search).contains(library)));
        // the library's own book shows its title under the library's header
        List<String> shown = LibrarySession.shownTexts(search);
        // indexOf finds the first library header, and the text right after it must be the title;
        // the wait above has already required the header, so indexOf cannot be -1 here.
        assertEquals(shown.toString(), "Notes on Rivers", shown.get(shown.indexOf(library) + 1));
        TextView title = shownText(search.getWindow().getDecorView(), "Notes on Rivers");
        // At least one line of height shows that the row was not squeezed to a clipped size at 360
        // by 640 dp.
        assertTrue(title.getHeight() + " px", title.getHeight() >= title.getLineHeight());
        // group_label is looked up inside the suggestions view, so the first such header in that
        // tree is the one checked.
        TextView header = search.findViewById(R.id.suggestions).findViewById(R.id.group_label);
        assertTrue(header.getText() + ": " + header.getHeight() + " px", header.getHeight() >= header.getLineHeight());
    }

    /** Starts the search screen the way the home screen's search widget does. */
    private static SearchActivity openFromWidget() {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        // Creates an instance of the search widget with its layout, so its view can be clicked
        // like the one on the home screen.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SearchWidgetProvider.class, R.layout.appwidget_search);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.appwidget_search).performClick();
        // The widget's click starts the screen from the application, so the intent is read from
        // the application's shadow and then used to build the activity.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void recentSearchesAreListedSearchedAgainAndCleared() throws Exception {
        SearchActivity search = openFromWidget();
        EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
        query.setText("rivers");
        // Submitting the query records it in the search history, which the second screen below is
        // expected to list.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("rivers", shadowOf(search).getNextStartedActivity().getStringExtra("user_query"));

        SearchActivity again = openFromWidget();
        SearchActivityView view = again.findViewById(R.id.search_activity_view);
        // The new screen's first suggestions must finish loading before the query is emptied, so
        // the list read later comes from the empty query.
        assertTrue(await(() -> view.getSuggestions() != null && view.getSuggestions().isFinished()));
        ((EditText) again.getSearchBar().findViewById(R.id.search_src_text)).setText("");
        // The result of this wait is not asserted here; the next line asserts it and reports the
        // shown texts on failure.
        await(() -> LibrarySession.shownTexts(again).contains("rivers"));
        assertTrue(LibrarySession.shownTexts(again).toString(), LibrarySession.shownTexts(again).contains("rivers"));

        ExpandableListView list = again.findViewById(R.id.suggestion_list);
        // The first child of the first group, where the recent search is expected, is turned from
        // a packed position into the flat list position that performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent opened = shadowOf(again).getNextStartedActivity();
        // Unlike a typed search, a tapped recent search opens the results activity by its class
        // name.
        assertEquals("com.lorvoro.lib.shop.V2.GlobalResultsActivity", opened.getComponent().getClassName());
        assertEquals("rivers", opened.getStringExtra("user_query"));

        again.findViewById(R.id.clear_btn).performClick();
        QueryExecutor history = SearchManager.getInstance(again).getQueryExecutor();
        // Clearing does not finish at once, so the case waits on the executor's own history before
        // it checks the shown texts.
        assertTrue(await(() -> !history.hasHistory()));
        assertFalse(LibrarySession.shownTexts(again).contains("rivers"));
    }

    /** Clearing the history, as the shop settings and the search screen announce it, empties it. */
    @Test
    public void clearedSearchHistoryIsEmptied() throws Exception {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        // The executor comes from the app-wide search manager, so this case needs no activity.
        QueryExecutor history = SearchManager.getInstance(app).getQueryExecutor();
        history.recordQuery("rivers");
        assertTrue(await(history::hasHistory));
        app.sendBroadcast(new Intent("com.lorvoro.action.ACTION_SEARCH_HISTORY_CLEARED"));
        // await idles the main looper, which delivers the broadcast under Robolectric, then polls
        // until the history is empty.
        assertTrue(await(() -> !history.hasHistory()));
    }

    /**
     * Popular searches come from the cloud stand-in's searches, most often first, title-cased, as
     * their own group; a tap on one searches it.
     */
    @Test
    @Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
    public void popularSearchesListTheMostSearchedWordsFirst() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        cloud.signIn("reader@example.com", "ReadMore1");
        // typed capitalised the second time: the shop answers a query it has asked the cloud within the hour from its cache
        for (String word : new String[] {"harbour", "rivers", "Rivers"}) {
            SearchActivity search = openShopSearch();
            EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
            query.setText(word);
            query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // Waiting for each search's result title makes the server receive the three searches
            // one after another, in this order.
            Activity results = cloud.next(search);
            // equalsIgnoreCase maps both spellings of rivers to the same expected title.
            String title = word.equalsIgnoreCase("rivers") ? "Notes on Rivers" : "The Quiet Harbour";
            assertTrue(word, cloud.waitFor(() -> LibrarySession.shownTexts(results).contains(title)));
        }

        SearchActivity again = openShopSearch();
        ((EditText) again.getSearchBar().findViewById(R.id.search_src_text)).setText("");
        String popular = again.getString(R.string.popular_search);
        assertTrue(cloud.waitFor(() -> LibrarySession.shownTexts(again).contains(popular)));
        List<String> shown = LibrarySession.shownTexts(again);
        int group = shown.indexOf(popular);
        // With counts of 2 for rivers and 1 for harbour the order is Rivers, then Harbour, each
        // title-cased; subList takes the two texts right after the popular header.
        assertEquals(shown.toString(), List.of("Rivers", "Harbour"), shown.subList(group + 1, group + 3));

        ExpandableListView list = again.findViewById(R.id.suggestion_list);
        // the popular group comes last (after the recent searches, if any)
        int last = list.getExpandableListAdapter().getGroupCount() - 1;
        // Child 0 of the last group is the first popular search, Rivers, which the extras below
        // must carry as the query.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(last, 0)), 0);
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals("com.lorvoro.lib.shop.action.show.results", opened.getAction());
        assertEquals("Rivers", opened.getStringExtra("user_query"));
        // the screen's last suggestions are in, so no search of this test runs on into the next
        SearchActivityView view = again.findViewById(R.id.search_activity_view);
        assertTrue(cloud.waitFor(() -> view.getSuggestions() != null && view.getSuggestions().isFinished()));
    }

    /** A title of the library found by a search from the library home shows in its tile, at a phone size. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = CloudTestBase.ShadowSleepingSystemClock.class)
    public void aLibraryResultTileShowsItsTitle() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        SearchActivity search = openLibrarySearch(cloud);
        EditText query = search.getSearchBar().findViewById(R.id.search_src_text);
        query.setText("harbour");
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The cast fails the case if submitting the search does not open the global results
        // screen.
        GlobalResultsActivity found = (GlobalResultsActivity) cloud.next(search);
        // the library section's grid, as the window lays it out (shownTexts)
        RecyclerView library = found.findViewById(R.id.suggestions);
        // A one-element array lets the lambda store the tile it finds, since locals used inside a
        // lambda must be effectively final.
        LibraryGridSearchProductView[] tile = new LibraryGridSearchProductView[1];
        // shownTexts is called for the layout it does; the tile is the first
        // LibraryGridSearchProductView found under the suggestions RecyclerView.
        assertTrue("no library result", cloud.waitFor(() -> LibrarySession.shownTexts(found) != null
                && (tile[0] = find(library, LibraryGridSearchProductView.class)) != null));
        List<TextView> texts = new ArrayList<>();
        // Each round lays the window out again, collects the tile's visible text views afresh and
        // requires the title with a positive height, so a title that is present but not laid out
        // does not pass.
        assertTrue("the tile shows no title", cloud.waitFor(() -> {
            LibrarySession.shownTexts(found);
            texts.clear();
            textsOf(tile[0], texts);
            return texts.stream().anyMatch(t -> t.getText().toString().equals("The Quiet Harbour") && t.getHeight() > 0);
        }));
        // Waiting for the sign-in sync to end keeps it from running on into the next case.
        assertTrue(cloud.waitForSyncEnd());
    }

    /** Resetting the e-paper results view drops the library's titles of the closed set. */
    @Test
    public void resetResultsViewShowsNoTitlesOfTheClosedSet() {
        // query returns null, so this source never reads the database; the product list below is
        // handed to the view directly.
        SearchSource library = new SearchSource(SearchSource.LIBRARY, "Library", null, null) {
            @Override
            protected Cursor query(Context context, String query, int limit) {
                return null;
            }
        };
        ProductList titles = new ProductList();
        titles.add(new ParcelableProduct.ProductBuilder().setTitle("The Quiet Harbour").build());
        SearchResults results = new SearchResults("harbour", 1);
        // Overriding getProductList gives the view a fixed one-title list instead of one read from
        // a cursor.
        results.add(new SearchableSourceResult(library, "harbour") {
            @Override
            public ProductList getProductList() {
                return titles;
            }
        });
        SearchResultsView view = new SearchResultsView(new ProductGridAdapter.ProductActionListener() {
            @Override
            public void onProductAction(boolean edit, boolean selected, int position, Product product) {
            }

            @Override
            public app.library.ProductActionListener getWishListManager() {
                return null;
            }
        }, 600, 40, 2, 4, 100, false);
        view.setResults(results);
        // the results header and the title
        assertEquals(2, view.getAdapter().getItemCount());
        view.reset();
        // reset must drop the header row as well as the title, leaving the adapter empty.
        assertEquals(0, view.getAdapter().getItemCount());
    }

    /**
     * Depth-first search, root included, for the first view that is an instance of type, or null
     * when there is none; unlike shownText it also looks inside hidden views.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects every visible TextView under view, root included, in depth-first order, subclasses
     * such as EditText counted too; a hidden view ends the walk of its whole subtree.
     */
    private static void textsOf(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textsOf(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Idles the main looper and then tests the condition, up to 500 times with 20 ms sleeps
     * between, so it gives up after about 10 seconds of sleep and returns false instead of
     * failing; callers assert the result where it matters.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
