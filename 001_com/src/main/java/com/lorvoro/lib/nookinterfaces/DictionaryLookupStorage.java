/*
 * Declares dictionary lookups and dictionary management. DefaultNookCoreContext builds the
 * implementation with both the Android context and the NookCoreContext itself.
 */
package com.lorvoro.lib.nookinterfaces;

public interface DictionaryLookupStorage {
    public String performLookup(final DictionaryLookup dictionaryLookup);
    public void setDefaultEan(final String ean);
    public String getCSS(final String bookEan);
    public ProductInterface getDefaultDictionary();
    public boolean dictionaryExists(final String ean);
	public void deleteDictionary(final String productEan);

}
