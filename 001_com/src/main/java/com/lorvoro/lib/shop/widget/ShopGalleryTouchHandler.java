/*
 * Routes touches on a product gallery to press and release animations and to opening the touched
 * product's details. Each touch records the touched view, plays the release animation on up or
 * cancel, and then passes the event to a gesture detector. Both gesture callbacks call
 * handleMediaContentGesture, which hit-tests the event and stores the product view, product and
 * position in shared fields. The callbacks then read and clear those fields. Because onTouch
 * handles ACTION_UP before the detector sees it, the tap callback cannot rely on what onDown
 * stored.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.NookGestureDetector;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.productview.ProductView2;

/**
 * Touch listener for product galleries that animates the touched product and opens its
 * details on a single tap.
 */
public class ShopGalleryTouchHandler implements View.OnTouchListener {

    private final static String TAG = ShopGalleryTouchHandler.class.getSimpleName();

    private Context mContext;
    /**
     * Set on every touch and read by handleMediaContentGesture for hit-testing; it is null until
     * the first touch arrives.
     */
    private AdapterView lastTouchedView;
    /**
     * Passed as the parent argument when the item click listener is notified.
     */
    private AdapterView<?> mAdapterView;
    /**
     * Child view under the last hit-tested gesture; it is cleared after its release animation so
     * the animation plays once per press.
     */
    private View mLastTouchedProductView;
    private ProductInfo.ProductV2 mLastTouchedProduct;
    /**
     * Adapter position of the last hit, meaningful only while mLastTouchedProduct is non-null.
     */
    private int mLastTouchedPosition;
    private NookGestureDetector gestureDetector;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * The detector is built here so that onTouch can forward events from the very first touch.
     */
    public ShopGalleryTouchHandler(Context context, AdapterView<?> adapterView) {
        mContext = context;
        mAdapterView = adapterView;
        setupGestureListener();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The listener must be attached to an AdapterView; any other view type makes this cast
        // throw ClassCastException.
        lastTouchedView = (AdapterView) view;
        // Keeps only the low byte, dropping pointer-index bits: 0x0106 becomes 6
        // (ACTION_POINTER_UP), so a secondary finger lifting does not count as up.
        int kAction = event.getAction() & 0x000000ff;
        if ((kAction == MotionEvent.ACTION_UP) || (kAction == MotionEvent.ACTION_CANCEL)) {
            if (mLastTouchedProductView != null) {
                ((ProductView2) mLastTouchedProductView).startReleaseAnimation();
                mLastTouchedProductView = null;
            }
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Inits a {@link NookGestureDetector} that handles onDown and onSingleTapUp. <p/>
     * A press animates the touched product, a single tap opens the product details.
     */
    private void setupGestureListener() {
        // The same object also serves as the double-tap listener below.
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // The press animation runs only when the hit test found a product under the
                // finger.
                if (handleMediaContentGesture(event)) {
                    if (mLastTouchedProductView != null) {
                        if (mLastTouchedProductView instanceof ProductView2) {
                            ((ProductView2) mLastTouchedProductView).onTouchDown();
                        }

                        if (mLastTouchedProduct != null)
                            Log.d(TAG, "onDown: ean = " + mLastTouchedProduct.getEan());
                    }
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // This re-runs the hit test at the tap point, because onTouch already cleared the
                // view stored by onDown when it handled ACTION_UP.
                handleMediaContentGesture(event);

                // Both the view and the product must be present; a tap on empty space or on a
                // non-product item does nothing.
                if (mLastTouchedProductView != null && mLastTouchedProduct != null) {
                    if (mLastTouchedProductView instanceof ProductView2) {
                        ((ProductView2) mLastTouchedProductView).startReleaseAnimation();
                    }

                    if (mLastTouchedProduct != null) {
                        Log.d(TAG, "onSingleTapUp: ean = " + mLastTouchedProduct.getEan());
                        // Details are opened by EAN with no extra argument.
                        LaunchUtils.showProductDetails(mContext, mLastTouchedProduct.getEan(), null);
                    }

                    if (mOnItemClickListener != null) {
                        Log.d(TAG, "onSingleTapUp: trigger onItemClick()...");
                        // The stored adapter position is passed, with -1 as the row id.
                        mOnItemClickListener.onItemClick((AdapterView<?>) mAdapterView, mLastTouchedProductView, mLastTouchedPosition, -1);
                    }

                    // Clearing the view stops any later up or cancel from replaying the release
                    // animation.
                    mLastTouchedProductView = null;
                }
                return false;
            }
        };

        gestureDetector = new NookGestureDetector(mContext, gestureListener);
        // SimpleOnGestureListener also implements the double-tap interface, so it can be
        // registered here too.
        gestureDetector.setOnDoubleTapListener(gestureListener);
    }

    /**
     * Finds the product under the gesture in the last touched {@link HorizontalListView2}
     * using {@link HorizontalListView2#pointToPosition(int, int)} and remembers its view,
     * product and position.
     *
     * @param gestureEvent The {@link MotionEvent} corresponding to the gesture to handle
     * @return True if a product was found under the gesture, false otherwise
     */
    private boolean handleMediaContentGesture(MotionEvent gestureEvent) {
        boolean returnValue = false;

        // Make sure we have a valid view to act on, else this is an unexpected call to this
        // function.
        final AdapterView adapter = this.lastTouchedView;
        // Null only when a gesture arrives before any onTouch call.
        if (adapter == null) {
            Log.d(TAG, "Unexpected gesture, lastTouchedView is null");
        } else {
            final int gestureX = (int) gestureEvent.getX();
            final int gestureY = (int) gestureEvent.getY();

            Log.d(TAG, "hMCG at x = " + gestureX + " y = " + gestureY + ", " + adapter.getClass().getSimpleName());

            // Stays -1 for any view other than HorizontalListView2, so such views never yield a
            // product.
            int position = -1;

            if (adapter instanceof HorizontalListView2) {
                position = ((HorizontalListView2) adapter).pointToPosition(gestureX, gestureY);
            }

            // Cleared before the lookup so that a miss leaves no stale product from an earlier
            // gesture.
            mLastTouchedProductView = null;
            mLastTouchedProduct = null;
            if (position > -1) {
                final Adapter lAdapter = adapter.getAdapter();

                // Only items from ProductGallery2.ProductListAdapter are treated as products.
                if (lAdapter instanceof ProductGallery2.ProductListAdapter) {
                    // getChildAt indexes visible children only: position 12 with first visible
                    // position 10 gives child 2.
                    final int childViewPos = position - adapter.getFirstVisiblePosition();
                    mLastTouchedProductView = adapter.getChildAt(childViewPos);
                    mLastTouchedProduct = (ProductInfo.ProductV2) lAdapter.getItem(position);
                    mLastTouchedPosition = position;
                }
            }

            returnValue = mLastTouchedProduct != null;
        }

        return returnValue;
    }
}
