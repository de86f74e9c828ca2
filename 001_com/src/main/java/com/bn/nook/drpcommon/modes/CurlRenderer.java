package com.bn.nook.drpcommon.modes;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry of the curl view: where the left and right pages stand in the view, and the camera the
 * view draws them through. The camera's scale is the part of the view that is seen (1 shows it
 * all, 0.5 a zoom of two), and its centre is given in fractions of the view.
 */
public class CurlRenderer {
    public static final int PAGE_LEFT = 1;
    public static final int PAGE_RIGHT = 2;

    private final RectF mLeftRect = new RectF();
    private final RectF mRightRect = new RectF();
    private float mScale = 1f;
    private final PointF mCenter = new PointF(0.5f, 0.5f);
    private int mWidth;
    private int mHeight;

    /**
     * Fits the pages into a view of the given size. With one page, the right rect holds it in the
     * middle and the left one is empty; with two, they stand side by side.
     */
    void setViewport(int width, int height, int viewMode, float pageAspect) {
        mWidth = width;
        mHeight = height;
        int pages = viewMode == CurlView.SHOW_TWO_PAGES ? 2 : 1;
        float aspect = pageAspect > 0 ? pageAspect : 0.75f;
        float pageHeight = Math.min(height, width / (aspect * pages));
        float pageWidth = pageHeight * aspect;
        float top = (height - pageHeight) / 2f;
        float middle = width / 2f;
        if (pages == 2) {
            mLeftRect.set(middle - pageWidth, top, middle, top + pageHeight);
            mRightRect.set(middle, top, middle + pageWidth, top + pageHeight);
        } else {
            mLeftRect.setEmpty();
            mRightRect.set(middle - pageWidth / 2f, top, middle + pageWidth / 2f, top + pageHeight);
        }
    }

    public RectF getPageRect(int page) {
        return page == PAGE_LEFT ? mLeftRect : mRightRect;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = Math.max(0.05f, Math.min(1f, scale));
    }

    public PointF getCenter() {
        return new PointF(mCenter.x, mCenter.y);
    }

    /** Centres the camera on a point, keeping the seen part inside the view. */
    public void setCamera(PointF center) {
        setCamera3(center, null);
    }

    /** Moves the camera to a point as it is, for the steps of a zoom out. */
    public void setCamera2(PointF center) {
        mCenter.set(center);
    }

    /**
     * Centres the camera on a point, keeping the seen part inside the view grown by the paddings
     * (fractions of the view on each side; null for none).
     */
    public void setCamera3(PointF center, RectF pad) {
        float half = mScale / 2f;
        float minX = half - (pad != null ? pad.left : 0f);
        float maxX = 1f - half + (pad != null ? pad.right : 0f);
        float minY = half - (pad != null ? pad.top : 0f);
        float maxY = 1f - half + (pad != null ? pad.bottom : 0f);
        mCenter.set(clamp(center.x, minX, maxX), clamp(center.y, minY, maxY));
    }

    /** The transformation from view coordinates to what is drawn through the camera. */
    Matrix getMatrix() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-(mCenter.x - mScale / 2f) * mWidth, -(mCenter.y - mScale / 2f) * mHeight);
        matrix.postScale(1f / mScale, 1f / mScale);
        return matrix;
    }

    private static float clamp(float value, float min, float max) {
        return min > max ? (min + max) / 2f : Math.max(min, Math.min(max, value));
    }
}
