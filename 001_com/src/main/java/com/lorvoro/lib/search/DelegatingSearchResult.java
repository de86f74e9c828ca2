/*
 * Implements every SearchItem getter by forwarding it to the item that getDelegate returns. Each
 * getter calls getDelegate again, so a subclass can change which item answers between calls.
 * ListSuggestionCursor does this by moving its position.
 */
package com.lorvoro.lib.search;

import android.content.Intent;

import com.bn.nook.model.product.Product;

/**
 * A SearchItem that wraps another.
 */
public abstract class DelegatingSearchResult implements SearchItem {
    @Override
    public String getLabel() {
        return getDelegate().getLabel();
    }

    @Override
    public String getSubtitle() {
        return getDelegate().getSubtitle();
    }

    @Override
    public Intent getIntent() {
        return getDelegate().getIntent();
    }

    @Override
    public Product getProduct() {
        return getDelegate().getProduct();
    }

    @Override
    public SearchSource getSource() {
        return getDelegate().getSource();
    }

    @Override
    public String getIcon() {
        return getDelegate().getIcon();
    }

    @Override
    public String getQuery() {
        return getDelegate().getQuery();
    }

    @Override
    public String getAction() {
        return getDelegate().getAction();
    }

    @Override
    public String getItemId() {
        return getDelegate().getItemId();
    }

    @Override
    public String getUserQuery() {
        return getDelegate().getUserQuery();
    }

    @Override
    public String getEan() {
        return getDelegate().getEan();
    }

    /**
     * Must return a non-null item whenever a getter is called, or that getter throws
     * NullPointerException.
     */
    protected abstract SearchItem getDelegate();
}
