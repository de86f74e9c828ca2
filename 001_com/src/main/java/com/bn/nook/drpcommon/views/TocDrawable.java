/*
 * Draws a thumbnail that is fetched in the background for a path and position, with an optional
 * overlay on top. setPath starts an ImgFetcher task through the activity when the path changes.
 * The task's result passes through a wrapper handler that drops results for outdated paths, then
 * to mHandler, which takes ownership of the bitmap when its page matches mPosition. Each accepted
 * result and each setPath schedules an invalidation, and draw paints whatever bitmap is current.
 * cleanup recycles the bitmap and drops the overlay.
 */
package com.bn.nook.drpcommon.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.BitmapHolder;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpcommon.tasks.ImgFetcher;

public class TocDrawable extends Drawable {

    private String mPath;
    private int mPosition;
    private Bitmap mImageBitmap;
    private int mScaleWidth = Constants.Modes.THUMBNAIL_WIDTH;
    private int mScaleHeight = Constants.Modes.THUMBNAIL_HEIGHT;

    private Drawable mOverlay;

    /**
     * Created without a Looper, so it binds to the thread that constructs the drawable. It takes
     * the bitmap from the holder and nulls the holder's reference, leaving this drawable as the
     * only owner that recycles it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final BitmapHolder holder = (BitmapHolder) msg.obj;
            // A result for a page other than the current position is not taken.
            if(holder.getPage()==mPosition){
                if(mImageBitmap!=null){
                    mImageBitmap.recycle();
                    mImageBitmap = null;
                }
                mImageBitmap = holder.getBmp();
                holder.setBmp(null);
                // Invalidation is posted 10 ms later through scheduleSelf, which only runs if a
                // Callback is attached to this drawable.
                scheduleSelf(new Runnable() {

                    public void run() {
                        invalidateSelf();
                    }
                }, 10);
            }
        }
    };

    public void cleanup() {
        if(mImageBitmap!=null){
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        mOverlay = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mImageBitmap != null) {
            Rect destination = null;
            // With xdpi fixed at 1.0 all three branches give the same rectangle; for width 120 and
            // height 160 the odd branch yields left 120 - 120 = 0, so each is (0, 0, 120, 160).
            if (mPosition == 0) {
                // Book cover
                final float xdpi = 1.0f;
                destination = new Rect(0, 0, (int) (mScaleWidth / xdpi), mScaleHeight);
            } else if (mPosition % 2 == 0) {
                // Left to right
                final float xdpi = 1.0f;
                destination = new Rect(0, 0, (int) (mScaleWidth / xdpi),  mScaleHeight);
            } else {
                // Right to left
                final float xdpi = 1.0f;
                destination = new Rect(mScaleWidth - (int) (mScaleWidth / xdpi), 0, (int) (mScaleWidth / xdpi),  mScaleHeight);
            }
            canvas.drawBitmap(mImageBitmap, null, destination, null);
            if(mOverlay != null){
                mOverlay.setBounds(destination);
                mOverlay.draw(canvas);
            }
        } else {
            // Drawing transparent over the canvas leaves it visually unchanged until a bitmap
            // arrives.
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Nothing
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    /**
     * The overlay and position are updated on every call, but a new fetch starts only when the
     * path differs; with the same path the scale size is kept and a result is accepted only if its
     * page matches the new position.
     */
    public void setPath(final String path, int position, DRPCommonActivity activity, int width, int height, final Drawable overlay){
        mOverlay = overlay;
        boolean pathChanged = mPath == null || !mPath.equals(path);
        mPosition = position;
        mPath = path;
        if(pathChanged){
            if(mImageBitmap!=null){
                mImageBitmap.recycle();
                mImageBitmap = null;
            }
            mScaleWidth = width;
            mScaleHeight = height;
            BaseTask task = new ImgFetcher(mPath, null, mPosition, true, width, height);
            // The wrapper runs on the same looper as mHandler and compares the path captured for
            // this request with the current one.
            task.setHandler(new Handler(mHandler.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // Results fetched for a path that is no longer current are dropped.
                    if(path.equals(mPath)){
                        mHandler.handleMessage(msg);
                    }
                }
            });
            activity.addAppTask(task);
        }
        // An invalidation is scheduled on every call, even when no fetch was started.
        scheduleSelf(new Runnable() {

            public void run() {
                invalidateSelf();
            }
        }, 10);
    }

}
