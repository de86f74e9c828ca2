/*
 * Lays out a label beside a switch and makes the whole row a tap target that flips the switch; the
 * public methods pass straight through to the switch.
 */
package com.lorvoro.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One row of a filter settings list: its label and a switch that turns the filter on or off.
 */
public class FilterSwitchItemLayout extends LinearLayout {
    private final Switch mSwitch;

    public FilterSwitchItemLayout(Context context, int titleId) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText(titleId);
        // Width 0 with weight 1 lets the label take the spare width, which keeps the switch at the
        // right edge.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mSwitch = new Switch(context);
        addView(mSwitch);
        // toggle() fires a listener set through setOnCheckedChangeListener, as a direct tap on the
        // switch would.
        setOnClickListener(v -> mSwitch.toggle());
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }
}
