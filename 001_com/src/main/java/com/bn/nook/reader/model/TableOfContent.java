package com.bn.nook.reader.model;

import java.util.ArrayList;

/**
 * Model class to hold the TOC content.
 *
 */
public class TableOfContent {

    /**
     * TOC Item.
     *
     */
    public static class Item {

        public String chapterName;
        public String chapterNo;
        public String summary;
        public Integer pageNo;
        public String thumbnail;

        @Override
        public String toString() {
            // pageNo and thumbnail are left out of this text.
            return " ChapterName " + chapterName + " chapterNo " + chapterNo + " summary " + summary;
        }
    }

    /**
     * Items stay in the order they were added; get() indexes into that order.
     */
    private ArrayList<Item> mIems;

    public TableOfContent() {
        mIems = new ArrayList<Item>();
    }

    /**
     * Add the TOC item.
     */
    public void add(Item item) {
        mIems.add(item);
    }

    /**
     * Returns the TOC item at specified index.
     */
    public Item get(Integer idx) {
        return mIems.get(idx);
    }

    /**
     * Get the TOC size.
     */
    public int size() {
        return mIems.size();
    }

}
