package com.lorvoro.lib.newspaper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-level bitmap cache: an in-memory LRU sized in bytes and a 10 MiB disk LRU.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskCache;

    /** Method used to find an ImageCache object attached to the specified Activity.
     *  If an object does not exist, one will be created and attached.  */
    public static final ImageCache findOrCreateImageCache(final Activity activity) {
        RetainFragment retainFragment =
                (RetainFragment) activity.getFragmentManager().findFragmentByTag(TAG);
        // If retainFragment is null, create it
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // Keeps the fragment, and the cache it holds, across configuration changes.
            retainFragment.setRetainInstance(true);
            // Add to the activity so the fragment lifecycle can be managed for us
            activity.getFragmentManager().beginTransaction().add(retainFragment, TAG).commit();
        }
        // if the activity does not contain an ImageCache instance, create one
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(activity);
        }
        // Return the cache object
        return retainFragment.mImageCache;
    }

    /** Fragment used to retain an ImageCache object across configuration changes */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        /** Default constructor. */
        public RetainFragment() {

        }

        @Override
        public void onDestroy() {
            // A retained fragment is destroyed only when the activity really ends, so the disk
            // cache is closed only then.
            super.onDestroy();
            if (mImageCache != null) {
                mImageCache.releaseDiskCache();
            }

            NookApplication.watchMemoryLeaks(this);
        }
    }

    public ImageCache(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 16;
        try {
            // If opening fails, mDiskCache stays null and every disk method becomes a no-op.
            mDiskCache =
                    DiskLruCache.open(
                            getCacheDir(context, "image_cache"),
                            0,
                            1, // One entry (bitmap) per cache item
                            1024 * 1024 * 10); // Set disk cache size to 10 MiB
        } catch (IOException e) {
            Log.e(TAG, " [READER][NEWS]      IOException creating disk cache: ", e);
        }

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in bytes to match cacheSize.
                return bitmap.getByteCount();
            }
        };
    }

    /** Add a bitmap to the disk cache. */
    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;

        if (mDiskCache != null) {
            try {
                // The first bitmap stored under a key is kept, and later ones are not written.
                final DiskLruCache.Snapshot existing = mDiskCache.get(key);
                if (existing != null) {
                    existing.close();
                } else {
                    DiskLruCache.Editor editor = mDiskCache.edit(key);
                    OutputStream output = null;
                    try {
                        output = editor.newOutputStream(0);
                        bitmap.compress(NewspaperConstants.COMPRESS_FORMAT, 70, output);
                        editor.commit();
                    } catch (Exception e) {
                        Log.v(TAG, " [READER][NEWS]      ABORT: writing to disk: ", e);
                        // Discards the partly written entry.
                        editor.abort();
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, " [READER][NEWS]      IOException saving bitmap to disk cache: ", e);
            }
        }
    }

    /** Add a bitmap to the memory cache. */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;

        // An existing entry is never replaced.
        if (mMemoryCache.get(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /** Get a bitmap from the disk cache. */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (mDiskCache != null) {
            try {
                final DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
                if (snapshot != null) {
                    InputStream input = snapshot.getInputStream(0);
                    // Returns null if the stored bytes do not decode.
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(input);
                    snapshot.close();
                    return decodedBitmap;
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException decoding Bitmap stream: ", e);
            }
        }

        return null;
    }

    /** Get a bitmap from the memory cache. */
    public Bitmap getBitmapFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    /** Get the cache directory with the given name. */
    private File getCacheDir(Context context, String uniqueName) {
        // Uses external cache when it is mounted or not removable, and internal cache otherwise.
        final String cachePath =
                (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        || !Environment.isExternalStorageRemovable())
                        ? context.getExternalCacheDir().getPath()
                        : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    private void releaseDiskCache() {
        if (mDiskCache == null) {
            return;
        }
        try {
            mDiskCache.close();
        } catch (IOException e) {
            Log.e(TAG, "close DiskLruCache error " + e);
        }
        // Nulling it makes later disk reads and writes skip the disk.
        mDiskCache = null;
    }
}
