package com.adobe.mobile_playpanel.util;

import android.app.AlertDialog;
import android.content.Context;

import com.adobe.mobile_playpanel.R;

/**
 * Dialogs shown over any screen.
 */
public final class DialogManager {
    /** Kind 1: an action that needs the server; kind 2: a download. */
    public static final int NO_CONNECTION_DOWNLOAD = 2;

    private DialogManager() {}

    public static AlertDialog showInternetConnectionDialog(Context context, int kind) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(kind == NO_CONNECTION_DOWNLOAD ? R.string.playpanel_download_unconnected : R.string.playpanel_net_unconnected)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }
}
