package com.bn.videocore.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Tuple;
import com.norradex.videocore.ClosedCaption.ClosedCaptionItem;
import com.norradex.videocore.ClosedCaption.ClosedCaptionParserFactory;
import com.norradex.videocore.ClosedCaption.ClosedCaptionScheduler;
import com.norradex.videocore.ClosedCaption.IClosedCaptionEvent;
import com.norradex.videocore.ClosedCaption.IClosedCaptionParser;
import com.norradex.videocore.Heartbeat.HeartbeatScheduler;
import com.norradex.videocore.Heartbeat.IPlayerHeartbeat;
import com.norradex.videocore.drm.DrmAgent;
import com.norradex.videocore.drm.DrmAgentFactory;
import com.norradex.videocore.drm.DrmConfig;
import com.norradex.videocore.drm.DrmScheme;
import com.norradex.videocore.drm.InvalidDrmConfigurationException;
import com.norradex.videocore.internal.Stopwatch;
import com.norradex.videocore.internal.VideoCoreThreadPool;
import com.norradex.videocore.player.Exceptions.UnknownPlaybackException;
import com.norradex.videocore.player.IDeluxeVideoView;
import com.norradex.videocore.player.IPlayerEvents;
import com.norradex.videocore.player.PlaybackErrorEventType;
import com.norradex.videocore.player.PlaybackInfoEventType;
import com.norradex.videocore.player.PlaybackIntention;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * VideoView whose path reaches the platform only after DRM preparation succeeds. It also runs
 * closed captions and a heartbeat.
 */
public class BNVideoView extends VideoView implements IDeluxeVideoView {
	/**
	 * General Constants
	 */
	private static final String TAG = BNVideoView.class.getSimpleName();

	/**
	 * Data holding
	 */

	private Uri videoPath;

	/**
	 * DRM Fields
	 */
	private String apiKey;
	private String drmLicenseChallengeData = "";
	private DrmScheme drmScheme = DrmScheme.UNENCRYPTED;
	private DrmConfig drmConfig;

	/**
	 * CC Data holding
	 */
	private URL closedCaptionFilePath;

	private ClosedCaptionScheduler ccScheduler;
	private Boolean ccSchedularStarted = false;
	private IClosedCaptionEvent ccEventListener;

	/**
	 * Heartbeat data holding
	 */
	private HeartbeatScheduler heartBeatScheduler;
	private IPlayerHeartbeat playerHeartBeatEvent;

	/**
	 * Player Progress listener
	 */
	private IPlayerEvents playerListener;
	private Handler handler;
	private boolean mSetFullScreen;

	/**
	 * Constructs a new deluxe video view
	 * 
	 * @param context
	 *            the context of the application
	 */
	public BNVideoView(Context context) {
		super(context);
		createHandler();
	}

