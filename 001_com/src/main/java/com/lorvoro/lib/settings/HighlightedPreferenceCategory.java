/*
 * A package-private preference category. All four constructors give it the same custom widget
 * layout. Each time a row is bound, the title text is recolored with a fixed app color.
 */
package com.lorvoro.lib.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.lorvoro.app.lib.R;

class HighlightedPreferenceCategory extends PreferenceCategory {

    private boolean highlighted = false;

    public HighlightedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWidgetLayout();
    }

    public HighlightedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();
    }

    public HighlightedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public HighlightedPreferenceCategory(Context context) {
        super(context);
        initWidgetLayout();
    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.settings_preference_category_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up by the standard android.R.id.title and assumed to be a TextView.
        // Its color is reapplied on every bind.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setTextColor(getContext().getColor(R.color.nook_v5_primary_color_13));
    }
}
