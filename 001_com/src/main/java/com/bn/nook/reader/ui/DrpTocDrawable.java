/*
 * Drawable that shows a thumbnail fetched in the background: setPath queues an ImgFetcher task on
 * the reader engine when the path changes, and the fetched DrpBitmapHolder comes back through a
 * Handler that takes its bitmap only if the page matches the current position. A stored bitmap is
 * recycled before a new one replaces it, and a redraw is scheduled 10 ms later so draw picks up
 * the new bitmap. Until a bitmap arrives, draw fills with a fully transparent color.
 */
package com.bn.nook.reader.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.model.DrpBitmapHolder;
import com.bn.nook.reader.tasks.BaseTask;
import com.bn.nook.reader.tasks.ImgFetcher;

public class DrpTocDrawable extends Drawable
{
	/** Bitmap to be drawn. */
	private Bitmap mImageBitmap;
    /** The path of the image to load. */
    private String mPath;
    /** The postion of the image */
    private int mPosition;
    /** Optional overlay drawn on top of the image. */
    private Drawable mOverlay;
    /**
     * Runs on the looper of the thread that created this drawable; it takes over the holder's
     * bitmap and clears the holder's reference with setBmp(null), leaving this drawable to recycle
     * it later.
     */
    private Handler mHandler = new Handler() {
		
    	@Override
		public void handleMessage(Message msg) {
		
			DrpBitmapHolder bh = (DrpBitmapHolder)msg.obj;
			Log.d("Drp", " bh = " + bh + " page = " + bh.getPage() + " position = " + mPosition);
			
			// A result for another page is ignored: a holder for page 5 arriving while mPosition
			// is 6 leaves the current bitmap in place.
			if(bh.getPage() == mPosition) {
				if(mImageBitmap != null) {
					mImageBitmap.recycle();
					mImageBitmap = null;
				}
				mImageBitmap = bh.getBmp();
				Log.d("Drp", " mImageBitmap = " + mImageBitmap);
				
				bh.setBmp(null);
				
				DrpTocDrawable.this.scheduleSelf(new Runnable() {

					public void run() {
						DrpTocDrawable.this.invalidateSelf();
						Log.d("Drp", " invalidateSelf ");
					}
				}, 10);
			}
		}
	};
    /*
     * Target size of the thumbnail.
     */
    private int mScaleHeight = Constants.Modes.THUMBNAIL_HEIGHT;
    private int mScaleWidth = Constants.Modes.THUMBNAIL_WIDTH;
    
    @Override
    public void draw(Canvas canvas)
    {
        if(mImageBitmap != null) {
        	// Dividing by 1.0f and truncating leaves width1 equal to mScaleWidth, so width2 -
        	// width1 is 0 and every branch below gives the same rect, e.g. 0,0 to 120,160 for a
        	// 120x160 target.
        	int width1 = (int) (mScaleWidth / 1.0f);
        	int width2 = mScaleWidth;
        
        	Rect rect = null;
        	if(mPosition == 0) {
        		rect = new Rect(0, 0, width1, mScaleHeight);
        	}
        	else if(mPosition % 2 == 0) {  	
        		rect = new Rect(0, 0, width1, mScaleHeight);
        	}
        	else {
        		rect = new Rect(width2 - width1, 0, width1, mScaleHeight);
        	}
            canvas.drawBitmap(mImageBitmap, null, rect, null);
            
            // The overlay is drawn after the bitmap and gets the same rect, so it sits on top with
            // identical bounds.
            if (mOverlay != null) {
                mOverlay.setBounds(rect);
                mOverlay.draw(canvas);
            }
        }
        else {
        	// The alpha byte is 0, so this leaves the canvas unchanged.
        	canvas.drawColor(0x00FF0000);
        }
    }
    
    /**
     * Overlay and position are updated on every call, but a fetch starts only when the path
     * differs from the stored one or none is stored; the scale sizes are stored only then too, so
     * the same path with new sizes keeps the old sizes.
     */
    public void setPath(String path, int position, ReaderActivity activity, int scaleWidth, int scaleHeight, Drawable overlay)
    {
    	mOverlay = overlay;
        boolean changed = true;
        if(mPath != null && mPath.equals(path)) {
            changed = false;
        }
        mPosition = position;
        mPath = path;
        if (changed)
        {
	    	if (mImageBitmap != null)
	    	{
	            mImageBitmap.recycle();
	            mImageBitmap = null;
	     	}
	    	
	    	mScaleWidth = scaleWidth;
	    	mScaleHeight = scaleHeight;
	        
	    	// The fetch result comes back through a Handler on mHandler's looper, which forwards
	    	// it only while this path is still current.
	    	BaseTask task = new ImgFetcher(path, null, position, true, scaleWidth, scaleHeight);
	        task.setHandler(new Handler(mHandler.getLooper()) {
	        	@Override
	        	public void handleMessage(Message msg) {
	        		// Results fetched for a path that is no longer current are dropped.
	        		if (path.equals(mPath)) {
	        			mHandler.handleMessage(msg);
	        		}
	        	}
	        });
	        ReaderActivity.getDrpReaderEngine().addAppTask(task);
        }
        
        // A redraw is scheduled even when the path is unchanged, so a new position or overlay
        // still shows.
        scheduleSelf(new Runnable()
        {
            public void run()
            {
                DrpTocDrawable.this.invalidateSelf();
            }
        }, 10);
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

}
