/*
 * Holds one book's highlight and note counts, keyed by the annotation's ean value, which is a file
 * URI for side-loaded items.
 */
package com.lorvoro.lib.highlightsnotes;

public class BookHighlightInfo {
    private String mEan;
    private int mNumHighlights;
    private int mNumNotes;

    public BookHighlightInfo(String ean, int numHighlights, int numNotes) {
        mEan = ean;
        mNumHighlights = numHighlights;
        mNumNotes = numNotes;
    }

    public int getNumHighlights() {
        return mNumHighlights;
    }

    public int getNumNotes() {
        return mNumNotes;
    }

    public String getEan() {
        return mEan;
    }

}
