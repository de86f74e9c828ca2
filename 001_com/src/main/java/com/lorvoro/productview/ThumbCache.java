/*
 * Supplies thumbnail drawables for web URLs, local paths, content URIs and resource URIs through
 * one process-wide instance. requestThumb answers at once on the caller's thread with a generic
 * placeholder when the URL is empty, or with a cached bitmap on a hit. Otherwise it queues a
 * decode on a minimum-priority background thread, downloading first through FileDownloadManager
 * when a web URL has no local copy. Resized decodes go into a 20 MB access-ordered cache and
 * placeholders into a separate 2 MB one, both keyed by URL and size. Asynchronous results are
 * posted to the main thread, and a cancelled callback is checked before decoding and again before
 * delivery.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.filedownloadservice.FileDownloadManager;
import com.bn.nook.filedownloadservice.InstantDownloadCallback;
import com.lorvoro.app.lib.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A pool of cached thumbnail drawables, albeit for singular items, not lists
 * Primary input comes from FileDownloadService, same for other image loading uses
 */
public final class ThumbCache {

    private static final String TAG = ThumbCache.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * cache.
     */
    private static volatile ThumbCache singleton;

    private final Handler mBgHandler;
    private final Handler mUiHandler;
    private final Context mContext;
    private final FileDownloadManager mFileDownloadManager;
    private final LinkedList<ThumbRequestCallback> mRequestList;
    /**
     * Holds decoded product thumbnails up to 20 MB of bitmap bytes. It is wrapped in a
     * synchronized map because it is read on the caller's thread and written on the decoder
     * thread, and an access-ordered get also reorders the map.
     */
    private final Map<ThumbKey, Bitmap> mProductImageCache;
    private final Map<ThumbKey, Bitmap> mGenericImageCache;

    private ThumbCache(final Context context) {
        mProductImageCache = Collections.synchronizedMap(new BitmapSizeLimitLruCache(20 * 1024 * 1024));
        mGenericImageCache = Collections.synchronizedMap(new BitmapSizeLimitLruCache(2 * 1024 * 1024));
        mUiHandler = new Handler(Looper.getMainLooper());
        mRequestList = new LinkedList<ThumbRequestCallback>();
        mContext = context;
        mFileDownloadManager = FileDownloadManager.getService(context);
        final HandlerThread bgThread = new HandlerThread("ThumbCache-Decoder-Handler");
        bgThread.setPriority(Thread.MIN_PRIORITY);
        bgThread.start();
        // Every decode runs in turn on this single looper, so two decodes never run at the same
        // time.
        mBgHandler = new Handler(bgThread.getLooper());
    }

    private static int getByteCount(Bitmap bitmap) {
        // Bytes used by the pixel data, counting row padding; the LRU caches add these up to
        // enforce their limits.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static ThumbCache getInstance(Context context) {
        if (singleton == null) {
            synchronized (ThumbCache.class) {
                if (singleton == null) {
                    // The context from the first call is kept for the life of the process;
                    // contexts passed later are ignored.
                    singleton = new ThumbCache(context);
                }
            }
        }
        return singleton;
    }

    public static enum ImageType {
        EBOOK,
        EMAGAZINE,
        ENEWSPAPER,
        APP,
        SCREENSHOT;

        private static EnumMap<ImageType, Bitmap> sBitmapEnumMap = new EnumMap<ImageType, Bitmap>(ImageType.class);

        public int getGenericImageId() {
            // APP and SCREENSHOT have their own placeholders; the three publication types share
            // the book placeholder.
            return this == APP ? R.drawable.c_empty_app : this == SCREENSHOT ? R.drawable.c_empty_screenshot : R.drawable.c_empty_book;
        }

        public Bitmap getGenericBitmap() {
            // Returns null for every type until loadGenericBitmaps has run.
            return sBitmapEnumMap.get(this);
        }

