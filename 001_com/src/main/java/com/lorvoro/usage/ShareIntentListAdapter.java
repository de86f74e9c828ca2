/*
 * Lists the apps that can share a text in a dialog row layout, replacing each row's default
 * toString text with the app's label and putting its icon, drawn at a fixed size, at the start of
 * the row.
 */
package com.lorvoro.usage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The apps that can share a text (ResolveInfo items), each shown with its label and icon.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {
    private final PackageManager packageManager;
    private final int iconSize;

    public ShareIntentListAdapter(Context context, Object[] items) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        packageManager = context.getPackageManager();
        // 32 dp in pixels; at density 2.0 this is 64 px, and the icon padding below becomes 16 px.
        iconSize = Math.round(32 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Every item must be a ResolveInfo, or this cast throws.
        ResolveInfo info = (ResolveInfo) getItem(position);
        view.setText(info.loadLabel(packageManager));
        Drawable icon = info.loadIcon(packageManager);
        // setCompoundDrawables draws the drawable at its own bounds, so they are set here to a
        // square of iconSize.
        icon.setBounds(0, 0, iconSize, iconSize);
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(iconSize / 4);
        return view;
    }
}
