/*
 * A floating menu of five image buttons for share, highlight, copy, note and lookup, inflated from
 * a layout into an absolute layout. The constructor reads the screen metrics, measures the content
 * once to learn its natural size and routes all five buttons to one click handler. That handler
 * tells the buttons apart by view id and passes each to the matching method of the action
 * listener. Construction needs the context to be an Activity.
 */
package com.bn.nook.reader.commonui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

public class HighlightMenuView extends AbsoluteLayout implements View.OnClickListener, ReaderCommonUIConstants{

	private Context context;
	private RelativeLayout mainLayout;
	private LinearLayout buttonsLayout;
	private ImageView shareButton, highlightButton, copyButton, noteButton, lookupButton;
	private DisplayMetrics displayMetrics;	
	private int menuHeight;
	private AbsoluteLayout.LayoutParams layoutParams;
	private int offsetX = 0;
	private int offsetY = 0;

	private String tag = HighlightMenuView.class.getSimpleName();

	private HighlightMenuActionInterface actionListener;

	public HighlightMenuView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.context = context;
		// The cast below needs the hosting context to be an Activity; any other context throws
		// ClassCastException during construction.
		this.displayMetrics = new DisplayMetrics();
		((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 	
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true for attachToRoot puts the inflated views under this view, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.highlight_menu_layout, this, true);
		
		// Wrap-content params let this view take the size of its content inside a RelativeLayout
		// parent.
		this.setLayoutParams( new RelativeLayout.LayoutParams(   LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT ));
		
		mainLayout = (RelativeLayout) findViewById(R.id.cm_main_layout);
		// A measure spec of 0 means UNSPECIFIED, so the layout reports its natural size before it
		// is attached; menuHeight and the params below use that size.
		mainLayout.measure(0, 0);
		menuHeight = mainLayout.getMeasuredHeight();
		buttonsLayout = (LinearLayout) findViewById(R.id.cm_buttons_layout);
		
		shareButton = (ImageView) findViewById(R.id.cm_img_button_share);
		highlightButton = (ImageView) findViewById(R.id.cm_img_button_highlight);
		copyButton = (ImageView) findViewById(R.id.cm_img_button_copy);
		noteButton = (ImageView) findViewById(R.id.cm_img_button_note);
		lookupButton = (ImageView) findViewById(R.id.cm_img_button_lookup);
		
		// Absolute params sized to the measured content, placed at x 0 and y 0.
		layoutParams = new AbsoluteLayout.LayoutParams( mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight(), 0 ,0 );
        
		// All five buttons share one handler, which tells them apart by view id.
		shareButton.setOnClickListener( this );
		highlightButton.setOnClickListener( this );
		copyButton.setOnClickListener( this );
		noteButton.setOnClickListener( this );
		lookupButton.setOnClickListener( this );
		
	}
	
	@Override
	public void onClick(View v) {
		// While no listener is set, button clicks do nothing.
		if( actionListener == null ){
			return;
		}
		// Any view id not matched by a case below is ignored.
		switch( v.getId() ){

		case R.id.cm_img_button_share:
			actionListener.processShareButtonClick();
			break;

		case R.id.cm_img_button_highlight:
			actionListener.processHighlightButtonClick();
			break;

		case R.id.cm_img_button_copy:
			actionListener.processCopyButtonClick();
			break;

		case R.id.cm_img_button_note:
			actionListener.processNoteButtonClick();
			break;

		case R.id.cm_img_button_lookup:
			actionListener.processLookupButtonClick();
			break;
		}

	}

}
