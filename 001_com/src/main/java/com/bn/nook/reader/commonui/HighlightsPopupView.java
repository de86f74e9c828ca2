/*
 * Builds a highlight popup from a layout: a note action row that switches between an add-only set
 * and a view/edit/remove set, a remove-highlight action, and three color swatches. One click
 * listener supplied by the caller serves every action and tells them apart by view id. The caller
 * can attach any note object to the popup and read it back when an action fires. After inflation
 * the popup starts in add-note mode.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HighlightsPopupView  extends FrameLayout {
	
    private static final String TAG = HighlightsPopupView.class.getSimpleName();
    private Context mContext;
    private int        mXTouchPos;
    private int        mYTouchPos;
    private Object     mNoteObj;
    
    private TextView mAddNote;
    private TextView mViewNote;
    private TextView mEditNote;
    private TextView mRemoveNote;
    private TextView mRemoveHighlight;
    
    private ImageView mColorPink;
    private ImageView mColorTeal;
    private ImageView mColorYellow;
    
	public HighlightsPopupView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public HighlightsPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
		
	/**
	 * Inflation comes first because every findViewById below searches the inflated children. The
	 * RelativeLayout params size the popup to its content when it is added to a parent without
	 * explicit params.
	 */
	private void init() {
		inflate(getContext(), R.layout.highlights_popup, this);
	    mAddNote = (TextView)findViewById(R.id.hl_popup_add_note);
	    mViewNote = (TextView)findViewById(R.id.hl_popup_view_note);
	    mEditNote= (TextView)findViewById(R.id.hl_popup_edit_note);
	    mRemoveNote= (TextView)findViewById(R.id.hl_popup_remove_note);
	    mRemoveHighlight= (TextView)findViewById(R.id.hl_popup_remove_hl);
	    
	    mColorPink = (ImageView)findViewById(R.id.hl_popup_color_blue);
	    mColorTeal = (ImageView)findViewById(R.id.hl_popup_color_green);
	    mColorYellow = (ImageView)findViewById(R.id.hl_popup_color_yellow);
	    
	    setLayoutParams(new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    showAddNoteOptions();
	}
	
	public void showAddNote() {
		
	}
	public void hideAddNote() {
		
	}
	/**
	 * In add-note mode only the add action shows. GONE, not INVISIBLE, is used so hidden rows take
	 * no space. The remove-highlight action and the swatches keep their state in both modes.
	 */
	public void showAddNoteOptions() {
		mAddNote.setVisibility(View.VISIBLE);
	    mViewNote.setVisibility(View.GONE);
	    mEditNote.setVisibility(View.GONE);
	    mRemoveNote.setVisibility(View.GONE);
	}
	public void showEditNoteOptions() {
		mAddNote.setVisibility(View.GONE);
	    mViewNote.setVisibility(View.VISIBLE);
	    mEditNote.setVisibility(View.VISIBLE);
	    mRemoveNote.setVisibility(View.VISIBLE);
	}

	/**
	 * Registers one listener on all eight actions, so it must switch on v.getId() to know which
	 * one was pressed.
	 */
	public void setHighlightOnclickListener(View.OnClickListener onclickListener) {
		mAddNote.setOnClickListener(onclickListener);
		mViewNote.setOnClickListener(onclickListener);
		mEditNote.setOnClickListener(onclickListener);
		mRemoveNote.setOnClickListener(onclickListener);
		mRemoveHighlight.setOnClickListener(onclickListener);
		mColorPink.setOnClickListener(onclickListener);
		mColorTeal.setOnClickListener(onclickListener);
		mColorYellow.setOnClickListener(onclickListener);
	}
	
	public Object getNoteObject() {
		return mNoteObj;
	}
	
	/**
	 * Holds any object for the caller with no type check, and stays null until set.
	 */
	public void setNoteObject(Object noteObj) {
		mNoteObj = noteObj;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
