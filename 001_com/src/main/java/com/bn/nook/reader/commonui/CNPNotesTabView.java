/*
 * Wraps the notes ListView from the cnp_notes_tab layout in a FrameLayout. populateNotesList
 * builds a new CNPNotesListAdapter over the given list each time it is called, while a null list
 * leaves the current adapter unchanged.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class CNPNotesTabView extends FrameLayout 
{
	private ListView mListView;
	
	public CNPNotesTabView(Context context) 
	{
		super(context);
		InflateView( );
	}

	public CNPNotesTabView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		InflateView( );
	}
	
	private void InflateView( )
	{
		LayoutInflater inflater = (LayoutInflater) getContext( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.cnp_notes_tab, this, true );
		
		mListView = (ListView)findViewById( R.id.notes_list );
	}
	
	public ListView getNotesListView( )
	{
		return mListView;
	}
	
	public void populateNotesList( ArrayList elements )
	{
		if ( elements != null )
		{
			CNPNotesListAdapter adapter =  new CNPNotesListAdapter( getContext( ), elements );
			mListView.setAdapter( adapter );
		}
	}
	
}
