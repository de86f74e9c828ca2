/*
 * A vertical LinearLayout that inflates actionbar_view and adds it as its only child, filling the
 * layout both ways.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.adobe.mobile_playpanel.R;

public class TitleBar extends LinearLayout {

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inflated with no parent, so the root's own layout attributes are not applied, and lp
        // sets its size when it is added.
        View bar = LayoutInflater.from(context).inflate(R.layout.actionbar_view, null, false);
        this.addView(bar, lp);
    }
}
