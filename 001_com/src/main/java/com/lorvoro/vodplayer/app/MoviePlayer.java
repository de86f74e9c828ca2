/*
 * Runs a full-screen video player around a BNVideoView found in the given root view. The main
 * constructor posts title and DRM setup to a background HandlerThread, which resolves the URI,
 * position and captions. It then hands off to the UI thread to build the controller overlay and
 * receivers, and back to the background thread to block on playback preparation. UiHandler applies
 * UI changes, BackgroundHandler does blocking work (position polling, bookmark and provider
 * writes, teardown), and SpeedViewHandler fakes fast forward and rewind with timed seeks. These
 * threads share fields such as mVideoPosition, mTotalDuration and the download counters. The host
 * activity must call onPause, onResume and onDestroy, and ControllerOverlay callbacks drive play,
 * seek, speed, volume and captions.
 */
package com.lorvoro.vodplayer.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.LaunchUtils;
import com.bn.videocore.player.BNVideoView;
import com.norradex.videocore.ClosedCaption.IClosedCaptionEvent;
import com.norradex.videocore.drm.DrmScheme;
import com.norradex.videocore.drm.InvalidDrmConfigurationException;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.player.PlaybackIntention;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.video.NookVideoDownloadUtil;
import com.lorvoro.video.NookVideoStreamingUtil;
import com.lorvoro.video.NookVideoUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * One object serves as the completion, error and info listener for the video view and player, and
 * as the overlay's listener, so every playback event arrives here.
 */
public class MoviePlayer implements MediaPlayer.OnCompletionListener,
ControllerOverlay.Listener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
/**
 * Speed multipliers for local content, indexed by mSpeedRate: index 0 is normal play and 1 to 3
 * are the fast rates. A multiplier of 5 moves the simulated position 5 ms of video per real
 * millisecond.
 */
private static final int[] SPEED = { 1, 5, 20, 60 };
/**
 * Same role as SPEED but used for non-file URIs, with lower upper rates (up to 15 instead of 60).
 */
private static final int[] STREAMING_SPEED = { 1, 5, 10, 15 };

private static final String TAG = "VODPlayer";

// UI thread messages
private static final int NOOK_VIDEO_SUBTITLE = 0;
/**
 * These what codes are handled only by UiHandler, so their values may overlap the
 * BackgroundHandler codes below without conflict.
 */
private static final int VIDEO_SYSTEM_UI = 1;
private static final int RESUME_DIALOG = 2;
private static final int RESTART = 3;
private static final int UPDATE_VOLUME_BAR = 4;
private static final int INIT = 5;
private static final int CMD_REPLAY = 6;
private static final int MOVIE_PAUSE = 8;
private static final int MEDIA_PLAYER_BUFFERING_ENABLE_CONTROLS = 9;
private static final int MEDIA_PLAYER_BUFFERING_DISABLE_CONTROLS = 10;
private static final int ERROR_DIALOG = 11;
private static final int SHOW_END_MESSAGE = 12;
private static final int CMD_INITMOVIE_PLAYER_UI = 13;
private static final int CMD_SEEK_PROGRESS = 14;
private static final int CMD_ENDSPEED = 15;
private static final int SHOW_BUFFERING_MESSAGE = 16;
private static final int CMD_SHOW_INSUFF_ERROR = 17;
private static final int DOWNLOADING_UPDATE_DOWNLOADING_PROGRESS = 18;

// Background thread messages
private static final int CMD_ONPAUSE = 0;
/**
 * These what codes are handled only by BackgroundHandler on its own looper.
 */
private static final int CMD_SETVOLUME = 2;
private static final int CMD_CHECKTIME = 3;
private static final int PREPARE_URIS = 4;
private static final int CMD_ONDESTROY = 5;
private static final int CMD_UPDATE_VIDEOPLAYED_FIRST_TIME = 6;
private static final int CMD_SEND_START_RENTED_INTENT = 7;

// Speed thread message
private static final int CMD_SPEED = 0;

/**
 * Bundle keys shared by onSaveInstanceState and the playlist constructor's restore path.
 */
private static final String VIDEO_POSITION = "video-position";
private static final String RESUMEABLE_TIME = "resumeable-timeout";
/**
 * Multiplied by MS_PER_SEC to give a 5000 ms window at the start and end of the title in which a
 * saved position is reset to 0.
 */
private static final int ERROR_POSITION_MS = 5;
private static final int MS_PER_SEC = 1000;
/**
 * Delay in ms before the first CMD_CHECKTIME poll after a start, seek or reveal of the controller.
 */
private static final int CHECK_POSITION_STEP = 300;
/**
 * Margin subtracted from the estimated downloaded duration, so seeks stay 40 s behind the part of
 * a partial file believed to be written.
 */
private static final int SAFE_MAXDOWNLOAD_DURATION_MS = 40000;
/**
 * Value of the CCDownloadStatus extra that ClosedCaptionDownload treats as success; any other
 * value is ignored.
 */
private static final int NOOK_VIDEO_CC_DOWNLOAD_SUCCESSFUL = 200;
private static final String NOOK_VIDEO_PLAYER_ERROR = "com.lorvoro.video.VOD_ERROR";
/**
 * Error codes sent in the ErrorType extra of the NOOK_VIDEO_PLAYER_ERROR broadcast.
 */
private static final int TITLE_EAN_INVALID = 11001;
private static final int INVALID_DRM_CONFIGURATION = 11008;
private static final String DATA_URI_TRAILER = "vod://trailer";
private static final String VOD_PLAYER_PLAYBACK_STREAMING = "Streaming";
private static final String VOD_PLAYER_PLAYBACK_LOCAL = "Local";
private static final String INTENT_SEND_RESUME_PUASE_FOR_USER_DOWNLOADS = "com.bn.nook.download.DOWNLOAD_CONTROL";
/**
 * Content URI, projection and selection used by CMD_SEND_START_RENTED_INTENT to count rental rows
 * for the current ean.
 */
private static final String VOD_RENTED_VIDEOS_ROW_NUM_QUERY_STRING = "content://com.lorvoro.app.lib.providers.nookdata/nookvideos";
private static final String VOD_RENTED_VIDEOS_ROW_NUM_QUERY_PROJECTION = "count(*) AS count";
private static final String VOD_RENTED_VIDEOS_ROW_NUM_QUERY_SELECTION = "rightType='Rental' AND ean=?";
private static final String ACTION_BN_DO_SYNC = "com.bn.nook.intent.action.do.sync";
private static final String EXTRA_BN_DO_SYNC_CATEGORY = "com.bn.intent.extra.do.sync.category";

private ControllerOverlay mController;
private final BNVideoView mVideoView;
/**
 * Index into SPEED or STREAMING_SPEED: 0 means normal playback, and increaseSpeed resets it once
 * it would pass index 3.
 */
private int mSpeedRate = 0;
/**
 * 1 for forward and -1 for rewind; it is multiplied into the speed passed to SpeedViewHandler, so
 * rewind seeks backward.
 */
private int mSpeedDirection = 1;
private AudioManager mAudioManager;
private int mMaxVolume;
private boolean mShowing;
private MovieActivity mActivity;
private final Bookmarker mBookmarker;
private Uri mUri;
private String mSessionId;
private String mTitleId;
private String mFullfillmentEan;
private long mProfileID;
private final UiHandler mUiHandler = new UiHandler();
private int mResolution = 0;
private Product mProduct;

/**
 * Read from the drmscheme extra: 0 plays the intent URI unencrypted, 1 takes the DRM path through
 * streaming or downloaded content.
 */
private int mDrmType = 0;
private int mTotalDuration;
private boolean mCanReplay;
private boolean mIsFullScreen;
private boolean mIsMute;

private static final Float FULL_VOLUME = 1.0f;
private static final Float MUTE_VOLUME = 0.0F;
/**
 * Wall-clock deadline set in onPause; an onResume after it leaves the video paused. Long.MAX_VALUE
 * means it never expires.
 */
private long mResumeableTime = Long.MAX_VALUE;
/**
 * Last position in ms seen by setProgress; it feeds bookmarks, the resume dialog, locker updates
 * and onResume seeks.
 */
private int mVideoPosition = 0;
/**
 * Set by onPause; once true, showResumeDialog and showCanNotObtainLicenseDialog no longer open.
 */
private boolean mHasPaused = false;
private boolean mDragging;
/**
 * Desired play state; onPrepared reads it to pick between the playing and paused controller
 * states.
 */
private boolean mShouldBePlaying;
/**
 * Playlist state for the second constructor: the current URI index, the completed passes over the
 * list, the list length and the number of passes requested.
 */
private int mCurrentUriIx = 0;
private int mCurrentIteration = 0;
private int UriArrayLength = 0;
private int mRepeatCnt = 0;
private boolean mIsPlaying = false;
/**
 * Non-null only after onPrepared; most controller callbacks return early while it is null.
 */
protected MediaPlayer mMediaPlayer;
private Bundle mSavedInstance;

private View mRootView;
private Context mContext;
private Handler mBackgroundHandler;
/**
 * Static, so the last HDMI state is shared by every player instance in the process.
 */
private static boolean mHDMIplugged;
private HDMIPluggedReceiver mHDMIPluggedReceiver;

private String mEan;
private Intent mIntent;
private boolean mBuffering;

//Closed Caption Part
private boolean mShowCC;
private String mClosedCaptionPath;
private String mPlaybackType;
private boolean mClosedCaptionSupport;
private ClosedCaptionDownload mClosedCaptionDownloadReceiver;
private boolean mEnableCCOption;

private String mAssetId;
// Durations downloadingFile
private NookVideoDownloadUtil mNookVideoDownloadUtil;
private AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
private FileObserver mDownloadFileObserver;
/**
 * -1 means no partial download is tracked. mHasDownloadingCompleted stays true unless the offline
 * init path starts watching a growing file.
 */
private long mDownloadingFileSize = -1;
private boolean mHasDownloadingCompleted = true;
protected long mDownloadingFileProgress;

private String[] mVideoUriStrings;
private Uri[] mVideoUris;
private String[] mTitles;
private NookVideoStreamingUtil mNookVideoStreamingUtil;

/**
 * Pauses playback when the system reports the audio output is becoming noisy. Registered during UI
 * init and unregistered in onDestroy.
 */
private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
    public void register() {
        mContext.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(mVideoView.isPlaying()) {
            pauseVideo();
        }
    }
};

/**
 * On a successful caption download broadcast, turns on caption support and the CC option, then
 * attaches the caption listener to the downloaded file's URL.
 */
