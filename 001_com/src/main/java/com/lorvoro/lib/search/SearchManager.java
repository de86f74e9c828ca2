/*
 * Process-wide hub for search: one shared instance, built from the application context, lazily
 * creates and caches the search services and holds shared search state. Getters that call
 * checkMainThread run that check before building or returning their object. Config, settings and
 * the main handler are instead built under the instance lock. reset shuts down the query executor
 * and clears the state, leaving the other cached services in place. Static helpers turn a match of
 * the typed text into bold HTML for result labels and snippets.
 */
package com.lorvoro.lib.search;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.lib.search.ui.SearchViewController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.lorvoro.lib.search.util.NamedTaskExecutor;

import td.SuggestionMenu;
import ud.ThreadedTaskExecutor;

public class SearchManager {
    private final Context context;
    private SearchConfig searchConfig;
    private NamedTaskExecutor executorFactory;
    private SearchSettings searchSettings;
    /**
     * Result count stored by setResultCount and read by getResultCount; reset sets it back to 0.
     */
    private int pendingCount;
    private ThreadFactory threadFactory;
    private SuggestionLoader suggestionLoader;
    private Handler mainHandler;
    private SearchViewController searchUi;
    private SearchSuggestionsProvider suggestionProvider;
    private QueryExecutor queryExecutor;
    private boolean searchActive;
    private int productViewHeight;
    /**
     * Created on the first getInstance call and then returned to every caller; it keeps the
     * application context, not the caller's.
     */
    private static SearchManager instance;

    private SearchManager(Context context) {
        // Wrapping the context in the Holo theme gives every object built from getContext that
        // theme's attributes, whatever theme the application uses.
        this.context = new ContextThemeWrapper(context, android.R.style.Theme_Holo);

        pendingCount = 0;
        searchActive = false;
    }

    public SuggestionLoader getSuggestionLoader() {
        checkMainThread();

        // Building the loader also builds or reuses the config, the task runner and the main
        // handler, so it runs the task runner's main-thread check as well.
        if (suggestionLoader == null) {
            suggestionLoader = createSuggestionLoader();
        }
        return suggestionLoader;
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
    }

    public void setResultCount(int numResults) {
        pendingCount = numResults;
    }

    /** The height in pixels that the result screens give a product view, shared by their lists; 0 until one sets it. */
    public int getProductViewHeight() {
        return productViewHeight;
    }

    public void setProductViewHeight(int height) {
        productViewHeight = height;
    }

    /**
     * Delegates to DeviceUtils.throwIfNotMainThread; each getter that calls it does so before
     * touching its cached field.
     */
    protected void checkMainThread() {
        DeviceUtils.throwIfNotMainThread();
    }

    public void reset() {
        checkMainThread();

        // Dropping the executor after shutdown makes the next getQueryExecutor create a new one;
        // other cached services survive a reset.
        if (queryExecutor != null) {
            queryExecutor.shutdown();
            queryExecutor = null;
        }

        searchActive = false;
        pendingCount = 0;
    }

    protected SearchConfig createSearchConfig() {
        return new SearchConfig(getContext());
    }

    public SuggestionMenu createSuggestionMenu(Activity dialNumberActivity) {
        return new SuggestionMenu(dialNumberActivity);
    }

    protected ThreadFactory createThreadFactory() {
        return Executors.defaultThreadFactory();
    }

    public ResultFiller createResultFiller() {
        return new CursorResultFiller();
    }

    protected SearchSettings createSearchSettings() {
        return new SearchSettings(getContext());
    }

    protected QueryExecutor createQueryExecutor() {
        ExecutorService executor;
        // A single-thread executor runs submitted queries one at a time, in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());

        return QueryExecutor.create(getContext(), executor);
    }

    public ResultFiller createSearchSource(String query) {
        return new TextSearchSource(query);
    }

    protected NamedTaskExecutor createTaskRunner() {
        // Goes through getThreadFactory, so it repeats the main-thread check and shares the cached
        // factory.
        ThreadFactory threadFactory = getThreadFactory();

        return new ThreadedTaskExecutor(threadFactory);
    }

    protected SearchViewController createSearchUi() {
        return new SearchViewController(getContext());
    }

    protected SuggestionLoader createSuggestionLoader() {
        return new SuggestionLoader(getSearchConfig(), getTaskRunner(), getMainHandler());
    }

