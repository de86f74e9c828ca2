/*
 * Extends the product cursor with an optional map from product EAN to locker Product, which
 * getLockerProduct reads; it returns null when no map is set. The map is cleared and dropped when
 * it is replaced or when the cursor closes.
 */
package com.bn.nook.model.product;

import android.database.Cursor;

import java.util.HashMap;

public class SearchResultCursor extends SmartProductCursor {
    private HashMap<String, Product> lockerItemsMap;

    public SearchResultCursor(Cursor cursor, String[] columnNames) {
        super(cursor, columnNames);
    }

    @Override
    public void close() {
        super.close();
        clearMap();
    }

    /**
     * The previous map's entries are cleared before the new map is stored.
     */
    public void setLockerProductMap(HashMap<String, Product> map) {
        this.clearMap();
        this.lockerItemsMap = map;
    }

    public Product getLockerProduct(String productEan) {
        if (this.lockerItemsMap == null) {
            return null;
        }
        return this.lockerItemsMap.get(productEan);
    }

    private void clearMap() {
        if (this.lockerItemsMap != null) {
            this.lockerItemsMap.clear();
            this.lockerItemsMap = null;
        }
    }
}
