/*
 * Holds table-of-contents entries as public-field records, kept in insertion order and read back
 * by index.
 */
package com.bn.nook.drpcommon.model;

import java.util.ArrayList;

public class TableOfContent {
    public static class Item {
        public String chapterName;
        public String chapterNo;
        public String summary;
        public String thumbnail;
        public Integer pageNo;

        @Override
        public String toString() {
            // The text covers chapter name, number and summary only; thumbnail and pageNo are left
            // out.
            StringBuffer buffer = new StringBuffer();
            buffer.append(" ChapterName ")
                    .append(chapterName).append(" chapterNo ")
                    .append(chapterNo).append(" summary ")
                    .append(summary);

            return buffer.toString();
        }
    }

    private ArrayList<Item> mIems = new ArrayList<Item>();

    public void add(Item item) {
        mIems.add(item);
    }

    public Item get(Integer index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1, and a null index fails on
        // unboxing.
        return mIems.get(index);
    }

    public int size() {
        return mIems.size();
    }
}
