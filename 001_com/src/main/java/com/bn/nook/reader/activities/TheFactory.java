/*
 * Gives the reader's UI code its main views by looking each one up by id in the activity that
 * ReaderApplication currently returns. Nothing is cached: every call does a fresh findViewById, so
 * results follow the current activity and its layout. A getter returns null when that layout lacks
 * the id. The single instance is created lazily on the first getInstance call.
 */
package com.bn.nook.reader.activities;

import com.lorvoro.app.lib.R;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.reader.common.swipe.SwipeGallery;
import com.bn.nook.reader.lib.interfaces.FactoryInterface;
import com.bn.nook.reader.lib.ui.FooterView;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class TheFactory implements FactoryInterface {

	private static TheFactory sInstance = null;
	
	
	public static TheFactory getInstance() {
		if (sInstance == null) {
			sInstance = new TheFactory();
		}
		return sInstance;
	}
	
	public FrameLayout getBody() {
		return (FrameLayout) ReaderApplication.getActivity().findViewById(R.id.animation_body);
	}
	
	public ImageView getBookmark() {
		return (ImageView) ReaderApplication.getActivity().findViewById(R.id.cnp_bookmark_img);
	}
	
	public TextView getCurrentPageInfo() {
		return (TextView) ReaderApplication.getActivity().findViewById(R.id.reader_page_info);
	}
	
	public GLSurfaceView getCurlView() {
		return (GLSurfaceView) ReaderApplication.getActivity().findViewById(R.id.curl_ogl_view);
	}
	
	public FooterView getFooter() {
		return (FooterView) ReaderApplication.getActivity().findViewById(R.id.footer);
	}
	
	public RelativeLayout getLayout() {
		return (RelativeLayout) ReaderApplication.getActivity().findViewById(R.id.main_reader_layout);
	}
	
	public LinearLayout getOptionsPanel() {
		return (LinearLayout) ReaderApplication.getActivity().findViewById(R.id.option_panel);
	}
	
	/**
	 * This uses the same id as getLayout, so both return the same view, typed here only as a
	 * ViewGroup.
	 */
	public ViewGroup getReaderMainView() {
		return (ViewGroup) ReaderApplication.getActivity().findViewById(R.id.main_reader_layout);
	}
	
	public View getScrubber() {
		return ReaderApplication.getActivity().findViewById(R.id.scrubber);
	}
	
	public RelativeLayout getSpinner() {
		return (RelativeLayout) ReaderApplication.getActivity().findViewById(R.id.sliding_spinner_wrapper);
	}
	
	/**
	 * The id is looked up twice. The result is null when the layout has no sliding view, and
	 * otherwise that view cast to SwipeGallery.
	 */
	public SwipeGallery getSwipeGallery() {
		return (ReaderApplication.getActivity().findViewById(R.id.sliding_view) != null 
				? (SwipeGallery) ReaderApplication.getActivity().findViewById(R.id.sliding_view) : null);
	}
	
}
