package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

/**
 * A popup shown next to an anchor: a menu or a tip with a line of text. A tip goes above or
 * below its anchor, shifted sideways by its offset.
 */
public class MenuPopupWindow extends PopupWindow {

    public enum Style {
        MAIN_V, TIP, TIP_V
    }

    public enum Position {
        TOP, BOTTOM
    }

    private final TextView mText;
    private Position mPosition = Position.BOTTOM;
    private int mOffsetX;

    protected MenuPopupWindow(Context context, Style style) {
        super(context);
        mText = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mText.setPadding(pad, pad, pad, pad);
        mText.setBackgroundColor(context.getResources().getColor(R.color.white, null));
        setContentView(mText);
        setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(style == Style.TIP || style == Style.TIP_V);
    }

    public static MenuPopupWindow create(Context context, Style style) {
        return new MenuPopupWindow(context, style);
    }

    public void setPosition(Position position) {
        mPosition = position;
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setOffsetX(int offsetX) {
        mOffsetX = offsetX;
    }

    /** Shows the popup above or below the anchor's rectangle, in window coordinates. */
    public void showAtAnchor(View anchor, Rect anchorRect) {
        mText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int y = mPosition == Position.TOP ? anchorRect.top - mText.getMeasuredHeight() : anchorRect.bottom;
        showAtLocation(anchor, Gravity.TOP | Gravity.START, mOffsetX, y);
    }
}
