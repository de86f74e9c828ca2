/*
 * Stacks two full-size frames, the menu behind and the content above, and opens the menu by
 * shifting the content right so that only the behind offset of it stays on screen. showMenu and
 * showContent flip mMenuShowing, notify the listeners and redraw. Touch interception opens the
 * menu from a rightward drag and takes a tap on the visible content so onTouchEvent can close it.
 * dispatchDraw paints the shadow at the content's shifted left edge.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the content and shows when the content slides to the right, leaving
 * the behind offset of the content in view. A shadow is drawn along the content's left edge and
 * the menu fades in as it opens.
 */
public class SlidingMenu extends FrameLayout {
    /** The content can be dragged open from its left margin only. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** The content can be dragged open from anywhere. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** The content cannot be dragged; toggle and showMenu still open the menu. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    /**
     * Width in pixels of the content left showing when the menu is open; the content shifts by the
     * view width minus this.
     */
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mMenuShowing;
    /**
     * X of the down that may start an opening drag, or -1 when that down fell outside the allowed
     * area or a drag has already opened the menu.
     */
    private float mDownX = -1;
    /**
     * Set while the gesture that opened the menu is still going, so its remaining events don't
     * close the menu again.
     */
    private boolean mOpenedByDrag;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(View.INVISIBLE);
        setWillNotDraw(false);
    }

    public void setContent(View content) {
        mAbove.removeAllViews();
        mAbove.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        // Calling this on an open menu does nothing, so the open listener fires once per opening;
        // showContent guards its close listener the same way.
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        mBehind.setAlpha(1f);
        // A 1080-pixel-wide view with an offset of 200 moves the content 880 right; an offset
        // larger than the width leaves it at 0.
        mAbove.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
        invalidate();
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setAlpha(1f - mFadeDegree);
        mBehind.setVisibility(View.INVISIBLE);
        invalidate();
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu is open, a down at or right of the content's shifted edge is taken here,
        // so the content's own views never get it.
        if (mMenuShowing && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= mAbove.getTranslationX()) {
            // A touch on the visible strip of content closes the menu.
            return true;
        }
        if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // In margin mode only a down in the left tenth counts, for example x up to 108 on
                // a 1080-wide view; full-screen mode takes any x.
                boolean inMargin = ev.getX() <= getWidth() / 10f;
                mDownX = (mTouchModeAbove == TOUCHMODE_FULLSCREEN || inMargin) ? ev.getX() : -1;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mDownX >= 0 && ev.getX() - mDownX > getWidth() / 4f) {
                mDownX = -1;
                showMenu();
                mOpenedByDrag = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOpenedByDrag) {
            // The rest of the gesture that dragged the menu open leaves it open.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mOpenedByDrag = false;
            }
            return true;
        }
        // Any other up while the menu is open closes it, including the up of a tap taken at the
        // intercept step.
        if (mMenuShowing && ev.getAction() == MotionEvent.ACTION_UP) {
            showContent();
            return true;
        }
        // While the menu is open every event is consumed, so none passes on.
        return mMenuShowing || super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadow != null && mShadowWidth > 0) {
            // The shadow sits just left of the content's shifted edge, mShadowWidth wide and the
            // full height of the view.
            int left = (int) mAbove.getTranslationX();
            mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadow.draw(canvas);
        }
    }
}
