/*
 * Plays one video full screen and hands the playback position back to the launching activity as
 * its result. onCreate calls init, which reads the position and file path extras and binds a
 * MovieViewControl to the root view; onCreate then seeks to the saved position. A single tap on
 * the root view shows the media controls. Clicks, Back, completion (when allowed) and destruction
 * each call prepareActivityResult, which writes the current position under the same extra key used
 * for input.
 */
package com.bn.nook.reader.lib.enhanced;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorvoro.app.lib.R;
import com.bn.nook.video.MovieViewControl;
import com.bn.nook.video.VideoView;

public class FullScreenVideoActivity extends Activity implements View.OnClickListener {

    private static final String TAG = FullScreenVideoActivity.class.getSimpleName();

    private MovieViewControl mControl;
    private boolean mFinishOnCompletion;

    private String mCurrentVideoFile;
    private int mCurrentPosition;

    private GestureDetector mGestureDetector;

    private Intent mResult;

    private VideoView mNookVideoView;

    @Override
    public void onClick(View v) {
        prepareActivityResult();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The null checks keep a configuration change from failing if the control or its media
        // controller has not been created.
        if (mControl != null && mControl.mMediaController != null) {
            mControl.mMediaController.hide();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
        // other activity feature (like layout) is set within init();
        init(getIntent());
        // Only a positive position is applied, so a missing extra (Bundle.getInt gives 0) starts
        // from the beginning; a re-init from onNewIntent never seeks.
        if (mCurrentPosition > 0) {
            mNookVideoView.seekTo(mCurrentPosition);
        }
    }

    @Override
    public void onPause() {
        mControl.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Playback resumes when the window gains focus rather than in onResume, and it pauses
            // in onPause.
            mControl.onResume();
        }
    }

    private void init(Intent intent) {
        setContentView(R.layout.movie_view);

        mResult = new Intent();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View rootView = findViewById(R.id.root);
        setupOnTouchListeners(rootView);
        mNookVideoView = (VideoView) findViewById(R.id.surface_view);
        mCurrentPosition = intent.getExtras().getInt("current_video_position");
        mCurrentVideoFile = intent.getExtras().getString("current_video_filepath");
        // The anonymous subclass finishes with a result on completion only when
        // mFinishOnCompletion is true; it reads the field at completion time, so assigning it on
        // the line after construction still takes effect.
        mControl = new MovieViewControl(rootView, this, Uri.parse(mCurrentVideoFile)) {
            @Override
            public void onCompletion() {
                if (mFinishOnCompletion) {
                    prepareActivityResult();
                    finish();
                }
            }
        };
        // Defaults to true when the caller does not set the extra.
        mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
    }

    /**
     * Puts the video view's current position into the result intent and sets RESULT_OK; if there
     * is no video view, the result carries no position.
     */
    private void prepareActivityResult() {
        if (mNookVideoView != null) {
            mResult.putExtra("current_video_position",
                    mNookVideoView.getCurrentPostionForReader());
        }
        setResult(RESULT_OK, mResult);
    }

    private void setupOnTouchListeners(View rootView) {
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        View.OnTouchListener rootListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every touch, so the detector gets the whole gesture from
                // the down event on and can confirm single taps.
                return true;
            }
        };

        rootView.setOnTouchListener(rootListener);
    }

    private void showOnScreenControls() {
        mControl.mMediaController.show();
    }

    @Override
    public void onBackPressed() {
        prepareActivityResult();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prepareActivityResult();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri newUri = intent.getData();
        Uri currentUri = mControl.getUri();
        // Re-initialises only when the new intent's data URI differs from the one playing; init
        // then rebuilds the layout and control from the new intent's extras.
        if (!currentUri.equals(newUri)) {
            init(intent);
        }
    }

    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            showOnScreenControls();
            return true;
        }
    }
}
