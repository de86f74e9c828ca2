/*
 * Draws one table-of-contents thumbnail that arrives asynchronously. setPath records the wanted
 * path and page and, when the path is new, returns an ImgFetcher whose replies come back on the
 * same looper as the field handler. That handler keeps only replies for the current page and
 * scales them to the thumbnail size. It then frees both the old bitmap and the fetched one, and
 * schedules a redraw.
 */
package com.bn.nook.reader.lib.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.bn.nook.reader.lib.model.BitmapHolder;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;

public class TocDrawable extends Drawable {
    
    private String mPath;
    private int mPosition;
    
    private Bitmap mBitmap;
    
    private Paint mPaint = new Paint();
    
    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
    
    public ImgFetcher setPath(String path, int position) {
        
        // A new drawable has no path, so its first call always yields a fetcher; repeating the
        // same path yields null.
        boolean pathChanged = (mPath == null || !mPath.equals(path)) ? true : false;
        
        mPosition = position;
        mPath = path;
        
        ImgFetcher fetcher = null;
        
        if (pathChanged) {
            fetcher = new ImgFetcher(path, null, position);
            // The field handler is created with the drawable, before any setPath call, and
            // Handler() binds it to the creating thread's looper. Both handlers therefore touch
            // mPath and mBitmap on that one thread.
            fetcher.setHandler(new Handler(handler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Results fetched for a path that is no longer current are dropped.
                    if (path.equals(mPath)) {
                        handler.handleMessage(msg);
                    }
                }
            });
        }
        
        return fetcher;
    }
    
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            BitmapHolder bh = (BitmapHolder) msg.obj;
            
            // This is a second check: the reply must also be for the page last passed to setPath.
            if (bh.getPage() == mPosition) {
                
                if (mBitmap != null) {
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    mBitmap = null;
                }
                // The previous scaled bitmap is recycled before it is replaced. After scaling, the
                // fetched bitmap is recycled and cleared from the holder, so only the
                // thumbnail-sized copy stays.
                mBitmap = ImageUtils.createScaledBitmap(bh.getBitmap(), 
                        ReaderCommonUIConstants.getInstance().getThumbnailWidth(), 
                        ReaderCommonUIConstants.getInstance().getThumbnailHeight(), 
                        0, true, mPaint);
                
                // recycle() the original
                if (bh.getBitmap() != null) {
                    bh.getBitmap().recycle();
                }
                bh.setBitmap(null);
                
                if (mBitmap != null) {
                    setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                }
                
                // scheduleSelf posts through the drawable's callback, normally the hosting
                // ImageView, and does nothing without one. invalidateSelf then redraws with the
                // new bitmap.
                scheduleSelf(new Runnable(){

                    public void run() {
                        invalidateSelf();
                    }
                  }, 50L);
            }
        }
    };

}
