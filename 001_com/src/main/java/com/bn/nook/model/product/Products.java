/*
 * Static helpers that build product objects from cursors, EANs or file paths, keep two LRU caches
 * of parcelable copies keyed by cursor and row, and change product state through the content
 * provider: removing downloaded files, archiving, deleting and stamping a video's first play. A
 * second group starts, pauses, resumes and cancels downloads. It decides from Wi-Fi state, an
 * always-download preference and file size whether to ask the user before using cellular data. A
 * row in the user trigger table records a one-time cellular approval, which later resume checks
 * read back. The static download flag is shared between triggerDownload and the confirmation path.
 * Methods that close their cursor before returning hand back a ParcelableProduct copy, while
 * getDeferredSampleProduct leaves its cursor open under the live product it returns.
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
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.Downloads;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ContentUtil;
import com.bn.nook.util.DownloadUtils;
import com.bn.nook.util.LRPUtils;
import com.bn.nook.util.LruCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ThumbnailUtils;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.app.AlertDialog;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class Products {
    private static final String TAG = Products.class.getSimpleName();

    /**
     * Set false at the start of triggerDownloadWithUserConfirm and true by every triggerDownload
     * call. showDownloadConfirmationOverCellular returns it, so that result is true only if a
     * download was started before the method returned, not when the user taps the dialog button
     * later. It is static and shared by all callers.
     */
    private static boolean mIsDownloadSuccessful = false;

    /**
     * The cursor must be a SmartProductCursor or the cast throws ClassCastException; no position
     * is passed, unlike the AtPosition variants.
     */
    public static Product newLockerProductFromCursor(Cursor cursor) {
        return new LockerProduct((SmartProductCursor) cursor);
    }

    /**
     * Both caches are created with size 512 and store parcelable copies keyed by cursor and row
     * position, so the same row of the same cursor is built once. Locker entries are dropped when
     * their cursor is closed (releaseLockerProductCache); purchasable entries only go when
     * releasePurchasableProductCache clears everything.
     */
    private static LruCache<ProductCursorKey, ParcelableProduct> sLockerProductCache = new LruCache<ProductCursorKey, ParcelableProduct>(512);
    private static LruCache<ProductCursorKey, ParcelableProduct> sPurchasableProductCache = new LruCache<ProductCursorKey, ParcelableProduct>(512);

    /**
     * Lookup and insert run under one lock on the cache, so two threads asking for the same cursor
     * row get the same copy; a miss builds a LockerProduct at that position and stores its
     * parcelable copy.
     */
    public static ParcelableProduct newCachedLockerProductFromCursorAtPosition(Cursor cursor, int position) {
        ProductCursorKey key = new ProductCursorKey(cursor, position);
        synchronized (Products.sLockerProductCache) {
            ParcelableProduct productInfo = sLockerProductCache.get(key);
            if (productInfo == null) {
                productInfo = ParcelableProduct.copyOf(new LockerProduct((SmartProductCursor) cursor, position));
                Products.sLockerProductCache.put(key, productInfo);
            }
            return productInfo;
        }
    }

    /**
     * Unlike the cached variant, this builds a fresh copy on every call and never touches the
     * cache.
     */
    public static ParcelableProduct newParcelableLockerProductFromCursorAtPosition(Cursor cursor, int position) {
        return ParcelableProduct.copyOf(new LockerProduct((SmartProductCursor) cursor, position));
    }

    public static Product newLockerProductFromCursorAtPosition(Cursor cursor, int position) {
        return new LockerProduct((SmartProductCursor) cursor, position);
    }

    public static Product newLockerProductFromEanBlocking(Context context, String ean) {
        return newLockerProductFromEanBlocking(context, ean, null);
    }

    public static Product newLockerProductFromEanBlocking(Context context, String ean, ContentObserver observer) {
        // A null context or an empty EAN returns null without any lookup; the observer may be
        // null, as the two-argument overload passes it.
        if (context == null || TextUtils.isEmpty(ean)) {
            return null;
        }

        return new LockerProduct(context, ean, observer);
    }

    /**
     * A miss builds a PurchasableProduct at the given row, copies it to a ParcelableProduct and
     * stores it. The declared return type is Product, but the value handed back is always the
     * parcelable copy.
     */
    public static Product newCachedPurchasableProductFromCursorAtPosition(Cursor cursor, int position) {
        ProductCursorKey key = new ProductCursorKey(cursor, position);
        ParcelableProduct productInfo = sPurchasableProductCache.get(key);
        if (productInfo == null) {
            productInfo = ParcelableProduct.copyOf(new PurchasableProduct((SmartProductCursor) cursor, position));
            synchronized (Products.sPurchasableProductCache) {
                Products.sPurchasableProductCache.put(key, productInfo);
            }
        }
        return productInfo;
    }

    public static Product newPurchasableProductFromEanBlocking(Context context, String ean) {
        return newPurchasableProductFromEanBlocking(context, ean, null, null);
    }

    public static Product newPurchasableProductFromEanBlocking(Context context, String ean, BnCloudRequestSvcManager bnCloudRequestSvcManager, ContentObserver observer) {
        // Same null and empty guard as the locker variant; the request manager and observer may
        // both be null, as the two-argument overload passes them.
        if (context == null || TextUtils.isEmpty(ean)) {
            return null;
        }

        return new PurchasableProduct(context, ean, bnCloudRequestSvcManager, observer);
    }

    public static Parcelable getParcelableProduct(Product product) {
        if (null == product) return null;

        return ParcelableProduct.copyOf(product);
    }

    public static ParcelableProduct newParcelableLockerProduct(Context context, String ean) {
        // The live product is copied only if isValid() holds and is then closed in either case, so
        // the result outlives its source; an unknown or invalid EAN yields null.
        final Product p = newLockerProductFromEanBlocking(context, ean);
        ParcelableProduct result = null;

        if (p != null) {
            if (p.isValid())
                result = ParcelableProduct.copyOf(p);
            p.close();
        }

        return result;
    }

    public static Product newParcelableProductFromUri(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath))
            return null;

        if (filePath.contains("file://")) {
            filePath = Uri.parse(filePath).getPath();
        }

        Product iBook = null;

        if (filePath.contains("B&N Downloads")) {
            // The file name is split on underscores and hyphens and the first token taken as the
            // EAN, e.g. 9781234567890_sample.epub gives 9781234567890. A first token containing
            // non-digits leaves iBook null.
            String digits[] = new File(filePath).getName().split("_|-");

            if (digits.length > 0) {
                String ean = digits[0];
                if (isValidEan(ean)) {
                    iBook = Products.newParcelableLockerProduct(context, ean);
                }
            }

        } else {
            // Fields not taken from the scanned item are fixed: product type 0, format code RU,
            // locker status 0, publication date 0, no sample or mark-as-read flag, no thumbnail or
            // subscription EAN, and the current time as last access.
            SideLoadedItem item = SideLoadingUtils.createFromFilePath(context, filePath, "");
            String launcherType = ReaderUtils.getLauncherTypeName(ContentUtil.getType(filePath));

            ParcelableProduct.ProductBuilder manualBuilder = new ParcelableProduct.ProductBuilder();
            manualBuilder.setEan(item.getEan());
            manualBuilder.setLocalFilePathRaw(item.getFilePath());
            manualBuilder.setLauncherType(launcherType);
            manualBuilder.setCoverImageUri(item.getLocalCoverImagePath());
            manualBuilder.setThumbImageUri(null);
            manualBuilder.setSubscriptionEan(null);
            manualBuilder.setProductType(0);
            manualBuilder.setFormatCode("RU");
            manualBuilder.setAuthor(item.getAuthor());
            manualBuilder.setPublisher(item.getPublisher());
            manualBuilder.setSample(false);
            manualBuilder.setTitle(item.getTitle());
            // The file length is cast to int, so a file longer than Integer.MAX_VALUE bytes wraps
            // to a wrong, possibly negative size.
            manualBuilder.setFileSize((int) new File(item.getFilePath()).length());
            manualBuilder.setPublicationDate(0L);
            manualBuilder.setSideloaded(true);
            manualBuilder.setLockerStatus(0);
            manualBuilder.setDateLastAccessed(System.currentTimeMillis());
            manualBuilder.setMarkAsRead(false);

            iBook = manualBuilder.build();
        }

        return iBook;
    }

    public static LibraryItemCursor getLibraryItemCursorByEans(Context context, ArrayList<String> eans) {
        // The DAO is released before returning, but the cursor is left open and the caller must
        // close it; the EAN list is passed as the query's filter, with stacks included.
        LibraryDao dao = new LibraryDao(context, false);
        LibraryItemCursor cursor = dao.query(LibraryDao.DaoMediaType.PRODUCTS, null, LibraryDao.DaoQueryType.WITH_STACKS, 0, eans);
        dao.release();

        return cursor;
    }

    public static Product getDeferredSampleProduct(Context context, String ean) {
        LibraryDao dao = new LibraryDao(context, false);
        // Queries all media types for this one EAN. When a row exists the cursor is not closed
        // here and stays under the returned live product; only an empty cursor is closed. Returns
        // null when nothing matches.
        LibraryItemCursor cursor = dao.query(LibraryDao.DaoMediaType.ALL, null, LibraryDao.DaoQueryType.WITH_STACKS, 0, new ArrayList<String>(Collections.singletonList(ean)));
        Product product = null;
        if (cursor.getCount() > 0) {
            product = Products.newLockerProductFromCursorAtPosition(cursor, 0);
        } else {
            cursor.close();
        }

        // The DAO is released even when the cursor stays open for the product.
        dao.release();
        return product;
    }

    public static Product getSideloadedProduct(Context context, String ean) {
        // Opens the DAO with true instead of false and queries without stacks; the first row is
        // copied to a ParcelableProduct so the cursor can be closed before returning.
        LibraryDao dao = new LibraryDao(context, true);
        LibraryItemCursor cursor = dao.query(LibraryDao.DaoMediaType.ALL, null, LibraryDao.DaoQueryType.WITHOUT_STACKS, 0, new ArrayList<String>(Collections.singletonList(ean)));
        ParcelableProduct product = null;
        if (cursor.getCount() > 0) {
            product = Products.newParcelableLockerProductFromCursorAtPosition(cursor, 0);
        }
        cursor.close();
        dao.release();
        return product;
    }

    public static boolean isValidEan(String ean) {
        boolean isValid = true;
        // Only null or a string containing a non-digit is rejected and logged; length and check
        // digit are not examined, so 123 passes.
        if (ean == null || !TextUtils.isDigitsOnly(ean)) {
            isValid = false;
        }
        if (!isValid) {
            Log.i(TAG, "Invalid Ean =" + ean);
        }
        return isValid;
    }

    public static boolean removeFromDevice(Context cx, Product product) {

        // Order matters: the permission check comes first, apps are uninstalled by broadcast and
        // return true at once, and for other content the file is deleted before the provider rows,
        // download entries, side files, media index and thumbnail are cleaned up. The return value
        // only reflects whether a product row with this file path had its _data cleared.
        if (product.isUserAllowedToRemoveFileFromDevice(cx) == false) {
            return false;
        }

        if (product.isApp()) {
            Intent i = new Intent("com.bn.action.REQUEST.BNUNINSTALL");
            i.putExtra("pkg.uninstallation.name", product.getAppPackageName());
            AndroidUtils.sendBroadcastForO(cx, i);
            return true;
        }

        int result = 0;
        // The path is read once and reused as the key for every later cleanup step, since the
        // product row's _data is cleared below.
        String contentfilepath = product.getLocalFilePath();
        IOUtils.deleteFile(contentfilepath);

        // Update PeldaVexProvider
        Uri actProductsUri = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT;
        // Matching by the stored file path rather than by EAN clears _data only on rows that point
        // at this exact file.
        String select = "_data=?";
        String[] selectionArgs = new String[]{contentfilepath};
        ContentValues productsValues = new ContentValues();

        productsValues.put("_data", (String) null);
        result = cx.getContentResolver().update(actProductsUri, productsValues, select, selectionArgs);

        // Update PeldaVexProvider Entitlement
        Uri actEntitlementUri = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT;
        long profileId = Profile.getCurrentProfileInfo(cx.getContentResolver()).getId();
        String ean = product.getEan();
        ContentValues entitlementValues = new ContentValues();
        entitlementValues.clear();
        // The entitlement gets skipAutoDownload set to 1; the same values are used by both profile
        // branches below.
        entitlementValues.put("skipAutoDownload", 1);

        // delete the entries associated with the ean in the download manager db
        DownloadUtils.deleteDownloadEntry(cx, contentfilepath, ean);

        // A profile id of 0 widens the update to every entitlement row for this EAN; otherwise
        // only the current profile's row is marked.
        if (profileId != 0) {
            String[] entitlementSelectionArgs = new String[]{ean, Long.toString(profileId)};
            String entitlementSelect = "ean=? AND profileId=?";

            cx.getContentResolver().update(actEntitlementUri, entitlementValues, entitlementSelect, entitlementSelectionArgs);
        } else {
            String[] entitlementSelectionArgs = new String[]{ean};
            String entitlementSelect = "ean=?";
            cx.getContentResolver().update(actEntitlementUri, entitlementValues, entitlementSelect, entitlementSelectionArgs);
        }

        // if it's an epib book, remove it from open_history and epib directory.
        if ((!TextUtils.isEmpty(product.getLauncherType()) && product.getLauncherType().equals("epib")) || contentfilepath.contains("epib")) {
            try {
                // The history log is read as a list of lines. The directory name is the file name
                // without its last extension with dots turned into underscores, e.g. book.v2.epub
                // gives book.v2 and then the folder book_v2 under the epib directory.
                List<String> open_history_array = IOUtils.readLines(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log");
                String filePathBase = IOUtils.getFileName(contentfilepath);
                int index = filePathBase.lastIndexOf(".");
                filePathBase = filePathBase.substring(0, index);
                // break ends the loop right after the list is modified, so iteration never
                // continues over the changed list; only the first matching line is removed and the
                // log is rewritten with the remaining lines.
                for (String item : open_history_array) {
                    if (item.equals(contentfilepath)) {
                        open_history_array.remove(item);
                        IOUtils.writeToEbibList(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log", false, open_history_array);
                        break;
                    }
                }
                filePathBase = filePathBase.replaceAll("\\.", "_");
                if (D.D) {
                    Log.d(TAG, "removeFromDevice: Delete epib directory: " + filePathBase);
                }
                File epibDirFile = new File(NookApplication.getMainFilePath() + "/epib/" + filePathBase);
                IOUtils.deleteDirectory(epibDirFile);
            } catch (IOException e) {
                if (D.D) {
                    Log.d(TAG, "removeFromDevice: " + e.toString());
                }
            }
        }

        // Remove related epib files in salt folder
        try {
            // Every file in the salt folder whose name starts with the name IOUtils.getFileName
            // returns, extension kept, is deleted; e.g. for book.epub, both book.epub.salt and
            // book.epub_1 match. Any exception is swallowed, so this step never stops the removal.
            String filePathBase = IOUtils.getFileName(contentfilepath);
            String filePath = NookApplication.getRMSDKSaltFilePath();
            File rmsdkDir = new File(filePath);
            if (rmsdkDir.exists()) {
                final String _filePathBase = filePathBase;

                String[] files = rmsdkDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.startsWith(_filePathBase)) {
                            return true;
                        }
                        return false;
                    }
                });
                // If list() returns null the loop throws, and the surrounding catch absorbs it.
                for (String item : files) {
                    if (D.D) Log.d(TAG, "Delete epib embed files:" + item);
                    IOUtils.deleteFile(filePath + "/" + item);
                }
            }
        } catch (Exception e) {
            //Ignore
        }

        // Update MediaProvider if it's video.
        if (product.isVideo()) {
            // Asks the media scanner to rescan the deleted video's path so the media index
            // reflects the removal.
            final Uri mediaStoreUri = Uri.fromFile(new File(contentfilepath));
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaStoreUri);
            AndroidUtils.sendBroadcastForO(cx, mediaScanIntent);
        }

        // Delete thumbnail
        ThumbnailUtils.deleteThumbnailByPath(cx, contentfilepath);

        return result > 0;
    }

    /** Notes now as the first play time of a video that was never played, which starts a rental's 24 hours. */
    public static boolean updateVideoFirstPlayTime(Context cx, Product product) {
        // Null or non-video products return false without a query. The where clause only matches
        // rows with no positive firstPlayTime, so the first call stamps the time and later calls
        // update 0 rows and return false. The row is matched by getLockerEan(), not getEan().
        if (product == null || !product.isVideo()) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("firstPlayTime", System.currentTimeMillis());
        int updated = cx.getContentResolver().update(PeldaVexStore.Docs.NookVideos.EXTERNAL_CONTENT_URI, cv,
                "ean=? AND (firstPlayTime IS NULL OR firstPlayTime<=0)", new String[] {product.getLockerEan()});
        return updated > 0;
    }

    public static boolean updateArchived(Context cx, String ean, boolean archive) {
        Uri u = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT;
        String where = "ean=?";
        String selArgs[] = new String[1];
        selArgs[0] = ean;
        ContentValues cv = new ContentValues();
        // Archiving also clears _data, detaching the stored file path; restoring to active leaves
        // _data untouched. Returns whether any product row with this EAN changed.
        cv.put("locker_status", archive ? Product.LOCKER_STATUS_ARCHIVED : Product.LOCKER_STATUS_ACTIVE);

        if (archive) {
            cv.put("_data", (String) null);
        }
        int updated = cx.getContentResolver().update(u, cv, where, selArgs);
        return updated > 0;
    }

    public static int getProductsCountwithSideload(final Context cx) {

        final Uri u = PeldaVexStore.Docs.LibraryItems.EXTERNAL_CONTENT_URI;
        final String[] projection = {"count(*) AS count"};
        // Counts in one aggregate query, excluding subscriptions and DICT items; SQL IS NOT also
        // keeps rows where those columns are null. Returns 0 if no cursor or no row comes back.
        final String where = "isSubscription IS NOT 1 AND dc_item_type IS NOT 'DICT'";
        final String[] selectionArgs = null;
        final String sortOrder = null;

        Cursor cursor = cx.getContentResolver().query(
                u,
                projection,
                where,
                selectionArgs,
                sortOrder);
        int itemCount = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                itemCount = cursor.getInt(0);
            }
            cursor.close();
        }
        Log.d(TAG, "getProductsCountwithSideload " + itemCount);
        return itemCount;
    }

    public static boolean deleteLockerItem(Context cx, String ean) {
        // With shop password protection on, nothing is changed: a warning dialog is posted and
        // false returned. Otherwise the row is marked deleted with its download time reset to 0,
        // and the delete broadcast goes out only if at least one row changed.
        if (isShopPasswordProtected(cx)) {
            showPasswordProtectionWarning(cx);
            return false;
        }
        Uri u = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT;
        String where = "ean=?";
        String selArgs[] = new String[1];
        selArgs[0] = ean;

        ContentValues cv = new ContentValues();
        cv.put("locker_status", Product.LOCKER_STATUS_DELETED);
        cv.put("fileDownloadTime", 0);

        int update = cx.getContentResolver().update(u, cv, where, selArgs);
        boolean deleted = update > 0;
        if (deleted) {
            Intent deleteIntent = new Intent("com.bn.nook.intent.action.do.delete");
            deleteIntent.putExtra("com.bn.intent.extra.delete.ean", ean);
            AndroidUtils.sendBroadcastForO(cx, deleteIntent);
        }
        return deleted;
    }

    public static boolean deleteSideloadItem(Context cx, Product product) {
        // Each cover delete sits in its own try, so a missing URI (new File(null) throws) does not
        // stop the other; the method returns true unless the helper call throws.
        try {
            File coverImage = new File(product.getCoverImageUri());
            coverImage.delete();
        } catch (Exception e) {
        }
        try {
            File coverImage = new File(product.getThumbImageUri());
            coverImage.delete();
        } catch (Exception e) {
        }
        ProductHelper.deleteSideloadFiles(cx, product);

        return true;
    }

    /**
     * The purchase passcode of the shop settings, where they store it.
     */
    private static boolean isShopPasswordProtected(Context cx) {
        return ShopPreferences.isPasswordProtectionEnabled();
    }

    private static void showPasswordProtectionWarning(final Context ctx) {
        // Posting to the main looper lets deleteLockerItem be called from a background thread,
        // since dialogs must be built and shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ctx);
                builder.setTitle(ctx.getString(R.string.permission_denied));
                builder.setMessage(ctx.getString(R.string.delete_protected));

                // The positive button opens shop settings; the negative button only cancels the
                // dialog.
                builder.setPositiveButton(
                        ctx.getString(R.string.go_to_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                CommonLaunchUtils.openShopSettings(ctx);

                            }
                        }
                );
                builder.setNegativeButton(ctx.getString(android.R.string.cancel), (DialogInterface.OnClickListener) (dialog, which) -> dialog.cancel());
                builder.show();

            }
        });
    }


    public static void triggerDownload(Context context, String ean, Product product) {
        triggerDownload(context, ean, product, null);
    }

    public static void triggerDownload(Context context, String ean, Product product, String lendingLoanId) {

        // The shared flag is set before dispatching, so it records that a download was requested,
        // not that it finished. Bundled products trigger a sync of the device content category
        // instead of a per-EAN download intent; lendingLoanId, possibly null, is only used on the
        // per-EAN path.
        mIsDownloadSuccessful = true;
        if (product.isBundled()) {
            CloudUtils.syncDeviceContentCategory(context);
        } else {
            CloudUtils.sendDownloadIntent(context, ean, product.getProductType(), false, lendingLoanId);
        }
    }

    private static void insertUserTriggerInfo(Context context, String ean) {
        // Records a row allowing cellular use for this EAN; resumeDownloadWithCellNetworkCheck
        // later counts these rows to resume without asking again. Repeated inserts for the same
        // EAN are not deduplicated here.
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("allow_using_cell_net", true);
        context.getContentResolver().insert(Downloads.Impl.USER_TRIGGER_INFO_URI, values);
    }

    public static boolean triggerDownloadFromWidget(Context context, String ean, Product product, final Activity activity) {
        // Passes the activity so it is finished after a direct download or when the confirmation
        // dialog closes.
        return triggerDownloadWithUserConfirm(context, ean, product, null, activity);
    }

    public static boolean triggerDownloadWithUserConfirm(Context context, String ean, Product product) {
        return triggerDownloadWithUserConfirm(context, ean, product, null, null);
    }

    public static boolean triggerDownloadWithUserConfirm(final Context context, final String ean, final Product product, final String lendingLoanId) {
        return triggerDownloadWithUserConfirm(context, ean, product, lendingLoanId, null);
    }

    public static boolean triggerDownloadWithUserConfirm(final Context context, final String ean, final Product product, final String lendingLoanId, final Activity activity) {
        // Downloads at once when Wi-Fi is connected, the always-download preference is on, or the
        // size is under 20971520 bytes; otherwise asks before using cellular data. Example: on
        // cellular with the preference off, a 5,000,000-byte file downloads at once and gets a
        // trigger row, while a 30,000,000-byte file shows the dialog. Both of these paths return
        // true.
        mIsDownloadSuccessful = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean hasWifi = (wifi != null && wifi.isConnected());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean downloadAllEnabled = pref.getBoolean("pref_always_download", false);
        long fileSize = 0;
        try {
            // A product without a file size raises NoSuchElementException; the user is then asked
            // with the unknown-size message, and the result is the shared flag as it stands after
            // the dialog is shown.
            fileSize = product.getFileSize();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            Log.e(TAG, "triggerDownloadWithUserConfirm: fileSize missing!!!");
            return showDownloadConfirmationOverCellular(context, ean, product, lendingLoanId, activity, false);
        }
        if (hasWifi || downloadAllEnabled || fileSize < 20971520L) {
            Log.d(TAG, "User trigger downloads, download it, hasWifi:" + hasWifi + ", fileSize:" + fileSize);
            // Only files below the threshold get a cellular-approval row; a large file downloaded
            // over Wi-Fi or by preference records none, so a later resume on cellular still asks.
            if (fileSize < 20971520L) {
                insertUserTriggerInfo(context, ean);
            }
            triggerDownload(context, ean, product, lendingLoanId);
            // The host activity is closed once the download is handed off; on the dialog path the
            // dismiss listener closes it instead.
            if (activity != null) {
                activity.finish();
            }
        } else {
            showDownloadConfirmationOverCellular(context, ean, product, lendingLoanId, activity, true);
        }
        return true;
    }

    public static void triggerRedownload(Context context, String ean, Product product) {
        triggerRedownload(context, ean, product, true);
    }

    public static void triggerRedownload(Context context, String ean, Product product, boolean fetchHashInfo) {
        // Redownload sequence: optionally broadcast a hash fetch, remove the local copy, broadcast
        // the product-delete action, then run the normal confirmed download. With no product
        // passed, one is looked up by EAN as a parcelable copy; if that fails, nothing beyond the
        // hash broadcast happens.
        Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
        intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean", ean);

        final Product iProduct = product == null ? newParcelableLockerProduct(context, ean) : product;
        if (fetchHashInfo) {
            AndroidUtils.sendBroadcastForO(context, new Intent("com.bn.nook.intent.action.fetch.cchash"));
        }
        if (iProduct != null) {
            removeFromDevice(context, iProduct);
            AndroidUtils.sendBroadcastForO(context, intent);
            triggerDownloadWithUserConfirm(context, ean, iProduct);
        }
    }

    private static boolean showDownloadConfirmationOverCellular(final Context context, final String ean, final Product product, final String lendingLoanId, final Activity transparentActivity, boolean isFileSizeChecked) {
        // true means the size is known and at or above the threshold, false means it could not be
        // read; each picks its own message.
        int messageId = isFileSizeChecked ? R.string.wifi_only_dialog_message : R.string.wifi_only_dialog_message_file_size_unknown;
        // Only an activity can host the dialog; from other contexts the confirmation screen asks.
        if (!(context instanceof Activity)) {
            // The flag is returned as it stands; the confirmation screen's outcome is not awaited.
            CommonLaunchUtils.openCellularConfirmation(context, ean);
            return mIsDownloadSuccessful;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.wifi_only_dialog_title);
            builder.setMessage(messageId);
            // "Just once" records the cellular approval before starting the download, so a later
            // resume of this EAN skips the dialog; download errors are only logged.
            builder.setNeutralButton(R.string.wifi_only_dialog_just_once, (dialog, which) -> {
                insertUserTriggerInfo(context, ean);
                try {
                    triggerDownload(context, ean, product, lendingLoanId);
                } catch (Exception e) {
                    Log.d(TAG, "download()", e);
                }
            });
            builder.setNegativeButton(R.string.wifi_only_dialog_no, (dialog, which) -> dialog.cancel());
            // Any dismissal, by a button or by back, finishes the transparent host activity if one
            // was passed.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (transparentActivity != null) {
                        transparentActivity.finish();
                    }
                }
            });
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d(TAG, "Can't find window token, looks like activity is finished");
        }

        return mIsDownloadSuccessful;
    }

    public static void playAudiobook(Context context, ParcelableProduct book) {
        playAudiobookWithBundle(context, book, null);
    }

    /**
     * Asks the audiobook player to play the book by broadcast. Only "launch_from_widget" is taken
     * from the bundle.
     */
    public static void playAudiobookWithBundle(Context context, ParcelableProduct book, Bundle bundle) {
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.play.audiobook");
        // The book travels as a Parcelable extra; with no bundle the widget extra is left out
        // entirely rather than set to false.
        intent.putExtra("product_details_product", book);
        if (bundle != null) {
            intent.putExtra("launch_from_widget", bundle.getBoolean("launch_from_widget", false));
        }
        ActivityHelper.sendBroadcast(context, intent);
    }

    public static void sendPauseDownloadIntent(Context context, String ean) {
        sendControlDownloadIntent(context, ean, 1);
    }

    public static void sendResumeDownloadIntent(Context context, String ean) {
        sendControlDownloadIntent(context, ean, 0);
    }

    public static void sendCancelDownloadIntent(Context context, String ean) {
        sendControlDownloadIntent(context, ean, 2);
    }

    private static void sendControlDownloadIntent(Context context, String ean, int control) {
        // Control codes carried in one broadcast action, keyed by EAN: resume sends 0, pause 1,
        // cancel 2.
        Intent intent = new Intent("com.bn.nook.download.DOWNLOAD_CONTROL");
        intent.putExtra("com.bn.nook.download.ean", ean);
        intent.putExtra("com.bn.nook.download.EXTRA_CONTROL", control);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    public static void resumeDownloadWithCellNetworkCheck(Context context, String ean, long fileSize) {
        // Supplies a listener that does nothing, since the full overload rejects null.
        resumeDownloadWithCellNetworkCheck(context, ean, fileSize, new OnSelectDownloadByCellularListener() {
            @Override
            public void onSelect() {

            }
        });
    }

    public static void resumeDownloadWithCellNetworkCheck(Context context, final String ean, long fileSize, final OnSelectDownloadByCellularListener
            onSelectDownloadByCellularListener) {

        // A null listener fails fast, before any network check or dialog.
        if (onSelectDownloadByCellularListener == null) {
            throw new IllegalArgumentException("Null OnSelectDownloadByCellularListener");
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean hasWifi = (wifi != null && wifi.isConnected());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean downloadAllEnabled = pref.getBoolean("pref_always_download", false);

        if (hasWifi || downloadAllEnabled || fileSize < 20971520L) {
            // Wi-Fi is connected, always-download is enabled or the file is below the cellular threshold:
            // resume without asking the user.
            Log.d(TAG, "User trigger downloads, ean:" + ean + ", hasWifi:" + hasWifi + ", fileSize:" + fileSize);
            Products.sendResumeDownloadIntent(context, ean);
            onSelectDownloadByCellularListener.onSelect();
        } else {
            // On cellular with a large file, an existing approval row for the EAN, from an earlier
            // "just once" choice or a small-file trigger, lets the resume go ahead with no dialog;
            // a count of 0 asks first. Example: after the user chose "just once" for this EAN,
            // count is at least 1 and the resume is sent directly.
            int count = 0;
            Cursor shopBooksCursor = context.getContentResolver().query(Downloads.Impl.USER_TRIGGER_INFO_URI,
                    new String[]{"count(*) AS count"},
                    "ean=?",
                    new String[]{ean},
                    null
            );
            if (shopBooksCursor != null) {
                if (shopBooksCursor.moveToFirst()) {
                    count = shopBooksCursor.getInt(0);
                }
                shopBooksCursor.close();
            }

            if (count == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.wifi_only_dialog_title);
                builder.setMessage(R.string.wifi_only_dialog_message);
                // Approving records the row, resumes and notifies the listener; declining cancels
                // the dialog and the listener is never called.
                builder.setNeutralButton(R.string.wifi_only_dialog_just_once, (dialog, which) -> {
                    insertUserTriggerInfo(context, ean);
                    Products.sendResumeDownloadIntent(context, ean);
                    onSelectDownloadByCellularListener.onSelect();
                });
                builder.setNegativeButton(R.string.wifi_only_dialog_no, (dialog, which) -> dialog.cancel());
                builder.show();
            } else {
                Products.sendResumeDownloadIntent(context, ean);
                onSelectDownloadByCellularListener.onSelect();
            }
        }
    }

    public static Product getSocialProduct(Context context, String ean, BnCloudRequestSvcManager bnCloudRequestSvcManager) {
        // Prefers the locker entry; when it is missing or invalid, falls back to a purchasable
        // product fetched through the given request manager. The returned product is open and the
        // caller closes it, as getSharingUrl does.
        Product product = newLockerProductFromEanBlocking(context, ean);
        if (product == null || !product.isValid()) {
            product = newPurchasableProductFromEanBlocking(context, ean, bnCloudRequestSvcManager, null);
        }
        return product;
    }

    public static String getSharingUrl(Context context, String ean, BnCloudRequestSvcManager bnCloudRequestSvcManager) {
        Product product = getSocialProduct(context, ean, bnCloudRequestSvcManager);
        // The product is only needed for the URL and is closed right after it is built.
        String contentLink = getSharingUrl(context, product);

        if (product != null)
            product.close();

        return contentLink;
    }

    public static String getSharingUrl(Context context, String ean) {
        // Same fallback as getSocialProduct, but with no request manager or observer.
        Product product = newLockerProductFromEanBlocking(context, ean);
        if (product == null || !product.isValid()) {
            product = Products.newPurchasableProductFromEanBlocking(context, ean);
        }
        String contentLink = getSharingUrl(context, product);

        if (product != null)
            product.close();

        return contentLink;
    }

    public static String getSharingUrl(Context context, Product product) {
        // The link is built from getPurchaseableEan(); a null or invalid product gives null.
        if (product != null && product.isValid()) {
            return "http://www.bookshop.example/w/?ean=" + product.getPurchaseableEan();
        }

        return null;
    }

    public static String getSampleEanFromProductEan(LibraryDao dao, String ean) {
        String sampleEan = null;
        // Scans every row returned for the EAN and returns the EAN of the first sample among them,
        // or null when none is a sample or the cursor is null. The products built on the cursor
        // are not closed one by one; closing the cursor at the end is the only cleanup.
        LibraryItemCursor cursor = dao.queryLibraryItemByEan(ean, null);
        if (cursor != null) {
            for (int j = 0; j < cursor.getCount(); j++) {
                Product sampleProduct = newLockerProductFromCursorAtPosition(cursor, j);
                if (sampleProduct.isSample()) {
                    sampleEan = sampleProduct.getEan();
                    break;
                }
            }
            cursor.close();
        }
        if (D.D) {
            Log.d(TAG, "getSampleEanFromProductEan " + ean + " sample " + sampleEan);
        }
        return sampleEan;
    }

    /**
     * Called after a resume is actually sent, whether directly or from the dialog.
     */
    public interface OnSelectDownloadByCellularListener {
        void onSelect();
    }

    public static void releaseLockerProductCache() {
        // Keys of closed cursors are gathered first and removed in a second loop, so the keySet is
        // never changed while it is being iterated; entries for open cursors stay.
        ArrayList<ProductCursorKey> removing = new ArrayList<ProductCursorKey>();
        synchronized (sLockerProductCache) {
            for (ProductCursorKey cursor : sLockerProductCache.keySet()) {
                if (cursor.isClosed()) {
                    removing.add(cursor);
                }
            }

            for (ProductCursorKey cursor : removing) {
                sLockerProductCache.remove(cursor);
            }
        }
        removing.clear();
    }

    public static void releasePurchasableProductCache() {
        // Clears every purchasable entry regardless of cursor state.
        synchronized (sPurchasableProductCache) {
            sPurchasableProductCache.clear();
        }
    }

    public static void showProductMetadata(Product iBook, Context ctx) {
        // Shows the product's toString() in a dialog that closes on an outside touch; the context
        // must be able to host a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Item Metadata:");
        builder.setMessage(iBook.toString());
        builder.setNeutralButton(android.R.string.ok, null);
        final Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Identifies a cached row by cursor and position; equality uses the cursor's own equals plus
     * the position, so the same row of two different cursor objects gives two keys unless their
     * equals says otherwise.
     */
    private static class ProductCursorKey {
        private final Cursor mCursor;
        private final int mPosition;

        public ProductCursorKey(Cursor cursor, int position) {
            mCursor = cursor;
            mPosition = position;
        }

        public boolean isClosed() {
            // A null cursor counts as closed, so such keys are evicted by
            // releaseLockerProductCache.
            return mCursor == null || mCursor.isClosed();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            final ProductCursorKey other = (ProductCursorKey) obj;

            if (mPosition != other.mPosition)
                return false;

            if (mCursor != null ? !mCursor.equals(other.mCursor) : other.mCursor != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Example: a cursor hashing to 10 at position 3 gives 10 * 32 + 3 = 323; a null cursor
            // hashes to its position alone. Overflow in the multiply just wraps, which still gives
            // a valid hash.
            return mCursor == null ? mPosition : (mCursor.hashCode() * 32 + mPosition);
        }
    }

    public static Product getLastReadProduct(final LibraryDao dao) {
        // Looks up the current profile through the application context and delegates.
        final long profileId = Profile.getCurrentProfileInfo(NookApplication.getContext().getContentResolver()).getId();
        return getLastReadProduct(dao, profileId);
    }

    public static Product getLastReadProduct(final LibraryDao dao, long profileId) {
        final Context context = NookApplication.getContext();
        Product product = null;

        // Walks items newest first and returns a parcelable copy of the first valid one that has
        // an LRP entry in the sync DB or, failing that, the local DB. Copying lets the cursor
        // close before returning; null if no item qualifies.
        final CursorWrapper cursor = dao.query(LibraryDao.DaoMediaType.EVERYTHING, LibraryDao.DaoSortType.MOST_RECENT, LibraryDao.DaoQueryType.WITHOUT_STACKS, new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY, LibraryDao.DaoExtraFilter.RECENT_DRAWER});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int pos = cursor.getPosition();
                    final Product candidate = newLockerProductFromCursorAtPosition(cursor, pos);
                    if (candidate.isValid()) {
                        if (LRPUtils.isLRPExistInSyncDB(context, profileId, candidate.getEan())
                                || LRPUtils.isLRPExistInLocalDB(context, profileId, candidate.getEan())) {
                            product = ParcelableProduct.copyOf(candidate);
                            break;
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return product;
    }

    /**
     * If a LRP in SyncDB exists for Recent Books lib item, that's the latest book read.
     * If no LRP in SyncDB exists, then read LRP from LocalDB. So get local LRP count at the beginning helps the efficiency.
     * If lrp count is 0, no need to query db.
     * If not, query db to get the latest LRP one and check sync db and local db.
     */
    public static Product getLastReadProductIfLocalLRPExist(final Context context, final LibraryDao dao, long profileId) {
        // A local LRP count of 0 returns null without querying the library, even if the sync DB
        // has entries.
        if (LRPUtils.getCountOfLocalLRP(context, profileId) == 0) {
            return null;
        }

        return getLastReadProduct(dao, profileId);
    }


    public static int getProductCount(Context context) {
        int count = 0;
        LibraryDao dao = new LibraryDao(context, true);
        Cursor cursor = null;

        try {
            // The COUNT_QUERY filter makes the first column of the first row hold the count; any
            // exception is printed and 0 returned, and the DAO is released after the cursor is
            // closed.
            cursor = dao.query(LibraryDao.DaoMediaType.ALL, LibraryDao.DaoSortType.MOST_RECENT, LibraryDao.DaoQueryType.WITHOUT_STACKS, new LibraryDao.ExtraFilter[]{LibraryDao.DaoExtraFilter.COUNT_QUERY});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        dao.release();

        return count;
    }
}
