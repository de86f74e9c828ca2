/*
 * Renders product views to PNG files in a cache subdirectory for a list of EANs, then broadcasts
 * ACTION_PV2_BITMAP_READY. onStartCommand posts the list as message 1 to a Handler. The generating
 * flag and hasMessages make sure only one run is queued or active at a time, and later requests
 * are dropped. buildBitmapPath names each file from a BadgeInfo, and getPv2Bitmap decodes the same
 * path for readers. Building a path also broadcasts ACTION_PVG_GEN_START, which WidgetApplication
 * uses to bind this service. onCreate deletes cache files older than 24 hours.
 */
package com.lorvoro.home.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ProductViewBitmapGeneratorService extends Service {
    ProductViewBitmapUtil generator = new ProductViewBitmapUtil(ProductView2.ProductMix.MIXED, 11, true);
    private Handler handler;
    private Context appContext;
    private final int maxFiles = 1;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private final int maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Starts with a slash because it is joined to the cache directory path by string
     * concatenation.
     */
    private static String cacheSubdir = "/pv2";
    private boolean generating = false;

    public ProductViewBitmapGeneratorService() {
        super();
        // The no-argument Handler uses the looper of the thread that constructs the service, so
        // each generation run happens on that thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    return;
                }
                // Set before any work so onStartCommand drops requests that arrive while this run
                // is in progress.
                generating = true;
                com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Start to generate bitmap");
                ArrayList<String> eans = (ArrayList<String>)msg.obj;
                // A null ean list clears the flag and returns without sending the ready broadcast.
                if (eans == null) {
                    generating = false;
                    return;
                }

                LibraryDao libraryDao = new LibraryDao(getContext(ProductViewBitmapGeneratorService.this),false);
                Cursor cursor = libraryDao.query(LibraryDao.DaoMediaType.ALL,null, LibraryDao.DaoQueryType.WITHOUT_STACKS,0,eans);
                if (cursor != null) {
                    // Rows are read by position. An exception on one product is caught below, so
                    // the remaining rows are still processed.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        try {
                            ParcelableProduct product = Products.newParcelableLockerProductFromCursorAtPosition(cursor, i);
                            if (product != null) {
                                BadgeInfo badgeInfo = generator.getBadgeInfoByProduct(product);
                                String path = getBitmapPath(getContext(ProductViewBitmapGeneratorService.this),
                                        badgeInfo);
                                File bitmapFile = new File(path);
                                // The file name encodes the product's file path, download state
                                // and ribbon tag, so an existing file is reused until the age
                                // pruning removes it.
                                if (bitmapFile.exists()) {
                                    continue;
                                }
                                Bitmap bitmap = generator.loadBitmapFromProductView(getContext(ProductViewBitmapGeneratorService.this), product, null);
                                try {
                                    FileOutputStream out = new FileOutputStream(bitmapFile);
                                    try {
                                        // PNG is lossless, so the quality argument of 0 has no
                                        // effect on the output.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                                    } finally {
                                        out.close();
                                    }
                                } catch (FileNotFoundException me) {
                                    me.printStackTrace();
                                    com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Can't save pv2 bitmap file:" + path);
                                }
                            }
                        } catch (Exception e) {
                            com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService","Generate bitmap failed, got exception:" +e);
                        }
                    }

                    cursor.close();
                }

                libraryDao.release();
                // Sent after every non-null list, even when the cursor was null or every product
                // failed.
                ActivityHelper.sendBroadcast(getContext(ProductViewBitmapGeneratorService.this), new Intent("com.lorvoro.home.widget.ACTION_PV2_BITMAP_READY"));
                generating = false;
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getContext returns this field, so it is null until onCreate has run.
        appContext = this;
        ensureCacheDir();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            ArrayList<String> eans = intent.getStringArrayListExtra("eans");
            // A request that arrives while a run is queued or active is logged and dropped, and
            // its EANs are not kept. A null list is still posted and ends the run early in
            // handleMessage.
            if (!handler.hasMessages(1) && !generating) {
                handler.obtainMessage(1, eans).sendToTarget();
            } else {
                com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Generate PV2 bitmap task is running, skip it");
            }

            com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Got start command, eanCount:" + (eans == null ? 0 : eans.size()));
        }

        // The default return restarts the service as sticky. The null intent from such a restart
        // is ignored by the check at the top.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * mkdir creates only the last level, the subdirectory under the app cache directory. Pruning
     * runs only once that path is a directory.
     */
    public void ensureCacheDir() {
        File dir = new File(appContext.getCacheDir() + cacheSubdir);
        if (!dir.exists()) {
            com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Create pv2 bitmap cache folder");
            dir.mkdir();
        }

        if (dir.exists() && dir.isDirectory()) {
            removeOldFiles(dir);
        }
    }

    /**
     * Deletes only regular files last modified more than maxAgeMillis ago. For example, a file
     * written 25 hours ago is removed and one written 23 hours ago is kept. Subdirectories are
     * left alone.
     */
    private void removeOldFiles(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }

        long now = System.currentTimeMillis();
        int removeCount = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile() && now - file.lastModified() > maxAgeMillis) {
                if (file.delete()) {
                    removeCount++;
                }
            }
        }

        com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "Remove pv2 bitmap files, counts:" + removeCount);
    }

    static Context getContext(ProductViewBitmapGeneratorService productViewBitmapGeneratorService) {
        return productViewBitmapGeneratorService.appContext;
    }

    /**
     * Sets the same flag that onStartCommand checks before posting a new run.
     */
    static void setGenerating(ProductViewBitmapGeneratorService productViewBitmapGeneratorService, boolean val) {
        productViewBitmapGeneratorService.generating = val;
    }

    static String getBitmapPath(Context context, BadgeInfo badgeInfo) {
        return buildBitmapPath(context, badgeInfo);
    }

    /**
     * Returns null for a null badge. For example, a downloaded product at /books/a.epub with
     * ribbon ordinal 2 gives <cache>/pv2/_books_a.epubD1T2.png. With no product, only the tag part
     * is used, as in <cache>/pv2/T2.png. A null file path is written as "null".
     */
    private static String buildBitmapPath(Context context, BadgeInfo badgeInfo) {
        if (badgeInfo == null) {
            return null;
        }

        String path = new String(context.getCacheDir() + cacheSubdir + "/");
        Product pvg2Product = badgeInfo.getProduct();
        if (pvg2Product != null) {
            path += String.valueOf(pvg2Product.getFilePath()).replace('/', '_');
            if (pvg2Product.isDownloaded()) {
                path += "D1"; // Status is Download
            } else {
                path += "D0"; // Status is non-download
            }
        }
        path += "T" + badgeInfo.getRibbonTagToShow().ordinal();
        path +=  ".png";
        // Sent on every path build, including each getPv2Bitmap call.
        ActivityHelper.sendBroadcast(context, new Intent("com.lorvoro.home.widget.ACTION_PVG_GEN_START"));
        return path;
    }

    /**
     * Returns null when the path is null, when no decodable file exists there, or when anything
     * throws.
     */
    public static Bitmap getPv2Bitmap(Context context, BadgeInfo badgeInfo)
    {
        Bitmap bitmap = null;

        try {
            String filePath = buildBitmapPath(context, badgeInfo);
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            com.bn.nook.cloud.iface.Log.d("ProductViewBitmapGeneratorService", "getPv2Bitmap got exception:" + e);
        }

        return bitmap;
    }
}
