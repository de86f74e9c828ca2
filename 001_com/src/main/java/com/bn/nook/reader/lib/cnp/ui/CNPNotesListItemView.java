/*
 * A list row for one note or highlight that inflates its layout into itself and forwards presses
 * to a CNPNotesActionInterface listener along with the row's item id. Both constructors run the
 * same inflation, which looks up the page, time, highlight and note text views and registers the
 * row as the click and long-click listener. A tap on the item layout becomes a note-item click, a
 * long press on that layout a highlight long click, and a long press on the note text a note long
 * click.
 */
package com.bn.nook.reader.lib.cnp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.CNPNotesActionInterface;

public class CNPNotesListItemView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    private int mItemId;

    private TextView mTextPageNo;
    private TextView mTextTimeStamp;
    private TextView mTextHighlightContent;
    private TextView mTextNoteContent;
    private LinearLayout mHighlightLayout;

    private CNPNotesActionInterface mNoteInterfaceCtx;

    private static String TAG = CNPNotesListItemView.class.getSimpleName();

    public CNPNotesListItemView(Context context) {
        super(context);
        InflateView();
    }

    public CNPNotesListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InflateView();
    }

    @Override
    public void onClick(View v) {
        int view = v.getId();
        // Taps are forwarded only for the item layout and only once a listener is set; otherwise
        // they are dropped.
        if (view == R.id.cnp_note_item && mNoteInterfaceCtx != null) {
            mNoteInterfaceCtx.processOnNoteItemClick(mItemId);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int view = v.getId();
        if (view == R.id.cnp_note_item && mNoteInterfaceCtx != null) {
            mNoteInterfaceCtx.processOnHighlightLongClick(mItemId);
        } else if (view == R.id.cnp_note_item_note_content && mNoteInterfaceCtx != null) {
            mNoteInterfaceCtx.processOnNoteLongClick(mItemId);
        }
        // Returning true consumes the long press, so no tap is also reported for it, even when no
        // listener is set.
        return true;
    }

    private void InflateView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this frame (the true argument) lets the findViewById calls below
        // search the inflated children.
        inflater.inflate(R.layout.cnp_notes_listitem, this, true);

        mTextPageNo = (TextView)findViewById(R.id.cnp_note_item_pageno);
        mTextTimeStamp  = (TextView)findViewById(R.id.cnp_note_item_time);
        mTextHighlightContent =(TextView)findViewById(R.id.cnp_note_item_highlight_content);
        mTextNoteContent =(TextView)findViewById(R.id.cnp_note_item_note_content);
        mHighlightLayout = (LinearLayout)findViewById(R.id.cnp_note_item);

        mHighlightLayout.setOnClickListener(this);
        mHighlightLayout.setOnLongClickListener(this);
        mTextNoteContent.setOnLongClickListener(this);

        setBackgroundResource(R.drawable.cnp_nav_listitem_bkg);
    }
}
