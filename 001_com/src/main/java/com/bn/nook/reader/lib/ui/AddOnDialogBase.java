/*
 * Base dialog that drops down just below an activity's action bar. The constructor removes the
 * title and dimming and picks a background. show() then repositions the window once it exists.
 * dispatchTouchEvent records whether the latest touch fell above the window's top edge, which
 * callers read through isTouchOnActionBar(). A subclass that overrides showActionBar() to return
 * false makes the dialog sit at the very top instead.
 */
package com.bn.nook.reader.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class AddOnDialogBase extends Dialog{

    /**
     * Null when the dialog was built from a non-Activity context; show() then skips all
     * repositioning.
     */
    private Activity mActivity;
    private boolean mTouchAtMinusYPosition = false;

    public AddOnDialogBase(Context context) {
        super(context);
        mActivity = (context instanceof Activity)?(Activity) context:null;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
        if (EpdUtils.isApplianceMode()) {
            getWindow().setBackgroundDrawableResource(R.drawable.mini_tools_popup_background);
        }
        else {
            // A ColorDrawable with value 0 is fully transparent, so outside appliance mode the
            // window draws no background of its own.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float ABOVE_VISIBLE_AREA = 0;
        // Event coordinates are relative to this window, so a negative y means the touch landed
        // above the dialog, over the strip where the action bar sits.
        mTouchAtMinusYPosition = ev.getY() < ABOVE_VISIBLE_AREA;
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void show(){
        // Repositioning runs after super.show() so the window and its content views already exist.
        super.show();
        if(mActivity != null){
            final View customTitle = getWindow().findViewById(android.R.id.custom);

            // Clears the background and padding of the custom-content frame's parent, so the
            // content fills the window without an extra frame.
            if (customTitle != null) {
                ((View) customTitle.getParent()).setBackgroundDrawable(new ColorDrawable(0));
                ((View) customTitle.getParent()).setPadding(0, 0, 0, 0);
            }

            WindowManager.LayoutParams params = getWindow().getAttributes();
            int height = getActionBarHeight(mActivity);
            if (mActivity.getResources().getBoolean(R.bool.text_settings_match_parent_width)) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
            }
            params.x = 0;
            // Offsets the top-anchored window down by the action bar height. For example, a 56dp
            // bar at density 2 puts the dialog top at 112 px, and the offset is 0 when
            // showActionBar() is false.
            params.y = height;
            getWindow().setAttributes(params);
        }
    }

    protected boolean showActionBar() {
        return true;
    }

    public boolean isTouchOnActionBar() {
        return mTouchAtMinusYPosition;
    }

    private int getActionBarHeight(Activity act) {
        if (!showActionBar()) {
            return 0;
        }
        int actionBarHeight = 0;
        TypedValue actionbarSizeTv = new TypedValue();
        Resources res = act.getResources();
        int dimension = res.getDimensionPixelSize(R.dimen.action_bar_height);

        // Prefers the theme's actionBarSize attribute, converted to pixels for this display, and
        // falls back to the action_bar_height dimension when the theme does not resolve it.
        if (act.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionbarSizeTv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(actionbarSizeTv.data, res.getDisplayMetrics());
        } else {
            actionBarHeight = dimension;
        }
        return actionBarHeight;
    }
}
