/*
 * A preference that shows an arrow widget and can be drawn highlighted. Every constructor sets the
 * widget layout. The highlighted flag is applied as the row's activated state each time the row is
 * bound.
 */
package com.lorvoro.lib.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lorvoro.app.lib.R;

public class HighlightedPreference extends Preference {

    private boolean highlighted = false;

    public HighlightedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWidgetLayout();
    }

    public HighlightedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();
    }

    public HighlightedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public HighlightedPreference(Context context) {
        super(context);
        initWidgetLayout();
    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.settings_preference_layout_with_arrow);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        // notifyChanged makes the list rebind this row, so onBindViewHolder applies the new state.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The state is set on every bind, so a recycled row never keeps another row's state.
        holder.itemView.setActivated(highlighted);
    }

}
