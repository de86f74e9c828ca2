/*
 * Tracks Adobe DRM activation failures for the reader through one shared instance and decides how
 * to respond to them. Callers report each failure with onError, ask reachedMaxAttempts whether the
 * limit for user or loan activation is reached, and clear the count with onReset. When there is no
 * internet, onShow sends the user to the get-connected screen and closes the reader; otherwise it
 * shows the activation dialog. onLoanUpdate matches a loan error string against the open book's
 * rights or the engine's active Adobe users, then asks the engine to update the loan. The
 * loan-state methods keep a separate integer that callers set and compare.
 */
package com.bn.nook.reader.adeactivation;

import android.content.Intent;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.interfaces.AdeActivationInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.model.RightsInformation;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.util.AndroidUtils;

public class AdeActivation implements AdeActivationInterface {
    private static String TAG = "AdeActivation";
    private static AdeActivation sInstance;
    private static ConnectivityWatcher sConnectivityWatcher;
    /**
     * Limit used by reachedMaxAttempts for any activationType other than 0; two recorded errors
     * are enough to stop loan activation.
     */
    private static int MAX_LOAN_ACTIVATION_ERRORS = 2;
    /**
     * Limit used by reachedMaxAttempts when activationType is 0, so a single recorded error stops
     * user activation.
     */
    private static int MAX_USER_ACTIVATION_ERRORS = 1;
    /**
     * Failure counter shared by both activation types; only onError raises it and only onReset
     * clears it.
     */
    private int mErrorCount = 0;
    /** The loan state of the book being opened: -1 none, 0 after a reset, 1 after a loan update. */
    private int mLoanState = -1;

    /**
     * The connectivity watcher is created only together with the first instance, so onShow sees a
     * null watcher only if it runs before the first getInstance call.
     */
    public static AdeActivation getInstance() {
        if (sInstance == null) {
            sInstance = new AdeActivation();
            sConnectivityWatcher = new ConnectivityWatcher(NookApplication.getContext());
        }
        return sInstance;
    }

    private AdeActivation() {

    }

    @Override
    public int onError(int errorCode) {
        // The error code is ignored; every call counts as one failure and returns the new total.
        // For example, after onReset the first call returns 1.
        return ++mErrorCount;
    }

