/*
 * Small picker with two image options, single and double, inflated from a layout and sized to its
 * content. It keeps no selection state, and a single listener supplied by the caller receives
 * clicks on both options.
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

public class ReaderLandscapeStyleView  extends FrameLayout {
	
    private static final String TAG = ReaderLandscapeStyleView.class.getSimpleName();
    private Context mContext;
     
    private ImageView mLayoutSingle;
    private ImageView mLayoutDouble;
    
	public ReaderLandscapeStyleView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReaderLandscapeStyleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
		
	/**
	 * Inflation comes first because the lookups search the inflated children.
	 */
	private void init() {
		inflate(getContext(), R.layout.reader_layout_style_view, this);
	    mLayoutSingle = (ImageView)findViewById(R.id.reader_layout_style_single);
	    mLayoutDouble = (ImageView)findViewById(R.id.reader_layout_style_double);
	    setLayoutParams(new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Both options share the listener, which tells them apart by comparing v.getId() with the two
	 * layout ids.
	 */
	public void setLayoutStyleOnclickListener(View.OnClickListener onclickListener) {
		mLayoutSingle.setOnClickListener(onclickListener);
		mLayoutDouble.setOnClickListener(onclickListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
