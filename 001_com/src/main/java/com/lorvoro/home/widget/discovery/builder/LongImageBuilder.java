/*
 * Lays up to three covers across a caller-given width: the first at a left margin tilted -5
 * degrees, the second centred, the third at the right edge tilted 5 degrees. Top offsets come from
 * dimension resources that switch when mRotation is 2. Covers are drawn third, second, first, so
 * the first overlaps the others. calculateOutputBitmapSize returns null, so build yields null
 * unless both width and height were set.
 */
package com.lorvoro.home.widget.discovery.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.WidgetConfigUtil;

import java.util.ArrayList;

public class LongImageBuilder extends ImageBuilder {

    public LongImageBuilder(Context context) {
        super(context);
    }

    @Override
    protected void drawImages(Canvas canvas, Drawable glowDrawable,
            Drawable bookSpineDrawable, Paint paint) {
        if (mThirdPainter != null) {
            mThirdPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
        if (mSecondPainter != null) {
            mSecondPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
        if (mFirstPainter != null) {
            mFirstPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
    }

    @Override
    protected void setThirdPainter() {
        Bitmap bitmap = mBitmaps.get(2);
        if (bitmap == null) {
            return;
        }
        // Right-aligns the cover, e.g. width 470 and item width 250 give x = 220.
        float translateX = mWidth - mItemWidth;
        float translateY;
        if (mRotation == 2) {
            translateY = WidgetConfigUtil.px(mContext, R.dimen.content_item3_top_padding_land);
        } else {
            translateY = WidgetConfigUtil.px(mContext, R.dimen.content_item3_top_padding);
        }
        Matrix matrix = new Matrix();
        matrix.preTranslate(translateX, translateY);
        // The matrix becomes rotate times translate, so the cover is moved first and then turned 5
        // degrees about (mItemWidth, 0) in canvas coordinates.
        matrix.postRotate(5, mItemWidth, 0);
        mThirdPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    @Override
    protected void setSecondPainter() {
        Bitmap bitmap = mBitmaps.get(1);
        if (bitmap == null) {
            return;
        }
        // Uses integer halves, e.g. 470/2 - 250/2 = 235 - 125 = 110.
        float translateX = mWidth / 2 - mItemWidth / 2;
        float translateY = WidgetConfigUtil.px(mContext,
                mRotation == 2 ? R.dimen.content_item2_top_padding_land : R.dimen.content_item2_top_padding);
        // A single-item tile keeps the centred cover flush with the top.
        if (getType() == ItemType.CONTENT_1_ITEM) {
            translateY = 0;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate(translateX, translateY);
        mSecondPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    @Override
    protected void setFirstPainter() {
        Bitmap bitmap = mBitmaps.get(0);
        if (bitmap == null) {
            return;
        }
        float translateX = WidgetConfigUtil.px(mContext, R.dimen.content_item1_left_margin);
        float translateY = WidgetConfigUtil.px(mContext,
                mRotation == 2 ? R.dimen.content_item1_top_padding_land : R.dimen.content_item1_top_padding);
        Matrix matrix = new Matrix();
        // preRotate followed by preTranslate also yields rotate times translate, the same
        // move-then-turn order as the third cover, here by -5 degrees.
        matrix.preRotate(-5, mItemWidth, 0);
        matrix.preTranslate(translateX, translateY);
        mFirstPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    @Override
    protected RectF calculateOutputBitmapSize(ArrayList<Bitmap> bitmaps) {
        return null;
    }
}