	/**
	 * Construct a new deluxe video view with attributes
	 * 
	 * @param context
	 *            the context of theapplication
	 * @param attrs
	 *            the attributes for this video view
	 */
	public BNVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createHandler();
	}

	/**
	 * Construct a new deluxe video view with attributes and a default style
	 * 
	 * @param context
	 *            the context of the application
	 * @param attrs
	 *            the attributes for this video view
	 * @param defStyle
	 *            the default style for this video view
	 */
	public BNVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createHandler();
	}

	/**
	 * Passes the URI on to the underlying VideoView.
	 * 
	 * @param intent
	 */
	private void setPath(Uri intent) {
		super.setVideoURI(intent);
	}

	/**
	 * Create a Handler that hands the stored video path to the underlying
	 * VideoView and reports it to the player listener.
	 */
	private void createHandler() {
		// The Handler is bound to the looper of the constructing thread, so setPath runs there
		// even though the worker thread sends the message. The message's what value is ignored.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				BNVideoView.this.setPath(videoPath);
				if (playerListener != null) {
					playerListener.onInfoEvent(BNVideoView.this,
							PlaybackInfoEventType.PlatformVideoPathSet);
				}
			}
		};
	}

	/**
	 * Creates the default DRM configuration for the given license server.
	 * 
	 * @return the DRM configuration data used to configure the DRM parameters
	 */
	public DrmConfig initializeDefaultDrmConfiguration(String pathToLicenseServer) throws InvalidDrmConfigurationException {
		drmConfig = DrmConfig.getDefaultConfig(pathToLicenseServer);
		return drmConfig;
	}

	/**
	 * Sets the API key
	 * 
	 * @param apiKey
	 *            the API key
	 */
	public BNVideoView setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	/**
	 * Returns the configuration of the DRM system
	 * 
	 * @return the configuration of the DRM system
	 */
	public DrmConfig getDrmConfig() {
		return drmConfig;
	}

	/**
	 * Returns the DRM scheme used when acquiring the DRM license. If none was
	 * set, the unencrypted DRM scheme is used.
	 * 
	 * @return the DRM scheme in use
	 */
	public DrmScheme getDrmScheme() {
		return drmScheme;
	}

	/**
	 * Set the drm scheme to use
	 * 
	 * @param drmScheme
	 */
	public BNVideoView setDrmScheme(DrmScheme drmScheme) {
		this.drmScheme = drmScheme;
		return this;
	}

	/**
	 * Sets the challenge type and data to use in the DRM challenge when acquiring
	 * the DRM license
	 * 
	 * @param customDrmChallengeData
	 *            the DRM challenge type and data to use when acquiring the DRM license
	 */
	public BNVideoView setChallengeData(String customDrmChallengeData) {
		this.drmLicenseChallengeData = customDrmChallengeData;
		return this;
	}

	/**
	 * Set URI to path to the DRM protected/unprotected video. The path is only
	 * handed to the player once playback has been prepared.
	 * 
	 * @param inURI
	 *            Path to the video, can be • HTTP • Content • File
	 */
	@Override
	public void setVideoURI(Uri inURI) {
		// Does not call super. The platform only receives the path from the handler once
		// prepareForPlayback succeeds. A new video also resets zoom.
		videoPath = inURI;
		mSetFullScreen = false;
	}

	/**
	 * If Closed Captioning has been requested and set, start the synchronization
	 * thread to display Closed Captions.
	 */
	private synchronized void startCCSchedulerIfNeeded() {
		if (!ccSchedularStarted && closedCaptionFilePath != null
				&& !closedCaptionFilePath.toString().equals("")
				&& ccEventListener != null) {
			IClosedCaptionParser ccParser;
			try {
				ccSchedularStarted = true;
				ccParser = ClosedCaptionParserFactory
						.getParser(closedCaptionFilePath.toString());
				ccParser.setOnClosedCaptionReady(new IClosedCaptionParser.IClosedCaptionReady() {

					@Override
					public void onClosedCaptionsReady(ClosedCaptionItem[] items) {
						synchronized (BNVideoView.this) {
							if (!ccSchedularStarted || ccScheduler != null) {
								return;
							}
							ccScheduler = new ClosedCaptionScheduler(items,
									ccEventListener, BNVideoView.this);
							ccScheduler.start();
						}
						Log.d(TAG, "Done Readying up CC Parsers");
					}
				});
				// Marked started before the parser callback is set. The scheduler itself is
				// created later, when captions are ready, on the thread the parser calls back on.
				// After an IOException the flag stays false, so a later setClosedCaptionOn
				// retries.
			} catch (IOException e) {
				Log.e(TAG, "Unable to Parse closed caption file "
						+ closedCaptionFilePath.toString());
				e.printStackTrace();
				ccSchedularStarted = false;
			}

		}
	}

	/**
	 * Start the heartbeat listener.
	 */
	private synchronized void startHeartBeatListener() {
		// Creates the scheduler only once. stopPlayback nulls it, so the next start makes a fresh
		// one.
		if (heartBeatScheduler == null && playerHeartBeatEvent != null) {
			heartBeatScheduler = new HeartbeatScheduler(playerHeartBeatEvent,
					BNVideoView.this);
			heartBeatScheduler.start();
		}
	}

	/**
	 * Starts the heartbeat listener, then playback
	 */
	@Override
	public void start() {
		Log.d(TAG, "StartPlay Called");
		startHeartBeatListener();
		super.start();
	}

	@Override
	public void stopPlayback() {
		// Both schedulers are stopped before platform playback stops.
		setClosedCaptionOff();
		setHeartBeatOff();
		super.stopPlayback();
	}

	/**
	 * Set the path to the file to be played.
	 * 
	 * @param path
	 *            Path to the video, can be • HTTP • Content • File
	 */
	@Override
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	/**
	 * Acquires the DRM license for the given intention on a worker thread and
	 * then hands the video path to the player.
	 * 
	 * @param intention
	 *            of the user
	 */

	public Future<Boolean> prepareForPlayback(final PlaybackIntention intention)
			throws Exception {
		// Log.v stuff to verify parammeters
		Log.v(TAG, "Starting Playback...");
		Log.v(TAG, "uri: " + videoPath);
		Log.v(TAG, "drmScheme: " + drmScheme);

		// These checks throw on the caller's thread before any work is submitted.
		// initializeDefaultDrmConfiguration must be called first.
		if (drmConfig == null) {
			throw new IllegalArgumentException("Please set some DRM Configuration");
		}

		if (videoPath == null || videoPath.toString().equals("")) {
			throw new IllegalArgumentException(
					"Path to the Video Content is invalid");
		}

		// The Future yields true when a license was found or acquired, and false on a reported DRM
		// error. An UnknownPlaybackException surfaces from Future.get wrapped in an
		// ExecutionException.
		return VideoCoreThreadPool.getThreadPoolExecutorService().submit(
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws UnknownPlaybackException {
						Stopwatch s = new Stopwatch();
						s.start();
						final DrmAgent drmAgent = DrmAgentFactory.getDrmAgent(
								videoPath, getContext(), drmConfig, drmScheme);
						if (drmAgent.licenseExists()) {
							Log
									.d(TAG,
											"A License has been found, so bypassing new licenses");
							// The path is posted to the handler, so onPrepareDone, called here on
							// the worker thread, may run before the platform has the path.
							handler.sendEmptyMessage(1);
							if (playerListener != null) {
								playerListener.onPrepareDone(BNVideoView.this);
							}
							drmAgent.terminate();
							return true;
						}

						// Listener callbacks inside this task run on the pool thread, not the UI
						// thread.
						if (playerListener != null) {
							playerListener
									.onInfoEvent(BNVideoView.this,
											PlaybackInfoEventType.DrmInitializationComplete);
						}
						try {
							drmAgent.setChallengeData(drmLicenseChallengeData);
							drmAgent.setOnInfoListener(new DrmAgent.IDrmInfoEvent() {

								@Override
								public void OnDrmInfoEvent(
										DrmAgent.InfoEventEvent eventType,
										String detailedMessage) {
									processDrmInfoEvent(eventType, detailedMessage);
								}
							});
							drmAgent.setOnErrorListener(new DrmAgent.IDrmErrorEvent() {

								@Override
								public void OnDrmErrorEvent(DrmAgent.ErrorEventType eventType,
										String detailedMessage) {
									Log.e(TAG, detailedMessage);
								}
							});

							// The listeners are set before acquisition so that its info events
							// reach processDrmInfoEvent.
							if (getDrmLicense(drmAgent, intention)) {
								handler.sendEmptyMessage(1);
								if (playerListener != null) {
									playerListener.onPrepareDone(BNVideoView.this);
								}
								return true;
							}
							return false;

						} finally {
							drmAgent.terminate();
							// Timing is logged on every exit, including thrown exceptions.
							s.stop();
							Log.v(TAG + ".Instrumentation",
									"Time Taken to Prepare for Playback (including DRM License Acquisition) (ms) "
											+ s.elapsedTimeInMilliseconds());
						}
					}
				});
	}

	/**
	 * The DRM Framework passes an InfoEventEvent to denote which specific stage
	 * it is currently on. We can bubble up this event into playback.
	 * 
	 * @param eventEventType
	 * @param detailedMessage
	 */
	private void processDrmInfoEvent(DrmAgent.InfoEventEvent eventEventType,
			String detailedMessage) {
		// Any stage not matched below is reported as DrmRequestCompleted.
		PlaybackInfoEventType evt = PlaybackInfoEventType.DrmRequestCompleted;

		switch (eventEventType) {
		case LicenseAcquisitionStarted:
			evt = PlaybackInfoEventType.DrmRequestInitiated;
			break;
		case LicenseAcquisitionFinished:
			evt = PlaybackInfoEventType.DrmRequestCompleted;
			break;
		}

		if (playerListener != null) {
			playerListener.onInfoEvent(BNVideoView.this, evt);
		}
	}

	/**
	 * Retrieve the DRM License and log the license info for the transformed
	 * video path.
	 * 
	 * @param drmAgent
	 * @param intention
	 * @return
	 */
	private boolean getDrmLicense(DrmAgent drmAgent, PlaybackIntention intention)
			throws UnknownPlaybackException {
		Tuple<Uri, DrmAgent.ErrorEventType> ret = drmAgent.acquireLicense(intention);
		boolean proceedWithVideoPlayback;
		// A null error element means success. The returned Uri is only logged, and the handler
		// still hands videoPath to the platform.
		if (ret.getSecondElement() == null) {

			Uri tempVideoPath = ret.getFirstElement();
			if (tempVideoPath == null) {
				throw new UnknownPlaybackException(
						"Exception in preparing for playback. Video Path is not available.");
			}

			drmAgent.printLicenseInfoToLog(tempVideoPath.toString());
			proceedWithVideoPlayback = true;
		} else {
			Log.v(TAG, ret.getSecondElement().defaultMessage());
			PlaybackErrorEventType retEvt;

			switch (ret.getSecondElement()) {
			case AssetTypeNotRecognized:
				retEvt = PlaybackErrorEventType.DrmTypeNotSupportedError;
				break;

			case LicenseAcquisitionFailed:
				retEvt = PlaybackErrorEventType.DrmCouldNotAcquireRights;
				break;

			case LicenseRenewalRejected:
				retEvt = PlaybackErrorEventType.DrmCouldNotRenewRights;
				break;

			case NoNetworkConnection:
				retEvt = PlaybackErrorEventType.DrmServerUnreachable;
				break;

			// Error types not listed above map to UnknownError.
			default:
				retEvt = PlaybackErrorEventType.UnknownError;
				break;
			}

			if (playerListener != null) {
				playerListener.onPrepareDoneWithErrors(BNVideoView.this,
						retEvt, null);
			}
			proceedWithVideoPlayback = false;
		}
		return proceedWithVideoPlayback;
	}

	/**
	 * Set the Closed Caption Information
	 * 
	 * @param closedCaptionFilePath
	 * @param eventListener
	 */
	public BNVideoView setClosedCaptionListener(URL closedCaptionFilePath,
			IClosedCaptionEvent eventListener) {
		this.closedCaptionFilePath = closedCaptionFilePath;
		this.ccEventListener = eventListener;
		return this;
	}

	/**
	 * Turn closed captions on
	 * 
	 * @return
	 */
	public BNVideoView setClosedCaptionOn() {
		startCCSchedulerIfNeeded();
		return this;
	}

	/**
	 * Turn closed captions off
	 * 
	 * @return
	 */
	public BNVideoView setClosedCaptionOff() {
		synchronized (this) {
			if (ccScheduler != null) {
				ccScheduler.stop();
				ccScheduler = null;
			}
			ccSchedularStarted = false;
			return this;
		}
	}

	private BNVideoView setHeartBeatOff() {
		synchronized (this) {
			if (heartBeatScheduler != null) {
				heartBeatScheduler.stop();
				heartBeatScheduler = null;
			}
			return this;
		}
	}

	/**
	 * Set the heartbeat listener; the heartbeat starts with playback
	 * 
	 * @param heartbeatEvent
	 * @return
	 */
	public BNVideoView setHeartBeatListener(IPlayerHeartbeat heartbeatEvent) {
		this.playerHeartBeatEvent = heartbeatEvent;
		return this;
	}

	public void setParameters(String KeyValuePairs) {
		Log.e("VideoView", "The value sent is " + KeyValuePairs);
		// Only exactly "Zoom=On" or "Zoom=Off", ignoring case, changes the flag. Any other string
		// leaves it as it is but still triggers a relayout.
		if (KeyValuePairs.compareToIgnoreCase("Zoom=On") == 0) {
			mSetFullScreen = true;
		} else {
			if (KeyValuePairs.compareToIgnoreCase("Zoom=Off") == 0) {
				mSetFullScreen = false;
			}
		}
		requestLayout();
		invalidate();
	}
}
