/*
 * Turns touches on library product views into actions on a ProductActionListener. onTouch records
 * the pressed view on each ACTION_DOWN and feeds every event to a gesture detector, so single tap,
 * long press and double tap act on that recorded view. Single taps are classified on a
 * single-thread executor, and the chosen action is posted back to the UI thread through the
 * hosting Activity. A cooldown flag, which a delayed handler callback resets, throttles some
 * sample, read and download actions, and the suppressed flag turns off every gesture.
 */
package app.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.provider.DownloadState;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.productview.SelectableProduct;

import com.bn.nook.util.AppSettingsUtils;
import com.lorvoro.usage.AnalyticsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sideload.DownloadManager;

public class ProductTouchListener implements View.OnTouchListener {
    /**
     * Shared by all instances and used to check a product's live download state and progress by
     * ean.
     */
    private static final DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * A single worker thread runs tap classification off the UI thread, handling successive taps
     * in the order they arrive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private GestureDetector gestureDetector;
    private ProductActionListener listener;
    /**
     * The view last highlighted in selection mode; it is cleared when another view takes over.
     */
    private SelectableProduct activatedView;
    private Handler handler = new Handler();
    /**
     * True when a throttled action may run. tryStartCooldown clears it and endCooldown sets it
     * back.
     */
    private boolean cooldownReady = true;
    /**
     * When true, every gesture callback returns without acting.
     */
    private boolean suppressed = false;
    private Context context;

    /**
     * Target of the current gesture, set on ACTION_DOWN by onTouch or by setProductView.
     */
    private SelectableProduct productView;

    public ProductActionListener getListener() {
        return listener;
    }

