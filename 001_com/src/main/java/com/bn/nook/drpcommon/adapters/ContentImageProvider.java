package com.bn.nook.drpcommon.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.misc.ImageData;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.utils.ImageUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/*
 * Util to manage in-memory caching of page images
 */
public class ContentImageProvider {

    // Stores sizes and indices of precomputed pages
    private class Dims {
        float mWidth;
        float mHeight;
        int mIndex;

        public Dims(int index, float feature[]) {
            this.mIndex = index;
            this.mWidth = feature[0];
            this.mHeight = feature[1];
        }
    }

    private static final String TAG = ContentImageProvider.class.getSimpleName();

    // Buffers to hold processed images
    private SparseArray<ImageData> mBuffers = new SparseArray<ImageData>(6);
    private SparseArray<ImageData> mHiResCache = new SparseArray<ImageData>(2);

    private Object mImgData = new Object();
    private Object mImgHiresData = new Object();

    private SparseArray<Dims> mPrecomputedDims; // Precomputed dimensions of pages in current window
    private ArrayList<Page> mPages; //Pages of the publication

    private ImageData mBlankImageData;

    private boolean mIsScrapbook;

    private Activity mActivity;

    public ContentImageProvider(ArrayList<Page> pages, Activity parentActivity) {
        this.mPages = pages;
        this.mActivity = parentActivity;
        this.mPrecomputedDims = new SparseArray<ContentImageProvider.Dims>(6);

        // Initialize buffers to fill with images later
        for (int mBuffer=0; mBuffer<6; mBuffer++) {
            ImageData data = new ImageData();
            // An mIndex of -1 marks a slot as empty, since no page has that index.
            data.mIndex = -1;
            mBuffers.put(mBuffer, data);
        }

        // Also initialize buffers to fill with high-res images as needed
        for (int mBuffer=0; mBuffer<2; mBuffer++) {
            ImageData hiresdata = new ImageData();
            hiresdata.mByteBuffer = null;
            hiresdata.mIndex = -1;
            mHiResCache.put(mBuffer, hiresdata);
        }
    }

    // Reset cache when previous images are out of date
    public void clearImageCache() {

        // Only the indices are reset; the byte buffers stay allocated for reuse.
        for (int mBuffer=0; mBuffer<6; mBuffer++) {
            mBuffers.valueAt(mBuffer).mIndex=-1;
        }
        mPrecomputedDims.clear();

        for (int mBuffer=0; mBuffer<2; mBuffer++) {
            mHiResCache.valueAt(mBuffer).mIndex=-1;
        }
    }

    public int getBitmapCount() {
        return mPages.size();
    }

    public synchronized ImageData getBlankImageData() {
        if (mBlankImageData == null) {
            mBlankImageData = new ImageData();
            mBlankImageData.mByteBuffer = this.genBlankImage(1, 1);
            mBlankImageData.mWidth = 1;
            mBlankImageData.mHeight = 1;
            // -100 keeps the blank image apart from empty slots (-1) and real pages.
            mBlankImageData.mIndex = -100;
        }
        return mBlankImageData;
    }

    /* Fill feature[] with the width and height of the given page */
    public boolean getDims(int pane, float[] feature) {

        if (mPages == null || pane < 0 || pane >= mPages.size()) {
            return false;
        }

        SparseArray<Dims> cache = mPrecomputedDims;

        // Dimensions are cached in slot pane % 6, and the stored mIndex shows whether the entry
        // belongs to this pane.
        Dims dim = cache.get(pane % 6);

        // If values are not already cached, read them from the image
        if (dim == null || dim.mIndex != pane) {
            Page page = mPages.get(pane);

            // Reads only the image bounds. A null result leaves feature unchanged and returns
            // false.
            BitmapFactory.Options options = ImageUtils.decodeBounds(page.getImage());

            if (options == null) {
                return false;
            }
            feature[0] = options.outWidth;
            feature[1] = options.outHeight;
            cache.put(pane % 6, new Dims(pane, feature));
        } else {
            feature[0] = dim.mWidth;
            feature[1] = dim.mHeight;
        }
        return true;
    }//end - getDims()


    public ImageData getImageData(int index, boolean isThumbnail) {

        String path = mPages.get(index).getImage();
        ImageData data = null;

        //get the hi resolution bitmap if required
        if (!isThumbnail) {
                synchronized (mImgHiresData) {
                    // The hi-res cache is tried first. If that fill fails, the normal buffers are
                    // used.
                    data = mHiResCache.valueAt(index % 2);

                    if (data.mIndex == index) {
                        return data;
                    }
                    if (fillImageBuffer(path, data, isThumbnail)) {
                        synchronized (mImgHiresData) {
                            data.mIndex = index;
                        }
                        return data;
                    }
                }
        }//end - if (!isThumbnail)
        synchronized (mImgData) {
            data = mBuffers.valueAt(index % 6);

            if (data.mIndex == index) {
                return data;
            }
        }

        // Not in cache, fill from buffer and return
        if (path == null) { //e.g. Problem while loading
            return null;
        }

        synchronized (mImgData) {
            data = mBuffers.valueAt(index % 6);

        if (fillImageBuffer(path, data, isThumbnail)) {
            synchronized (mImgData) {
                data = mBuffers.valueAt((index) % 6);
                data.mIndex = index;
            }
            return data;
        } else if (Constants.DBG) {
            Log.e(TAG, " [DRP]     [failed to fill data in in ImageBuffer] ");
        }
        }

        return null;
    }//end - getImageData()

