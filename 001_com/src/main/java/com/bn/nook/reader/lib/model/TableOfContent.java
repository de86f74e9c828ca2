/*
 * Ordered list of table-of-contents items kept in insertion order; each item is a plain holder
 * with public fields.
 */
package com.bn.nook.reader.lib.model;

import java.util.ArrayList;

public class TableOfContent {
    private ArrayList<Item> mIems = new ArrayList<Item>();

    public void add(Item item) {
        mIems.add(item);
    }

    /**
     * The Integer index unboxes, so null throws NullPointerException and an out-of-range value
     * throws IndexOutOfBoundsException.
     */
    public Item get(Integer index) {
        return mIems.get(index);
    }

    public int size() {
        return mIems.size();
    }

    public static class Item {
        public String chapterName;
        public String chapterNo;
        public String summary;
        public String thumbnail;
        public Integer pageNo;

        /**
         * Leaves out thumbnail and pageNo.
         */
        @Override
        public String toString() {
            return " ChapterName " + chapterName + " chapterNo " + chapterNo + " summary "
                    + summary;
        }
    }

}
