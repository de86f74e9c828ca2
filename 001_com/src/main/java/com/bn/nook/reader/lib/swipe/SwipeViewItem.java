package com.bn.nook.reader.lib.swipe;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Hustler;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.app.NookApplication;

/**
 * SwipeViewItem, which is a single page in the swipe gallery
 */
public class SwipeViewItem extends ImageView {

    private static final String TAG = SwipeViewItem.class.getSimpleName();

    private BitWrapper mBitWrapper;
    private ReaderActivity mReaderActivity;

    /**
     * @param activity - used to pass up to super class
     * @param isPreSizing - whether or not we are using pre-sizing (i.e. PDFs)
     */
    protected SwipeViewItem(ReaderActivity activity, boolean isPreSizing) {
        super(activity);

        mReaderActivity = activity;

        // Pre-sizing uses MATRIX so the image matrix places the bitmap; otherwise it is centred
        // without scaling.
        if (isPreSizing) {
            setScaleType(ScaleType.MATRIX);
        } else {
            setScaleType(ScaleType.CENTER);
        }
    }

    /**
     * Load the BitmapWrapper for the given page and set it in the view
     * @param page the page to load
     * @param recycleBitWrapper whether or not to recycle the bit wrapper
     * @return whether it successfully attached a view
     */
    protected boolean attachView(int page, boolean recycleBitWrapper) {

        if (recycleBitWrapper) {
            recycleBitWrapper(page);
        }
        synchronized (SwipeManager.getInstance().mBitmapCache) {
            mBitWrapper = SwipeManager.getInstance().mBitmapCache.get(page);
        }
        // A key mapped to null counts as cached. It takes the else branch and fails without
        // loading.
        if (mBitWrapper == null && ! SwipeManager.getInstance().mBitmapCache.containsKey(page)) {
            // fetch,wait and get BitmapWrapper,
            loadBitWrapper(page);
            if (mBitWrapper != null && mBitWrapper.getBitmap() != null && mBitWrapper.getLocation() != null) {
                populateBitWrapper();
            } else {
                Log.w(TAG, "attachView: return false due to mBitWrapper is invalid");
                Log.w(TAG, "attachView: mBitWrapper = " + mBitWrapper);
                if (mBitWrapper != null) {
                    Log.w(TAG, "attachView: mBitWrapper.getBitmap() = " + mBitWrapper.getBitmap());
                    Log.w(TAG, "attachView: mBitWrapper.getLocation() = " + mBitWrapper.getLocation());
                }
                return false;
            }
        } else {
            // populateBitWrapper nulls the bitmap once it reaches the view, so a cached wrapper in
            // that state is recycled and loaded again.
            if (mBitWrapper != null && mBitWrapper.getBitmap() == null) {
                Log.i(TAG, "attachView: Invalid BitWrapper, reload it...");
                recycleBitWrapper(page);
                loadBitWrapper(page);
            }
            if (mBitWrapper == null || mBitWrapper.getLocation() == null || mBitWrapper.getBitmap() == null) {
                Log.w(TAG, "attachView: return false due to mBitWrapper is invalid");
                Log.w(TAG, "attachView: mBitWrapper = " + mBitWrapper);
                if (mBitWrapper != null) {
                    Log.w(TAG, "attachView: mBitWrapper.getBitmap() = " + mBitWrapper.getBitmap());
                    Log.w(TAG, "attachView: mBitWrapper.getLocation() = " + mBitWrapper.getLocation());
                }
                return false;
            } else {
                populateBitWrapper();
            }
        }

        return true;
    }

    /**
     * Clean up the BitWrapper associated with this view.
     * 
     * @param page The page to recycle
     */
    private void recycleBitWrapper(final int page) {
        synchronized (SwipeManager.getInstance().mBitmapCache) {
            mBitWrapper = SwipeManager.getInstance().mBitmapCache.remove(page);
            if (mBitWrapper != null) {
                mBitWrapper.recycle();
            }
        }
    }

    /**
     * Load the BitmapWrapper for a page if needed
     * 
     * @param page The page number is needed.
     */
    private void loadBitWrapper(final int page) {
        synchronized (SwipeManager.getInstance().mBitmapLoading) {
            // A page already queued is not queued twice; the caller only waits for it.
            if (! SwipeManager.getInstance().mBitmapLoading.containsKey(page)) {
                int w, h;
                // PDF pages use Hustler's page size; text pages use the viewport size.
                if (Book.getInstance().isPDF()) {
                    PointF point = new PointF();
                    Hustler.getInstance().getPDFSize(point);
                    w = (int) point.x;
                    h = (int) point.y;
                } else {
                    //for text
                    w = ReaderApplication.getActivity().getViewportWidth();
                    h = ReaderApplication.getActivity().getViewportHeight();
                }

                int pageIndex = SwipeManager.getInstance().getCurrentPosition();
                Bitmap b;
                try {
                    b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // Recycle all the cached bitmaps if there is out of memory
                    final CountDownLatch cleared = new CountDownLatch(1);
                    ReaderApplication.getActivity().runOnUiThread(() -> {
                        try {
                            NookApplication.clearGlideCache();
                        } finally {
                            cleared.countDown();
                        }
                    });
                    try {
                        cleared.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                    }
                    b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                //put the bitmap into the bit wrapper, set its priority,
                if (page > pageIndex) {
                    SwipeManager.getInstance().mBitmapLoading.put(page, new BitWrapper(b, null, page, 2, pageIndex));
                } else if (page < pageIndex) {
                    SwipeManager.getInstance().mBitmapLoading.put(page, new BitWrapper(b, null, page, 0, pageIndex));
                } else {
                    SwipeManager.getInstance().mBitmapLoading.put(page, new BitWrapper(b, null, page, 1, pageIndex));
                }
                // Wakes the loader thread waiting in monitorLoads; this block holds the required
                // mBitmapLoading lock.
                SwipeManager.getInstance().mBitmapLoading.notify();
            }
        }

        synchronized (SwipeManager.getInstance().mBitmapCache) {
            // Polls up to 30 times with 500 ms waits, about 15 s at most. wait releases the cache
            // lock so the loader can insert the page. If the key exists but the wrapper is
            // incomplete, the loop re-reads without waiting.
            for (int i = 0; i < 30; i++) {
                if (! SwipeManager.getInstance().mBitmapCache.containsKey(page)) {
                    try {
                        SwipeManager.getInstance().mBitmapCache.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                mBitWrapper = SwipeManager.getInstance().mBitmapCache.get(page);
                if (mBitWrapper != null && mBitWrapper.getBitmap() != null && mBitWrapper.getLocation() != null) {
                    break;
                }
            }
        }
    }

    /**
     * Populate the data in the view from the BitWrapper
     */
    private void populateBitWrapper() {
        // setImageBitmap must run on the UI thread. The wrapper then drops its reference without
        // recycling, since the view now displays that bitmap.
        mReaderActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (SwipeViewItem.this != null && mBitWrapper != null) {
                    setImageBitmap(mBitWrapper.getBitmap());
                    // clear the bitmap from the bit wrapper without recycling
                    mBitWrapper.setBitmap(null);
                }
            }
        });
    }

    /**
     * Get the associated Bit Wrapper
     * 
     * @return BitWrapper associated with this page
     */
    protected BitWrapper getBitWrapper() {
        return mBitWrapper;
    }
}
