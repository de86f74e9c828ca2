/*
 * Backs the font and theme ListViews of TextSettingsView. Rows come from the inherited
 * ArrayAdapter. getView then restyles each row to mark the list's checked position and, when a
 * typeface list is set, draws the row in its own font. Row positions must line up one-to-one with
 * that typeface list.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

final class TextSettingsView$SelectableListAdapter extends ArrayAdapter {
    public final ListView listView;
    private List typefaces;
    final TextSettingsView textSettingsView;

    private TextSettingsView$SelectableListAdapter(TextSettingsView textSettingsView, Context context, int resource,
            int textViewResourceId, List objectsList, ListView aListView) {
        super(context, resource, textViewResourceId, objectsList);
        this.textSettingsView = textSettingsView;
        this.listView = aListView;
    }

    /**
     * Delegates to the private constructor; the byte argument only distinguishes the two
     * signatures.
     */
    TextSettingsView$SelectableListAdapter(TextSettingsView textSettingsView, Context context, int resource,
            int textViewResourceId, List objectsList, ListView aListView, byte ignored) {
        this(textSettingsView, context, resource, textViewResourceId, objectsList, aListView);
    }

    /**
     * Only the font adapter is given a list here; the theme adapter keeps null, so its rows stay
     * in the default typeface.
     */
    public final void setTypefaces(List aTypefaces) {
        this.typefaces = aTypefaces;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean isChecked;
        // The row at the list's single checked position gets the item drawable; every other row,
        // recycled ones included, is reset to plain white.
        if(position == this.listView.getCheckedItemPosition()) {
            isChecked = true;
        } else {
            isChecked = false;
        }

        if(isChecked) {
            view.setBackgroundResource(R.drawable.r_list_item_normal);
        } else {
            view.setBackgroundResource(R.color.solid_white);
        }

        view.setPadding(0, 10, 10, 10);
        // Row position indexes the typeface list directly; rows past its size, or all rows when it
        // is null, keep the default typeface. The font file is loaded again on every call.
        if(this.typefaces != null && this.typefaces.size() > position) {
            TypefaceInfo typeface = (TypefaceInfo)this.typefaces.get(position);
            TextView textView = (TextView)view.findViewById(R.id.simple_listitem_text);
            textView.setTypeface(Typeface.createFromFile(typeface.path));
        }

        return view;
    }
}
