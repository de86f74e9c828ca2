/*
 * Seek-bar view that maps a 0-255 slider to the host Activity window's screenBrightness. When the
 * context is not a BrightnessListener, init reads the window attributes, seeds the slider from
 * them and keeps that LayoutParams object. setBrightness later edits that same object and writes
 * it back. Slider changes go to a seek listener built with this view.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ReaderBrightnessView extends FrameLayout implements View.OnClickListener {
	
	Context mContext;
	private SeekBar              mSeekBar;
	private WindowManager.LayoutParams      mWindowBrightnessLp;
	
	public ReaderBrightnessView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReaderBrightnessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ReaderBrightnessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.brightness_view, this);
		mSeekBar = (SeekBar)findViewById(R.id.brightness_seek);
		setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if(!(mContext instanceof ReaderBrightnessView$BrightnessListener)){
			// The context must be an Activity here. Example: screenBrightness 0.5 gives progress
			// 127. The window default of -1 (no override) gives -255, which the seek bar clamps to
			// 0.
			mWindowBrightnessLp = ((Activity)mContext).getWindow().getAttributes();
			// actual brightness is in 0.0-1.0; scale to 0-255 for seekbar
			mSeekBar.setProgress((int) (255*mWindowBrightnessLp.screenBrightness));
		}
		
        mSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        setOnClickListener(this);
	}
	
	private String percentString(int positionResult, int minBrightness,
			int maxBrightness) {
		int p = (positionResult-minBrightness)*100/(maxBrightness-minBrightness);
		return String.valueOf(p)+"%";
	}
	
	/**
	 * Requires the window attributes captured in init. Values up to READER_BRIGHTNESS_MIN are
	 * raised to it, so 10 becomes 20 (or 50) and maps to about 0.078 (or 0.196). 255 maps to 1.0.
	 */
	final void setBrightness(int brightness) {
		if(brightness <= ReaderCommonUIConstants.READER_BRIGHTNESS_MIN) {
			brightness = ReaderCommonUIConstants.READER_BRIGHTNESS_MIN;
		}
		// scale the brightness from 0-255 to 0.0-1.0 for the window
		mWindowBrightnessLp.screenBrightness = ((float) brightness) / 255;
		// If 0.0 is the low end, we need something just above that
		if(mWindowBrightnessLp.screenBrightness <= 0.0f*255) {
			mWindowBrightnessLp.screenBrightness = (float) 0.01;
		}
		((Activity)mContext).getWindow().setAttributes(mWindowBrightnessLp);
	}
	
	public SeekBar getBrightnessSeekbar(){
		return mSeekBar;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	public void onClick(View v) {
    }
}
