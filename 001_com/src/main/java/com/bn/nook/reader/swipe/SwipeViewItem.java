/*
 * An ImageView that shows one rendered page of a swipeable reader and manages the pooled bitmap
 * behind it. attachView looks up the page's BitWrapper in the manager's mBitmapCache; when it is
 * missing, loadBitWrapper takes a reusable bitmap from the manager's hustler, files a request in
 * mBitmapLoading, notifies that map and then waits on mBitmapCache for the rendered result.
 * populateBitWrapper runs on a shared background thread, moves the wrapper's BitmapReference into
 * the view's own bitmapRef field, and posts to the UI thread to install it as a RefBitmapDrawable
 * and, for PDF tiles, queue tile rendering. Map monitors are taken before a reference's own lock,
 * and drawing holds that lock so a recycled bitmap is skipped. cleanUp gives back whatever the
 * view still holds.
 */
package com.bn.nook.reader.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import bitmaps.BitmapReference;
import app.display.DebugFlags;
import com.bn.nook.reader.model.Page;
import com.bn.nook.reader.model.enhanced.BookImage;
import reader.state.BookState;
import app.executor.PdfTileRunnable;
import app.executor.TaskExecutor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.util.BitWrapper;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressLint({"AppCompatCustomView"})
public class SwipeViewItem extends ImageView {
    // One thread shared by every instance, so populateBitWrapper calls from all views run one at a
    // time and off the UI thread.
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    // The reference currently shown by this view. It is volatile because it is written on the
    // executor thread and read on the UI thread; cacheBitmapRef hands it back to the hustler and
    // clears it.
    private volatile BitmapReference bitmapRef;
    // Wrapper read from mBitmapCache for the attached position; populateBitWrapper sets its
    // reference to null once the view has taken it over.
    private BitWrapper bitWrapper;
    private BookState settings;
    private TalkBackListener listener;
    private SwipeManager manager;
    // Filled once from the hustler's getPDFSize the first time a matrix-scaled page is loaded,
    // then reused for every later load by this view.
    private PointF pageSize;

    protected SwipeViewItem(Context context, SwipeManager manager, BookState settings) {
        super(context);
        this.manager = manager;
        this.settings = settings;

        configureScaleType();
    }

    // The volatile field is copied to a local so a concurrent clear cannot null it mid-method. The
    // check under the lock that the field still points to the same reference means only one caller
    // returns it: that caller passes the acquired bitmap to the hustler's cacheBitmap, drops the
    // field's hold and clears the field.
    private void cacheBitmapRef() {
        if (DebugFlags.enabled) {
            Log.d("SwipeViewItem", "cacheBitmap: mBitmapRef = " + bitmapRef);
        }
        BitmapReference ref = bitmapRef;
        if (ref != null) {
            Log.d("SwipeViewItem", "cacheBitmapRef: before synchronized mBitmapRef.getLock()");
            synchronized (ref.getLock()) {
                if (bitmapRef == ref) {
                    this.manager.getHustler().cacheBitmap(ref.acquire("SwipeViewItem.cacheBitmapRef"));
                    ref.release("(field) SwipeViewItem.cacheBitmapRef");
                    bitmapRef = null;
                }
            }
            Log.d("SwipeViewItem", "cacheBitmapRef: after synchronized mBitmapRef.getLock()");
        }
    }

    // Center-inside mode always counts as big. Otherwise each page image's area is compared with
    // half the bitmap's area. Example: a 1200x1600 bitmap gives 1200 * 800 = 960000, so a
    // 1000x1000 image (1000000) is big and a 900x1000 image (900000) is not. The height is halved
    // with integer division, so 1601 also gives 800 rows.
    private boolean hasBigImage(String pageIndex, int iSubTileWidth, int iSubTileHeight) {
        if (this.settings.isCenterInside()) {
            return true;
        }
        if (TextUtils.isEmpty(pageIndex) || iSubTileWidth <= 0 || iSubTileHeight <= 0) {
            return false;
        }
        Page pageInfo = this.manager.getImagePageWrap(pageIndex);
        if (pageInfo == null || pageInfo.getBookImages() == null || pageInfo.getBookImages().isEmpty()) {
            return false;
        }
        int halfRectSize = iSubTileWidth * (iSubTileHeight / 2);
        for (BookImage imageRegion : pageInfo.getBookImages()) {
            long imageSize = imageRegion.getWidth() * imageRegion.getHeight();
            if (DebugFlags.enabled) {
                Log.d("SwipeViewItem", "hasBigImage: halfRectSize = " + halfRectSize + ", imageSize=" + imageSize);
            }
            if (imageSize > halfRectSize) {
                return true;
            }
        }
        return false;
    }

