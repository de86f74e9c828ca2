package com.bn.nook.video;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;

import com.lorvoro.app.lib.R;

/**
 * Plays one video in the VideoView of a movie screen, with the platform's media controller; the
 * screen's onPause and onResume keep the position while it is in the background.
 */
public class MovieViewControl {
    public final MediaController mMediaController;
    private final VideoView mVideoView;
    private final Uri mUri;
    private int mPositionWhenPaused = -1;

    public MovieViewControl(View rootView, Context context, Uri videoUri) {
        mUri = videoUri;
        mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
        mMediaController = new MediaController(context);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(player -> onCompletion());
        mVideoView.setVideoURI(videoUri);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    public Uri getUri() {
        return mUri;
    }

    public void onPause() {
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    public void onResume() {
        if (mPositionWhenPaused >= 0) {
            mVideoView.seekTo(mPositionWhenPaused);
            mPositionWhenPaused = -1;
        }
        mVideoView.start();
    }

    /**
     * Called when the video has played to its end.
     */
    public void onCompletion() {
    }
}
