package bitmaps;

import android.graphics.Bitmap;

import com.bn.nook.cloud.iface.Log;

/**
 * A counted hold on a page bitmap that several threads draw into and show. The reference starts
 * with one hold; each acquire adds one and each release drops one. The bitmap is recycled when the
 * last hold is released, and after that no hold can be taken. The tag names the holder in the log.
 */
public final class BitmapReference {
    private static final String TAG = "BitmapReference";

    private final Bitmap mBitmap;
    private int mHolds = 1;
    private final Object lock = new Object();

    private BitmapReference(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static BitmapReference create(Bitmap bitmap, String tag) {
        Log.d(TAG, "create " + tag);
        return new BitmapReference(bitmap);
    }

    /** Like create, but gives null for a null bitmap. */
    public static BitmapReference obtain(Bitmap bitmap, String tag) {
        return bitmap == null ? null : create(bitmap, tag);
    }

    /** Takes a hold and gives the bitmap, or null once the bitmap is released or recycled. */
    public synchronized Bitmap acquire(String tag) {
        if (mHolds <= 0 || mBitmap == null || mBitmap.isRecycled()) {
            Log.w(TAG, "acquire after release " + tag);
            return null;
        }
        mHolds++;
        return mBitmap;
    }

    /**
     * The monitor that users take around drawing into the bitmap; not the holds' own, since the
     * engine's thread drops its hold while the drawing thread waits for it under this lock.
     */
    public Object getLock() {
        return lock;
    }

    public Bitmap acquireBitmap(String tag) {
        return acquire(tag);
    }

    public Bitmap getBitmap(String tag) {
        return acquire(tag);
    }

    /** Drops a hold; the last one recycles the bitmap. */
    public synchronized void release(String tag) {
        if (mHolds <= 0) {
            Log.w(TAG, "release without hold " + tag);
            return;
        }
        mHolds--;
        if (mHolds == 0 && mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }
}
