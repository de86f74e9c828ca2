/*
 * Popup that offers view, edit and remove actions for one note, which the caller identifies by an
 * int id it sets. The popup listens to touches on itself and keeps the last touch point, which
 * callers read through the position getters. Clicks on the three actions go to a single listener
 * supplied by the caller.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NotesPopupView  extends FrameLayout implements View.OnTouchListener{
	
    private static final String TAG = NotesPopupView.class.getSimpleName();
    private Context mContext;
    private int        mXTouchPos;
    private int        mYTouchPos;
      
    private int mNoteId;
    private TextView mViewNote;
    private TextView mEditNote;
    private TextView mRemoveNote;
    
	public NotesPopupView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public NotesPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
		
	private void init() {
		inflate(getContext(), R.layout.notes_popup, this);
	    mViewNote = (TextView)findViewById(R.id.notes_popup_view_note);
	    mEditNote= (TextView)findViewById(R.id.notes_popup_edit_note);
	    mRemoveNote= (TextView)findViewById(R.id.notes_popup_remove_note);
	    setOnTouchListener(this);
	}
	
    public int getNoteId() {
        return mNoteId;
    }
    
    public int getXTouchPos() {
        return mXTouchPos;
    }

    public int getYTouchPos() {
        return mYTouchPos;
    }
	
	/**
	 * The id is 0 until set. The popup only stores it, for the click handler to read.
	 */
	public void setNoteId(int noteId) {
		mNoteId = noteId;
	}
	
	public void setHighlightOnclickListener(View.OnClickListener onclickListener) {
		mViewNote.setOnClickListener(onclickListener);
		mEditNote.setOnClickListener(onclickListener);
		mRemoveNote.setOnClickListener(onclickListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Fires only for touches that no clickable child consumes. The coordinates are relative to
	 * this view. Returning true consumes the stream, so views behind the popup never receive it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mXTouchPos = (int)event.getX();
		mYTouchPos = (int)event.getY();
		return true;
	}
}
