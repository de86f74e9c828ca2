// Stand-in for the Widevine DRM engine's event listener: the engine reports each event with its data.
package com.ralrivel.drmapi.android;

import java.util.HashMap;

public interface WVEventListener {
    WVStatus onEvent(WVEvent event, HashMap<String, Object> attributes);
}
