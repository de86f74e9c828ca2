package sideload;

import android.content.Context;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

import java.util.HashMap;
import java.util.Map;

import app.provider.DownloadState;
import app.provider.UpdateTracker;

/**
 * The download state of products by EAN, as the product tiles and the shop's product screens read
 * it: the purchase, download and install manager's states under their DownloadState names, and
 * its progress and state changes handed to UpdateTracker listeners for the EANs they track.
 */
public final class DownloadManager {
    private static final DownloadManager sInstance = new DownloadManager();

    private final PurchaseDownloadInstallManager pdiManager = PurchaseDownloadInstallManager.getInstance();
    private final Map<UpdateTracker, PurchaseDownloadInstallCallback> callbacks = new HashMap<>();
    private Context context;

    public static DownloadManager getInstance() {
        return sInstance;
    }

    /** Remembers the application, whose broadcasts carry the manager's state changes. */
    public void connect(Context context, UpdateTracker listener) {
        this.context = context.getApplicationContext();
    }

    /** Starts handing the state changes of the listener's EANs (all of them once it marks all) to it. */
    public void addListener(final UpdateTracker listener) {
        if (context == null || callbacks.containsKey(listener)) {
            return;
        }
        PurchaseDownloadInstallCallback callback = new PurchaseDownloadInstallCallback() {
            @Override
            public void onStateChanged(String ean, PdiState state) {
                if (listener.isChanged(ean)) {
                    listener.onStateChanged(ean, toDownloadState(state));
                }
            }

            @Override
            public void onDownloadProgress(String ean, int percent) {
                if (listener.isChanged(ean)) {
                    listener.onProgress(ean, percent);
                }
            }
        };
        callback.setInterestedInAllEans();
        callbacks.put(listener, callback);
        pdiManager.registerCallback(context, callback);
    }

    public void removeListener(UpdateTracker listener) {
        PurchaseDownloadInstallCallback callback = callbacks.remove(listener);
        if (callback != null) {
            pdiManager.unregisterCallback(callback);
        }
    }

    public DownloadState getState(String ean) {
        return toDownloadState(pdiManager.getState(ean));
    }

    public int getProgress(String ean) {
        return pdiManager.getDownloadingProgress(ean);
    }

    /** An audiobook plays while it downloads once its first part is on the device. */
    public boolean isPlayable(String ean) {
        return getState(ean) == DownloadState.DOWNLOADING && getProgress(ean) > 0;
    }

    private static DownloadState toDownloadState(PdiState state) {
        return state == null ? DownloadState.STATE_UNKNOWN : DownloadState.valueOf(state.name());
    }

    public void register(Context context, UpdateTracker listener) {
        connect(context, listener);
    }

    public boolean canPlay(String ean) {
        return isPlayable(ean);
    }

    /** Whether the product of the EAN, as the device knows it, is an audiobook. */
    public boolean isAudioProduct(String ean) {
        Product product = ProductHelper.getProduct(NookApplication.getContext(), ean);
        return product != null && product.isAudiobook();
    }
}
