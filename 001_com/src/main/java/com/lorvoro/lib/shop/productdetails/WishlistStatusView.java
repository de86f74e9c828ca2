/*
 * Keeps a button whose label shows whether the product is on the wishlist, and flips that state in
 * the cloud. init stores the EAN and the request handler, cancels any earlier status fetch and
 * starts a new one, whose result sets wishlisted and the label. A tap starts at most one toggle
 * task at a time; its callback takes the new state, frees the slot, relabels the button and shows
 * a toast. Until a status arrives, the button offers to add.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.common.cloud.WishListHelper;
import com.lorvoro.view.SafeToast;

/**
 * Whether the product of the details page is on the current profile's wishlist, with the button
 * that adds it there or takes it off.
 */
public class WishlistStatusView extends FrameLayout {
    private final TextView button;
    private String ean;
    private BnCloudRequestSvcManager cloudRequestHandler;
    /**
     * False until the status fetch answers, so the first label offers to add.
     */
    private boolean wishlisted;
    /**
     * Kept so that init and release can cancel it.
     */
    private WishListHelper.AbstractFetchWishlistStatusTask statusTask;
    /**
     * Non-null while a toggle request is out; taps are ignored then.
     */
    private WishListHelper.AbstractToggleWishListTask toggleTask;

    public WishlistStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bn_btn_secondary);
        button.setOnClickListener(v -> toggle());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Sets the add label before any product is bound.
        showState();
    }

    /** Only what the shop sells goes on a wishlist, not what the library already holds. */
    public static boolean needShowWishlistIcon(Product product) {
        return product != null && !product.isInLocker() && !product.isSideloaded();
    }

    /** Whether the user's wishlist held the product when the shop's lists last saw it. */
    public static boolean isWishlisted(Product product) {
        return product != null && product.isWishListed();
    }

    public void init(String ean, BnCloudRequestSvcManager cloudRequestHandler) {
        this.ean = ean;
        this.cloudRequestHandler = cloudRequestHandler;
        // Clearing this makes a toggle still running for the previous product ignore its answer,
        // since its callback checks that toggleTask is still itself.
        toggleTask = null;
        release();
        statusTask = new WishListHelper.AbstractFetchWishlistStatusTask(getContext(), ean) {
            @Override
            protected void onPostExecute(Boolean inWishlist) {
                // A null result counts the same as false.
                wishlisted = Boolean.TRUE.equals(inWishlist);
                showState();
            }
        };
        statusTask.execute();
    }

    private void toggle() {
        // Ignores taps before init and while a toggle runs, so a double tap sends only one
        // request.
        if (ean == null || toggleTask != null) {
            return;
        }
        // Asks for the opposite of the state now shown.
        toggleTask = new WishListHelper.AbstractToggleWishListTask(getContext(), cloudRequestHandler, ean, !wishlisted) {
            @Override
            protected void onPostCloudRequest() {
                if (toggleTask != this) {
                    return;
                }
                // Takes the state from the task's isAdded rather than assuming the requested one.
                wishlisted = isAdded();
                toggleTask = null;
                showState();
                SafeToast.createFromResource(getContext(),
                        wishlisted ? R.string.wishlist_added_toast : R.string.wishlist_removed_toast, 0).show();
            }
        };
        toggleTask.execute();
    }

    private void showState() {
        button.setText(wishlisted ? R.string.wishlist_remove : R.string.wishlist_add);
    }

    /** Whether the screen point (raw coordinates) falls on the button. */
    public boolean touchOnButton(int rawX, int rawY) {
        return ProductDetailsUtil.inViewInBounds(button, rawX, rawY);
    }

    /**
     * Cancels only the status fetch; a toggle task that has already started is left to finish.
     */
    public void release() {
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
    }
}
