// Stand-in for the Widevine DRM engine's playback session: it holds the client that hears the engine's
// events and takes the media player connection timeout. No DRM engine or media server runs here.
package com.ralrivel.drm.internal;

import android.content.Context;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public class MediaPlayerSession {
    private final WVEventListener client;
    private int connectionTimeout = 30000;

    public MediaPlayerSession(WVEventListener client, Context context) {
        this.client = client;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    WVStatus report(WVEvent event, HashMap<String, Object> data) {
        return client.onEvent(event, data);
    }
}
