/*
 * Translates broadcast intents into actions on one reader activity, branching on the action
 * string. Finish requests close the activity outright, close it only when its open book's path is
 * listed, or close and relaunch it with the same product. Sample and borrowed-book upgrades
 * rewrite the activity's launch intent with the new product and reload the book. The end of an
 * in-store session is handled on a new thread that terminates the session.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.display.DebugFlags;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import reader.state.BookState;

import instore.InStoreSessionManager;

import java.util.ArrayList;

public class ReaderReceiver extends BroadcastReceiver {
    /**
     * The activity every branch acts on. It is set once in the constructor.
     */
    private ReaderActivity activity;

    public ReaderReceiver(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A local rather than a field. The anonymous Runnable below can read it because it is
        // never reassigned.
        String LOG_TAG = "ReaderReceiver";

        if (action.equals("com.bn.intent.action.FINISH_READER")) {
            Log.d(LOG_TAG, "onReceive: Finish reader because receiving action: " + action);
            // May be null when the extra is absent. That case, like an empty list, falls through
            // to an unconditional finish below unless an earlier flag wins.
            ArrayList<String> finishReaderbookPaths
                = intent.getStringArrayListExtra("com.bn.intent.extra.FINISH_READER_BOOK_PATH");

            // The flags are tested in order, so relaunch takes precedence over the sideload-only
            // flag, and both take precedence over the path list.
            if (intent.getBooleanExtra("com.bn.intent.extra.FINISH_READER_RELAUNCH", false)) {
                // Fetched before finish() so the relaunch uses the product this activity held.
                // With no product, the activity is still finished but nothing is relaunched.
                ParcelableProduct product = activity.getParcelableProduct();
                activity.finish();
                if (product != null) {
                    Log.d(LOG_TAG, "onReceive: Relaunch reader with the same product");
                    ReaderUtils.launchReaderWithBundle(context, product, null);
                } else {
                    Log.w(LOG_TAG, "onReceive: Invalid product!");
                }

            } else if (intent.getBooleanExtra("com.lorvoro.extra_sideload_only", false)) {
                activity.finishIfSideloaded();

            } else if (finishReaderbookPaths == null || finishReaderbookPaths.isEmpty()) {
                activity.finish();

            } else {
                // Finishes only when the open book's file path is among the listed paths. For
                // example, with paths [a, b] and an open book at c, the reader stays open. With no
                // open product, nothing happens.
                if (activity.getParcelableProduct() != null
                    && finishReaderbookPaths.contains(activity.getParcelableProduct().getFilePath())) {
                    activity.finish();
                }
            }

        } else if (action.equals("com.bn.intent.action.STATUS_BAR_MODE_CHANGE")
                || action.equals("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT")
                || action.equals("com.bn.intent.action.VOLUME_BUTTON_PAGE_TURN")) {
            Log.d(LOG_TAG, "onReceive: Finish reader because receiving action: " + action);
            activity.finish();

        } else if (action.equals("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE")) {
            // A missing extra defaults to 0, so an intent without it is handled like status 0. Any
            // other status returns at once.
            int sessionStatus = intent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0);

            if (sessionStatus != 0) {
                return;
            }

            // Runs off the thread that called onReceive. Both branches terminate the in-store
            // session, but only the in-store book branch first sends a reader message with the
            // book state's ean and catches exceptions from terminateSession.
            Thread closeReaderThread 
                = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (BookState.getInstance().getBookDna() == DebugFlags.BookType.INSTORE_BOOK) {
                            Log.d(LOG_TAG, " [READER_IN_STORE] [CLOSE_BOOK] ");
                            activity.sendReaderMessage(0, 0, 0,
                                BookState.getInstance().getEan());

                            try {
                                Log.d(LOG_TAG, " [READER_IN_STORE] [SesionTerminate] ");
                                InStoreSessionManager.getInstance().terminateSession();

                            }
                            catch (Exception e) {
                                Log.e(LOG_TAG, "ACTION_BN_INSTORE_SESSION_STATE_CHANGE", e);
                            }

                        } else {
                            Log.d(LOG_TAG, " [READER_IN_STORE] [NOT IN_STORE BOOK] ");
                            InStoreSessionManager.getInstance().terminateSession();
                        }
                    }
                });
            closeReaderThread.start();


        } else if (action.equals("com.bn.nook.reader.intent.action.close.book")) {
            activity.sendReaderMessage(1, 0, 0, null);

        } else if (action.equals("com.bn.nook.reader.action.sample_to_full")) {
            String eanId = intent.getStringExtra("com.bn.intent.extra.book.ean");

            // When no product comes back for the ean extra, the broadcast is ignored.
            ParcelableProduct product = ProductHelper.getParcelableProduct(activity, eanId);
            if (product == null) {
                Log.d(LOG_TAG, "onReceive: INTENT_READER_SAMPLE_TO_FULL, invalid locker product: " + eanId);
                return;
            }

            // Acts only while the open product is a sample. A full book or no book leaves the
            // reader untouched.
            if (activity.getParcelableProduct() == null
                || !activity.getParcelableProduct().isSample()) {
                Log.d(LOG_TAG, "onReceive: INTENT_READER_SAMPLE_TO_FULL, Do nothing because current Product is not a sample...");
                return;
            }

            // The location is read from the reader engine before the reload and stored under
            // goto_location in the launch intent.
            String gotoLoc = ReaderActivity.getReaderEngine().getCurrentLocation();
            Log.d(LOG_TAG, "onReceive: INTENT_READER_SAMPLE_TO_FULL, location = " + gotoLoc);

            activity.getLaunchIntent().putExtra("goto_location",   gotoLoc);
            activity.getLaunchIntent().setData(Uri.parse(product.getFilePath()));
            activity.getLaunchIntent().putExtra("marshalledParcelableProduct", product.toBytes());
            // The launch intent already carries the new file URI and marshalled product when the
            // mini PDP service is stopped and the book reloaded.
            activity.stopMiniPdpService();
            activity.reloadBook();

            // Unlike the borrowed-book branch, a sample upgrade ends with a full EPD refresh.
            EpdUtils.requestFullRefresh();

        } else if (action.equals("com.lorvoro.lib.shop.action.mini_pdp_sticky_changed")) {
            activity.setMiniPdpSticky(intent.getBooleanExtra(
                "com.lorvoro.lib.shop.action.mini_pdp_sticky", false));

        } else if (action.equals("com.bn.nook.reader.action.borrowed_book_purchased")) {
            String eanId = intent.getStringExtra("com.bn.intent.extra.book.ean");

            ParcelableProduct product = ProductHelper.getParcelableProduct(activity, eanId);
            if (product == null) {
                Log.d(LOG_TAG, "onReceive: INTENT_READER_BORROWED_BOOK_PURCHASED, invalid locker product: " + eanId);
                return;
            }

            // Same rewrite as the sample upgrade but with no saved location and no sample check,
            // so any open product is replaced.
            activity.getLaunchIntent().setData(Uri.parse(product.getFilePath()));
            activity.getLaunchIntent().putExtra("marshalledParcelableProduct", product.toBytes());
            activity.stopMiniPdpService();
            activity.reloadBook();

        } else if (action.equals("com.bn.nook.intent.action.sync.delete")) {
            String eanId = intent.getStringExtra("com.bn.nook.intent.extra.sync.delete.ean");
            ParcelableProduct product = activity.getParcelableProduct();

            // Finish the activity if the open book was deleted by a sync
            if (product != null && TextUtils.equals(product.getEan(), eanId)) {
                // TextUtils.equals treats two nulls as equal, so an open product with no ean is
                // also finished when the intent carries no ean.
                activity.finish();
            }
        } else if (action.equals("com.bn.intent.action.FINISH_AND_REMOVE_READER")) {
            // Unlike finish(), this also removes the activity's task.
            activity.finishAndRemoveTask();
        }
    }
}
