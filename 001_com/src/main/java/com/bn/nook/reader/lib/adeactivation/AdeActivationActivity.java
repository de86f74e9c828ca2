/*
 * A screen where the user enters an account name and password to activate DRM on the device. It
 * hosts an AdeActivationView and wires that view's buttons. It clears the view and shows the
 * keyboard on create, hides the keyboard on pause, and refreshes the activation label on resume.
 */
package com.bn.nook.reader.lib.adeactivation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.ui.AdeActivationView;
import com.draverel.util.AdobeNativeInterface;

public class AdeActivationActivity extends Activity {
    private static final String TAG = AdeActivationActivity.class.getSimpleName();

    private AdeActivationView mAdeActivationView;
    /**
     * Filled from the view on each positive click, before the worker thread reads them.
     */
    private String mUserName;
    private String mPassWord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdeActivationView = new AdeActivationView(this);
        setContentView(mAdeActivationView);

        // The positive button activates on a worker thread, which hands the answer back to this
        // thread. A success closes the activity, and a failure shows the error label so the user
        // can retry. The keyboard is hidden after any click.
        mAdeActivationView.setButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_positive) {
                    // Read on the UI thread before the worker starts, since views belong to that
                    // thread.
                    mUserName = mAdeActivationView.getUserName();
                    mPassWord = mAdeActivationView.getPassword();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The native activation call runs on the worker so the main thread is
                            // not held during it.
                            final boolean status = AdobeNativeInterface.activateAdobeId(mUserName, mPassWord);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (status) {
                                        mAdeActivationView.hideErrorLabel();
                                        finish();
                                    } else {
                                        mAdeActivationView.showErrorLabel();
                                    }
                                }
                            });
                        }
                    }).start();
                } else if (id == R.id.button_negative) {
                    finish();
                }
                // Runs after either button and after any other id too.
                mAdeActivationView.hideSoftKeyboard();
            }
        });

        // The view gets the current orientation after its fields are cleared, and before the
        // keyboard appears.
        int orientation = getResources().getConfiguration().orientation;
        mAdeActivationView.clearData();
        mAdeActivationView.onOrientationUpdate(orientation);
        mAdeActivationView.showSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdeActivationView.hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is refreshed on every resume, including the first.
        mAdeActivationView.updateActivationLabel();
    }
}
