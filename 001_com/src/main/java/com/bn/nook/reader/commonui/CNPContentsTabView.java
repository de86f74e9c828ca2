/*
 * Wraps the table-of-contents ListView from the cnp_contents_tab layout in a FrameLayout. Each
 * constructor inflates the layout first, so mListView is set before any populate call. A caller
 * can install its own CNPContentsListAdapter, or pass a raw list and get a new adapter built over
 * it; a null argument leaves the current adapter in place.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class CNPContentsTabView extends FrameLayout 
{

	private ListView mListView;
	
	public CNPContentsTabView(Context context, ArrayList elements) 
	{
		super(context);
		InflateView( );
		populateChapterList( elements );
	}

	public CNPContentsTabView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		InflateView( );
	}
	
	public CNPContentsTabView(Context context) 
	{
		super(context);
		InflateView( );
	}	
	
	private void InflateView( )
	{
		LayoutInflater inflater = (LayoutInflater) getContext( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Attaching to this view makes the inflated views its children, which the findViewById on
		// the next line needs.
		inflater.inflate( R.layout.cnp_contents_tab, this, true );
		
		mListView = (ListView)findViewById( R.id.table_of_contents_list );
		
	}
	
	public ListView getContentsListView( )
	{
		return mListView;
	}
	
	public void populateChapterList( CNPContentsListAdapter listAdapter )
	{
		if ( listAdapter != null )
			mListView.setAdapter( listAdapter );
	}
	
	public void populateChapterList( ArrayList elements )
	{
		if ( elements != null )
		{
			CNPContentsListAdapter adapter =  new CNPContentsListAdapter( getContext( ), elements );
			mListView.setAdapter( adapter );
		}
	}
	
}
