package com.bn.nook.widget.purchase;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The buy button of a product: in a result list it tells its listener which product and row the
 * user chose.
 */
public class PurchaseFlowButton extends AppCompatButton {

    /** What a list hears from the purchase buttons of its rows. */
    public interface ButtonListener {
        void onCartUpdated(String ean, int productType, String sampleEan, int price, String title,
                           String imageUrl, String author);

        void onBuySelected(String ean, int productType, String sampleEan);

        void onProductViewed(String id, int row, int contentType, String impressionId,
                             String recommendationDetails, String view);

        void onProductEvent(String view, int type);
    }

    private ButtonListener listener;
    private int listPosition = -1;

    public PurchaseFlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setListPosition(int position) {
        listPosition = position;
    }

    /** Shows the button's state again after its product changed. */
    public void refresh() {
        invalidate();
    }
}
