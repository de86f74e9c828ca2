// Stand-in for the Widevine DRM engine's start: the engine is ready once the settings name a licence server,
// and reports Initialized (with its version) or InitializeFailed (MandatorySettingAbsent) to the session's client.
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public class PlaybackInitTask extends WorkerTask {
    private final MediaPlayerSession session;
    private final HashMap<String, Object> properties;

    public PlaybackInitTask(MediaPlayerSession session, HashMap<String, Object> properties) {
        this.session = session;
        this.properties = properties;
    }

    @Override
    public void run() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        Object server = properties.get("WVDRMServer");
        if (server == null || server.toString().isEmpty()) {
            data.put("WVStatusKey", WVStatus.MandatorySettingAbsent);
            session.report(WVEvent.InitializeFailed, data);
        } else {
            data.put("DRMLibraryVersionKey", "stand-in");
            session.report(WVEvent.Initialized, data);
        }
    }
}