    private ReaderActivity getActivity() {
        return this.manager.getReaderActivity();
    }

    // Runs on the UI thread. The lock is held from the recycled check through setting the
    // drawable, so the bitmap cannot be recycled in between. A bitmap recycled while the post was
    // pending leaves the view's current drawable unchanged.
    private void populateBitmapRef(BitmapReference bitmapRef2, Bitmap bitmap, boolean scaleBitmap, ReaderActivity activity, boolean uiOnly) {
        Log.d("SwipeViewItem", "populateBitWrapper: before synchronized bitmapRef.getLock() 1");
        synchronized (bitmapRef2.getLock()) {
            if (bitmap.isRecycled()) {
                Log.d("SwipeViewItem", "populateBitWrapper return, Bitmap.isRecycled");
                return;
            }
            if (scaleBitmap) {
                // Scaling keeps 80% of each side, e.g. 1000x1400 becomes 800x1120;
                // createScaledBitmap is called with filtering off.
                int w = (int) (bitmap.getWidth() * 0.8F);
                int h = (int) (bitmap.getHeight() * 0.8F);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                Log.d("SwipeViewItem", "populateBitWrapper, setImageBitmap, scale bitmap to " + w + "x" + h);
                setBitmapDrawable(scaledBitmap, bitmapRef2);
            } else {
                Log.d("SwipeViewItem", "populateBitWrapper, setImageBitmap original");
                setBitmapDrawable(bitmap, bitmapRef2);
            }
            // The tag always holds the original bitmap, even when a scaled copy is displayed.
            setTag(bitmap);
            if (activity.usesPdfTiles()) {
                loadPDFTiles(uiOnly);
            }
        }
        Log.d("SwipeViewItem", "populateBitWrapper: after synchronized bitmapRef.getLock() 1");
    }

    // Runs on EXECUTOR. Holding mBitmapCache stops the wrapper's reference from being swapped
    // while the view takes it over. Nothing happens if there is no wrapper, no reference or no
    // activity.
    private void populateBitWrapper(boolean uiOnly) {
        Log.d("SwipeViewItem", "populateBitWrapper: before synchronized mManager.mBitmapCache");
        synchronized (this.manager.mBitmapCache) {
            ReaderActivity activity = getActivity();
            if (!(this.bitWrapper == null || this.bitWrapper.getBitmapRef() == null || activity == null)) {
                BitmapReference bitmapRef2 = this.bitWrapper.getBitmapRef();
                Bitmap mBitmap = bitmapRef2.acquire("(field) SwipeViewItem.populateBitWrapper");
                if (mBitmap != null) {
                    Log.d("SwipeViewItem", "populateBitWrapper b size: " + mBitmap.getWidth() + "x" + mBitmap.getHeight());
                    // Computed here, off the UI thread, because hasBigImage looks up page image
                    // data through the manager; the flag is then captured by the posted lambda.
                    boolean scaleBitmap = activity.shouldScaleBigImages(this.settings) && hasBigImage(this.bitWrapper.getLocation(), mBitmap.getWidth(), mBitmap.getHeight());
                    // The previously shown reference goes back to the hustler before the field is
                    // overwritten, so it is not lost from the pool.
                    cacheBitmapRef();
                    this.bitmapRef = bitmapRef2;
                    // Clearing the wrapper's reference makes the view the only holder; a later
                    // attachView of the same cached wrapper sees the null and reloads it.
                    this.bitWrapper.setBitmapRef(null);
                    activity.runOnUiThread(() -> populateBitmapRef(bitmapRef2, mBitmap, scaleBitmap, activity, uiOnly));
                } else {
                    Log.w("SwipeViewItem", "populateBitWrapper, Null mBitmap");
                    Log.d("SwipeViewItem", "populateBitWrapper: before synchronized bitmapRef.getLock() 2");
                    // When acquire yields no bitmap, the reference is released under its own lock
                    // and the view keeps its previous image.
                    synchronized (bitmapRef2.getLock()) {
                        bitmapRef2.release("(field) SwipeViewItem.populateBitWrapper");
                    }
                    Log.d("SwipeViewItem", "populateBitWrapper: after synchronized bitmapRef.getLock() 2");
                }
            }
        }
        Log.d("SwipeViewItem", "populateBitWrapper: after synchronized mManager.mBitmapCache");
        if (DebugFlags.enabled) {
            Log.d("SwipeViewItem", "populateBitWrapper: New mBitmapRef = " + this.bitmapRef);
        }
    }

