package com.lorvoro.lib.search;

import android.content.Context;
import com.lorvoro.app.lib.R;

/**
 * Miscellaneous configuration options for the QSB.
 */
public class SearchConfig {
    /** The package that holds the search screen. */
    public static final String searchPackage = "com.lorvoro.app";
    /** The authority of the corpus URIs that route a search to a results screen. */
    public static final String corpusAuthority = searchPackage;

    private final Context context;

    public SearchConfig(Context context) {
        this.context = context;
    }

    /**
     * Gets the maximum number of promoted suggestions.
     *
     * @return configured number of suggestions
     */

    public int getMaxPromotedSuggestions() {
        // Each call reads the integer resource again, so the value follows the current resource
        // configuration.
        return this.context.getResources().getInteger(R.integer.max_promoted_suggestions);
    }

    public int getMaxPromotedSuggestionsLibrary() {
        return this.context.getResources().getInteger(R.integer.max_promoted_suggestions_library);
    }

    public int getMaxPromotedSuggestionsWishlist() {
        return this.context.getResources().getInteger(R.integer.max_promoted_suggestions_wishlist);
    }

    /**
     * Gets the maximum number of promoted suggestions per source.
     *
     * @return configured number of suggestions
     */
    public int getMaxPromotedPerSource() {
        return this.context.getResources().getInteger(R.integer.max_promoted_per_source);
    }

    /**
     * Gets the number of promoted sources.
     *
     * @return the configured number of sources
     */
    public int getNumberPromotedSources() {
        return this.context.getResources().getInteger(R.integer.number_promoted_sources);
    }

    /**
     * @return the search timeout in milliseconds
     */
    public long getSearchTimeoutMillis() {
        // The timeouts are fixed in code, not read from resources like the limits above. This one
        // is 200 ms.
        return 200;
    }

    /**
     * @return the promotion timeout in milliseconds
     */
    public long getPromotionTimeoutMillis() {
        return 100;
    }
}
