package com.lorvoro.lib.shop.common;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.widget.purchase.PurchaseFlowButton;

import com.lorvoro.app.lib.R;

/**
 * The mini product page that a reader shows under its page for a title the user does not own: the
 * title, the author and the buy button, in the reader's mini product page frame. The reader
 * starts the service with "show_pdp" true to show the page and false to take it away. The page
 * shows the shop's product for the EAN that the reader sends, as the shop has it; until then, or
 * when the shop has none, it shows nothing.
 */
public class MiniPDPService extends Service {
    private View pageView;
    /** The EAN whose page is asked for, until the reader takes the page away. */
    private String shownEan;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("show_pdp", false)) {
            shownEan = intent.getStringExtra("com.bn.intent.extra.book.ean");
            hide();
            loadShopProduct(shownEan);
        } else {
            shownEan = null;
            hide();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        shownEan = null;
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

    /** Gets the shop's product for the EAN the way the shop's pages do, then shows it if still asked for. */
    private void loadShopProduct(final String ean) {
        try {
            CloudRequestService.requestHandler(this, new CloudRequestService.ServiceListener() {
                @Override
                public void onServiceConnectedBnCloudRequestSvc(final CloudRequestService cloud) {
                    new AsyncTask<Void, Void, Product>() {
                        @Override
                        protected Product doInBackground(Void... params) {
                            Product product = Products.newPurchasableProductFromEanBlocking(MiniPDPService.this, ean, cloud, null);
                            Product copy = product != null && product.isValid() ? ParcelableProduct.copyOf(product) : null;
                            if (product != null) {
                                product.close();
                            }
                            return copy;
                        }

                        @Override
                        protected void onPostExecute(Product product) {
                            cloud.shutdown();
                            if (TextUtils.equals(ean, shownEan)) {
                                show(product);
                            }
                        }
                    }.execute();
                }

                @Override
                public void onServiceDisconnectedBnCloudRequestSvc() {
                }
            });
        } catch (ServiceUnavailableException e) {
            stopSelf();
        }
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