    /**
     * Synchronized so that callers on any thread get the same single config; getMainHandler and
     * getSearchSettings follow the same pattern.
     */
    public synchronized SearchConfig getSearchConfig() {
        if (searchConfig == null) {
            searchConfig = createSearchConfig();
        }
        return searchConfig;
    }

    protected Context getContext() {
        return context;
    }

    public synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            // Bound to the main looper, so posted work runs on the main thread wherever the
            // handler was first requested.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public int getResultCount() {
        return pendingCount;
    }

    protected ThreadFactory getThreadFactory() {
        checkMainThread();

        if (threadFactory == null) {
            threadFactory = createThreadFactory();
        }
        return threadFactory;
    }

    public synchronized SearchSettings getSearchSettings() {
        if (searchSettings == null) {
            searchSettings = createSearchSettings();
        }
        return searchSettings;
    }

    public QueryExecutor getQueryExecutor() {
        checkMainThread();

        if (queryExecutor == null) {
            queryExecutor = createQueryExecutor();
        }
        return queryExecutor;
    }

    public NamedTaskExecutor getTaskRunner() {
        checkMainThread();

        if (executorFactory == null) {
            executorFactory = createTaskRunner();
        }
        return executorFactory;
    }

    public SearchSuggestionsProvider getSuggestionProvider() {
        checkMainThread();

        if (suggestionProvider == null) {
            // Built with the shared settings, so which sources are enabled follows whatever
            // getSearchSettings holds.
            suggestionProvider = new SearchSuggestionsProvider(getContext(), getSearchSettings());
        }
        return suggestionProvider;
    }

    public SearchViewController getSearchUi() {
        checkMainThread();

        if (searchUi == null) {
            searchUi = createSearchUi();
        }
        return searchUi;
    }

    /**
     * Finds prefix anywhere in fullString, ignoring case, and bolds it as HTML. Prefix "har" in
     * "The Harbor" gives "The <b>Har</b>bor", keeping fullString's own letters. With no match,
     * fullString comes back as plain text; if either argument is null, the result is null.
     */
    public static CharSequence highlightPrefix(String prefix, String fullString) {
        String result = null;

        if (prefix != null && fullString != null) {
            int start = fullString.toLowerCase().indexOf(prefix.toLowerCase());

            if(start != -1){
                if (start == 0) {
                    result = "<b>"+fullString.substring(0, prefix.length())+"</b>"+fullString.substring(prefix.length(), fullString.length());
                } else{
                    result = fullString.substring(0, start)+"<b>"+fullString.substring(start, prefix.length()+start)+"</b>"+fullString.substring(start+prefix.length(), fullString.length());
                }
            }

            if(null != result && !TextUtils.isEmpty(result)){
                return Html.fromHtml(result);
            }

            return fullString;
        }

        return null;
    }

    /**
     * Bolds the match as highlightPrefix does, then adds " - " and appendage inside the HTML. For
     * example, "har", "The Harbor" and "2" give "The <b>Har</b>bor - 2". Without a match, the
     * plain fullString comes back and appendage is dropped.
     */
    public static CharSequence highlightMatchWithSuffix(String prefix, String fullString, String appendage) {
        String result = null;

        if (prefix != null && fullString != null) {
            int start = fullString.toLowerCase().indexOf(prefix.toLowerCase());

            if(start != -1){
                if (start == 0) {
                    result = "<b>"+fullString.substring(0, prefix.length())+"</b>"+fullString.substring(prefix.length(), fullString.length());
                } else{
                  result = fullString.substring(0, start)+"<b>"+fullString.substring(start, prefix.length()+start)+"</b>"+fullString.substring(start+prefix.length(), fullString.length());
                }
            }

            if(null != result && !TextUtils.isEmpty(result)){
                CharSequence cs = Html.fromHtml(result + " - " + appendage);
                return cs;
            }

            return fullString;
        }

        return null;
    }

    /**
     * Builds a short excerpt of fullString around the first case-insensitive match of prefix. The
     * excerpt keeps the matched word with up to 3 words on either side, bolds the match, marks cut
     * words with "...", and wraps the whole in brackets. It is limited to 100 characters plus
     * "..." and is then prefixed by title and a space. If there is no match, or the match is not
     * found again in the excerpt, fullString is returned; a null prefix or fullString returns
     * null.
     */
    public static CharSequence highlightSnippet(String prefix, String fullString, String title) {
        String snippet = null;

        if (prefix != null && fullString != null) {
            String tmpFullString = fullString.toLowerCase();
            String tmpPrefix = prefix.toLowerCase();
            int start = tmpFullString.indexOf(tmpPrefix);

            if(start != -1){
                String highlightedText = fullString;
                // Words are split on runs of whitespace; the loop below finds the word whose span
                // in the lower-cased text contains the match start.
                String[] parts = highlightedText.split("\\s+");
                // character offset in the lower-cased text from which the next word is searched
                int searchFrom = 0;
                int partToHighlight; for(partToHighlight = 0; partToHighlight < parts.length; ++partToHighlight){
                    int startOfWord, endOfWord;
                    if((startOfWord = tmpFullString.indexOf(parts[partToHighlight].toLowerCase(), searchFrom)) <= start
                        && (endOfWord = tmpFullString.indexOf((parts[partToHighlight]).toLowerCase(), searchFrom) + (parts[partToHighlight]).length()) > start){
                     break;
                     }

                // Moves searchFrom past this word and one separator character.
                searchFrom += (parts[partToHighlight]).length() + 1;
                }
                if (partToHighlight == parts.length) {
                    partToHighlight = -1;
                }

                if(partToHighlight != -1){
                    // For "The quick brown fox jumps over the lazy dog today" and "fox", the match
                    // is word 3, so words 0 to 6 are kept: "The quick brown fox jumps over the".
                    int startingWord = Math.max(0, partToHighlight - 3);
                    int endingWord = Math.min(parts.length, partToHighlight + 3 + 1);
                    StringBuilder sb = new StringBuilder();
                    for(int index = startingWord; index < endingWord; index++){
                            sb.append(parts[index]);
                            sb.append(" ");
                    }

                    String updatedFullString = sb.toString().trim();
                    String snippetUnderConstruction = "";
                    // The match is searched again in the shorter excerpt because its offset
                    // differs from the one in the full text; start is reused to hold it.
                    if(-1 != (start = updatedFullString.toLowerCase().indexOf(tmpPrefix))){
                        snippetUnderConstruction = updatedFullString.substring(0, start) + "<b>"
                                + updatedFullString.substring(start, prefix.length()+start) + "</b>"
                                +updatedFullString.substring(start+prefix.length());
                    // In the example, 3 > 3 is false, so no ellipsis goes before. 10 - 3 - 1 = 6 >
                    // 3, so one goes after, giving "[The quick brown <b>fox</b> jumps over
                    // the...]".
                    boolean moreWordsBefore = (partToHighlight > 3) ? true : false;
                    boolean moreWordsAfter = (parts.length - partToHighlight - 1 > 3) ? true : false;

                    if (moreWordsBefore)
                        snippetUnderConstruction = "..." + snippetUnderConstruction;
                    if (moreWordsAfter)
                        snippetUnderConstruction += "...";

                    snippetUnderConstruction = "[" + snippetUnderConstruction.trim() + "]";

                    // The 100-character limit applies to the bracketed snippet including its tags;
                    // the cut drops the closing bracket and appends "...".
                    if (snippetUnderConstruction.length() > 100) {
                        String thisTest = snippetUnderConstruction.substring(0, 100);
                        int leftBold = thisTest.lastIndexOf("<");
                        int rightBold = thisTest.lastIndexOf(">");
                        // do not cut inside a tag
                        if (leftBold > rightBold) {
                            thisTest = thisTest.substring(0, leftBold);
                        }

                        snippetUnderConstruction = thisTest.trim() + "...";
                    }
                  snippet = snippetUnderConstruction;
                }
            }

            }

            if(null != snippet){
                return Html.fromHtml(title + " " + snippet);
            }

            return fullString;
        }

        return null;
    }

    /** The source with the name, or null. */
    public SearchSource findCorpus(String name) {
        return getSuggestionProvider().findCorpus(name);
    }

    /** Makes the search sources anew, as the search settings changed. */
    public void updateCorpora() {
        getSuggestionProvider().reload();
    }

    /**
     * Only the first call's context is used; once the instance exists, later context arguments are
     * ignored.
     */
    public static SearchManager getInstance(Context context) {
        if (instance == null) {
            instance = new SearchManager(context.getApplicationContext());
        }

        return instance;
    }
}
