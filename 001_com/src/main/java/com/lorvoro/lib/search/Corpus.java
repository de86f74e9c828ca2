package com.lorvoro.lib.search;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Collection;

/**
 * A searchable corpus made up of {@link SearchSource}s.
 */
public interface Corpus extends SuggestionCursorProvider<CorpusResult> {

    /**
     * Gets the user visible (localized) label for the corpus.
     */
    CharSequence getLabel();

    /**
     * Gets the user visible (localized) description for the corpus's enabled setting.
     */
    CharSequence getSettingsDescription();

    /**
     * Gets the icon for the corpus.
     */
    Drawable getCorpusIcon();

    /**
     * Gets the minimum number of characters required in order for the corpus to receive a query.
     */
    int getQueryThreshold();

    /**
     * Gets whether to query the corpus after a query that returns no results.
     */
    boolean queryAfterZeroResults();

    /**
     * Gets the sources in the corpus.
     *
     * @return Collection of {@link SearchSource} objects.
     */
    Collection<SearchSource> getSources();

    /**
     * Gets whether to always show this corpus as enabled and make its
     * activation setting non-visible and immutable.
     */
    boolean isCorpusHidden();

    /**
     * Checks whether the corpus defaults to enabled.
     */
    boolean isCorpusDefaultEnabled();

    /**
     * Checks whether this corpus should be included in a search all.
     */
    boolean includeInAll();

    /**
     * Checks whether this corpus is the Web.
     */
    boolean isWebCorpus();

    /**
     * Checks whether this corpus is the Library.
     */
    boolean isLibraryCorpus();

    
    /**
     * Checks whether this corpus is the Shop.
     */
    boolean isShopCorpus();
    
    /**
     * Creates an intent to query the corpus.
     *
     * @param query the user query
     * @param appData a bundle of extra data for the query, or null
     */
    Intent createSearchIntent(String query, Bundle appData);

}
