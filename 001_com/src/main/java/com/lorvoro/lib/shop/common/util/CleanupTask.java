/*
 * Prunes cached shop data on a background thread: it deletes outdated browse-history entries, asks
 * the download service to remove the product image URLs the helper returns, then deletes
 * unreferenced products. The result is always null, so onPostExecute receives nothing.
 */
package com.lorvoro.lib.shop.common.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.filedownloadservice.FileDownloadManager;
import com.bn.nook.model.ShopProviderHelper;

import java.util.List;

public class CleanupTask extends AsyncTask<Void, Void, Cursor> {
    protected final ContentResolver mContentResolver;

    public CleanupTask(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        
        //Run the cleanup at the lowest thread priority
        Thread.currentThread().  setPriority (Thread.MIN_PRIORITY);
        
        ShopProviderHelper.deleteBrowseHistoryOutdatedItems(mContentResolver);

        List<String> urls = ShopProviderHelper.getAllProductImageUrls(mContentResolver, true);
        // The image URLs are gathered and removed before the product rows are deleted.
        FileDownloadManager.getService(NookApplication.getContext())
            .remove(urls.toArray(new String[urls.size()]));
        ShopProviderHelper.deleteUnreferencedProducts(mContentResolver);
        return null;
    }

}
