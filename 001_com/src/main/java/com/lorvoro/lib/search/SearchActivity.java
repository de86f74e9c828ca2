package com.lorvoro.lib.search;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.model.ShopQuery;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.search.ui.SearchActivityView;
import com.lorvoro.lib.search.ui.SearchResultsSource;

import sources.SourceTypes;

/**
 * The search screen: a query box in the action bar and, as the user types, the matching earlier
 * searches, library titles and shop titles. Searching opens the results screen: the one that the
 * intent's corpus (qsb.corpus://authority/ACTIVITY) names, or the results of all sources. The
 * intent's "editable_query_string" fills the box, and "search_from_type" tells where the search
 * was started (1, 2, 4 and 5 are the shop's).
 */
public class SearchActivity extends AppCompatActivity {
    private static final String GLOBAL_RESULTS = "com.lorvoro.lib.shop.V2.GlobalResultsActivity";
    /** The last query searched for; the next search screen starts with it until reset. */
    private static String lastQuery;

    private View searchBar;
    private SearchActivityView searchView;
    private int searchFromType;
    private ComponentName corpusTarget;
    private SearchResults current;

    /** The next search screen starts with an empty query box. */
    public static void resetSearch() {
        lastQuery = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        searchFromType = intent.getIntExtra("search_from_type", 0);
        Uri corpus = intent.getData();
        if (corpus != null && "qsb.corpus".equals(corpus.getScheme()) && corpus.getLastPathSegment() != null) {
            corpusTarget = new ComponentName(this, corpus.getLastPathSegment());
        }
        SearchManager manager = SearchManager.getInstance(this);
        manager.getSearchSettings().setAllowedSourceName(corpusTarget != null
                && SourceTypes.isShop(corpusTarget.getClassName()) ? SearchSource.SHOP : SourceTypes.NOOK);
        manager.setSearchActive(true);

        searchBar = getLayoutInflater().inflate(R.layout.search_query_bar, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(searchBar);
        }
        setContentView(R.layout.search_activity);
        searchView = findViewById(R.id.search_activity_view);
        searchView.setMaxPromotedSuggestions(manager.getSearchConfig().getMaxPromotedSuggestions());
        searchView.attachResultsAdapter();
        searchView.updateSuggestions();
        searchView.setSearchFromType(searchFromType);
        searchView.setQueryListener(this::loadSuggestions);
        searchView.setOnDismissListener(() -> search(searchView.getQuery()));

        String query = intent.getStringExtra("editable_query_string");
        if (query == null) {
            query = lastQuery;
        }
        if (!TextUtils.isEmpty(query)) {
            searchView.setQuery(query);
            loadSuggestions();
        }
        searchView.focusQueryLater();
    }

    public View getSearchBar() {
        return searchBar;
    }

    /** Whether the search looks in the wishlist. */
    public boolean isWishlist() {
        return searchFromType == 5;
    }

    public void onSuggestionsUpdated() {
        loadSuggestions();
    }

    public void onSuggestionSelected(String text) {
        search(text);
    }

    /** Opens the picked result; an earlier search is searched for again. */
    public void openResult(SearchResultsSource<?> adapter, long id, String source) {
        SearchItem item = adapter.getItem(id);
        if (item == null) {
            return;
        }
        if (item.getSource() != null && SearchSource.HISTORY.equals(item.getSource().getName())) {
            search(item.getLabel());
            return;
        }
        SearchManager.getInstance(this).getQueryExecutor().recordQuery(searchView.getQuery());
        startActivity(item.getIntent());
    }

    private void loadSuggestions() {
        String query = searchView.getQuery();
        SearchResults old = current;
        if (TextUtils.isEmpty(query)) {
            searchView.setQueryListener(null);
            searchView.resetListener();
            searchView.setQueryListener(this::loadSuggestions);
        }
        SearchManager manager = SearchManager.getInstance(this);
        current = manager.getSuggestionLoader().load(query, manager.getSuggestionProvider().getCorpora());
        current.open();
        searchView.setSuggestions(current);
        if (old != null) {
            old.close();
        }
    }

    /** Opens the results of the query: the shop's for a shop search, else those of all sources. */
    private void search(String query) {
        query = query == null ? "" : query.trim();
        if (query.isEmpty()) {
            return;
        }
        lastQuery = query;
        SearchManager.getInstance(this).getQueryExecutor().recordQuery(query);
        if (corpusTarget != null && SourceTypes.isShop(corpusTarget.getClassName())) {
            ShopQuery shopQuery = new ShopQuery(ShopQuery.QueryType.Search);
            shopQuery.setKeyword(query);
            CommonLaunchUtils.openSearchResultsWithType(this, shopQuery, searchFromType);
        } else {
            Intent results = new Intent().setComponent(corpusTarget != null ? corpusTarget
                    : new ComponentName(this, GLOBAL_RESULTS));
            results.putExtra("user_query", query);
            results.putExtra("search_from_type", searchFromType);
            startActivity(results);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        searchView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (current != null) {
            current.close();
            current = null;
        }
        SearchManager.getInstance(this).setSearchActive(false);
        super.onDestroy();
    }
}
