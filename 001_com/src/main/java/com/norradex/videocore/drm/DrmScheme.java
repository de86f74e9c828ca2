package com.norradex.videocore.drm;

/**
 * The DRM Schemes that will be used by our application.
 * Widevine WVM - The Widevine WVM package.
 * Single Bitrate Scheme - A Widevine single bitrate MP4.
 * UnEncrypted: No DRM.
 */
public enum DrmScheme {
    /**
     * Each constant needs a case in DrmAgentFactory, or getDrmAgent throws
     * UnsupportedOperationException.
     */
    UNENCRYPTED,
    WIDEVINE_SINGLE_BIT_RATE_MP4,
    WIDEVINE_WVM
}
