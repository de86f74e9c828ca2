package com.lorvoro.lib.search;

/**
 * Provides results for a single {@link Corpus}.
 */
public interface CorpusResult extends SuggestionCursor {

    /**
     * Gets the user query that generated this suggestion result.
     */
    public String getUserQuery();

    /**
     * Gets the corpus for this suggestion result.
     */
    public Corpus getCorpus();

    /**
     * Gets the amount of time it took to query and display these suggestions.
     *
     * @return The time in milliseconds.
     */
    public int getLatency();

}
