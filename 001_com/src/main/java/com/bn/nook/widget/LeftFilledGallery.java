/*
 * Widens this Gallery and shifts it past the left edge of its parent, so its items can fill the
 * area to the left. After every global layout, adjustLayoutParams works out a margin from the
 * screen width, one thumbnail width and two left offsets. It sets the left margin to minus that
 * value and the width to the screen width plus it. It only rewrites the params when the margin
 * differs. Taps are not handled as item clicks.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Gallery;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;

public class LeftFilledGallery extends Gallery
{
	private static final String TAG = LeftFilledGallery.class.getSimpleName();
	
	
	public LeftFilledGallery(Context context)
	{
		super(context);
		setupGlobalLayoutListener();
	}

	public LeftFilledGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupGlobalLayoutListener();
	}

	public LeftFilledGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupGlobalLayoutListener();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Returning false skips the Gallery's own single-tap handling.
		return false;
	}

	private void setupGlobalLayoutListener()
	{
		if (D.D)
		{
			Log.d(TAG, "Setting up Global Layout listener");
		}
		
		// The listener is never removed, so the check runs after every global layout for the life
		// of the view.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				adjustLayoutParams();
			}
		});
	}
	
	private void adjustLayoutParams()
	{
		Resources resources = getContext().getResources();
		
		// screenWidthDp is in dp, and multiplying by the density gives pixels, with the fraction
		// cut off.
		int screenWidth = (int)(resources.getConfiguration().screenWidthDp * resources.getDisplayMetrics().density);
		int thumbImageWidth = resources.getDimensionPixelSize(R.dimen.thumb_shelf_width);
		int leftOffset = resources.getDimensionPixelSize(R.dimen.offset_shelf_left);
		// For example, screen 1280, thumbnail 200 and offset 40 give 1280 − 280 = 1000, so the
		// margin becomes −1000 and the width 2280.
		int leftMargin = screenWidth - (thumbImageWidth + (2 * leftOffset));
		
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams instanceof MarginLayoutParams)
		{
			MarginLayoutParams marginLayoutParams = (MarginLayoutParams)layoutParams;
			
			// Once the margin is set, later layouts find it equal and change nothing.
			if (marginLayoutParams.leftMargin != -leftMargin)
			{
				if (D.D)
				{
					Log.d(TAG, "onGlobalLayout -- adjusting Gallery layout so that it's left-filled");
				}
				
				marginLayoutParams.width = screenWidth + leftMargin;
				marginLayoutParams.leftMargin = -leftMargin;
			
				if (D.D)
				{
					Log.d(TAG, "Computed left margin: " + leftMargin);
				}
				
				if (D.D)
				{
					Log.d(TAG, "Adjusted width to: " + marginLayoutParams.width);
				}
			}
		}
		else
		{
			// The negative left margin needs MarginLayoutParams, so any other parent layout fails
			// here.
			throw new RuntimeException("LeftFilledGallery must be added to a parent layout that supports MarginLayoutParams.");
		}
	}
}
