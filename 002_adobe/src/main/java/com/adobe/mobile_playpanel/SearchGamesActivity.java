/*
 * Runs a game search screen: typing three or more characters fetches suggestions after a short
 * pause, and submitting or picking a suggestion fetches paged search results. Text-box listeners
 * start GetSearchSuggestions or GetSearchResults tasks, and cancelSearch stops both before a new
 * one starts, so at most one of each is meant to be live. The tasks reach back into the activity's
 * fields to fill the suggestion dropdown, the result list and the paging state. The results
 * adapter asks for the next page on its own as rows near the end are drawn, until the service's
 * total count is reached.
 */
package com.adobe.mobile_playpanel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.adapter.SearchResultsAdapter.SearchResultWrapper;
import com.adobe.core.webapis.adapter.SearchResultsAdapter.SearchSuggestionsWrapper;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.GamesAdapter;
import com.adobe.mobile_playpanel.util.AsyncTaskHelper;
import com.adobe.mobile_playpanel.util.DialogManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.MainHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hides the support action bar and lays out its own top bar, search box, suggestion dropdown with
 * shadows and dim view, and a result list that the layout may declare as either a ListView or a
 * GridView.
 */
public class SearchGamesActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Trimmed queries shorter than this hide the dropdown instead of fetching suggestions.
     */
    private static int MIN_CHARS_FOR_SUGGESTIONS = 3;
    /**
     * Once a query of at least this length returns no suggestions, fetching stops for longer
     * queries until the text shrinks back to this length or less.
     */
    private static int MAX_CHARS_FOR_NO_SUGGESTIONS = 6;
    /**
     * Read once when the class loads, so tablets start the next page eight rows from the end and
     * phones five.
     */
    private static int MIN_GAP_FOR_LOADING_MORE = AppManager.sIsTablet ? 8 : 5;
    /**
     * Intent extra key; when true, the keyboard opened in setupUI stays up on the first resume.
     */
    public static String SEARCH_ACTIVITY_FROM_MAIN = "SearchActivityFromMain";

    /**
     * Cache of suggestion lists keyed by trimmed query text; only non-null service replies are
     * stored, so failed lookups are retried.
     */
    private HashMap<String, List<SearchSuggestionsWrapper>> mQueryToSuggestionsMap;
    private List<GameFeedItem> mGamesList;
    private AbsListView mSearchListView;
    private ListView mSuggestionsListView;
    private SearchSuggestionsAdapter mSuggestionsAdapter;
    /**
     * Last trimmed text that passed the suggestion length check, used to skip repeated change
     * events carrying the same text.
     */
    private String mSearchQuery;
    /**
     * Offset of the next result page; reset to 0 for a new search and advanced by the count each
     * page returns.
     */
    private int mSearchStartIndex = 0;
    /**
     * Set around the programmatic setText of a chosen suggestion so the text watcher does not
     * start a suggestion lookup for it.
     */
    private boolean mIgnoreString = false;

    private GetSearchSuggestions mGetSearchSuggestions;
    private GetSearchResults mGetSearchResults;
    private SearchGameAdapter mSearchResultsAdapter;
    private LayoutInflater mInflater;
    private View mWaitCursor, mSearchListFooter, mNoResults, mSearchSuggestionShadowLeft;
    private View mSearchSuggestionShadowRight, mSearchSuggestionShadowBottom, mClearSearchButton;
    private View mTopBarBackButton, mSearchDimView;
    private EditText mSearchTextBox;
    private ImageLoader mImageLoader;
    /**
     * Stays -1 unless getActionBarHeight returns a value, and is used to center the search box and
     * back button vertically.
     */
    private int mActionBarHeight = -1;
    /**
     * Set by a suggestion task that got an empty list for a long query; see
     * MAX_CHARS_FOR_NO_SUGGESTIONS.
     */
    private boolean mDontLoadSuggestions = false;
    /**
     * mSearchLoadMoreTracked is only ever set to true here, so the load-more analytics state is
     * sent at most once per activity instance.
     */
    private boolean mMoreResultsAvailable = false, mSearchLoadMoreTracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_game_layout);
        // The screen draws its own top bar with a back button, so the standard action bar is
        // hidden before the views are wired.
        getSupportActionBar().hide();
        setupUI();
        // tracking
        Analytics.trackState("mobile_playpanel_State_fragment_Search", null);
        // Initialize Network Error Handler
        initializeInternetErrorHandler();
    }

    /**
     * Gives the base activity the result list as its visible view group.
     */
    @Override
    protected ViewGroup getVisibleViewGroup() {
        return (ViewGroup) findViewById(R.id.search_list);
    }

    /**
     * Builds every view reference and listener; later code such as hideSuggestionsList assumes
     * these fields are set, so this must run before any text event.
     */
    private void setupUI() {
        mImageLoader = ImageLoader.getInstance(this);
        mQueryToSuggestionsMap = new HashMap<String, List<SearchSuggestionsWrapper>>();
        mGamesList = new ArrayList<GameFeedItem>();

        mSearchListView = (AbsListView)findViewById(R.id.search_list);
        mInflater = LayoutInflater.from(this);
        // The footer is inflated once and reused; GetSearchResults adds or removes it as paging
        // state changes.
        mSearchListFooter = mInflater.inflate(R.layout.search_list_view_footer, null, false);
        mSearchResultsAdapter = new SearchGameAdapter(this, mGamesList);
        // Only a ListView supports a footer and divider, so a GridView just gets the adapter.
        if (mSearchListView instanceof ListView) {
            ((ListView)mSearchListView).addFooterView(mSearchListFooter);
            ((ListView)mSearchListView).setAdapter(mSearchResultsAdapter);
            ((ListView)mSearchListView).setDivider(null);
        } else {
            ((GridView)mSearchListView).setAdapter(mSearchResultsAdapter);
        }
        // The result list stays invisible until the first successful results arrive.
        mSearchListView.setVisibility(View.INVISIBLE);

        mSuggestionsListView = (ListView)findViewById(R.id.search_suggestions);
        mSuggestionsAdapter = new SearchSuggestionsAdapter();
        mSuggestionsListView.setAdapter(mSuggestionsAdapter);
        // Picking a suggestion runs a title-only search from the first page.
        mSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // setText fires onTextChanged synchronously, so the flag set here is seen by the
                // watcher and consumed before it can start a lookup.
                mIgnoreString = true;
                // The query is read from the row's text view, not from the adapter item.
                TextView suggestionText = (TextView)convertView.findViewById(R.id.suggestion);
                String selectedQuery = suggestionText.getText().toString();
                mSearchTextBox.setText(selectedQuery);
                // Cleared again in case the watcher returned early on unchanged text without
                // consuming the flag.
                mIgnoreString = false;
                // Moves the caret to the end of the inserted suggestion.
                mSearchTextBox.setSelection(selectedQuery.length());
                mSearchStartIndex = 0;
                performSearch(selectedQuery, true);
                Analytics.trackState("mobile_playpanel_Action_fragmentSearch_SuggestionClicked", null);
            }
        });

        mSearchTextBox = (EditText)findViewById(R.id.search_text_box);
        mSearchTextBox.requestFocus();
        showKeyboard();
        // The keyboard search action runs a full search; other editor actions fall through
        // unhandled.
        mSearchTextBox.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Any nonzero connection state shows the connection dialog and leaves the
                    // event unhandled.
                    if (MainHelper.getInstance().getInternetConnectionState() != 0) {
                        DialogManager.showInternetConnectionDialog(SearchGamesActivity.this, 1);
                        Analytics.trackState("mobile_playpanel_Action_click_download_without_internet", null);
                    } else {
                        mSearchStartIndex = 0;
                        try {
                            // A blank or all-space entry is trimmed to nothing and no search
                            // starts, though the action still counts as handled.
                            String queryString = v.getText().toString().trim();
                            if (queryString.length() > 0) {
                                performSearch(queryString, false);
                                Analytics.trackState("mobile_playpanel_Action_fragmentSearch_GameSearchExecuted", null);
                            }
                        } catch (Exception ce) { }
                        // Exceptions from the search start are swallowed and the action is still
                        // reported as handled.
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Drives the suggestion dropdown from typing; only onTextChanged has work to do.
        mSearchTextBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "  mar " trims to "mar", three characters, which reaches the suggestion
                // branch.
                String queryString = s.toString().trim();
                if(queryString.length() >= MIN_CHARS_FOR_SUGGESTIONS) {
                    // Returning here also skips the clear-button update, which keeps its state
                    // from the earlier event with the same text.
                    if(mSearchQuery != null && mSearchQuery.equals(queryString)) {
                        // probably text changed because of some rotation..String is the same
                        return;
                    }
                    mSearchQuery = queryString;
                    // Shortening the text to six characters or fewer lifts the block set after an
                    // empty long query, so "abcdefg" blocked can refetch at "abcdef".
                    if (mSearchQuery.length() <= MAX_CHARS_FOR_NO_SUGGESTIONS) {
                        mDontLoadSuggestions = false;
                    }
                    // Consumes the flag set by the suggestion click so the chosen text does not
                    // trigger a new lookup.
                    if (mIgnoreString) {
                        mIgnoreString = false;
                        return;
                    }
                    // Example: "zzzzzz" returned no suggestions, so "zzzzzzz" is not looked up at
                    // all.
                    if (mDontLoadSuggestions) {
                        return;
                    }
                    // Cancelling first interrupts any pending suggestion task during its 150 ms
                    // pause, so only the latest keystroke reaches the service.
                    cancelSearch();
                    mGetSearchSuggestions = new GetSearchSuggestions((SearchGamesActivity)mSearchTextBox.getContext(), queryString);
                    AsyncTaskHelper.execute(mGetSearchSuggestions);
                } else {
                    // Below three characters the dropdown closes, but pending tasks are not
                    // cancelled; their own query check drops any late reply.
                    hideSuggestionsList();
                }
                // Uses the untrimmed text, so spaces alone still show the clear button.
                showClearTextButton(s.toString().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        mClearSearchButton = findViewById(R.id.clear_search);
        mClearSearchButton.setOnClickListener(this);
        mWaitCursor = findViewById(R.id.waitCursor);
        mNoResults = findViewById(R.id.noResults);
        mTopBarBackButton = findViewById(R.id.actionbar_back);
        mTopBarBackButton.setOnClickListener(this);
        showClearTextButton(false);
        // Layout tweaks are optional; any exception here leaves the default layout.
        try {
            mActionBarHeight = getActionBarHeight();
            if(mActionBarHeight > 0) {
                ViewTreeObserver searchTextBoxObserver = mSearchTextBox.getViewTreeObserver();
                if (searchTextBoxObserver.isAlive()) {
                    searchTextBoxObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Removing the listener first makes the centering run only on the
                                // first layout pass.
                                mSearchTextBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int searchBoxHeight = mSearchTextBox.getHeight();
                                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mSearchTextBox.getLayoutParams());
                                // Centers vertically in the bar: a 56 px bar and a 40 px box give
                                // a top margin of (56 - 40) / 2 = 8 px.
                                layoutParams.topMargin = (mActionBarHeight - searchBoxHeight)/2;
                                mSearchTextBox.setLayoutParams(layoutParams);
                            } catch (Exception e) { }
                        }
                    });
                }
                ViewTreeObserver backButtonObserver = mTopBarBackButton.getViewTreeObserver();
                if (backButtonObserver.isAlive()) {
                    backButtonObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                mTopBarBackButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int backButtonHeight = mTopBarBackButton.getHeight();
                                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mTopBarBackButton.getLayoutParams());
                                layoutParams.topMargin = (mActionBarHeight - backButtonHeight)/2;
                                mTopBarBackButton.setLayoutParams(layoutParams);
                            } catch (Exception e) { }
                        }
                    });
                }
            }
        } catch (Exception e) { }

        mSearchSuggestionShadowLeft = findViewById(R.id.search_suggestions_shadow_left);
        mSearchSuggestionShadowRight = findViewById(R.id.search_suggestions_shadow_right);
        mSearchSuggestionShadowBottom = findViewById(R.id.search_suggestions_shadow_bottom);

        mSearchDimView = findViewById(R.id.dimView);
    }

    /**
     * Hides the keyboard on every resume except the first one after launch from main, which keeps
     * the keyboard opened in setupUI.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (mSearchTextBox != null) {
            Intent intent = getIntent();
            Boolean isLaunchedFromMain = intent.getBooleanExtra(SEARCH_ACTIVITY_FROM_MAIN, false);
            if (!isLaunchedFromMain) {
                hidekeyboard();
            } else {
                // Writing false back into the intent makes later resumes, for example returning
                // from another screen, hide the keyboard.
                intent.putExtra(SEARCH_ACTIVITY_FROM_MAIN, false);
            }
        }
    }

    /**
     * Handles the clear button, which empties the box, reopens the keyboard and stops tasks, and
     * the top bar back button, which finishes.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clear_search) {
            mSearchTextBox.setText("");
            // Set after setText so the watcher's duplicate check compares against an empty query
            // next time.
            mSearchQuery = "";
            mSearchTextBox.requestFocus();
            showKeyboard();
            // Cancelling also stops any suggestion task started by the text change just made.
            cancelSearch();
        } else if (id == R.id.actionbar_back) {
            finish();
        }
    }

    /**
     * Starts a result fetch from the current mSearchStartIndex, so callers set it to 0 for a new
     * search and leave it alone for the next page.
     */
    private void performSearch(String queryString, boolean titleOnly) {
        if(queryString != null) {
            queryString = queryString.trim();
            if (queryString.length() > 0) {
                hidekeyboard();
                cancelSearch();
                hideSuggestionsList();
                mGetSearchResults = new GetSearchResults(this, queryString, mSearchStartIndex, titleOnly);
                AsyncTaskHelper.execute(mGetSearchResults);
            }
        }
    }

    /**
     * cancel(true) interrupts running work; the wait cursor is hidden only when a result task has
     * ever been created.
     */
    public void cancelSearch() {
        if(mGetSearchResults != null) {
            mGetSearchResults.cancel(true);
            mWaitCursor.setVisibility(View.GONE);
        }
        if (mGetSearchSuggestions != null) {
            mGetSearchSuggestions.cancel(true);
        }
    }

    /**
     * Has no effect before mSearchTextBox is assigned in setupUI.
     */
    private void showKeyboard() {
        if (mSearchTextBox != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchTextBox, 0);
        }
    }

    private void hidekeyboard() {
        if (mSearchTextBox != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBox.getWindowToken(), 0);
            // Besides closing the keyboard, sets the window to keep it hidden and drops focus so
            // it does not reopen by itself.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mSearchTextBox.clearFocus();
        }
    }

    /**
     * Back first closes the dropdown, then stops a visible first-page load, and only then leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (mSuggestionsListView != null && mSuggestionsListView.isShown()) {
            hideSuggestionsList();
        } else if (mWaitCursor != null && mWaitCursor.isShown()) {
            mWaitCursor.setVisibility(View.GONE);
            cancelSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * The dropdown, its three shadow strips and the dim view always change visibility together.
     */
    private void showSuggestionsList() {
        mSuggestionsListView.setVisibility(View.VISIBLE);
        mSearchSuggestionShadowLeft.setVisibility(View.VISIBLE);
        mSearchSuggestionShadowRight.setVisibility(View.VISIBLE);
        mSearchSuggestionShadowBottom.setVisibility(View.VISIBLE);
        mSearchDimView.setVisibility(View.VISIBLE);
    }

    private void hideSuggestionsList() {
        mSuggestionsListView.setVisibility(View.GONE);
        mSearchSuggestionShadowLeft.setVisibility(View.GONE);
        mSearchSuggestionShadowRight.setVisibility(View.GONE);
        mSearchSuggestionShadowBottom.setVisibility(View.GONE);
        mSearchDimView.setVisibility(View.GONE);
    }

    /**
     * Swaps the box's trailing drawable to match the clear button's visibility, keeping the
     * leading search icon.
     */
    private void showClearTextButton(boolean show) {
        if(show) {
            mClearSearchButton.setVisibility(View.VISIBLE);
            mSearchTextBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_box_icon, 0, R.drawable.clear_search_button , 0);
        } else {
            mClearSearchButton.setVisibility(View.GONE);
            mSearchTextBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_box_icon, 0, 0, 0);
        }
    }

    /**
     * Static so it holds the activity only through an explicit field; reads and writes the
     * activity's cache and block flag.
     */
    private static class GetSearchSuggestions extends AsyncTask<Void, Void, Void> {

        private String mQueryString;
        private List<SearchSuggestionsWrapper> mSearchResults;
        private SearchGamesActivity mSearchGamesActivity;

        public GetSearchSuggestions(SearchGamesActivity searchGamesActivity, String queryString) {
            mQueryString = queryString;
            setSearchGamesActivity(searchGamesActivity);
        }

        public void setSearchGamesActivity(SearchGamesActivity searchGamesActivity) {
            mSearchGamesActivity = searchGamesActivity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The 150 ms pause debounces typing: cancelSearch on the next keystroke interrupts the
            // sleep, and the cancel check below then skips the network call.
            try {
                // Don't fetch unnecessary artifacts from server
                Thread.sleep(150);
            } catch (Exception e) { }
            // The query check drops work when the box has changed since this task started.
            if(!this.isCancelled() && mSearchGamesActivity != null && isQueryValid()) {
                // A cached list, even an empty one, is reused without a network call.
                if (mSearchGamesActivity.mQueryToSuggestionsMap.containsKey(mQueryString)) {
                    mSearchResults = mSearchGamesActivity.mQueryToSuggestionsMap.get(mQueryString);
                } else {
                    mSearchResults = GamesService.getSearchSuggestions(mQueryString);
                    // Null replies are not cached, so the same query is asked again next time.
                    if (mSearchResults != null) {
                        mSearchGamesActivity.mQueryToSuggestionsMap.put(mQueryString, mSearchResults);
                    }
                }
                // Example: a six-character query with an empty list sets the block; a
                // five-character one with an empty list does not.
                if (mSearchResults != null && mSearchResults.isEmpty() && mQueryString.length() >= MAX_CHARS_FOR_NO_SUGGESTIONS) {
                    mSearchGamesActivity.mDontLoadSuggestions = true;
                }
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null reply leaves the dropdown as it was; an empty list closes it.
            if (!this.isCancelled() && mSearchResults != null) {
                if (mSearchGamesActivity != null &&
                        mSearchGamesActivity.mSuggestionsAdapter != null && isQueryValid()) {
                        if (mSearchResults.isEmpty()) {
                            mSearchGamesActivity.hideSuggestionsList();
                        } else {
                            mSearchGamesActivity.mSuggestionsAdapter.setSuggestions(mSearchResults);
                            mSearchGamesActivity.mSuggestionsAdapter.notifyDataSetChanged();
                            mSearchGamesActivity.showSuggestionsList();
                        }
                }
            }
        }

        /**
         * Compares the box's current trimmed text with this task's query, so a reply for "mar" is
         * dropped once the box reads "mari".
         */
        private boolean isQueryValid() {
            String currentQuery = mSearchGamesActivity.mSearchTextBox.getText().toString();
            currentQuery = currentQuery.trim();
            return currentQuery.equals(mQueryString);
        }
    }

    /**
     * Static result task; a task with start 0 replaces the list and manages the wait cursor, a
     * task with a later start appends a page.
     */
    private static class GetSearchResults extends AsyncTask<Void, Void, Void> {

        private String mQueryString;
        private boolean mTitleOnly;
        private int mStart;
        private SearchResultWrapper mSearchResultWrapper;
        private SearchGamesActivity mSearchGamesActivity;

        public GetSearchResults(SearchGamesActivity searchGamesActivity, String queryString, int start, boolean titleOnly) {
            mQueryString = queryString;
            mStart = start;
            mTitleOnly = titleOnly;
            setSearchGamesActivity(searchGamesActivity);
        }

        public void setSearchGamesActivity(SearchGamesActivity searchGamesActivity) {
            mSearchGamesActivity = searchGamesActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first page shows the full-screen wait cursor; later pages rely on the list
            // footer.
            if (mSearchGamesActivity != null && mStart == 0) {
                mSearchGamesActivity.mWaitCursor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!this.isCancelled()){
                mSearchResultWrapper = GamesService.getSearchResult(mQueryString, mStart, mTitleOnly);
                // Only the first page request with a nonzero start in this activity is tracked.
                if(mStart != 0 && !mSearchGamesActivity.mSearchLoadMoreTracked) {
                    Analytics.trackState("mobile_playpanel_Action_search_LoadMore", null);
                    mSearchGamesActivity.mSearchLoadMoreTracked = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The first-page cursor is hidden even when the task was cancelled or returned
            // nothing.
            if (mSearchGamesActivity != null && mStart == 0) {
                mSearchGamesActivity.mWaitCursor.setVisibility(View.GONE);
            }
            if(!this.isCancelled() && mSearchResultWrapper != null) {
                if(mSearchGamesActivity != null && mSearchGamesActivity.mSearchResultsAdapter != null) {
                    List<GameFeedItem> searchResult = mSearchResultWrapper.gameList;
                    if(searchResult != null){
                        mSearchGamesActivity.mWaitCursor.setVisibility(View.GONE);
                        int resultsCount = searchResult.size();
                        // The no-results view appears only for an empty first page; an empty later
                        // page keeps what is already listed.
                        if(resultsCount == 0 && mStart == 0) {
                            mSearchGamesActivity.mNoResults.setVisibility(View.VISIBLE);
                        } else {
                            mSearchGamesActivity.mNoResults.setVisibility(View.GONE);
                        }
                        // Example: total 45, pages of 20: 0+20 and 20+20 are below 45, so more is
                        // available; 40+5 reaches 45 and the footer goes away.
                        if(mStart + mSearchResultWrapper.resultsFetched >= mSearchResultWrapper.totalResults) {
                            mSearchGamesActivity.mMoreResultsAvailable = false;
                            if (mSearchGamesActivity.mSearchListView instanceof ListView) {
                                ((ListView) mSearchGamesActivity.mSearchListView).removeFooterView(mSearchGamesActivity.mSearchListFooter);
                            }
                        } else {
                            mSearchGamesActivity.mMoreResultsAvailable = true;
                            // Removing before adding keeps exactly one footer on the list.
                            if (mSearchGamesActivity.mSearchListView instanceof ListView) {
                                ((ListView) mSearchGamesActivity.mSearchListView).removeFooterView(mSearchGamesActivity.mSearchListFooter);
                                ((ListView) mSearchGamesActivity.mSearchListView).addFooterView(mSearchGamesActivity.mSearchListFooter);
                            }
                        }
                        // A new search scrolls back to the top; appending keeps the scroll
                        // position.
                        if(mStart == 0) {
                            // The returned list object itself becomes the activity's list, so
                            // later pages are appended into it.
                            mSearchGamesActivity.mGamesList = searchResult;
                            mSearchGamesActivity.mSearchResultsAdapter.setGameList(mSearchGamesActivity.mGamesList);
                            mSearchGamesActivity.mSearchResultsAdapter.notifyDataSetChanged();
                            if (mSearchGamesActivity.mSearchListView instanceof ListView) {
                                ((ListView)mSearchGamesActivity.mSearchListView).setSelectionFromTop(0, 0);
                            } else {
                                ((GridView)mSearchGamesActivity.mSearchListView).setSelection(0);
                            }
                        } else {
                            // Appends the next page to the list the adapter already shows.
                            mSearchGamesActivity.mGamesList.addAll(searchResult);
                            mSearchGamesActivity.mSearchResultsAdapter.setGameList(mSearchGamesActivity.mGamesList);
                            mSearchGamesActivity.mSearchResultsAdapter.notifyDataSetChanged();
                        }
                        if(!mSearchGamesActivity.mSearchListView.isShown()) {
                            mSearchGamesActivity.mSearchListView.setVisibility(View.VISIBLE);
                        }
                        // Advances by what the service reports as fetched, giving the next page's
                        // start offset.
                        mSearchGamesActivity.mSearchStartIndex += mSearchResultWrapper.resultsFetched;
                    }
                }
            }
        }
    }

    /**
     * Inner class so getView can read the paging flag and start the next page through
     * performSearch.
     */
    private class SearchGameAdapter extends GamesAdapter {

        public SearchGameAdapter(Activity context, List<?> gameList) {
            super(context, gameList, ADAPTER_TYPE.SEARCH_RESULT);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Example on a phone with 20 rows: row 15 leaves a gap of 5 and does nothing, row 16
            // leaves 4 and starts the next page. The FINISHED check prevents a second request
            // while one is still running, and the query and title-only mode are reused from the
            // previous task.
            if (mMoreResultsAvailable && getCount() - position < MIN_GAP_FOR_LOADING_MORE) {
                // Load more results
                if (mGetSearchResults != null && mGetSearchResults.getStatus() == AsyncTask.Status.FINISHED) {
                    String queryString = mGetSearchResults.mQueryString;
                    boolean titleOnly = mGetSearchResults.mTitleOnly;
                    performSearch(queryString, titleOnly);
                }
            }
            return view;
        }
    }

    /**
     * Feeds the dropdown from the latest suggestion list; an unset list counts as zero rows.
     */
    private class SearchSuggestionsAdapter extends BaseAdapter {

        private List<SearchSuggestionsWrapper> mSuggestions;

        public void setSuggestions(List<SearchSuggestionsWrapper> suggestions) {
            mSuggestions = suggestions;
        }

        @Override
        public int getCount() {
            return mSuggestions == null ? 0 : mSuggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return mSuggestions != null && mSuggestions.size() > position ?
                    mSuggestions.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a new row gets a holder stored in its tag, and a recycled row
            // reuses the holder.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.suggestion_list_entry, null, false);
                viewHolder = new ViewHolder();
                viewHolder.setup(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Safe to index directly since the list view only asks for positions below getCount.
            viewHolder.populate(mSuggestions.get(position));
            return convertView;
        }

        private class ViewHolder {

            private TextView suggestionsText;
            private ImageView appIcon;

            public void setup(View view) {
                suggestionsText = (TextView) view.findViewById(R.id.suggestion);
                appIcon = (ImageView)view.findViewById(R.id.gameIcon);
            }

            /**
             * Fills a row with the suggestion's title and icon.
             */
            public void populate(SearchSuggestionsWrapper suggestion) {
                suggestionsText.setText(suggestion.suggestionTitle);
                // Resets to the placeholder first, since a recycled row still shows the icon of
                // its earlier suggestion until the loader sets the new one.
                appIcon.setImageResource(R.drawable.unloaded_icon);
                mImageLoader.DisplayImage(suggestion.iconUrl, appIcon);
            }
        }
    }

}
