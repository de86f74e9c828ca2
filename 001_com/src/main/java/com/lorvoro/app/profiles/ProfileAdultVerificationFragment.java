/*
 * Shows an adult-verification step in the profile workflow, and its host must be a
 * ProfileActivity. The positive button broadcasts a purchase request carrying the EAN passed in
 * the "verifyEan" argument. The negative button completes the step with a null result. A receiver,
 * registered in onActivityCreated and unregistered in onDestroyView, waits for the
 * purchase-complete broadcast, and a matching reply with no error completes the step with
 * adultVerified set to true. A reply that arrives while the fragment is paused is held in the
 * isPaused and isVerified flags until the next onResume.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.view.NookButtonBar;

public class ProfileAdultVerificationFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = ProfileAdultVerificationFragment.class.getSimpleName();
    private ProfileActivity mActivity;
    private final IntentFilter mPurchaseFilter = new IntentFilter("com.bn.nook.intent.action.purchase.complete");

    /**
     * Starts true, so a reply that arrives before the first onResume is deferred rather than acted
     * on.
     */
    private boolean isPaused = true;
    /**
     * Set only by the receiver when a successful reply arrives while paused, and read in onResume
     * to finish the step then.
     */
    private boolean isVerified = false;
    private String mVerificationEan;
    private NookButtonBar mButtonBar;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar aBar;
        mActivity = (ProfileActivity) getActivity();

        //  Set up ActionBar up button
        if(!mActivity.inOobe()) {
            aBar = mActivity.getActionBar();
            if (aBar != null) {
                setHasOptionsMenu(true);
                aBar.setHomeButtonEnabled(true);
                aBar.setDisplayHomeAsUpEnabled(true);
                aBar.setTitle(R.string.add_child_profile);
            }
        }

        // Grab and store any passed argument value
        mVerificationEan = getArguments().getString("verifyEan");
        // This pairs with the unregister in onDestroyView. The receiver calls equals on
        // mVerificationEan, so the arguments must carry a non-null "verifyEan".
        mActivity.registerReceiver(mPurchaseReceiver, mPurchaseFilter);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LayoutInflater in = getActivity().getLayoutInflater();
        View v = in.inflate(R.layout.profile_adult_view, container, false);
        // Both buttons share this fragment as their listener, and onClick tells them apart by the
        // ids android.R.id.button1 and button2.
        mButtonBar = (NookButtonBar) v.findViewById(R.id.button_bar);
        mButtonBar.setButtonNegativeOnClickListener(this);
        mButtonBar.setButtonPositiveOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Any exception from unregistering is ignored so that the view teardown still continues.
        try {
            mActivity.unregisterReceiver(mPurchaseReceiver);
        }
        catch (Exception e) {
            // Swallow the exception
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // If verification succeeded while we were paused, finish now.
        if (isVerified) {
            finishSuccess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id 0, which matches neither button, so nothing happens.
        final int viewId = v != null ? v.getId() : 0;
        if (viewId == android.R.id.button1) {
            // Start user verification workflow
            handleContinueWithVerification();
        } else if (viewId== android.R.id.button2) {
            // Advance to our next workflow step
            ((ProfileActivity) getActivity()).stateComplete(null);
        }
    }

    /**
     * The Continue button stays disabled until a purchase-complete broadcast arrives. The receiver
     * re-enables it on every reply, even one for another EAN.
     */
    private void handleContinueWithVerification() {
        Log.d(TAG, "send ACTION_BN_DO_PURCHASE intent");

        // disable the Continue button so we don't allow multiple clicks
        mButtonBar.setButtonPositiveEnabled( false);

        // purchase broadcast listener handle the response of purchase flow
        Intent intent = new Intent("com.bn.nook.intent.action.do.purchase");
        intent.putExtra("com.bn.intent.extra.do.purchase.ean", mVerificationEan);
        AndroidUtils.sendBroadcastForO(getActivity(), intent);
    }

    /**
     * Runs for each purchase-complete broadcast. A reply with a different EAN, or with the error
     * extra set, leaves the step open.
     */
    private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mButtonBar.setButtonPositiveEnabled(true);
            String ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
            Log.d(TAG, "onReceive ACTION_BN_DO_PURCHASE ean = " + ean);
            if ( mVerificationEan.equals(ean))
            {
                boolean error = intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false);
                if (false == error) {
                    // No completion is attempted once the host activity is finishing.
                    if (getActivity().isFinishing()) return;
                    // Example: a reply that comes after onPause sets isVerified, and the next
                    // onResume then calls finishSuccess.
                    if (isPaused) {
                        // in a 'paused' state, so our activities are not in the foreground
                        // mark a flag and finish in the next onResume
                        isVerified = true;
                    }
                    else {
                        finishSuccess();
                    }
                }
            }
        }
    };

    /**
     * Ends the step with a bundle holding adultVerified = true, while the negative button passes
     * null instead.
     */
    private void finishSuccess() {
        // Now that we're verified, complete our workflow step
        Bundle stateResult = new Bundle();
        stateResult.putBoolean("adultVerified", true);
        ((ProfileActivity) getActivity()).stateComplete(stateResult);
    }
}
