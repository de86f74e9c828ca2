/*
 * Wraps one rendered page bitmap, held through a counted BitmapReference, together with the page's
 * placement, location, natural size, zoom and screen position. The wrapper keeps one long-lived
 * hold on the reference, taken by getBitmap in the constructor or in setBitmapRef, and dropped by
 * recycle or by setBitmapRef when it swaps in another reference. Most query methods take a short
 * getBitmap/release pair while holding this object's monitor and then the reference's lock, in
 * that order. Pixels can be copied into a byte array that getByteBuffer caches until
 * syncBitmapToBuffer refreshes it or recycle clears it.
 */
package com.bn.nook.reader.util;

import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;

import bitmaps.BitmapReference;

import java.nio.ByteBuffer;

public class BitWrapper extends com.bn.nook.reader.lib.util.BitWrapper {
    private String baseLocation;
    /**
     * Set from the constructor's ann argument and returned by both getIndex and
     * getCurrentPosition.
     */
    private final int index;
    private String location;
    private PointF naturalSize;
    private int page;
    /**
     * One field backs getType, getPageType and getPlacement, and both setType and setPageType
     * write it.
     */
    private int type;
    private int screenNumber;
    private int offset;
    private double zoom;
    private double screenStart;

    /**
     * Volatile so unsynchronized readers such as getBitmap and drawTo see the latest reference;
     * null after recycle.
     */
    private volatile BitmapReference bitmapRef;
    /**
     * Cached pixel copy whose length equals the byte count of the bitmap it came from, e.g. 4000
     * bytes for a 25x40 ARGB_8888 bitmap (25*40*4).
     */
    private byte[] buffer;
    /**
     * -1 means no rotation has been set; recycle puts it back to -1.
     */
    private int rotation = -1;


    public BitWrapper(BitmapReference reference, PointF size, int page, int type, int ann){
        this.bitmapRef = reference;

        if(bitmapRef != null) {
            // This getBitmap is the wrapper's long-lived hold, so no release follows; it ends only
            // in recycle or in setBitmapRef.
            Bitmap bm = bitmapRef.getBitmap("(field) BitWrapper.ctor");
            if(bm != null) {
                Log.d(BitWrapper.class.getSimpleName(),"BitWrapper mBitmap size: " + bm.getWidth() + "x" + bm.getHeight());
            }
        }

        this.naturalSize = size;
        this.page = page;
        this.type = type;
        this.index = ann;
    }

    public BitWrapper(BitmapReference bitmap, PointF size, int page, int type, int ann, double zoom) {
        this(bitmap, size, page, type, ann);
        this.zoom = zoom;
    }

    public BitWrapper(Bitmap bitmap, PointF size, int page, int type, int ann, double zoom) {
        this(BitmapReference.obtain(bitmap, "(field) BitWrapper.ctor"), size, page, type, ann, zoom);
        // The obtain hold is temporary; the field keeps its own hold from getBitmap.
        BitmapReference reference = bitmapRef;
        if (reference != null) {
            synchronized (reference.getLock()) {
                reference.release("(field) BitWrapper.ctor");
            }
        }
    }

