/*
 * Builds a vertical bar in code: title, author, a row of back, play/pause and ahead buttons, a
 * position SeekBar, a time label and a volume SeekBar. Taps and drags go to the callback from
 * setPlayerCallback, and until one is set every control does nothing. The host pushes state back
 * through the setters: updateTimeAndProgressView moves the position bar and label,
 * setPlaybackState flips the button, and setVolume steps the volume bar. The play/pause button
 * acts on the bar's own mPlaying flag, not on the player's state.
 */
package com.lorvoro.lib.epdcommon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

import java.util.Locale;

/**
 * The bar that controls a podcast playing above a web page: its title and author, play and pause,
 * 15 seconds back and ahead, the position (which the user can drag) and the volume (0 to 100).
 * What the user does goes to the host through PocdcastPlayerCallback.
 */
public class PodcastPlayerView extends LinearLayout {

    /** What the host's player does for the bar. */
    public interface PocdcastPlayerCallback {
        void pause();

        void play();

        void replay();

        void forward();

        void seekTo(int position);

        void setPlayerVolume(int volume);

        boolean isAudioOutputConnected();
    }

    private static final int VOLUME_STEP = 10;
    /**
     * The volume bar runs from 0 to 99, and setVolume clamps to the same range.
     */
    private static final int MAX_VOLUME = 99;

    private final TextView mTitle;
    private final TextView mAuthor;
    private final Button mPlayPause;
    private final SeekBar mProgress;
    private final TextView mTime;
    private final SeekBar mVolume;
    private PocdcastPlayerCallback mCallback;
    /**
     * This holds only the last value given to setPlaybackState. If playback changes elsewhere and
     * the host does not call it, the button offers the wrong action.
     */
    private boolean mPlaying;

    public PodcastPlayerView(Context context) {
        this(context, null);
    }

    public PodcastPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mAuthor = new TextView(context);
        mTime = new TextView(context);
        mProgress = new SeekBar(context);
        mVolume = new SeekBar(context);
        mVolume.setMax(MAX_VOLUME);
        mPlayPause = new Button(context);
        Button back = new Button(context);
        back.setText(R.string.podcast_replay);
        back.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.replay();
            }
        });
        Button ahead = new Button(context);
        ahead.setText(R.string.podcast_forward);
        ahead.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.forward();
            }
        });
        mPlayPause.setOnClickListener(v -> {
            if (mCallback == null) {
                return;
            }
            // Either branch updates the button at once, without waiting for the host. Play is sent
            // only while audio output is connected; otherwise the tap is ignored and the button
            // keeps offering play.
            if (mPlaying) {
                mCallback.pause();
                setPlaybackState(false);
            } else if (mCallback.isAudioOutputConnected()) {
                mCallback.play();
                setPlaybackState(true);
            }
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateTimeAndProgressView also fires this listener through setProgress, with
                // fromUser false. Without this check, each position update would seek the player
                // to where it already is.
                if (fromUser && mCallback != null) {
                    mCallback.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setInitialVolume and setVolume change the bar in code and so send nothing here;
                // the caller of setVolume must apply the volume it returns.
                if (fromUser && mCallback != null) {
                    mCallback.setPlayerVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(back);
        buttons.addView(mPlayPause);
        buttons.addView(ahead);
        addView(mTitle);
        addView(mAuthor);
        addView(buttons);
        addView(mProgress);
        addView(mTime);
        addView(mVolume);
        // A new bar offers play.
        setPlaybackState(false);
    }

    public void setPlayerCallback(PocdcastPlayerCallback callback) {
        mCallback = callback;
    }

    public void setPodcastTitle(String title) {
        mTitle.setText(title);
    }

    public void setPodcastAuthor(String author) {
        mAuthor.setText(author);
    }

    public void setProgressBarMax(int duration) {
        mProgress.setMax(duration);
    }

    /** The button offers pause while playing and play otherwise. */
    public void setPlaybackState(boolean playing) {
        mPlaying = playing;
        mPlayPause.setText(playing ? R.string.pause : R.string.play);
    }

    public void setInitialVolume(int volume) {
        mVolume.setProgress(volume);
    }

    /** One step louder or quieter, within 0 to 99; returns the new volume. */
    public int setVolume(boolean up) {
        // For example, 95 up gives 105, which is clamped to 99, and 5 down gives -5, which becomes
        // 0.
        int volume = mVolume.getProgress() + (up ? VOLUME_STEP : -VOLUME_STEP);
        volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        mVolume.setProgress(volume);
        return volume;
    }

    /** Times in milliseconds, shown as minutes and seconds: "1:05 / 12:30". */
    public void updateTimeAndProgressView(int duration, int position) {
        // The maximum is set first because the SeekBar caps progress at its current maximum, so a
        // position beyond the old duration would otherwise be cut.
        mProgress.setMax(duration);
        mProgress.setProgress(position);
        mTime.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int millis) {
        // A negative time shows as 0:00. Division truncates, so 65,400 ms becomes 65 s, shown as
        // "1:05". Minutes don't roll into hours: 3,725,000 ms shows as "62:05".
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
