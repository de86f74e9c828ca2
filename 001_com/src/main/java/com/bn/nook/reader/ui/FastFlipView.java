package com.bn.nook.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface that the fast page flip of e-paper devices draws on: each page picture fills it,
 * with the reader's position line at the given height above its bottom edge.
 */
public class FastFlipView extends SurfaceView {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mDest = new Rect();

    public FastFlipView(Context context) {
        super(context);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 18);
    }

    /** Draws a page (none draws a white page) and its position line, verticalOffset above the bottom. */
    public void updatePage(Bitmap page, String pageInfo, int verticalOffset) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.WHITE);
            if (page != null && !page.isRecycled()) {
                mDest.set(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(page, null, mDest, null);
            }
            if (pageInfo != null) {
                canvas.drawText(pageInfo, canvas.getWidth() / 2f, canvas.getHeight() - verticalOffset, mTextPaint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