        public static void loadGenericBitmaps(Resources res) {
            for (ImageType imageType : ImageType.values()) {
                Bitmap bitmap = sBitmapEnumMap.get(imageType);
                // Bitmaps already loaded are kept, so repeat calls decode only the missing ones.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(res, imageType.getGenericImageId());
                }
                sBitmapEnumMap.put(imageType, bitmap);
            }
        }
    }

    /**
     * Callback, you should cancel() it in your onDestroy() if you're not still around so
     * we can catch it and not call you
     */
    public static abstract class ThumbRequestCallback {
        /**
         * Volatile because it is set on the requester's thread and read on the decoder and main
         * threads.
         */
        private volatile boolean mCancelled;

        public void cancel() {
            mCancelled = true;
        }

        public abstract void onThumbReady(final ThumbDrawable thumb, final String url);
    }

    /**
     *
     * @param imageUrl  can be a web based truth image url, but may not be, e.g. a local file
     * @param callback  receives the thumb on the UI thread
     */
    public void requestThumb(final String imageUrl, final int width, final int height, final ImageType imgType, final ThumbRequestCallback callback) {
        if (TextUtils.isEmpty(imageUrl)) {
            ThumbDrawable thumb = getGenericThumb(width, height, imgType);
            // On this path and on a cache hit, the callback runs before requestThumb returns.
            callback.onThumbReady(thumb, imageUrl);
        } else {
            // The key includes the requested size, so the same URL at another size is decoded and
            // cached separately.
            final ThumbKey thumbKey = new ThumbKey(imageUrl, width, height, imgType);
            final Bitmap bitmap = mProductImageCache.get(thumbKey);
            if (bitmap != null) {
                ThumbDrawable thumb = ThumbDrawable.createUnaltered(mContext, bitmap, width, height, imgType);
                callback.onThumbReady(thumb, imageUrl);
            } else {
                // Anything not starting with http, which also covers https, is treated as a local
                // path or URI. For web URLs the download manager is asked for an already
                // downloaded copy, and a download starts only when it returns none.
                final boolean isLocalFilePath = !imageUrl.startsWith("http");
                String localFilePath = isLocalFilePath ? imageUrl : mFileDownloadManager.getLocalPath(imageUrl);
                if (!TextUtils.isEmpty(localFilePath)) {
                    scheduleDecodeBitmapAsync(localFilePath, thumbKey, callback);
                } else {
                    mFileDownloadManager.downloadFile(imageUrl, new PVFileDownloadCallback(thumbKey, callback));
                }
            }
        }
    }

    private void scheduleDecodeBitmapAsync(final String localFilePath, final ThumbKey thumbKey, final ThumbRequestCallback callback) {
        // Posting at the front of the queue makes the most recent request decode before older
        // pending ones.
        mBgHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (!callback.mCancelled) {
                    ThumbDrawable thumb = null;
                    boolean deleteFromCache = true;
                    try {
                        // Checked again here because another request for the same key may have
                        // been decoded since requestThumb missed the cache.
                        Bitmap bitmap = mProductImageCache.get(thumbKey);
                        if (bitmap != null) {
                            thumb = ThumbDrawable.createUnaltered(mContext, bitmap, thumbKey.width, thumbKey.height, thumbKey.imgType);
                        } else {
                            Uri uri = Uri.parse(localFilePath);
                            final String scheme = uri.getScheme();
                            if ("android.resource".equals(scheme)) {
                                // For android.resource URIs the last path segment is parsed as the
                                // integer resource id.
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), Integer.valueOf(uri.getLastPathSegment()));
                            } else if ("content".equals(scheme)) {
                                InputStream in = mContext.getContentResolver().openInputStream(uri);
                                try {
                                    bitmap = BitmapFactory.decodeStream(in);
                                } finally {
                                    if (in != null) {
                                        in.close();
                                    }
                                }
                            } else {
                                bitmap = BitmapFactory.decodeFile(localFilePath);
                            }
                            if (bitmap == null) {
                                // Thrown so that a failed decode reaches the Throwable handler
                                // below, which leaves deleteFromCache true.
                                throw new NullPointerException("BitmapFactory returned null bitmap!!!!!!!");
                            }

                            thumb = ThumbDrawable.createResized(mContext, bitmap, thumbKey.width, thumbKey.height, thumbKey.imgType);
                            // The cache stores the resized bitmap rather than the full decode, so
                            // cached bytes reflect the thumbnail size.
                            bitmap = mProductImageCache.put(thumbKey, thumb.getBitmap());
                        }
                        final ThumbDrawable readyDrawable = thumb;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!callback.mCancelled) {
                                    callback.onThumbReady(readyDrawable, thumbKey.imageUrl);
                                }
                            }
                        });
                        // Reached only once a bitmap was obtained, so the file is left with the
                        // download manager.
                        deleteFromCache = false;
                    } catch (final OutOfMemoryError oome) {
                        Log.w(TAG, "Out of memory creating bitmap, filePath=" + localFilePath + ", url=" + thumbKey.imageUrl, oome);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cache is cleared on the main thread; a later request for a
                                // cleared key decodes its file again.
                                clearProductCache();
                            }
                        });
                        // don't delete it and try again, that will just likely OOM again
                        deleteFromCache = false;
                    } catch (final Throwable t) {
                        Log.w(TAG, "Error decoding image, filePath=" + localFilePath + ", url=" + thumbKey.imageUrl, t);
                    }
                    // Any failure other than running out of memory clears the URL from the
                    // download manager through remove and removePerm. Neither error path posts
                    // anything to the callback.
                    if (deleteFromCache) {
                        mFileDownloadManager.remove(thumbKey.imageUrl);
                        mFileDownloadManager.removePerm(thumbKey.imageUrl);
                    }
                }
            }
        });
    }

    private void clearProductCache() {
        mProductImageCache.clear();
        System.gc();
    }

    public ThumbDrawable getGenericThumb(int width, int height, final ImageType imgType) {
        ThumbDrawable genericThumbDrawable;
        // The key uses the placeholder's resource id as its URL string. Placeholders live in their
        // own cache, so product thumbnails never evict them.
        final ThumbKey key = new ThumbKey(Integer.toString(imgType.getGenericImageId()), width, height, imgType);
        Bitmap bitmap = mGenericImageCache.get(key);
        if (bitmap == null) {
            genericThumbDrawable = ThumbDrawable.createResizedGeneric(mContext, width, height, imgType);
            mGenericImageCache.put(key, genericThumbDrawable.getBitmap());
        } else {
            // Cached placeholders are wrapped without resizing, and the generic flag is still set
            // on the drawable.
            genericThumbDrawable = ThumbDrawable.createUnalteredGeneric(mContext, bitmap, width, height, imgType);
        }
        return genericThumbDrawable;
    }

    private static class ThumbKey {
        String imageUrl;
        int width;
        int height;
        /**
         * Left out of equals and hashCode, so keys that differ only in image type are equal.
         */
        transient ImageType imgType;

        public ThumbKey(String imageUrl, int width, int height, ImageType imgType) {
            this.imageUrl = imageUrl;
            this.width = width;
            this.height = height;
            this.imgType = imgType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ThumbKey thumbKey = (ThumbKey) o;

            if (height != thumbKey.height) return false;
            if (width != thumbKey.width) return false;
            if (imageUrl != null ? !imageUrl.equals(thumbKey.imageUrl) : thumbKey.imageUrl != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal keys always hash alike.
            int result = imageUrl != null ? imageUrl.hashCode() : 0;
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }
    }

    private class PVFileDownloadCallback extends InstantDownloadCallback {
        private final long start = 0;

        private ThumbKey mThumbKey;
        private ThumbRequestCallback mRequestCallback;

        public PVFileDownloadCallback(ThumbKey thumbKey, ThumbRequestCallback requestCallback) {
            mThumbKey = thumbKey;
            mRequestCallback = requestCallback;
        }

        @Override
        public void fileDownloadComplete(String downloadImageUrl, String absolutePath) {
            // isCancelled also releases this object's references when the request was cancelled.
            boolean isCancelled = isCancelled(downloadImageUrl);
            if (!isCancelled) {
                // A different URL is only logged; the file is still decoded and cached under the
                // requested key.
                if (!downloadImageUrl.equals(mThumbKey.imageUrl)) {
                    Log.w(TAG, "Warning: FileDownloadService gave us different url, reqested url=" + mThumbKey.imageUrl + ", downloaded=" + downloadImageUrl + " !!!!!!!!");
                }
                scheduleDecodeBitmapAsync(absolutePath, mThumbKey, mRequestCallback);
            }
            // Dropping the key and request callback means this object no longer holds the
            // requester's callback after the result.
            destroy();
        }

        @Override
        public void fileDownloadFailed(String downloadImageUrl, String errorText) {
            destroy();
        }

        @Override
        public boolean isCancelled(String downloadImageUrl) {
            // Once destroy has run the callback is null, so later calls report not cancelled.
            boolean canceled = mRequestCallback != null ? mRequestCallback.mCancelled : false;
            if (canceled) {
                destroy();
            }

            return canceled;
        }

        private void destroy() {
            mThumbKey = null;
            mRequestCallback = null;
        }
    }

    // LRU map that evicts least recently used bitmaps once their total byte size exceeds the limit
    private static class BitmapSizeLimitLruCache extends LinkedHashMap<ThumbKey, Bitmap> {
        private int mCurrentBytes = 0;
        private final int mMaxBytes;

        public BitmapSizeLimitLruCache(int maxBytes) {
            // With accessOrder true, every get moves its entry to the end. Iteration therefore
            // starts at the least recently used entry, which the eviction loop in put removes
            // first.
            super(10, 0.75f, true); // init with ctor param initialCapacity, loadFactor, accessOrder
            mMaxBytes = maxBytes;
        }

        @Override
        public Bitmap put(ThumbKey key, Bitmap bitmap) {
            // The new bitmap's bytes are counted before eviction, so room is made for it first.
            // Example: with a 2 MB limit and 1.8 MB held, a 0.5 MB put gives 2.3 MB; removing a
            // 0.4 MB oldest entry leaves 1.9 MB, the loop stops, and the new entry goes in. A
            // bitmap larger than the limit empties the map and is still inserted.
            mCurrentBytes += getByteCount(bitmap);
            if (mCurrentBytes > mMaxBytes) {
                // Loops over a copied key array because remove changes the map during the loop.
                for (Object objKey : keySet().toArray()) {
                    ThumbKey thumbKey = (ThumbKey) objKey;
                    remove(thumbKey);
                    if (mCurrentBytes <= mMaxBytes) {
                        break;
                    }
                }
            }
            Bitmap previous = super.put(key, bitmap);
            // Replacing an existing key subtracts the old bitmap's bytes. If eviction already
            // removed that key, remove has subtracted them and previous is null.
            if (previous != null) {
                mCurrentBytes -= getByteCount(previous);
            }
            return previous;
        }

        @Override
        public Bitmap remove(Object productKey) {
            // Every removal, evictions from put included, goes through here, so the byte count
            // stays equal to the sum of the held bitmaps.
            Bitmap remove = super.remove(productKey);
            if (remove != null) {
                int bitmapBytes = getByteCount(remove);
                mCurrentBytes -= bitmapBytes;
            }
            return remove;
        }

        @Override
        public void clear() {
            super.clear();
            mCurrentBytes = 0;
        }

    }
}
