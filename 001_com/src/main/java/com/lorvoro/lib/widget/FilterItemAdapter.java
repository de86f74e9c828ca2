/*
 * Fills a filter menu with one row per option and draws each row by its style type. Type 1 shows a
 * media-type icon, filled for the selected position and outlined for the rest. Types 2 and 3 hide
 * the divider and show a check mark only on the selected row; any other type leaves the icon and
 * typeface as the layout sets them. Item ids follow the same enum-ordinal rule as the drop-down
 * enum adapter, and icons are found by matching the row text against MediaType names.
 */
package com.lorvoro.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.styleutils.NookStyle;

import java.util.List;

/**
 * Menu item adapter for showing filter options such as the media type or view type.
 */
public class FilterItemAdapter extends ArrayAdapter {

    private int layoutResourceId;
    /**
     * Chooses the row style in getView; 0, the default, and any value other than 1, 2 or 3 apply
     * no icon or typeface changes.
     */
    private int mType = 0;
    private Context context;
    /**
     * Set only at construction and never changed here, so a new selection needs a new adapter.
     */
    private int mSelectedPosition;
    public FilterItemAdapter(Context context, int resource, int textViewResourceId, List objects, int type, int selectedPos) {
        super(context, resource, objects);
        layoutResourceId    = resource;
        this.context        = context;
        // Affects only the drop-down rows; getView below always inflates layoutResourceId itself.
        setDropDownViewResource(textViewResourceId);
        mType = type;
        mSelectedPosition = selectedPos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires the context to be an Activity. A fresh row is inflated on every call, replacing
        // the passed convertView.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        convertView = inflater.inflate(layoutResourceId, parent, false);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.itemtype_iconview);
        TextView textView = (TextView) convertView.findViewById(R.id.itemtype_textview);
        if(mType == 1) {
            if(position == mSelectedPosition) {
                // The icon is chosen from the row's text, so an item whose toString matches no
                // MediaType name or "All Results" gets the -1 id.
                iconView.setImageResource(getActiveIconId(getItem(position).toString()));
                textView.setTypeface(getTypeface(true));
            }
            else {
                iconView.setImageResource(getOutlineIconId(getItem(position).toString()));
                textView.setTypeface(getTypeface(false));
            }
        }
        else if(mType ==2 || mType == 3) {
            // Check-mark styles hide every divider. INVISIBLE rather than GONE keeps the icon's
            // space, so unselected labels stay aligned with the selected one.
            convertView.findViewById(R.id.action_divider).setVisibility(View.GONE);
            if(position == mSelectedPosition) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.dark_checkactive);
                textView.setTypeface(getTypeface(true));
            }
            else {
                iconView.setVisibility(View.INVISIBLE);
                textView.setTypeface(getTypeface(false));
            }
        }

        textView.setText((getItem(position).toString()));

        // The last row's divider is hidden for every type, so the list ends without a trailing
        // line.
        if(position == getCount()-1) {
            convertView.findViewById(R.id.action_divider).setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public long getItemId(int index) {
        // MediaType, ViewType and SortType items return their ordinal; any other item, or any
        // failure, returns ArrayAdapter's default id, the position.
        try {
            Object item = getItem(index);
            if (item instanceof LibraryConstants.MediaType) {
                return ((LibraryConstants.MediaType)item).ordinal();
            }
            if (item instanceof LibraryConstants.ViewType) {
                return ((LibraryConstants.ViewType)item).ordinal();
            }
            if (item instanceof LibraryConstants.SortType) {
                return ((LibraryConstants.SortType)item).ordinal();
            }
        } catch (Exception e) {
            return super.getItemId(index);
        }
        return super.getItemId(index);
    }

    /**
     * Maps a row label to its filled icon. "All Results" shares the ALL icon, DOCS maps to the
     * my-files icon and UNSUPPORTED to the everything-else icon. Labels are compared with exact
     * equals, so any difference in case or spacing gives -1.
     */
    int getActiveIconId(String item) {
        if(item.equals(LibraryConstants.MediaType.ALL.toString()) || item.equals("All Results")) {
            return R.drawable.ic_category_all_active;
        }
        else if(item.equals(LibraryConstants.MediaType.BOOKS.toString())) {
            return R.drawable.ic_category_books_active;
        }
        else if(item.equals(LibraryConstants.MediaType.MAGAZINES.toString())) {
            return R.drawable.ic_category_magazines_active;
        }
        else if(item.equals(LibraryConstants.MediaType.COMICS.toString())) {
            return R.drawable.ic_category_comics_active;
        }
        else if(item.equals(LibraryConstants.MediaType.KIDS.toString())) {
            return R.drawable.ic_category_kids_active;
        }
        else if(item.equals(LibraryConstants.MediaType.CATALOGS.toString())) {
            return R.drawable.ic_category_catalogs_active;
        }
        else if(item.equals(LibraryConstants.MediaType.NEWSPAPERS.toString())) {
            return R.drawable.ic_category_newspapers_active;
        }
        else if(item.equals(LibraryConstants.MediaType.DOCS.toString())){
            return R.drawable.ic_category_my_files_active;
        }
        else if(item.equals(LibraryConstants.MediaType.APPS.toString())){
            return R.drawable.ic_category_apps_active;
        }
        else if(item.equals(LibraryConstants.MediaType.UNSUPPORTED.toString())){
            return R.drawable.ic_category_everything_else_active;
        }
        else {
            return -1;
        }
    }

    /**
     * Outlined counterpart of getActiveIconId, with the same label order and the same -1 for
     * unknown labels. A new media type needs an entry in both methods.
     */
    int getOutlineIconId(String item) {
        if(item.equals(LibraryConstants.MediaType.ALL.toString()) || item.equals("All Results")) {
            return R.drawable.ic_category_all_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.BOOKS.toString())) {
            return R.drawable.ic_category_books_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.MAGAZINES.toString())) {
            return R.drawable.ic_category_magazines_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.COMICS.toString())) {
            return R.drawable.ic_category_comics_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.KIDS.toString())) {
            return R.drawable.ic_category_kids_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.CATALOGS.toString())) {
            return R.drawable.ic_category_catalogs_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.NEWSPAPERS.toString())) {
            return R.drawable.ic_category_newspapers_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.DOCS.toString())) {
            return R.drawable.ic_category_my_files_outline;
        }
        else if (item.equals(LibraryConstants.MediaType.APPS.toString())) {
            return R.drawable.ic_category_apps_outline;
        }
        else if(item.equals(LibraryConstants.MediaType.UNSUPPORTED.toString())){
            return R.drawable.ic_category_everything_else_outline;
        }
        else {
            return -1;
        }
    }

    /**
     * Bold lato for the selected row and normal-weight lato_medium otherwise, the same fonts the
     * check-box adapter uses.
     */
    private Typeface getTypeface(boolean isActiveType) {
        if(isActiveType) {
            return NookStyle.createTypeface("lato",Typeface.BOLD);
        }
        else {
            return NookStyle.createTypeface("lato_medium",Typeface.NORMAL);
        }
    }
}
