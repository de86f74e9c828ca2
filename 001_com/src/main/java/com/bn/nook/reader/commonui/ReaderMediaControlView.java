/*
 * Media control bar with a progress seek bar, play/pause and fullscreen buttons, and a duration
 * label. A click toggles the button's icon and internal flag, then forwards to a
 * ReaderMediaControlActionInterface with the control id given at construction, so one handler can
 * serve several bars. Views built through the XML-style constructors have no interface, so their
 * clicks do nothing.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import com.bn.nook.reader.lib.interfaces.ReaderMediaControlActionInterface;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ReaderMediaControlView extends FrameLayout implements View.OnClickListener {
	
	private Context mContext;
	private SeekBar              mSeekBar;
	private ImageView            mFullScreen;
	private ImageView            mPlayPause;
	private ImageView            mFwd;
	private ImageView            mRewind;
    private TextView             mDurationInfo;
	private ReaderMediaControlActionInterface mActionInterface;
	private boolean              isPlaying = false;
	private boolean              isFullscreen = false;
	private int                  mMediaControlId;
	
	public ReaderMediaControlView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ReaderMediaControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ReaderMediaControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * The boolean goes straight into isPlaying before init, which reads it and then flips it.
	 * controlId is only echoed back in callbacks.
	 */
	public ReaderMediaControlView(ReaderMediaControlActionInterface actionInterface, int controlId, boolean paused) {
		super(actionInterface.getContext());
		mContext = actionInterface.getContext();
		mActionInterface = actionInterface;
		mMediaControlId = controlId;
		isPlaying = paused;
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.media_control_view, this);
        mSeekBar = (SeekBar)findViewById(R.id.media_ctl_progress);
		setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
		mFullScreen= (ImageView)findViewById(R.id.media_ctl_fullscreen);
        mPlayPause= (ImageView)findViewById(R.id.media_ctl_play_pause);
        mDurationInfo= (TextView)findViewById(R.id.media_ctl_duration_info);
        mFullScreen.setImageResource(R.drawable.m_fullsize_nav);
        // isFullscreen starts false, so after init it is true and the first fullscreen click shows
        // the minimize icon.
        isFullscreen = !isFullscreen;
        // Example: paused true shows the pause icon and leaves isPlaying false. paused false shows
        // play and leaves isPlaying true.
        if(isPlaying){
        	mPlayPause.setImageResource(R.drawable.m_pause); 
        } else {
        	mPlayPause.setImageResource(R.drawable.m_play);
        }
        isPlaying = !isPlaying;
        mPlayPause.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);
	}

    /**
     * A disabled ImageView delivers no clicks, so the fullscreen callback stops until something
     * re-enables it. isFullscreen is left unchanged.
     */
    public void disableFullscreen() {
    	if(mFullScreen != null ) {
	    	mFullScreen.setEnabled(false);
	    	mFullScreen.setImageResource(R.drawable.ic_media_ringer_off_p);
    	}
    }
	
	/**
	 * Exposed so the caller sets max and progress directly. This view changes the bar only in
	 * resetControls.
	 */
	public SeekBar getMediaProgressbar(){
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
	
	public void setMediaDurationInfo(String text) {
		mDurationInfo.setText(text);
	}

	/**
	 * Each branch picks the icon from the flag's value before toggling it, which keeps the icon
	 * and the flag one step apart, as init sets them up.
	 */
	public void onClick(View v) {
		if (mActionInterface == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.media_ctl_fullscreen) {
			if (isFullscreen) {
				mFullScreen.setImageResource(R.drawable.m_minimize);
			} else {
				mFullScreen.setImageResource(R.drawable.m_fullsize);
			}
			isFullscreen = !isFullscreen;
			mActionInterface.processFullscreenClick(v, mMediaControlId);
		} else if (id == R.id.media_ctl_play_pause) {
			if (isPlaying) {
				mPlayPause.setImageResource(R.drawable.m_pause); 
			} else {
				mPlayPause.setImageResource(R.drawable.m_play);
			}
			isPlaying = !isPlaying;
			// The interface receives the flag after toggling. Starting from the play icon with
			// isPlaying true, a click shows pause and reports false.
			mActionInterface.processPlayPauseClick(v, isPlaying, mMediaControlId);
		}
	}

	/**
	 * The icon follows keepPlayingstatus, and isPlaying is set to the opposite of the shown icon,
	 * as in init; progress returns to 0.
	 */
	public void resetControls(boolean keepPlayingstatus) {
		if(keepPlayingstatus){
			mPlayPause.setImageResource(R.drawable.m_pause);
		} else {
			mPlayPause.setImageResource(R.drawable.m_play);
		}
		isPlaying = !keepPlayingstatus;
		mSeekBar.setProgress(0);
		mPlayPause.invalidate();
		mSeekBar.invalidate();
	}
}
