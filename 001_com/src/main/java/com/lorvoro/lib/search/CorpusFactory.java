package com.lorvoro.lib.search;

import java.util.Collection;

/**
 * A factory for creating {@link Corpus} instances.
 */
public interface CorpusFactory {

    /**
     * Builds the corpora from the given sources.
     */
    Collection<Corpus> createCorpora(SearchSuggestionsProvider sources);

}
