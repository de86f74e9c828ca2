/*
 * Callback contract for stepping forward and back through a screen sequence and signalling
 * completion.
 */
package com.bn.nook.reader.lib.interfaces;

public interface EPubOobeInterface {
    void gotoNextScreen(boolean trackForAnalytics);

    void gotoPreviousScreen(boolean trackForAnalytics);
    void notifyOobeDone();
    public void notifyRTLTipDone();
}
