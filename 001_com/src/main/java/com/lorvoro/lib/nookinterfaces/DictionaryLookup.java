/*
 * Describes one dictionary lookup: the term, the book it came from, its page, the surrounding text
 * and its location range.
 */
package com.lorvoro.lib.nookinterfaces;

public interface DictionaryLookup {
	public String getTerm();
	public String getEan();
	public int getBookDna();
	public long getTime();
	public String getWordContext();
	public String getTitle();
	public int getPageNumber();
	public String getStartLoc();
	public String getEndLoc();
}
