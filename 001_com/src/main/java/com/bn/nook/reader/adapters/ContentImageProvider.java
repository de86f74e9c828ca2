/*
 * Caches decoded page images in two fixed pools of reusable ImageData slots: six regular slots and
 * two high-resolution slots, picked by page position modulo the pool size. getImageData looks up
 * the slot for a position and returns it when the slot's mIndex already matches; otherwise it
 * refills the slot's byte buffer through the ContentReader singleton and stamps the slot with the
 * position. Slots are created once in the constructor with keys 0..n-1, so valueAt(i) lines up
 * with key i. clearImageCache only marks slots empty by resetting mIndex, keeping their buffers
 * for reuse. Separate lock objects guard the two pools, and the 1x1 blank image is built lazily
 * under the instance lock.
 */
package com.bn.nook.reader.adapters;

import android.util.SparseArray;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.content.ContentReader;
import com.bn.nook.reader.model.DrpPage;
import com.bn.nook.reader.model.ImageData;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ContentImageProvider {
    private static final String TAG = ContentImageProvider.class.getSimpleName();
    
    // store image byte[]
    private SparseArray<ImageData> mBuffers;
    
    // only for hires bitmap generation
    private SparseArray<ImageData> mHiResCache;
    
    // store PAGE object 
    private ArrayList<DrpPage> mPages;

    private SparseArray<Object> mPrecomputedDims;   
    
    /**
     * Lock for the regular pool; mImgHiresData below guards the high-resolution pool.
     */
    private Object mImgData = new Object();
    private Object mImgHiresData = new Object();
    
    private ImageData mBlankImageData;
    
    public ContentImageProvider( ArrayList<DrpPage> pages ) {
        mBuffers = new SparseArray<ImageData>(6);
        mHiResCache = new SparseArray<ImageData>(2);
        mPages = pages;
        mPrecomputedDims = new SparseArray<Object>(6);

        // prime buffers 
        for( int i = 0; i < 6; i++){
            ImageData imgData = new ImageData();
            // Positions are never negative, so -1 means the slot holds no page and cannot produce
            // a hit.
            imgData.mIndex = -1;
            mBuffers.put(i, imgData);
        }
        
        for( int i = 0; i < 2; i++){
            ImageData imgData = new ImageData();
            // A null buffer makes fillImageBuffer allocate the large high-resolution array on the
            // slot's first fill rather than here.
            imgData.mByteBuffer = null;
            imgData.mIndex = -1;
            mHiResCache.put(i, imgData);
        }
    }
    
    public void clearImageCache(){
        for( int i = 0; i < 6; i++){
            ImageData data = mBuffers.valueAt(i);
            data.mIndex = -1;
        }

        mPrecomputedDims.clear();
        
        for( int i = 0; i < 2; i++){
            ImageData data = mHiResCache.valueAt(i);
            data.mIndex = -1;
        }
    }
    
    public int getBitmapCount(){
        return mPages.size();
    }
    
    public synchronized ImageData getBlankImageData(){
        if (mBlankImageData == null){
            mBlankImageData = new ImageData();
            mBlankImageData.mByteBuffer = genBlankImage(1, 1);
            mBlankImageData.mWidth = 1;
            mBlankImageData.mHeight = 1;
            // -100 can never equal a page position, so the blank image is never mistaken for a
            // cached page.
            mBlankImageData.mIndex = -100;
        }
        return mBlankImageData;
    }
    
    /**
     * Returns null for an out-of-range position, a page without an image name, or a failed fill.
     * The returned object is a shared slot: position 7 uses regular slot 7 % 6 = 1, and a later
     * call for position 13 overwrites that same slot.
     */
    public ImageData getImageData(int position, boolean lowres){
        if(position<0 || position>=mPages.size()){
            return null;
        }
        
        ImageData data = null;
        
        DrpPage page = mPages.get(position);
        String imgFileName = page.getImage();
        if (!lowres){
        	synchronized (mImgHiresData) {
        		data = mHiResCache.valueAt(position % 2);
        		if (data.mIndex == position) {
        			Log.d(TAG, "hires get index = "+position);
        			return data;
        		} else {
        			// If the high-resolution fill fails, control leaves the block and falls back
        			// to the regular pool with lowres still false.
        			if (fillImageBuffer(imgFileName, data, false)){
        				Log.d(TAG, "hires fillImage index = "+position);
        				synchronized (mImgHiresData) {
        					data.mIndex = position;
        		        }
        				return data;
        			}
        		}
        	}
        	// hires fill failed, fall back to the regular image cache
        }

        synchronized (mImgData) {
        	int i = position%6;
        	data = mBuffers.valueAt(i);

        	// cache hit ?
        	if( data.mIndex == position && null != data.mByteBuffer ){
        		Log.d(TAG, " lowres get index = "+position);
        		return data;
        	}

        // missed in cache, really fill in the imgData
        if (null == imgFileName) {
        	return null;
        }
        // The slot's index is updated only after a successful fill, so a failed fill never leaves
        // a slot claiming a page.
        if (true == fillImageBuffer(imgFileName, data, lowres)){
        	Log.d(TAG, " lowres fillImage index = "+position);
        	synchronized (mImgData) {
        		ImageData cacheData = mBuffers.valueAt(i);
        		cacheData.mIndex = position;
        	}
        } else {
            if (Constants.DBG)
                Log.e(TAG, " [DRP]     [failed to fill data in in ImageBuffer] ");
        	return null;
        }
        }
        return data;
    }
    
    public boolean hasPages() {
        return mPages != null ;
    }
    
    // fill mByteBuffer directly here
    private boolean fillImageBuffer(String imgFileName, ImageData imageData, boolean lowres){
        if( imageData.mByteBuffer == null){
            int len = 20 * 1024 * 1024;
            
            if(lowres){
                len = 5 * 1024 * 1024;
            }

            try {
                byte buffer[] = new byte[len];
                imageData.mByteBuffer = ByteBuffer.wrap(buffer);
            } catch (OutOfMemoryError err) {
                return false;
            }
        }
        
        int[] info = ContentReader.getInstance().fillImageBuffer
        (imgFileName, imageData.mByteBuffer.array());
        if(info==null){
            return false;
        }
        imageData.mWidth = info[0];
        imageData.mHeight = info[1];
        
        return true;
    }
    
   
    /**
     * Two zeroed bytes per pixel; for the 1x1 blank image this gives a 2-byte buffer.
     */
    private ByteBuffer genBlankImage(int width, int height) {
        byte[] buffer = new byte[width * height * 2];
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                buffer[(i * height + j) * 2] = 0;
                buffer[(i * height + j) * 2 + 1] = 0;
            }
        }
        return ByteBuffer.wrap(buffer);
    }
}
