/*
 * Supplies a ListView with table-of-contents rows, reading each element of the raw list as a
 * CNPContentsItemData. getView builds or reuses a row, keeps its child views in a
 * ContentsItemHolder stored as the row's tag, and fills chapter number, name, summary, thumbnail
 * and the current-chapter highlight. setCurrentChpaterIndex first clears the current flag on every
 * element, then sets it on one and asks the list to redraw. loadElements swaps in a new list,
 * while clearElements empties the list the adapter holds, which is the same object the caller
 * passed in.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ListIterator;

public class CNPContentsListAdapter extends BaseAdapter 
{
	private static final String TAG = CNPContentsListAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList mElements;
	
	public CNPContentsListAdapter(Context ctx, ArrayList elements) 
	{
        mContext = ctx;
        mElements = elements;
    }
	
	private void resetCurrentChapterIndex( )
	{
		// The raw list is read through a typed iterator, so any element that is not a
		// CNPContentsItemData throws ClassCastException here.
		ListIterator<CNPContentsItemData> elementIter = mElements.listIterator();
		while ( elementIter.hasNext( ) )
		{
			CNPContentsItemData itemData = elementIter.next( );
			itemData.setCurrentChapter( false );
		}
		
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
		// The row id is just the position, so ids change whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CNPContentsItemData data = (CNPContentsItemData) mElements.get(position);

		ContentsItemHolder holder;
		if (convertView == null)
		{
			holder = new ContentsItemHolder( );
			
			// The layout is picked only when a new row is built; a recycled row keeps whichever
			// layout it was first given, and the null checks below cope with either.
			if ( data.getThumbnail( ) != null )
			{
				convertView = LayoutInflater.from( mContext ).inflate( R.layout.cnp_contents_listitem_extended, null );
				convertView.setBackgroundResource( R.drawable.cnp_nav_listitem_bkg );
				holder.summaryView = (TextView)convertView.findViewById( R.id.cnp_item_chapter_summary );
				holder.thumbnailView = (ImageView)convertView.findViewById( R.id.cnp_item_chapter_thumbnail );
			}
			else
			{
				convertView = LayoutInflater.from( mContext ).inflate( R.layout.cnp_contents_listitem, null );
				convertView.setBackgroundResource( R.drawable.cnp_nav_listitem_bkg );
			}
			
			holder.chapterNoView = (TextView)convertView.findViewById( R.id.cnp_item_chapter_no );
			holder.chapterNameView = (TextView)convertView.findViewById( R.id.cnp_item_chapter_name );

			convertView.setTag(holder);
		}
		else
		{
			holder = (ContentsItemHolder) convertView.getTag();
		}
		
		if ( data != null )
		{
			if ( holder.chapterNoView != null )
			{
				holder.chapterNoView.setText( data.getChapterNo( ) );
			}
			
			holder.chapterNameView.setText( data.getChapterName( ) );
			
			// Only rows without a thumbnail view show the current-chapter highlight; 0x88999999 is
			// ARGB with alpha 0x88, a half-transparent grey.
			if ( holder.thumbnailView == null )
			{
				if ( data.isCurrentChapter( ) )
					convertView.setBackgroundColor( 0x88999999 );
				else
					convertView.setBackgroundColor( Color.TRANSPARENT );
			}
			
			if ( holder.thumbnailView != null )
			{
				if ( data.getThumbnail( ) != null )
				{
					// If loading the image throws, the thumbnail is hidden rather than letting the
					// exception leave getView.
					try
					{
						holder.thumbnailView.setImageBitmap( loadImage( data.getThumbnail( ) ) );
						holder.thumbnailView.setVisibility( View.VISIBLE );
						holder.thumbnailView.invalidate( );
					}
					catch (Exception e)
					{
						holder.thumbnailView.setVisibility( View.GONE );
					}
				}
				else
					holder.thumbnailView.setVisibility( View.GONE );
			}

			if ( holder.summaryView != null )
			{
				if ( data.getSummary( ) != null )
				{
					holder.summaryView.setText( data.getSummary( ) );
					holder.summaryView.setVisibility( View.VISIBLE );
				}
				else
					holder.summaryView.setVisibility( View.GONE );
			}

		}
		
		return convertView;
	}
	
	public void loadElements( ArrayList elements )
	{
		mElements = elements;
		notifyDataSetChanged( );		
	}

	// This is just dummy, can be used to load images from file
	protected Bitmap loadImage( String imgUrl )
	{
		return null;
	}
	
	public void setCurrentChpaterIndex( int idx )
	{
		resetCurrentChapterIndex( );
		// idx must be a valid position, or get throws IndexOutOfBoundsException after every flag
		// has already been cleared.
		CNPContentsItemData returnData = (CNPContentsItemData)mElements.get( idx );
		returnData.setCurrentChapter( true );
		notifyDataSetChanged( );
	}


	/**
	 * Caches the row's child views so findViewById runs once per row rather than on every bind;
	 * fields stay null when the row's layout lacks that view.
	 */
	private static class ContentsItemHolder {
		TextView chapterNameView;
		TextView chapterNoView;
		TextView summaryView;
		ImageView thumbnailView;
	}
}
