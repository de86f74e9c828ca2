package com.lorvoro.lib.search;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductList;

/**
 * The results of one source for one query, read row by row; the SearchItem methods read the
 * current row.
 */
public interface SearchCursor extends SearchItem {
    /** The query the results were found for. */
    String getQuery2();

    int getCount();

    int getPosition();

    void setPosition(int position);

    boolean moveToNext();

    void close();

    default boolean moveToPosition(int position) {
        if (position < 0 || position >= getCount()) {
            return false;
        }
        setPosition(position);
        return true;
    }

    /** The text a suggestion row puts in the query box. */
    default String getSuggestionText() {
        String query = getQuery();
        return query != null ? query : getLabel();
    }

    /** The text a suggestion row shows. */
    default String getDisplayText() {
        return getLabel();
    }

    /** The products of the rows, in row order; rows without a product are left out. */
    default ProductList getProductList() {
        ProductList products = new ProductList();
        int position = getPosition();
        for (int i = 0; i < getCount(); i++) {
            setPosition(i);
            Product product = getProduct();
            if (product != null) {
                products.add(product);
            }
        }
        setPosition(position);
        return products;
    }
}