private class ClosedCaptionDownload extends BroadcastReceiver {
    public void register() {
        mContext.registerReceiver(this, new IntentFilter("com.lorvoro.video.CC_DOWNLOAD_COMPLETED"));
    }
    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(NOOK_VIDEO_CC_DOWNLOAD_SUCCESSFUL == intent.getIntExtra("CCDownloadStatus", 0)) {
            mClosedCaptionSupport = true;
            mEnableCCOption = true;
            mClosedCaptionPath = intent.getStringExtra("CCDownloadPath");
            if (D.D) Log.d(TAG, "ClosedCaptionDownload Listener received" + mClosedCaptionPath);
            try {
                String CCURLPath = "file://" + mClosedCaptionPath;
                URL CCUrl = new URL(CCURLPath);
                mVideoView.setClosedCaptionListener(CCUrl, mClosedCaptionListener);
                if (D.D) Log.d(TAG, "Inside ClosedCaptionDownlad On Listener");
            } catch (MalformedURLException e) {
                if (D.D) Log.d(TAG, "MalformedURL for ClosedCaptioning - Cannot enable",e);
            }
        }
    }
}

/**
 * Tracks HDMI state from the broadcast's boolean extra. Unplugging restores screen brightness;
 * plugging in switches to zoom mode when not in full screen and pauses playback.
 */
private class HDMIPluggedReceiver extends BroadcastReceiver {
    public void register() {
        mContext.registerReceiver(this, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mHDMIplugged = intent.getBooleanExtra("android.intent.action.HDMI_PLUGGED", false);
        if (D.D) Log.d("HDMITest", "HDMI plugged = " + mHDMIplugged);

        if (mHDMIplugged == false) {
            dimScreen(false);
        }
        if (mHDMIplugged == true) {
            if (!mIsFullScreen) {
                mController.SetZoomMode();
            }
            if (mVideoView.isPlaying()) {
                pauseVideo();
            }
        }
    }
}

/**
 * Integer.MIN_VALUE means no seek is pending. Otherwise it holds the last seek target, which
 * setProgress shows instead of the player's stale position.
 */
private int mSeekingToPosition = Integer.MIN_VALUE;
/**
 * Posted to mBackgroundHandler after 25 ms, so the slow setup runs on the background thread.
 */
private final Runnable mSetupPlayAction = new Runnable() {
    public void run() {
        mUiHandler.removeCallbacks(mSetupPlayAction);
        initMoviePlayerOnBackgroundThread(mRootView, mActivity, mIntent, mSavedInstance, mCanReplay);
    }
};

/**
 * Caption events may come from the video view's own thread, so the text is converted to a Spanned
 * here and handed to UiHandler. A null caption posts null, which clears the subtitle.
 */
private IClosedCaptionEvent mClosedCaptionListener = new IClosedCaptionEvent() {
    @Override
    public void onClosedCaptionEvent(String captionText) {
        Spanned txt = null;
        if (captionText != null) {
            if (D.D) Log.d(TAG, "The Closed caption string received is: " + captionText);
            txt = Html.fromHtml(captionText.replace("/&nbsp;/g", ""));
        } else {
            if (D.D) Log.d(TAG, "The Closed caption string is null; clear cc text ");
        }
        if (D.D) Log.d(TAG, "received cc:" + txt);
        mUiHandler.obtainMessage(NOOK_VIDEO_SUBTITLE,txt).sendToTarget();
    }
};

/**
 * Created with no looper argument in a field initializer, so it runs on the thread that constructs
 * the player.
 */
private class UiHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case NOOK_VIDEO_SUBTITLE:
                Spanned txt = (Spanned)msg.obj;
                if (mController != null) {
                    mController.setSubtitleText(txt);
                }
                break;
            // Shows the controller whenever the navigation bar becomes visible again after
            // showSystemUi(false) hid it.
            case VIDEO_SYSTEM_UI: {
                if (mVideoView != null) {
                    mVideoView.setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                        mController.show();
                                    }
                                }
                            });
                }
                }
                break;
            case RESUME_DIALOG:
                showResumeDialog(mActivity, msg.arg1);
                break;
            case RESTART:
                startVideo();
                break;
            case UPDATE_VOLUME_BAR:
                updateVolumeBar();
                break;
            case INIT:
                init();
                break;
            // Polls every 250 ms until the view reports playing, then switches the controller from
            // loading to playing.
            case CMD_REPLAY:
                if ( mVideoView.isPlaying() ) {
                        mController.showPlaying();
                    } else {
                    sendEmptyMessageDelayed(CMD_REPLAY, 250);
                }
                break;
            case MOVIE_PAUSE:
                pauseVideo();
                break;
            // onError sends an empty message; after showing it, the buffering state is entered so
            // the buffering overlay follows.
            case ERROR_DIALOG:
                if (mController != null) {
                    mController.showErrorMessage((String) msg.obj);
                }
                onBufferingStart();
                break;
            // With the enhancement property true and a repeat count, this walks the playlist. For
            // 2 URIs and a count of 2, the ends go 0 to 1, 1 to 0 (pass 1), 0 to 1, then 1 to 0
            // (pass 2), which reaches the count and completes, so each URI plays twice.
            case SHOW_END_MESSAGE:
                mController.showEnded();
                if ("true".equals(System.getProperty("omap.enhancement"))) {
                    if(mRepeatCnt > 0) {
                        mCurrentUriIx++;
                        if (mCurrentUriIx >= UriArrayLength) {
                            mCurrentUriIx = 0;
                            mCurrentIteration++;
                        }
                        if(mCurrentIteration >= mRepeatCnt) {
                            onCompletion();
                            break;
                        }
                        // The constructor parses only the first URI; later entries are parsed here
                        // as they are reached.
                        mVideoUris[mCurrentUriIx] = Uri.parse(mVideoUriStrings[mCurrentUriIx]);
                        mVideoView.setVideoURI(mVideoUris[mCurrentUriIx]);
                        startVideo();
                    } else {
                        onCompletion();
                    }
                } else {
                    onCompletion();
                }
                break;
            case MEDIA_PLAYER_BUFFERING_ENABLE_CONTROLS:
                onBufferingStart();
                break;
            case MEDIA_PLAYER_BUFFERING_DISABLE_CONTROLS:
                onBufferingEnd();
                break;
            case CMD_INITMOVIE_PLAYER_UI:
                initMoviePlayerOnUiThread(
                    (Intent) msg.obj);
                break;
            case CMD_SEEK_PROGRESS:
                setProgress(msg.arg1);
                break;
            case CMD_ENDSPEED:
                setSpeedToNormal();
                break;
            // onBufferingStart sends this after 200 ms and onBufferingEnd removes it, so buffering
            // shorter than that never shows the overlay.
            case SHOW_BUFFERING_MESSAGE:
                //show buffering controller.
                removeMessages(SHOW_BUFFERING_MESSAGE);
                if (mController != null) {
                    mController.onBufferingStart();
                }
                break;
            case CMD_SHOW_INSUFF_ERROR:
                showCanNotObtainLicenseDialog();
                break;
            // While paused during a download, the time bar is redrawn so the downloaded share
            // shown keeps up with the file.
            case DOWNLOADING_UPDATE_DOWNLOADING_PROGRESS:
                if (mVideoView != null && mController != null && !mVideoView.isPlaying() && !mHasDownloadingCompleted) {
                    ((MovieControllerOverlay)mController).updateTimeBar();
                }
        }
    }
}

/**
 * Fakes fast playback on its own HandlerThread. Every 200 ms it seeks to the start position plus
 * speed times elapsed time: from 10000 ms at speed 5, after 400 ms it seeks to 12000. A negative
 * speed rewinds.
 */
private class SpeedViewHandler extends Handler {
    private volatile boolean mIsRunning = false;
    private int mSpeed;
    private long mStartTime;
    private int mStartPosition;
    private int mOldPosition = -1;
    private int mDuration;

    private final VideoView mVideoView;

    public SpeedViewHandler(VideoView videoView, Looper looper) {
        super(looper);
        mVideoView = videoView;
    }

    /**
     * Snapshots time, position and duration so each speed change extrapolates from the current
     * point. It reads mMediaPlayer, so the player must already be prepared.
     */
    public void setSpeed(int speed) {
        mSpeed = speed;
        mStartTime = System.currentTimeMillis();
        mStartPosition = mVideoView.getCurrentPosition();
        mDuration = mMediaPlayer.getDuration();
    }

    /**
     * mIsRunning is volatile because the UI and background threads stop the loop while this thread
     * reads it.
     */
    public void stopSpeedVideo() {
        mIsRunning = false;
        removeMessages(CMD_SPEED);
    }

    public void startSpeedVideo(int speed) {
        setSpeed(speed);
        mIsRunning = true;
        this.sendEmptyMessage(CMD_SPEED);
    }

    public boolean isSpeedRunning() {
        return mIsRunning;
    }

    public void quit(){
        getLooper().quit();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CMD_SPEED:
                int position = 0;
                if (mIsRunning) {
                    long updateGap = System.currentTimeMillis() - mStartTime;
                    int gap = (int) (mSpeed * updateGap);
                    position = mStartPosition + gap;

                    // Rewind has reached the start: on the UI thread it returns to normal speed
                    // and pauses, and setSpeedToNormal stops this loop.
                    if (position <= 0) {
                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                setSpeedToNormal();
                                pauseVideo();
                            }
                        });
                    }
                    else if (position >= mDuration) {
                        mIsRunning = false;
                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                onCompletion(mMediaPlayer);
                            }
                        });
                    }
                    else {
                        // While a download is in progress, the target is clamped to the estimated
                        // playable limit.
                        if (mDownloadingFileProgress > 0 ) {
                            long max = getMaxDownloadedDuration();
                            if (max > -1 && max < position) {
                                position = (int)max;
                            }
                        }
                        mVideoView.seekTo(position);
                        // Recording the target lets setProgress show it until the player's
                        // reported position catches up.
                        mSeekingToPosition = position;
                        mUiHandler.obtainMessage(CMD_SEEK_PROGRESS,
                                mSeekingToPosition, 0).sendToTarget();

                    }

                    sendEmptyMessageDelayed(CMD_SPEED, 200);
                }
            break;
        }
    }
}
private SpeedViewHandler mSpeedViewThread;

// Simple format time method similar to DateUtils.formatElapsedTime
private static String formatDuration(Context context, int duration) {
    int h, m, s;

    h = duration / 3600;
    m = (duration - h * 3600) / 60;
    s = duration - (h * 3600 + m * 60);

    String durationValue;
    if (h == 0) {
        durationValue = String.format(context.getString(R.string.details_ms), m, s);
    } else {
        durationValue = String.format(context.getString(R.string.details_hms), h, m, s);
    }

    return durationValue;
}

