package com.lorvoro.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

/**
 * The bar at the top of a pane in the dual-pane layouts: a back button and the pane's title. The
 * back button is shown once it has an action.
 */
public class SubActionBar extends LinearLayout {

    private ImageButton mBackButton;
    private TextView mTitle;
    private ImageButton mRightButton;

    public SubActionBar(Context context) {
        super(context);
        init(context);
    }

    public SubActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackButton = new ImageButton(context);
        mBackButton.setImageResource(R.drawable.bn_ic_ab_back);
        mBackButton.setVisibility(View.GONE);
        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTitle = new TextView(context);
        mTitle.setTextAppearance(context, android.R.style.TextAppearance_Large);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mRightButton = new ImageButton(context);
        mRightButton.setVisibility(View.GONE);
        addView(mRightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSubActionBarTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setBackButtonAction(View.OnClickListener action) {
        mBackButton.setOnClickListener(action);
        mBackButton.setVisibility(action != null ? View.VISIBLE : View.GONE);
    }

    /** The action at the bar's end, such as adding an item to the pane's list; null hides it. */
    public void setRightAction(Drawable icon, View.OnClickListener action) {
        mRightButton.setImageDrawable(icon);
        mRightButton.setOnClickListener(action);
        mRightButton.setVisibility(action != null ? View.VISIBLE : View.GONE);
    }
}
