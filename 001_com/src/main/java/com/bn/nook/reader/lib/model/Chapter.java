/*
 * Read-only table-of-contents entry holding an index, a name, a start value and an optional
 * bookmark, with an indent level taken from the name's leading whitespace.
 */
package com.bn.nook.reader.lib.model;

import android.text.TextUtils;

public class Chapter {
    private int mIndex;

    private String mName;
    private String mBookmark;
    private int mStart;

    public Chapter(int index, String name, int start) {
        this(index, name, start, null);
    }

    public Chapter(int index, String name, int start, String bookmark) {
        mIndex = index;
        mName = name;
        mStart = start;
        mBookmark = bookmark;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    public String getBookmark() {
        return mBookmark;
    }

    public int getStart() {
        return mStart;
    }

    /**
     * Finds the count of leading whitespace as the position of the trimmed name inside the name;
     * each ten characters is one level. For example, 25 leading spaces give pos 25, level 2 and
     * result 1, and fewer than 20 give 0. Null or empty names return -1, and an all-whitespace
     * name returns 0.
     */
    public int getIndentLevel() {
        if (! TextUtils.isEmpty(mName)) {
            int pos = mName.indexOf(mName.trim());
            if(pos < 10) { // single digit i.e 0-9 - 0
                return 0;
            }

            int level = pos / 10;
            return  level - 1;
        }
        return -1;
    }

    @Override
    public String toString() {
        return Chapter.class.getName() + "@" + Integer.toHexString(hashCode()) + ": index=" + mIndex
                + ",name=" + mName + ",start=" + mStart + ",bookmark=" + mBookmark;
    }
}
