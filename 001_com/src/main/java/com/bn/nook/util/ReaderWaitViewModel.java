package com.bn.nook.util;

import android.app.Activity;

import com.bn.nook.model.product.Product;

/**
 * How long the reader has waited for the book it opens: the "keep waiting" prompt of a slow open
 * is offered once the wait passes its limit.
 */
public class ReaderWaitViewModel {
    private static final long WAIT_LIMIT_MS = 30_000L;

    private final Activity activity;
    private Product product;
    private long startedAt;

    public ReaderWaitViewModel(Activity activity, Product product) {
        this.activity = activity;
        this.product = product;
        this.startedAt = System.currentTimeMillis();
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    /** Starts the wait again. */
    public void reset() {
        startedAt = System.currentTimeMillis();
    }

    public boolean isWaitTooLong() {
        return !activity.isFinishing() && System.currentTimeMillis() - startedAt > WAIT_LIMIT_MS;
    }
}
