/*
 * Highlight selection handle that inflates its layout and shows the same pin image for both START
 * and END types. Its layout height is taken from mHeight. The height-taking constructor sets it,
 * the others leave it at 0, and setHandleHeight changes it later by reapplying the same layout
 * params object.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class HighlightHandleView extends RelativeLayout
{
	private final static String TAG = HighlightHandleView.class.getSimpleName();

	private ImageView mHighlightHandle;
	private RelativeLayout.LayoutParams mLp;	
    // The caller should set this view action context. 
    private HighlightHandleActionInterface mActionContext;
	private Context mContext;
	private HandleType mType;
	private int mDiff;
	private int mHeight;

	public HighlightHandleView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		init();
	}


	public HighlightHandleView(Context context) 
	{
		super(context);
		mContext = context;
		init();
	}

	public HighlightHandleView(Context context, int height, HandleType type) 
	{
		super(context);
		mContext = context;
		mType = type;
		mHeight = height;
		init();
	}


	public HighlightHandleView(Context context, HandleType type) 
	{
		super(context);
		mContext = context;
		mType = type;
		init();
	}

	private void init()
	{
		View.inflate(getContext(), R.layout.text_highlight_handle_view, this);
		mHighlightHandle = (ImageView)findViewById(R.id.highlight_handle);
		// Both handle types use the end pin image
		mHighlightHandle.setImageResource(R.drawable.end_pin);

		mLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The MATCH_PARENT height is overridden at once by mHeight, which stays 0 until
		// setHandleHeight is called if no height was given.
		mLp.height = mHeight;
		setLayoutParams(mLp);
    }



    public int getHandleHeight() {
		return mHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setHandleHeight(int height) {
		mHeight = height;
		mLp.height = mHeight;
		setLayoutParams(mLp);
	}

	public enum HandleType {
		START,
		END;
	}

}
