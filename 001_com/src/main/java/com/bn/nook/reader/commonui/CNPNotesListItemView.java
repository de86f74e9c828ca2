/*
 * A single note row, built from cnp_notes_listitem, that forwards taps to a
 * CNPNotesActionInterface. Every constructor inflates the layout and wires listeners; those given
 * a CNPNotesItemData then copy its texts and item id. Only the constructors taking the interface
 * store it and use its context; without it, taps and long presses still register but call nothing.
 * A tap on the highlight block, a long press on it, and a long press on the note text each call a
 * different interface method with the stored item id.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;
import com.bn.nook.reader.lib.interfaces.CNPNotesActionInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CNPNotesListItemView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener
{
	private static String TAG = CNPNotesListItemView.class.getSimpleName( );

	private TextView mTextPageNo;
	private TextView mTextTimeStamp;
	private TextView mTextHighlightContent;
	private TextView mTextNoteContent;
	private LinearLayout mHighlightLayout;
	private int mItemId;
	private CNPNotesActionInterface mNoteInterfaceCtx;

	public CNPNotesListItemView(Context context, CNPNotesItemData data) {
		super(context);
		InflateView( );
		initData( data );
	}

	public CNPNotesListItemView(CNPNotesActionInterface noteInterfaceCtx, CNPNotesItemData data) {
		// The context comes from the interface object, so noteInterfaceCtx must not be null here.
		super( noteInterfaceCtx.getContext() );
		mNoteInterfaceCtx = noteInterfaceCtx;
		InflateView( );
		initData( data );
	}

	public CNPNotesListItemView(Context context) {
		super(context);
		InflateView( );
	}
	
	public CNPNotesListItemView( CNPNotesActionInterface noteInterfaceCtx ) {
		super( noteInterfaceCtx.getContext() );
		mNoteInterfaceCtx = noteInterfaceCtx;
		InflateView( );
	}
	
	public CNPNotesListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InflateView( );
	}

	private void InflateView( )
	{
		LayoutInflater inflater = (LayoutInflater) getContext( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.cnp_notes_listitem, this, true );

		mTextPageNo = (TextView)findViewById( R.id.cnp_note_item_pageno );
		mTextTimeStamp = (TextView)findViewById( R.id.cnp_note_item_time );
		mTextHighlightContent = (TextView)findViewById( R.id.cnp_note_item_highlight_content );
		mTextNoteContent = (TextView)findViewById( R.id.cnp_note_item_note_content );

		//Set the highlightLinearLayout
		mHighlightLayout = (LinearLayout)findViewById( R.id.cnp_note_item );
		// The highlight block gets both tap and long-press handling, while the note text gets only
		// long press.
		mHighlightLayout.setOnClickListener(this);
		mHighlightLayout.setOnLongClickListener(this);
		mTextNoteContent.setOnLongClickListener(this);
		
		this.setBackgroundResource( R.drawable.cnp_nav_listitem_bkg );

	}

	/**
	 * Needs InflateView to have run first, since it writes into the text views that InflateView
	 * looks up.
	 */
	private void initData( CNPNotesItemData data )
	{
		mTextPageNo.setText( data.getPageNo( ) );
		mTextTimeStamp.setText( data.getTimestampString( ) );
		mTextHighlightContent.setText( data.getHighlightContent( ) );
		mTextNoteContent.setText( data.getNoteContent( ) );
		// The item id is kept so the click handlers can tell the interface which note was acted
		// on.
		mItemId = data.getItemId( );
	}

	public void onClick(View v) {
		
		int id = v.getId();
		
		if ( id == R.id.cnp_note_item && mNoteInterfaceCtx != null )
		{
			mNoteInterfaceCtx.processOnNoteItemClick( mItemId );
		}
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		
		int id = v.getId();
		
		if ( id == R.id.cnp_note_item && mNoteInterfaceCtx != null )
		{
			mNoteInterfaceCtx.processOnHighlightLongClick( mItemId );
		}
		else if ( id == R.id.cnp_note_item_note_content && mNoteInterfaceCtx != null )
		{
			mNoteInterfaceCtx.processOnNoteLongClick( mItemId );
		}
		
		// Returning true marks every long press as handled, so no tap is delivered when the finger
		// lifts.
		return true;
	}

}
