/*
 * Picks the DrmAgent implementation for a playback from its DrmScheme. The UNENCRYPTED and
 * WIDEVINE_WVM agents take the asset Uri, the context and the config, while the
 * WIDEVINE_SINGLE_BIT_RATE_MP4 agent gets only the context and the config. Any other scheme
 * reaches the default branch and throws UnsupportedOperationException, so a new DrmScheme constant
 * needs its own case here.
 */
package com.norradex.videocore.drm;

import android.content.Context;
import android.net.Uri;

/**
 * Returns the Appropriate Agent Handler Type
 *
 */
public final class DrmAgentFactory {

    public static DrmAgent getDrmAgent( final Uri assetPath,
                                        final Context applicationContext,
                                        final DrmConfig drmConfig,
                                        final DrmScheme drmScheme) {
        DrmAgent drmAgent;
        switch (drmScheme) {
            case UNENCRYPTED:
                drmAgent = new UnEncryptedDrmAgent(assetPath, applicationContext, drmConfig);
                break;
            case WIDEVINE_WVM:
                drmAgent = new NativeWidevineDrmAgent(assetPath, applicationContext, drmConfig);
                break;
            case WIDEVINE_SINGLE_BIT_RATE_MP4:
                drmAgent = new StandaloneWidevineDrmAgent(applicationContext, drmConfig);
                break;
            default:
                throw new UnsupportedOperationException("DrmScheme " + drmScheme + " not supported yet.");
        }

        return drmAgent;
    }

}
