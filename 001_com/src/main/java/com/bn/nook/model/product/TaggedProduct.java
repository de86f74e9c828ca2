package com.bn.nook.model.product;

/**
 * A product listed under a group of a library list; its tile shows the group's title before the
 * product's own.
 */
public interface TaggedProduct {
    String getGroupTitle();
}