    /**
     * Rejects null, recycled and zero-byte bitmaps; copyPixelsToBuffer is only reached for bitmaps
     * that pass.
     */
    static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getByteCount() != 0;
    }

    public void setBaseLocation(String location, int startingPosition, int ordinalPosition) {
        this.baseLocation = location;
        this.offset = startingPosition;
        this.screenNumber = ordinalPosition;
    }

    public synchronized void updateZoom() {
        // Reads the level from the ReaderActivity singleton, so getInstance must return a live
        // activity when this runs.
        this.zoom = ReaderActivity.getInstance().getZoomLevel(ReaderActivity.getInstance().getAnnotationComparator());
    }


    public synchronized void syncBitmapToBuffer() {
        BitmapReference reference = bitmapRef;
        if(reference == null){
            return;
        }

        Object lock = reference.getLock();
        synchronized (lock) {
            Bitmap bitmap = reference.getBitmap("BitWrapper.syncBitmapToBuffer");
            if(BitWrapper.isValidBitmap(bitmap)) {
                // The array is reallocated only when the byte count changed, so repeated syncs of
                // a 25x40 ARGB_8888 bitmap reuse one 4000-byte array.
                if((this.buffer == null) || (this.buffer.length != bitmap.getByteCount()))
                {
                    this.buffer = new byte[bitmap.getByteCount()];
                }
                ByteBuffer bb = ByteBuffer.wrap(this.buffer);
                // copyPixelsToBuffer needs at least getByteCount bytes remaining; the fresh wrap
                // starts at position 0 of an array exactly that long.
                bitmap.copyPixelsToBuffer(bb);
            }
            // Released whether or not the bitmap passed the check, balancing the getBitmap above.
            reference.release("BitWrapper.syncBitmapToBuffer");
        }
    }

    public void drawTo(RenderTarget target) {
        target.draw(bitmapRef);
        // resetNaturalSize clears the size and calls recycle, so after drawing the wrapper no
        // longer holds the bitmap or the cached buffer; a new setBitmap or setBitmapRef is needed
        // before drawing again.
        resetNaturalSize();
    }

    public void resetNaturalSize() {
        this.naturalSize = null;
        recycle();
    }

    public String getBaseLocation() {
        return baseLocation;
    }

    public synchronized int getBitmapHeight() {
        BitmapReference reference = bitmapRef;
        if(reference == null){
            return 0;
        }

        Object lock = reference.getLock();
        synchronized (lock) {
            Bitmap bitmap = reference.getBitmap("BitWraper.getBitmapHeight");
            int height = 0;
            // Height is 0 when there is no reference or the bitmap is missing or recycled.
            if((bitmap != null) && !bitmap.isRecycled()) {
                height = bitmap.getHeight();
            }
            reference.release("BitWraper.getBitmapHeight");
            return height;
        }
    }

    public int getRotation() {
        return this.rotation;
    }

    /** The page bitmap, or null; the wrapper's own hold keeps it until recycle. */
    public Bitmap getBitmap() {
        BitmapReference reference = bitmapRef;
        if (reference == null) {
            return null;
        }
        Bitmap bitmap = reference.getBitmap("BitWrapper.getBitmap");
        reference.release("BitWrapper.getBitmap");
        return bitmap;
    }

    public BitmapReference getBitmapRef() {
        synchronized (this) {
            BitmapReference reference = bitmapRef;
            if(reference != null) {
                Object lock = reference.getLock();
                synchronized (lock) {
                    Bitmap bm = reference.getBitmap("BitWrapper.getBitmapRef");
                    if(bm != null) {
                        Log.d(BitWrapper.class.getSimpleName(),"getBitmap mBitmap size: " + bm.getWidth() + "x" + bm.getHeight());
                    }
                    reference.release("BitWrapper.getBitmapRef");
                }
                // Returns the stored reference itself with no hold taken for the caller; the
                // getBitmap/release pair above only guards the size log, and the wrapper's hold
                // ends on recycle.
                return reference;
            }
            return null;
        }
    }

    public synchronized int getBitmapWidth() {
        BitmapReference reference = bitmapRef;
        if(reference == null){
            return 0;
        }

        Object lock = reference.getLock();
        synchronized (lock) {
            Bitmap bitmap  = reference.getBitmap("BitWraper.getBitmapWidth");
            int width = 0;
            if((bitmap != null) && !bitmap.isRecycled()) {
                width = bitmap.getWidth();
            }
            reference.release("BitWraper.getBitmapWidth");
            return width;
        }
    }

    public synchronized ByteBuffer getByteBuffer() {
        // A cached array is returned without re-reading the bitmap; each call wraps the same
        // array, so callers share its bytes but each gets its own position and limit.
        if(this.buffer != null){
            return ByteBuffer.wrap(this.buffer);
        }

        BitmapReference reference = bitmapRef;
        if(this.bitmapRef == null){
            return null;
        }

        Object lock = reference.getLock();
        synchronized (lock) {
            Bitmap bitmap = reference.getBitmap("BitWrapper.getByteBuffer");
            if(BitWrapper.isValidBitmap(bitmap)) {
                // Filled only when no cache exists; later pixel changes reach the array only
                // through syncBitmapToBuffer.
                this.buffer = new byte[bitmap.getByteCount()];
                bitmap.copyPixelsToBuffer(ByteBuffer.wrap(this.buffer));
            }
            reference.release("BitWrapper.getByteBuffer");
        }

        // null when the bitmap was missing, recycled or empty.
        return (this.buffer != null) ? ByteBuffer.wrap(this.buffer) : null;
    }

    public int getIndex() {
        return this.index;
    }

    public synchronized String getLocation() {
        return this.location;
    }

    public PointF getNaturalSize() {
        return this.naturalSize;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getPage() {
        return page;
    }

    public int getType() {
        return this.type;
    }

    public int getScreenNumber() {
        return this.screenNumber;
    }

    public synchronized double getZoom() {
        return this.zoom;
    }

    public boolean hasBitmap() {
        synchronized (this) {
            BitmapReference reference = bitmapRef;
            if(reference != null) {
                Object lock = reference.getLock();
                synchronized (lock) {
                    // Uses the same test as isValidBitmap, so a recycled or zero-byte bitmap
                    // counts as absent.
                    boolean isNotNullBitmap = isValidBitmap(reference.getBitmap("BitWrapper.isNotNullBitmap"));
                    reference.release("BitWrapper.isNotNullBitmap");
                    return isNotNullBitmap;
                }

            }
        }
        return false;
    }

    public synchronized void recycle() {
        if(bitmapRef != null){
            Object lock = bitmapRef.getLock();
            synchronized (lock) {
                // Drops the long-lived hold taken in the constructor or in setBitmapRef.
                bitmapRef.release("(field) BitWrapper.recycle");
            }
        }
        bitmapRef = null;
        // With the reference and buffer both cleared, getByteBuffer returns null until a new
        // reference is set.
        this.buffer = null;
        this.rotation = -1;
    }

    public void setBitmap(Bitmap bitmap) {
        // null lets go of the bitmap without a release: its callers have handed it to the pool
        if (bitmap == null) {
            this.bitmapRef = null;
            return;
        }

        BitmapReference bitmapRef = BitmapReference.obtain(bitmap, "BitWrapper.setBitmap");

        // setBitmapRef takes the wrapper's own hold through getBitmap, so the obtain hold is
        // released right after, leaving one.
        setBitmapRef(bitmapRef);

        Object lock = bitmapRef.getLock();
        synchronized (lock) {
            bitmapRef.release("BitWrapper.setBitmap");
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "page=" + this.page + ", type=" + this.type + ", baseLocation=" + this.baseLocation +
                ", offset=" + this.offset + ", screenNumber=" + this.screenNumber +
                ", location=" + this.location + ", naturalSize=" + this.naturalSize +
                ", bitmapRef=" + this.bitmapRef;
    }

    public void setRotation(int newRotation) {
        this.rotation = newRotation;
    }

    public synchronized void setBitmapRef(BitmapReference bitmapRef) {
        // The hold on the outgoing reference is released before the new reference is stored.
        if(this.bitmapRef != null){
            Object lock = this.bitmapRef.getLock();
            synchronized (lock) {
                this.bitmapRef.release("(field) BitWrapper.setBitmapRef");
            }
        }

        this.bitmapRef = bitmapRef;
        if(bitmapRef != null){
            // Not released here: this is the long-lived hold that recycle or the next setBitmapRef
            // ends.
            Bitmap bm = bitmapRef.getBitmap("(field) BitWrapper.setBitmapRef");

            if(bm != null) {
                Log.d(BitWrapper.class.getSimpleName(),"setBitmap mBitmap size: " + bm.getWidth() + "x" + bm.getHeight());
            }
        }
    }

    public synchronized void setLocation(boolean recycle, String location, PointF size) {
        this.location = location;
        setNaturalSize(size);

        // A false flag calls recycle, so the new location and size stay while the bitmap, buffer
        // and rotation are cleared.
        if(!recycle){
            recycle();
        }
    }

    public void setLocationName (String locationName) {
        this.location = locationName;
    }

    public void setNaturalSize(PointF size) {
        this.naturalSize = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Where the page stands: 0 the previous page, 1 the current one, 2 the next. */
    public int getPageType() {
        return this.type;
    }

    public int getPlacement() {
        return this.type;
    }

    public void setPageType(int pageType) {
        this.type = pageType;
    }

    public int getCurrentPosition() {
        return this.index;
    }

    public int getOffsetFromBase() {
        return this.offset;
    }

    public boolean isNotNullBitmap() {
        return hasBitmap();
    }

    /** Passing loaded=false releases the bitmap, while true keeps it. */
    public void setLoaded(boolean loaded, String location, PointF size) {
        setLocation(loaded, location, size);
    }

    public void setParameters(String baseLocation, int offset, int screenNumber) {
        setBaseLocation(baseLocation, offset, screenNumber);
    }

    /** Keeps the engine's current screen start as a page position. */
    public void setScreenStart() {
        // Both calls go through the static getReaderEngine, which must return an engine at this
        // point.
        this.screenStart = ReaderActivity.getReaderEngine().getPagePosition(ReaderActivity.getReaderEngine().getScreenStart());
    }

    public double getScreenStart() {
        return this.screenStart;
    }

    /** Releases the bitmap and the buffer. */
    public void cleanup() {
        recycle();
    }
}