    /**
     * Parses the whitespace-separated error string and, if it matches the book's rights
     * or an active Adobe user, tries to update the loan.
     */
    @Override
    public boolean onLoanUpdate(ReaderActivity r, String errorString) {
        boolean loanFound = false;
        if (!TextUtils.isEmpty(errorString)) {
            String[] errorArray = errorString.split("\\s+");
            // Ten-slot buffers that the engine fills; only the first totalUserID entries of each
            // are treated as valid below.
            String[] userId = {"", "", "", "", "", "", "", "", "", ""};
            String[] adobeId = {"", "", "", "", "", "", "", "", "", ""};
            int totalUserID = ReaderActivity.getReaderEngine().getActiveAdobeUsers(userId, adobeId);
            RightsInformation rightInfo = RightsInformation.getRightInformation(Book.getInstance().getFile());
            for (int i = 0; i < totalUserID; i++) {
                Log.d(TAG, "onLoanUpdate: AdobeID(" + i + ") = " + userId[i] + "/" + adobeId[i]);
            }
            for (int i = 0; i < errorArray.length; i++) {
                Log.d(TAG, "onLoanUpdate: errorArray[" + i + "] = " + errorArray[i]);
            }
            String errorUserID = null;
            String errorVendor = null;
            String errorResourceID = null;
            // When rights information exists, only token 1 of the error string is read and the
            // vendor and resource come from the book's rights. If rights exist but there are no
            // more than two tokens, neither branch runs and no loan is found.
            if (rightInfo != null && errorArray.length > 2) {
                String activeUserId = rightInfo.getUserID();
                String activeVendor = rightInfo.getOperatorURL();
                String activeResourceID = rightInfo.getResourceID();
                Log.d(TAG, "onLoanUpdate: #1 userID = " + activeUserId + ", url = " + activeVendor + ", resourceID = " + activeResourceID);
                if (!TextUtils.isEmpty(activeUserId) && !TextUtils.isEmpty(activeVendor) && !TextUtils.isEmpty(activeResourceID)) {
                    // A match needs the user ID from the error string to equal the rights' user ID
                    // exactly, and all three rights values must be non-empty.
                    if (errorArray[1].equals(activeUserId)) {
                        loanFound = true;
                        errorUserID = activeUserId;
                        errorVendor = activeVendor;
                        errorResourceID = activeResourceID;
                    }
                }
            } else if (errorArray.length > 4) {
                errorUserID = errorArray[1];
                errorVendor = errorArray[3];
                errorResourceID = errorArray[4];
                Log.d(TAG, "onLoanUpdate: #2 userID = " + errorUserID + ", url = " + errorVendor + ", resourceID = " + errorResourceID);
                if (!TextUtils.isEmpty(errorUserID) && !TextUtils.isEmpty(errorVendor) && !TextUtils.isEmpty(errorResourceID)) {
                    for (int i = 0; i < totalUserID; i++) {
                        // The error's user ID is compared with the Adobe IDs, not with the user
                        // IDs returned in the first buffer.
                        if (errorUserID.equals(adobeId[i])) {
                            loanFound = true;
                            Log.i(TAG, "onLoanUpdate: Found ID: " + adobeId[i] + ", try to update loan...");
                            break;
                        }
                    }
                }
            }
            // The loan is updated only after a match. A successful update clears the activity's
            // open-book error and posts a message to it.
            if (loanFound) {
                boolean res = ReaderActivity.getReaderEngine().updateLoan(errorUserID, errorVendor, errorResourceID);
                if (res) {
                    r.resetOpenBookError();
                    r.sendMessage(21, 0, 0, null);
                } else {
                    // A match whose update fails reports false, the same result as no match at
                    // all.
                    return false;
                }
            }
        }
        // True only when a match was found and the engine's loan update succeeded; an empty error
        // string gives false.
        return loanFound;

    }

    @Override
    public void onReset() {
        // Clears only the failure counter; the loan state is kept.
        mErrorCount = 0;

    }

    @Override
    public void onShow() {
        // The offline path needs the watcher to exist and to report the internet as unreachable;
        // otherwise the activation dialog is shown.
        if (sConnectivityWatcher != null && sConnectivityWatcher.isInternetUnreachable()) {
            // Closing all open reader windows
            final Intent finishReaderIntent = new Intent("com.bn.intent.action.FINISH_READER");
            CommonLaunchUtils.launchGetConnected(
                    ReaderApplication.getReaderActivity(),
                    ReaderApplication.getReaderActivity().getString(
                            R.string.settings_adobe_drm_activation));
            // Resets the failure count before the reader is closed, so the next activation starts
            // from zero.
            onReset();
            // The extra is set to false so that the reader windows are closed without being
            // relaunched.
            finishReaderIntent.putExtra("com.bn.intent.extra.FINISH_READER_RELAUNCH", false);
            AndroidUtils.sendBroadcastForO(ReaderApplication.getReaderActivity(), finishReaderIntent);
        } else {
            ReaderUtils.showAdeActivationDialog(ReaderApplication.getContext(), true);
        }
    }

    @Override
    public boolean reachedMaxAttempts(int activationType) {
        // Example: for a loan activation (any type other than 0) the count must reach 2; for type
        // 0 it must reach 1.
        int max = activationType == 0 ? MAX_USER_ACTIVATION_ERRORS : MAX_LOAN_ACTIVATION_ERRORS;
        return mErrorCount >= max;
    }

    public boolean checkLoanState(int state) {
        return mLoanState == state;
    }

    public void setLoanState(int state) {
        mLoanState = state;
    }

    public void clearLoanState() {
        mLoanState = -1;
    }

    public void resetLoanState() {
        mLoanState = 0;
    }
}
