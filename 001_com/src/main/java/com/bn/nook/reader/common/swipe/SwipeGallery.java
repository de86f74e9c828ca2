package com.bn.nook.reader.common.swipe;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.lib.acc.AccessibilityGestureDetector;
import com.bn.nook.reader.lib.swipe.SwipeGalleryLib;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.swipe.SwipeManager;
import com.bn.nook.reader.util.BitWrapper;

public class SwipeGallery extends SwipeGalleryLib {

	private AccessibilityGestureDetector mAccessibilityGestureDetector;

	public SwipeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onInit(int viewPaddingWidth, boolean isPDF) {
		super.onInit(viewPaddingWidth, isPDF);

		// The accessibility detector is made here if the activity is accessible, else on first accessible touch.
		if (ReaderApplication.getActivity().isAccessible()) {
			mAccessibilityGestureDetector = new AccessibilityGestureDetector(getContext());
		}
	}
	
	@Override
	public boolean onSwipeGalleryTouchEvent(MotionEvent ev) {
		// The accessibility detector sees the event first. If it consumes it, the base gallery
		// never gets it.
		if (ReaderApplication.getActivity().isAccessible()) {
			if (mAccessibilityGestureDetector == null) {
				mAccessibilityGestureDetector = new AccessibilityGestureDetector(getContext());
			}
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

	/**
	 * The shown PDF page as the gallery fits it inside the viewport: x is its width (both pages in
	 * two-page mode), y the margin above it, since the page is centred.
	 */
	public PointF getPDFOffset() {
		ReaderActivity activity = ReaderApplication.getActivity();
		NavigationManager manager = activity.getNavigationManager();
		BitWrapper page = manager.getImage(manager.getCurrentPosition());
		if (page == null || page.getNaturalSize() == null) {
			return new PointF();
		}
		PointF size = page.getNaturalSize();
		float ratio = Math.min(activity.getViewportWidth() / size.x, activity.getViewportHeight() / size.y);
		return new PointF(size.x * ratio, (activity.getViewportHeight() - size.y * ratio) / 2);
	}
}
