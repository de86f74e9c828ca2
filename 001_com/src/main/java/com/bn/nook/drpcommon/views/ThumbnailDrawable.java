/*
 * Draws a page thumbnail whose bitmap arrives asynchronously. load builds a ThumbnailParser for a
 * key and page, points it at loadHandler and passes it to the activity. When a PageRenderer
 * message for the current page arrives, the handler takes over its bitmap, recycles the previous
 * one and schedules a redraw. draw stretches the bitmap into width by height and layers the
 * optional overlay over it. release recycles the bitmap and drops the overlay.
 */
package com.bn.nook.drpcommon.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;

import pageScrubber.PageParser;
import pageScrubber.ThumbnailParser;
import render.PageRenderer;

public class ThumbnailDrawable extends Drawable {
    private Bitmap thumbnail;
    private Drawable overlay;
    private String key;
    private int side;
    /**
     * A Handler made with no Looper binds to the constructing thread's looper. Results whose page
     * number differs from side are ignored, so a late result for an earlier page can't replace the
     * current one.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PageRenderer pr = (PageRenderer) msg.obj;
            if (pr.getPageNumber() == side) {
                if (thumbnail != null) {
                    thumbnail.recycle();
                    thumbnail = null;
                }
                thumbnail = pr.getBitmap();
                // Clearing the renderer's reference leaves this drawable as the only owner, so
                // only release, load or the next result recycles the bitmap.
                pr.setBitmap(null);
                // scheduleSelf does nothing unless a Drawable.Callback is attached, so the redraw
                // only happens once the drawable is set on a view.
                scheduleSelf(new Runnable() {
                    @Override
                    public void run() {
                        invalidateSelf();
                    }
                }, 10);
            }
        }
    };
    private int height = DrpConfig.Sizes.thumbnailHeight;
    private int width = DrpConfig.Sizes.thumbnailWidth;

    public void release() {
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
        overlay = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (thumbnail != null) {
            Rect bounds;
            // With factor fixed at 1.0 every branch yields the same rectangle. Example: width 120
            // on an odd side gives Rect(120 - 120, 0, 120, height), the same as the even branch.
            float factor = 1.0f;
            if (side == 0) {
                bounds = new Rect(0, 0, (int) (width / factor), height);
            } else {
                if (side % 2 == 0) {
                    bounds = new Rect(0, 0, (int) (width / factor), height);
                } else {
                    bounds = new Rect(width - ((int) (width / factor)), 0, (int) (width / factor), height);
                }
            }
            canvas.drawBitmap(thumbnail, null, bounds, null);
            if (overlay != null) {
                overlay.setBounds(bounds);
                overlay.draw(canvas);
            }
        } else {
            // Color 0 is fully transparent, so nothing visible is painted while no bitmap is
            // loaded.
            canvas.drawColor(0);
        }
    }

    public void load(String key, int side, DRPCommonActivity daddy, int width, int height, Drawable overlay) {
        // The overlay is replaced on every call, even when no reload happens.
        this.overlay = overlay;
        // Only a new key triggers a new request. Example: load("a", 3) then load("a", 4) starts no
        // parser but sets side to 4, so a later result for page 3 is dropped. Width and height
        // change only on a reload.
        boolean isReloading = this.key == null || !this.key.equals(key);
        this.side = side;
        this.key = key;
        if (isReloading) {
            if (thumbnail != null) {
                thumbnail.recycle();
                thumbnail = null;
            }
            this.width = width;
            this.height = height;
            PageParser thumbnailPageParser = new ThumbnailParser(key, null, side, true, width, height);
            thumbnailPageParser.setHandler(loadHandler);
            daddy.removeParser(thumbnailPageParser);
        }
        scheduleSelf(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        }, 10);
    }

    @Override
    public int getOpacity() {
        // UNKNOWN tells the framework nothing about transparency.
        return PixelFormat.UNKNOWN;
    }

    /**
     * Alpha is ignored, so fading this drawable has no effect.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Color filters are ignored as well.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
