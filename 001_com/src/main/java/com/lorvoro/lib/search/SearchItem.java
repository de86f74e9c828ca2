package com.lorvoro.lib.search;

import android.content.Intent;

import com.bn.nook.model.product.Product;

/**
 * One search result or suggestion: the text it shows, the source it came from and the intent that
 * opens it.
 */
public interface SearchItem {
    String getLabel();

    String getSubtitle();

    Intent getIntent();

    Product getProduct();

    SearchSource getSource();

    default String getIcon() {
        return null;
    }

    /** The query that opening the item searches for, or null. */
    default String getQuery() {
        return null;
    }

    default String getAction() {
        return null;
    }

    String getItemId();

    /** The text the user typed when the item was found. */
    String getUserQuery();

    String getEan();
}
