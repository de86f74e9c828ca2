/*
 * Enumerates playback error kinds, each constant carrying a fixed description, covering DRM
 * license acquisition and renewal failures, an unreachable DRM server, unsupported server
 * responses, and unknown errors.
 */
package com.norradex.videocore.player;

public enum PlaybackErrorEventType {
    DrmCouldNotAcquireRights("Failed to acquire Drm License."),
    DrmTypeNotSupportedError("Response from the server cannot be handled by the DRM."),
    DrmServerUnreachable("The DRM Server is unreachable. Please check that you are connected to the Network."),
    DrmCouldNotRenewRights("The DRM Server rejected the request to renew license."),
    UnknownError("An unknown error has occurred.");

    private String value;
    PlaybackErrorEventType(String value)
    {
        this.value = value;
    }
}
