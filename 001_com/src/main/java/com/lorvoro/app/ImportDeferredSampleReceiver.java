/*
 * Imports deferred samples and the deferred wish list for the current profile when sync broadcasts
 * arrive. Init-sync and clean broadcasts buy each deferred sample EAN that has no valid locker
 * product, then save the remaining set and clear the import flag once it is empty. The
 * initial-sync-completed broadcast imports the deferred wish list and turns the receiver flag off.
 * Nothing runs while the current profile id is 0.
 */
package com.lorvoro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ConfigFlags;

import java.util.HashSet;
import java.util.Set;

import app.model.ProfileHelper;

public class ImportDeferredSampleReceiver extends BroadcastReceiver {

    private final static String TAG = "ImportDeferredSampleReceiver";

    private void importDeferredSamples(final Context context) {
        if (!ConfigFlags.isImportDeferredSamples(context)) {
            return;
        }
        // Wrapped in an array because purchaseSamples takes profile ids as a long array; id 0
        // means no profile, so nothing is imported.
        long[] profileIds = {ProfileHelper.getCurrentProfile(context.getContentResolver()).getId()};
        if (profileIds[0] == 0L) {
            return;
        }
        Set<String> deferredEANs = ConfigFlags.getDeferredSampleEans(context);
        // Every iterated EAN is removed from this copy, so once the loop ends the saved set is
        // empty and the import flag is turned off.
        Set<String> errorEANs = new HashSet<String>(deferredEANs);
        Log.d(TAG, "importDeferredSamples list " + deferredEANs);
        for (String productEAN : deferredEANs) {
            Product parcelProduct = Products.newLockerProductFromEanBlocking(context, productEAN);
            // A sample is bought only when the EAN has no valid locker product.
            if (parcelProduct == null || !parcelProduct.isValid()) {
                purchaseSample(context, productEAN, profileIds);
            }
            // Closed after the check whether or not it was valid.
            if (parcelProduct != null) {
                parcelProduct.close();
            }
            // removed whether or not the purchase succeeded
            errorEANs.remove(productEAN);
        }
        ConfigFlags.setDeferredSampleEans(context, errorEANs);
        if (errorEANs.size() == 0) {
            ConfigFlags.setImportDeferredSamples(context, false);
        }
    }

    private void importDeferredWishlists(Context context) {
        Log.d(TAG, "importDeferredWishlists");

        Profile.importDeferredWishList(context);
    }

    private void purchaseSample(Context context, String productEAN, long[] profileIds) {
        Log.d(TAG, "purchaseSample " + productEAN);
        CloudHandler.purchaseSamples(context, productEAN, profileIds);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ProfileHelper.getCurrentProfile(context.getContentResolver()).getId() == 0L) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        if ("com.bn.nook.intent.action.init.sync".equals(action)
                || "com.lorvoro.action.CLEAN_DEFERRED_SAMPLES".equals(action)) {
            importDeferredSamples(context);
        } else if ("com.bn.nook.intent.action.initial_sync_completed".equals(action)) {
            importDeferredWishlists(context);
            // The receiver flag is turned off only after the wish list import has run.
            ConfigFlags.setImportDeferredSampleReceiverEnabled(context, false);
        }
    }
}
