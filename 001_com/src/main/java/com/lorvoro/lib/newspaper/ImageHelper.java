package com.lorvoro.lib.newspaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads images from inside an epub off the UI thread. Lookup order is memory cache, then disk
 * cache, then the zip itself.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    private boolean mIsPaused;
    private Context mContext;
    private List<BitmapHelperTask> mTasks = new ArrayList<>();
    private ImageCache mImageCache;
    private static final Matrix matrix = new Matrix();
    private static final RectF srcRect = new RectF(), dstRect = new RectF();

    public ImageHelper(final Context context, final ImageCache imageCache) {
        mContext = context;
        mImageCache = imageCache;
    }

    /**
     * Load the image via a background thread, given the width and height. Optionally make
     * near-white pixels transparent. This method should be used when retained data
     * (ImageCache) is available for this
     */
    public void loadBitmap(
            final String epubPath,
            final String imagePath,
            final ImageView imageView,
            final boolean addTransparency,
            final int width,
            final int height) {
        // Requires a view and non-empty paths. imagePath must not end in a separator, because the
        // cache key takes the file name after the last one.
        if (imageView == null
                || TextUtils.isEmpty(epubPath)
                || TextUtils.isEmpty(imagePath)
                || (imagePath.lastIndexOf(File.separator) + 1 == imagePath.length())) {
            throw new IllegalArgumentException();
        }

        // Size is part of the key, so one image at two sizes is cached twice. For example,
        // "/b/a.epub", "img/p1.jpg" at 300x200 gives "a.epub_p1.jpg_h200w300".
        String key = makeCacheKey(epubPath, imagePath, width, height);
        final Bitmap bitmap = mImageCache.getBitmapFromMemoryCache(makeMemoryCacheKey(key, addTransparency));

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            /** Check to see if the processing thread can be cancelled */
            if (cancelTask(epubPath, imagePath, width, height, imageView)) {
                final BitmapHelperTask task = new BitmapHelperTask(imageView, epubPath, imagePath, width, height, addTransparency);
                // The placeholder carries the task, so a later call for the same view can find the
                // task and cancel or keep it.
                imageView.setImageDrawable(new AsyncBitmapDrawable(mContext.getResources(), task));
                // While paused, tasks wait here until setPaused(false) starts them.
                if (mIsPaused) {
                    mTasks.add(task);
                } else {
                    task.execute();
                }
            }
        }
    }

    /** Load the image via a background thread. Optionally make near-white pixels
     * transparent. */
    public void loadBitmap(
            final String epubPath,
            final String imagePath,
            final ImageView imageView,
            final boolean addTransparency) {
        // A size of 0 skips subsampling, since calculateInSampleSize returns 1.
        loadBitmap(epubPath, imagePath, imageView, addTransparency, 0, 0);
    }

    /**
     * Cancel a task for a given ImageView, a task corresponding to the current view is already
     * running.
     */
    public boolean cancelTask(String epubPath, String imagePath, int width, int height, ImageView imageView) {
        final BitmapHelperTask bitmapHelperTask = getBitmapHelperTask(imageView);
        if (bitmapHelperTask != null) {
            // If bitmapData is not yet set or it differs from the new data, cancel the task
            if (!imagePath.equals(bitmapHelperTask.mImagePath) || !epubPath.equals(bitmapHelperTask.mEpub)
                    || width != bitmapHelperTask.mWidth || height != bitmapHelperTask.mHeight) {
                bitmapHelperTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task is associated with the ImageView, or an existing task was cancelled
        return true;
    }

    private String makeMemoryCacheKey(String key, boolean addTransparency) {
        return addTransparency ? key + "_t" : key;
    }

    /**
     * Build a cache key from the last parts of the epub and image paths and the requested size.
     */
    private String makeCacheKey(String epubPath, String imagePath, int width, int height) {
        StringBuilder stringBuilder = new StringBuilder();

        int index = epubPath.lastIndexOf(File.separator);
        // Add last portion of the epub file path
        for (int i = index + 1; i < epubPath.length(); i++) {
            stringBuilder.append(epubPath.charAt(i));
        }

        stringBuilder.append("_");

        // Add last portion of the image file path
        index = imagePath.lastIndexOf(File.separator);
        for (int i = index + 1; i < imagePath.length(); i++) {
            stringBuilder.append(imagePath.charAt(i));
        }

        // Add the image height and width to the key
        stringBuilder.append("_");
        stringBuilder.append("h");
        stringBuilder.append(height);
        stringBuilder.append("w");
        stringBuilder.append(width);

        return stringBuilder.toString();
    }

    /**
     * Convenience method to calculate the sampleSize based on the requested width and
     * height. If either of them is not positive, a value of '1' is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Only one side decides the sample size. 1200x800 to 300x200 gives round(800/200)=4.
        // 600x900 to the same size gives round(600/300)=2.
        int sampleSize = 1;
        int checkWidth;
        int checkHeight;

        if (reqWidth > 0 && reqHeight > 0) {
            // Options Default Height/Width
            checkHeight = options.outHeight;
            checkWidth = options.outWidth;

            if (checkHeight > reqHeight || checkWidth > reqWidth) {
                if (checkWidth > checkHeight) {
                    // fit to requested height.
                    sampleSize = Math.round((float) checkHeight / (float) reqHeight);
                } else {
                    // fit to requested width.
                    sampleSize = Math.round((float) checkWidth / (float) reqWidth);
                }
            }
        }

        return sampleSize;
    }

    private static BitmapFactory.Options getBitmapOptionsFromStream(final InputStream inputStream, final int destinationWidth, final int destinationHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        options.inSampleSize = ImageHelper.calculateInSampleSize(options, destinationWidth, destinationHeight);
        options.inJustDecodeBounds = false;

        return options;
    }

    private static Bitmap decodeBitmapFromStream(final InputStream inputStream, final BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    public void setPaused(final boolean isPaused) {
        if (isPaused) {
            mIsPaused = true;
        } else {
            mIsPaused = false;
            for (final BitmapHelperTask bitmapHelperTask : mTasks) {
                // An AsyncTask can run only once, so only tasks still PENDING are started.
                if (bitmapHelperTask.getStatus() == AsyncTask.Status.PENDING) {
                    bitmapHelperTask.execute();
                }
            }

            mTasks.clear();
        }
    }

    /**
     * Returns null when the view shows a real bitmap or the weakly held task has been collected.
     */
    private static BitmapHelperTask getBitmapHelperTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncBitmapDrawable) {
                final AsyncBitmapDrawable asyncBitmapDrawable = (AsyncBitmapDrawable) drawable;
                return asyncBitmapDrawable.getBitmapHelperTask();
            }
        }
        return null;
    }

    /**
     * Holds the view weakly so a pending load does not keep the view alive.
     */
    private class BitmapHelperTask extends AsyncTask<Void, Void, Bitmap> {

        int mHeight;
        int mWidth;
        boolean mAddTransparency;
        final WeakReference<ImageView> mImageViewRef;
        String mEpub;
        String mImagePath;

        private BitmapHelperTask(final ImageView imageView,
                                 final String epubPath,
                                 final String imagePath,
                                 final int destinationWidth,
                                 final int destinationHeight,
                                 boolean addTransparency) {
            mWidth = destinationWidth;
            mHeight = destinationHeight;
            mImageViewRef = new WeakReference<>(imageView);
            mEpub = epubPath;
            mAddTransparency = addTransparency;
            mImagePath = imagePath;
        }

        /**
         * Squared RGB distance, ignoring alpha, ranging from 0 to 3*255² = 195075.
         */
        private double colorDistance(int c1, int c2) {
            int r1, r2, g1, g2, b1, b2;
            r1 = (c1 >> 16) & 0xFF;
            g1 = (c1 >> 8) & 0xFF;
            b1 = c1 & 0xFF;
            r2 = (c2 >> 16) & 0xFF;
            g2 = (c2 >> 8) & 0xFF;
            b2 = c2 & 0xFF;
            return sq(r1 - r2) + sq(g1 - g2) + sq(b1 - b2);
        }

        private double sq (int n) {
            return Math.pow(n, 2);
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            Bitmap bitmap;

            String key = makeCacheKey(mEpub, mImagePath, mWidth, mHeight);

            // The disk holds the image before the transparency step, so transparency is reapplied
            // after every disk load.
            bitmap = mImageCache.getBitmapFromDiskCache(key);

            if (bitmap == null) {
                InputStream is = null;
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(mEpub);
                    ZipEntry entry = zipFile.getEntry(mImagePath);
                    if (entry == null) {
                        return null;
                    }

                    is = zipFile.getInputStream(entry);
                    // Decoding needs two passes because the first consumes the stream, so the
                    // entry is reopened.
                    final BitmapFactory.Options bitmapOptions = getBitmapOptionsFromStream(is, mWidth, mHeight);
                    /** The InputStream is depleted after it is used once. */
                    is.close();
                    is = zipFile.getInputStream(entry);
                    bitmap = decodeBitmapFromStream(is, bitmapOptions);
                    zipFile.close();
                } catch (IOException e) {
                    final String errorMessage = "doInBackground: " + e;
                    Log.e(TAG, errorMessage);
                    CrashTracker.leaveBreadcrumb(errorMessage);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "doInBackground: Failed to close the InputStream: " + e);
                    }
                    try {
                        if (zipFile != null) {
                            zipFile.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "doInBackground: Failed to close the ZipFile: " + e);
                    }
                }
                // Also runs after a failed decode; a null bitmap is ignored there.
                mImageCache.addBitmapToDiskCache(key, bitmap);
            }

            /** If the image could not be loaded, a blank and transparent bitmap of the
             * requested size is used instead. */
            if (bitmap == null) {
                // This blank bitmap is also cached in memory, so the same key is not retried until
                // it is evicted.
                bitmap = Bitmap.createBitmap(Math.max(mWidth, 1), Math.max(mHeight, 1), Bitmap.Config.ARGB_8888);
            } else if (mAddTransparency) {
                int w, h;
                int c;
                int cWhite = 0xFFFFFFFF;


                w = bitmap.getWidth();
                h = bitmap.getHeight();
                Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                for(int i = 0; i < w; ++i) {
                    for (int j = 0; j < h; ++j) {
                        c = bitmap.getPixel(i, j);
                        // Compare with white
                        double distance = colorDistance(c, cWhite);
                        // At a distance of 45.0 (max distance would be ~440).
                        // Some real white color may be set to transparent as well.
                        if (distance <= 2025.0d) {
                            newBitmap.setPixel(i, j, 0x00000000);
                        } else {
                            newBitmap.setPixel(i, j, c);
                        }
                    }
                }
                bitmap = newBitmap;
            }

            // Memory holds the final bitmap, after any transparency step.
            mImageCache.addBitmapToMemoryCache(makeMemoryCacheKey(key, mAddTransparency), bitmap);

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }
            if (bitmap != null && mImageViewRef != null) {
                final ImageView imageView = mImageViewRef.get();
                final BitmapHelperTask imageViewBitmapHelperTask = getBitmapHelperTask(imageView);
                // Only set the bitmap if this task is still the one attached to the view
                if (imageView != null && this == imageViewBitmapHelperTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected void onCancelled(final Bitmap bitmap) {
            super.onCancelled(bitmap);
            if (bitmap != null && bitmap != mImageCache.getBitmapFromMemoryCache(
                    makeMemoryCacheKey(makeCacheKey(mEpub, mImagePath, mWidth, mHeight), mAddTransparency))) {
                bitmap.recycle(); // We need to dispose of this bitmap.
            }
        }
    }

    /**
     * A placeholder with no bitmap that lets a view point back to its loading task.
     */
    private static class AsyncBitmapDrawable extends BitmapDrawable {
        /** Stores a reference to the processing task (if one exists) */
        private final WeakReference<BitmapHelperTask> mBitmapHelperTaskRef;

        public AsyncBitmapDrawable(final Resources res, final BitmapHelperTask bitmapHelperTask) {
            super(res);
            mBitmapHelperTaskRef = new WeakReference<>(bitmapHelperTask);
        }

        public BitmapHelperTask getBitmapHelperTask() {
            return mBitmapHelperTaskRef.get();
        }
    }
}
