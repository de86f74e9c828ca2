package com.bn.nook.reader.common.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bn.nook.reader.lib.acc.AccessibilityGestureDetector;
import com.bn.nook.reader.lib.swipe.SwipeGalleryLib;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class SwipeGallery extends SwipeGalleryLib {

	private AccessibilityGestureDetector mAccessibilityGestureDetector;

	public SwipeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onInit(int viewPaddingWidth, boolean isPDF) {
		super.onInit(viewPaddingWidth, isPDF);

		// The accessibility detector exists only if the activity was accessible when onInit ran.
		if (ReaderApplication.getActivity().isAccessible()) {
			mAccessibilityGestureDetector = new AccessibilityGestureDetector(getContext());
		}
	}
	
	@Override
	public boolean onSwipeGalleryTouchEvent(MotionEvent ev) {
		// The accessibility detector sees the event first. If it consumes it, the base gallery
		// never gets it.
		if (ReaderApplication.getActivity().isAccessible()) {
			boolean rv = mAccessibilityGestureDetector.onTouchEvent(ev);
			if (rv) {
				return true;
			}
		}
		return super.onSwipeGalleryTouchEvent(ev);
	}
}
