/*
 * Static helpers that look up products from the library provider and from cursors, remove or
 * archive them on the device, and start, pause, resume or cancel their downloads, mostly by
 * updating content provider rows and broadcasting intents. Deletion runs from deleteProductFully
 * through removeFromDevice, which clears the stored file path, flags the entitlement to skip
 * auto-download and deletes related local files, then ends in triggerDownloadDefault. Download
 * requests pass through the trigger methods, which check Wi-Fi, cellular support and a 20 MiB size
 * threshold, may show a confirmation dialog, and end in startDownloadProduct or downloadAudiobook.
 * Shared static state is two caches of ParcelableProduct copies keyed by cursor and row, the
 * downloadStarted flag that the trigger methods reset and the start methods set, and the single
 * download restriction dialog currently on screen.
 */
package com.bn.nook.model.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.WindowManager;

import sideload.DownloadManager;

import app.product.ProductCache;

import android.widget.Toast;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.BookStatusUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ForegroundSessionHelper;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LruCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ContentUtil;
import com.lorvoro.bnaudiobooksdk.AudiobookSdk;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.view.NookDialog;

import config.AppConfig;

import app.provider.DownloadState;

import media.DownloadQueue;

import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;


import app.model.ProfileHelper;

import provider.BookProvider;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import com.lorvoro.app.lib.R;

import com.bn.nook.core.Constants;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.util.ThumbnailUtils;
import app.model.EntitlementChecker;

/**
 * A class of helper methods for products: downloads, removal, uninstall, playback and lookups.
 */
public abstract class ProductHelper {

    /**has the download started? */
    private static boolean downloadStarted = false;

    /**
     * Holds LockerProduct-based copies keyed by CursorKey (cursor plus row index);
     * getCachedProduct reads and fills it, and clearProductCache drops only the entries whose
     * cursor has been closed.
     */
    private static LruCache productCache =  new LruCache<>(512);

    /**
     * Separate cache for PurchasableProduct-based copies filled by getCachedProductFromCursor;
     * clearProductCursorCache empties it completely, unlike productCache.
     */
    private static LruCache productCursorCache =  new LruCache<>(512);

    /**
     * The download restriction dialog now showing, or null; showDownloadLimitDialog creates one
     * only while this is null and its dismiss listener sets it back to null, so at most one is
     * shown at a time.
     */
    private static NookDialog restrictionDialog = null;

    /**
     * True only for an audiobook that reports it is downloading; any other product type returns
     * false even when a download is running.
     */
    private static boolean isDownloading(Product product) {
        return product.isAudiobook() && product.isDownloading();
    }

    /**
     * Always asks for the remote library sync, since markAsRemovedInRemote is passed as true.
     */
    public static void deleteProduct(Context context, String ean, Product productIn) {
        deleteProductFully(context, ean, productIn, true);
    }

    /**
     * Check the pwd protect setting was turn on
     *
     * @return true if the key was set true
     */
    private static boolean isPasswordProtected(Context context) {
        // The flag lives in the shop package's shared preferences, read through a package context;
        // MODE_MULTI_PROCESS is used because those preferences are written by another process.
        try {
            Context shopContext = context.createPackageContext(Constants.PACKAGE_SHOP, 0);
            SharedPreferences shopPrefs = shopContext.getSharedPreferences("ShopPreferences", Context.MODE_MULTI_PROCESS);
            return shopPrefs.getBoolean("password_protect", false);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Products", e);
            // When the shop package is not installed the product is treated as protected, so
            // markProductForRemoval shows the protected dialog instead of deleting.
            return true;
        }
    }

    /**
     * Deletion sequence: resolve the product, optionally sync the library, clear its local copy,
     * tell the library the ean was deleted, then run triggerDownloadDefault for the same ean.
     */
    public static void deleteProductFully(Context context, String ean, Product productIn, boolean markAsRemovedInRemote) {
        Intent deleteIntent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT")
                .putExtra("com.lorvoro.lib.library.action.delete.product.ean", ean);
        Product product = null;

        // A null productIn is looked up by ean; getParcelableProduct returns null for a missing,
        // empty or invalid ean, in which case nothing is removed or broadcast.
        if (productIn == null) {
            product = ProductHelper.getParcelableProduct(context, ean);
        } else {
            product = productIn;
        }

        // The sync is requested before the product check, so it runs even when no product is found
        // for the ean.
        if (markAsRemovedInRemote) {
            CloudHandler.syncLibrary(context);
        }
        if (product != null) {
            removeFromDevice(context, product);
            ActivityHelper.sendBroadcast(context, deleteIntent);
            // The download trigger runs right after removal, with no activity to finish and no
            // path.
            triggerDownloadDefault(context, ean, product);
        }
    }

    // check if the EAN is valid
    // shall be digits only
    public static boolean isValidEan(String ean) {
        // A null ean or one holding any non-digit character fails and is logged; for example
        // "9781234" passes and "978-1234" fails.
        boolean ret = ean != null && TextUtils.isDigitsOnly(ean);

        if (!ret) {
            Log.i("Products", "Invalid Ean =" + ean);
        }
        return ret;
    }

    /**
     * Update the locker status of the given product
     * @param context
     * @param ean
     * @param onLocker , true if the book is on locker
     * @return
     *   false if the update failed
     */
    public static boolean updateLockerStatus(Context context, String ean, boolean onLocker) {
        // Stays false unless the provider reports at least one updated row.
        boolean ret = false;

        Uri bookUri = BookProvider.CONTENT_URI;
        String[] sel = {
            ean
        };
        ContentValues values = new ContentValues();
        // Archiving (onLocker true) also clears the file path and resets download progress so the
        // archived row no longer points at a local copy; restoring only changes locker_status.
        values.put("locker_status", onLocker ? Product.LOCKER_STATUS_ARCHIVED : Product.LOCKER_STATUS_ACTIVE);
        if (onLocker) {
            values.put("_data", (String) null);
            values.put("downloadProgress", 0);
            values.put("isPartDownloaded", false);
        }
        
        int result = context.getContentResolver().update(bookUri, values, "ean=?", sel);
        // The cached product is evicted whether or not any row changed, so the next read goes back
        // to the provider.
        ProductCache.INSTANCE.evictProduct(ean);
        if (result > 0) {
            ret = true;
        }
        
        return ret;
    }

    /**
     * Inserts record to ibs_cellular_record table, need to call it after downloading done.
     * @param context Context
     * @param ean of the downloaded product
     */
    private static void insertAllowCellularRecord(Context context, String ean) {
        // The row written here is what downloadWithCellularCheck counts before asking again, so
        // one confirmation lets later cellular downloads of the same ean proceed without the
        // dialog.
        ContentValues values = new ContentValues();

        values.put("ean", ean);
        values.put("allow_using_cell_net", true);

        context.getContentResolver().insert(Downloads.Impl.USER_TRIGGER_INFO_URI, values);
    }

    /**
     * Positive-button handler of the Wi-Fi-only dialog: records permission for this ean, sends the
     * start control and only then notifies the listener.
     */
    private static void onWifiOnlyDownloadConfirmed(Context context, String ean, CellularDownloadListener listener, DialogInterface dialog, int id) {
        insertAllowCellularRecord(context, ean);
        startDownload(context, ean);
        listener.onDownloadSelected();
    }

    /**
     * Negative-button handler; the listener is not called, so the caller learns nothing when the
     * user declines.
     */
    private static void onWifiOnlyDownloadCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    
    /**
     * Positive-button handler of the cellular dialog; any exception from starting the download is
     * logged at debug level and swallowed so it does not escape the click callback.
     */
    private static void downloadFromDialog(Context context, Product book, String path, DialogInterface dialog, int id) {
        try {
                startDownloadProduct(context, book, path);
        }  catch (Exception ex) {
            Log.d("Products", "download()", ex);
        }
    }

