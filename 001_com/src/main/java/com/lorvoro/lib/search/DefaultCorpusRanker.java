/*
 * Ranks the corpora queried in search all. RankedCorporaCache builds the ranked list when asked.
 * It requests per-corpus click scores from the QueryExecutor, copies the corpora from
 * Corpora.getCorporaInAll, sorts them with CorpusComparator and stores the result. A data-set
 * observer on Corpora clears the cache whenever the corpus list changes, so the next request
 * rebuilds the ranking with fresh scores.
 */
package com.lorvoro.lib.search;

import android.database.DataSetObserver;

import com.lorvoro.lib.search.util.CachedLater;
import com.lorvoro.lib.search.util.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DefaultCorpusRanker implements CorpusRanker {

    private final Corpora mCorpora;

    private final QueryExecutor mShortcuts;

    private final RankedCorporaCache mRankedCorpora;

    public DefaultCorpusRanker(Corpora corpora,
            QueryExecutor shortcuts) {
        mCorpora = corpora;
        // Registering here means any change to the corpora list invalidates the cached ranking
        // through clear().
        mCorpora.registerDataSetObserver(new CorporaObserver());
        mShortcuts = shortcuts;
        mRankedCorpora = new RankedCorporaCache();
    }

    @Override
    public void getCorporaInAll(Consumer<List<Corpus>> callback) {
        // The callback goes to the cache, and its create method produces the sorted list through
        // store.
        mRankedCorpora.getLater(callback);
    }

    public void clear() {
        mRankedCorpora.clear();
    }

    private class CorporaObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            clear();
        }
    }

    /**
     * Orders corpora by type and user input history.
     */
    private static class CorpusComparator implements Comparator<Corpus> {

        private final Map<String, Integer> mClickScores;

        public CorpusComparator(Map<String, Integer> clickScores) {
            mClickScores = clickScores;
        }

        public int compare(Corpus source1, Corpus source2) {
            // The non-short-circuit | calls both methods. A corpus that is default-enabled or
            // hidden counts as default and sorts before every non-default corpus.
            boolean source1IsDefault = source1.isCorpusDefaultEnabled()
                    | source1.isCorpusHidden();
            boolean source2IsDefault = source2.isCorpusDefaultEnabled()
                    | source2.isCorpusHidden();
            if (source1IsDefault != source2IsDefault) {
                return source1IsDefault ? -1 : 1;
            }
            // Compare corpus scores
            int result = getCorpusScore(source2) - getCorpusScore(source1);
            if (result != 0) {
                return result;
            }
            // Sort by label
            return source1.getLabel().toString().compareTo(
                    source2.getLabel().toString());
        }

        private int getCorpusScore(Corpus source1) {
            String name1 = source1.getName();
            // The checks run in order, so a corpus that is both library and shop gets the library
            // score.
            return source1.isLibraryCorpus() ? Integer.MAX_VALUE - 1
                    : "apps".equals(name1) ? Integer.MAX_VALUE - 2
                    : source1.isShopCorpus() ? Integer.MAX_VALUE - 4 
                    : source1.isWebCorpus() ? Integer.MAX_VALUE - 5
                    : getClickScore(source1);
        }

        private int getClickScore(Corpus source1) {
            int result = 0;
            // A null score map or a corpus name with no entry scores 0.
            if (mClickScores != null) {
                Integer score = mClickScores.get(source1.getName());
                if (score != null) {
                    result = score.intValue();
                }
            }
            return result;
        }

    }

    private class RankedCorporaCache extends CachedLater<List<Corpus>> {

        @Override
        protected void create() {
            mShortcuts.getCorpusScores(new Consumer<Map<String, Integer>>() {
                @Override
                public boolean consume(Map<String, Integer> clickScores) {
                    Collection<Corpus> corpora = mCorpora.getCorporaInAll();
                    // Sorting a new ArrayList leaves the collection returned by Corpora unchanged.
                    List<Corpus> corpora2 = new ArrayList<Corpus>(corpora);
                    Collections.sort(corpora2, new CorpusComparator(clickScores));
                    store(corpora2);
                    return true;
                }
            });
        }

    };

}
