/*
 * Draws every library category as a stacked rounded box and lets the user reorder them by drag and
 * drop. A press on a box (onShowPress) starts a platform drag carrying that box's index as local
 * state; onDragEvent tracks the pointer to a drop slot, draws a dashed line there and, on drop,
 * moves the category within the in-memory list. Nothing is persisted until saveOrdering writes
 * changed positions to LibraryPreferences. Box rectangles are computed lazily in the first onDraw,
 * so hit tests and drop slots depend on a draw having happened.
 */
package com.lorvoro.lib.library.view;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryPreferences;

import java.util.ArrayList;
import java.util.List;

public class CategoriesOrderingView extends View {

    private final static String TAG = "Lib_" + CategoriesOrderingView.class.getSimpleName();

    /**
     * Current on-screen order; reorderCategory mutates it and saveOrdering reads it.
     */
    private List<CategoriesCursor.Category> categories;
    /**
     * Rect i is the fixed slot for whatever category is now at index i, not tied to a particular
     * category; null until the first onDraw.
     */
    private List<RectF> categoryRects;
    /**
     * Fixed at construction; loops and onMeasure use it rather than categories.size().
     */
    private int numberOfCategories;
    private GestureDetector gestureDetector;
    private Paint categoryBgPaint;
    private Paint categoryTxtPaint;
    private Paint dropLinePaint;
    /**
     * Offset from the top of the text to its baseline, derived from the font ascent.
     */
    private int baseline;
    /**
     * Slot from 0 to numberOfCategories where the dragged box would land, slot k meaning before
     * box k; -1 hides the drop line.
     */
    private int dropPosition = -1;

    private Resources res;
    private int categoryBgRectRadius;
    private int categoryBgColor;
    private int categoryTxtColor;
    private int dropLineColor;
    private int dropLineStrokeWidth;
    private float[] dropLineDashIntervals;
    private float dropLineDashPhase;

    private int spacing;
    private int paddingLR;      // left & right padding
    private int paddingTB;      // top & bottom padding
    private int categoryHeight;
    private int categoryTxtSize;

    public CategoriesOrderingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public CategoriesOrderingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        res = getResources();
        categoryBgRectRadius = res.getDimensionPixelSize(R.dimen.co_category_bg_rect_radius);
        categoryBgColor = res.getColor(R.color.co_category_bg);
        categoryTxtColor = res.getColor(R.color.co_category_txt);
        dropLineColor = res.getColor(R.color.co_drop_line);
        dropLineStrokeWidth = res.getDimensionPixelSize(R.dimen.co_drop_line_stroke_width);
        // On and off lengths of the dash pattern for the drop line.
        dropLineDashIntervals = new float[] {res.getDimension(R.dimen.co_drop_line_dash_interval_1),
                res.getDimension(R.dimen.co_drop_line_dash_interval_2)};
        dropLineDashPhase = res.getDimension(R.dimen.co_drop_line_dash_phase);

        spacing = res.getDimensionPixelSize(R.dimen.co_spacing);
        paddingLR = res.getDimensionPixelSize(R.dimen.co_padding_left_right);
        paddingTB = res.getDimensionPixelSize(R.dimen.co_padding_top_bottom);
        categoryHeight = res.getDimensionPixelSize(R.dimen.co_category_height);
        categoryTxtSize = res.getDimensionPixelSize(R.dimen.co_category_txt_size);

        categoryBgPaint = new Paint();
        categoryBgPaint.setAntiAlias(true);
        categoryBgPaint.setColor(categoryBgColor);

        categoryTxtPaint = new Paint();
        categoryTxtPaint.setColor(categoryTxtColor);
        categoryTxtPaint.setTextAlign(Paint.Align.CENTER);
        categoryTxtPaint.setTextSize(categoryTxtSize);
        categoryTxtPaint.setAntiAlias(true);
        categoryTxtPaint.setTypeface(Typeface.create("mundo_sans", Typeface.NORMAL));

