package com.norradex.videocore.player;

/**
 * Common interface for playing both streaming video as well as offline video.
 */
public interface IDeluxeVideoView {
}
