/*
 * Contract between the player and its on-screen controls. The player pushes state into the overlay
 * (playing, paused, ended, loading, errors, speed, times, subtitles, buffering), and the overlay
 * reports user actions back through the single Listener given to setListener.
 */
package com.lorvoro.vodplayer.app;

import android.text.Spanned;
import android.view.View;

public interface ControllerOverlay {
	/**
	 * Callbacks from the overlay to the player. A seek arrives as a start, then moves, then an
	 * end, and each move and the end carry a time.
	 */
	public interface Listener {
		void onSeekMove(int time);
		void onSeekStart();
		void onSeekEnd(int time);

		void onPlayPause();
		void onShowClosedCaption();
		void onShown();
		void onHidden();
		void onReplay();
		void onUpdatePlaybackStatustoBTService(String headerField,
				String headerValue);
		void onFastForward();
		void onFastRewind();
		void onInfo();
		void onVolumeMute();
		void onVolumeUp();
		void onVolumeChanged(float vol);
		void onFinish();
	}

	void setListener(Listener listener);

	void setCanReplay(boolean canReplay);
	
  	View getView();

	void showPlaying();
	void showPaused();
	void showEnded();
	void showLoading();
	void showErrorMessage(String message);
	void showSpeed(int displaySpeed, int playSpeed);
	void hideSpeed();

	void  setTimes(int currentTime, int totalTime);

	void show();
	
	void setShowInfo(boolean bshow);

	void setSubtitleText(Spanned text);

    boolean isCCButtonVisible();
    
	void setCCButtonVisible(boolean visible);

    void setDownloadedShare(float share);
    
    void onDestroy();

    void onConfigurationChanged();

    void SetZoomMode();

    void onVolumeChanged(final float vol);
    
    void onBufferingStart();
    void onBufferingEnd();

    void setIsStreaming(boolean streaming);

}