    /**
     * Positive-button handler of the Wi-Fi-only dialog from showWifiOnlyDialog; the allow-cellular
     * record is written only for products that are not audiobooks.
     */
    private static void downloadAfterCellularConfirm(Product book, Context context, String ean, String path, DialogInterface dialog, int id) {
        if(!book.isAudiobook())
            insertAllowCellularRecord(context, ean);
        try {
            // Audiobooks go to startDownloadProduct, which enforces the concurrent download limit;
            // other products go to downloadAudiobook, which sends a cloud download intent.
            if(book.isAudiobook()){
                startDownloadProduct(context, book, path);
            }
            else{
                downloadAudiobook(context, ean, book, path);
            }
        }  catch (Exception ex) {
            Log.d("Products", "download()", ex);
        }

    }

    /**
     * Plays with no launch bundle and no bookmark offset.
     */
    public static void playAudiobook(Context context, ParcelableProduct book) {
        launchAudiobookPlayer(context, book, null, null);
    }
   
    public static void playAudiobookWithBundle(Context context, ParcelableProduct book, Bundle bundle) {
        launchAudiobookPlayer(context, book, bundle, null);
    }

    /**
     * Given a product start the audio players activity to start playing its audio.
     *
     * @param context the Android context
     * @param book    the book we want to start playing.
     */
    public static void launchAudiobookPlayer(Context context, ParcelableProduct book, Bundle bundle, String endabsoffset) {
        // The product travels as a parcelable extra on a broadcast that the audiobook player
        // component receives.
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.play.audiobook");
        intent.putExtra("product_details_product", book);
        // Only the launch_from_widget flag is copied from the bundle, defaulting to false; other
        // bundle entries are dropped.
        if (bundle != null) {
            boolean isStart = bundle.getBoolean("launch_from_widget", false);
            intent.putExtra("launch_from_widget", isStart);
        }

        // The bookmark offset extra is added only when given, so receivers can tell a missing
        // offset from an empty one.
        if (endabsoffset != null) {
            intent.putExtra("extra_bookmark_abs_offset", endabsoffset);
        }
        
        ActivityHelper.sendBroadcast(context, intent);
    }

    /**
     * Returns one shared copy per cursor row: the first call for a (cursor, index) pair builds a
     * ParcelableProduct from the row and later calls with the same pair return that object. The
     * cursor must be a SmartProductCursor or the cast throws ClassCastException.
     */
    public static ParcelableProduct getCachedProduct(final Cursor cursor, int curosrIdx) {
        CursorKey key = new CursorKey(cursor, curosrIdx);
        ParcelableProduct prod = null;
        
        // Lookup and insertion happen under the same lock, so concurrent callers for the same key
        // get the same copy.
        synchronized (productCache) {
            prod = (ParcelableProduct)productCache.get(key);
            if (prod == null) {
                prod = ParcelableProduct.copyOf(new LockerProduct((SmartProductCursor) cursor, curosrIdx));
                productCache.put(key, prod);
            }
        }
        
        return prod;
    }


    /**
     * Same pattern as getCachedProduct but builds from PurchasableProduct and uses
     * productCursorCache; the lookup is made without the lock and only the insertion is
     * synchronized.
     */
    public static Product getCachedProductFromCursor(final Cursor cursor, int curosrIdx) {
        CursorKey key = new CursorKey(cursor, curosrIdx);
        ParcelableProduct prod = null;
        prod = (ParcelableProduct)productCursorCache.get(key);

        if (prod == null) {
            prod = ParcelableProduct.copyOf(new PurchasableProduct((SmartProductCursor) cursor, curosrIdx));

            synchronized (productCursorCache) {
                productCursorCache.put(key, prod);
            }
        }

        return prod;
    }

    /**
     * Wraps the cursor's current row without copying it; the cursor must be a SmartProductCursor.
     */
    public static Product getProductFromCursor(final Cursor cursor) {
        return new LockerProduct((SmartProductCursor) cursor);
    }

    /**
     * Reads the row at cursorIdx instead of the current position; no copy is made, so the result
     * depends on the cursor staying open.
     */
    public static Product getProductFromCursorAt(final Cursor cursor, int cursorIdx) {
        return new LockerProduct((SmartProductCursor) cursor, cursorIdx);
    }

    public static Product getProduct(Context context, String ean) {
        return getProductWithObserver(context, ean, null);
    }
    
    /**
     * Returns null for a null context or a null or empty ean; otherwise builds a LockerProduct
     * even when the ean has no row, so callers check isValid.
     */
    public static Product getProductWithObserver(Context context, String ean, ContentObserver observer) {        
        Product prod = null;
        
        if ((context != null) && (!TextUtils.isEmpty(ean))) {
            prod = new LockerProduct(context, ean, observer);
        }
        
        return prod;
    }
    
    /**
     * Builds a detached copy and closes the underlying product; returns null when the ean is empty
     * or the product is not valid.
     */
    public static ParcelableProduct getParcelableProduct(Context context, String ean) {
        Product prod = ProductHelper.getProduct(context, ean);
        ParcelableProduct pprod = null;
        
        if (prod != null) {
            // An invalid product is still closed below but yields no copy.
            if (prod.isValid()) {
                pprod = ParcelableProduct.copyOf(prod);
            }
            
            prod.close();
        }
        
        return pprod;
    }

    /**
     * Copies the row at cursorIdx immediately, so the result stays usable after the cursor is
     * closed.
     */
    public static ParcelableProduct getParcelableProductFromCursor(final Cursor cursor, int cursorIdx) {
        return ParcelableProduct.copyOf(new LockerProduct((SmartProductCursor) cursor, cursorIdx));
    }

    /**
     * Files under the downloads folder are matched to a library product through the ean at the
     * start of their name; any other path is treated as a sideloaded file and described from its
     * own metadata.
     */
    public static Product getProductFromPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Product prod = null;

        if(path.contains("file://")){
            path = Uri.parse(path).getPath();
        }

        // The name is split at every underscore or hyphen, so "9781234567890_title.epub" gives the
        // ean "9781234567890".
        if(path.contains("B&N Downloads")){
            // The file name starts with the ean
            String[] ss = (new File(path)).getName().split("_|-");
            // When the name starts with a separator, ss[0] is empty and the lookup ends in null,
            // through isValidEan or through getProduct's empty-ean check.
            if(ss.length <= 0) return null;
            String ean = ss[0];
            if(!isValidEan(ean)){
                return null;
            }
            prod = getParcelableProduct(context, ean);
        } else {
            // Returns null when the path cannot be turned into a sideloaded item, and the method
            // then returns null.
            SideLoadedItem item =  SideLoadingUtils.createSideLoadedItem(context, path, "");

            if (item != null) {
                // The launcher type comes from the content type detected for the path, not from
                // the stored item.
                String launcherType = ReaderUtils.getLauncherTypeName(ContentUtil.getType(path));

                // The built product is marked sideloaded, non-sample, unread and accessed now;
                // file size is read from the file on disk and narrowed to int.
                prod = new ParcelableProduct.ProductBuilder()
                        .setEan(item.getEan())
                        .setLocalFilePathRaw(item.getFilePath())
                        .setLauncherType(launcherType)
                        .setCoverImageUri(item.getLocalCoverImagePath())
                        .setThumbImageUri(null)
                        .setProductType(0)

                        .setFormatCode("RU")
                        .setAuthor(item.getAuthor())
                        .setPublisher(item.getPublisher())

                        .setSample(false)
                        .setTitle(item.getTitle())
                        .setFileSize((int) (new File(item.getFilePath()).length()))
                        .setPublicationDate(0L)
                        .setSideloaded(true)

                        .setLockerStatus(0)
                        .setDateLastAccessed(System.currentTimeMillis())
                        .setMarkAsRead(false)
                        .build();
            }
        }

