package com.lorvoro.lib.search;

import java.util.Collection;
import java.util.List;

/**
 * Logs events of a search session.
 */
public interface Logger {

    /**
     * Logging start-of-search.
     * <p>
     * @param source                     A logging helper value describing session source.           
     * @param launchedFromContext        The page ID the page from which search session was launched.
     * @param initQueryText              The query string the session was initiated with.
     * @param globalSearchAppCorpus      The default activity selected via Global Search.
     * @param shortcutEnabledCorpora     Corpora that Quick Search is allowed to suggest shortcuts for.
     */
    public void logStart(int source, int launchedFromContext, String initQueryText,
            Corpus globalSearchAppCorpus, List<Corpus> shortcutEnabledCorpora);

    /**
     * Logging a suggestion click.
     * <p>
     * @param duration                   The time spent in the session.
     * @param suggestions                The suggestions the clicked one is from.
     * @param shortcutEnabledCorpora     Corpora that Quick Search is allowed to suggest shortcuts for.
     * @param clickedCorpusPosition      The position of the corpus the clicked suggestion is from.
     */
    public void logSuggestionClick(long duration, SuggestionCursor suggestions,
            Collection<Corpus> shortcutEnabledCorpora, int clickedCorpusPosition);

    /**
     * Logging query start.
     * <p>
     * @param corpus                Clicked corpus.
     * @param corpusPositionId      Position of the corpus.
     * @param queryLength           Length of the user query.
     */
    public void logSearch(Corpus corpus, int corpusPositionId, int queryLength);

    /**
     * Logging the latency of a corpus result.
     *
     * @param result The corpus result.
     */
    public void logLatency(CorpusResult result);

    /**
     * Logging end-of-search session.
     * <p>
     * @param suggestions The results selected. 
     * @param action      The end-of-session category.
     */
    public void logExit(SuggestionCursor suggestions, int action);
}
