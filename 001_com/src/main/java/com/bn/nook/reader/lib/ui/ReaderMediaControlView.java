/*
 * Media control bar, inflated from one layout, with play/pause and fullscreen buttons, a seek bar
 * and a duration label. A click swaps the button's icon, flips the matching flag and reports to
 * the ReaderMediaControlActionInterface together with the control id. Each flag holds the opposite
 * of the state its icon shows, set that way in init and kept by every click and by resetControls.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.ReaderMediaControlActionInterface;

public class ReaderMediaControlView extends FrameLayout implements View.OnClickListener {
    private ImageView mFullScreen;
    private ImageView mPlayPause;
    private SeekBar mSeekBar;
    private boolean mIsFullscreen = false;
    private boolean mIsPlaying = false;
    private TextView mDurationInfo;
    private ReaderMediaControlActionInterface mActionInterface;
    private int mMediaControlId;

    /**
     * This is the only constructor that sets the action interface and id; views built by the other
     * constructors ignore clicks.
     */
    public ReaderMediaControlView(ReaderMediaControlActionInterface p_actionInterface, int p_Id, boolean p_shouldPlay) {
        super(p_actionInterface.getContext());
        mActionInterface = p_actionInterface;
        mMediaControlId = p_Id;
        mIsPlaying = p_shouldPlay;
        init();
    }

    public ReaderMediaControlView(Context context) {
        super(context);
        init();
    }

    public ReaderMediaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReaderMediaControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * p_shouldPlay must be stored before this runs, because it picks the first play/pause icon.
     * Example: true shows the pause icon and leaves mIsPlaying false, and mIsFullscreen goes from
     * false to true.
     */
    private void init() {
        inflate(getContext(), R.layout.media_control_view, this);
        mSeekBar = (SeekBar) findViewById(R.id.media_ctl_progress);
        RelativeLayout.LayoutParams base = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(base);
        mFullScreen = (ImageView) findViewById(R.id.media_ctl_fullscreen);
        mPlayPause = (ImageView) findViewById(R.id.media_ctl_play_pause);
        mDurationInfo = (TextView) findViewById(R.id.media_ctl_duration_info);
        mFullScreen.setImageResource(R.drawable.m_fullsize_nav);
        mIsFullscreen = !mIsFullscreen;

        if (mIsPlaying) {
            mPlayPause.setImageResource(R.drawable.m_pause);
        } else {
            mPlayPause.setImageResource(R.drawable.m_play);
        }
        mIsPlaying = !mIsPlaying;
        mPlayPause.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);
    }

    /**
     * Left empty, so nothing runs here when the size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Disables the fullscreen button, so touches on it no longer reach onClick, and swaps its
     * icon.
     */
    public void disableFullscreen(){
        if(mFullScreen!=null){
            mFullScreen.setEnabled(false);
            mFullScreen.setImageResource(R.drawable.ic_media_ringer_off_p);
        }

    }

    /**
     * Empty override, so no attach handling runs from this class.
     */
    @Override
    protected void onAttachedToWindow() {
    }

    public SeekBar getMediaProgressbar() {
        return mSeekBar;
    }

    /**
     * Example after init with p_shouldPlay true: a play/pause click shows the play icon, sets
     * mIsPlaying true and passes true. A fullscreen click shows the minimize icon and sets
     * mIsFullscreen false.
     */
    @Override
    public void onClick(View v) {
        if (mActionInterface == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.media_ctl_fullscreen) {
            if (mIsFullscreen) {
                mFullScreen.setImageResource(R.drawable.m_minimize);
            } else {
                mFullScreen.setImageResource(R.drawable.m_fullsize);
            }
            mIsFullscreen = !mIsFullscreen;
            mActionInterface.processFullscreenClick(v, mMediaControlId);
        } else if (viewId == R.id.media_ctl_play_pause) {
            if (mIsPlaying) {
                mPlayPause.setImageResource(R.drawable.m_pause);
            } else {
                mPlayPause.setImageResource(R.drawable.m_play);
            }
            mIsPlaying = !mIsPlaying;
            mActionInterface.processPlayPauseClick(v, mIsPlaying, mMediaControlId);
        }
    }

    /**
     * The icon follows p_playIcon, and the flag is set to the opposite of the shown icon, as in
     * init. Progress always returns to 0.
     */
    public void resetControls(boolean p_playIcon) {
        if (p_playIcon) {
            mPlayPause.setImageResource(R.drawable.m_pause);
        } else {
            mPlayPause.setImageResource(R.drawable.m_play);
        }
        mIsPlaying = !p_playIcon;
        mSeekBar.setProgress(0);
        mPlayPause.invalidate();
        mSeekBar.invalidate();

    }

    public void setMediaDurationInfo(String p_text) {
        mDurationInfo.setText(p_text);
    }
}
