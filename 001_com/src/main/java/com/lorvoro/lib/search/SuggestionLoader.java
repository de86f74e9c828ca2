package com.lorvoro.lib.search;

import android.os.Handler;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.search.util.NamedTask;
import com.lorvoro.lib.search.util.NamedTaskExecutor;

import java.util.List;

/**
 * Starts a query on sources: each source searches off the main thread and its results join the
 * query's SearchResults on the main thread, in the order of the sources.
 */
public class SuggestionLoader {
    private final SearchConfig config;
    private final NamedTaskExecutor executor;
    private final Handler mainHandler;

    public SuggestionLoader(SearchConfig config, NamedTaskExecutor executor, Handler mainHandler) {
        this.config = config;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    public SearchResults load(final String query, final List<SearchSource> sources) {
        final SearchResults results = new SearchResults(query, sources.size());
        executor.execute(new NamedTask() {
            @Override
            public String getName() {
                return "search:" + query;
            }

            @Override
            public void run() {
                for (SearchSource source : sources) {
                    final SearchCursor cursor = source.search(NookApplication.getContext(), query,
                            config.getMaxPromotedPerSource());
                    mainHandler.post(() -> results.add(cursor));
                }
            }
        });
        return results;
    }
}