// Show message dialog and call onCompletion() when the user cancels or exits.
public void showCanNotObtainLicenseDialog() {
  if (mHasPaused) return;

  Context context = mActivity;
  AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(context);
  builder.setTitle(R.string.license_error_title);
  builder.setMessage(R.string.license_error_message);
  builder.setCancelable(true);

  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
    public void onCancel(DialogInterface dialog) {
        onCompletion();
    }
  });
  builder.setNegativeButton(R.string.license_error_exit_btn, new DialogInterface.OnClickListener() {
    @Override
        public void onClick(DialogInterface dialog, int which) {
         onCompletion();
    }
  });
  if (!mActivity.isFinishing()) {
      builder.show();
  }
}
/**
 * The thread's looper is quit by the CMD_ONDESTROY case of BackgroundHandler.
 */
private void createBackgroundHandler() {
    HandlerThread thread = new HandlerThread("MoviePlayer BG Thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mBackgroundHandler = new BackgroundHandler(thread.getLooper());
}
/**
 * Runs on the UI thread through CMD_INITMOVIE_PLAYER_UI once background init has set mUri and the
 * title fields. It configures DRM, makes sure the controller exists, sets the URI, starts the
 * speed thread, registers listeners and receivers, then returns to the background thread for
 * blocking preparation.
 */
private void initMoviePlayerOnUiThread(Intent intent) {
    if (mVideoView == null) return;
    if (mActivity.isFinishing()) {
        return;
    }
    try {
        String driod_dnld_url = "";
        String drmURL = driod_dnld_url;
        if(TextUtils.isEmpty(drmURL)) {
            drmURL = "http://license-server.example/drm/license";
        }
        mVideoView.initializeDefaultDrmConfiguration(drmURL);
    } catch (InvalidDrmConfigurationException i) {
        // An invalid DRM configuration is reported with the title id and
        // INVALID_DRM_CONFIGURATION, and playback stops before the controller or URI are set.
        if (D.D) Log.d(TAG, "DRM Server URI is wrong" + i);
        //Send Error Intent to the player app and Finish
        Intent Int = new Intent(NOOK_VIDEO_PLAYER_ERROR);
        Int.putExtra("Title_EAN", mTitleId);
        Int.putExtra("ErrorType", INVALID_DRM_CONFIGURATION);
        mContext.sendBroadcast(Int);
        onCompletion();
        return;
    }
    // In the DRM case the constructor has already built the controller, so it is created here only
    // on the unencrypted path.
    if (mController == null) {
        mController = new MovieControllerOverlay(mContext, mEan != null);
        ((ViewGroup) mRootView).addView(mController.getView());
        mController.setListener(this);
        mController.setCanReplay(mCanReplay);
    }

    if (D.D) Log.d(TAG, "Before setVideoURI: " + mUri);
    mVideoView.setVideoURI(mUri);
    if (D.D) Log.d(TAG, "After setVideoURI: " + mUri);

    // Each call starts a new HandlerThread for speed playback; onDestroy quits its looper.
    HandlerThread thread = new HandlerThread("SpeedVideoThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
    thread.start();
    mSpeedViewThread = new SpeedViewHandler(mVideoView, thread.getLooper());
    // Capturing the MediaPlayer here is what enables the controller callbacks that check
    // mMediaPlayer. The duration feeds progress display and the download-limit math.
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (D.D) Log.d(TAG,"onPrepared " + Thread.currentThread().getName()
                        + " mp playing? " + mp.isPlaying());

            mMediaPlayer = mp;
            mTotalDuration = mMediaPlayer.getDuration();

            mMediaPlayer.setOnInfoListener(MoviePlayer.this);
                if(mController != null) {
                if(mShouldBePlaying)
                    mController.showPlaying();
                else
                    mController.showPaused();
            }
        }
    });

    mVideoView.setZOrderMediaOverlay(true);
    mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    mUiHandler.sendEmptyMessage(VIDEO_SYSTEM_UI);

    //Set the Closed Caption Listening
    if ((true == mEnableCCOption) && (true == mClosedCaptionSupport)) {
        try {
            String CCURLPath = "file://" + mClosedCaptionPath;
            URL CCUrl = new URL(CCURLPath);
            if (D.D) Log.d(TAG, "setting closedCaptions listener for " + CCUrl);
            mVideoView.setClosedCaptionListener(CCUrl, mClosedCaptionListener);
        } catch (MalformedURLException e) {
                Log.d(TAG, "MalformedURL for ClosedCaptioning - Cannot enable");
        }
    }

    if (D.D) Log.d(TAG, "before HDMI register");
    mHDMIPluggedReceiver = new HDMIPluggedReceiver();
    mHDMIPluggedReceiver.register();
    if (D.D) Log.d(TAG, "after HDMI register");

    if (D.D) Log.d(TAG, "before mAudioBecomingNoisyReceiver register");
    mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
    mAudioBecomingNoisyReceiver.register();
    if (D.D) Log.d(TAG, "after mAudioBecomingNoisyReceiver register");

    if(D.D) Log.d(TAG, "before ClosedCaptionDownload register");
    mClosedCaptionDownloadReceiver = new ClosedCaptionDownload();
    mClosedCaptionDownloadReceiver.register();
    if(D.D) Log.d(TAG, "before ClosedCaptionDownload register");

    // Blocking playback preparation is queued on the background thread after all UI wiring is
    // done.
    mBackgroundHandler.obtainMessage(PREPARE_URIS, intent).sendToTarget();
}

private void prepareURIsBackground(Intent intent) {
    try {
        Future<Boolean> prepared;
        if (intent != null && intent.getData() != null
                && intent.getData().toString().equals("vod://streaming")) {
            prepared = mVideoView.prepareForPlayback(PlaybackIntention.Streaming);
        } else {
            prepared = mVideoView.prepareForPlayback(PlaybackIntention.Offline);
        }
        Boolean result = prepared.get();
        if (result == null || !result) {
            if (D.D) Log.d(TAG, "Prepare for Playback returned false");
            mUiHandler.sendEmptyMessage(CMD_SHOW_INSUFF_ERROR);
            return;
        }
    } catch (Exception e) {
        if (D.D) Log.d(TAG, "Prepare for Playback returned Exception", e);
        Intent errorIntent = new Intent(NOOK_VIDEO_PLAYER_ERROR);
        errorIntent.putExtra("Title_EAN", mTitleId);
        errorIntent.putExtra("ErrorType", INVALID_DRM_CONFIGURATION);
        mContext.sendBroadcast(errorIntent);
        onCompletion();
        return;
    }
    if (D.D) Log.d(TAG, "After prepareForPlayback");

    // Broadcasts a pause command to the music service so other audio stops before the video
    // starts.
    Intent i = new Intent("com.android.music.musicservicecommand");
    i.putExtra("command", "pause");
    mActivity.sendBroadcast(i);

    if (D.D) Log.d(TAG, "in prepareUrisBackground: mDrmType: " + mDrmType);
    // Unencrypted titles resume from the Bookmarker, DRM titles from the position gathered during
    // background init. More than 1 ms offers the resume dialog, otherwise playback starts from the
    // beginning.
    if (mDrmType == 0) {
        int bookmark = mBookmarker.getBookmark(mUri);
        if (D.D) Log.d(TAG, "got bookmark " + bookmark + " for URI: " + mUri);
        if (bookmark > 1) {
            mUiHandler.obtainMessage(RESUME_DIALOG, bookmark, 0).sendToTarget();
        } else {
            mUiHandler.sendEmptyMessage(RESTART);
        }
    } else if (mDrmType == 1) {
        if (mVideoPosition > 1) {
            mUiHandler.obtainMessage(RESUME_DIALOG, mVideoPosition, 0).sendToTarget();
        } else {
            mUiHandler.sendEmptyMessage(RESTART);
        }
    }
    // Sent after the dialog or start message, so the volume bar refresh is handled after it on the
    // UI thread.
    mUiHandler.sendEmptyMessage(INIT);
}

/**
 * Wires the view's error, completion and touch listeners, reads the drmscheme extra, and posts
 * mSetupPlayAction to the background thread. For DRM titles the controller is built at once and
 * shows loading, so the screen responds while setup runs.
 */
public MoviePlayer(View rootView, MovieActivity movieActivity, Intent intent,
        Bundle savedInstance, boolean canReplay)
{
    mRootView = rootView;
    mActivity = movieActivity;
    mIntent = intent;
    mSavedInstance = savedInstance;
    mCanReplay = canReplay;

    // Get the Context of the entire Application
    mContext = movieActivity.getApplicationContext();
    mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    // The root view must contain R.id.video_surface_view; every playback call goes through this
    // view.
    mVideoView = (BNVideoView) rootView.findViewById(R.id.video_surface_view);
    mVideoView.setOnErrorListener(this);
    mVideoView.setOnCompletionListener(this);
    mVideoView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (mController != null) {
                mController.show();
            }
            return true;
        }
    });

    mBookmarker = new Bookmarker(movieActivity);
    mUri = null;
    mSessionId = null;
    mController = null;
    mEnableCCOption = false;
    mClosedCaptionSupport = false;
    mVideoPosition = 0;
    mShowCC = false;

    // The ean comes from the activity's launch intent rather than the intent parameter; the DRM
    // init path may replace it with the product's locker ean.
    Intent intentExtra = mActivity.getIntent();
    if (intentExtra != null) {
        Bundle extras = intentExtra.getExtras();
        if (extras != null) {
            mEan = extras.getString("product_details_ean");
        }
    }
    createBackgroundHandler();

    mDrmType = intent.getIntExtra("drmscheme", 0);
    if (mDrmType == 0) {
        mBackgroundHandler.removeCallbacks(mSetupPlayAction);
        mBackgroundHandler.postDelayed(mSetupPlayAction, 25);
    } else {
        if (mController == null) {
            mController = new MovieControllerOverlay(mContext, mEan != null);
            ((ViewGroup) rootView).addView(mController.getView());
            mController.setListener(this);
            mController.setCanReplay(canReplay);
            mController.showLoading();
            mUiHandler.removeMessages(CMD_REPLAY);
            mUiHandler.sendEmptyMessageDelayed(CMD_REPLAY, 10);
        }
        if (D.D) Log.d(TAG, "Making the playback Async");
        mBackgroundHandler.removeCallbacks(mSetupPlayAction);
        mBackgroundHandler.postDelayed(mSetupPlayAction, 25);
    }
}

/**
 * Playlist player: it initializes only when the omap.enhancement system property is true, and
 * otherwise leaves the view, controller, receivers and URI null. It prepares playback
 * synchronously on the calling thread, blocking until the Future returns.
 */