    // Reached only through post in setTalkBackLines, so the listener is called on the UI thread.
    private void notifyTalkBackLines(AdobeNativeInterface.TextBox[] textBoxes) {
        this.listener.onTalkBackLinesReady(textBoxes);
    }

    // Works in two phases. The first, under mBitmapLoading, files a render request unless one for
    // this position is already pending. The second, under mBitmapCache, waits for the rendered
    // wrapper and stores it in bitWrapper. Nothing is done while the activity is missing or
    // finishing.
    private void loadBitWrapper(int position) {
        ReaderActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.d("SwipeViewItem", "loadBitWrapper: ReaderActivity is finishing...");
            return;
        }
        Log.d("SwipeViewItem", "loadBitWrapper: before synchronized mManager.mBitmapLoading");
        synchronized (this.manager.mBitmapLoading) {
            Log.d("SwipeViewItem", "mManager.mBitmapLoading.get(position) = " + this.manager.mBitmapLoading.get(position));
            if (this.manager.mBitmapLoading.get(position) == null) {
                // The view's old bitmap is returned to the hustler before a new one is requested,
                // so getCachedBitmap below can hand it out again.
                cacheBitmapRef();
                int g_width = 0;
                int g_height = 0;
                // Reads the BookState singleton rather than the settings field; matrix-scaled
                // pages use the PDF's own size, other pages the activity's page size.
                if (BookState.getInstance().isMatrixScaled()) {
                    if (this.pageSize == null) {
                        this.pageSize = new PointF();
                        this.manager.getHustler().getPDFSize(this.pageSize);
                    }
                    g_width = (int) this.pageSize.x;
                    g_height = (int) this.pageSize.y;
                } else {
                    g_width = activity.getPageWidth();
                    g_height = activity.getPageHeight();
                }
                if (DebugFlags.enabled) {
                    Log.d("SwipeViewItem", "loadBitWrapper(" + Integer.toHexString(hashCode()) + "): " + g_width + "x" + g_height);
                }
                int currentIndex = this.manager.getCurrentPosition();
                BitmapReference bitmapRef2 = null;
                try {
                    bitmapRef2 = BitmapReference.obtain(this.manager.getHustler().getCachedBitmap(g_width, g_height), "SwipeViewItem.loadBitWrapper");
                    Log.d("SwipeViewItem", "bmpRef = " + bitmapRef2);
                    if (bitmapRef2 == null) {
                        return;
                    }
                    Log.d("SwipeViewItem", "loadBitWrapper: before synchronized bmpRef.getLock() 1");
                    // This block only logs the bitmap size; the acquire and release here balance
                    // each other.
                    synchronized (bitmapRef2.getLock()) {
                        Bitmap bmp = bitmapRef2.acquire("SwipeViewItem.loadBitWrapper_printSize");
                        if (bmp != null) {
                            Log.d("SwipeViewItem", "loadBitWrapper bmp size: " + bmp.getWidth() + "x" + bmp.getHeight());
                        } else {
                            Log.d("SwipeViewItem", "loadBitWrapper bmp == null");
                        }
                        bitmapRef2.release("SwipeViewItem.loadBitWrapper_printSize");
                    }
                    Log.d("SwipeViewItem", "loadBitWrapper: after synchronized bmpRef.getLock() 1");
                } catch (OutOfMemoryError e2) {
                    final CountDownLatch cleared = new CountDownLatch(1);
                    activity.runOnUiThread(() -> {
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
                    bitmapRef2 = BitmapReference.obtain(this.manager.getHustler().getCachedBitmap(g_width, g_height), "SwipeViewItem.loadBitWrapper");
                    if (bitmapRef2 == null) {
                        return;
                    }
                }
                Log.d("SwipeViewItem", "position = " + position + ", currentPosition = " + currentIndex);
                // Placement relative to the current page: 0 before, 1 current, 2 after
                if (position > currentIndex) {
                    // The current index is stored too, so the wrapper records which page was
                    // current when it was requested. Example: position 5 with current 4 gets
                    // placement 2.
                    this.manager.mBitmapLoading.put(position, new BitWrapper(bitmapRef2, null, position, 2, currentIndex));
                } else if (position < currentIndex) {
                    this.manager.mBitmapLoading.put(position, new BitWrapper(bitmapRef2, null, position, 0, currentIndex));
                } else {
                    this.manager.mBitmapLoading.put(position, new BitWrapper(bitmapRef2, null, position, 1, currentIndex));
                }
                Log.d("SwipeViewItem", "loadBitWrapper: before synchronized bmpRef.getLock() 2");
                // Balances the hold taken by obtain above; the wrapper now filed in mBitmapLoading
                // carries the reference object.
                synchronized (bitmapRef2.getLock()) {
                    bitmapRef2.release("SwipeViewItem.loadBitWrapper");
                }
                Log.d("SwipeViewItem", "loadBitWrapper: after synchronized bmpRef.getLock() 2");
                // Legal only while holding the mBitmapLoading monitor, which this block does; it
                // wakes one thread waiting on that map.
                this.manager.mBitmapLoading.notify();
                Log.d("SwipeViewItem", "mManager.mBitmapLoading notified");
            }
        }
        Log.d("SwipeViewItem", "loadBitWrapper: after synchronized mManager.mBitmapLoading");
        Log.d("SwipeViewItem", "loadBitWrapper: before synchronized mManager.mBitmapCache");
        // No wait happens if the position is already cached. wait releases the monitor so another
        // thread can put the result and notify. After the timeout, 5 s normally or 30 s on EPD
        // devices, whatever is cached is used, possibly null, which attachView treats as failure.
        synchronized (this.manager.mBitmapCache) {
            if (this.manager.mBitmapCache.get(position) == null) {
                Log.d("SwipeViewItem", "loadBitWrapper: mBitmapCache BEFORE wait() for position: " + position);
                // Wait until the rendered page lands in the cache
                try {
                    if (!EpdUtils.isEpd()) {
                        this.manager.mBitmapCache.wait(5000);
                    } else {
                        this.manager.mBitmapCache.wait(30000);
                    }
                } catch (InterruptedException e) {
                    if (DebugFlags.enabled) {
                        Log.w("SwipeViewItem", "loadBitWrapper: " + e.toString());
                        // The reader message is sent only when debug flags are enabled.
                        activity.sendReaderMessage(24, 0, 0, null);
                    }
                }
                Log.d("SwipeViewItem", "loadBitWrapper: mBitmapCache AFTER wait() for position: " + position);
            }
            this.bitWrapper = this.manager.mBitmapCache.get(position);
            if (DebugFlags.enabled) {
                Log.d("SwipeViewItem", "loadBitWrapper(" + Integer.toHexString(hashCode()) + "): mBitWrapper = {" + this.bitWrapper + "}");
            }
            // Fires only for the current page (placement 1) when its location is present but
            // empty.
            if (!(this.bitWrapper == null || this.bitWrapper.getPlacement() != 1 || this.bitWrapper.getLocation() == null || !this.bitWrapper.getLocation().isEmpty())) {
                Log.w("SwipeViewItem", "loadBitWrapper, the current location is empty");
                activity.sendReaderMessage(23, 0, 0, null);
            }
        }
        Log.d("SwipeViewItem", "loadBitWrapper: after synchronized mManager.mBitmapCache");
    }

    // Optional tasks are cancelled first, passing the uiThread flag, before a new tile task is
    // submitted. Nothing is submitted when the view holds no reference. The acquire and release
    // only log the size.
    private void loadPDFTiles(boolean uiThread) {
        TaskExecutor.getInstance().cancelOptional(uiThread);
        if (this.bitmapRef != null) {
            Log.d("SwipeViewItem", "loadPDFTiles: before synchronized mBitmapRef.getLock()");
            synchronized (this.bitmapRef.getLock()) {
                Bitmap bmp = this.bitmapRef.acquire("SwipeViewItem.loadPDFTiles");
                if (bmp != null) {
                    Log.d("SwipeViewItem", "loadPDFTiles mBitmap size: " + bmp.getWidth() + "x" + bmp.getHeight());
                }
                this.bitmapRef.release("SwipeViewItem.loadPDFTiles");
            }
            Log.d("SwipeViewItem", "loadPDFTiles: after synchronized mBitmapRef.getLock()");
            submitRenderTask();
        }
    }

    private void populateBitWrapperAsync(boolean uiThread) {
        EXECUTOR.execute(() -> populateBitWrapper(uiThread));
    }

    // Removes the position from mBitmapCache and recycles its wrapper. The field is left pointing
    // at the removed wrapper, or null, so callers must reload before using it.
    private void recycleBitWrapper(int position) {
        Log.d("SwipeViewItem", "recycleBitWrapper: before synchronized mManager.mBitmapCache");
        synchronized (this.manager.mBitmapCache) {
            this.bitWrapper = this.manager.mBitmapCache.get(position);
            this.manager.mBitmapCache.remove(position);
            if (this.bitWrapper != null) {
                if (DebugFlags.enabled) {
                    Log.d("SwipeViewItem", "recycleBitWrapper: mBitWrapper = " + this.bitWrapper);
                }
                this.bitWrapper.recycle();
            }
        }
        Log.d("SwipeViewItem", "recycleBitWrapper: after synchronized mManager.mBitmapCache");
    }

    // The task captures the generation active at submission, together with the view's current
    // reference and wrapper; drainQueue is called right after enqueueing.
    private void submitRenderTask() {
        int gen = TaskExecutor.getActiveGeneration();
        TaskExecutor.getInstance().enqueue(new PdfTileRunnable(this.bitmapRef, gen, 0, this, this.bitWrapper, null));
        TaskExecutor.getInstance().drainQueue();
    }

    // Matrix mode takes precedence over center-inside; fit-center is the default.
    private void configureScaleType() {
        if (this.settings.isMatrixScaled()) {
            setScaleType(ScaleType.MATRIX);
        } else if (this.settings.isCenterInside()) {
            setScaleType(ScaleType.CENTER_INSIDE);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    // Returns true only when a wrapper with both a reference and a location is found or loaded, in
    // which case population is scheduled on EXECUTOR; otherwise false. With isRotated the cached
    // wrapper is recycled first so the page is loaded again, and the flag is passed on as
    // populateBitWrapper's uiOnly.
    protected boolean attachView(int position, boolean isRotated) {
        if (isRotated) {
            recycleBitWrapper(position);
        }
        Log.d("SwipeViewItem", "attachView: before synchronized mManager.mBitmapCache");
        synchronized (this.manager.mBitmapCache) {
            this.bitWrapper = this.manager.mBitmapCache.get(position);
        }
        Log.d("SwipeViewItem", "attachView: after synchronized mManager.mBitmapCache");
        Log.d("SwipeViewItem", "attachView, position : " + position + ", mBitWrapper : " + this.bitWrapper);
        if (this.bitWrapper == null) {
            loadBitWrapper(position);
            if (this.bitWrapper == null || this.bitWrapper.getBitmapRef() == null || this.bitWrapper.getLocation() == null) {
                ReaderActivity activity = getActivity();
                // In PDF tile mode the tile queue is still drained when the load fails.
                if (activity != null && activity.usesPdfTiles()) {
                    TaskExecutor.getInstance().drainQueue();
                }
                if (DebugFlags.enabled) {
                    Log.w("SwipeViewItem", "attachView: return false due to mBitWrapper is invalid #1");
                    Log.w("SwipeViewItem", "attachView: mBitWrapper = " + this.bitWrapper);
                }
                return false;
            }
            populateBitWrapperAsync(isRotated);
        } else {
            // A cached wrapper whose reference is null was already taken over by
            // populateBitWrapper, so it is recycled and loaded afresh.
            if (this.bitWrapper.getBitmapRef() == null) {
                if (DebugFlags.enabled) {
                    Log.i("SwipeViewItem", "attachView: Invalid BitWrapper, reload it...");
                }
                recycleBitWrapper(position);
                loadBitWrapper(position);
            }
            if (this.bitWrapper == null || this.bitWrapper.getLocation() == null || this.bitWrapper.getBitmapRef() == null) {
                if (DebugFlags.enabled) {
                    Log.w("SwipeViewItem", "attachView: return false due to mBitWrapper is invalid #2");
                    Log.w("SwipeViewItem", "attachView: mBitWrapper = " + this.bitWrapper);
                }
                return false;
            }
            populateBitWrapperAsync(isRotated);
        }
        return true;
    }

    // Does nothing at all, not even clearing the image, when the task pool is disabled. A held
    // reference is only released; without one, the drawable's bitmap is recycled directly under
    // its own monitor.
    public void cleanUp() {
        boolean enabled = DebugFlags.enabled;
        if (enabled) {
            Log.d("SwipeViewItem", "cleanUp: mBitmapRef = " + this.bitmapRef);
        }
        if (!TaskExecutor.isPoolEnabled()) {
            return;
        }
        if (this.bitmapRef != null) {
            Log.d("SwipeViewItem", "cleanUp: before synchronized mBitmapRef.getLock()");
            synchronized (this.bitmapRef.getLock()) {
                this.bitmapRef.release("(field) SwipeViewItem.cleanUp");
                this.bitmapRef = null;
            }
            Log.d("SwipeViewItem", "cleanUp: after synchronized mBitmapRef.getLock()");
        } else {
            Drawable drawable = getDrawable();
            if (enabled) {
                Log.d("SwipeViewItem", "cleanUp: drawable = " + drawable);
            }
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (enabled) {
                    Log.d("SwipeViewItem", "cleanUp: bitmap = " + bitmap);
                }
                if (bitmap != null) {
                    Log.d("SwipeViewItem", "cleanUp: before synchronized bitmap");
                    synchronized (bitmap) {
                        bitmap.recycle();
                    }
                    Log.d("SwipeViewItem", "cleanUp: after synchronized bitmap");
                }
            }
        }
        // Goes through the override below, so the view ends up with a RefBitmapDrawable wrapping a
        // null bitmap.
        setImageBitmap(null);
        setTag(null);
    }

    public BitWrapper getBitWrapper() {
        return this.bitWrapper;
    }

    public void setCacheEnabled() {
        TaskExecutor.setEnabledState(true);
    }

    // Pairs the bitmap with its reference so that draw takes the reference's lock.
    public void setBitmapDrawable(Bitmap bm, BitmapReference bitmapRef2) {
        setImageDrawable(new RefBitmapDrawable(getResources(), bm, bitmapRef2));
    }

    // Wraps with a null reference, so such drawables are drawn without locking or a recycled
    // check.
    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(new RefBitmapDrawable(getResources(), bm, null));
    }

    public void setListener(TalkBackListener listener2) {
        this.listener = listener2;
    }

    // May be called from any thread; the lines are posted to the view's UI thread, and they are
    // dropped if no listener is set at call time.
    public void setTalkBackLines(AdobeNativeInterface.TextBox[] textBoxes) {
        if (this.listener != null) {
            post(() -> notifyTalkBackLines(textBoxes));
        }
    }

    public interface TalkBackListener {
        void onTalkBackLinesReady(AdobeNativeInterface.TextBox[] textBoxArr);
    }

    // A BitmapDrawable that draws under its BitmapReference's lock, so the bitmap is not recycled
    // by another holder during drawing.
    public class RefBitmapDrawable extends BitmapDrawable {
        private final BitmapReference bitmapRef;

        public RefBitmapDrawable(Resources res, Bitmap bitmap, BitmapReference bitmapRef2) {
            super(res, bitmap);
            this.bitmapRef = bitmapRef2;
        }

        /**
         * Drawing a recycled bitmap throws on Android, so the recycled check and the draw both
         * happen inside the same lock.
         */
        @Override
        public void draw(Canvas canvas) {
            if (this.bitmapRef != null) {
                Log.d("SwipeViewItem", "draw: before synchronized mBmRef.getLock()");
                synchronized (this.bitmapRef.getLock()) {
                    if (getBitmap().isRecycled()) {
                        Log.w("SwipeViewItem", "draw return");
                        Log.d("SwipeViewItem", "draw: after synchronized mBmRef.getLock()");
                        return;
                    }
                    boolean enabled = DebugFlags.enabled;
                    if (enabled) {
                        Log.d("SwipeViewItem", "super.draw, bmRef : " + this.bitmapRef);
                    }
                    super.draw(canvas);
                    if (enabled) {
                        Log.d("SwipeViewItem", "super.draw done, bmRef : " + this.bitmapRef);
                    }
                }
                Log.d("SwipeViewItem", "draw: after synchronized mBmRef.getLock()");
                return;
            }
            // Without a reference the bitmap is drawn directly, with no lock and no recycled
            // check.
            boolean enabled2 = DebugFlags.enabled;
            if (enabled2) {
                Log.d("SwipeViewItem", "super.draw without BitmapReference");
            }
            super.draw(canvas);
            if (enabled2) {
                Log.d("SwipeViewItem", "super.draw done without BitmapReference");
            }
        }
    }
}