        dropLinePaint = new Paint();
        dropLinePaint.setAntiAlias(true);
        dropLinePaint.setColor(dropLineColor);
        dropLinePaint.setStrokeWidth(dropLineStrokeWidth);
        dropLinePaint.setStyle(Paint.Style.STROKE);
        dropLinePaint.setPathEffect(new DashPathEffect(dropLineDashIntervals, dropLineDashPhase));

        Paint.FontMetricsInt fm = categoryTxtPaint.getFontMetricsInt();
        // Ascent is negative in font metrics, so negating it gives a positive distance.
        baseline = -fm.ascent;
        if (LibraryConstants.D_2) Log.d(TAG, "Category title baseline: " + baseline);

        // All three flags are true, so the list includes every category whatever the profile.
        categories = new CategoriesCursor(getContext(), true, true, true).getCategories();
        numberOfCategories = categories.size();

        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onShowPress(MotionEvent e) {
                if (LibraryConstants.D_2)
                    Log.d(TAG, "onShowPress at x=" + e.getX() + " y=" + e.getY());
                // Only a press inside a box starts a drag; presses in gaps or padding are ignored.
                int categoryIdx = categoryAt(e.getX(), e.getY());
                if (categoryIdx >= 0) {
                    startOrdering(categoryIdx);
                }
            }
        });
    }

    /**
     * Returns the index of the first rect containing the point, or -1 if none does.
     */
    private int categoryAt(float x, float y) {
        int idx = -1;

        for (int i = 0; i < numberOfCategories; i++) {
            RectF rect = categoryRects.get(i);
            if (rect.contains(x, y)) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    private void initCategoryRects() {
        Rect bounds = new Rect();
        this.getDrawingRect(bounds);

        categoryRects = new ArrayList<RectF>(numberOfCategories);
        for (int i = 0; i < numberOfCategories; i++) {
            // Example: paddingTB 10, categoryHeight 40, spacing 8 gives box 2 a top of 10 + 48 * 2
            // = 106 and a bottom of 146.
            int top = paddingTB + (categoryHeight + spacing) * i;
            RectF rect = new RectF(bounds.left + paddingLR, top, bounds.right - paddingLR,
                    categoryHeight + top);
            categoryRects.add(rect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Done here because the drawing rect is only known after layout.
        if (categoryRects == null) {
            initCategoryRects();
        }

        for (int i = 0; i < numberOfCategories; i++) {
            RectF rect = categoryRects.get(i);
            drawCategory(canvas, rect, categories.get(i));
        }

        if (dropPosition >= 0) {
            // Draw drop line
            int yLine;
            // Slot 0 sits half a spacing above the first box; slot k sits in the middle of the gap
            // below box k-1.
            if (dropPosition == 0) {
                yLine = paddingTB - spacing / 2;
            } else {
                yLine = (int) categoryRects.get(dropPosition - 1).bottom + spacing / 2;
            }
            // The line reaches half the side padding beyond each side of the boxes.
            canvas.drawLine(paddingLR / 2, yLine, getWidth() - paddingLR / 2, yLine, dropLinePaint);
        }
    }

    private void drawCategory(Canvas canvas, RectF bounds, CategoriesCursor.Category category) {
        canvas.drawRoundRect(bounds, categoryBgRectRadius, categoryBgRectRadius, categoryBgPaint);
        // Centres the text vertically: top + (height - textSize) / 2 is the text top, plus
        // baseline. Example: height 40, text size 20, baseline 16 gives top + 26.
        canvas.drawText(category.title, bounds.centerX(), bounds.top
                + (categoryHeight - categoryTxtSize) / 2 + baseline, categoryTxtPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its return value is passed on.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {

        if (LibraryConstants.D_2) Log.d(TAG, "onDragEvent " + event);

        final int action = event.getAction();

        switch (action) {
        case DragEvent.ACTION_DRAG_LOCATION:
            calcDropPosition(event.getX(), event.getY());
            break;
        case DragEvent.ACTION_DROP:
            calcDropPosition(event.getX(), event.getY());
            // The local state is the Integer index that startOrdering passed to startDrag.
            int currentIndex = (Integer) event.getLocalState();
            reorderCategory(currentIndex, dropPosition);
            break;
        // Any other action, such as the drag ending or leaving the view, hides the line.
        default:
            // Removes drop line
            dropPosition = -1;
            break;
        }
        // Redraws after each event; returning true keeps this view receiving drag events.
        this.invalidate();

        return true;
    }

    /**
     * Picks the slot after the first box whose bottom is at or below y, or 0 above the first box.
     * Example: boxes 10-50 and 58-98; y=5 gives 0, y=30 gives 1, y=54 gives 2, and y below 98
     * gives 2 as well.
     */
    private void calcDropPosition(float x, float y) {
        for (int i = 0; i < numberOfCategories; i++) {
            RectF rect = categoryRects.get(i);

            if (y < rect.top && i == 0) {
                // Set dropPosition as the top of first category
                dropPosition = 0;
                break;
            }

            dropPosition = i + 1;
            if (y <= rect.bottom) {
                break;
            }
        }

        if (LibraryConstants.D_2)
            Log.d(TAG, "Drop position=" + dropPosition + " at x=" + x + " y=" + y);
    }

    /**
     * Removing the dragged item shifts later items down, so a slot past it is reduced by one.
     * Example: A B C D, dragging 0 to slot 3 gives B C A D; dragging 3 to slot 1 gives A D B C.
     */
    private void reorderCategory(int dragIndex, int dropIndex) {
        // Equal indices leave the order unchanged; slot dragIndex + 1 also ends up at the same
        // place after the adjustment.
        if (dragIndex != dropIndex) {
            if (LibraryConstants.D_2)
                Log.d(TAG, "Moving category from index " + dragIndex + " to index " + dropIndex);

            CategoriesCursor.Category category = categories.remove(dragIndex);
            int idx = dropIndex > dragIndex ? dropIndex - 1 : dropIndex;
            categories.add(idx, category);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Top and bottom padding plus n boxes plus n - 1 gaps; the width is taken from the spec
        // size whatever its mode.
        int height = paddingTB * 2 + numberOfCategories * categoryHeight + (numberOfCategories - 1)
                * spacing;

        setMeasuredDimension(width, height);
    }

    private void startOrdering(int dragItemIdx) {
        final CategoriesCursor.Category category = categories.get(dragItemIdx);
        if (LibraryConstants.D_2) Log.d(TAG, "Enabling dragging");

        // The shadow is the same rounded box and title as the dragged category.
        DragShadowBuilder shadowBuilder = new DragShadowBuilder() {
            @Override
            public void onDrawShadow(Canvas canvas) {

                Rect clipBounds = canvas.getClipBounds();
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Drag shadow bounds " + clipBounds);
                RectF shadowBounds = new RectF(clipBounds);

                drawCategory(canvas, shadowBounds, category);
            }

            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

                // The shadow is as wide as a box (view width minus both paddings), with the touch
                // point near its right end and vertically centred.
                outShadowSize.x = getWidth() - paddingLR * 2;
                outShadowSize.y = categoryHeight;
                outShadowTouchPoint.x = outShadowSize.x - paddingLR;
                outShadowTouchPoint.y = outShadowSize.y / 2;
            }
        };

        // No clip data is sent; the index travels only as local state to this view's onDragEvent.
        ClipData clipData = null;
        int flags = 0;
        startDrag(clipData, shadowBuilder, dragItemIdx, flags);
    }

    /**
     * Writes only categories whose index differs from their loaded position, keyed by media type.
     * Example: loaded A0 B1 C2 D3, now B C A D, so B gets 0, C gets 1, A gets 2 and D is not
     * written.
     */
    public void saveOrdering() {
        LibraryPreferences prefs = LibraryApplication.getPreferences();
        for (int i = 0; i < numberOfCategories; i++) {
            CategoriesCursor.Category category = categories.get(i);

            if (category.position != i) {
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Updating category " + category.title + " position from index "
                            + category.position + " to index " + i);
                prefs.setCategoryPosition(category.mediaType, i);
            }
        }
    }
}
