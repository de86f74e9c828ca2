/*
 * Holds an inflated header layout whose height is set directly, starting at zero, so the list can
 * grow it as the user pulls. The state only changes how opaque that layout is.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.adobe.mobile_playpanel.R;

/**
 * The pull-to-refresh header of PLListView. Its visible height follows the pull; its state is
 * 0 (pulling), 1 (ready to refresh on release) or 2 (refreshing).
 */
public class PLListViewHeader extends LinearLayout {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    private final View mContainer;

    public PLListViewHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mContainer = LayoutInflater.from(context).inflate(R.layout.pllistview_header, this, false);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setState(int state) {
        // While pulling, the layout is half transparent; ready and refreshing both show it fully
        // opaque.
        mContainer.setAlpha(state == STATE_NORMAL ? 0.5f : 1f);
    }

    public void setVisiableHeight(int height) {
        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        // Negative heights, as from a pull reversed past its start, clamp to zero, so -30 becomes
        // 0.
        lp.height = Math.max(0, height);
        mContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        return mContainer.getLayoutParams().height;
    }
}
