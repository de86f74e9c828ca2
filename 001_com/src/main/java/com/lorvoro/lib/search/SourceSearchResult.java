/*
 * Adapts a plain cursor of suggestion columns to SearchCursor. The row position lives in its own
 * field, and each getter moves the cursor to that row before reading one named column. A getter
 * therefore gives null when the cursor is null or closed, the position is out of range, or the
 * column is absent. Subclasses supply only the intent.
 */
package com.lorvoro.lib.search;

import android.content.Intent;
import android.database.Cursor;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductList;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;

/**
 * A SearchCursor over a cursor of suggestion columns; a null cursor has no rows.
 */
public abstract class SourceSearchResult implements SearchCursor {
    private final String query;
    private final Cursor cursor;
    private int position;

    protected SourceSearchResult(String query, Cursor cursor) {
        this.query = query;
        this.cursor = cursor;
    }

    protected String getColumnString(String column) {
        // The cursor is moved on every read because callers such as getProductList change position
        // through setPosition without touching the cursor.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    @Override
    public String getQuery2() {
        return query;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean moveToNext() {
        // position starts at 0, so the first row is current before any moveToNext. With 2 rows,
        // moving from 0 to 1 returns true, from 1 to 2 returns false, and later calls stay at 2
        // and return false.
        if (position >= getCount()) {
            return false;
        }
        position++;
        return position < getCount();
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public String getLabel() {
        return getColumnString("suggest_text_1");
    }

    @Override
    public String getSubtitle() {
        return getColumnString("suggest_text_2");
    }

    @Override
    public String getIcon() {
        return getColumnString("suggest_icon_1");
    }

    @Override
    public String getQuery() {
        return getColumnString("suggest_intent_query");
    }

    @Override
    public String getAction() {
        return getColumnString("suggest_intent_action");
    }

    @Override
    public String getItemId() {
        return getColumnString("suggest_shortcut_id");
    }

    /** The text the row stands for: the query it searches for, else its label. */
    @Override
    public String getUserQuery() {
        String rowQuery = getQuery();
        return rowQuery != null ? rowQuery : getLabel();
    }

    @Override
    public String getEan() {
        return getColumnString("ean");
    }

    @Override
    public Product getProduct() {
        return null;
    }

    /** Rows of the library's titles carry the titles' columns: their products are read from them. */
    @Override
    public ProductList getProductList() {
        // For any other cursor the default walks the rows through getProduct, which returns null
        // here, so the list comes back empty. Here each row is read straight into a product and
        // the position field is left untouched.
        if (!(cursor instanceof SmartProductCursor) || cursor.isClosed()) {
            return SearchCursor.super.getProductList();
        }
        ProductList products = new ProductList();
        for (int i = 0; i < cursor.getCount(); i++) {
            products.add(Products.newParcelableLockerProductFromCursorAtPosition(cursor, i));
        }
        return products;
    }

    @Override
    public abstract Intent getIntent();
}
