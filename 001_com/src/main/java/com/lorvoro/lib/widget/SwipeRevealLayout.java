/*
 * Slides the topmost child with translationX, between 0 (closed) and minus the bottom child's
 * width (open). A horizontal move past the touch slop diverts the gesture to onTouchEvent, which
 * follows the finger within those bounds and, on release, animates to one end. open and close can
 * also be called directly; the opened flag makes the listener hear only real state changes.
 * setLockDrag turns dragging off.
 */
package com.lorvoro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row whose main view (the last child) slides left to reveal the view under it (the first
 * child), such as a remove button. A drag released past half the hidden width opens the row,
 * else it closes.
 */
public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout layout);

        void onOpened(SwipeRevealLayout layout);
    }

    public static class SwipeListenerAdapter implements SwipeListener {
        @Override
        public void onClosed(SwipeRevealLayout layout) {
        }

        @Override
        public void onOpened(SwipeRevealLayout layout) {
        }
    }

    /**
     * How far a finger must move sideways, scaled for the screen, before a gesture counts as a
     * drag.
     */
    private final int touchSlop;
    private SwipeListener swipeListener;
    private boolean lockDrag;
    private boolean opened;
    private boolean dragging;
    /**
     * The finger's x and the main view's translation at ACTION_DOWN; later positions are measured
     * from these, so a drag can start from an open row.
     */
    private float downX;
    private float startTranslation;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        // The view moves on every call, but the listener hears only a change from closed to open.
        moveTo(-revealWidth(), animation);
        if (!opened) {
            opened = true;
            if (swipeListener != null) {
                swipeListener.onOpened(this);
            }
        }
    }

    public void close(boolean animation) {
        moveTo(0, animation);
        if (opened) {
            opened = false;
            if (swipeListener != null) {
                swipeListener.onClosed(this);
            }
        }
    }

    private View mainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int revealWidth() {
        // With one child nothing lies under the main view, so the width is 0 and the row cannot
        // open.
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void moveTo(float translation, boolean animation) {
        View main = mainView();
        if (main == null) {
            return;
        }
        // Cancels a running slide first, so an earlier animation cannot overwrite the new
        // position.
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(translation).setDuration(150).start();
        } else {
            main.setTranslationX(translation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (lockDrag || mainView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startTranslation = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Stops a scrolling parent from taking the gesture once this row claims the
                    // horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Returning true diverts the rest of the gesture to onTouchEvent and sends the children a
        // cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lockDrag || mainView() == null) {
            return super.onTouchEvent(event);
        }
        // Clamps the target to [-revealWidth, 0]. Example: width 200, start -200 (open); a move of
        // +50 gives -150, a move of -30 gives -230, clamped to -200.
        float translation = Math.max(-revealWidth(), Math.min(0, startTranslation + event.getX() - downX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event keeps the moves coming here when no child took the
                // touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                mainView().setTranslationX(translation);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Opens only past half: with width 200, a translation of -101 opens and -100
                // closes.
                if (-translation > revealWidth() / 2f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
