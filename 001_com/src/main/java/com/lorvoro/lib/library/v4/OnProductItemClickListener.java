/*
 * Turns raw touches on library product views into single-tap, double-tap and long-press actions on
 * the product each view shows. onTouch records the touched ProductView2 on each ACTION_DOWN and
 * passes every event to a GestureDetector. The detector's callbacks read the product from that
 * recorded view's badge info and call the matching ProductItemInterface method. Stacks and
 * cover-less layouts are selected as stacks, and for cover-less layouts the tapped view is marked
 * activated while the previously activated one is cleared. setLastProductView lets callers set the
 * recorded view directly.
 */
package com.lorvoro.lib.library.v4;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.model.product.Product;
import com.lorvoro.productview.ProductView2;

public class OnProductItemClickListener implements View.OnTouchListener {
    private GestureDetector mGestureDetector = null;
    private Context mContext;
    private ProductItemInterface mProductItemInterface;
    /**
     * The view under the latest ACTION_DOWN, or null if that touch was not on a ProductView2;
     * every gesture callback reads its product from here.
     */
    private ProductView2 mLastProductView;
    /**
     * The view currently shown as activated, kept so it can be deactivated when another cover-less
     * view is chosen.
     */
    private ProductView2 mActiveView;

    public OnProductItemClickListener(Context context, ProductItemInterface productItemInterface) {
        mProductItemInterface = productItemInterface;
        mContext = context;
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    // The detector fires this only after ruling out a double tap, so a double tap
                    // never also runs the single-tap action.
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // process pending taps
                        proccessTap();
                        return true;
                    }

                    public boolean onDoubleTap(MotionEvent e) {
                        Product product;
                        // Any exception here, such as no recorded view or no badge info, ends the
                        // gesture quietly while still reporting it consumed.
                        try {
                            product = mLastProductView.getBadgeInfo().getProduct();
                        } catch (Exception e1) {
                            return true;
                        }
                        // With no product, the double tap is consumed but does nothing. Otherwise
                        // it differs from a single tap: stacks and cover-less layouts still select
                        // the stack and essentials books open. Every other product shows details
                        // instead of opening or downloading.
                        if(product == null) {
                            return true;
                        }

                        // handle grid view "stacks"
                        if (product.isStack() || mLastProductView.isLayoutTypeWithoutCover()) {
                            if(mLastProductView.isLayoutTypeWithoutCover()) {
                                setActiveViewState();
                            }
                            mProductItemInterface.onSelectStack(product);
                            return true;
                        }

                        //for essential book,want to open it
                        if(product.isEssentialsBook()) {
                            mProductItemInterface.onOpen(product);
                            return true;
                        }

                        // handle grid view non "stacks"
                        mProductItemInterface.onShowDetails(product);
                        return true;
                    }

                    public void onLongPress(MotionEvent e) {
                        Product product;
                        try {
                            product = mLastProductView.getBadgeInfo().getProduct();
                        } catch (Exception e1) {
                            return;
                        }

                        // A long press opens an essentials book and shows the context menu for
                        // shelf stacks and non-stack products. Other stacks and null products get
                        // no action.
                        if(product != null && product.isEssentialsBook()) {
                            mProductItemInterface.onOpen(product);
                        } else if(product != null && (product.isShelfStack() || !product.isStack())) {
                            mProductItemInterface.onShowContextMenu(product);
                        }
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN updates the recorded view, so the later events of one gesture all act
        // on the view touched first.
        if (event.getAction() == MotionEvent.ACTION_DOWN)   {
            // check if the current view is product view
            if (v instanceof ProductView2) {
                // save the most recent tap on ProductView2
                mLastProductView = (ProductView2)v;
            } else {
                // other views than ProductView2
                mLastProductView = null;
            }
        }

        // The detector's result is returned, which tells the view whether the event was consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The checks run in order: stacks, openable products, paused downloads, downloadable products,
     * archived unsupported content, and finally details. Example: an openable archived app is
     * unarchived with startDownload false. An archived downloadable product goes through the
     * four-argument call with true, true.
     */
    public void proccessTap() {
        Product product;
        try {
            product = mLastProductView.getBadgeInfo().getProduct();
        } catch (Exception e) {
            return;
        }
        if(product == null) {
            return;
        }

        // handle grid view "stacks"
        if (product.isStack() || mLastProductView.isLayoutTypeWithoutCover()) {
            if(mLastProductView.isLayoutTypeWithoutCover()) {
                setActiveViewState();
            }
            mProductItemInterface.onSelectStack(product);
            return;
        }

        // handle grid view non "stacks"
        if (product.isUserOpenable(mContext)) {
            // archived apps require special handling
            if (product.isApp() && product.isArchived()) {
                mProductItemInterface.onUnarchiveAndDownload(product, null, false);
            } else {
                mProductItemInterface.onOpen(product);
            }
            return;
        }

        if (product.isDownloadPaused()) {
            mProductItemInterface.onResumeDownload(product);
            return;
        }

        if (product.isUserDownloadable(mContext)) {
            if (product.isArchived()) {
                mProductItemInterface.onUnarchiveAndDownload(product, null, true, true);
            } else {
                mProductItemInterface.onUnarchiveAndDownload(product, null, true);
            }
            return;
        }

        // This is reached only when the product is not openable, not paused and not downloadable.
        // Archived unsupported content is then unarchived without starting a download.
        if( !product.isContentSupported() && product.isArchived() ) {
            mProductItemInterface.onUnarchiveAndDownload(product, null, false, true);
            return;
        }

        mProductItemInterface.onShowDetails(product);
    }

    /**
     * Sets the most recently selected ProductView2.
     *
     * @param view selected ProductView2
     */
    public void setLastProductView( View view ) {
        // Views that are not ProductView2 are ignored and the previous recorded view stays, unlike
        // onTouch, which clears it.
        if (view instanceof ProductView2) {
            mLastProductView = (ProductView2)view;
        }
    }

    /**
     * At most one view stays activated: the previous one is turned off before the recorded one is
     * turned on. If no view is recorded, the old one is still deactivated and mActiveView keeps
     * pointing at it.
     */
    private void setActiveViewState() {
        if (mActiveView != null) {
            mActiveView.setActivated(false);
        }

        if (mLastProductView != null) {
            mLastProductView.setActivated(true);
            mActiveView = mLastProductView;
        }
    }
}
