/*
 * The settings screen of the audiobook credit subscription. It first shows the subscription stored
 * on the device, then binds the cloud service and asks for its details; the reply is merged into
 * the store, saved and shown again. Its buttons ask the host activity, held from onAttach to
 * onDetach, to open the destination named in an arguments bundle. When the service is already
 * connected, a new view asks for the details at once instead of binding again.
 */
package com.lorvoro.lib.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;
import requests.CreditSubscriptionDetailsRequest;

/**
 * The audiobook credit subscription in the settings: its status and the credits left, first as
 * stored on the device and then as the cloud tells, with the ways to the credit summary, to a
 * change of plan and to cancelling.
 */
public class AudiobookSettingsFragment extends Fragment implements CloudRequestService.ServiceListener,
        CreditSubscriptionDetailsRequest.CreditDetailsCallback {
    private static final String TAG = "AudiobookSettingsFragment";

    /**
     * The host of the subscription screens: it shows the screen that the "destination" of the
     * arguments names.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The args bundle carries the screen's name under the key destination.
         */
        void navigateToDestination(Bundle args);
    }

    public interface SettingsListener extends OnFragmentInteractionListener {
    }

    /**
     * Set only when the activity implements the interface; otherwise the buttons do nothing.
     */
    private OnFragmentInteractionListener listener;
    private CloudRequestService cloudService;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audiobook_settings_fragment, container, false);
        view.findViewById(R.id.credit_summary_button).setOnClickListener(v -> navigate("audiobook_credit_summary"));
        view.findViewById(R.id.change_subscription_button).setOnClickListener(v -> navigate("change_fragment"));
        view.findViewById(R.id.cancel_subscription_button).setOnClickListener(v -> navigate("cancel_reasons_fragment"));
        // The stored state is shown at once, so the screen is filled before the cloud replies.
        showSubscription(view, CreditSubscriptionStore.load(inflater.getContext()));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again while the service is still bound reuses the connection and asks for
        // fresh details.
        if (cloudService != null) {
            new CreditSubscriptionDetailsRequest(cloudService, this).execute();
            return;
        }
        try {
            CloudRequestService.bind(getActivity(), this);
        } catch (ServiceUnavailableException e) {
            // Without the service only the stored state stays shown; the failure is logged, not
            // shown to the user.
            Log.e(TAG, "bind: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cloudService != null) {
            cloudService.unbind();
            cloudService = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that button clicks after detaching reach no activity.
        listener = null;
    }

    private void navigate(String destination) {
        if (listener != null) {
            Bundle args = new Bundle();
            args.putString("destination", destination);
            listener.navigateToDestination(args);
        }
    }

    /** The cancel button is offered only while the subscription is active. */
    private void showSubscription(View view, CreditSubscription subscription) {
        ((TextView) view.findViewById(R.id.subscription_status)).setText(
                getString(R.string.audiobook_subscription_status, subscription.getStatus()));
        ((TextView) view.findViewById(R.id.subscription_credits)).setText(
                getString(R.string.credits_available, String.valueOf(subscription.getCreditCount())));
        // GONE also takes the button out of the layout while the subscription is not active.
        view.findViewById(R.id.cancel_subscription_button).setVisibility(subscription.isActive() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        cloudService = service;
        // Each connection asks for the details once, and the reply comes back to
        // handleCreditSubscriptionDetailsResponse.
        new CreditSubscriptionDetailsRequest(service, this).execute();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        cloudService = null;
    }

    @Override
    public void handleCreditSubscriptionDetailsResponse(GpbAccount.CreditSubscriptionResponseV1 response) {
        // A reply after detaching is dropped, since requireContext would throw.
        if (!isAdded()) {
            return;
        }
        CreditSubscription subscription = CreditSubscriptionStore.load(requireContext());
        // The reply is applied to the stored copy and saved before it is shown, so the other
        // subscription screens read the same values.
        subscription.applyResponse(response);
        CreditSubscriptionStore.save(requireContext(), subscription);
        // The fragment may be added without a view; then only the store is updated.
        if (getView() != null) {
            showSubscription(getView(), subscription);
        }
    }

    @Override
    public void handleCreditSubscriptionDetailsError(CloudRequestError error) {
        if (!isAdded()) {
            return;
        }
        Log.e(TAG, "handleCreditSubscriptionDetailsError: " + error);
        // Unlike a bind failure, which is only logged, a failed details request shows the error
        // screen.
        AudiobookErrorLauncher.Launcher.showError(getActivity(), 3);
    }
}