    public ProductTouchListener(Context context, ProductActionListener listener) {
        this.listener = listener;
        this.context = context;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!suppressed) openProductOnTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!suppressed) showProductMenu();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (suppressed) return true;
                Product product;
                // A null product, or a getProduct call that throws (for example when no product
                // view was recorded), ends the gesture as consumed.
                try {
                    product = productView.getProduct();
                    if (product == null) return true;
                } catch (Exception ignored) {
                    return true;
                }

                // Unsupported content, or a view in selection mode, is selected instead of opened.
                // Otherwise a double tap starts a sample or a download, at most once per cooldown.
                if (!product.isContentSupported() || productView.isSelectable()) {
                    // Only selectable views get the activated highlight.
                    if (productView.isSelectable()) updateActivatedView();
                    selectProduct(product);
                } else {
                    if (tryStartCooldown()) {
                        if (product.isSample()) {
                            sampleProduct(product);
                        } else downloadProduct(product);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Long-press handling. A sample that is not in the locker starts sampling under the cooldown,
     * unsupported content is selected, and any other product opens its info. A null product or a
     * failing lookup does nothing.
     */
    public void showProductMenu() {
        Product product;
        try {
            product = productView.getProduct();
        } catch (Exception ignored) {
            return;
        }
        if (product != null && product.isSample() && !product.isInLocker()) {
            if (tryStartCooldown()) {
                sampleProduct(product);
            }
        } else if (product != null && !product.isContentSupported()) {
            selectProduct(product);
        } else if (product != null) {
            listener.onInfo(product);
        }
    }

    public void openProductOnTap() {
        Product product;
        try {
            product = productView.getProduct();
            if (product == null) return;
        } catch (Exception ignored) {
            return;
        }
        // Views in selection mode are handled here, while productView is still the tapped view.
        if (productView.isSelectable()) {
            updateActivatedView();
            selectProduct(product);
            return;
        }
        // The product is captured here because a later ACTION_DOWN may replace productView before
        // the executor runs the task.
        executor.execute(() -> handleProductTap(product));
    }

    /**
     * Runs on the executor thread and picks one action by checking in order: unsupported content,
     * apps, samples, audiobooks, books, unopenable apps, then downloaded items. Anything left is
     * downloaded. The first matching branch returns, so a product that is both an app and a sample
     * is handled as an app.
     */
    private void handleProductTap(Product product) {

        // Without an Activity there is no way to reach the UI thread from here, so every UI action
        // below is skipped.
        Activity activity = context instanceof Activity ? (Activity) context : null;

        if (!product.isContentSupported()) {
            if (activity != null) activity.runOnUiThread(() -> selectProduct(product));
            return;
        }

        // Example: an installed, openable app opens directly with docShownEarlier false, while an
        // app that cannot be opened goes to install with the uninstall flag computed below.
        if (product.isApp()) {
            if (product.isUserOpenable(context)) {
                if (activity != null) activity.runOnUiThread(() -> openProductDirect(product));
            } else {
                // Uninstall is offered only for non-preordered products that cannot be opened and
                // lack a local file or audio support.
                boolean showUninstall = (!product.isDownloaded() || !AppSettingsUtils.isListeningDeviceAvailable(context)) &&
                        !product.isUserOpenable(context) && !product.isPreorder();
                boolean finalShowUninstall = showUninstall;
                if (activity != null)
                    activity.runOnUiThread(() -> installWithFlag(product, finalShowUninstall));
            }
            return;
        }

        if (product.isSample()) {
            // The cooldown is checked inside the UI-thread lambda, so the flag is only read and
            // changed on the UI thread, as it is in the gesture callbacks.
            if (activity != null)
                activity.runOnUiThread(() -> { if (tryStartCooldown()) sampleProduct(product); });
            return;
        }

        // Audiobooks and books are read under the cooldown only when a listening device is
        // available and the item is downloaded. Otherwise they go to onOpen with docShownEarlier
        // true.
        if (product.isAudiobook()) {
            if (AppSettingsUtils.isListeningDeviceAvailable(context) && product.isDownloaded()) {
                if (activity != null)
                    activity.runOnUiThread(() -> { if (tryStartCooldown()) readAfterPrompt(product); });
            } else {
                if (activity != null) activity.runOnUiThread(() -> openProduct(product));
            }
            return;
        }

        if (product.isBook()) {
            if (AppSettingsUtils.isListeningDeviceAvailable(context) && product.isDownloaded()) {
                if (activity != null)
                    activity.runOnUiThread(() -> { if (tryStartCooldown()) readProduct(product); });
            } else {
                if (activity != null) activity.runOnUiThread(() -> openProduct(product));
            }
            return;
        }

        if (!product.isUserOpenable(context) && product.isApp()) {
            if (activity != null) activity.runOnUiThread(() -> installProduct(product));
            return;
        }

        // A downloaded, openable item that is not a preorder acts only if its download is
        // requested, in progress, or reported at 100 by the manager or the product. Otherwise the
        // tap does nothing.
        if (product.isDownloaded() && !product.isPreorder() && product.isUserOpenable(context)) {
            DownloadState state = downloadManager.getState(product.getEan());
            int progress = downloadManager.getProgress(product.getEan());
            if (state == DownloadState.DOWNLOAD_REQUESTED ||
                    state == DownloadState.DOWNLOADING ||
                    progress == 100 || product.getDownloadProgress() == 100) {

                // An item with an audiobook id starts playback and its analytics timer directly
                // from this worker thread. Other items go to onDownload on the UI thread.
                if (!TextUtils.isEmpty(product.getAudioBookId())) {
                    Products.playAudiobook(context, Products.newParcelableLockerProduct(context, product.getEan()));
                    AnalyticsManager.getInstance().audioConsumedData.startAudiobookOpenTimer();
                    AnalyticsManager.getInstance().audioConsumedData.setPreviousScreen("OnProductItemClickListener");
                } else {
                    if (activity != null) activity.runOnUiThread(() -> downloadOnUi(product));
                }
            }
            return;
        }

        // Remaining items, such as one not yet downloaded, go to onDownload.
        if (activity != null) activity.runOnUiThread(() -> downloadProduct(product));
    }

    private void selectProduct(Product product) {
        listener.onSelect(product);
    }

    private void openProductDirect(Product product) {
        listener.onOpen(product, null, false);
    }

    private void downloadProduct(Product product) {
        listener.onDownload(product);
    }

    /**
     * Moves the activated highlight so that this method leaves at most one view marked: the
     * previous view is cleared before the current productView is set.
     */
    private void updateActivatedView() {
        if (activatedView != null) activatedView.setActivated(false);
        if (productView != null) {
            productView.setActivated(true);
            activatedView = productView;
        }
    }

    private void deleteProduct(Product product) {
        listener.onDelete(product);
    }

    private void readProduct(Product product) {
        listener.onRead(product);
    }

    private void openProduct(Product product) {
        listener.onOpen(product, null, true);
    }

    private void installProduct(Product product) {
        listener.onInstall(product, null, false, true);
    }

    private void installWithFlag(Product product, boolean showUninstall) {
        listener.onInstall(product, null, showUninstall, true);
    }

    private void sampleProduct(Product product) {
        listener.onSample(product);
    }

    private void downloadOnUi(Product product) {
        listener.onDownload(product);
    }

    private void readAfterPrompt(Product product) {
        listener.onRead(product);
    }

    /**
     * Removes every pending handler callback, including a scheduled endCooldown. This leaves the
     * flag unchanged, which is why resetCooldown also sets it back to true.
     */
    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    public void resetCooldown() {
        cancelPendingCallbacks();
        cooldownReady = true;
    }

    public void setSuppressed(boolean value) {
        this.suppressed = value;
    }

    public void setProductView(View view) {
        // Views that are not SelectableProduct are ignored, and the previous target is kept.
        if (view instanceof SelectableProduct) {
            this.productView = (SelectableProduct) view;
        }
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Example: on an EPD device the first throttled action returns true and blocks the others for
     * 10000 ms, and elsewhere the window is 3000 ms. Calls made during the window return false
     * without rescheduling.
     */
    private boolean tryStartCooldown() {
        if (cooldownReady) {
            cooldownReady = false;
            handler.postDelayed(this::endCooldown, EpdUtils.isEpd() ? 10000L : 3000L);
            return true;
        }
        return false;
    }

    private void endCooldown() {
        cooldownReady = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The target is chosen only on ACTION_DOWN, so later events in the same gesture act on the
        // pressed view. A view that is not a SelectableProduct clears the target, and later
        // callbacks then return early.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v instanceof SelectableProduct) {
                this.productView = (SelectableProduct) v;
            } else {
                this.productView = null;
            }
        }
        // The detector's return value decides whether the event is consumed.
        return gestureDetector.onTouchEvent(event);
    }
}