public MoviePlayer(View rootView, MovieActivity movieActivity,
        Bundle savedInstance, boolean canReplay,
        String[] videoUriStrings, String[] titleStrings, int repeatCount)
{
    mRootView = rootView;
    mIntent = null;
    mSavedInstance = savedInstance;
    mCanReplay = canReplay;

// Do the initialization only on OMAP platform

    if("true".equals(System.getProperty("omap.enhancement"))){

    // Get the Context of the entire Application
        mContext = movieActivity.getApplicationContext();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mVideoView = (BNVideoView) rootView.findViewById(R.id.video_surface_view);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mController.show();
                return true;
            }
        });

        mBookmarker = new Bookmarker(movieActivity);
        mActivity = movieActivity;
        Intent intent = mActivity.getIntent();
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
            if (extras!= null) {
                mEan = extras.getString("product_details_ean");
            }
        }

        createBackgroundHandler();

        mVideoUriStrings = videoUriStrings;

        // Only the first URI is parsed now; SHOW_END_MESSAGE parses the others as the playlist
        // advances.
        UriArrayLength = mVideoUriStrings.length;
        mVideoUris = new Uri[UriArrayLength];
        mTitles = titleStrings;
        //Parsing the first uri of the array
        mUri = Uri.parse(mVideoUriStrings[mCurrentUriIx]);
        mVideoUris[mCurrentUriIx] = mUri;
        mRepeatCnt = repeatCount;

        //Initialize the controller layer
        DrmScheme drmScheme = DrmScheme.UNENCRYPTED;
        mController = new MovieControllerOverlay(mContext, mEan != null);
        ((ViewGroup) rootView).addView(mController.getView());
        mController.setListener(this);
        mController.setCanReplay(canReplay);

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        try {
            String driod_dnld_url = "";
            String drmURL = driod_dnld_url;
            if(TextUtils.isEmpty(drmURL)) {
                drmURL = "http://license-server.example/drm/license";
            }
            mVideoView.initializeDefaultDrmConfiguration(drmURL);
        } catch (InvalidDrmConfigurationException i) {
            if(D.D) Log.d(TAG, "DRM Server URI is wrong" + i);
        }
        mVideoView.setVideoURI(mUri);
        // This constructor never assigns mDrmType, so it holds its initial 0 and the scheme set
        // here is unencrypted.
        if(mDrmType == 0) {
            drmScheme = DrmScheme.UNENCRYPTED;
        } else if (mDrmType == 1) {
            drmScheme = DrmScheme.WIDEVINE_WVM;
        }
        mVideoView.setDrmScheme(drmScheme);
        try {
            Future<Boolean> m = mVideoView.prepareForPlayback(PlaybackIntention.Streaming);
            m.get();
        } catch (Exception e) {
            if (D.D) Log.d(TAG, "prepareForPlayback is wrong: " + e.getMessage());
        }

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        mController.show();
        return true;
            }
        });

        mVideoView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            mController.show();
                        }
                    }
                });

        mHDMIPluggedReceiver = new HDMIPluggedReceiver();
        mHDMIPluggedReceiver.register();

        mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
        mAudioBecomingNoisyReceiver.register();

        mClosedCaptionDownloadReceiver = new ClosedCaptionDownload();
        mClosedCaptionDownloadReceiver.register();

        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        movieActivity.sendBroadcast(i);

    // Get Saved instances.

        if (savedInstance != null) { // this is a resumed activity
            mVideoPosition = savedInstance.getInt(VIDEO_POSITION, 0);
            mResumeableTime = savedInstance.getLong(RESUMEABLE_TIME, Long.MAX_VALUE);
            mIsPlaying = savedInstance.getBoolean("player-state", false);
            if(mIsPlaying == true) {
                mController.showPlaying();
                mShouldBePlaying = true;
                mVideoView.start();
            } else {
                mShouldBePlaying = false;
                mController.showPaused();
            }

            mVideoView.suspend();
            mHasPaused = true;
        } else {
          // A fresh start checks the bookmark directly on the constructing thread and either
          // offers the resume dialog or starts.
          int bookmark = mBookmarker.getBookmark(mUri);
          if (D.D) Log.d(TAG, "got bookmark " + bookmark + " for URI: " + mUri);
          if (bookmark > 1) {
            showResumeDialog(movieActivity, bookmark);
          } else {
            startVideo();
          }
        }
        mUiHandler.sendEmptyMessage(INIT);
    }else{
        mContext = null;
        mVideoView = null;
        mBookmarker = null;
        mUri = null;
        mAudioBecomingNoisyReceiver = null;
        mHDMIPluggedReceiver = null;
        mClosedCaptionDownloadReceiver = null;
        mController = null;
    }
}

/**
 * Hides the navigation bar only when asked to hide; the VIDEO_SYSTEM_UI listener brings the
 * controller back once the bar reappears.
 */
private void showSystemUi(boolean visible) {
    if (!visible) {
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mVideoView.setSystemUiVisibility(flag);
    }
}

/**
 * The play state is saved only when the omap.enhancement property is true, matching the only
 * restore path in the playlist constructor.
 */
public void onSaveInstanceState(Bundle outState) {
    outState.putInt(VIDEO_POSITION, mVideoPosition);
    outState.putLong(RESUMEABLE_TIME, mResumeableTime);
    if("true".equals(System.getProperty("omap.enhancement"))){
        outState.putBoolean("player-state", mIsPlaying);
    }
}

/**
 * When launched with the Launcher extra naming the remote service, it seeks and plays without
 * asking. Otherwise it offers resume or restart, and cancelling ends playback. The bookmark is in
 * ms, so 125000 is shown as 125 s, m=2 s=5.
 */
private void showResumeDialog(Context context, final int bookmark) {
    if (mHasPaused) return;
    if ((mIntent != null) && (mIntent.getStringExtra("Launcher") != null) && (mIntent.getStringExtra("Launcher").equals("com.lorvoro.BTRemoteSrv"))) {
        seekTo(bookmark);
        startVideo();
    } else {
        AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.resume_playing_title);
        builder.setMessage(String.format(
                context.getString(R.string.resume_playing_message),
                formatDuration(context, bookmark / 1000)));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCompletion();
            }
        });
        builder.setPositiveButton(
            R.string.resume_playing_resume, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    seekTo(bookmark);
                    startVideo();
                }
            });
        builder.setNegativeButton(
            R.string.resume_playing_restart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startVideo();
                }
            });
      if (!mActivity.isFinishing()) {
          builder.show();
      }
   }
}
/**
 * Order matters: speed is reset, pending UI messages are dropped so queued dialogs and starts
 * never run, the view is suspended only if content was prepared, and the background queue is
 * cleared before the position save is queued.
 */
