/*
 * Turns single taps on library item views into open, add or remove requests. onTouch records the
 * ProductView or ShelfView pressed by each ACTION_DOWN as the shared touchTarget and passes every
 * event to a GestureDetector. When the detector confirms a single tap, handleTap reads that view's
 * Product and checked state and asks the ManageItemCallback to act. The view's checked state is
 * flipped only when the callback reports success.
 */
package com.lorvoro.lib.library.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.widget.ShelfView;
import com.lorvoro.productview.ProductView;

public class ManageContentPresenter implements View.OnTouchListener {

    private final ManageItemCallback callback;
    private final GestureDetector gestureDetector;

    public ManageContentPresenter(Context context, ManageItemCallback callback) {
        this.callback = callback;
        // onSingleTapConfirmed fires only after the double-tap timeout passes without a second
        // tap, so handleTap runs a short while after the finger lifts and never runs for a double
        // tap.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleTap();
                return true;
            }
        });
    }

    /**
     * Works on whatever touchTarget holds at tap time; with a null target, or a view whose Product
     * is null, nothing happens.
     */
    public void handleTap() {
        Product product = null;
        boolean checked = false;
        try {
            if (touchTarget instanceof ProductView) {
                // Get the Product and checked state of the ProductView...
                product = ((ProductView) touchTarget).getProduct();
                checked = ((ProductView) touchTarget).isChecked();
            }
            else if (touchTarget instanceof ShelfView) {
                // Get the Product and checked state of the ShelfView...
                product = ((ShelfView) touchTarget).getProduct();
                checked = ((ShelfView) touchTarget).isChecked();
            }
        } catch (Exception e) {
            // Ignored; an item whose checked state could not be read counts as unchecked
        } finally {
            // The finally block runs even when reading threw: if getProduct succeeded but
            // isChecked failed, checked stays false and the item is treated as one to add.
            if (product != null) {
                // Only a non-selectable category shown as a ProductView is opened; the same
                // category on a ShelfView falls through to add or remove.
                if (product.isCategory() && !product.isSelectable() && touchTarget instanceof ProductView) {
                    // Open it for user to pick an item in it...
                    callback.openItem(product);
                }
                else {
                    // Either add or remove the Product, based on its current state...
                    boolean success = false;

                    if (checked == false) {
                        success = callback.addItem(product);
                        Log.d("OnManageItemClickListener", "onTap onAdd success = " + success);
                    }
                    else {
                        success = callback.removeItem(product);
                        Log.d("OnManageItemClickListener", "onTap onRemove success = " + success);
                    }
                    // The checked mark changes only after the callback accepts the change, so a
                    // refused add or remove leaves the view as it was.
                    if (success) {
                        if (touchTarget instanceof ProductView) {
                            ((ProductView) touchTarget).setChecked(!checked);
                        }
                        else if (touchTarget instanceof ShelfView) {
                            ((ShelfView) touchTarget).setChecked(!checked);
                        }
                    }
                }
            }
        }
    }

    private View touchTarget;

    /**
     * Any other view type is ignored and the previous target is kept, whereas onTouch clears the
     * target for such views.
     */
    public void setTouchTarget(View targetView) {
        if (targetView instanceof ProductView || targetView instanceof ShelfView)
            this.touchTarget = targetView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // The target is chosen only on ACTION_DOWN, so the later MOVE and UP events of the same
        // gesture keep pointing at the view first pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v instanceof ProductView || v instanceof ShelfView) {
                touchTarget = v;
            } else {
                touchTarget = null;
            }
        }
        // Every event is passed to the detector, which needs the whole DOWN-to-UP sequence to
        // recognise a tap.
        return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * addItem and removeItem return whether the change was accepted, and that result decides
     * whether the view's checked state is flipped.
     */
    interface ManageItemCallback {           
        void openItem(Product product);
        boolean addItem(Product product);
        boolean removeItem(Product product);
    }
}
