package com.bn.nook.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface that fast page flipping draws on: each page picture as it comes, with the page
 * information (such as "12 of 300") centred near the bottom.
 */
public class FastFlipView extends SurfaceView {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FastFlipView(Context context) {
        super(context);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 14);
    }

    /**
     * Draws a page.
     * @param page the page picture; null leaves a blank page
     * @param pageInfo the page information text, or null for none
     * @param verticalOffset the distance of the text's baseline from the bottom
     */
    public void updatePage(Bitmap page, String pageInfo, int verticalOffset) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.WHITE);
            if (page != null && !page.isRecycled()) {
                canvas.drawBitmap(page, 0, 0, null);
            }
            if (pageInfo != null) {
                canvas.drawText(pageInfo, getWidth() / 2f, getHeight() - verticalOffset, mTextPaint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
