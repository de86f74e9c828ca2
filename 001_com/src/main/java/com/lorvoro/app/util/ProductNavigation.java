package com.lorvoro.app.util;

import androidx.fragment.app.FragmentActivity;

import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.NookDialog;

/**
 * The product actions that ask the user first, and tell their listener what was confirmed.
 */
public final class ProductNavigation {

    /** Hears what the user confirmed. */
    public interface ProductNavigationListener {
        void onRemoveConfirmed(Product product);
    }

    private ProductNavigation() {
    }

    /** Asks before the product's file is removed from the device; the listener removes it. */
    public static void confirmRemoveFromDevice(FragmentActivity activity, Product product,
                                               ProductNavigationListener listener) {
        if (activity == null || activity.isFinishing() || product == null) {
            return;
        }
        new NookDialog.Builder(activity)
                .setTitle(R.string.remove_downloaded_title)
                .setMessage(R.string.remove_downloaded_message)
                .setPositiveButton(R.string.remove_from_device, (dialog, which) -> listener.onRemoveConfirmed(product))
                .setNegativeButton(R.string.cancel_label, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
