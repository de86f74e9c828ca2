package com.lorvoro.lib.nookinterfaces;

import java.util.Vector;

/**
 * Lookup history is added, loaded and removed per book EAN.
 */
public interface DictionaryHistoryStorage {
	public void add(final String bookEan, final DictionaryLookup dictionaryLookup);
	public Vector<DictionaryLookup> load(final String bookEan);
	public void remove(final String bookEan, final DictionaryLookup dictionaryLookup);
	/** Removes one looked-up word of a book (the reader's lookup words tab). */
	public void deleteWord(final String bookEan, final String term);
}
