/*
 * Read-only bookmark made of a read point, snippet, page number and timestamp, identified only by
 * its page number.
 */
package com.bn.nook.reader.lib.ugc;

public class UGCBookmark {
    private final String mPageNumber;
    private final String mReadPoint;
    private final String mSnippet;
    private final long mTimestamp;

    public UGCBookmark(String readPoint, String snippet, String pageNumber, long timestamp) {
        this.mReadPoint = readPoint;
        this.mSnippet = snippet;
        this.mPageNumber = pageNumber;
        this.mTimestamp = timestamp;
    }

    public String getPageNumber() {
        return mPageNumber;
    }

    public String getReadPoint() {
        return mReadPoint;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public String getTimestampString() {
        return UGCTasks.getTimeStringFromDB(mTimestamp);
    }

    /**
     * Two bookmarks on the same page compare equal whatever their read point, snippet or
     * timestamp, and letter case is ignored, so "iv" equals "IV".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UGCBookmark)) return false;
        return mPageNumber.equalsIgnoreCase(((UGCBookmark) o).getPageNumber());
    }

    /**
     * Hashes each character after upper- and then lower-casing it, matching the per-character
     * folding that equalsIgnoreCase uses, so "iv" and "IV" get the same hash. A null page number
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        if (mPageNumber == null) return 0;
        int h = 0;
        for (int i = 0; i < mPageNumber.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(mPageNumber.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return mPageNumber + ":" + mSnippet + ":" + mReadPoint + "@" + mTimestamp;
    }

}
