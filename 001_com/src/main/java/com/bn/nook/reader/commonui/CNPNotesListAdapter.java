/*
 * Supplies a ListView with note rows, reading each element as a CNPNotesItemData. getView inflates
 * cnp_notes_listitem for a new row, caches its four text views in a NotesItemHolder kept in the
 * row's tag, then sets page number, timestamp, highlighted text and note text. loadElements
 * replaces the list and clearElements empties the one the caller passed in; both notify the list
 * to redraw.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CNPNotesListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList mElements;
	
	public CNPNotesListAdapter(Context ctx, ArrayList elements) 
	{
        mContext = ctx;
        mElements = elements;
        // One inflater is made here and reused for every new row in getView.
        mInflater = LayoutInflater.from(mContext);
    }
	
	public void clearElements( )
	{
		mElements.clear( );
		notifyDataSetChanged( );
	}
	
	@Override
	public int getCount() 
	{
		return mElements.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		CNPNotesItemData data = (CNPNotesItemData) mElements.get(position);

		NotesItemHolder holder;
		if (convertView == null)
		{
			holder = new NotesItemHolder( );
			
			// A null root means the row is inflated unattached; the ListView attaches it when
			// getView returns it.
			convertView = mInflater.inflate( R.layout.cnp_notes_listitem, null );
			holder.pageNoView = (TextView)convertView.findViewById( R.id.cnp_note_item_pageno );
			holder.timeView = (TextView)convertView.findViewById( R.id.cnp_note_item_time );
			holder.highlightContentView = (TextView)convertView.findViewById( R.id.cnp_note_item_highlight_content );
			holder.noteContentView = (TextView)convertView.findViewById( R.id.cnp_note_item_note_content );

			convertView.setTag(holder);
		}
		else
		{
			holder = (NotesItemHolder) convertView.getTag();
		}
		
		// All four text views are set on every bind, so a recycled row shows no text left over
		// from its previous item.
		holder.pageNoView.setText( data.getPageNo( ) );
		holder.timeView.setText( data.getTimestampString( ) );
		holder.highlightContentView.setText( data.getHighlightContent( ) );
		holder.noteContentView.setText( data.getNoteContent( ) );

		return convertView;
	}
	
	public void loadElements( ArrayList elements )
	{
		mElements = elements;
		notifyDataSetChanged( );		
	}


	private static class NotesItemHolder {
		TextView pageNoView;
		TextView timeView;
		TextView highlightContentView;
		TextView noteContentView;
	}
}
