package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * The app's tab strip (the storefront's and the quick reads' tabs): Material's TabLayout.
 */
public class NookTabLayout extends TabLayout {

    public NookTabLayout(Context context) {
        super(context);
    }

    public NookTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NookTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
