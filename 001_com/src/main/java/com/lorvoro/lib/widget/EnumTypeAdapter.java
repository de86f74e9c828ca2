/*
 * Backs a drop-down with enum values. Each MediaType, ViewType or SortType row reports its ordinal
 * as its item id, so listeners get the enum index instead of the row position. The constructor
 * sets the drop-down layout and adds the given objects to the adapter's own list.
 */
package com.lorvoro.lib.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorvoro.lib.library.LibraryConstants;

import java.util.List;

public class EnumTypeAdapter extends ArrayAdapter {

    public EnumTypeAdapter(Context context, int resource, int dropDownViewResource, List objects) {
        super(context, resource);
        setDropDownViewResource(dropDownViewResource);
        addAll(objects);
    }

    @Override
    public long getItemId(int index) {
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
            // An index out of range, or any other failure, falls back to ArrayAdapter's default
            // id, which is the position; so does any item of another type.
            return super.getItemId(index);
        }
        return super.getItemId(index);
    }
}