public void onPause() {
    mHasPaused = true;
    if (D.D) Log.d(TAG,"onPause() mediaPlaery=" + mMediaPlayer + " mVideoPosition " + mVideoPosition);
    if (mSpeedRate != 0) {
        setSpeedToNormal();
    }
    if (mUiHandler != null) {
        mUiHandler.removeCallbacksAndMessages(null);
    }
    if (mVideoView != null) {
        if("true".equals(System.getProperty("omap.enhancement"))){
            mIsPlaying = mVideoView.isPlaying();
        }
        if (mMediaPlayer != null) {   //Only Suspend when we start a Content
            mVideoView.suspend();
        }
    }
    // With RESUMEABLE_TIMEOUT at 0, an onResume in any later millisecond finds the deadline passed
    // and leaves the video paused.
    mResumeableTime = System.currentTimeMillis() + RESUMEABLE_TIMEOUT;

    if (mBackgroundHandler != null) {
        // Clearing first cancels pending CMD_CHECKTIME polls and a not-yet-run mSetupPlayAction,
        // so CMD_ONPAUSE is the next work on that thread.
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.obtainMessage(CMD_ONPAUSE, mVideoPosition, mVideoView.getDuration()).sendToTarget();
    }
    // A mute set in the player is lifted while it is paused and applied again in onResume.
    if(mIsMute){
       mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    if (mController != null) {
        mController.showPaused();
    }

    onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.playbackstatus", "MOVIEPLAYERSTOPPED");
    // Sends control value 0 here; startVideo and onResume send 1.
    broadcastPauseResumeUserDownloads(false);
}
/**
 * If content was never prepared but a URI exists after a pause, playback starts afresh. Otherwise
 * a paused player seeks back to the saved position, resumes the view, and stays paused if the
 * deadline has passed. Position polling restarts in both of those other cases.
 */
public void onResume() {
    if (D.D) Log.d(TAG, "onResume() mediaPlaery=" + mMediaPlayer);
    if(mMediaPlayer == null && mUri != null && mHasPaused) {
        startVideo();
    } else {
        if (mHasPaused) {
           if (D.D) Log.d(TAG, "onResume, mVideoPosition="+ mVideoPosition);
           if( mVideoPosition > 0) {
               mController.showLoading();
               seekTo(mVideoPosition);
           }
           mVideoView.resume();
           if (D.D) Log.d(TAG, "onResume. is playing? " + mVideoView.isPlaying());
           if (System.currentTimeMillis() > mResumeableTime) {
              pauseVideo();
              setProgress(mVideoPosition);
           }
           broadcastPauseResumeUserDownloads(true);
        }

        if (mBackgroundHandler != null) {
            mBackgroundHandler.sendEmptyMessage(CMD_CHECKTIME);
        }
    }
    if(mIsMute){
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }
}

/**
 * Stops playback, the file observer and the receivers, applies the 5 s reset to the position, and
 * hands the streaming helper to the application. It then queues CMD_ONDESTROY, which updates the
 * locker and quits the background looper, before it quits the speed thread and destroys the
 * controller.
 */
public void onDestroy() {

    //send RemoteService a communication intent
    onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.playbackstatus", "MOVIEPLAYERSTOPPED");
   if (D.D) Log.d(TAG,"destroying onDestroy");
    mVideoView.suspend();
    mVideoView.stopPlayback();

    if (mDownloadFileObserver != null) {
        mDownloadFileObserver.stopWatching();
        mDownloadFileObserver = null;
    }

    // Receivers are created only during UI init, so the null checks cover a player destroyed
    // before setup finished.
    if (mAudioBecomingNoisyReceiver != null) {
        mAudioBecomingNoisyReceiver.unregister();
    }
    if (mClosedCaptionDownloadReceiver != null) {
        mClosedCaptionDownloadReceiver.unregister();
    }

    if (mHDMIPluggedReceiver != null) {
        mHDMIPluggedReceiver.unregister();
    }

    // For a 600000 ms title, a position of 597000 reaches the end window (597000 + 5000 >= 600000)
    // and 3000 falls in the start window, so both reset to 0.
    if (mVideoPosition > 0 && mTotalDuration > 0) {
        if ( (mVideoPosition + (ERROR_POSITION_MS *MS_PER_SEC) >= mTotalDuration) ||
            ((mVideoPosition) < (ERROR_POSITION_MS * MS_PER_SEC))) {
            // when position is within 5 sec of the begining or the end - reset it
            if (D.D) Log.d(TAG, "resetting videoPosition, as it's less then 5 sec delta");
            mVideoPosition = 0;
        }
    }

    if (mNookVideoStreamingUtil != null) {
        // The streaming helper and final position go to the application singleton. The background
        // handler clears the field after its own locker update.
        VODPlayerApp.getInstance().enqueueVideoUtils(mNookVideoStreamingUtil, mVideoPosition);
    }

    if (mBackgroundHandler != null) {
        mBackgroundHandler.sendEmptyMessage(CMD_ONDESTROY);
    }
    mNookVideoDownloadUtil = null;
    // The offline helper and caption listener are released and the audio effect parameters enabled
    // at playback start are switched off.
    mClosedCaptionListener = null;
    mAudioManager.setParameters("srs_cfg:trumedia_enable=0;");
        if (mSpeedViewThread != null) {
            mSpeedViewThread.quit();
            mSpeedViewThread = null;
        }

    if(mController != null){
        mController.onDestroy();
    }
}

private static final int RESUMEABLE_TIMEOUT = 0;

// Schedules a position check on the background thread.
private void scheduleProgressCheck() {
    // Polling continues from the CMD_CHECKTIME case, which reschedules itself.
    mBackgroundHandler.sendEmptyMessageDelayed(CMD_CHECKTIME, CHECK_POSITION_STEP);
}

/**
 * Skipped entirely while the user drags the seek bar. During a download, reaching the playable
 * limit stops fast forward and pauses. The value shown may be the pending seek target, and the UI
 * updates only while the controller is showing. It returns the position shown, or 0 when skipped.
 */
private int setProgress(int position) {
    if (mDragging) return 0;

    if(mDownloadingFileProgress > 0 && mVideoView != null) {
        long max = getMaxDownloadedDuration();
        if (mTotalDuration > 0 && position >= max && max > -1 ){
            if (mSeekingToPosition != Integer.MIN_VALUE) {
                mSeekingToPosition = Integer.MIN_VALUE;
            }
            if (mSpeedRate != 0 && mSpeedDirection == 1) {
                if (D.D) Log.d(TAG, "stoping fast forward, as we reached max downloaded duration: " + max);
                setSpeedToNormal();
            }
            if (mVideoView.isPlaying()) {
                if (D.D) Log.d(TAG, "pausing video, as we reached max downloaded duration: " + max);
                pauseVideo();
            }
        }
    }

    // After a seek to 60000 ms, a reported 2000 differs by 58000, so 60000 stays on screen. Once
    // the player reports 58000 the gap is within 5000, and the pending target is cleared.
    if (mSeekingToPosition > Integer.MIN_VALUE) {
        if (Math.abs(mSeekingToPosition - position) > 5000) {
            position = mSeekingToPosition;
        }else {
            mSeekingToPosition = Integer.MIN_VALUE;
        }
    }
    mVideoPosition = position;

    if (!mShowing) return 0;

    // The CC button follows mEnableCCOption on each progress update, and showing it also tells the
    // remote service the option is available.
    if (true == mEnableCCOption) {
        if (!mController.isCCButtonVisible()) {
            if (D.D) Log.d(TAG, "Enable ClosedCaptioning Button");
            mController.setCCButtonVisible(true);
            onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.CCStatus", "CCOPTIONENABLE");
        }
    } else {
        if(mController.isCCButtonVisible()) {
            if (D.D) Log.d(TAG, "Disable ClosedCaptioning Button");
            mController.setCCButtonVisible(false);
        }
    }
    // The time bar is frozen during buffering, while mVideoPosition still updates.
    if (!mBuffering) mController.setTimes(position, mTotalDuration);

    return position;
}

/**
 * A null URI shows a toast and finishes the activity. Otherwise it sets the controller state,
 * starts the view, begins polling and enables audio parameters. It queues the first-play update
 * and the rental sync check on the background thread, and resumes downloads.
 */
private void startVideo() {
    if (mUri == null) {
        // Show the toast.
        Toast.makeText(mContext, R.string.video_no_uri, Toast.LENGTH_SHORT).show();
        mActivity.finish();
    } else {
    if (D.D) {
      String msg = "calling StartVideo, activity running? "
              + (!mActivity.isFinishing()) +
              " hasPaused? " + mHasPaused;
     Log.d(TAG, msg);
    }
        String scheme = mUri.getScheme();
    // A DRM title whose URI is neither http nor rtsp, such as a downloaded file, shows playing at
    // once. Any other URI shows loading until CMD_REPLAY sees the view playing.
    if(!"http".equalsIgnoreCase(scheme) && !"rtsp".equalsIgnoreCase(scheme) && mDrmType == 1) {
        mController.showPlaying();
        } else {
        mController.showLoading();
            mUiHandler.removeMessages(CMD_REPLAY);
            mUiHandler.sendEmptyMessageDelayed(CMD_REPLAY, 250);
        }

        mShouldBePlaying = true;
        mVideoView.start();
            setProgress(mVideoPosition);
            scheduleProgressCheck();
            mAudioManager.setParameters("srs_cfg:trumedia_enable=1;srs_cfg:trumedia_preset=1;srs_cfg:vol_int_enable=1;");
        if (mProduct != null) {
            mBackgroundHandler.obtainMessage(CMD_UPDATE_VIDEOPLAYED_FIRST_TIME, mProduct).sendToTarget();
        }
        // Queued even when mProduct is null, since the rental check uses mEan rather than the
        // product.
        mBackgroundHandler.obtainMessage(CMD_SEND_START_RENTED_INTENT, mProduct).sendToTarget();
        broadcastPauseResumeUserDownloads(true);
    }
}

/**
 * Only DRM sessions with a streaming helper broadcast the download control, sending 1 or 0 for all
 * non-user downloads.
 */
private void broadcastPauseResumeUserDownloads(boolean pause) {
    if (mDrmType == 1 && mNookVideoStreamingUtil != null) {
        Intent i = new Intent(INTENT_SEND_RESUME_PUASE_FOR_USER_DOWNLOADS);
        i.putExtra("com.bn.nook.download.EXTRA_CONTROL", pause ? 1 : 0);
        i.putExtra("com.lorvoro.download.extra.CONTROL_ALL_NON_USER_DOWNLOAD", true);
        mContext.sendBroadcast(i);
        if (D.D) Log.d(TAG, "broadcasting " + INTENT_SEND_RESUME_PUASE_FOR_USER_DOWNLOADS + " "
                + (pause ? 1 : 0));
    }
}

/**
 * Resumes without the loading state, the rental check or the first-play update that startVideo
 * performs.
 */
private void playVideo() {
    mShouldBePlaying = true;
    mVideoView.start();
    mController.showPlaying();

    setProgress(mVideoPosition);
    scheduleProgressCheck();
    // Enable TruMedia Software Volume Effect through VendorEffects
    mAudioManager.setParameters("srs_cfg:trumedia_enable=1;srs_cfg:trumedia_preset=1;srs_cfg:vol_int_enable=1;");
}

private void pauseVideo() {
    mVideoView.pause();
    mController.showPaused();
    mShouldBePlaying = false;
}

/**
 * Drops every pending UI message so queued dialogs or starts don't run after the error, then shows
 * the error state.
 */
public boolean onError(MediaPlayer player, int what, int extra) {
    if (D.D) Log.d(TAG,"onError ");
    mUiHandler.removeCallbacksAndMessages(null);
    mUiHandler.obtainMessage(ERROR_DIALOG, "").sendToTarget();
    return false;
}

/**
 * Goes through the UI queue because SpeedViewHandler calls this from its own thread.
 */
public void onCompletion(MediaPlayer mp) {
    // Show the end screen on the UI thread through the message queue.
    mUiHandler.sendEmptyMessage(SHOW_END_MESSAGE);
}

public void onCompletion() {
}

/**
 * Speed playback is halted while buffering. If buffering lasts 5 s, CMD_ENDSPEED returns to normal
 * speed; onBufferingEnd cancels that and resumes the speed run from the current point.
 */
private void onBufferingStart() {
    mBuffering = true;
    if (mSpeedRate != 0) {
        mSpeedViewThread.stopSpeedVideo();
        mUiHandler.sendEmptyMessageDelayed(CMD_ENDSPEED, 5000);
    }
    mUiHandler.sendEmptyMessageDelayed(SHOW_BUFFERING_MESSAGE, 200);
}

private void onBufferingEnd() {
    mBuffering = false;
    mController.onBufferingEnd();
    mUiHandler.removeMessages(CMD_ENDSPEED);
    mUiHandler.removeMessages(SHOW_BUFFERING_MESSAGE);
    if (mSpeedRate != 0) {
        mSpeedViewThread.startSpeedVideo(mSpeedDirection * getAppropriateSpeed());
    }
}

/**
 * A null URI, a file scheme or a bare path uses the local table, and anything else the streaming
 * table. At rate 2, local gives 20 and streaming 10. mSpeedRate must be 0 to 3.
 */
int getAppropriateSpeed() {
    int speed;
    if (mUri == null ||
        ("file".equals(mUri.getScheme())) ||
        mUri.toString().startsWith("/")) {
        speed = SPEED[mSpeedRate];
    }
    else {
        speed = STREAMING_SPEED[mSpeedRate];
    }

    return speed;
}

/**
 * Buffering start and end are forwarded to the UI thread and reported as handled; other info codes
 * are left unhandled.
 */
public boolean onInfo(MediaPlayer mp, int what, int extra) {
    switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(TAG, "MoviePlayer STARTED buffering.");
                mUiHandler.sendEmptyMessage(MEDIA_PLAYER_BUFFERING_ENABLE_CONTROLS);
            return true;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(TAG, "MoviePlayer FINISHED buffering.");
                mUiHandler.sendEmptyMessage(MEDIA_PLAYER_BUFFERING_DISABLE_CONTROLS);
            return true;
        default:
                if(D.D) Log.d(TAG, "MoviePlayer discard info: " + what);
            return false;
        }
}

/**
 * Ignored until prepared. In speed mode a press only returns to normal speed. Otherwise it
 * toggles, and before playing it marks the saved position as a pending seek so setProgress keeps
 * showing it until the player catches up.
 */
@Override
public void onPlayPause() {
    if (mMediaPlayer == null)
        return;
    if (mSpeedRate != 0) {
        setSpeedToNormal();
    }
    else {
        if (mVideoView.isPlaying()) {
            pauseVideo();
            mSpeedRate = 0;
            mSpeedViewThread.stopSpeedVideo();
        } else {
            if (mSeekingToPosition == Integer.MIN_VALUE && mVideoPosition != 0) {
                mSeekingToPosition = mVideoPosition;
            }

            setSpeedToNormal();
            playVideo();
            mBackgroundHandler.obtainMessage(CMD_SETVOLUME,FULL_VOLUME).sendToTarget();
        }
    }
}

