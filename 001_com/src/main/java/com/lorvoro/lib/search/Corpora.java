package com.lorvoro.lib.search;

import android.database.DataSetObserver;

import java.util.Collection;
import java.util.List;

public interface Corpora {
    /**
     * Gets the shop corpus.
     */
    public Corpus getShopCorpus();

    /**
     * Gets the library corpus.
     */
    public Corpus getLibraryCorpus();

    /**
     * Gets the web corpus.
     */
    public Corpus getWebCorpus();

    /**
     * Gets the list of the enabled corpora.
     */
    public List<Corpus> getEnabledCorpora();

    /**
     * Gets the set of the enabled corpora that will be queried
     * in search all.
     */
    public List<Corpus> getCorporaInAll();

    /**
     * Gets the corpus with the given name.
     *
     * @param name the corpus name
     */
    public Corpus getCorpus(String name);

    /**
     * Gets the complete list of all the corpora.
     */
    public Collection<Corpus> getAllCorpora();

    /**
     * Gets the corpus that contains the given source.
     */
    public Corpus getCorpusForSource(SearchSource source);

    /**
     * Gets the source with the given name.
     */
    public SearchSource getSource(String name);

    /**
     * Reloads the corpora.
     */
    public void update();

    /**
     * Registers an observer that is notified when the contents of this list of corpora changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Removes an observer added with registerDataSetObserver.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
