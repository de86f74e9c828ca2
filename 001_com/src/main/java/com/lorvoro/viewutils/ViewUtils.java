package com.lorvoro.viewutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;

/**
 * Measuring and placing helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The width, in pixels, of the widest of the adapter's item views.
     */
    public static int getWidestView(Context context, Adapter adapter) {
        int widest = 0;
        View view = null;
        FrameLayout parent = new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, parent);
            view.measure(unspecified, unspecified);
            widest = Math.max(widest, view.getMeasuredWidth());
        }
        return widest;
    }

    /**
     * Shows the dialog. When the activity hides the system bars, the dialog's window hides them
     * too: it is shown unfocusable, takes the activity's system UI flags, then becomes focusable.
     */
    public static void showDialogHideSystemBarIfActivityDoes(Activity activity, Dialog dialog) {
        int activityFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int hideFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        Window window = dialog.getWindow();
        if ((activityFlags & hideFlags) == 0 || window == null) {
            dialog.show();
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(activityFlags);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Leaves only the month and the year in the picker: its day field is hidden.
     */
    public static void hideDayFromPicker(DatePicker picker) {
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        View day = dayId != 0 ? picker.findViewById(dayId) : null;
        if (day != null) {
            day.setVisibility(View.GONE);
        }
    }

    /**
     * The height of the theme's action bar.
     */
    public static int getActionBarHeight(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return android.util.TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The height of the status bar above the content.
     */
    public static int getStatusBarHeight(Context context) {
        return app.util.SystemBarUtils.getStatusBarHeight(context);
    }
}
