/*
 * Pairs each library view type with a layout number and a ProductView2 cover size mode. GRID and
 * LARGE_GRID carry identical values, and so do LIST and DETAILED_LIST.
 */
package com.lorvoro.lib.library;

import com.lorvoro.productview.ProductView2;

public enum LibraryViewType {
    /**
     * DefaultLibraryPreferences saves these by ordinal, so the order of the constants is part of
     * the stored settings.
     */
    GRID(1, ProductView2.CoverSizeMode.LARGE),
    LARGE_GRID(1, ProductView2.CoverSizeMode.LARGE),
    LIST(6, ProductView2.CoverSizeMode.SMALL),
    HORIZONTAL_LIST(4, ProductView2.CoverSizeMode.LARGE),
    DETAILED_LIST(6, ProductView2.CoverSizeMode.SMALL),
    SHELVES(4, ProductView2.CoverSizeMode.FIXED_HLIST_ITEM_COUNT),
    MOSAIC(13, ProductView2.CoverSizeMode.LARGE),
    LIST_WITHOUT_COVER(18, ProductView2.CoverSizeMode.SMALL);

    int mLayoutType;
    ProductView2.CoverSizeMode mSize;

    LibraryViewType(int type, ProductView2.CoverSizeMode size) {
        this.mLayoutType = type;
        this.mSize = size;
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    public ProductView2.CoverSizeMode getSize() {
        return mSize;
    }

}
