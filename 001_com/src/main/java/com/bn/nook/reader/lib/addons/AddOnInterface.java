package com.bn.nook.reader.lib.addons;

import android.os.Message;

/**
 * Implemented by add-ons that receive event messages through handleMessage callbacks.
 */
public interface AddOnInterface {
    /**
     * Handle an event message.
     *
     * @param msg the event message
     */
    void handleMessage(Message msg);

    /**
     * Check the AddOn is shown by overriding this method in each object.
     *
     * @return true if the AddOn is shown
     */
    boolean isShown();
}
