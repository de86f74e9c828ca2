/*
 * Frame layout that, after each layout pass in which its bounds changed, passes the new left, top,
 * right and bottom in parent coordinates to a single optional listener. Setting a new listener
 * replaces the old one, and null turns reporting off.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutV2 extends FrameLayout 
{
    OnBoundsChangedListener onBoundsChangedListener;
    
	public FrameLayoutV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameLayoutV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutV2(Context context) {
		super(context);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed && onBoundsChangedListener != null)
        {
			onBoundsChangedListener.onBoundsChanged(new Rect(left, top, right, bottom));
        }
	}
	
	public void setOnBoundsChangedListener(OnBoundsChangedListener listener)
	{
	    onBoundsChangedListener = listener;
	}

	public interface OnBoundsChangedListener 
	{
		public void onBoundsChanged(Rect rect);
	}
}
