/*
 * Shows a single-choice list in which each row is a non-clickable check box and a label, with the
 * selected item in bold. The selection is held in mSelect and matched by identity or equals, so
 * every row equal to it is checked. A row tap first reports the choice through an AdapterView
 * item-selected listener, then moves mSelect and redraws only the old and new rows.
 */
package com.lorvoro.lib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

import java.util.ArrayList;

/**
 * Adapter that shows a list of items with a check box
 * indicating whether each item is selected or not.
 */
public class FilterCheckBoxItemRecyclerAdapter extends RecyclerView.Adapter<FilterCheckBoxItemRecyclerAdapter.ViewHolder> {
    class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView textView;

        public ViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // The box only mirrors the selection; taps go to the row's click listener set in
            // onBindViewHolder.
            checkBox.setClickable(false);
            textView = (TextView) view.findViewById(R.id.text_view);
        }
    }

    private Context mContext;
    private ArrayList mDataList;
    private Object mSelect;
    private AdapterView.OnItemSelectedListener mItemSelectedListener;

    public FilterCheckBoxItemRecyclerAdapter(Context context, ArrayList dataList, Object selectedItem, AdapterView.OnItemSelectedListener itemSelectedListener) {
        mContext = context;
        mDataList = dataList;
        mSelect = selectedItem;
        mItemSelectedListener = itemSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.filter_checkbox_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Object item = mDataList.get(position);

        boolean checked = (item == mSelect) || (item.equals(mSelect));
        viewHolder.textView.setText(item.toString());
        viewHolder.textView.setTypeface(checked ? NookStyle.createTypeface("lato", Typeface.BOLD) : NookStyle.createTypeface("lato_medium", Typeface.NORMAL));
        viewHolder.checkBox.setChecked(checked);

        viewHolder.itemView.setOnClickListener(v -> {
            if (mItemSelectedListener != null) {
                // Enum items report their ordinal as the id and other items their position. The
                // parent argument is always null, so listeners cannot rely on it.
                long id = item instanceof Enum ? ((Enum) item).ordinal() : position;
                mItemSelectedListener.onItemSelected(null, viewHolder.itemView, position, id);
            }
            // Looked up before mSelect changes, so the previously checked row is redrawn
            // unchecked. With duplicates, indexOf finds only the first match; a selection not in
            // the list gives -1 and is skipped.
            int oldSelectedIndex = mDataList.indexOf(mSelect);
            if (oldSelectedIndex >= 0) {
                notifyItemChanged(oldSelectedIndex);
            }
            mSelect = item;
            notifyItemChanged(position);
        });
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }
}
