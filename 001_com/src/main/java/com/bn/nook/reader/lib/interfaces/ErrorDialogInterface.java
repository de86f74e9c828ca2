package com.bn.nook.reader.lib.interfaces;

import android.content.DialogInterface;

/**
 * Lets library code raise and clear error alerts through whichever host implements this, without
 * holding a dialog itself.
 */
public interface ErrorDialogInterface {

    /**
     * Displays the specified text in an AlertDialog box.
     *
     * @param msg
     *          Text to be displayed
     * @param quitApp
     *          Quit with protection error App and close all Activities if true
     */
    void dialogShowForError(String msg, boolean quitApp);

    /**
     * Displays the specified text in an AlertDialog box.
     *
     * @param msg
     *          Text to be displayed
     * @param listener
     *          Parameter for the AlertDialog
     */
    void dialogShowForError(String msg, DialogInterface.OnDismissListener listener);

    /**
     * Close any existing AlertDialogs.
     */
    void dialogDismissAlerts();
}
