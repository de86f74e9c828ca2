/*
 * Tracks a sample book through purchase and download so the reader can switch from the sample to
 * the full copy. onReceive handles three broadcasts on the main thread and hands each to
 * PurchaseFullIntentService as an intent carrying exactly one of three EAN extras. onHandleWork
 * picks its step by which extra is present. The static samplePaths map is the shared state:
 * do-purchase adds a purchased EAN, purchase-complete reads it to copy the last read position, and
 * download-complete removes it and broadcasts sample_to_full. Purchase-complete and download
 * events for an EAN not in the map are ignored, so do-purchase has to come first.
 */
package com.lorvoro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.JobIntentServiceWrapper;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.lib.library.LibraryApplication;

import java.util.HashMap;

import od.LastReadPositionHelper;

/**
 *  Event based actions.
 *
 *  <ul>
 *  <li> do purchase :</li>
 *      <ul>
 *      <li> This event is posted when a user has clicked on purchase button of sample book.
 *      </ul>
 *  <li> purchase complete :</li>
 *      <ul>
 *      <li> This event is posted, when the purchase is complete for a sample book.
 *      </ul>
 *  <li> download complete :</li>
 *      <ul>
 *      <li> This event is posted, when the download is complete for a book.
 *      </ul>
 *  </ul>
 */
public class PurchasedSampleToFull extends BroadcastReceiver
{
    /**
     * Maps a purchased EAN to the value ProductHelper.getSampleEan returned for it. Entries are
     * added only by rememberSample and removed only by notifyReaderToFull.
     */
    private static HashMap samplePaths = new HashMap();

    static HashMap getSamplePaths() 
    {
        return samplePaths;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Do-purchase is always forwarded, since this is the event that fills the map.
        if ("com.bn.nook.intent.action.do.purchase".equals(action))
        {
            String ean = intent.getStringExtra("com.bn.intent.extra.do.purchase.ean");
            Intent service = new Intent(context, PurchaseFullIntentService.class);
            service.putExtra("com.bn.intent.extra.do.purchase.ean", ean);
            PurchaseFullIntentService.enqueueWork(context, service);
        }
        else if ("com.bn.nook.intent.action.purchase.complete".equals(action))
        {
            String ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
            // Only EANs remembered at do-purchase time are forwarded. The error flag defaults to
            // false when absent and is copied through to the service.
            if (samplePaths.containsKey(ean))
            {
                Intent service = new Intent(context, PurchaseFullIntentService.class);
                service.putExtra("com.bn.intent.extra.purchase.ean", ean);
                service.putExtra("com.bn.intent.extra.purchase.error", intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false));
                PurchaseFullIntentService.enqueueWork(context, service);
            }
        }
        else if ("com.bn.nook.download.DOWNLOAD_COMPLETED".equals(action))
        {
            String category = intent.getStringExtra("com.bn.nook.download.category");
            // Downloads in the "instore" category are logged and dropped before the map lookup.
            if ("instore".equals(category))
            {
                Log.d("PurchasedSampleToFull", "InStore product download complete.");
                return;
            }
            String ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
            if (samplePaths.containsKey(ean))
            {
                Intent service = new Intent(context, PurchaseFullIntentService.class);
                service.putExtra("com.bn.nook.download.downloaded_ean", ean);
                PurchaseFullIntentService.enqueueWork(context, service);
            }
        }
    }

    public static class PurchaseFullIntentService extends JobIntentServiceWrapper
    {
        /**
         * Records nothing when the lookup gives an empty or null sample EAN, so the receiver later
         * drops every event for that purchase.
         */
        private void rememberSample(String ean)
        {
            String sampleEan = ProductHelper.getSampleEan(LibraryApplication.getDao(), ean);
            if (!TextUtils.isEmpty(sampleEan))
            {
                PurchasedSampleToFull.getSamplePaths().put(ean, sampleEan);
            }
        }

        private void notifyReaderToFull(String ean)
        {
            HashMap samplePaths = PurchasedSampleToFull.getSamplePaths();
            // Uses remove rather than get, so the sample_to_full broadcast goes out at most once
            // per remembered purchase. This is the last step for an entry.
            String samplePath = (String)samplePaths.remove(ean);
            Log.d("PurchasedSampleToFull", "notifyReaderToFull " + ean + " sample " + samplePath);
            if (!TextUtils.isEmpty(samplePath))
            {
                Intent i = new Intent("com.bn.nook.reader.action.sample_to_full");
                i.putExtra("com.bn.intent.extra.book.ean", ean);
                ActivityHelper.sendBroadcast(this, i);
            }
        }

        private void updateLastReadPosition(String ean, boolean error)
        {
            HashMap samplePaths = PurchasedSampleToFull.getSamplePaths();
            // Uses get rather than remove, so the entry survives for the later download-complete
            // event that notifies the reader. Nothing is copied if the purchase reported an error.
            String samplePath = (String)samplePaths.get(ean);
            Log.d("PurchasedSampleToFull", "updateLRPToFull " + ean + " sample " + samplePath);
            if (!error && !TextUtils.isEmpty(ean) && !TextUtils.isEmpty(samplePath))
            {
                LastReadPositionHelper.copySampleToFull(this, samplePath, ean);
            }
        }

        static void enqueueWork(Context context, Intent work)
        {
            CrashTracker.leaveBreadcrumb("PurchasedSampleToFull enqueueWork");
            // All work goes through the application context under one fixed job id, 20000, because
            // JobIntentService expects a single id per service class.
            JobIntentService.enqueueWork(context.getApplicationContext(), PurchaseFullIntentService.class,
                20000, work);
        }

        @Override
        protected void onHandleWork(Intent intent)
        {
            CrashTracker.leaveBreadcrumb("PurchasedSampleToFull onHandleWork");
            Log.d("PurchasedSampleToFull", "PurchaseFullIntentService.onHandleWork: " + intent);
            // The extras are tested in this order, but each intent built by onReceive carries only
            // one of them.
            if (intent.hasExtra("com.bn.intent.extra.do.purchase.ean"))
            {
                rememberSample(intent.getStringExtra("com.bn.intent.extra.do.purchase.ean"));
            }
            else if (intent.hasExtra("com.bn.intent.extra.purchase.ean"))
            {
                String ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
                boolean error = intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false);
                updateLastReadPosition(ean, error);
            }
            else if (intent.hasExtra("com.bn.nook.download.downloaded_ean"))
            {
                String ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
                notifyReaderToFull(ean);
            }
        }
    }
}