@Override
public void onSeekStart() {
    if (mMediaPlayer == null)
        return;
    // While mDragging is true, setProgress ignores player positions so the bar follows the user's
    // finger.
    mDragging = true;
    setSpeedToNormal();
}

@Override
public void onSeekMove(int time) {
    if (mMediaPlayer == null)
        return;

    // A seek past the estimated downloaded limit is pulled back to the limit.
    if (mDownloadingFileProgress > 0) {
        long max = getMaxDownloadedDuration();
        if (max > -1 && max < time) {
            time = (int)max;
        }
    }
    seekTo(time);

}

@Override
public void onSeekEnd(int time) {
    if (mMediaPlayer == null)
        return;

    mDragging = false;

    if (mDownloadingFileProgress > 0) {
        long max = getMaxDownloadedDuration();
        if (max > -1 && max < time) {
            time = (int)max;
        }
    }

    seekTo(time);
    // Polling restarts, because the drag may have left no CMD_CHECKTIME queued.
    scheduleProgressCheck();
}

@Override
public void onShown() {
    mShowing = true;
    // With HDMI connected, the screen is dimmed while the controller is hidden and restored while
    // it is shown.
    if (mHDMIplugged) {
        dimScreen(false);
    }
    setProgress(mVideoPosition);
    scheduleProgressCheck();

    showSystemUi(true);
}

@Override
public void onHidden() {
    mShowing = false;
    if (mHDMIplugged) {
        dimScreen(true);
    }
    showSystemUi(false);
}

@Override
public void onReplay() {
    startVideo();
}

/**
 * Switching from rewind resets the rate, so the first forward press uses index 1. Presses step
 * through 5, 20 and 60 for local files, and a fourth press returns to normal speed.
 */
@Override
public void onFastForward() {
    if (mMediaPlayer == null)
        return;
    if (mSpeedDirection == -1) {
        mSpeedDirection = 1;
        mSpeedRate = 0;

    }
    increaseSpeed();
}

@Override
public void onFastRewind() {
    if (mMediaPlayer == null)
        return;

    if (mSpeedDirection == 1) {
        mSpeedDirection = -1;
        mSpeedRate = 0;
    }
    increaseSpeed();
    if (mSpeedRate == 0) {
    }
}

private void increaseSpeed() {
    mSpeedRate++;
    // Index 4 is past the end of both speed tables, so the rate wraps back to normal.
    if (mSpeedRate > SPEED.length - 1) {
        setSpeedToNormal();
    }
    else {
        startSpeedUp();
    }
}

private void startSpeedUp() {
    mSpeedViewThread.startSpeedVideo(mSpeedDirection * getAppropriateSpeed());
    mController.showSpeed(mSpeedDirection, mSpeedRate);
    // Audio is muted through the background thread for as long as speed playback runs.
    mBackgroundHandler.obtainMessage(CMD_SETVOLUME, MUTE_VOLUME).sendToTarget();
}

/**
 * Null checks let onPause call this before UI init has created the speed thread, controller or
 * background handler.
 */
private void setSpeedToNormal() {
    mSpeedDirection = 1;
    mSpeedRate = 0;
    if (mSpeedViewThread != null) {
    mSpeedViewThread.stopSpeedVideo();
    }
    if (mController != null) {
    mController.hideSpeed();
    }
    if (mBackgroundHandler != null) {
        mBackgroundHandler.obtainMessage(CMD_SETVOLUME, FULL_VOLUME).sendToTarget();
    }
}

/**
 * Runs on the background thread through CMD_SETVOLUME. It does nothing before prepare, and ignores
 * IllegalStateException from a player in a state that rejects volume changes.
 */
private void setVolume(float volume) {
    try {
        if (mMediaPlayer == null)
            return;
        mMediaPlayer.setVolume(volume, volume);
    } catch (IllegalStateException e) {

    }

}

/**
 * Each call toggles captions and reports CCON or CCOFF to the remote service.
 */
@Override
public void onShowClosedCaption(){
    if (false == mShowCC) {
        if (D.D) Log.d(TAG,"Start showing CC " + mClosedCaptionPath);
        mShowCC = true;
        mVideoView.setClosedCaptionOn();
        onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.CCStatus", "CCON");
    } else {
        if (D.D) Log.d(TAG,"Stop showing CC " + mClosedCaptionPath);
        mShowCC = false;
        mVideoView.setClosedCaptionOff();
        onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.CCStatus", "CCOFF");
    }
}

/**
 * Converts a 0 to 1 fraction into a stream index and steps toward it one unit at a time. With a
 * max of 15 and volume 0.5, the target rounds to 8, so from index 5 it raises three times. A mute
 * is lifted first.
 */
@Override
public void onVolumeChanged(float volume) {
    if(mIsMute){
        onVolumeMute();
    }
    int currentIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int targetIndex = Math.round(volume * mMaxVolume);
    if (D.D) Log.d(TAG, "current Index: " + currentIndex + " volume: " +
                                volume + " targetIndxed: " + targetIndex);

    int delta = Math.abs(currentIndex - targetIndex);
    if (currentIndex > targetIndex) {
        for (int i = 0; i < delta; i++) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                                    AudioManager.ADJUST_LOWER, 
                                    0);
        }
    } else if (currentIndex < targetIndex) {
        for (int i = 0; i < delta; i++) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE,
                                    0);
        }
    }

}

/**
 * If muted, the stream is unmuted and set to 0, so this press raises it to 1 rather than jumping
 * back to the old level.
 */
@Override
public void onVolumeUp() {
     if (mController != null) {
         if(mIsMute){
             onVolumeMute();
             mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
         }
         mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                         AudioManager.ADJUST_RAISE,
                                         0);

         mController.onVolumeChanged(getCurrentVolume());

    }
}

/**
 * Without HDMI, volume down works like volume up in reverse. With HDMI, the first press mutes and
 * reports 0, and later presses do nothing while still muted.
 */
public void onVolumeDown() {
    // With HDMI plugged, volume down mutes instead of lowering the volume
    if (mController != null) {
        if(!mHDMIplugged){
            if(mIsMute){
                onVolumeMute();
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                        AudioManager.ADJUST_LOWER,
                                            0);

            mController.onVolumeChanged(getCurrentVolume());
        } else if(mHDMIplugged && !mIsMute) {
            mIsMute = !mIsMute;
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mIsMute);
            mController.onVolumeChanged(0);
        }
    }
}

/**
 * Toggles the stream mute and reports the resulting level to the controller.
 */
@Override
public void onVolumeMute() {
    if(mController != null){
        mIsMute = !mIsMute;
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mIsMute);
        mController.onVolumeChanged(getCurrentVolume());
        }
}

public void onFullScreen() {
    mIsFullScreen = !mIsFullScreen;
}

/**
 * Opens the product details for the current ean and closes the player.
 */
@Override
public void onInfo() {
    String ean = mEan;
    LaunchUtils.showProductDetails(mContext, ean, null);
    mActivity.finish();
}

/**
 * Returns the stream index as a fraction of mMaxVolume, so 6 of 15 gives 0.4.
 */
