/*
 * Feeds a list view with bookmark rows, each with a page number, bookmark text and, for items that
 * have one, a thumbnail. The adapter keeps the list it is given rather than a copy, and expects
 * every element to be a CNPBookmarksItemData. loadElements swaps that list and clearElements
 * empties the one held. Rows are recycled through a ViewHolder stored in each row's tag.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPBookmarksItemData;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CNPBookmarksListAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    private ArrayList mElements;
    private String pageNoLbl;
    private Context mContext;
    
    public CNPBookmarksListAdapter( Context context, ArrayList elems )
    {   
        mContext = context;
        mElements = elems;
        mInflater = LayoutInflater.from(mContext);
        pageNoLbl = mContext.getResources().getString(R.string.cnp_page_no_lable);
    }
    
    /**
     * Empties the held list itself, which is the same list object the caller passed in.
     */
    public void clearElements()
    {
        mElements.clear();
        this.notifyDataSetChanged();
    }
    
    public int getCount() {
        return mElements.size();
    }

    public Object getItem(int position) {
        return mElements.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {   
        CNPBookmarksItemData cnpi = (CNPBookmarksItemData) mElements.get(position);
        View item;
        ViewHolder holder;
        // The layout depends on the item that first creates the row. A recycled plain row is
        // inflated again when the item has a thumbnail.
        if(convertView == null || (cnpi.getThumbnail() != null && ((ViewHolder) convertView.getTag()).thumbnail == null)){
           holder = new ViewHolder();
           if(cnpi.getThumbnail() != null) {
               item = mInflater.inflate(R.layout.cnp_bookmarks_listitem_with_thumbnail, null);
               holder.thumbnail = (ImageView) item.findViewById(R.id.cnp_item_thumbnail);
            } else {
               item = mInflater.inflate(R.layout.cnp_bookmarks_listitem, null);
            }
            holder.pageNo = (TextView) item.findViewById(R.id.cnp_bookmark_item_pageno);
            holder.content = (TextView) item.findViewById(R.id.cnp_bookmark_item_content); 
            item.setTag(holder);
        }else{
            // A recycled row with a thumbnail view can serve an item without one; the thumbnail is
            // then hidden below.
            holder = (ViewHolder) convertView.getTag();
            item = convertView;
        }
        holder.pageNo.setText(cnpi.getPageNo());
        holder.content.setText(cnpi.getBookmarkContent());  
        //Load the thumb nail image
        if(holder.thumbnail != null){
            // Plain rows have no thumbnail view and skip this block.
            if(cnpi.getThumbnail() != null){
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Any exception or OutOfMemoryError while loading hides the thumbnail rather than
                // failing the row.
                try{
                    holder.thumbnail.setImageBitmap(loadImage(cnpi.getThumbnail()));
                } catch(Exception OutOfMemoryError){
                    holder.thumbnail.setVisibility(View.GONE);
                } catch(OutOfMemoryError e){
                    holder.thumbnail.setVisibility(View.GONE);
                }
            }else{
                holder.thumbnail.setVisibility(View.GONE);
            }
        }
        
        return item;
    }
    
    /**
     * Returns no bitmap in this class; a subclass can override it to supply the image for a
     * thumbnail string.
     */
    protected Bitmap loadImage(String path)    {
        return null;       
    }
    
    /**
     * Keeps the new list by reference and redraws the rows.
     */
    public void loadElements(ArrayList inputList){
    	this.mElements = inputList;
    	this.notifyDataSetChanged();
    }


    private static class ViewHolder {
        ImageView thumbnail;
        TextView pageNo;
        TextView content;
    }
}
