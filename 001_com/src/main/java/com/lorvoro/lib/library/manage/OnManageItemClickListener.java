package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.model.product.Product;
import com.lorvoro.productview.ProductView2;

public class OnManageItemClickListener implements View.OnTouchListener {
    interface ManageProductInterface {
        boolean onAdd(Product product);
        boolean onRemove(Product product);
    }

    private GestureDetector mGestureDetector;
    private ProductView2 mLastTouchProductView;
    private GestureDetector.SimpleOnGestureListener mTapListener;

    public OnManageItemClickListener (Context context, final ManageProductInterface manageProductInterface) {
        mGestureDetector = new GestureDetector(context, mTapListener = new GestureDetector.SimpleOnGestureListener(){
            /*
             * return true if you have consumed the event, false if you haven't.
             * The default implementation always returns false.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A single tap is confirmed only after a double tap is ruled out.
                Product product = null;
                boolean isSelected = false;
                // If reading the product or its checked state throws, product stays null and the
                // tap does nothing.
                try {
                    product = mLastTouchProductView.getBadgeInfo().getProduct();
                    isSelected = mLastTouchProductView.isChecked();
                } catch (Exception exp) {
                    // handled in the finally block with whatever was read so far
                } finally {
                    if (product != null) {
                        boolean processed;
                        if (isSelected) {
                            processed = manageProductInterface.onRemove(product);
                        } else {
                            processed = manageProductInterface.onAdd(product);
                        }
                        // The check mark flips only when the add or remove was accepted, so the
                        // view matches any selection limits.
                        if (processed) {
                            mLastTouchProductView.setChecked(!isSelected);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * The tile that the next handleTap acts on, as a touch on it would set it; a view that is not
     * a product tile leaves no target, and the tap then does nothing.
     */
    public void setTouchTarget(View view) {
        mLastTouchProductView = view instanceof ProductView2 ? (ProductView2) view : null;
    }

    /** Handles a tap on the touch target (a key press, an overlay) as a confirmed single tap. */
    public void handleTap() {
        mTapListener.onSingleTapConfirmed(null);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The view is remembered on ACTION_DOWN because the gesture callbacks receive only the
        // event, not the view.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // should always be the case on ACTION_DOWN, but to be safe ...
            if (view instanceof ProductView2) {
                mLastTouchProductView = (ProductView2)view;
            } else {
                mLastTouchProductView = null;
            }
        }

        if (mGestureDetector.onTouchEvent(motionEvent)) {
            // consumed, skip further processing
            return true;
        }

        // not consumed, continue on to other handlers
        return false;
    }

}
