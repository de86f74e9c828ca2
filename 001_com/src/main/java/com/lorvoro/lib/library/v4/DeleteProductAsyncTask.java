/*
 * Deletes a product in the background and announces the deletion through broadcasts, analytics and
 * a toast. Sideloaded items are deleted with their file, along with every docs entry that has the
 * same EAN. Locker items are deleted by EAN. After the deletion the task updates shortcuts,
 * broadcasts the deleted EAN and records analytics. On success it removes the product from shelves
 * and sends broadcasts so the media scanner picks up the change. onPostExecute tells the listener
 * first and then shows a success or failure toast.
 */
package com.lorvoro.lib.library.v4;

import android.content.Context;
import android.content.Intent;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.ShortcutActivity;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.io.File;

public class DeleteProductAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = DeleteProductAsyncTask.class.getSimpleName();

    private LibraryDao libraryDao;
    private Product product;
    private OnProductActionCompleteListener onProductActionCompleteListener;

    public DeleteProductAsyncTask(LibraryDao libraryDao, Product product, OnProductActionCompleteListener listener) {
        this.libraryDao = libraryDao;
        this.product = product;
        this.onProductActionCompleteListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean deleteResult;
        String rejectedItemPath = null;
        final Context context = NookApplication.getContext();
        if (product.isSideloaded()) {
            Log.d(TAG, "Obtained product for the sideloaded item. Now deleting...");
            // The raw path is kept for the scanner broadcasts later. It is set only on this
            // branch, so other products send a null FILE_PATH.
            rejectedItemPath = product.getLocalFilePathRaw();
            deleteResult = Products.deleteSideloadItem(context, product);
            // Also delete every docs entry that shares this EAN
            CursorWrapper cursor = null;
            try {
                cursor = libraryDao.query(LibraryDao.DaoMediaType.DOCS,
                        null,
                        new LibraryDao.ExtraFilter[] {
                                LibraryDao.buildSelectionExtra("ean", new String[] { product.getEan() }),
                                LibraryDao.DaoExtraFilter.NO_GROUP_BY });
                // Because of the OR, the overall result is true if the first deletion or any
                // matching docs entry deletion succeeded. cursorPos moves forward together with
                // moveToNext, so each row is read at its own position.
                if (cursor != null && cursor.moveToFirst()) {
                    int cursorPos = 0;
                    do {
                        ParcelableProduct deleteProduct = Products.newParcelableLockerProductFromCursorAtPosition(cursor, cursorPos);
                        Log.d(TAG, "Item details: " + deleteProduct);
                        deleteResult |= Products.deleteSideloadItem(context, deleteProduct);
                        cursorPos++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Locker items are deleted by EAN only, with no file path recorded.
            deleteResult = Products.deleteLockerItem(context, product.getEan());
        }

        // The shortcut, the DELETE_PRODUCT broadcast and the analytics run whether or not the
        // deletion succeeded. Only removing the product from shelves depends on deleteResult.
        if (product != null) {
            ShortcutActivity.createShortcut(context, product);
            Intent broadcastIntent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
            broadcastIntent.putExtra("com.lorvoro.lib.library.action.delete.product.ean", product.getEan());
            AndroidUtils.sendBroadcastForO(context, broadcastIntent);
            LocalyticsUtils.getInstance().libraryModifiedData.isSample = product.isSample() ? "Yes" : "No";
            LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.DISOWN, product.getEan(), "NA", "NA", 0, 1, "NA");
            Log.d(TAG, "Deleting product " + product + ", file gone=" + deleteResult);
            if (deleteResult) {
                libraryDao.deleteProductFromShelves(product.getEan());
            }
        }
        // The deferred-sample check comes first, so a sideloaded deferred sample gets
        // SAMPLE_DELETED and not the media scanner broadcast. A product that is neither sends no
        // scan broadcast.
        if (deleteResult) {
            Intent scanIntent = null;
            if (product.isDeferredSample()) {
                scanIntent = new Intent("com.bn.nook.intent.SAMPLE_DELETED");
                scanIntent.putExtra("com.bn.nook.intent.FILE_PATH", rejectedItemPath);
                scanIntent.putExtra("com.bn.nook.intent.SAMPLE_COVER_PATH", product.getThumbImageUri());
                Log.d(TAG, "Send broadcast " + scanIntent.getAction() + ", path = " + rejectedItemPath);
            } else if (product.isSideloaded()) {
                // The sideload rescan is sent before the media scanner is asked to scan the
                // deleted file's path.
                AndroidUtils.sendBroadcastForO(context, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
                Uri fileUri = Uri.fromFile(new File(rejectedItemPath));
                scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                Log.d(TAG, "Send broadcast " + scanIntent.getAction() + ", uri = " + fileUri);
            }
            if (scanIntent != null) {
                AndroidUtils.sendBroadcastForO(context, scanIntent);
            }
        }
        Log.d(TAG, "Delete result = " + deleteResult + ", " + product);
        return deleteResult;
    }

    /**
     * The listener runs before the toast. The toast text comes from string resources chosen by the
     * result.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (onProductActionCompleteListener != null) {
            onProductActionCompleteListener.onActionComplete(aBoolean);
        }

        Toast.makeText(NookApplication.getContext(), aBoolean ? R.string.delete_from_account_success : R.string.delete_from_account_failure, Toast.LENGTH_LONG).show();
    }

}
