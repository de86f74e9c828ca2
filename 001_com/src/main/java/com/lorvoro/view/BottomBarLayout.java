/*
 * Builds a horizontal bar of four equal-width buttons, each tagged with its navigation target and
 * launching it through TargetConfiguration on click, followed by a hidden indeterminate spinner.
 * init must run first: until then setSelected finds no buttons, and setNewMessage and setLoading
 * do nothing. The target tags are what setSelected matches to mark the current screen.
 */
package com.lorvoro.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.TargetConfiguration;

/**
 * The bottom navigation bar: home, shop, library and quick reads, each opening its screen, with
 * a spinner while the screen above it loads.
 */
public class BottomBarLayout extends LinearLayout {

    private ProgressBar mLoading;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the bar's buttons, which open their targets from the activity.
     */
    public void init(final Activity activity) {
        // Clearing first lets init run again without doubling the buttons and the spinner.
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addButton(activity, R.id.bottom_nav_home, R.string.nook_globalnav_title_item_homehub_home, TargetConfiguration.Target.HOMEHUB_HOME);
        addButton(activity, R.id.bottom_nav_shop, R.string.nook_globalnav_title_item_homehub_discovery, TargetConfiguration.Target.HOMEHUB_SHOP);
        addButton(activity, R.id.bottom_nav_library, R.string.nook_globalnav_title_item_library, TargetConfiguration.Target.LIBRARY);
        addButton(activity, R.id.bottom_nav_readouts, R.string.nook_globalnav_title_item_quickreads, TargetConfiguration.Target.QUICKREADS);
        // The spinner is added last and starts GONE, so it takes no space until setLoading(true).
        mLoading = new ProgressBar(activity);
        mLoading.setIndeterminate(true);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void addButton(final Activity activity, int id, int label, final TargetConfiguration.Target target) {
        Button button = new Button(activity);
        button.setId(id);
        // The tag carries the target so setSelected can find this button by comparing tags.
        button.setTag(target);
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TargetConfiguration.launchTarget(activity, target, true);
            }
        });
        // Zero width with weight 1 splits the width left over after the spinner equally among the
        // four buttons.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Marks the button of the screen shown as the selected one.
     */
    public void setSelected(TargetConfiguration.Target target) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child whose tag is not this target is unselected, so selecting one screen
            // clears the one selected before.
            child.setSelected(child.getTag() == target);
        }
    }

    /** Marks the home button while a new inbox message is there. */
    public void setNewMessage(boolean newMessage) {
        // Null until init has added the buttons.
        View home = findViewById(R.id.bottom_nav_home);
        if (home != null) {
            home.setActivated(newMessage);
        }
    }

    public void hideBottomBar() {
        setVisibility(View.GONE);
    }

    public void setLoading(boolean loading) {
        if (mLoading != null) {
            mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
