/*
 * Arranges up to three covers symmetrically about the horizontal middle of the result bitmap. The
 * first ends at the middle tilted -5 degrees, the second is centred and pushed down, and the third
 * starts at the middle tilted 5 degrees and 20 pixels lower. The matrix helpers take the x offset
 * as a parameter so calculateOutputBitmapSize can reuse the same placement to measure before any
 * result bitmap exists. Covers are drawn third, first, second, leaving the second on top.
 */
package com.lorvoro.home.widget.discovery.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public class SquareImageBuilder extends ImageBuilder {
    public static final String TAG = "SquareImageBuilder";
    
    /**
     * Degrees for Matrix rotations about (mItemWidth, 0); the first and third covers tilt in
     * opposite directions.
     */
    private float FIRST_ITEM_ROTATE_DEGREE = -5;
    private float THIRD_ITEM_ROTATE_DEGREE = 5;

    public SquareImageBuilder(Context context) {
        super(context);
    }

    @Override
    protected void drawImages(Canvas canvas, Drawable glowDrawable,
            Drawable bookSpineDrawable, Paint paint) {
        if (mThirdPainter != null) {
            mThirdPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
        if (mFirstPainter != null) {
            mFirstPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
        if (mSecondPainter != null) {
            mSecondPainter.draw(canvas, glowDrawable, bookSpineDrawable, paint);
        }
    }

    private Matrix getFirstItemMatrix(float translateFactorX) {        
        Matrix matrix = new Matrix();
        float translateX = translateFactorX;      
        matrix.preTranslate(translateX, mContext.getResources()
                .getDimension(R.dimen.content_item_top_padding));
        // The matrix becomes rotate times translate: the cover is moved first, then turned about
        // (mItemWidth, 0).
        matrix.postRotate(FIRST_ITEM_ROTATE_DEGREE, mItemWidth, 0.0f);
        return matrix;
    }

    @Override
    protected void setFirstPainter() {
        Bitmap bitmap = mBitmaps.get(0);
        if (bitmap == null) {
            return;
        }       
        float resultBitmapWidth = getResultBitmap().getWidth();
        // Places the cover's right edge at the middle, e.g. width 600 and cover 300 give x = 0.
        float translateFactor = resultBitmapWidth / 2 - bitmap.getWidth();
        
        Matrix matrix = getFirstItemMatrix(translateFactor);
        mFirstPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    private Matrix getSecondItemMatrix(float translateFactorX) {     
        Bitmap bitmap = mBitmaps.get(1);        
        Matrix matrix = new Matrix();
        float translateX = translateFactorX;      
        // Other layouts drop the second cover by a quarter of its height plus the top padding,
        // e.g. a cover 400 high drops 100 plus padding.
        float translateY =  getType() == ItemType.CONTENT_1_ITEM
                ? mContext.getResources().getDimension(R.dimen.content_item_top_padding_in_content_item_1)                  
                : bitmap.getHeight()/4.0f + mContext.getResources().getDimension(R.dimen.content_item_top_padding) ;   
        matrix.postTranslate(translateX, translateY);
        return matrix;
    }
    
    @Override
    protected void setSecondPainter() {
        Bitmap bitmap = mBitmaps.get(1);
        if (bitmap == null) {
            return;
        }   
        float resultBitmapWidth = getResultBitmap().getWidth();
        float translateFactor = resultBitmapWidth / 2 - bitmap.getWidth() / 2.0f;
        
        Matrix matrix = getSecondItemMatrix(translateFactor);
        mSecondPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    private Matrix getThridItemMatrix(float translateFactorX) {                         
        Matrix matrix = new Matrix();
        // preRotate followed by preTranslate gives the same move-then-turn order as the first
        // cover.
        matrix.preRotate(THIRD_ITEM_ROTATE_DEGREE, mItemWidth, 0.0f);
        float translateX = translateFactorX;      
        // The fixed 20 pixels set the third cover below the first.
        float translateY = mContext.getResources().getDimension(R.dimen.content_item_top_padding)
                + 20;

        matrix.preTranslate(translateX, translateY);
        return matrix;
    }
    
    @Override
    protected void setThirdPainter() {
        Bitmap bitmap = mBitmaps.get(2);
        if (bitmap == null) {
            return;
        }   
        float resultBitmapWidth = getResultBitmap().getWidth();
        // The cover's left edge sits at the middle.
        float translateFactor = resultBitmapWidth / 2;
        Matrix matrix = getThridItemMatrix(translateFactor);
        mThirdPainter = new CoverImagePainter(mContext, matrix, bitmap, mHasApp);
    }

    @Override
    protected RectF calculateOutputBitmapSize(ArrayList<Bitmap> bitmaps) {
        RectF outputSize = new RectF();       
        // The list needs at least three entries, index 0 to 2, as build provides; a null list
        // gives null.
        if (bitmaps == null) {
            return null;
        }
       ArrayList<RectF> bitmapsProperty = new ArrayList<RectF>();
       for (Bitmap bitmap : bitmaps) {
           if (bitmap == null) {
               bitmapsProperty.add(null);
               continue;
           }
           RectF bitmapProperty = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
           bitmapsProperty.add(bitmapProperty);
       }
       float leftPoint = 0; 
       float topPoint = 0; 
       for (RectF bitmapProperty : bitmapsProperty) {
           if (bitmapProperty == null) {
               continue;
           }
           // leftPoint ends as the widest cover width; every rect here has top 0, so topPoint
           // stays 0.
           leftPoint = Math.max(leftPoint, bitmapProperty.right);
           topPoint = Math.max(topPoint, bitmapProperty.top);
       }
       // Start with twice the widest cover as the output width
       outputSize.right = leftPoint * 2;       
        outputSize.top = topPoint;
        
        ArrayList<RectF> afterMatrixBitmapsProperty = new ArrayList<RectF>();
        if (bitmapsProperty.get(0) != null) {
            RectF firstRect = new RectF();
            // Covers are mapped with x offsets of 0, half the widest width and the widest width.
            // For equal covers of width W and a result width of exactly 2W, these match the
            // painters' offsets: W - W = 0, W - W/2 = W/2, and W.
            Matrix firstItemMatrix = getFirstItemMatrix(0);            
            firstItemMatrix.mapRect(firstRect, bitmapsProperty.get(0));
            afterMatrixBitmapsProperty.add(firstRect);
        }      
        
        if (bitmapsProperty.get(1) != null) {
            RectF secondRect = new RectF();
            Matrix secondItemMatrix = getSecondItemMatrix(leftPoint / 2);          
            secondItemMatrix.mapRect(secondRect, bitmapsProperty.get(1));
            afterMatrixBitmapsProperty.add(secondRect); 
        }
        
        if (bitmapsProperty.get(2) != null) {
            RectF thirdRect = new RectF();
            Matrix thirdItemMatrix = getThridItemMatrix(leftPoint);       
            thirdItemMatrix.mapRect(thirdRect, bitmapsProperty.get(2));
            afterMatrixBitmapsProperty.add(thirdRect);  
        }
        
        // The union can reach a negative left or top where a rotated cover extends past the
        // origin, and build then takes its width() and height(), e.g. left -20 and right 620 give
        // width 640.
        for (RectF bitmapProperty : afterMatrixBitmapsProperty) {
            outputSize.left = Math.min(outputSize.left, bitmapProperty.left);
            outputSize.top = Math.min(outputSize.top, bitmapProperty.top);
            outputSize.right = Math.max(outputSize.right, bitmapProperty.right);
            outputSize.bottom = Math.max(outputSize.bottom, bitmapProperty.bottom);
        }
        Log.d(TAG, "Output size:" +outputSize);
        return outputSize;
    }
}
