/*
 * Gives profile screens one shared background thread and one routine for reporting cloud errors.
 * All instances post to the same HandlerThread, started when the class loads, so queued runnables
 * run one at a time in the order they were posted. handleCloudError either shows a dialog or, for
 * a non-recoverable error during OOBE, launches the fatal-error screen.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.bn.nook.cloud.iface.CloudUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudClassifiableError;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.viewutils.ViewUtils;

/*
 * Holds the profile workflow behavior, including a shared background handler
 */
public class ProfileBehavior {
    private static final String TAG = ProfileBehavior.class.getSimpleName();

    /**
     * Started once in the static block and never quit, so it lasts for the process lifetime. Each
     * instance builds its own Handler on this thread's looper.
     */
    private static final HandlerThread sBgHandlerThread;
    static {
        sBgHandlerThread = new HandlerThread(TAG + "-BG");
        sBgHandlerThread.start();
    }
    private final Handler mBgHandler = new Handler(sBgHandlerThread.getLooper());

    /**
     * Returns false when the runnable could not be queued, as Handler.post does when the looper is
     * exiting.
     */
    public boolean postOnBgHandler(Runnable runnable) {
        return mBgHandler.post(runnable);
    }

    public boolean postDelayOnBgHandler(Runnable runnable, long delayMs) {
        return mBgHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Removes only this runnable's pending posts from this instance's handler, and it does not
     * stop a run already in progress.
     */
    public void removeCallbacks(Runnable runnable) {
        mBgHandler.removeCallbacks(runnable);
    }


    public enum ProfileOobeError {
        PROFILE_CREATION_A,
        PROFILE_CREATION_B,
        PROFILE_CREATION_C
    }



    public static void handleCloudError(final ProfileActivity activity,
                                         final String failureMsg, CloudClassifiableError e) {
        final AlertDialog.Builder adBuilder;
        final String errMsg;
        // A service error is checked only for recoverable transport problems, and otherwise
        // error_service stays false.
        final boolean recoverable = e.isPossiblyRecoverableTransportProblem();
        final boolean error_service = recoverable
                ? CloudUtils.hasServiceErrorOccurred(e.getCloudErrorCodeOrNull())
                : false;

        // There are three messages: recoverable with a service error gives the cloud-network text,
        // other recoverable errors give the network text, and non-recoverable errors give
        // failureMsg followed by a blank line and "Error Code: " plus the user code.
        if (recoverable && error_service) {
            errMsg = activity.getString(R.string.dialog_error_nook_cloud_network_msg);
        }
        else if (recoverable) {
            errMsg = activity.getString(R.string.network_error_msg);
        }
        else {
            final String userCode = e.getUserCode();
            errMsg = failureMsg + "\n\nError Code: " + userCode;
        }

        // Display a different failure mode for an OOBE account creation failure
        if (activity.inOobe() && !recoverable) {
            // Non-recoverable errors in OOBE skip the dialog and report PROFILE_CREATION_A as the
            // source, whatever failureMsg says.
            reportFatalProfileErrorDuringOobe(activity, ProfileOobeError.PROFILE_CREATION_A.name(),
                    e.getUserCode(), false);
        }
        else {
            adBuilder = new AlertDialog.Builder(activity);
            adBuilder.setCancelable(false);
            adBuilder.setMessage(errMsg);
            boolean showCancel = !activity.inOobe();
            boolean showWifi = recoverable && !error_service;
            // Outside OOBE a Cancel button finishes the activity. A service error shows Close
            // instead, and it does so even in OOBE. Example: a recoverable error with no service
            // error inside OOBE gets only the Wi-Fi button.
            if (showCancel || error_service) {
                DialogInterface.OnClickListener listener = (dialog, which) -> activity.finish();
                adBuilder.setNeutralButton(error_service ? R.string.close : android.R.string.cancel, listener);
            }
            if (showWifi) {
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    dialog.dismiss();
                    activity.startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"), 50);
                };
                adBuilder.setPositiveButton(R.string.manage_wifi, listener);
            }
            ViewUtils.showDialogHideSystemBarIfActivityDoes(activity, adBuilder.create());
        }
    }

    /**
     * Starts the fatal-error screen by intent action, with the source, code and hide flag as
     * extras. It does not finish the calling activity.
     */
    public static void reportFatalProfileErrorDuringOobe(Activity context, String source,
                                                          String code, boolean hide_from_user) {
        context.startActivity(new Intent("com.lorvoro.app.oobe.FATAL_ERROR")
                .putExtra("oobe_error_source", source)
                .putExtra("oobe_error_code", code)
                .putExtra("oobe_error_hideFromUser", hide_from_user));
    }



}
