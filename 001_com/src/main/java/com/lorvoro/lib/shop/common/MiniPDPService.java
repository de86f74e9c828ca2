package com.lorvoro.lib.shop.common;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.model.product.Product;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.widget.purchase.PurchaseFlowButton;

import com.lorvoro.app.lib.R;

/**
 * The mini product page that a reader shows under its page for a title the user does not own: the
 * title, the author and the buy button, in the reader's mini product page frame. The reader
 * starts the service with "show_pdp" true to show the page and false to take it away.
 */
public class MiniPDPService extends Service {
    private View pageView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("show_pdp", false)) {
            show((Product) intent.getParcelableExtra("product"));
        } else {
            hide();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();
    }

    /** The reader whose page the mini product page goes under. */
    protected Activity getReaderActivity() {
        return ReaderApplication.getReaderActivity();
    }

    protected FrameLayout getPdpLayout() {
        Activity reader = getReaderActivity();
        return reader != null ? (FrameLayout) reader.findViewById(R.id.mini_pdp) : null;
    }

    private void show(Product product) {
        FrameLayout layout = getPdpLayout();
        if (product == null || layout == null) {
            stopSelf();
            return;
        }
        hide();
        // Inflated with the service, so that the buy button asks the mini product page's purchase
        // confirmation.
        pageView = LayoutInflater.from(this).cloneInContext(this).inflate(R.layout.mini_pdp_view, layout, false);
        ((TextView) pageView.findViewById(R.id.title_view)).setText(product.getTitle());
        ((TextView) pageView.findViewById(R.id.author_view)).setText(product.getAuthor());
        ((PurchaseFlowButton) pageView.findViewById(R.id.purchase_flow_button)).setProduct(product);
        layout.addView(pageView);
        layout.setVisibility(View.VISIBLE);
    }

    private void hide() {
        if (pageView != null && pageView.getParent() instanceof FrameLayout) {
            ((FrameLayout) pageView.getParent()).removeView(pageView);
        }
        pageView = null;
    }
}
