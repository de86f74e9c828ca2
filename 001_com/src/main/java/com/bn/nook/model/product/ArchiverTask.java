/*
 * Runs off the main thread to set a product's archived flag through Products.updateArchived, then
 * does the follow-up work for that direction. Archiving uninstalls an app, or deletes the local
 * file and broadcasts a sync delete. Unarchiving requests a download unless the product is a
 * preorder. Each successful path reports a library-modified analytics event and syncs the library
 * category. The Integer result is 1 for archived, 2 for unarchived, and -1 or -2 when the update
 * fails in that direction.
 */
package com.bn.nook.model.product;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;

/**
 * Task to handle archiving and unarchiving a Product. Asynchronous since there
 * is a lot of I/O involved.
 */
public class ArchiverTask extends AsyncTask< Void, Void, Integer > {
  
  private final Context mContext;
  
  private final String mArchiveEan;
  private final boolean mArchived;
  
  /**
   * NOTE: We cache the Product data so that the caller can release the
   * product immediately after instantiating a new ArchiverTask.
   */
  private final Product mCachedProduct;
  private final String mDownloadPath;
  
  private static final String TAG = ArchiverTask.class.getSimpleName();
  
  public ArchiverTask( Context context, Product product, boolean archived, String downloadPath) {
    mContext = context;
    mArchived = archived;
    // Samples are keyed by their sample EAN, so that same key is used for the database update, the
    // delete broadcast, the analytics report and the download request.
    mArchiveEan = product.isSample() ? product.getSampleEan() : product.getEan();
    mCachedProduct = ParcelableProduct.copyOf( product );
    mDownloadPath= downloadPath;
  }
  
  /**
   * Updates the archived state of the product. When archiving, removes the
   * app or the product's file; when unarchiving, triggers a download. Also
   * triggers a cloud sync for the library category.
   */
  @Override
  protected final Integer doInBackground( Void ... params ) {
    
      // Every later step depends on this result; when it is false the task returns a negative code
      // and touches nothing else.
      final boolean result = Products.updateArchived( mContext, mArchiveEan, mArchived );
      
      Log.d( TAG,
          "updateArchived task ean = " + mArchiveEan + ", archived= " + mArchived + ", result=" + result );
    
    
    if ( mArchived ) {
      // Archived
      if ( result ) {
        // Apps are removed through an uninstall intent rather than by deleting a file.
        if ( mCachedProduct.isApp() ) {
            final String packageName = mCachedProduct.getAppPackageName();
          Log.d( TAG, "Triggering uninstall for " + packageName );
          AppsUtils.sendUninstallIntent( mContext, packageName, true );
        } else {
          final String filePath = mCachedProduct.getLocalFilePath();
          Log.d( TAG, "Deleting file " + filePath );
          boolean success = IOUtils.deleteFile( filePath );
          Log.d( TAG, "Deleting file " + filePath + ", success=" + success );
          
          // The delete broadcast is sent even when deleteFile returned false, with the same EAN
          // and path.
          final Intent deleteIntent = new Intent( "com.bn.nook.intent.action.sync.delete" );
          deleteIntent.putExtra( "com.bn.nook.intent.extra.sync.delete.ean", mArchiveEan );
          deleteIntent.putExtra( "com.bn.nook.intent.extra.sync.delete.path", filePath );
          AndroidUtils.sendBroadcastForO(mContext,deleteIntent);

        }
        
        // The shared analytics field is set just before the report call that reads it; archive
        // passes counts 0 and 1, unarchive passes 1 and 0.
        LocalyticsUtils.getInstance().libraryModifiedData.isSample = mCachedProduct.isSample()?"Yes":"No";
        LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARCHIVE, mArchiveEan, "NA", "NA", 0, 1, "NA");
        CloudUtils.syncLibraryCategory( mContext );
        return 1;
      } else {
        return -1;
      }
    } else {
        
      // Unarchived
      if ( result ) {
        Log.d( TAG, "Successfully unarchived " + mArchiveEan );
        
        CloudUtils.syncLibraryCategory( mContext );

        // Preorders get no download request, but they are still unarchived, synced and reported.
        if ( !mCachedProduct.isPreorder() ) {
            try
            {
                Log.e("ArchiverTask","Triggering download for EAN = "+mArchiveEan);
                // Without a download path the overload that takes no path is used.
                if(mDownloadPath == null)
                    SystemUtils.checkConnectivityAndRequestDownload( mContext, mArchiveEan,mCachedProduct );
                else
                    SystemUtils.checkConnectivityAndRequestDownload(mContext, mArchiveEan, mCachedProduct, mDownloadPath);
            }
            catch(Exception ex) {
                // Any exception from the download request is logged and swallowed, so the task
                // still reports 2.
                Log.e("ArchiverTask", "Error in triggering download.", ex);
            }
        }
        LocalyticsUtils.getInstance().libraryModifiedData.isSample = mCachedProduct.isSample()?"Yes":"No";
        LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.UNARCHIVE, mArchiveEan, "NA", "NA", 1, 0, "NA");
        return 2;
      } else {
        return -2;
      }
    }
    
  }
  
}