    public synchronized void getMinOffsets(int index, float aspectRatio, float[] offset) {
        // offset2 is reset to 1 after each page, so a page with unreadable dimensions gives 1 and
        // cannot lower the minimum. The window covers index-3 to index+2: for index 10, pages 7 to
        // 12.
        float offset2[] = {1.0f, 1.0f};

        // Fast fail and return zero offsets if invalid index or if this is a scrapbook
        if (mIsScrapbook
                || (index < -1
                    || (mPages != null && index > mPages.size()))) {
            offset[0] = 0.0f;
            offset[1] = 0.0f;
            return;
        }

        // Take the minimum offsets over the neighbouring pages
        for (int i = index - 3; i < index + 3; i++) {
            getOffsets(i, aspectRatio, offset2);
            offset[0] = Math.min(offset[0], offset2[0]);
            offset[1] = Math.min(offset[1], offset2[1]);
            offset2[0] = 1.0f;
            offset2[1] = 1.0f;
        }
    }//end - getMinOffsets()

    /* Check if a page can be contained within a given window without running off the side */
    public synchronized void getOffsets(int pane, float aspectRatio, float[] offset) {
        float feature[] = {0.0f, 0.0f};

        // Scale the dimensions of the page so that they can be compared to the window
        if (getDims(pane, feature) == true) {
            // For a 1000x2000 page and aspectRatio 0.75, panelAspectRatio is 0.5, giving width
            // 2000 and height 1500. offset[0] is (1500-1000)/1500, about 0.33, and offset[1] is 0.
            // "height" holds the fitted horizontal extent and "width" the vertical one.
            float panelAspectRatio = feature[0] / feature[1];

            // Fit the page dimensions to the window's aspect ratio
            float width = panelAspectRatio > aspectRatio ? feature[0]/aspectRatio : feature[1];
            float height = panelAspectRatio > aspectRatio ? feature[0] : aspectRatio*feature[1];

            // Get proportion of the fitted area not covered by the page
            offset[0] = (height-feature[0])/height;
            offset[1] = (width-feature[1])/width;
        } else {
            // Pages whose size cannot be read report full offsets.
            offset[0] = 1.0f;
            offset[1] = 1.0f;
        }
    }// end -getOffsets()

    public boolean hasPages() {
        return mPages != null;
    }

    // Release the cached buffers
    public void recycleImageCache() {

        for (int mBuffer=0; mBuffer<6; mBuffer++) {
            mBuffers.valueAt(mBuffer).mIndex=-1;
            mBuffers.valueAt(mBuffer).mByteBuffer = null;
        }

        for (int mBuffer=0; mBuffer<2; mBuffer++) {
            mHiResCache.valueAt(mBuffer).mIndex=-1;
            mHiResCache.valueAt(mBuffer).mByteBuffer = null;
        }

        // Dropping the buffers makes the next fill allocate new ones.
        System.gc();
    }//end - recycleImageCache()

    public void setIsScrapbook(boolean isScrapbook) {
        this.mIsScrapbook = isScrapbook;
    }

    public void setPages(ArrayList<Page> pages) {
        this.mPages = pages;
        // Only the dimension cache is replaced; the image slots keep their indices until
        // clearImageCache.
        mPrecomputedDims = new SparseArray<ContentImageProvider.Dims>(6);
    }

    /**
     * Get array of width and height data about the given image and insert image's pixel data into buffer
     * @param path Image filepath
     * @param cachedImage Data store for the image in memory
     * @return Return whether the image was successfully loaded
     */
    private boolean fillImageBuffer(String path, ImageData cachedImage, boolean isThumbNail) {
        // Each slot's buffer is allocated once, on its first fill, and its size is fixed then: 5
        // MiB (5,242,880 bytes) for thumbnails, 20 MiB otherwise.
        if (cachedImage.mByteBuffer == null) {
            int size = 0;

            if (isThumbNail) {
                size = 5 * 1024 * 1024;
            } else {
                size = 20 * 1024 * 1024;
            }

            try {
                cachedImage.mByteBuffer = ByteBuffer.wrap(new byte[size]);
            } catch (OutOfMemoryError exception) {
                // On OutOfMemoryError the Glide cache is cleared on the UI thread, a collection is
                // requested, and the buffer stays null.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        NookApplication.clearGlideCache();
                    }
                });

                System.gc();
                return false;
            }
        }

        // The reader fills the array and returns {width, height}, or null on failure.
        int[] dims = ContentReader.getInstance().fillImageBuffer(path, cachedImage.mByteBuffer.array());

        if (dims == null) {
            return false;
        } else {
            cachedImage.mWidth = dims[0];
            cachedImage.mHeight = dims[1];

            return true;
        }
    }// end - fillImageBuffer()

    /**
     * Generate a blank image
     * @param width Image width
     * @param height Image height
     * @return Return ByteBuffer
     */
    private ByteBuffer genBlankImage (int width, int height) {
        // Two bytes per pixel, all zero; a 1x1 image is two bytes.
        byte png[] = new byte[width*height*2];
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                png[(y*height+x)*2] = (byte)0;
                png[(y*height+x)*2+1] = (byte)0;
            }
        }
        return ByteBuffer.wrap(png);
    }

}//end - class ContentImageProvider
