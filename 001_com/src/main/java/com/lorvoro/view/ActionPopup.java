package com.lorvoro.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bn.nook.widget.MenuPopupWindow;

/**
 * A list that drops down below its anchor with one row marked as the current choice; a tap on a
 * row goes to the listener and closes the list.
 */
public class ActionPopup extends MenuPopupWindow {
    private AdapterView.OnItemClickListener listener;

    public ActionPopup(Context context, View anchor) {
        super(context, Style.MAIN_V5);
        setAnchor(anchor, false);
        setListMode(true);
    }

    /** The rows, and the position of the current one (-1 for none). */
    public void setAdapter(ListAdapter adapter, int selected) {
        ListView list = createListView((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(parent, view, position, id);
            }
            dismiss();
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        if (selected >= 0) {
            list.setItemChecked(selected, true);
        }
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
