package com.bn.nook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup shown next to an anchor: a menu or a tip with a line of text. A tip goes above or
 * below its anchor, shifted sideways by its offset.
 */
public class MenuPopupWindow extends PopupWindow {

    public enum Style { MAIN_V, TIP, TIP_V, MENU, MAIN_V5 }

    public enum PopupType { TIP, MENU }

    public enum Position { TOP, BOTTOM }

    private final TextView text;
    private Position position = Position.BOTTOM;
    private int offsetX;
    private View anchor;
    private boolean anchorCentered;
    private AdapterView.OnItemClickListener itemClickListener;
    private ListView menuList;
    private int arrowHeight;

    protected MenuPopupWindow(Context context, Style style) {
        super(context);
        text = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(style == Style.MENU || style == Style.MAIN_V || style == Style.MAIN_V5 ? 0xff333333 : 0xff2a5db0);
        setContentView(text);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(style == Style.TIP || style == Style.TIP_V);
    }

    public static MenuPopupWindow create(Context context, Style style) {
        return new MenuPopupWindow(context, style);
    }

    /** Shows the text of textId below the anchor, at least margin pixels from the screen edges. */
    public static MenuPopupWindow show(Activity activity, PopupType type, int textId, View anchor, int margin) {
        MenuPopupWindow popup = create(activity, type == PopupType.TIP ? Style.TIP : Style.MENU);
        popup.setText(activity.getString(textId));
        popup.setDismissOnTouch(true);
        popup.showAsDropDown(anchor, margin, 0);
        return popup;
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /** Whether a touch outside the popup closes it. */
    public void setAutoDismiss(boolean autoDismiss) {
        setOutsideTouchable(autoDismiss);
    }

    /** Whether the popup points at its anchor: it then opens a pointer's height below it. */
    public void setShowArrow(boolean showArrow) {
        arrowHeight = showArrow ? (int) (8 * text.getResources().getDisplayMetrics().density) : 0;
    }

    /** Dims the screen behind the popup while it shows. */
    public void setDimBackground() {
        if (!isShowing()) {
            return;
        }
        View container = getContentView().getRootView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        ((WindowManager) container.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(container, params);
    }

    public void setDismissOnTouch(boolean dismiss) {
        setFocusable(dismiss);
        setTouchInterceptor(dismiss ? (v, event) -> {
            dismiss();
            return true;
        } : null);
    }

    public void setFullWidth(boolean fullWidth) {
        setWidth(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Shows the popup above or below the anchor's rectangle, in window coordinates. */
    public void showAtAnchor(View anchor, Rect anchorRect) {
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int y = position == Position.TOP ? anchorRect.top - text.getMeasuredHeight() : anchorRect.bottom;
        showAtLocation(anchor, Gravity.TOP | Gravity.START, anchorRect.left + offsetX, y);
    }

    /** Shows the popup with its pointing edge at x, y of the window of parent. */
    public void showAt(View parent, int x, int y) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = getContentView().getMeasuredHeight();
        showAtLocation(parent, Gravity.NO_GRAVITY, x - getContentView().getMeasuredWidth() / 2,
                position == Position.TOP ? y - height : y);
    }

    public void showBelow(View anchor, boolean centered) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, centered ? (anchor.getWidth() - getContentView().getMeasuredWidth()) / 2 : 0, arrowHeight);
    }

    /** A list popup takes the touches itself, so that its rows can be chosen. */
    public void setListMode(boolean listMode) {
        setFocusable(listMode);
    }

    /** Puts a list in place of the text line; a tap on a row goes to the listener. */
    public ListView createListView(AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(getContentView().getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setBackgroundColor(0xff333333);
        list.setOnItemClickListener(listener);
        setContentView(list);
        return list;
    }

    /** Told of a tap on a row of the item menu, with the row's item id as its id. */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        if (menuList != null) {
            menuList.setOnItemClickListener(listener);
        }
    }

    /** Makes the popup an item menu: each row is {string id, item id}. */
    public void setMenuItems(final int[][] rows) {
        menuList = createListView(itemClickListener);
        menuList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.length;
            }

            @Override
            public Object getItem(int position) {
                return rows[position];
            }

            @Override
            public long getItemId(int position) {
                return rows[position][1];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                int pad = text.getPaddingLeft();
                row.setPadding(pad, pad, pad, pad);
                row.setTextColor(Color.WHITE);
                row.setText(rows[position][0]);
                return row;
            }
        });
    }

    /** The view that show() places the popup below, centred on it or at its start. */
    public void setAnchor(View anchor, boolean centered) {
        this.anchor = anchor;
        anchorCentered = centered;
    }

    public void show() {
        showBelow(anchor, anchorCentered);
    }
}
