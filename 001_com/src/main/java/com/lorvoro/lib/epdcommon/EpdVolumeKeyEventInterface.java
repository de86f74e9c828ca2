/*
 * Receives the volume key events that handleVolumeKeyEvent routes in appliance mode.
 */
package com.lorvoro.lib.epdcommon;

import android.view.KeyEvent;

public interface EpdVolumeKeyEventInterface {
    void onVolumeDownKeyEvent(KeyEvent event);

    void onVolumeUpKeyEvent(KeyEvent event);
}
