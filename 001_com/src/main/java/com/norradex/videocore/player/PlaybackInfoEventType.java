/*
 * Enumerates informational playback milestones, each with a fixed description, from DRM setup and
 * license requests to the video path being set.
 */
package com.norradex.videocore.player;

public enum PlaybackInfoEventType {
    DrmInitializationComplete("The DRM Platform has been initialized"),
    DrmRequestInitiated("DRM request to acquire a License has been issued."),
    DrmRequestCompleted("DRM request to acquire a License has been completed."),
    PlatformVideoPathSet("The Video Path has been acquired and MediaPlayer has been initialized");

    private String value;
    PlaybackInfoEventType(String value)
    {
        this.value = value;
    }
}
