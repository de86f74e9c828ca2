package com.lorvoro.lib.search;

import com.lorvoro.lib.search.util.Consumer;

import java.util.List;

/**
 * Used to rank and order which corpora to query by default.
 */
public interface CorpusRanker {

    /**
     * Gets a list of the corpora to query by default, in ranked order.
     */
    void getCorporaInAll(Consumer<List<Corpus>> callback);

}
