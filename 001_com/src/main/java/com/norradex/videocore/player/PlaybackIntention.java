/*
 * Says whether playback is meant for streaming, offline viewing, or both.
 */
package com.norradex.videocore.player;

public enum PlaybackIntention {
    Streaming,
    Offline,
    Both
}
