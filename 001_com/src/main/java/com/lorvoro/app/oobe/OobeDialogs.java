package com.lorvoro.app.oobe;

import android.app.Activity;
import android.os.Bundle;

/**
 * The dialogs of first-run setup and the account screens. A screen that comes to the front asks
 * whether a dialog waits for it; no part of the program leaves one waiting, so there is none to
 * show.
 */
public final class OobeDialogs {

    private OobeDialogs() {
    }

    public static void checkPendingDialog(Activity activity, Bundle pending) {
    }
}
