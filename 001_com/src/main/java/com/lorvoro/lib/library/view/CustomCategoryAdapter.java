/*
 * Spinner adapter that draws each category label from a list of strings, and in the open dropdown
 * also shows an icon taken from a second list with the same positions. getView fills the closed
 * spinner with text only. getDropDownView fills each dropdown row with the same text plus an
 * optional right-hand drawable.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

import java.util.List;

public class CustomCategoryAdapter extends ArrayAdapter {

    /**
     * Labels and image resource ids are read at the same position, so the image list must be at
     * least as long as the label list, or the dropdown lookup fails.
     */
    private List<String> mSpinnerList;
    private List<Integer> mImageList;
    private Context mContext;

    // Initialize spinner elements
    public CustomCategoryAdapter(Context context, int textViewResourceId, List<String> objects, List<Integer> imagsLists) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mSpinnerList = objects;
        mImageList = imagsLists;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Views are inflated only when there is none to reuse; a recycled view just gets its
            // text replaced.
            convertView = inflater.inflate(R.layout.library_category_spinnner_layout, null);
        }
        //the spinner is currently closed
        TextView textView = (TextView) convertView.findViewById(R.id.text1);
        textView.setText(mSpinnerList.get(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.llibrary_category_spinner_dropdown_layout, null);
        }
        //the spinner currently opened
        TextView textView = (TextView) convertView.findViewById(R.id.text1);
        textView.setText(mSpinnerList.get(position));
        // A null entry means the row has no icon.
        Integer imageId = mImageList.get(position);
        if(imageId != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0 , 0, imageId , 0);
        } else {
            // Clearing is needed because a recycled row may still hold the icon of an earlier
            // position.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return convertView;
    }


}