        return prod;
    }

    /**
     * Like getParcelableProduct, but reads through LibraryDao via getProductFromLibrary instead of
     * a LockerProduct.
     */
    public static ParcelableProduct getParcelableProductByEan(Context context, String ean) {
        Product prod = ProductHelper.getProductFromLibrary(context, ean);
        ParcelableProduct pprod = null;
        
        if (prod != null) {
            if (prod.isValid()) {
                pprod = ParcelableProduct.copyOf(prod);
            }
            
            prod.close();
        }
        
        return pprod;
    }
    
    /**
     * Unlike getProduct, this builds a PurchasableProduct, used by getProductUrl when the locker
     * product is missing or invalid.
     */
    public static Product getProductAnyState(Context context, String ean) {
        return getProductWithCallback(context, ean, null, null);
    }

    /**
     * Returns null for a null context or empty ean; the callback and observer are handed to the
     * PurchasableProduct.
     */
    public static Product getProductWithCallback(Context context, String ean, CloudRequestService callback, ContentObserver observer) {
        Product prod = null;
        
        if ((context != null) && (!TextUtils.isEmpty(ean))) {
            prod = new PurchasableProduct(context, ean, callback, observer);
        }
        
        return prod;
    }


    /**
     * Only the content id is used: it disables that entry in the download queue, while ean and
     * message are ignored.
     */
    public static void notifyDownloadState(String ean, String contentId, String message) {
        DownloadQueue.setEnabled(contentId, false);
    }

    /**
     * Play Audiobook when audiobook is already downloaded.
     *
     * @param context
     * @param book
     */
    public static void playAudiobookOnly(Context context, ParcelableProduct book) {
        // The extra_play_only flag separates this from launchAudiobookPlayer; no widget flag or
        // bookmark offset is sent.
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.play.audiobook");
        intent.putExtra("product_details_product", book);
        intent.putExtra("extra_play_only", true);
        ActivityHelper.sendBroadcast(context, intent);
    }

    /**
     * Drops only entries whose cursor is closed or null; entries for open cursors are kept.
     */
    public static void clearProductCache() {
        Set<CursorKey> keys = null;
        ArrayList<CursorKey> removeIt = new ArrayList();

        // Keys are gathered in a first loop and removed in a second, so the key set is not changed
        // while it is being iterated; both loops run under the cache lock.
        synchronized (productCache) {
            keys = productCache.keySet();
            for (CursorKey k : keys) {
                if (k.isCursorClosed()) {
                    removeIt.add(k);
                }
            }

            for (CursorKey k : removeIt) {
                productCache.remove((Object)k);
            }
        }

        removeIt.clear();
    }

    /**
     * Empties the whole PurchasableProduct cache, open cursors included.
     */
    public static void clearProductCursorCache() {
        synchronized (productCursorCache) {
            productCursorCache.clear();
        }
    }
    /**
     * Takes a Product and a Context and removes the book from the device if it is
     * actually on the device.
     *
     * @param context the context
     * @param product      the Product who should be removed from the device
     * @return false if the product is not on the device, otherwise whether its data was removed
     */
    public static boolean removeFromDevice(Context context, Product product) {
        // Set only for non-audiobooks, from the file deletion below; combined with isBgsurface it
        // decides the early true at the end.
        boolean isDeleted = false;
        boolean isBgsurface = false;
        // Products not on the device return false before any queue, provider or file change.
        if (product.isAvailableOnDevice(context) == false) {
            return false;
        }

        // The audiobook is taken off the download queue before its rows and files are touched.
        if (product.isAudiobook()) {
            //Stop the audiobook download
            DownloadQueue.removeFromQueue(product.getContentId());
        }

        // Apps are only asked to uninstall through a broadcast and return true at once; no
        // provider rows, files or caches are changed for them.
        if (product.isApp()) {
            //Uninstall product
            Intent intent = new Intent("com.bn.action.REQUEST.BNUNINSTALL")
                    .putExtra("pkg.uninstallation.name", product.getAppPackageName());

            ActivityHelper.sendBroadcast(context, intent);
            return true;
        }

        // This path is both the file to delete and the value that selects the book row to update.
        String path = product.getLocalFilePath();

        // Audiobook files are not deleted here; their removal is requested through deleteAudiobook
        // below.
        if (!product.isAudiobook()) {
            isDeleted = IOUtils.deleteFile(path);
            Log.d("Products", "isDeleted : " + isDeleted);
        }

        // A running download is paused first; isBgsurface then lets the method return true even
        // when no provider row matched.
        if (product.isDownloading()) {
            ProductHelper.pauseDownload(NookApplication.getContext(), product.getEan());
            isBgsurface = true;
        }
        //Update
        Uri uri = BookProvider.CONTENT_URI;
        String[] args = {
            path
        };

        ContentValues values = new ContentValues();
        values.put("_data", (String) null);

        if (product.isAudiobook()) {
            values.put("downloadProgress", 0);
            values.put("isPartDownloaded", false);
        }

        // Rows are matched by their stored _data path; the count drives the return value at the
        // end.
        int result = context.getContentResolver().update(uri, values, "_data=?", args);

        //Skip automatic download for this entitlement
        Uri uri1 = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI;
        // Profile id 0 is treated as no profile: the entitlement update below then matches on ean
        // alone across all profiles.
        long profileID = ProfileHelper.getInstance(context.getContentResolver()).getCurrentProfileId();

        String ean = product.getEan();

        values.clear();
        values.put("skipAutoDownload", 1);

        // Non-audiobooks get a cancel-download intent; audiobooks get the delete intent carrying
        // content id, ean and license key.
        if (!product.isAudiobook()) {
            Products.sendCancelDownloadIntent(context, ean);
        }

        else{
            //Delete Audiobook
            deleteAudiobook(context, product.getContentId(), product.getEan(), product.getLicenseKey());
        }

        // Entitlements are flagged with skipAutoDownload so the removed item is not fetched again
        // automatically.
        if (profileID != 0) {
            String[] eanArgs = {
                    ean, Long.toString(profileID)
            };
            context.getContentResolver().update(uri1, values, "ean=? AND profileId=?", eanArgs);
        } else {
            String[] eanArgs = {
                ean
            };
            context.getContentResolver().update(uri1, values, "ean=?", eanArgs);
        }

        // Evicts the cached entry for this ean and profile after the provider updates.
        ProductCache.INSTANCE.evict(ean, profileID);

        // Remove epib file directory and configuration files
        if (!TextUtils.isEmpty(product.getFormatType()) && product.getFormatType().equals("epib") || path.contains("epib")) {

            // This cleanup runs when the format type is "epib" or when the path contains "epib"
            // anywhere; a read or write failure of the history log is logged in debug builds and
            // stops the rest of this block.
            try {

                List<String> openHistoryFilesList =
                        IOUtils.readLines(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log");

                String filename = IOUtils.getFileName(path);
                int pos = filename.lastIndexOf(".");
                // The directory name is the file name up to its last dot (or the whole name when it
                // has none), with remaining dots turned into underscores; a file name of
                // "my.book.epib" gives "my_book".
                String epibDirectoryName = pos >= 0 ? filename.substring(0, pos) : filename;


                //Update the epib open history
                for (String fileName : openHistoryFilesList) {
                    // Only the first entry equal to the path is removed, and the log is rewritten
                    // right away; the break stops the loop right after the list is modified.
                    if (fileName.equals(path)) {
                        openHistoryFilesList.remove(fileName);
                        IOUtils.writeToEbibList(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log"
                                , false, openHistoryFilesList);
                        break;
                    }
                }

                //Delete directory and all its contents
                epibDirectoryName = epibDirectoryName.replaceAll("\\.", "_");
                // By here the directory name has had its dots replaced, so "my.book.epib" targets
                // the folder "my_book" under the epib root.
                if (AppConfig.DEBUG) Log.d("Products", "removeFromDevice: Delete epib directory: " + epibDirectoryName);
                IOUtils.deleteDirectory(new File(NookApplication.getMainFilePath() + "/epib/" + epibDirectoryName));
            }
            catch(IOException epibIOException){
                if (AppConfig.DEBUG) Log.d("Products", "removeFromDevice: " + epibIOException.toString());
            }
        }


        // Any failure while cleaning embedded resources is swallowed so the rest of the removal
        // still runs.
        try {

            // Delete epib embed resources
            String filenameWithoutExt = IOUtils.getFileName(path);
            String saltPath = NookApplication.getRMSDKSaltFilePath();
            File f = new File(saltPath);

            // Every file in the salt directory whose name starts with the product's file name is
            // deleted; with "book" as the file name, both "book1" and "book_res" match.
            if (f.exists()) {
                String[] embedFiles = f.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // A prefix test, so a short file name can match the resources of other
                        // books that share that prefix.
                        if (name.startsWith(filenameWithoutExt)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                for (String embedFile : embedFiles) {
                    if (AppConfig.DEBUG) Log.d("Products", "Delete epib embed files:" + embedFile);
                    IOUtils.deleteFile(saltPath + "/" + embedFile);

                }
            }

        } catch (Exception e) {
        }

        // Files on the SD card are rescanned so the media store drops the removed file.
        if (product.isFileInSDCard()) {
            ActivityHelper.sendBroadcast(context,
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }

        //Delete Caches
        ThumbnailUtils.deleteThumbnailByPath(context, path);

        // Deleted file plus a paused download counts as success even when no provider row matched
        // the path.
        if(isDeleted && isBgsurface)
            return true;

        // Otherwise success means at least one book row had its path cleared.
        return (result > 0);
    }

    /**
     * A REALLY simple method to download something without accounting for all of the download abstractions.
     *
     * @param context  Android context
     * @param ean      NOOK "ISBN' essentially a unique identifier
     * @param fileSize size of the file we are downloading which maybe used to warn the end user on cellular
     *                 connections if downloading is warranted.
     */
    public static void downloadProduct(Context context, String ean, long fileSize) {
        // The listener is a no-op, so this is downloadWithCellularCheck for callers that need no
        // notification.
        downloadWithCellularCheck(context, ean, fileSize, new CellularDownloadListener() {
            @Override
            public void onDownloadSelected() {
                //no-op. DO NOTHING.
            }
        });
    }

    /**
     * A REALLY simple method to download something without accounting for all of the download abstractions.
     *
     * @param context  Android context
     * @param ean      NOOK "ISBN' essentially a unique identifier
     * @param fileSize size of the file we are downloading which maybe used to warn the end user on cellular
     *                 connections if downloading is warranted.
     * @param listener Listener that receive call back action, if user select download by cellular
     */
    public static void downloadWithCellularCheck(Context context, String ean, long fileSize, CellularDownloadListener listener) {

        // A null listener fails right away, before any network check or download is attempted.
        if (listener == null) {
            throw new IllegalArgumentException("Null OnSelectDownloadByCellularListener");
        }
        // Only the Wi-Fi network's state is checked; other networks count as not Wi-Fi.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean hasWifi = ((mWifi != null) && mWifi.isConnected());

        // Without wifi, a file of 20MB or more requires confirmation of the user to download it
        if (hasWifi || fileSize < 20971520) {
            // Starts immediately on Wi-Fi or when the size is below 20971520 bytes (20 × 1024 ×
            // 1024): a 5 MiB file on cellular starts without asking, a 25 MiB one does not.
            Log.d("Products", "User trigger downloads, ean:" + ean + ", hasWifi:" + hasWifi + ", fileSize:" + fileSize);
            startDownload(context, ean);
            listener.onDownloadSelected();
        } else {
            // Check if cellular download record before
            int count = 0;
            // Counts the allow-cellular rows for this ean; a null cursor or empty result leaves
            // the count at 0, which leads to the dialog.
            Cursor cursor = context.getContentResolver().query(Downloads.Impl.USER_TRIGGER_INFO_URI,
                    new String[]{"count(*) AS count"}, "ean=?", new String[]{ean}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }

            // With no record, a 25 MiB download on cellular waits for the user; confirming writes
            // the record, so the next request for the same ean skips the dialog.
            if (count == 0) {
                //Don't have cellular download record,show dialog to let user confirm download by cellular.
                NookDialog.Builder builder =
                  new NookDialog.Builder(context).setTitle(R.string.wifi_only_dialog_title)
                        .setMessage(R.string.wifi_only_dialog_message)
                        .setPositiveButton(R.string.wifi_only_dialog_just_once
                                , (dVal, i) -> onWifiOnlyDownloadConfirmed(context, ean, listener, dVal, i))
                        .setNegativeButton(R.string.wifi_only_dialog_no
                                , (dVal, i) ->onWifiOnlyDownloadCancelled(dVal, i));
                // The listener is called only from the positive button, so it is not invoked when
                // the dialog is declined.
                builder.show();
            } else {
                // Have cellular download record,continue downloading.
                startDownload(context, ean);
                // A stored record lets the download start without asking and notifies the listener
                // at once.
                listener.onDownloadSelected();
            }
        }
    }



    /**
     * Delete an Audiobook
     * @param context
     * @param part_book_id
     * @param ean
     */
    public static void deleteAudiobook(Context context, String part_book_id, String ean, String license) {
        // The broadcast carries content id, license and ean; it is the delete step
        // removeFromDevice uses for audiobooks.
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.delete.audiobook");
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.content.id", part_book_id);
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.audiobook.license", license);
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.ean", ean);
        ActivityHelper.sendBroadcast(context, intent);
    }


    /* get dialog */
    static NookDialog getRestrictionDialog() {
        // Read on the main thread by showDownloadLimitDialog to keep a single restriction dialog.
        return restrictionDialog;
    }

    public static void pauseDownload(Context context, String ean) {
        // Control code 2 is sent; resumeDownload sends 1 and startDownload sends 0 through the
        // same method.
        sendDownloadControl(context, ean, 2);
    }

    /* set dialog */
    static void setRestrictionDialog(NookDialog dialog) {
        // Set when a restriction dialog is shown and reset to null when it is dismissed.
        restrictionDialog = dialog;
    }


    /**
     * Takes a control flow and an Id, broadcasts the messages to manage the control of the download engine.
     *
     * @param context the context
     * @param ean     the id to apply the control flow to
     * @param control the control to be efficacious against the download
     */
    private static void sendDownloadControl(Context context, String ean, int control) {
        // A null ean is passed through unchanged; the "all" variants (startAllDownloads,
        // resumeAllDownloads) rely on that.
        Intent intent = new Intent("com.bn.nook.download.DOWNLOAD_CONTROL");
        intent.putExtra("com.bn.nook.download.ean", ean);
        intent.putExtra("com.bn.nook.download.EXTRA_CONTROL", control);
        ActivityHelper.sendBroadcast(context, intent);
    }

   /* Cancels the download of the given product */
   public static boolean cancelDownloadOf(Context context, Product productIn) {
       // Captured before any change, since the path both selects the book row and locates the
       // thumbnail to delete.
       String path = productIn.getLocalFilePath();
       // Takes the content id out of the download queue before the rows are touched.
       prepareDownload(context,productIn.getEan(), productIn.getContentId(), productIn.getLicenseKey());
       Uri uri = BookProvider.CONTENT_URI;
       String[] args = {path};
       ContentValues values = new ContentValues();
       int result = 0;
       // Rows of an audiobook whose download is running are left unchanged, so result stays 0 and
       // the method returns false for it.
       if (!isDownloading(productIn)) {
           values.put("_data", (String) null);
           if (productIn.isAudiobook()) {
               values.put("downloadProgress", 0);
               values.put("isPartDownloaded", false);
           }
           result = context.getContentResolver().update(uri, values, "_data=?", args);
       }
       // As in removeFromDevice, the entitlement gets skipAutoDownload, scoped to the current
       // profile unless the id is 0.
       Uri uri1 = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI;
       long profileID = ProfileHelper.getInstance(context.getContentResolver()).getCurrentProfileId();
       String ean2 = productIn.getEan();
       values.clear();
       values.put("skipAutoDownload", 1);
       // A non-zero profile id narrows the update to that profile's entitlement row for the ean.
       if (profileID != 0) {
           String[] eanArgs = {
                   ean2, Long.toString(profileID)
           };
           context.getContentResolver().update(uri1, values, "ean=? AND profileId=?", eanArgs);
       } else {
           String[] eanArgs = {
                   ean2
           };
           context.getContentResolver().update(uri1, values, "ean=?", eanArgs);
       }
       ThumbnailUtils.deleteThumbnailByPath(context, path);
       // A running audiobook download gets a download event broadcast with code 7 instead of the
       // delete broadcasts.
       if (isDownloading(productIn)) {
           Intent i = new Intent("com.lorvoro.bnaudiobooksdk.intent.audiobook.download.event");
           i.putExtra("com.lorvoro.bnaudiobooksdk.extra.ean", productIn.getEan());
           i.putExtra("com.lorvoro.bnaudiobooksdk.extra.download.event.code", 7);
           ActivityHelper.sendBroadcast(context, i);
       } else {
           // Otherwise the library is told to delete the ean and the audiobook component gets a
           // cancelled notice with the content id.
           Intent intentDelete = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT")
                   .putExtra("com.lorvoro.lib.library.action.delete.product.ean", productIn.getEan());
           ActivityHelper.sendBroadcast(context, intentDelete);

           //Send Intent for cancelled download, so we can delete the audiobook
           Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.download.cancelled");
           intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.content.id", productIn.getContentId());
           ActivityHelper.sendBroadcast(context, intent);
       }
     // True only when at least one book row had its path cleared.
     return result > 0;
   }

    // This command also resumes download when paused.
    public static void resumeAllDownloads(Context context) {
        // A null id sends the resume control without an ean.
        resumeDownload(context, null);
    }

    private static void prepareDownload(Context context, String ean, String contentId, String license){
        // The content id is removed from the queue whether or not a download is active.
        if (!DownloadQueue.isDownloading()) {
            DownloadQueue.removeFromQueue(contentId);
        }
        DownloadQueue.removeFromQueue(contentId);
    }

    /**
     * Resume a download
     *
     * @param context
     * @param contentId
     */
    public static void resumeDownload(Context context, String contentId) {
        // Despite the parameter name, the value goes into the ean extra of the control broadcast.
        sendDownloadControl(context, contentId, 1);
    }

    /**
     * Update Product Notification and Shelf
     *
     * @param context
     * @param ean
     */
    public static void refreshProductNotification(Context context, String ean) {
        // Only evicts the cached product for this ean; nothing else is refreshed here.
        ProductCache.INSTANCE.evictProduct(ean);
    }
    
    // Asks the library to delete the product
    public static void deleteProductFromLibrary(Context context, String parteanId, String ean, String pathForDrm){
        // Only the ean is sent; parteanId and pathForDrm are not used.
        Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT")
        .putExtra("com.lorvoro.lib.library.action.delete.product.ean", ean);
        ActivityHelper.sendBroadcast(context, intent);
    }

    /*
     * Mark product on Shelf for Deletion. If password is set then block deletion
     */
    public static boolean markProductForRemoval(Context context, String ean) {
        
        // Deletion is allowed only when the shop password protection is off and the shop package
        // exists.
        boolean allowDeletion = !isPasswordProtected(context);
        boolean result = false;
        if (allowDeletion) {
            Uri uri = BookProvider.CONTENT_URI;
            String[] args = {ean};

            ContentValues values = new ContentValues();
            // The row is marked deleted rather than removed, and its download time is reset to 0.
            values.put("locker_status", Product.LOCKER_STATUS_DELETED);

            //Set file download time to 0, to reset it for next iteration
            values.put("fileDownloadTime", 0);
            int count = 0;
            // The cache is evicted after the update whether or not a row matched.
            count = context.getContentResolver().update(uri, values, "ean=?", args);
            ProductCache.INSTANCE.evictProduct(ean);
            if (count > 0) {
                result = true;
            }
            // Library sync runs only when at least one row changed.
            if (result) {
                CloudHandler.syncLibrary(context);
            }
        } else {
            // Protected devices get a dialog and the method returns false without changing any
            // row.
            showDeleteProtectedDialog(context);
        }

        return result;
    }



    public static void startAllDownloads(Context context) {
        // A null id sends the start control without an ean.
        startDownload(context, null);
    }

    /**
     * delete sideload item files.
     * 1. delete cover image
     * 2. delete thumbnail image
     * 3. delete sideload content
     * 4. Delete sideload DB entry
     */
    public static boolean deleteSideloadFiles(Context context, Product product) {
        // Each image deletion is guarded separately, so a missing or null image path does not stop
        // the rest of the cleanup.
        try {
            //delete cover image of the content
            new File(product.getCoverImageUri()).delete();
        } catch (Exception e) {
            Log.e("Products", "Exception while deleting cover image", e);
        }
        try {
            //delete thumbnail image of the content
            new File(product.getThumbImageUri()).delete();
        } catch (Exception e) {
            Log.e("Products", "Exception while deleting thumb image", e);
        }

        // The raw path is the stored content location used below as a document URI; it is read
        // before the files are deleted.
        String sideLoadContentPath = product.getLocalFilePathRaw();

        // Deletes the local download copy from the resolved path, separate from the raw sideload
        // source.
        IOUtils.deleteFile(product.getLocalFilePath()); //delete downloads of sideloaded content
        
        // Without the Storage Access Framework only the images and the local copy are deleted and
        // the method returns true.
        if(ActivityHelper.isStorageAccessFrameworkEnabled()) {
            // Non external-storage URIs end the method with false before any database or SAF
            // deletion.
            if (!isExternalStorageDocument(Uri.parse(sideLoadContentPath))) {
                Log.e("Products", "deleteSideloadItem: Is it not external storage document URI: " + sideLoadContentPath);
                return false;
            }

            // The provider rows for this ean are deleted before the document itself, so they are
            // gone even if the SAF delete fails below.
            int noOfSideloadItemsDeleted = context.getContentResolver().delete(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI
                    , "ean=?", new String[]{product.getEan()});
            Log.d("Products","deleteSideloadItem: deleted " + noOfSideloadItemsDeleted
                    + " sideloaded items from PeldaVexProvider ");

            //Delete sideload content using Storage Access Framework
            try {
                Log.d("Products", "deleteSideloadItem: deleting sideload content using SAF "+sideLoadContentPath);
                Uri uri = Uri.parse(sideLoadContentPath);
                Log.d("Products", "URI to delete: " + uri);
                Log.d("Products", "URI Authority: " + uri.getAuthority());
                // Failures here are logged but do not change the result; the method still returns
                // true.
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                Log.e("Products", "File not found", e);
            } catch (IllegalArgumentException e) {
                Log.e("Products", "IllegalArgumentException while deleting sideload content using SAF", e);
            } catch (Exception e) {
                Log.e("Products", "Exception while deleting sideload content using SAF", e);
            }
        }
        // True means the steps ran, not that every file was removed.
        return true;
    }


    public static void startDownload(Context context, String contentId) {
        // Control code 0; a null id sends it without an ean, which is how startAllDownloads works.
        sendDownloadControl(context, contentId, 0);
    }
    
    
    public static Product getProductByEan(Context context, String targetEAN) {
        // Looks up the single ean with stacks included; the returned product reads the cursor
        // directly.
        LibraryDao libDao = new LibraryDao(context, false);
        LibraryItemCursor cursor = libDao.query(LibraryDao.DaoMediaType.ALL, null, LibraryDao.DaoQueryType.WITH_STACKS,
                                                0, new ArrayList<>(Collections.singletonList(targetEAN)));
        Product thisBook = null;
        
        // An empty result returns null.
        if (cursor.getCount() > 0) {
            thisBook = getProductFromCursorAt(cursor, 0);
        }

        // Releases the DAO after building the product.
        libDao.release();

        return thisBook;
    }

    /**
     * Show a dialog to let user confirm the download by celluar.
     *
     * @param context  Context
     * @param ean      The ean of the book that to be download.
     * @param book     The book that to be download.
     */
    private static boolean showCellularDownloadDialog(Context context, String ean, Product book, String path, Activity activityToFinish) {
        // Without a context no dialog is shown and the current flag is returned.
        if (context == null) {
            return ProductHelper.downloadStarted;
        }
        // A size of 0 or less gets the generic message; otherwise the message shows the size in
        // readable form through Formatter.
        long fileSize = book.getFileSize();

        String message = null;
        // fileSize <= 0 means the size is not known, so no amount is shown.
        if (fileSize <= 0) {
            message = context.getString(R.string.wifi_only_dialog_message);
        } else {
            message = context.getString(R.string.cellular_only_dialog_message,
                                        Formatter.formatFileSize(context, fileSize));
        }
        // Only an Activity context can host the dialog; other contexts open the separate cellular
        // confirmation screen for the ean.
        if (context instanceof Activity) {
            try {
                NookDialog.Builder builder =
                  new NookDialog.Builder(context).setTitle(R.string.cellular_only_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_download
                                   , (dVal, i) -> downloadFromDialog(context,book, path, dVal, i))
                    .setNegativeButton(R.string.wifi_only_dialog_no
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                                   .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                 @Override
                                 public void onDismiss(DialogInterface dialog) {
                                     // The activity passed in is finished whenever the dialog
                                     // closes, whether the user downloaded or cancelled.
                                     if (activityToFinish != null) {
                                         activityToFinish.finish();
                                     }
                                 }
                             });
                // If the activity's window is already gone, show throws BadTokenException, which
                // is logged and ignored.
                builder.show();
            } catch (WindowManager.BadTokenException wte) {
                Log.d("Products","Can't find window token, looks like activity is finished");
            }
        } else {
            CommonLaunchUtils.openCellularConfirmation(context, book.getEan());
        }
        // The flag is read right after the dialog is shown; the Download button sets it only later
        // through startDownloadProduct.
        return ProductHelper.downloadStarted;
    }

    public static Product getDefaultProduct(LibraryDao libDao) {
        // Uses the application context to find the current profile, then returns that profile's
        // most recent product.
        Context ctxt = NookApplication.getContext();
        long defProfile = ProfileHelper.getInstance(ctxt.getContentResolver()).getCurrentProfileId();
        return getMostRecentProduct(libDao, defProfile);
    }

    private static void showDownloadLimitDialog(Context context) {
        //Show download limit dialog only if not coming from Manage Storage activity
        if (ProductHelper.isComingFromManageStorage(context)) return;

        // Dialogs must be built on the main thread, so creation is posted to the main looper and
        // this method can be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips showing when a restriction dialog is already up, so repeated limit hits do
                // not stack dialogs.
                if (ProductHelper.getRestrictionDialog() == null) {

                    NookDialog.Builder builder =
                      new NookDialog.Builder(context).setTitle(
                        context.getString(R.string.audiobook_download_error_title))
                        .setMessage(context.getString(R.string.audiobook_download_restriction_dialog))
                            .setPositiveButton(context.getString(R.string.ok),
                                (dVal, i) -> cancelOnClick(dVal, i));
                    NookDialog temp = builder.show();
                    // Dismissing the dialog clears the stored reference, allowing the next limit
                    // hit to show a new one.
                    temp.setOnDismissListener(dialog -> clearRestrictionDialog(dialog));
                    // Stored after show so later posts see it and skip.
                    setRestrictionDialog(temp);
                }
            }

            private void cancelOnClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

            private void clearRestrictionDialog(DialogInterface dialog) {
                ProductHelper.setRestrictionDialog(null);
            }
        });
    }

    /**
     * Matches by class name substring, so any activity class whose name contains
     * ManageStorageActivity counts; non-activity contexts always return false.
     */
    private static boolean isComingFromManageStorage(Context context) {
        if (context instanceof Activity) {
            String className = ((Activity) context).getClass().getName();
            Log.d("Products", " ClassName: " + className);
            if (className.contains("ManageStorageActivity")) return true;
        }
        else Log.d("Products", "isComingFromManageDownload : context is not activity");
        return false;
    }

    public static Product getMostRecentProduct(LibraryDao libDao, long profileID) {
        Context ctxt = NookApplication.getContext();
        Product retProd = null;
        // Walks the library sorted most recent first, without stacks, limited to the recent-drawer
        // filter.
        CursorWrapper cursor = libDao.query(LibraryDao.DaoMediaType.EVERYTHING,
                                                             LibraryDao.DaoSortType.MOST_RECENT,
                                                             LibraryDao.DaoQueryType.WITHOUT_STACKS,
                                                             LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY ,
                                                             LibraryDao.DaoExtraFilter.RECENT_DRAWER);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    Product prod = getProductFromCursorAt(cursor, cursor.getPosition());
                    // Skips invalid rows and samples; the first remaining row the profile owns or
                    // is entitled to wins.
                    if ((prod.isValid()) && ((!prod.isSample()))) {
                        // Either the book status table or the entitlement check is enough.
                        if ((BookStatusUtils.hasBook(ctxt, profileID, prod.getEan()))
                                || (EntitlementChecker.isEntitled(ctxt.getContentResolver(), profileID, prod.getEan()))) {
                            // A copy is returned because the cursor the product reads from is
                            // closed below.
                            retProd = ParcelableProduct.copyOf(prod);
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            // A null or empty cursor yields null; the cursor is closed whether or not a match was
            // found.
            cursor.close();
        }

        return retProd;
    }

    /**
     * Show a dialog if Audiobook size is 20MB or more and
     * user is not connected to wifi
     * @param context
     * @param ean
     * @param book
     * @param path
     * @param activityToFinish
     * @param hasFileSize
     *
     * @return
     */
    private
    static boolean showWifiOnlyDialog(Context context, String ean, Product book, String path
            , Activity activityToFinish, boolean hasFileSize) {

        // When the size is unknown (hasFileSize false) a message without the size is shown.
        int messageId =
                hasFileSize ? R.string.wifi_only_dialog_message : R.string.wifi_only_dialog_message_file_size_unknown;

        // The positive button runs downloadAfterCellularConfirm; the negative one only cancels;
        // closing either way finishes the given activity.
        try {
            NookDialog.Builder builder =
              new NookDialog.Builder(context).setTitle(R.string.wifi_only_dialog_title)
                            .setMessage(messageId)
                            .setPositiveButton(R.string.wifi_only_dialog_just_once
                                    , (dVal, i) -> downloadAfterCellularConfirm(book, context, ean, path, dVal, i) )
                            .setNegativeButton(R.string.wifi_only_dialog_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                               .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                             @Override
                                             public void onDismiss(DialogInterface dialog) {
                                                 // Finishing the activity on dismiss happens after
                                                 // any download was started by the positive button.
                                                 if (activityToFinish != null) {
                                                     activityToFinish.finish();
                                                 }
                                             }
                                         });
            builder.show();
        }  catch (WindowManager.BadTokenException wte) {
            Log.d("Products","Can't find window token, looks like activity is finished");
        }
        // Read right after showing, before the user has chosen; returned to the caller of
        // triggerDownloadWithUserConfirm only on the missing-size path.
        return ProductHelper.downloadStarted;
    }

    public static Product getProductIfAllowed(Context context, LibraryDao libDao, long profileID) {
        // Zero books for the profile returns null without querying the library.
        boolean isAllowed = BookStatusUtils.countBooks(context, profileID) != 0x0;
        return isAllowed ? getMostRecentProduct(libDao, profileID) : null;

    }

    /**
     * Put promt when user using in protected mode and trying to delete the product.
     */
    private static void showDeleteProtectedDialog(Context context) {
        // Posted to the main looper for the same reason as the restriction dialog; this one is not
        // tracked, so repeated calls can stack dialogs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                NookDialog.Builder builder =
                  new NookDialog.Builder(context).setTitle(
                    context.getString(R.string.permission_denied))
                        .setMessage(context.getString(R.string.delete_protected))
                        .setPositiveButton(context.getString(R.string.go_to_settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Opens the shop settings, where the password protection
                                        // can be turned off.
                                        CommonLaunchUtils.openShopSettings(context);
                                    }
                                })
                        .setNegativeButton(context.getString(android.R.string.cancel),
                                (dVal, i) -> cancelOnClick(dVal, i));
                builder.show();
            }

            private void cancelOnClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }    
        });

    }

    /**
     * Cache key pairing a cursor with a row index; two keys are equal only when the index matches
     * and the cursors are equal or both null.
     */
    private static class CursorKey {
        private final Cursor cursor;
        private final int index;

        public CursorKey(Cursor c, int idx) {
            this.cursor = c;
            this.index = idx;
        }

        /**
         * A key with a null cursor counts as closed, so clearProductCache removes it.
         */
        public boolean isCursorClosed() {
            return this.cursor == null || this.cursor.isClosed();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CursorKey cursorKey = (CursorKey) o;

            // Index is compared first; the cursor check below handles null on either side.
            if (index != cursorKey.index) return false;
            // Equal when both cursors are null or cursor.equals reports them equal.
            return !(cursor != null ? !cursor.equals(cursorKey.cursor) : cursorKey.cursor != null);

        }

        @Override
        public int hashCode() {
            int result;
            // Multiplies the cursor hash by 32 and adds the index: hash 5 and index 3 give 163; a
            // null cursor hashes to the index alone.
            result = (cursor == null? index : ((cursor.hashCode() * 0x20) + index));
            return result;
        }
    }

    /**
     * Query the library for the not deleted products with the given eans.
     * @param contentContext
     * @param list
     * @return cursor.
     */
    public static WrappedCursorHolder getProductsByEans(Context contentContext, ArrayList<String> list) {
        // The query result is wrapped before the DAO is released, and the caller owns the wrapped
        // cursor.
        LibraryDao libDao = new LibraryDao(contentContext, false);
        WrappedCursorHolder cursor = new WrappedCursorHolder(libDao.query(LibraryDao.DaoMediaType.PRODUCTS, null,
                LibraryDao.DaoQueryType.WITH_STACKS ,0,
                list,
                LibraryDao.DaoExtraFilter.NOT_DELETED));
        libDao.release();
        return cursor;
    }

    /**
     * Show a dialog with the metadata of a product.
     * @param toString
     * @param contentContext
     */
    public static void showItemMetadata(Product toString, Context contentContext) {
        // The dialog has a single OK button with no handler, which just closes it.
        Dialog dialog =
          new NookDialog.Builder(contentContext)
                .setTitle("Item Metadata:")
                .setMessage(toString.toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
        //Dismiss dialog When user touches outside the dialog
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     *
     * @param product to be converted into parcelable
     * @return parcelableProduct
     */
    public static Parcelable toParcelable(Product product) {
        // A null product gives null; otherwise a ParcelableProduct copy is returned.
        if (product != null) {
            Parcelable parcelableProduct = ParcelableProduct.copyOf((product));
            return parcelableProduct;
        } else {
            return null;
        }
    }

    public static void startDownloadProduct(final Context context, final Product product, final String path) {
        int count = 0;
        // Counts every SDK download key whose state is requested or downloading.
        for (String key : AudiobookSdk.getDownloadKeys(context)) {
            DownloadState state = DownloadManager.getInstance().getState(key);
            Log.d("Products","state = "+state);
            // Only these two states count toward the limit; paused or finished keys do not.
            if(DownloadState.DOWNLOAD_REQUESTED == state || DownloadState.DOWNLOADING == state){
                count++;
            }
        }
        Log.d("Products", " Current Download Count = " + count +"");

        // With 3 or more active downloads a new request is refused: 2 active lets this start, 3
        // active shows the restriction dialog and returns without setting downloadStarted.
        if (count >= 3) {
            Log.d("Products", " Download limit reached. Show download restriction dialog");
            showDownloadLimitDialog(context);
            return;
        }
        Log.d("Products", "Download limit not reached. Going ahead with download");
        // Set before the broadcasts, so dialog helpers that read it afterwards report a started
        // download.
        ProductHelper.downloadStarted = true;
        // An event broadcast with code 0 for the ean goes out before the download request.
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.audiobook.download.event");
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.ean", product.getEan());
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.download.event.code", 0);
        ActivityHelper.sendBroadcast(context, intent);
        Intent dnldintent = new Intent("com.lorvoro.bnaudiobooksdk.intent.download.audiobook");
        // The product must be a ParcelableProduct; any other Product type makes this cast throw
        // ClassCastException.
        dnldintent.putExtra("extra_product", (ParcelableProduct) product);
        dnldintent.putExtra("com.lorvoro.bnaudiobooksdk.extra.audiobook.part.num", 0x0);
        dnldintent.putExtra("com.lorvoro.bnaudiobooksdk.extra.audiobook.content.path",path);
        ActivityHelper.sendBroadcast(context, dnldintent);
    }

    /**
     * Find a sample among the products related to the given ean.
     *
     * @param libDao The LibarayDao manager
     * @param ean  Product ean
     * @return the sample ean, or null.
     */
    public static String getSampleEan(LibraryDao libDao, String ean) {
        // Stays null when the cursor is null or no row in the group is a sample.
        String sampleEan = null;
        LibraryItemCursor sampleCursor = libDao.queryLibraryItemByEan(ean, null);
        
        if (sampleCursor != null) {
            for (int i = 0; i < sampleCursor.getCount(); i++) {
                Product prodInGroup = getProductFromCursorAt(sampleCursor, i);
                // The first sample in cursor order wins.
                if (prodInGroup.isSample()) {
                    sampleEan = prodInGroup.getEan();
                    break;
                }  
            }
            
            // The cursor is closed after the loop whether or not a sample was found.
            sampleCursor.close();
        }
        
        if (AppConfig.DEBUG) {
            Log.d("Products", "getSampleEanFromProductEan " + ean + " sample " + sampleEan);
        }
        
        return sampleEan;
    }

    public static boolean triggerDownload(Context context, Product product, Activity activity) {
        return triggerDownloadInternal(context, product, null, activity);
    }

    public static String getProductWebUrl(Context context, Product product){
        // Null or invalid products yield null; the link is built from the purchasable ean rather
        // than the product ean.
        if (product != null && product.isValid()) {
            return "http://www.bookstore.example/s/" + product.getPurchaseableEan();
        }
        return null;
    }

    public static boolean triggerDownloadNoActivity(Context context, Product product) {
        return triggerDownloadInternal(context, product, null, null);
    }

    public static String getProductUrl(Context context, String ean) {
        // Falls back to a PurchasableProduct when the locker product is missing or invalid,
        // closing the first one before replacing it.
        Product product = getProduct(context, ean);
        if (product == null || !product.isValid()) {
            if (product != null) product.close();
            // getProductAnyState returns null for an empty ean, which getProductWebUrl turns into
            // a null url.
            product = getProductAnyState(context, ean);
        }
        String url = getProductWebUrl(context, product);

        if (product != null) {
            product.close();
        }
        return url;
    }

    public static boolean triggerDownloadWithPath(Context context, Product product, String path) {
        return triggerDownloadInternal(context, product, path, null);
    }

    public static String getProductUrlWithCallback(Context context, String ean, CloudRequestService cloudCallback) {
        // Same fallback as getProductUrl, with the cloud callback passed to the any-state product.
        Product product = getProductOrNew(context, ean, cloudCallback);

        String url = getProductWebUrl(context, product);

        if (product != null) {
            product.close();
        }
        return url;
    }

    public static boolean triggerDownloadInternal(Context context, Product product, String path, Activity activityToFinish) {
        // Reset so the value returned from the dialog path reflects only this request.
        ProductHelper.downloadStarted = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only Wi-Fi is checked; a device without cellular support downloads directly even when
        // Wi-Fi is off.
        boolean hasWifi = ((mWifi != null) && mWifi.isConnected());

        // Without wifi on a device with cellular data, ask the user first
        if (!hasWifi && DeviceUtils.isCellularSupportedDevice(context)) {
            // With the cellular restriction setting on, the off dialog is shown and false is
            // returned without downloading.
            if (AppSettingsUtils.isCellularRestricted(context)) {
                AppSettingsUtils.showCellularOffDialog(context);
                return false;
            } else {
                // Returns whatever showCellularDownloadDialog reports, read before the user
                // answers.
                return showCellularDownloadDialog(context, product.getEan(), product, path, activityToFinish);
            }
        } else {
            //just go ahead with downloading
            Log.d("Products", "User trigger downloads, download it, hasWifi:" + hasWifi);
            // Goes through the concurrent download limit in startDownloadProduct; the activity is
            // finished and true returned even if the limit blocked the start.
            startDownloadProduct(context, product, path);
            if (activityToFinish != null) {
                activityToFinish.finish();
            }
            return true;
        }
    }

    public static Product getProductFromLibrary(Context context, String ean) {
        // This DAO is constructed with true, unlike getProductByEan and getProductsByEans which
        // pass false.
        LibraryDao libDao = new LibraryDao(context, true);
        LibraryItemCursor cursor = libDao.query(LibraryDao.DaoMediaType.ALL, null,
                LibraryDao.DaoQueryType.WITHOUT_STACKS,0,
                new ArrayList<>(Collections.singletonList(ean)));
        Product book = null;

        if (cursor.getCount() > 0) {
            // Copied before the cursor is closed below, so the returned product stays usable.
            book = getParcelableProductFromCursor(cursor, 0);
        }

        // The cursor is closed and the DAO released whether or not a row was found.
        cursor.close();
        libDao.release();

        return book;
    }

    /**
     * Downloads an audiobook without a download path.
     * @param context
     * @param ean
     * @param callback
     */
    public static void startDownloadWithoutPath(Context context, String ean, Product callback){
        // Delegates with a null path; the product argument is the book to download.
        downloadAudiobook(context, ean,callback,null);
    }

    /**
     * Returns anyState product
     * @param context
     * @param ean
     * @param callback
     * @return Product
     */
    public static Product getProductOrNew(Context context, String ean, CloudRequestService callback) {
        // A missing or invalid locker product is closed and replaced by an any-state product built
        // with the callback; null is returned only for a null context or empty ean.
        Product product = ProductHelper.getProduct(context, ean);
        if (product == null || !product.isValid()) {
            if (product != null) product.close();
            product = ProductHelper.getProductWithCallback(context, ean, callback, null);
        }
        return product;
    }

    /**
    *
    * @param context
    * @param ean
    * @param book
    * @param path
    */
    public static void downloadAudiobook(Context context, String ean, Product book, String path) {
        // The flag is set before the support check, so it reads true even when the content is
        // refused below.
        ProductHelper.downloadStarted = true;
        // Unsupported content shows a short toast and sends no download intent.
        if(!book.isContentSupported()){
            Toast.makeText(context, R.string.error_content_not_supported, Toast.LENGTH_SHORT).show();
        }
        else{
            CloudUtils.sendDownloadIntent(context, ean, book.getProductType(), false, path);
        }
    }

    /*
     * Check if Uri authority is com.android.externalstorage.documents.
     * @param uri Uri String identifying a file on external or internal storage
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // A URI with no authority gives false, because equals is called on the constant string.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * A REALLY simple method to download something without accounting for all of the download abstractions.
     * @param context  Android context
     * @param ean      NOOK "ISBN' essentially a unique identifier
     * @param book the book to download
     */
    public static boolean triggerDownloadWithConfirm(Context context, String ean, Product book, Activity activityToFinish) {
        // Passes a null path, so no target path reaches the download.
        return triggerDownloadWithUserConfirm(context, ean, book, null, activityToFinish);
    }

    /**
     * No path and no activity to finish; used after deleteProductFully removes a product.
     */
    public static boolean triggerDownloadDefault(Context context, String ean, Product book) {
        return triggerDownloadWithUserConfirm(context, ean, book, null, null);
    }

    /**
     * A REALLY simple method to download something without accounting for all of the download abstractions.
     * @param context  Android context
     * @param ean      NOOK "ISBN' essentially a unique identifier
     * @param book     the book to download; its file size may be used to warn the end user on cellular
     * connections if downloading is warranted.
     */
    public static boolean triggerDownloadWithUserConfirm(Context context, String ean, Product book, String path, Activity activityToFinish) {
        // Reset at the start; it becomes true only through downloadAudiobook or the dialog's later
        // download.
        ProductHelper.downloadStarted = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean hasWifi = ((mWifi != null) && mWifi.isConnected());
        long fileSize;
        try {
            // A missing file size shows the Wi-Fi-only dialog with the size-unknown message,
            // whatever the network state.
            fileSize = book.getFileSize();
        } catch (NoSuchElementException nsee) {
            nsee.printStackTrace();
            Log.e("Products", "triggerDownloadWithUserConfirm: fileSize missing!!!");
            // Only this path returns the flag; every other path returns true.
            return showWifiOnlyDialog(context, ean, book, path, activityToFinish, false);
        }
        // See if device is 3g/4g enabled and on Wifi network
        if (!hasWifi && DeviceUtils.isCellularSupportedDevice(context) && fileSize >= (20 * 1024 * 1024)) {
            //If restriction is enabled for this device, then don't download and show toast message
            if (AppSettingsUtils.isCellularRestricted(context)) {
                // Cellular downloads of 20 MiB or more are blocked when the restriction setting is
                // on.
                AppSettingsUtils.showCellularOffDialog(context);
            } else {
                // Off Wi-Fi on a cellular device with 20 MiB or more, the user must confirm; the
                // method still returns true.
                showWifiOnlyDialog(context, ean, book, path, activityToFinish, true);
            }

        } else {
            Log.d("Products", "User trigger downloads, download it, hasWifi:" + hasWifi + ", fileSize:" + fileSize);

            // Files below 20 MiB get an allow-cellular record; a 30 MiB file on Wi-Fi downloads
            // without writing one.
            if (fileSize < 20971520) {
                ProductHelper.insertAllowCellularRecord(context, ean);
            }

            // Sends the cloud download intent, or a toast when the content is not supported.
            downloadAudiobook(context, ean, book, path);
            
            if (activityToFinish != null) {
                activityToFinish.finish();
            }
        }
        // True means the request was handled, not that a download started.
        return true;
    }

    /**
     * Called when a download by cellular has been started.
     */
    public interface CellularDownloadListener {
        /**
         * Called once the user's download choice has been acted on, including when no confirmation
         * was needed.
         */
        void onDownloadSelected();
    }
}
