/*
 * Builds the controls over the video in one FrameLayout that getView hands out: a subtitle line at
 * the bottom, a centered message line, and a bottom row holding the play/pause button, the time
 * bar and the details button. The player's show calls set state through setState and then show the
 * row. Taps on the row and drags of the time bar go back to the player through the Listener. While
 * playing, a main-thread handler hides the row three seconds after the last show or drag, and the
 * listener hears onShown and onHidden as the row appears and goes.
 */
package com.lorvoro.vodplayer.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

/**
 * The player's controls over the video: play and pause (replay once ended), the time bar to seek,
 * the details button of a title from the library, the loading and error messages, the playback
 * speed and the subtitles. They hide a few seconds after they were last shown while the video plays.
 */
public class MovieControllerOverlay implements ControllerOverlay, TimeBar.Listener {
    /**
     * How long the row stays up after it was last shown or dragged, but only while playing; when
     * paused or ended it stays until shown again.
     */
    private static final long HIDE_DELAY_MS = 3000;

    private final FrameLayout mView;
    private final TimeBar mTimeBar;
    private final Button mPlayPause;
    private final Button mInfo;
    private final TextView mMessage;
    private final TextView mSubtitle;
    private final LinearLayout mControls;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable is kept in a field so that removeCallbacks cancels exactly the pending hide.
     */
    private final Runnable mHide = this::hide;
    private Listener mListener;
    /**
     * When false, an ended video shows no play button, and a tap on it does nothing.
     */
    private boolean mCanReplay = true;
    private boolean mEnded;
    private boolean mPlaying;
    private boolean mCCVisible;

    public MovieControllerOverlay(Context context, boolean showInfo) {
        mView = new FrameLayout(context);
        mSubtitle = new TextView(context);
        mSubtitle.setGravity(Gravity.CENTER);
        mView.addView(mSubtitle, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        mView.addView(mMessage, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        mControls = new LinearLayout(context);
        mControls.setOrientation(LinearLayout.HORIZONTAL);
        mPlayPause = new Button(context);
        mPlayPause.setOnClickListener(v -> {
            if (mListener == null) {
                return;
            }
            // After the end, or after an error, which setState also marks as ended, the button
            // replays if allowed; before the end it toggles play and pause.
            if (mEnded) {
                if (mCanReplay) {
                    mListener.onReplay();
                }
            } else {
                mListener.onPlayPause();
            }
        });
        mControls.addView(mPlayPause);
        mTimeBar = new TimeBar(context);
        mTimeBar.setListener(this);
        mControls.addView(mTimeBar, new LinearLayout.LayoutParams(0, -2, 1));
        mInfo = new Button(context);
        mInfo.setText(R.string.details);
        mInfo.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onInfo();
            }
        });
        mControls.addView(mInfo);
        setShowInfo(showInfo);
        mView.addView(mControls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // showPaused sets the button to play without scheduling a hide, and the row is then made
        // invisible so the overlay starts hidden; the show() inside it fires no onShown because no
        // listener is set yet.
        showPaused();
        mControls.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setCanReplay(boolean canReplay) {
        mCanReplay = canReplay;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void showPlaying() {
        setState(false, true, null);
        scheduleHide();
    }

    @Override
    public void showPaused() {
        setState(false, false, null);
    }

    @Override
    public void showEnded() {
        setState(true, false, null);
    }

    @Override
    public void showLoading() {
        setState(false, false, mView.getContext().getString(R.string.loading));
    }

    @Override
    public void showErrorMessage(String message) {
        setState(true, false, message);
    }

    private void setState(boolean ended, boolean playing, String message) {
        mEnded = ended;
        mPlaying = playing;
        mPlayPause.setText(playing ? R.string.pause : R.string.play);
        // The button hides only when ended with replay off; a setCanReplay call after showEnded
        // does not change it until the next state call.
        mPlayPause.setVisibility(ended && !mCanReplay ? View.INVISIBLE : View.VISIBLE);
        mMessage.setText(message);
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        show();
    }

    @Override
    public void showSpeed(int displaySpeed, int playSpeed) {
        // The speed text takes over the message line and replaces any loading or error text.
        mMessage.setText(displaySpeed + "x");
        mMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSpeed() {
        mMessage.setVisibility(View.GONE);
    }

    @Override
    public void setTimes(int currentTime, int totalTime) {
        mTimeBar.setTime(currentTime, totalTime);
    }

    /** Draws the time bar again, as the downloaded share of a file that is still downloading grows. */
    public void updateTimeBar() {
        mTimeBar.requestUpdate();
    }

    @Override
    public void show() {
        // onShown fires only on the change from hidden to visible, not on every show.
        boolean wasShown = mControls.getVisibility() == View.VISIBLE;
        mControls.setVisibility(View.VISIBLE);
        if (!wasShown && mListener != null) {
            mListener.onShown();
        }
        scheduleHide();
    }

    private void scheduleHide() {
        // Any pending hide is cancelled first, so only the latest show counts; when not playing
        // nothing is posted and the row stays.
        mHandler.removeCallbacks(mHide);
        if (mPlaying) {
            mHandler.postDelayed(mHide, HIDE_DELAY_MS);
        }
    }

    private void hide() {
        mControls.setVisibility(View.INVISIBLE);
        if (mListener != null) {
            mListener.onHidden();
        }
    }

    @Override
    public void setShowInfo(boolean bshow) {
        mInfo.setVisibility(bshow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSubtitleText(Spanned text) {
        mSubtitle.setText(text);
    }

    @Override
    public boolean isCCButtonVisible() {
        return mCCVisible;
    }

    @Override
    public void setCCButtonVisible(boolean visible) {
        mCCVisible = visible;
    }

    @Override
    public void setDownloadedShare(float share) {
        mTimeBar.setDownloadedShare(share);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mHide);
    }

    @Override
    public void onConfigurationChanged() {
        mView.requestLayout();
    }

    /** The video fills the player's view: there is no other zoom mode. */
    @Override
    public void SetZoomMode() {
    }

    @Override
    public void onVolumeChanged(float vol) {
        show();
    }

    @Override
    public void onBufferingStart() {
        // Buffering reuses the message line, so it can replace a speed or error text, and the end
        // of buffering hides whatever is there.
        mMessage.setText(R.string.loading);
        mMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBufferingEnd() {
        mMessage.setVisibility(View.GONE);
    }

    @Override
    public void setIsStreaming(boolean streaming) {
        if (streaming) {
            // A stream sets the downloaded share to the whole, 1f; false leaves the share as it
            // was.
            mTimeBar.setDownloadedShare(1f);
        }
    }

    @Override
    public void onScrubbingStart() {
        // While the user drags, the pending hide is cancelled so the row cannot vanish mid-drag;
        // onScrubbingEnd schedules it again.
        mHandler.removeCallbacks(mHide);
        if (mListener != null) {
            mListener.onSeekStart();
        }
    }

    @Override
    public void onScrubbingMove(int time) {
        if (mListener != null) {
            mListener.onSeekMove(time);
        }
    }

    @Override
    public void onScrubbingEnd(int time) {
        if (mListener != null) {
            mListener.onSeekEnd(time);
        }
        scheduleHide();
    }
}