private float getCurrentVolume() {
    return (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mMaxVolume;
}

/**
 * onFullScreen flips the flag, so a configuration change leaves the player out of full screen.
 */
public void onConfigurationChanged() {
    if (mController != null)
        mController.onConfigurationChanged();
    if (mIsFullScreen) {
        onFullScreen();
    }
}

@Override
public void onFinish() {
    mActivity.finish();
}

/**
 * The fulfillment ean, when known, is appended after '#', so CCON becomes CCON#<ean>.
 */
@Override
public void onUpdatePlaybackStatustoBTService(String command, String status) {
    String statusEan;
    if (mFullfillmentEan != null)
        statusEan = status + "#" + mFullfillmentEan;
    else
        statusEan = status;

    Intent message = new Intent(command);
    message.putExtra("Command", statusEan);
    mContext.sendBroadcast(message);
}

/**
 * Repeated presses of non-volume keys are claimed if they are media keys but trigger nothing, so a
 * held play key toggles only once. Volume repeats keep adjusting. Next and previous are consumed
 * without action.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;
    if (event.getRepeatCount() > 0 && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
            && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
        handled = isMediaKey(keyCode);
    } else {
       switch (keyCode) {
           case KeyEvent.KEYCODE_VOLUME_MUTE:
               onVolumeMute();
           break;

           case KeyEvent.KEYCODE_VOLUME_DOWN:
               onVolumeDown(); // Give the ability to change the volume
               if(mController != null){
                  mController.show();
               }
           break;

           case KeyEvent.KEYCODE_VOLUME_UP:
               onVolumeUp(); // Give the ability to change the volume
               if(mController != null){
                  mController.show();
               }
           break;

           case KeyEvent.KEYCODE_HEADSETHOOK:
           case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
               if (mVideoView.isPlaying()) {
                   pauseVideo();
               } else {
                   playVideo();
               }
           break;

           case KeyEvent.KEYCODE_MEDIA_NEXT:
           case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
           break;

           case KeyEvent.KEYCODE_MEDIA_PLAY:
               if (!mVideoView.isPlaying()) {
                   playVideo();
               }
           break;

           case KeyEvent.KEYCODE_MEDIA_PAUSE:
               if (mVideoView.isPlaying()) {
                   pauseVideo();
               }
           break;

           default:
               handled = false;
           break;
        }
    }
    return handled;
}

  /**
   * Volume key releases refresh the bar unless HDMI is connected; other releases are claimed only
   * for media keys.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = true;
    if (!mHDMIplugged && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
      keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
          updateVolumeBar();
    } else {
        handled = isMediaKey(keyCode);
    }
    return handled;
}

private void updateVolumeBar() {
    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    mController.onVolumeChanged((float) volume / mMaxVolume);
}

private static boolean isMediaKey(int keyCode) {
    switch (keyCode) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        return true;
    }
    return false;
}

/**
 * Queued after the dialog or start messages, so the volume bar is filled in once playback begins.
 */
private void init() {
    mUiHandler.sendEmptyMessage(UPDATE_VOLUME_BAR);
}

/**
 * Runs on the background thread. For DRM titles it reads title data from the trailer extras or the
 * marshalled product, then finds captions and either resolves a streaming URL and locker position
 * or starts download tracking and license retrieval. Unencrypted titles just take the intent URI.
 * Every early return skips CMD_INITMOVIE_PLAYER_UI, so the UI is never built.
 */
private void initMoviePlayerOnBackgroundThread(View rootView, MovieActivity movieActivity, Intent intent,
        Bundle savedInstance, boolean canReplay) {
    // This can be time consuming, so we do it on the background thread.
    long tt = SystemClock.uptimeMillis();

    ParcelableProduct pProduct = null;
    if (intent.hasExtra("marshalledParcelableProduct")) {
        byte[] marshalledProduct = intent.getExtras().getByteArray("marshalledParcelableProduct");
        pProduct = ParcelableProduct.fromBytes(marshalledProduct);
    }
    if (D.D) Log.d(TAG, "initMoviePlayerOnBackgroundThread with product: " + pProduct);
    if(mDrmType == 1) {
        if(DATA_URI_TRAILER.equalsIgnoreCase(intent.getDataString())){
            mTitleId = intent.getStringExtra("Title_EAN");
            mProfileID = intent.getLongExtra("Profile_ID", 0);
            mResolution = intent.getIntExtra("Resolution", 0);
        } else if (pProduct != null) {
            mTitleId = pProduct.getVideoTitleId();
            mProduct = pProduct;
            mFullfillmentEan = pProduct.getVideoFulfillmentEan();
            mEan = pProduct.getLockerEan();
            Profile.ProfileInfo currentUser = Profile.getCurrentProfileInfo(mContext.getContentResolver());
            mProfileID = currentUser.getId();
            mResolution = pProduct.getVideoResolution();
            mClosedCaptionSupport = pProduct.isCCAvailable();
            mClosedCaptionPath = intent.getStringExtra("CCFilePath");

        }

        // With no title id, an error broadcast carries TITLE_EAN_INVALID and playback stops.
        if (mTitleId == null) {
            //Cannot play the title ignore and exit
            Log.d(TAG, "BaseEAN is NULL, cannot honor playback request");
            /* Need to send an Intent to reflect the error */
            Intent Int = new Intent(NOOK_VIDEO_PLAYER_ERROR);
            Int.putExtra("Title_EAN", mTitleId);
            Int.putExtra("ErrorType", TITLE_EAN_INVALID);
            mContext.sendBroadcast(Int);
            onCompletion();
            return;
        }

        if (D.D) Log.d(TAG, "The Title ID is " + mTitleId);
        if (D.D) Log.d(TAG, "The Fullfillment ean is " + mFullfillmentEan);
        if (D.D) Log.d(TAG, "The Locker ean is " + mEan);
        if (D.D) Log.d(TAG, "The ProfileID is " + mProfileID);
        if (D.D) Log.d(TAG, "The Resolution is " + mResolution);
        if (D.D) Log.d(TAG, "Closed caption support is " + mClosedCaptionSupport);
        if (D.D) Log.d(TAG, "Closed caption path is " + mClosedCaptionPath);
        if (D.D) Log.d(TAG, "Video Position is " + mVideoPosition);

        if ((mEan != null) && (mController != null)) {
           //Enable the More Info Button
           mController.setShowInfo(true);
        }
        mVideoView.setDrmScheme(DrmScheme.WIDEVINE_WVM);

        if (true == mClosedCaptionSupport) {
            if (mClosedCaptionPath == null) {
               // No CC path was passed in, check if the file exists locally
                int EANIndex = mTitleId.lastIndexOf(":");
                EANIndex++;
                String EAN = mTitleId.substring(EANIndex);

                if (D.D) Log.d(TAG, "EAN corresponding to CC file " + EAN);
                String FileLocation =   mContext.getFilesDir().getAbsolutePath()
                        + "/B&N Downloads/ClosedCaption/" + EAN + ".smi";
                if (D.D) Log.d(TAG, "Checking for file path" + FileLocation);

                File closedCaptionFile = new File(FileLocation);
                if (true == closedCaptionFile.exists()) {
                        if (D.D) Log.d(TAG, "CC file exists");
                        mClosedCaptionPath = FileLocation;
                } else {
                        if(D.D) Log.d(TAG, "File " + FileLocation + "Does not exist");
                }
            }
        } else {
                // Send a BT Intent
                onUpdatePlaybackStatustoBTService("com.lorvoro.BTRemoteSrv.CCStatus", "CCNOTSUPPORTED");
        }

        Uri videoUri = intent.getData();
            if (videoUri.toString().equals("vod://streaming") ||
                    videoUri.toString().equals("vod://trailer")) {
                if (D.D) Log.d(TAG, "The streaming mode is " + videoUri.toString());// Streaming only
                mNookVideoStreamingUtil = new NookVideoStreamingUtil(mContext);
                if (null == mNookVideoStreamingUtil && D.D) {
                    Log.d(TAG, "Creating StreamingUtil failed");
                }

                try {
                    // Supported captions with no local file ask the streaming call to fetch them.
                    // With a local file it passes false and enables the CC option at once.
                    if ( true == mClosedCaptionSupport ) {
                       if (null == mClosedCaptionPath) {
                            mUri = mNookVideoStreamingUtil.GetStreamingURL(Uri.parse(mTitleId), mClosedCaptionSupport);
                       } else {
                            mUri = mNookVideoStreamingUtil.GetStreamingURL(Uri.parse(mTitleId), false);
                            mEnableCCOption = true;
                       }
                    } else {
                       mUri = mNookVideoStreamingUtil.GetStreamingURL(Uri.parse(mTitleId), false);
                    }

                    if(mUri != null && D.D) {
                            Log.d(TAG, "The Streaming URL is" + mUri);
                    }
                    mSessionId = mNookVideoStreamingUtil.GetSessionID();

                    if(mSessionId != null) {
                        if (D.D) Log.d(TAG, "The Session is set");
                        mVideoView.setChallengeData(mSessionId);
                    }
                    // The locker resume point is in seconds, so 90 becomes 90000 ms. A value of 0
                    // or less falls back to the last position stored in the cloud data.
                    mVideoPosition = mNookVideoStreamingUtil.getLockerResumePoint();
                    mVideoPosition *= MS_PER_SEC;
                    if (D.D) Log.d(TAG, "VideoPosition received from Locker is " + mVideoPosition);
                    if (mVideoPosition <= 0) {
                        mVideoPosition = (int) CloudUtils.getLastPlayedVideoPosition(mContext, mEan, mProfileID);
                    }
                } catch (AuthenticationFailureException e) {
                    broadcastTokenExpiredIntent(movieActivity);
                    return;
                } catch (InvalidAPIKeyException e) {
                    if(D.D) Log.d(TAG,"Invalid API Key",e);
                    return ;
                } catch (Exception e) {
                    if (D.D) Log.d(TAG, "Generic exception", e);
                    onCompletion();
                    return ;
                }
            mController.setIsStreaming(true);
            /*Set hear beat listener here */
            mVideoView.setHeartBeatListener(mNookVideoStreamingUtil.GetHearBeatListener());
        } else {
            // Offline path: the product must be non-null here, because its file size and asset id
            // are read without a check.
            if(D.D) Log.d(TAG, "file:// - DRM file" + intent.getData());//Offline Only Content
            mNookVideoDownloadUtil = new NookVideoDownloadUtil(mContext);
            mDownloadingFileSize = pProduct.getFileSize();
            mAssetId = pProduct.getVideoAssetId();

            // A positive size means the file may still be growing. Each MODIFY event passes the
            // file's current length to updateDownloadingProgress, and the first call here sets the
            // initial share.
            if ( (mDownloadingFileSize > 0) ) {
                final File downloadingFile = new File(videoUri.getPath());
                mDownloadFileObserver = new FileObserver(videoUri.getPath(), FileObserver.MODIFY) {
                    @Override
                    public void onEvent(int event, String path) {
                        updateDownloadingProgress(downloadingFile.length());
                    }
                };

                mDownloadFileObserver.startWatching();
                mHasDownloadingCompleted = false;
                updateDownloadingProgress(downloadingFile.length());
            }

            // The bookmark is used only when no position was already set.
            if (mVideoPosition <= 0){
               mVideoPosition = mBookmarker.getBookmark(videoUri);
                if (D.D) Log.d(TAG, "mVideoPostion from bookmark: " + mVideoPosition);
            }

            if (D.D) Log.d(TAG, "==mDownloadingFileSize = " + mDownloadingFileSize + " assetID: " + mAssetId);
            if (mNookVideoDownloadUtil == null) {
                if(D.D) Log.d(TAG, "Cannot instantiate NookVideoDownloadUtil");
                onCompletion();
                return ;
            }

            try {
                // With captions supported and no local file, the license call also requests the
                // captions. With a local file it fetches only the license and enables the CC
                // option.
                if (true == mClosedCaptionSupport) {
                      if (mClosedCaptionPath == null) {
                    // Need to download the CC file for the title
                         mNookVideoDownloadUtil.GetLicenseAndCC(videoUri, Uri.parse(mTitleId), true, mAssetId);
                      } else {
                    // CC file was already downloaded, and available in this device -- Just retrieve the license
                         mNookVideoDownloadUtil.GetLicenseAndCC(videoUri, Uri.parse(mTitleId), false, mAssetId);
                         mEnableCCOption = true;
                      }
                } else {
                // No Closed Caption for this title at all, pass ccinfo as false
                    mNookVideoDownloadUtil.GetLicenseAndCC(videoUri, Uri.parse(mTitleId), false, mAssetId);
                }
            } catch (AuthenticationFailureException e) {
                if (D.D) Log.d(TAG, "Token expired, platform should re-get them", e);
                broadcastTokenExpiredIntent(movieActivity);
                return ;
            } catch (InvalidAPIKeyException e) {
                if(D.D) Log.d(TAG, "InvalidAPIKeyException ", e);
                return ;
            } catch (Exception e) {
                if(D.D) Log.d(TAG, "Generic exception" ,e);
                onCompletion();
                return ;
            }
                // mUri is assigned only after the license call succeeds, so failures leave it
                // null.
                mUri = intent.getData();
        }
        mVideoView.setApiKey("YOUR_API_KEY");
    } else if (mDrmType == 0) {
        mVideoView.setDrmScheme(DrmScheme.UNENCRYPTED);
        //Parse for local Uri
        mUri = intent.getData();
    }

    mPlaybackType = getPlaybackType();
    mUiHandler.obtainMessage(CMD_INITMOVIE_PLAYER_UI, intent).sendToTarget();
    if (D.D) Log.d(TAG, "initMoviePlayer time: " + (SystemClock.uptimeMillis() - tt));
}

private String getPlaybackType() {
    String playbackType;
    if (mDrmType == 1) {
        playbackType = VOD_PLAYER_PLAYBACK_STREAMING;
    } else {
        playbackType = VOD_PLAYER_PLAYBACK_LOCAL;
    }
    return playbackType;
}

/**
 * Requests fresh tokens, passing the partner id read from a custom system property.
 */
private void broadcastTokenExpiredIntent(MovieActivity movieActivity) {
    Log.d(TAG, "Token expired, platform should re-get them");
    android.content.Intent i = new android.content.Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN");
    i.putExtra("nook.intent.extra.partner.id", NookVideoUtils.getCustomProperty(mContext, "persist.nook.cust.DELUXE"));
    movieActivity.sendBroadcast(i);
}

/**
 * Called on the FileObserver's thread as well as during init. When the length equals the expected
 * size, watching stops, both counters go to -1 and the share becomes 1. Otherwise the share is
 * length over size, so 250 of 1000 gives 0.25. While paused, one time-bar refresh at most is
 * queued 500 ms later.
 */
protected void updateDownloadingProgress(long downloadingFileProgress) {
    if (mHasDownloadingCompleted) {
        Log.d(TAG, "updateDownloadingProgress  downloaded");
    } else {
        mDownloadingFileProgress = downloadingFileProgress;
        if (downloadingFileProgress == mDownloadingFileSize) {
            mDownloadFileObserver.stopWatching();
            mDownloadFileObserver = null;
            mDownloadingFileSize = -1;
            mDownloadingFileProgress = -1;
            mHasDownloadingCompleted = true;
            mController.setDownloadedShare(1.0f);
            if (D.D) Log.d(TAG, "updateDownloadingProgress  mDownloadingFileProgress = " + mDownloadingFileProgress
                            + "   mDownloadingFileSize = " + mDownloadingFileSize
                            + "   mHasDownloadingCompleted = " + mHasDownloadingCompleted);
        } else {
            if (D.D) {
                Log.d(TAG, "updateDownloadingProgress  mDownloadingFileProgress = " + mDownloadingFileProgress 
                        + "   mDownloadingFileSize = " + mDownloadingFileSize
                        + "   mHasDownloadingCompleted = " + mHasDownloadingCompleted);
            }
            mController.setDownloadedShare((float)mDownloadingFileProgress/mDownloadingFileSize);
            if (mVideoView != null && !mVideoView.isPlaying()) {
                if (!mUiHandler.hasMessages(DOWNLOADING_UPDATE_DOWNLOADING_PROGRESS)) {
                    mUiHandler.sendEmptyMessageDelayed(DOWNLOADING_UPDATE_DOWNLOADING_PROGRESS, 500);
                }
            }
        }
    }
}

/**
 * Estimates the playable limit of a partial file: -1 when progress or duration is unknown, and the
 * full duration once complete. For a 600000 ms title at 50%, 300000 minus the 40000 margin gives
 * 260000. At 5%, 30000 minus 40000 is clamped to 0.
 */
public long getMaxDownloadedDuration() {
    if (mHasDownloadingCompleted) {
        return mTotalDuration;
    }

    if (mDownloadingFileProgress == 0 || mTotalDuration <= 0) {
        return -1;
    }

    float percentDonloaded = ((float)mDownloadingFileProgress/mDownloadingFileSize);
    if (percentDonloaded >= 1) {
        return mTotalDuration;
    }
    long possibleMaxDuration = (long) (mTotalDuration * percentDonloaded) ;
    possibleMaxDuration -= SAFE_MAXDOWNLOAD_DURATION_MS;
    if (possibleMaxDuration < 0) {
        possibleMaxDuration = 0;
    }

    return possibleMaxDuration;
}

/**
 * Clamps to the download limit only when that limit is positive, then records the pending target
 * and refreshes progress at once.
 */
private void seekTo(int pos) {
    if (D.D) Log.d(TAG, "seekTo " + pos);
    if (mDownloadingFileProgress > 0) {
        long max = getMaxDownloadedDuration();
        if (max > 0  && max < pos) {
            pos = (int)max;
        }
    }
    mVideoView.seekTo(pos);
    mSeekingToPosition = pos;
    setProgress(pos);
}

/**
 * Runs on the background HandlerThread made by createBackgroundHandler, handling blocking
 * preparation, position saves, polling, volume and teardown away from the UI.
 */
class BackgroundHandler extends Handler {
    public BackgroundHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage( Message msg) {
        switch (msg.what) {
            case PREPARE_URIS:
                prepareURIsBackground((Intent)msg.obj);
                break;
            // Saves the position only when prepared and past 0, after applying the 5 s start and
            // end reset. DRM titles also update the playback provider row for this ean and
            // profile, and every title with a URI stores a bookmark with the duration passed from
            // onPause.
            case CMD_ONPAUSE:
                Log.d(TAG, "background thread CMD_ONPAUSE");
                int videoPosition = msg.arg1;
                int videoDuration = msg.arg2;
                mResumeableTime = System.currentTimeMillis() + RESUMEABLE_TIMEOUT;
                if (mSpeedViewThread != null) {
                    mSpeedViewThread.stopSpeedVideo();
                }
              if (mMediaPlayer != null  && (mVideoPosition > 0)) {
                  if ( mVideoPosition > 0 && mTotalDuration > 0) {
                      if ( (mVideoPosition + (ERROR_POSITION_MS *MS_PER_SEC) >= mTotalDuration) ||
                          ((mVideoPosition) < (ERROR_POSITION_MS * MS_PER_SEC))) {
                          // when position is within 5 sec of the begining or the end - reset it
                        Log.d(TAG, "resetting videoPosition, as it's less then 5 sec delta");
                          mVideoPosition = 0;
                      }
                  }
                if(mDrmType == 1){
                    ContentValues values = new ContentValues();
                    values.put("position", (long) mVideoPosition);

                    int ret = mContext.getContentResolver().update(
                     PeldaVexStore.Docs.VideoPlayback.EXTERNAL_CONTENT_URI,
                      values, "ean=? AND profileId=?",
                      new String[] {
                         mEan, Long.toString(mProfileID)
                      });

                    if (D.D) Log.d(TAG, "Saving Playback position: " + mVideoPosition + " locker EAN:"
                        + mEan + " Num rows updated" + ret);
                }
                if (mUri != null) {
                    mBookmarker.setBookmark(mUri, mVideoPosition, videoDuration);
                }
               }
                break;
            case CMD_SETVOLUME:
                setVolume((Float)msg.obj);
                break;
            // At 12345 ms the next poll comes in 1000 - 345 = 655 ms, which keeps updates on whole
            // seconds. Positions at or below 1000 ms, a stopped player or an exception fall
            // through to a plain 1000 ms retry. Progress is skipped while speed playback sets it
            // itself.
            case CMD_CHECKTIME:
                removeMessages(CMD_CHECKTIME);
                if (mVideoView != null) {
                    try {
                        int position = mVideoView.getCurrentPosition();

                        // A current time of 0 has been seen, so only report positions above one second
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying() && position > 1000) {
                            if (!mSpeedViewThread.isSpeedRunning()) {
                                //if it is speed running, SpeedViewHandler will set progress
                                mUiHandler.obtainMessage(CMD_SEEK_PROGRESS, position, 1).sendToTarget();
                            }
                            sendEmptyMessageDelayed(CMD_CHECKTIME, 1000 - position % 1000);
                            break;
                        }
                    } catch (Throwable e) {
                    }

                }  // To make sure vieo position is updated even if we encounter an exception
                    sendEmptyMessageDelayed(CMD_CHECKTIME, 1000);
                break;
            // Must be the last message: it applies the 5 s reset, sends the final locker position
            // through the streaming helper, then quits this looper.
            case CMD_ONDESTROY:
                if (D.D) Log.d(TAG, "destroying on background thread");
                if (mVideoPosition > 0 && mTotalDuration > 0) {
                    if ( (mVideoPosition + (ERROR_POSITION_MS *MS_PER_SEC) >= mTotalDuration) ||
                        ((mVideoPosition) < (ERROR_POSITION_MS * MS_PER_SEC))) {
                        // when position is within 5 sec of the beging or the end - reset it
                        if (D.D) Log.d(TAG, "resetting videoPosition, as it's less then 5 sec delta");
                        mVideoPosition = 0;
                     }
                   }
                if (mNookVideoStreamingUtil != null) {
                    try {
                        Log.d(TAG, "destroying on background thread CMD_ONDESTROY UpdateLockerStatus");
                        mNookVideoStreamingUtil.UpdateLockerStatus(mVideoPosition);
                    } catch (Exception e) {
                        if (D.D) Log.d(TAG, "background thread CMD_ONDESTROY error ",e);
                    }
                }
                mNookVideoStreamingUtil = null;
                getLooper().quit();
                break;
            // Records the first play time for the product; the logs need a non-null product.
            case CMD_UPDATE_VIDEOPLAYED_FIRST_TIME:
                Product product = (Product)msg.obj;
                boolean result = Products.updateVideoFirstPlayTime(mContext, product);
                if (D.D) {
                    Log.d(TAG, "BackgroundHandler - "
                            + "CMD_UPDATE_VIDEOPLAYED_FIRSTTIME. Product video - "
                            + ((product != null) ? product.isVideo() : "null")
                            + ", ean = " + mEan
                            + ", product locker ean = " + ((product != null) ? product.getLockerEan() : "null")
                            + ", result = " + result);
                }
                if (D.D) {
                    Log.d(TAG, "updating first time video play for ean: " + product.getLockerEan() + " result " + result);
                }
            break;
            // Counts rental rows for the ean and, if any exist, broadcasts a sync request for the
            // video library category. The cursor is closed in every case.
            case CMD_SEND_START_RENTED_INTENT:
                Uri uri = Uri.parse(VOD_RENTED_VIDEOS_ROW_NUM_QUERY_STRING);
                String[] projection = {VOD_RENTED_VIDEOS_ROW_NUM_QUERY_PROJECTION};
                String selection = VOD_RENTED_VIDEOS_ROW_NUM_QUERY_SELECTION;
                String[] selectionArgs = {String.valueOf(mEan)};
                Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            Log.d(TAG, "CMD_SEND_START_RENTED_INTENT: sending ACTION_BN_DO_SYNC");
                            Intent intent = new Intent(ACTION_BN_DO_SYNC);
                            intent.putExtra(EXTRA_BN_DO_SYNC_CATEGORY, SyncGPB.SyncCategoryType.VIDEOLIBRARY);
                            mContext.sendBroadcast(intent);
                        }
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            break;
        }
    }
}

/**
 * 0.2 dims the window while HDMI is connected and the controller is hidden; -1 hands brightness
 * back to the system setting.
 */
private void dimScreen(boolean value) {
    WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
    if (value) {
        lp.screenBrightness = 0.2f;
    } else {
        lp.screenBrightness = -1;
    }
    mActivity.getWindow().setAttributes(lp);
}
}
