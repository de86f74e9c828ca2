package com.bn.nook.reader.common.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;

import com.bn.nook.reader.lib.acc.AccessibilityGestureDetector;
import com.bn.nook.reader.lib.swipe.SwipeGalleryLib;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.swipe.SwipeManager;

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

	/** The main reader's manager starts the gallery with the page padding of the lib manager. */
	public void onInit(SwipeManager manager, boolean isPDF) {
		onInit(5, isPDF);
	}

	/** The pages come from the adapter whether or not the book opens for the first time. */
	public void setAdapter(Adapter adapter, boolean openForFirstTime) {
		setAdapter(adapter);
	}

	@Override
	public void sendMessage(int what) {
		super.sendMessage(what);
	}

	@Override
	public boolean processOnSingleTapUp(MotionEvent e) {
		return super.processOnSingleTapUp(e);
	}

	@Override
	public void refreshPage(boolean doNotReloadCurrentPage) {
		super.refreshPage(doNotReloadCurrentPage);
	}

	@Override
	public void resetViews() {
		super.resetViews();
	}

	/** A page move that asks for a refresh reloads the current page. */
	public void onPage(int doRefresh) {
		if (doRefresh != 0) {
			refreshPage(false);
		}
	}

	/** Stops the tap handling, as the lib manager's pause does. */
	public void onPause() {
		cleanup();
	}

	/** The tap handling starts again with onInit, when the manager builds its pages again. */
	public void onResume() {
	}
}
