/*
 * Drives a bookmark icon held as the first child of a container view. A tap toggles the bookmarked
 * flag, updates the icon's selected state and the container's accessibility label, and posts
 * message 900 to the handler with arg1 1 or 0 and arg2 the side. setBookmarked applies a state
 * from outside without posting. updateLayout places the container at the top corner of its side,
 * and getAnchorPoint reads those margins back.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

import com.bn.nook.cloud.iface.Log;

public class BookmarkView implements View.OnClickListener {
    private static final String TAG = "BookmarkView";
    private ViewGroup container;
    private ImageView icon;
    // 0 anchors the bookmark to the right edge, 1 to the left edge
    private int side;
    private int topOffset;
    private boolean offsetEnabled;
    private Handler handler;
    private String addLabel;
    private String deleteLabel;
    private boolean bookmarked;

    /**
     * reversed true gives side 0 (right edge). The container's child 0 must be an ImageView, or
     * the cast fails. The touch listener returns false, so it consumes nothing and touches still
     * reach the icon's click handling.
     */
    public BookmarkView(Context context, ViewGroup container, Handler handler, boolean reversed) {
        side = reversed ? 0 : 1;
        this.handler = handler;
        this.container = container;
        icon = (ImageView) container.getChildAt(0);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        icon.setOnClickListener(this);
        addLabel = context.getResources().getString(R.string.accessibility_add_bookmark);
        deleteLabel = context.getResources().getString(R.string.accessibility_delete_bookmark);
    }

    /**
     * Shows the icon only when already bookmarked, and never changes the state.
     */
    public void showIfBookmarked() {
        if (bookmarked) bringToFrontAndShow();
    }

    /**
     * Always shows the icon, then toggles only when not bookmarked, so this can add a bookmark but
     * never remove one.
     */
    public void clickIfNotBookmarked() {
        bringToFrontAndShow();
        Log.d(TAG, "click !mIsPageBookmarked = " + !bookmarked);
        if (!bookmarked) onClick(icon);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    /**
     * The cast requires MarginLayoutParams, which updateLayout supplies. Only the margin for the
     * current side and the top margin are returned.
     */
    public Point getAnchorPoint() {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        if (side == 0) {
            return new Point(mlp.rightMargin, mlp.topMargin);
        } else {
            return new Point(mlp.leftMargin, mlp.topMargin);
        }
    }

    public void setOffsetEnabled(boolean val) {
        offsetEnabled = val;
    }

    /**
     * Unlike onClick, this sends no handler message, so it suits restoring a state that is already
     * known elsewhere.
     */
    public void setBookmarked(boolean val) {
        bookmarked = val;
        icon.setSelected(val);
        container.setContentDescription(bookmarked ? deleteLabel : addLabel);
    }

    public void updateLayout(int baseMargin, int topMargin) {
        // -2 is WRAP_CONTENT for both width and height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        // Example: topMargin 10 with the offset enabled and topOffset 40 gives 40. With the offset
        // disabled it gives max(10, 0) = 10, and any negative margin is clamped to 0.
        topMargin = Math.max(topMargin, offsetEnabled ? topOffset : 0);
        if (side == 0) {
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.rightMargin = baseMargin;
        } else {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = baseMargin;
        }
        params.topMargin = topMargin;
        container.setLayoutParams(params);
    }

    public void setTopOffset(int val) {
        topOffset = val;
    }

    public void onPageChanged(boolean state) {
    }

    public void bringToFrontAndShow() {
        // forceLayout marks the icon for a new layout pass, and bringToFront raises it above its
        // siblings so it isn't covered.
        icon.forceLayout();
        icon.bringToFront();
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The flag flips first, so the message, selected state and label all carry the new value.
        // Example: false becomes true, so arg1 is 1 and the label becomes the delete text.
        bookmarked = !bookmarked;
        Log.d(TAG, "onClick mIsPageBookmarked = " + bookmarked);
        if (handler != null)
            handler.obtainMessage(900, (bookmarked ? 1 : 0), side).sendToTarget();
        icon.setSelected(bookmarked);
        container.setContentDescription(bookmarked ? deleteLabel : addLabel);
    }
}
