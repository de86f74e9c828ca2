/*
 * Robolectric tests of SearchGamesActivity and of GamesService paging. Typing fills the suggestion
 * list, while the keyboard search action fills the results or shows the empty view. The wait
 * cursor must also go away when the server cannot be reached and when the query is edited
 * mid-search. The last test calls GamesService directly to check that a start index skips that
 * many results.
 */
package com.adobe.mobile_playpanel;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.adapter.SearchResultsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: search with suggestions, results and the empty state; and the paging of results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchShowsSuggestionsResultsAndEmptyState() throws Exception {
        GamesApi.openHome();
        SearchGamesActivity search = Robolectric.buildActivity(SearchGamesActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_text_box);

        box.setText("Solit");
        // Suggestions follow typing alone; no search action is sent for them.
        assertTrue(GamesApi.await(() -> ((ListView) search.findViewById(R.id.search_suggestions)).getCount() > 0));
        assertTrue(GamesApi.shownTexts(search.findViewById(R.id.search_suggestions)).contains("Solitaire Plus"));

        box.setText("kart");
        // onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.search_list);
        assertTrue(GamesApi.await(() -> results.getAdapter() != null && GamesApi.shownTexts(results).contains("Racing Kart")));

        box.setText("zzzz");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(GamesApi.await(() -> search.findViewById(R.id.noResults).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aSearchTheServerFailsHidesTheWaitCursor() throws Exception {
        GamesApi.openHome();
        SearchGamesActivity search = Robolectric.buildActivity(SearchGamesActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_text_box);
        View waitCursor = search.findViewById(R.id.waitCursor);
        // The server is gone, as when the connection drops after the home screen came up.
        GamesApi.pointAppAt("http://127.0.0.1:9/");
        box.setText("kart");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The cursor is checked right after the action, so its later hiding is a real change
        // rather than a cursor that never showed.
        assertEquals(View.VISIBLE, waitCursor.getVisibility());
        assertTrue(GamesApi.await(() -> waitCursor.getVisibility() == View.GONE));
    }

    @Test
    public void editingTheQueryDuringASearchHidesTheWaitCursor() throws Exception {
        GamesApi.openHome();
        SearchGamesActivity search = Robolectric.buildActivity(SearchGamesActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_text_box);
        View waitCursor = search.findViewById(R.id.waitCursor);
        box.setText("kart");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, waitCursor.getVisibility());
        // Editing the box while the kart search is still running must hide the cursor.
        box.setText("karts");
        assertTrue(GamesApi.await(() -> waitCursor.getVisibility() == View.GONE));
    }

    @Test
    public void resultsArePagedFromTheStartIndex() throws Exception {
        GamesApi.openHome();
        // A start of 0 gives the list from the first result, and a start of 4 skips four. For
        // example, with 10 results in all, the second call reports 10 total and 6 fetched, and its
        // first game is the fifth game of the first call.
        SearchResultsAdapter.SearchResultWrapper all = GamesService.getSearchResult("a", 0, false);
        SearchResultsAdapter.SearchResultWrapper rest = GamesService.getSearchResult("a", 4, false);
        assertTrue(all.totalResults > 4);
        assertEquals(all.totalResults, rest.totalResults);
        assertEquals(all.totalResults - 4, rest.resultsFetched);
        assertEquals(all.gameList.get(4).getId(), rest.gameList.get(0).getId());
    }
}
