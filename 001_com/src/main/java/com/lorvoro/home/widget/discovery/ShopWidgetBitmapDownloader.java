package com.lorvoro.home.widget.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.cloudcall.Downloader;

import java.io.File;
import java.net.URL;

import network.UrlFactory;

/**
 * Downloads an image of the shop widget into the cache folder and hands its file and bitmap to
 * main_onFileAcquired. A file already there for the same URL is used again, unless overwrite asks
 * for a fresh download. A failed download or an undecodable file is logged and not handed on.
 */
public abstract class ShopWidgetBitmapDownloader {
    private static final String TAG = "ShopWidgetBitmapDownloader";

    private final String mUrl;
    private final File mFile;
    private final boolean mOverwrite;

    public ShopWidgetBitmapDownloader(String url, Context context, boolean overwrite) {
        mUrl = url;
        mFile = new File(new File(context.getCacheDir(), "shop_widget"), Integer.toHexString(String.valueOf(url).hashCode()) + ".img");
        mOverwrite = overwrite;
    }

    protected abstract void main_onFileAcquired(String file, Bitmap bitmap);

    public void execute() {
        if (!mOverwrite && mFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath());
            if (bitmap != null) {
                main_onFileAcquired(mFile.getPath(), bitmap);
                return;
            }
        }
        URL url;
        try {
            url = UrlFactory.createUrl(mUrl);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "no image url: " + mUrl);
            return;
        }
        new Downloader.ToFile(TAG, url, mFile) {
            @Override
            protected void main_resolutionSuccess(File file) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) {
                    Log.d(TAG, "not an image: " + mUrl);
                    return;
                }
                main_onFileAcquired(file.getPath(), bitmap);
            }

            @Override
            protected void main_resolutionException(Exception e) {
                Log.d(TAG, "download failed: " + mUrl + ": " + e);
            }
        }.execute();
    }
}
