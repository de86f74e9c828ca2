/*
 * Declares playback callbacks: info events, and whether preparing a video view succeeded or failed
 * with an error type and exception.
 */
package com.norradex.videocore.player;

public interface IPlayerEvents {
    void onInfoEvent(IDeluxeVideoView videoView, PlaybackInfoEventType infoEventType);

    void onPrepareDone(IDeluxeVideoView videoView);

    void onPrepareDoneWithErrors(IDeluxeVideoView videoView,
                                 PlaybackErrorEventType errorEventType,
                                 Exception exception);
}
