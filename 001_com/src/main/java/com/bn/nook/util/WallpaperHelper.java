package com.bn.nook.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;

import java.io.IOException;

/**
 * Sets the device's wallpaper to a title's cover, as the device keeps it.
 */
public final class WallpaperHelper {
    private static final String TAG = "WallpaperHelper";

    private WallpaperHelper() {
    }

    /** The cover is read and set off the main thread; a title with no cover on the device changes nothing. */
    public static void setWallpaperFromProduct(Context context, Product product) {
        String coverUri = product.getLocalCoverImageUri();
        if (TextUtils.isEmpty(coverUri)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Bitmap cover = BitmapFactory.decodeFile(Uri.parse(coverUri).getPath());
            if (cover == null) {
                return;
            }
            try {
                WallpaperManager.getInstance(appContext).setBitmap(cover);
            } catch (IOException e) {
                Log.e(TAG, "setWallpaperFromProduct", e);
            }
        }, TAG).start();
    }
}
