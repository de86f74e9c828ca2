/*
 * Builds a settings screen in code: a header row with a back button and a bold title, then a
 * flipper whose one page is a scroll view around a vertical container. Each add method appends a
 * heading or a switch row to that container, so items show top to bottom in call order.
 * setTitleText changes only the header label.
 */
package com.lorvoro.lib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvoro.app.lib.R;

/**
 * The library's filter settings: a title with a back key over a list of categories, sections and
 * switch rows, in the order they are added.
 */
public class FilterSettingsView extends LinearLayout {
    private final TextView mTitle;
    private final LinearLayout mItems;

    public FilterSettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        Button back = new Button(context);
        // No field keeps the back button, so after construction its resource id is the only way to
        // reach it.
        back.setId(R.id.back_key);
        back.setText(R.string.back);
        header.addView(back);
        mTitle = new TextView(context);
        mTitle.setTypeface(null, Typeface.BOLD);
        header.addView(mTitle);
        addView(header);
        ViewFlipper flipper = new ViewFlipper(context);
        flipper.setId(R.id.view_flipper);
        ScrollView scroll = new ScrollView(context);
        mItems = new LinearLayout(context);
        mItems.setOrientation(VERTICAL);
        // A ScrollView holds a single child, so every item goes into mItems, not into the scroll
        // view itself.
        scroll.addView(mItems);
        flipper.addView(scroll);
        addView(flipper);
    }

    public void setTitleText(CharSequence title) {
        mTitle.setText(title);
    }

    /** A category heading; upperCase shows it in capitals. */
    public void addCategory(int titleId, boolean upperCase) {
        TextView category = new TextView(getContext());
        category.setText(titleId);
        // setAllCaps changes only how the heading is drawn; the string resource stays as it is.
        category.setAllCaps(upperCase);
        category.setTypeface(null, Typeface.BOLD);
        mItems.addView(category);
    }

    /** A section heading inside a category. */
    public void addSection(int titleId) {
        TextView section = new TextView(getContext());
        section.setText(titleId);
        mItems.addView(section);
    }

    /**
     * Returns the new row, already placed last, so the caller can set its state and attach a
     * checked-change listener.
     */
    public FilterSwitchItemLayout addSwitchItem(int titleId) {
        FilterSwitchItemLayout item = new FilterSwitchItemLayout(getContext(), titleId);
        mItems.addView(item);
        return item;
    }
}
