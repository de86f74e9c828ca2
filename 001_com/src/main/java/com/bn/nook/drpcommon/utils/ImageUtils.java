/*
 * Decodes images that ContentReader supplies by name, either reading only their dimensions or
 * producing RGB_565 bitmaps reduced by a sample size, and can join two page images side by side
 * into one spread. The scaled loaders first measure bounds through calculateBitmapSampleSize and
 * then pass that size to the decoder, which retries after out-of-memory errors. loadMultiBitmap
 * builds the combined bitmap from the decoded pages. Each read opens its own stream and closes it
 * in a finally block. originalWidth and originalHeight share two static fields, so each call
 * overwrites the values left by the previous one.
 */
package com.bn.nook.drpcommon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Debug;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.util.ThumbnailUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * These start at -1 and keep the last successful measurement; a name whose stream cannot be
     * opened leaves the previous image's size in place.
     */
    private static int sOriginalWidth = -1;
    private static int sOriginalHeight = -1;

    /**
     * Returns options holding only outWidth and outHeight, or null when the name yields no stream
     * or opening it throws.
     */
    public static BitmapFactory.Options decodeBounds(String name) {
        InputStream stream = null;
        try {
            stream = ContentReader.getInstance().get(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (stream == null) {
                return null;
            }
            BitmapFactory.decodeStream(stream, null, options);
            return options;
        } catch (IOException e) {
            Log.e(TAG, " [DRP]       Bitmap sample size calculation error", e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, " [DRP]       Input stream close error", e);
                }
            }
        }
    }

    /**
     * 01x ---> 1x, rightAligned equals false
     * 01x ---> 2x, rightAligned equals true;
     */
    public static final Bitmap loadMultiBitmap(String left, String right, boolean rightAligned) {
        // Sample size 1 decodes both pages at full resolution.
        return loadMultiBitmap(left, right, rightAligned, 1);
    }

    public static final Bitmap loadScaledBitmapFromStream(String name, int w, int h) {
        // The sample size comes from this one image's bounds; a missing image, or w and h both
        // zero or less, gives 2.
        return loadScaledBitmapFromStream(name, calculateBitmapSampleSize(name, null, w, h));
    }

    public static final Bitmap loadScaledBitmapFromStream(String name, int sampleSize) {
        final int maxTries = 3;
        Bitmap bitmap = null;
        InputStream in = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // RGB_565 uses two bytes per pixel with no alpha, half of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        try {
            try {
                in = ContentReader.getInstance().get(name);
            } catch (IOException e) {
                Log.e(TAG, " [DRP]       " + e.getMessage());
            }
            if (in != null) {
                // Only an OutOfMemoryError leads to another try, after asking for garbage
                // collection; an IOException ends the loop, and three failures in a row return
                // null.
                for (int i = 0; i < maxTries; ++i) {
                    try {
                        if (i > 0) {
                            // An earlier attempt has consumed part of the stream, so it is opened again.
                            in.close();
                            in = ContentReader.getInstance().get(name);
                        }
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        break; // If no error, break
                    } catch (IOException e) {
                        Log.e(TAG, " [DRP]       " + e.getMessage());
                        break;
                    } catch (OutOfMemoryError oom) {
                        Log.v(TAG, " [DRP]       " + "OutOfMemoryError() " + name + "\nNative size: " +
                                Debug.getNativeHeapAllocatedSize() + "\nNative free: " +
                                Debug.getNativeHeapFreeSize());

                        onOutOfMemory(); // Try free up some memory
                    }
                }
            }
        } finally {
            try {
                // Closes whichever stream was opened last, including one reopened by a retry.
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    public static void onOutOfMemory() {
        System.gc();
    }

    public static int originalHeight(String name) {
        setOriginalSizes(name);
        return sOriginalHeight;
    }

    /**
     * Both sizes come from a single bounds-only decode; a caller asking for width and height
     * triggers a separate read for each.
     */
    private static void setOriginalSizes(String name) {
        InputStream cropStream = null;
        try {
            cropStream = ContentReader.getInstance().get(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            if (cropStream != null) {
                BitmapFactory.decodeStream(cropStream, null, options);
                sOriginalWidth = options.outWidth;
                sOriginalHeight = options.outHeight;
            }
        } catch (IOException e) {
            Log.e(TAG, " [DRP]       Bitmap sample size calculation error");
        } finally {
            try {
                if (cropStream != null) {
                    cropStream.close();
                }
            } catch (IOException e) {
                Log.d(TAG, " [DRP]       Input stream close error");
            }
        }
    }

    public static int originalWidth(String name) {
        setOriginalSizes(name);
        return sOriginalWidth;
    }

    private static final int calculateBitmapSampleSize(String name1, String name2, int w, int h) {
        InputStream backStream = null;
        InputStream stream = null;

        // With no target size there is nothing to fit, so 2 is returned without opening any
        // stream; 2 is also the result when neither stream opens or an IOException occurs.
        if (w <= 0 && h <= 0) return 2;
        int sampleSize = 2; // Calculate sample size based on bounds giving
        // appropriate w/h.
        try {
            if (name1 != null) {
                stream = ContentReader.getInstance().get(name1);
            }
            if (name2 != null) {
                backStream = ContentReader.getInstance().get(name2);
            }

            // One options object serves both decodes; each result is copied out before the second
            // decode overwrites outWidth and outHeight.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int streamCount = 0;
            int height = 0;
            int width = 0;
            int backHeight = 0;
            int backWidth = 0;

            if (stream != null) {
                BitmapFactory.decodeStream(stream, null, options);
                width = options.outWidth;
                height = options.outHeight;
                streamCount++;
            }

            if (backStream != null) {
                BitmapFactory.decodeStream(backStream, null, options);
                backWidth = options.outWidth;
                backHeight = options.outHeight;
                streamCount++;
            }

            // Both images are measured as one spread, widths added and the taller height kept: two
            // 600x800 pages give 1200 by 800. A missing image adds 0.
            if (streamCount > 0) sampleSize = ThumbnailUtils.calculateInSampleSize(width + backWidth,
                    Math.max(height, backHeight), w, h);

        } catch (IOException e) {
            Log.e(TAG, " [DRP]       Bitmap sample size calculation error");
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (backStream != null) {
                    backStream.close();
                }
            } catch (IOException e) {
                Log.d(TAG, " [DRP]       Input stream close error");
            }
        }
        return sampleSize;
    }

    public static final Bitmap loadScaledMultiBitmap(String left, String right, boolean rightAligned, int w, int h) {
        // Both pages are measured together, so the sample size fits the whole spread rather than
        // each page alone.
        return loadMultiBitmap(left, right, rightAligned, calculateBitmapSampleSize(left, right, w, h));
    }

    public static BitmapFactory.Options getBitmapOptions(String name) {
        BitmapFactory.Options options = null;
        // Returns null for a null name or when opening the stream throws; otherwise the options
        // carry the decoded bounds.
        if(name != null){
            InputStream cropStream = null;
            try {
                cropStream = ContentReader.getInstance().get(name);

                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(cropStream, null, options);
            } catch (IOException e) {
                Log.e(TAG, " [DRP]       ImageUtils.getBitmapOptions IOException");
            } finally {
                try {
                    if (cropStream != null) {
                        cropStream.close();
                    }
                } catch (IOException e) {
                    Log.d(TAG, " [DRP]       Input stream close error");
                }
            }
        }
        return options;
    }

    private static final Bitmap loadMultiBitmap(String left, String right, boolean rightAligned, int sampleSize) {
        if (Constants.DBG) Log.d(TAG, " [DRP]       Loading image " + left + " / " + right
                + " with sample size " + sampleSize);

        // A failed left decode is returned as null below, even when right is set.
        Bitmap l = loadScaledBitmapFromStream(left, sampleSize);

        if (right != null && l != null) {
            Bitmap r = null;
            // An empty right name stands for a blank page, so no second decode runs; a right image
            // that fails to decode gives the same layout.
            if (!right.equals("")) {
                r = loadScaledBitmapFromStream(right, sampleSize);
            }
            // Width is the left width plus the right width, or twice the left width when there is
            // no right bitmap; height follows the left page only. Example: a 600x800 left page
            // with right "" gives 1200x800.
            Bitmap full = Bitmap.createBitmap(l.getWidth() + ((r != null) ? r.getWidth() : l.getWidth()),
                    l.getHeight(), Bitmap.Config.RGB_565);

            // Copying the left page's density keeps the spread drawn at the same scale as its
            // pages.
            full.setDensity(l.getDensity());
            Canvas c = new Canvas(full);
            c.drawColor(0xFF000000);
            // rightAligned puts the left image in the right half: with a 600-pixel left page it is
            // drawn at x=600 and the right page at x=0. The opaque black fill shows wherever a
            // page is missing.
            c.drawBitmap(l, (rightAligned) ? l.getWidth() : 0, 0, null);

            if (r != null) {
                c.drawBitmap(r, (rightAligned) ? 0 : l.getWidth(), 0, null);
            }
            // The source bitmaps are recycled once copied, so only the returned spread stays
            // usable.
            l.recycle();
            if (r != null) {
                r.recycle();
            }
            return full;
        } else {
            return l;
        }
    }
}
