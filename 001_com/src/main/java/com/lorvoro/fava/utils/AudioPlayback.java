/*
 * Wraps a single MediaPlayer behind one shared instance so audio from a Uri can be started,
 * paused, resumed and stopped. startPlayer builds and synchronously prepares a new player only
 * when asked to reset or when none exists; otherwise it resumes the current one. Completion and
 * errors both release the player and then notify the registered handler, so the next startPlayer
 * starts fresh.
 */
package com.lorvoro.fava.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

import java.io.IOException;

public class AudioPlayback {
	
	public interface PlaybackCompleteHandler {
		public abstract void onPlaybackComplete();
	}
	public interface PlaybackErrorHandler {
		public abstract void onPlaybackError(String errorMessage);
	}
	
	private static final String TAG = "AudioPlayback";
	private static final boolean DEBUG = D.D;

	private static Boolean singleton;
	private static AudioPlayback instance;

	private PlaybackCompleteHandler playbackCompleteHandler;
	private PlaybackErrorHandler playbackErrorHandler;

	private MediaPlayer player;
	private MediaPlayerListener playerListener;

	/// Singleton
	// -------------------------------

	public static AudioPlayback getInstance() {
		if (instance == null) {
			// The flag lets the constructor's check pass only during this call; it is cleared
			// afterwards so a direct new AudioPlayback() throws.
			singleton = true;
			try {
				instance = new AudioPlayback();
			} catch (IllegalAccessException e) {
				// This will never be called
				e.printStackTrace();
			}
		}
		singleton = false;
		return instance;
	}

	/// Initialization
	// -------------------------------

	public AudioPlayback() throws IllegalAccessException {
		if (!singleton) {
			throw new IllegalAccessException("AudioPlayback is a singleton class. Please use AudioPlayback.getInstance()");
		}
		playerListener = new MediaPlayerListener();
	}
	/**
	 * Releases without a reset; the registered handlers stay set.
	 */
	public void destroy() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/// Public methods
	// -------------------------------

	public void setPlaybackCompleteHandler(PlaybackCompleteHandler handler) {
		playbackCompleteHandler = handler;
	}
	public void setPlaybackErrorHandler(PlaybackErrorHandler handler) {
		playbackErrorHandler = handler;
	}

	public void startPlayer(Uri filePath, Boolean shouldResetPlayer, Context context) throws IOException {
		// Without a reset, an existing player is simply restarted from where it was paused.
		if (shouldResetPlayer || player == null) {
			
			if (shouldResetPlayer) {
				if (player != null) {
					stopPlayer();
					resetPlayer();
				}
			}
			
			player = new MediaPlayer();
			
			// Set player listener			
			player.setOnCompletionListener(playerListener);
			player.setOnErrorListener(playerListener);

			// Initialize player
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    	player.setVolume(150.0f, 150.0f);
	    	try {
	    		player.setDataSource(context, filePath);
	    		// prepare() blocks the caller until the source is ready; on failure the player is
	    		// released and nulled before rethrowing, so the next call builds a new one.
	    		player.prepare();
	    	} catch (IOException e) {
	    		resetPlayer();
	    		throw e;
	    	} catch (RuntimeException e) {
	    		resetPlayer();
	    		throw e;
	    	}
		}
		
		player.start();
	}

	public void pausePlayer() {
		try {
			if (player != null && player.isPlaying()) {
				player.pause();
			}
		} catch (IllegalStateException e) {
			// ignore
		}
	}

	public void stopPlayer() {
		try {
			// An IllegalStateException from isPlaying or stop in a bad player state is ignored.
			if (player != null && player.isPlaying()) {
				player.stop();
			}
		} catch (IllegalStateException e) {
			// ignore
		}
	}

	public void resetPlayer() {
		try {
			// With no player the NullPointerException is caught, so the call does nothing.
			player.reset();
			player.release();
			player = null;
		} catch (Exception e) {
		}
	}

	private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onCompletion(MediaPlayer player) {
			if (DEBUG) Log.d(TAG, "PLAYER COMPLETE!"); 

			resetPlayer();
			
			if (playbackCompleteHandler != null) {
				playbackCompleteHandler.onPlaybackComplete();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w(TAG, "MediaPlayer ERROR: " + Integer.toString(what));

			resetPlayer();
			
			if (playbackErrorHandler != null) {
				playbackErrorHandler.onPlaybackError("Unknown error occurred in MediaPlayback");
			}
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}
}
