package com.bn.nook.reader.lib.enhanced;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.lib.interfaces.ReaderMediaControlActionInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.enhanced.EpubVideo;
import com.bn.nook.reader.lib.ui.ReaderMediaControlView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.bn.nook.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ReaderVideoView extends RelativeLayout
implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, View.OnClickListener,
ReaderMediaControlActionInterface, ReaderVideoViewInterface {
	private static String TAG = ReaderVideoView.class.getSimpleName();
	private static String mCurrPlayPath;
	private static String mPrevPath;
	private static String mPrevPlayPath;
	private static String mPrevPosterImagePath;
	/**
	 * These statics are shared by every instance. The saved position is only honoured when
	 * mPrevPlayPath matches the path being prepared (see createAndPreparePlayer), so one view's
	 * position is not applied to another file.
	 */
	private static int sCurrentPosition = 0;

	private boolean mIsPlaying;
	private boolean mIsVideoReadyToBePlayed;
	private boolean mIsVideoSizeKnown;
	private ReaderMediaControlView mMediaCtrl;

	private MediaPlayer mMediaPlayer;
	private RelativeLayout mParentView;
	private ImageView mPosterView;
	private TextureView mSurfaceView;
	private Surface mSurface;

	public int mX = 0;
	public int mY = 0;
	public int mW = 0;
	public int mH = 0;
	private int mAudioPosterImageId = R.drawable.audio_poster;
	private int mPosterW = 0;
	private int mPosterH = 0;
	private boolean mUserInputEnabled = true;
	private int mVideoPosterImageId = R.drawable.video_poster;
	private int mVx = 0;
	private int mVy = 0;
	private long tp = 0;

	private String mLocation;
	private Context mContext;
	private String mPath;
	private String mFileName;
	private boolean mIsAudio;
	private String mPosterImagePath;
	private boolean mIsLooping;
	private boolean mCanPlay;
	private boolean mShowCtrls;

	public ReaderVideoView(Context context) {
		super(context);
		InflateView();
	}
	public ReaderVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InflateView();
	}

	public ReaderVideoView(Context context, EpubVideoInterface v, boolean canPlay, boolean showCtrls, boolean isLooping) {

		super(context);
		mLocation = v.getLocation();
		mUserInputEnabled = true;
		mContext = context;
		mPath = v.getPath();
		// Keeps the leading '/' of the file name. mPath is expected to contain a '/', since
		// lastIndexOf returns -1 otherwise and substring(-1) throws.
		mFileName = mPath.substring(mPath.lastIndexOf("/"));
		// The extension match is case-sensitive. Anything else is treated as video.
		if (mPath.endsWith("mp3") || mPath.endsWith("aac") || mPath.endsWith("m4a") || mPath.endsWith("ogg") || mPath.endsWith("wav")) {
			mIsAudio = true;
		}
		mX = v.getX();
		if (mX < 0) mX = 0;
		mY = v.getY();
		mPosterH = v.getPosterHeight();
		mPosterW = v.getPosterWidth();
		mW = v.getW();
		// Reserves height outside the surface: 65 for the control strip below a video, and 17
		// above audio (mVy is mY+17 for audio). For example, a 300-high video gives a 235-high
		// surface, with the controls at mVy+235.
		mH = v.getH() - (mIsAudio ? 17 : 65);

		adjustPosterWidth();

		mPosterImagePath = v.getPosterImagePath();
		// Same media as the previous view: reuse its poster if none was given
		if (mPrevPath != null && mPrevPath.equals(mPath)) {
			// A poster given for this view always wins over the previous one.
			if (mPosterImagePath == null) {
				mPosterImagePath = mPrevPosterImagePath;					
			}
		}

		mIsLooping = isLooping;
		mCanPlay = false;

		mShowCtrls = true;
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		InflateView();	
	}	
	public void adjustPosterWidth() {
		int w = ReaderApplication.getActivity().getViewportWidth();
		if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
			w = ReaderApplication.getActivity().getWidthInCurlMode();
		}
		int wh = w/2;
		int offset = 112;
    	// check orientation
    	int tmp = (ReaderApplication.getActivity().getViewportHeight());
    	if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
    		tmp = ReaderApplication.getActivity().getHeightInCurlMode();
    	}
    	// A viewport wider than tall is treated as two pages side by side. The poster is then
    	// clamped to the room left before the page edge. For example, w=1200 gives wh=600: mX=700
    	// is past 488, so the limit is 1200-700=500, and mX=100 gives 600-100=500.
    	if (w > tmp) {
    		int tempX = mX;
    		int tempW = mPosterW;
    		if (mX > wh - offset) {
    			tempX = w - mX;
        	} else {
        		tempX = wh - mX;
        	}
        	if (tempW > tempX) {
        		mPosterW = tempX;
        		if (mPosterW > mW) {
        			mPosterW = mW;
        		}
        	}
    	} else {
        	if (mPosterW > w) {
        		mPosterW = w;
        	}
    	}
    	
    	// mH can be zero or negative after the reservation above. Falling back to 65 keeps the
    	// layout sizes positive.
    	if (mH <= 0) {
    		// SHOULD NEVER BE 0 BUT...
    		mH = 65;
    	}
    	
    	// determine width and height of surface view
    	boolean isCurlEnabled = ReaderApplication.getActivity().isCurlAnimationEnabled();
    	// For video, the poster is never smaller than the surface. In curl mode it is clamped to
    	// exactly the surface size. A missing height defaults to the surface plus the 65 control
    	// strip.
    	if (!mIsAudio) {	
        	if (mPosterW == 0) {
        		mPosterW = mW;
        	} else {
        		if (mPosterW < mW) {
        			mPosterW = mW;
        		} else if (isCurlEnabled) {
        			if (mPosterW > mW) mPosterW = mW;
        		}
        	}

        	if (mPosterH == 0) {
        		mPosterH = mH+65;
        	} else {
        		if (mPosterH < mH) {
        			mPosterH = mH;
        		} else if (isCurlEnabled) {
        			if (mPosterH > mH) mPosterH = mH;
        		}
        	}
    		
    		
    		// This is the variable to indicate x,y of inner surface view (allows white background) //
    		mVx = isCurlEnabled ? 0 : mX;
    		mVy = isCurlEnabled ? 0 : mY;
    		
    		// check x,y of poster (will be parent view) and make sure the surface view is centered on it
    		if (mPosterW > mW) {
    			mVx += (mPosterW-mW)/2;
    		} 
    		if (mPosterH > mH+65) {
    			mVy += (mPosterH-(mH+65))/2;
    		}
    	} else {
    		mVx = isCurlEnabled ? 0 : mX;
    		mVy = isCurlEnabled ? 0 : mY+17;
    		mPosterW = mW;
    		mPosterH = mH;
    	}
	}
	public void adjustSurfaceView() {
		// re-sizeing video width and height (allow white background)
		if (mSurfaceView != null && mContext != null) {			
			// Can be called from a background thread (resetVideoAndPoster), so layout is posted to
			// the UI thread.
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(mW, mH);
					if (!ReaderApplication.getActivity().isCurlAnimationEnabled()) {
						lp6.leftMargin = mVx;
						lp6.topMargin = mVy;
					}
					mSurfaceView.setLayoutParams(lp6);	
				}
			});
		}
	}
	public void cleanupVideoView() {
		// hide the view, then release the player in a background thread
		showVideoView(false);
		// Release can block, so it runs off the UI thread after the view is hidden.
		Thread t = new Thread() {
			public void run() {
				resetVideoAndPoster();
			}
		};
		t.start();
	}

	@Override
	public int getLeftMargin() {
		return mX;
	}
	@Override
	public String getLocation() {
		return mLocation;
	}
	@Override
	public int getTopMargin() {
		return mY;
	}

	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	@Override
	public synchronized void onClick(View v) {
		if (mPosterView != null && v == mPosterView) {
			if (mUserInputEnabled) {
				setKeepScreenOn(true);
				mProgressBar.setVisibility(View.VISIBLE);
				if (mHandler == null) { 
					mHandler = new VideoHandler();
				}
				mUserInputEnabled = false;
				// mUserInputEnabled stays false until message 2 runs, so repeated taps are
				// ignored. The 200 ms delay gives the spinner a chance to be drawn before message
				// 2 does the blocking media setup and synchronous prepare().
				mHandler.sendEmptyMessageDelayed(2,200);
			}
		} else if (mSurfaceView != null && v == mSurfaceView) {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mVideoPlayButton.setVisibility(View.VISIBLE);
					if (mMediaCtrl != null)
						mMediaCtrl.resetControls(false);
					setKeepScreenOn(false);
				} else {
					setKeepScreenOn(true);
					mMediaPlayer.start();
					mVideoPlayButton.setVisibility(View.GONE);
					if (mMediaCtrl != null) {
						mMediaCtrl.resetControls(true);
						if (mShowCtrls) {
							// start timer for updating progress
							if (mHandler == null) {
								mHandler = new VideoHandler();
							}
							mHandler.sendEmptyMessage(1);
						}
					}
				}
			}
		}

	}

	public void onCompletion(MediaPlayer player) {
		if (!mIsLooping) {
			// show the video poster when the video finishes.
			// Must set a static variable to zero so when play button
			// is subsequently pressed it will play from the beginning..
			if (mPosterView == null) {
				mPosterView = new ImageView(mContext);
				// A poster view is built here only when none exists yet, for example after
				// resetVideoAndPoster nulled it.
				RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(mPosterW, ViewGroup.LayoutParams.WRAP_CONTENT);
				if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
				} else {
					lp5.leftMargin = mX;
					lp5.topMargin = mY;
				}
				mPosterView.setLayoutParams(lp5);
				mPosterView.setImageBitmap(BitmapFactory.decodeFile(mPosterImagePath));

			}
			if (mPosterView.getParent() != mParentView) {
				mParentView.addView(mPosterView);					
			}
			// The next play starts from the beginning, not from the finished position.
			sCurrentPosition = 0;
			resetControls();
			// here we must indicate with play button that the video is ready to play
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					setKeepScreenOn(false);
					mVideoPlayButton.setVisibility(View.VISIBLE);
					mVideoPlayButton.bringToFront();
				}
			});
		}
	}
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != null) {
			try {
				releaseMediaPlayer();
			} catch (Exception e) {
				ReaderApplication.getActivity().dialogShowForError("This media file cannot be played", false);	
			}

		}
		// Returning false makes MediaPlayer also call onCompletion. That shows the poster and play
		// button again.
		return false;
	}
	public void onPrepared(MediaPlayer mediaplayer) {
		tp = System.currentTimeMillis() - tp;
		tp = 0;
		mIsVideoReadyToBePlayed = true;
		// Playback starts only once both preparation and a known size are reported, and only once
		// per preparation, because mIsPlaying is checked.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			if (!mIsPlaying) {
				startVideoPlayback();
				mIsPlaying = true;
			}
		}
	}

	public void onSeekComplete(MediaPlayer mp) {
		// reset for next time
		if (sCurrentPosition > 0) {
			sCurrentPosition = 0;
		}
		// When the seek finishes while the poster and play button are still showing, it is treated
		// as a play press, and message 2 is sent without delay.
		if (mPosterView != null && mPosterView.getVisibility() == View.VISIBLE && mVideoPlayButton != null && mVideoPlayButton.getVisibility() == View.VISIBLE) {
			// poster and play button are both visible, so handle this
			// as though the play button has been pressed
			if (mUserInputEnabled) {
				setKeepScreenOn(true);
				mProgressBar.setVisibility(View.VISIBLE);
				if (mHandler == null) { 
					mHandler = new VideoHandler();
				}
				mUserInputEnabled = false;
				mHandler.sendEmptyMessage(2);
			}
		} else {
			// remove the poster view if it is still attached
			if (!mCanPlay && mPosterView != null) {
				if (mParentView.indexOfChild(mPosterView) != -1) {
					mParentView.removeView(mPosterView);					
				}
			}
			// This is where playback actually begins after startVideoPlayback seeks to a saved
			// position.
			mp.start();
			if (mShowCtrls) {
				// start timer for updating progress
				if (mHandler == null) {
					mHandler = new VideoHandler();
				}
				mHandler.sendEmptyMessage(1);
			}

		}

	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (width != 0 && height != 0) {
			mIsVideoSizeKnown = true;
			// Unlike onPrepared, this path also requires mCanPlay.
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && mCanPlay) {
				if (!mIsPlaying) {
					startVideoPlayback();
					mIsPlaying = true;
				}
			}
		}
	}
	
	@Override
	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {			
			mMediaPlayer.pause();
			mVideoPlayButton.setVisibility(View.VISIBLE);
			if (mMediaCtrl != null)
				mMediaCtrl.resetControls(false);
			setKeepScreenOn(false);
		}		
	}
	public void pauseVideoPostImage() {
		pause();
    	// if mediaplayer is running then set new path and cue path to this one
		if (mMediaPlayer != null) {
			// The path is recorded for resuming only when a player exists.
			mPrevPlayPath = mPath;				
		}

		mPrevPath = mPath;
       	mPrevPosterImagePath = mPosterImagePath;

       	// Audio hides its surface behind the poster.
       	if (mSurfaceView != null && mIsAudio) {
       		mSurfaceView.setVisibility(View.GONE);
       	}
       	addPosterView();
		if (mMediaCtrl != null) {
			mMediaCtrl.resetControls(false);
		}
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setKeepScreenOn(false);
				mVideoPlayButton.bringToFront();
			}
		});	
	}

	public void processFullscreenClick(View view, int id) {
		// Fullscreen applies only to video that is currently playing.
		if (!mIsAudio && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			resetVideo(true, true);
		} // no fullscreen can be done if no video has been played
		// or video is audio
	}

	@Override
	public void processPlayPauseClick(View view, boolean isPlaying, int id) {
			if (mMediaPlayer == null) {
				// clear down anything else that may be playing
				releaseOtherPlayers();
				doCleanUp();
				createAndPreparePlayer();
				if (mMediaPlayer == null) return;
			} 
			if (isPlaying) {
				mMediaPlayer.pause();
				mVideoPlayButton.setVisibility(View.VISIBLE);
				setKeepScreenOn(false);
			} else {
				// remove the poster view
				if (!mCanPlay && mPosterView != null) {
					// The poster is removed only while mCanPlay is false.
					mParentView.removeView(mPosterView);					
				}
				// show the surface view, but only if it wasn't already visible
				if (mSurfaceView != null && mSurfaceView.getVisibility() == View.GONE) {
					mSurfaceView.setVisibility(View.VISIBLE);
				}
				setKeepScreenOn(true);
				mMediaPlayer.start();
				mVideoPlayButton.setVisibility(View.GONE);
				if (mShowCtrls) {
					Handler h = new Handler();
					h.postDelayed(new Runnable(){
						public void run(){ 
							// update progress
							if (mMediaCtrl != null && mProgress != null) 
								setProgress();
						}
					},200);  
				}
			}
	}
	public void resetVideo(final boolean pageReformat, final boolean launchFSVideo) {
		// Runs off the UI thread. View changes are posted with runOnUiThread.
		Thread t = new Thread() {
			public void run() {
				if (mMediaPlayer != null) {
					boolean pgRefmt = pageReformat;
					if (mMediaPlayer != null) {
						// The position and path are saved before release, so a later
						// createAndPreparePlayer for the same path resumes here.
						sCurrentPosition = mMediaPlayer.getCurrentPosition();
						mPrevPlayPath = mCurrPlayPath;	
					} 
					mPrevPath = mPath;
					mPrevPosterImagePath = mPosterImagePath;				
					releaseMediaPlayer();
					doCleanUp();
					// For the view that is the current video file, the poster file is never
					// deleted. Without fullscreen the method returns with everything left hidden.
					if (EpubVideo.sCurrentVideoFile != null && EpubVideo.sCurrentVideoFile.equals(mPath)) {
						if (!launchFSVideo) {
							// This is the old view resumed by the new view, so keep it hidden.
							return;
						}
						pgRefmt = true;
					}  
					// The poster image file is deleted only when neither page reformat nor
					// fullscreen launch applies.
					if (!pgRefmt) { 
						if (mPosterImagePath != null) {
							// delete the old poster image file
							ReaderApplication.getReaderEngineInterface().deletePosterImageFile(mPosterImagePath);							
						}
					}
					// start the full screen activity
					if (launchFSVideo) {
						Intent videoIntent = new Intent();
						videoIntent.putExtra("current_video_position", sCurrentPosition);
						videoIntent.putExtra("current_video_filepath", "file://"+mPath);
						videoIntent.setAction("com.encore.intent.action.fullscreenvideo");
						((Activity)mContext).startActivityForResult(videoIntent,1002);
					}
					if (pageReformat || launchFSVideo) {
						ReaderApplication.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								setKeepScreenOn(false);
							}
						});	
					}
				}
			}
		};
		t.start();
	}

	public void setCurrentPosition(int position) {
		sCurrentPosition = position;
	}

	/** The page-level reset: the player is let go without the full-screen player. */
	public void resetVideo(boolean pageReformat) {
		resetVideo(pageReformat, false);
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public void seekTo(int position) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(position);
		} else {
			sCurrentPosition = position;
		}
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : sCurrentPosition;
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (mSurface != null) mSurface.release();
		mSurface = new Surface(surface);
		// The surface is always kept, but the player flags are reset only while a book is open.
		if (ReaderApplication.getActivity().isBookOpen()) {
			playVideo();
		}
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// in curl mode the player is released together with its surface
		if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
			releaseMediaPlayer();
		}
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
	protected void addPosterView() {
		// Poster handling only applies while mCanPlay is false.
		if (!mCanPlay) {
			if (mPosterView == null) {
				mPosterView = (ImageView) findViewById(R.id.reader_video_poster);
				mPosterView.setOnClickListener(this);
			}	
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(mPosterW, mPosterH);
			boolean isCurlEnabled = ReaderApplication.getActivity().isCurlAnimationEnabled();
			if (!isCurlEnabled) {
				lp1.leftMargin = mX;
				lp1.topMargin = mY+(mIsAudio ? 17 : 0);
			}
			mPosterView.setScaleType(ImageView.ScaleType.FIT_XY);
			mPosterView.setLayoutParams(lp1);
			if (mPosterImagePath != null) {
					mPosterView.setImageBitmap(BitmapFactory.decodeFile(mPosterImagePath));
			} else  {
				if (mIsAudio) {
					mPosterView.setImageResource(mAudioPosterImageId);
				} else {
					mPosterView.setImageResource(mVideoPosterImageId);
				}
			}
			if (mParentView != null) {
				if (mPosterView.getParent() != mParentView) {
					mParentView.addView(mPosterView);
				}
			}
			// move video play button to centre of view
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Puts the button's top-left 40 px left of and above the poster centre. For example,
			// mX=100 and mPosterW=400 give 260.
			lp2.leftMargin = (isCurlEnabled ? 0 : mX)+mPosterW/2 - 40;
			if (mIsAudio) {
				lp2.topMargin = (isCurlEnabled ? 0 : mY)+(isCurlEnabled ? 0 : (17))+mPosterH/2 - 40;
			} else {
				lp2.topMargin = (isCurlEnabled ? 0 : mY)+mPosterH/2 - 40;	
			}
			mVideoPlayButton.setLayoutParams(lp2);
			mVideoPlayButton.setVisibility(View.VISIBLE);
			mVideoPlayButton.bringToFront();		
			// The spinner shares the play button's position.
			mProgressBar.setLayoutParams(lp2);
		}
	}
	protected void createAndPrepareControls() {
		try {
			if (mMediaCtrl == null) {
				mMediaCtrl = new ReaderMediaControlView(this, 2001, true);
				mMediaCtrl.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				// audio has no fullscreen button
				if (mIsAudio) mMediaCtrl.disableFullscreen();
				mProgress = mMediaCtrl.getMediaProgressbar();
				mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek. setProgress updates are ignored here.
					public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
						if (!fromuser) {
							// We're not interested in programmatically generated changes to
							// the progress bar's position.
							return;
						}
						if (mMediaPlayer != null) {
							long duration = mMediaPlayer.getDuration();
							// Maps the 0..1000 slider value back to milliseconds. For example,
							// progress 500 with duration 240000 seeks to 120000. onSeekComplete
							// then calls start(), so dragging also resumes a paused player.
							long newposition = (duration * progress) / 1000L;
							mMediaPlayer.seekTo( (int) newposition);
							if (mMediaCtrl != null) {
								String time = stringForTime( (int) newposition) +
										"/" +
										stringForTime( (int) duration);
								mMediaCtrl.setMediaDurationInfo(time);
							}
						}
					}
					public void onStartTrackingTouch(SeekBar bar) {
						if (mHandler == null) { 
							mHandler = new VideoHandler();
						}
						// The removal below also drops this message, so no progress updates run
						// while dragging.
						mHandler.sendEmptyMessage(1);
						mDragging = true;	
						// Remove updates while user is dragging the seek slider
						mHandler.removeMessages(1);
					}
					public void onStopTrackingTouch(SeekBar bar) {
						mDragging = false;
						setProgress();
						if (mHandler == null) { 
							mHandler = new VideoHandler();
						}
						mHandler.sendEmptyMessage(1);
					}
				});
				// progress is kept in the range 0..1000
				mProgress.setMax(1000);
				if (mParentView == null) {
					mParentView = (RelativeLayout)findViewById(R.id.abs_main_window);
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mW, mIsAudio ? mH : ViewGroup.LayoutParams.WRAP_CONTENT);
				if (!ReaderApplication.getActivity().isCurlAnimationEnabled()) {
					lp.leftMargin = mVx;
					// The video control strip sits directly under the surface. For audio, the
					// controls cover the reserved area.
					lp.topMargin = mIsAudio ? mVy : mVy+mH;
				} else {
					lp.topMargin = mIsAudio ? 0 : mH;
				}
				mMediaCtrl.setLayoutParams(lp);
				mParentView.addView(mMediaCtrl);
				mParentView.invalidate();
			}
		} catch (Exception e) {
			// On any failure the controls stay null and are rebuilt on the next play.
			mMediaCtrl = null;
		}	
	}
	protected void createAndPreparePlayer() {
		try {	
			tp = System.currentTimeMillis();
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}

	    	mCurrPlayPath = mPath;
	    	// start from the beginning unless this is the media that was playing before
			if (mPrevPlayPath == null || !mPrevPlayPath.equals(mCurrPlayPath))
				sCurrentPosition = 0;
			
			mMediaPlayer.setDataSource(mPath);
			// Audio plays without a surface.
			if (!mIsAudio) {
				mMediaPlayer.setSurface(mSurface);				
			}
			mMediaPlayer.setLooping(mIsLooping);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare() is synchronous and blocks the calling thread. On any exception the player
			// is released and the user is told.
			mMediaPlayer.prepare();
		} catch (Exception e) { 
			if (mMediaPlayer != null) mMediaPlayer.release();
			mMediaPlayer = null;
			ReaderApplication.getActivity().dialogShowForError("This media file cannot be played", false);
		}
	}

	protected void doCleanUp() {
		mIsVideoReadyToBePlayed = false;
		// The audio flag is kept because no size callback will set it again.
		if (!mIsAudio) mIsVideoSizeKnown = false;
		mIsPlaying = false;
	}
	
    protected void InflateView() {
    	// inflate the view for displaying the video frame
    	LayoutInflater li = ReaderApplication.getAndroidActivity().getLayoutInflater();
    	li.inflate(R.layout.reader_newvideo_view, this, true);
    	mProgressBar = (ProgressBar)findViewById(R.id.reader_video_progress);
    	mVideoPlayButton = (ImageView)findViewById(R.id.reader_video_play);
    	mSurfaceView = (TextureView) findViewById(R.id.reader_video_texture_view);
    	
		// With the one- and two-argument constructors, mW and mH are still 0 here.
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(mW, mH);
		if (!ReaderApplication.getActivity().isCurlAnimationEnabled()) {
			lp6.leftMargin = mVx;
			lp6.topMargin = mVy;
		}
		mSurfaceView.setLayoutParams(lp6);
		mSurfaceView.setOnClickListener(this);
		mSurfaceView.setSurfaceTextureListener(this);	
		addPosterView();
    }
    
	@Override
	public void manageMediaFiles() {
		manageMediaFiles(mPath);
	}
	protected void manageMediaFiles(String filePath) {
		// Keeps a log of at most five extracted media paths, with the most recently used last.
		// Paths are matched case-insensitively.
		boolean needToOpenMedia = true;
		int positionOfEntry = -1;
		List<String> oldFilePaths = null;

		// read the media launch log file (or create it)
		if (!FileUtils.doesFileExist(ReaderCommonUIConstants.MEDIA_LAUNCH_LOG_FILE_PATH)) {
			// if the file does not exist, no media file has been opened yet
			File f = new File(filePath);
			if (f != null && !f.exists()) {
				// The file does not exist so dump it
				String oldLocation = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
				// The engine is moved to this media's location for the dump and moved back
				// afterwards.
				ReaderApplication.getReaderEngineInterface().goToLocation(mLocation);
				// Make sure its dumped
				for (int i = 0;i < 3; i++) {
					ReaderApplication.getReaderEngineInterface().dumpVideoFile();
					if (f != null && f.exists()) break;
				}
				ReaderApplication.getReaderEngineInterface().goToLocation(oldLocation);
			}
			// put this path in an array
			oldFilePaths = new ArrayList<String>();
			oldFilePaths.add(filePath);
		} else {
			// if the file exists, read the previous entries of the file
			try {
				oldFilePaths = FileUtils.readLines(ReaderCommonUIConstants.MEDIA_LAUNCH_LOG_FILE_PATH);
				for (int i = 0; i < oldFilePaths.size(); i++) {
					if (oldFilePaths.get(i).equalsIgnoreCase(filePath)) {
						// The file is already in the list
						needToOpenMedia = false;
						// set int to index of list
						positionOfEntry = i;
					}
				}
				if (needToOpenMedia) {
					// if the list has five or more entries, pop the first one and push the current one
					if (oldFilePaths.size() >= 5) {
						String oldMediaPath = oldFilePaths.get(0);
						oldFilePaths.remove(0);
						oldFilePaths.add(filePath);
						String oldLocation = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
						ReaderApplication.getReaderEngineInterface().goToLocation(mLocation);
						ReaderApplication.getReaderEngineInterface().dumpVideoFile();
						ReaderApplication.getReaderEngineInterface().deleteVideoFile(oldMediaPath);
						ReaderApplication.getReaderEngineInterface().goToLocation(oldLocation);
					} else {
						// just add this item to the stack of files
						oldFilePaths.add(filePath);
					}
					File f = new File(filePath);
					if (f != null && !f.exists()) {
						// The file does not exist so dump it
						String oldLocation = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
						ReaderApplication.getReaderEngineInterface().goToLocation(mLocation);
						// Make sure its dumped
						for (int i = 0;i < 3; i++) {
							ReaderApplication.getReaderEngineInterface().dumpVideoFile();
							if (f != null && f.exists()) break;
						}
						ReaderApplication.getReaderEngineInterface().goToLocation(oldLocation);
					}
				} else {
					// it is already in the list, remove it, and append the current path to the bottom of the list
					oldFilePaths.remove(positionOfEntry);
					oldFilePaths.add(filePath);
				}
			} catch (IOException e) {
				// the log could not be read, so start a new one with this path
				oldFilePaths = new ArrayList<String>();
				oldFilePaths.add(filePath);
				File f = new File(filePath);
				if (!f.exists()) {
					String oldLocation = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
					ReaderApplication.getReaderEngineInterface().goToLocation(mLocation);
					for (int i = 0;i < 3; i++) {
						ReaderApplication.getReaderEngineInterface().dumpVideoFile();
						if (f.exists()) break;
					}
					ReaderApplication.getReaderEngineInterface().goToLocation(oldLocation);
				}
			}
		}
		try {
			// The whole log is rewritten on every call.
			FileUtils.writeToEbibList(ReaderCommonUIConstants.MEDIA_LAUNCH_LOG_FILE_PATH, false, oldFilePaths);
		} catch (Exception e) {
		}
	}

	protected void playVideo() {
		// Audio never reports a video size, so it is marked known up front. Video waits for
		// onVideoSizeChanged.
		doCleanUp();
		if (mIsAudio)
			mIsVideoSizeKnown = true; 
		// for video the size won't be known as early as audio
	}
	
    /**
     * Stops progress polling first, so message 1 never queries a released player. The calls run in
     * the order stop, reset, release, and the field is then nulled.
     */
    protected synchronized void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// stop the progress bar updates
			if (mHandler != null) mHandler.removeMessages(1);
			long t = System.currentTimeMillis();
			if (mMediaPlayer != null) mMediaPlayer.stop();
			long l = System.currentTimeMillis()-t;
			t = System.currentTimeMillis();
			if (mMediaPlayer != null) mMediaPlayer.reset();
			long l1 = System.currentTimeMillis()-t;
			t = System.currentTimeMillis();
			if (mMediaPlayer != null) mMediaPlayer.release();
			mMediaPlayer = null;
			long l2 = System.currentTimeMillis()-t;

		}
	}

	/**
	 * Only one player should be active. Other views on the current page are reset only when the
	 * page holds more than one video.
	 */
	protected void releaseOtherPlayers() {
		if (ReaderApplication.getNavigationManagerIface() != null) {
			Vector<EpubVideoInterface> evector = null;
			PageInterface currentPage = ReaderApplication.getNavigationManagerIface().getVideoPageWrap();
			// reset all other videos in the active page
			if (currentPage != null) {
				evector = currentPage.getEpubVideo();
			}
			if (evector != null && evector.size() > 1) {
				for (EpubVideoInterface ev : evector) {
					if (ev.getReaderVideoView() != this) {
						if (ev.getReaderVideoView() != null) {
							if (ev.getReaderVideoView() != this) {
								((ReaderVideoView)ev.getReaderVideoView()).resetControls();
								((ReaderVideoView)ev.getReaderVideoView()).resetVideo();
								((ReaderVideoView)ev.getReaderVideoView()).addPosterView();
							}
						}
					}
				}
			}
			// then check the paused page... in case it has a still playing video associated with it.
			if (ReaderApplication.getNavigationManagerIface().getPausedPage() != null && ReaderApplication.getNavigationManagerIface().getPausedPage() != currentPage) {
				Vector<EpubVideoInterface> pvector = ReaderApplication.getNavigationManagerIface().getPausedPage().getEpubVideo();
				// Views on the paused page are reset only if they still hold a player. The paused
				// page is then forgotten.
				if (pvector != null && pvector.size() > 0) {
					for (EpubVideoInterface pv : pvector) {
						ReaderVideoView rv = ((ReaderVideoView)pv.getReaderVideoView());
						if (rv != null && rv.mMediaPlayer != null) {
							rv.resetControls();
							rv.resetVideo();
							rv.addPosterView();
						}
					}
				}
				// forget the paused page
				ReaderApplication.getNavigationManagerIface().clearPausedPage();
			}
		}
	}

	protected void resetControls() {
		if (mMediaCtrl != null)
			mMediaCtrl.resetControls(mCanPlay);
	}

	protected void resetVideo() {
		mPrevPath = mPath;
       	mPrevPosterImagePath = mPosterImagePath;
		releaseMediaPlayer();	
		doCleanUp();
	}

	/**
	 * Runs on the background thread started by cleanupVideoView. All view changes are posted to
	 * the UI thread.
	 */
	protected void resetVideoAndPoster() {
		synchronized (this) {
			if (mMediaPlayer != null) {
				sCurrentPosition = mMediaPlayer.getCurrentPosition();
				mPrevPlayPath = mCurrPlayPath;
			}
		}
		// resize surface view and poster
		adjustPosterWidth();
		adjustSurfaceView();
		
		mPrevPath = mPath;
       	mPrevPosterImagePath = mPosterImagePath;		  		

		releaseMediaPlayer();	
		doCleanUp();
		// keep everything if this media is the current video file
		if (EpubVideoInterface.CURRENT_VIDEO_FILE != null && EpubVideoInterface.CURRENT_VIDEO_FILE.equals(mPath)) {
			return;
		}

		if (!mCanPlay) {
			if (mPosterView != null || mSurfaceView != null) {
				ReaderApplication.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (mSurfaceView != null) {
							mSurfaceView.setVisibility(View.GONE);
							if (mParentView != null)
							mParentView.removeView(mSurfaceView);
						}
						if (mParentView != null && mPosterView != null)
							mParentView.removeView(mPosterView);
					}
				});
			}
		}
		if (mPosterImagePath != null) {
			// poster files are kept in curl mode
			if (!ReaderApplication.getActivity().isCurlAnimationEnabled()) {
				ReaderApplication.getReaderEngineInterface().deletePosterImageFile(mPosterImagePath);
			}
		}
		// Drops references so the next play rebuilds the controls, formatter and handler, and
		// looks up the parent again.
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setKeepScreenOn(false);
				mMediaCtrl = null;
				mParentView = null;
				mProgress = null;
				mFormatBuilder = null;
				mFormatter = null;
				mHandler = null;
				mPosterView = null;
			}
		});			
	}		

	protected synchronized int setProgress() {
		if (mMediaPlayer == null || !mMediaPlayer.isPlaying() || mDragging)
			return 0;
		int position = 0;
		int duration = 0;
		try {
			position = mMediaPlayer.getCurrentPosition();
			duration = mMediaPlayer.getDuration();
		} catch (Exception e) {
			return 0;
		}

		if (mProgress != null) {
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				mProgress.setProgress( (int) pos);
			}
		}
		String time = stringForTime(position) +
				"/" +
				stringForTime(duration);
		if (mMediaCtrl != null) {
			mMediaCtrl.setMediaDurationInfo(time);
		}
		return position;
	} 
    protected void showVideoView(final boolean show) {
    	// Hide the Video View
    	if (mContext != null) {
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (show == false) {
							setVisibility(View.GONE);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}  	
    }
	protected void startVideoPlayback() {
		if (mMediaPlayer != null) {
			if (sCurrentPosition > 0) {
				// resume from the saved position; playback starts in onSeekComplete
				mMediaPlayer.seekTo(sCurrentPosition);
			} else {
				mMediaPlayer.start();
				mVideoPlayButton.setVisibility(View.GONE);
				if (mShowCtrls) {
					if (mHandler == null) {
						mHandler = new VideoHandler();
					}
					mHandler.sendEmptyMessage(1);
				}
			}
		}		
	}
	protected class VideoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					int pos = setProgress();
					// if we haven't bugged out of this, recall for next periodic update
					if (!mDragging && (mMediaPlayer != null)) {
						Message message = obtainMessage(1);
						// Aligns the next update to the next whole second of playback. For
						// example, pos 2300 waits 700 ms. setProgress returns 0 when not playing,
						// so the delay is then a full 1000 ms. The loop keeps going while a player
						// exists and no drag is in progress.
						int delay = 1000 - (pos % 1000);
						sendMessageDelayed(message, delay);
					}
				} catch (Exception e) {}
				break;
			case 2:	
				// user triggered - create the media now
					if (mMediaCtrl == null) {
						createAndPrepareControls();
					}

					if (mParentView != null) {	
						boolean playerWasNull = false;
						// Only a newly created player goes through media-file management and
						// prepare. Input is disabled on the activity while the file may be
						// extracted.
						if (mMediaPlayer == null) {
							playerWasNull = true;
							// clear down anything else that may be playing
							releaseOtherPlayers();
							doCleanUp();
							ReaderApplication.getActivity().onDisable();
							mUserInputEnabled = false;
							manageMediaFiles(mPath);
							mUserInputEnabled = true;
							ReaderApplication.getActivity().onEnable();
							createAndPreparePlayer();
						} 
						mUserInputEnabled = true;
						
						mParentView.removeView(mPosterView);

						if (mMediaPlayer != null) {
							if (mSurfaceView != null && mSurfaceView.getVisibility() == View.GONE) {
								mSurfaceView.setVisibility(View.VISIBLE);
							}			
							// With a saved position, start() happens in onSeekComplete instead of
							// here.
							if (sCurrentPosition > 0) {
								// resume from the saved position
								mMediaPlayer.seekTo(sCurrentPosition);
							} else {
								mMediaCtrl.resetControls(true);
								// get the duration in order to change the timer settings on this view
								long duration = mMediaPlayer.getDuration();
								if (mMediaCtrl != null) {
									String time = stringForTime(0) +
											"/" +
											stringForTime( (int) duration);
									mMediaCtrl.setMediaDurationInfo(time);
								}
								// A player prepared just now is not started here; playback begins
								// from onPrepared through startVideoPlayback.
								if (!playerWasNull) {
									mMediaPlayer.start();
									mVideoPlayButton.setVisibility(View.GONE);
								}
								if (mShowCtrls) {
									// start timer for updating progress
									sendEmptyMessage(1);
								}
							}	
						}
					}
				ReaderApplication.getActivity().runOnUiThread(new Runnable()  {
					public void run() {
						mProgressBar.setVisibility(View.INVISIBLE);
						// ensure the play button is not onscreen
						mVideoPlayButton.setVisibility(View.GONE);
					}
				});
				break;
			default:
				break;
			}
		}
	} 

	private boolean mDragging;
	private ProgressBar mProgressBar;

	private SeekBar mProgress;
	private ImageView mVideoPlayButton;

	private VideoHandler mHandler;
	private StringBuilder mFormatBuilder;

	private Formatter mFormatter;

	/**
	 * Formats milliseconds as "m:ss" with two-digit minutes below one hour, and as "h:mm:ss" from
	 * one hour up. For example, 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". The
	 * formatter writes into mFormatBuilder, so the builder is cleared first. Both are nulled by
	 * resetVideoAndPoster and created again here when missing.
	 */
	protected String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;

		if (mFormatBuilder == null || mFormatter == null) {
			mFormatBuilder = new StringBuilder();
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		}
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
}
