/*
 * A note viewer inflated from a layout into a frame layout, which looks up a root layout, note and
 * info text views, and cancel and edit buttons. Its match-parent params make it fill a
 * RelativeLayout parent. Measurement is left to FrameLayout, and its click handler does nothing.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class ViewNoteView extends FrameLayout implements View.OnClickListener {
	
	private static final String TAG = ViewNoteView.class.getSimpleName();
	
	private Context context;
	
	private LinearLayout rootLayout;
	
	private Button cancelButton;
	private Button editButton;
	
	private TextView noteText;
	private TextView infoText;

	public ViewNoteView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;		
        // The layout is inflated under this frame, so the lookups below search its children.
        View.inflate( getContext(), R.layout.view_note_layout, this );
		
        rootLayout = (LinearLayout)findViewById(R.id.view_note_root);
		noteText = (TextView)findViewById(R.id.view_note_text);
		infoText = (TextView)findViewById(R.id.view_note_info);
		cancelButton = (Button)findViewById(R.id.view_note_button_cancel);
		editButton = (Button)findViewById(R.id.view_note_button_edit);
		
		// Match-parent RelativeLayout params make the view cover the whole parent.
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void onClick(View view) {
	}
}
