/*
 * Immutable bookmark holding a read point, snippet, page number and timestamp, identified by page
 * number alone.
 */
package com.bn.nook.reader.ugc;

import com.bn.nook.reader.util.Helper;

public class UGCBookmark {
    private final String mReadPoint;
    private final String mSnippet;
    private final String mPageNumber;
    private final long mTimestamp;

    public UGCBookmark(String readPoint, String snippet, String pgNumber, long timestamp) {
        this.mReadPoint = readPoint;
        this.mSnippet = snippet;
        this.mPageNumber = pgNumber;
        this.mTimestamp = timestamp;
    }

    public String getPageNumber() {
        return this.mPageNumber;
    }

    public String getReadPoint() {
        return this.mReadPoint;
    }

    public String getSnippet() {
        return this.mSnippet;
    }
    
    public String getTimestampString() {
        return Helper.getTimeStringFromDB(this.mTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof UGCBookmark))
            return false;

        // Equality ignores read point, snippet and time, so bookmarks on pages "xii" and "XII" are
        // equal.
        return mPageNumber.equalsIgnoreCase(((UGCBookmark)o).getPageNumber());
    }

    @Override
    public int hashCode() {
        if (mPageNumber == null)
            return 0;
        int h = 0;
        for (int i = 0; i < mPageNumber.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(mPageNumber.charAt(i)));
        return h;
    }

    @Override
    public String toString() {
        // Formats as page:snippet:readPoint@timestamp.
        return mPageNumber + ":" + mSnippet + ":" + mReadPoint + "@" + mTimestamp;
    }
}
