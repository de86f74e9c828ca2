/*
 * A shared singleton that counts DRM activation errors, decides when retries should stop, and
 * refreshes loans. onError increments the count, onSuccess and onReset zero it, and
 * reachedMaxAttempts compares it to a limit picked by error code. onLoanUpdate runs the loan
 * update for the first active user and either notifies the activity or returns to the library.
 */
package com.bn.nook.reader.lib.adeactivation;

import android.widget.Toast;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.AdeActivationInterface;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.ReaderUtils;
import com.draverel.util.AdobeNativeInterface;

public class AdeActivation implements AdeActivationInterface {
    private static AdeActivation sInstance = null;
    private static int MAX_LOAN_ACTIVATION_ERRORS = 2;
    private static int MAX_USER_ACTIVATION_ERRORS = 1;

    private int mErrorCount;

    /**
     * Created on first call and shared by every caller after that.
     */
    public static AdeActivation getInstance() {
        if (sInstance == null) {
            sInstance = new AdeActivation();
        }
        return sInstance;
    }

    @Override
    public int onError(int drmError) {
        // Returns the new count; the error code itself is not used.
        mErrorCount++;
        return mErrorCount;
    }

    @Override
    public boolean onLoanUpdate() {
        // Ten empty slots for the native call to fill. username stays null when no user is active.
        String[] activeUserNames = {"", "", "", "", "", "", "", "", "", ""};
        String[] activeUserIds = {"", "", "", "", "", "", "", "", "", ""};
        int num = AdobeNativeInterface.getActiveAdobeUsers( activeUserNames, activeUserIds );
        String username = null;
        if (num > 0) {
            username = activeUserNames[0];
        }

        boolean status = AdobeNativeInterface.updateLoan(username,
                "http://contentserver.adobe.com/fulfillment",
                "urn:uuid:00000000-0000-0000-0000-000000000000");
        // On success, message 27 goes to the activity. On failure, a toast shows and the reader
        // returns to the library.
        if (status) {
            ReaderApplication.getActivity().sendMessage(
                    27,
                    0, 0, null);
        } else {
            Toast.makeText(ReaderApplication.getActivity(),
                    ReaderApplication.getActivity().getResources().getString(R.string.ade_error_msg_loan_update_failed),
                    Toast.LENGTH_SHORT).show();
            Helper.getInstance().goBackToLibrary();
        }
        return status;
    }

    @Override
    public void onReset(int drmError) {
        mErrorCount = 0;
    }

    @Override
    public void onShow() {
        ReaderUtils.showAdeActivationDialog(ReaderApplication.getActivity());
    }

    @Override
    public void onSuccess(int drmError) {
        mErrorCount = 0;
    }

    @Override
    public boolean reachedMaxAttempts(int drmError) {
        int maxActivation;
        // Code 0 uses a limit of 1, so the first error hits it. Other codes allow 2: a count of 1
        // gives false, and 2 gives true.
        if (drmError == 0) {
            maxActivation = MAX_USER_ACTIVATION_ERRORS;
        } else {
            maxActivation = MAX_LOAN_ACTIVATION_ERRORS;
        }
        return mErrorCount >= maxActivation;
    }

}
