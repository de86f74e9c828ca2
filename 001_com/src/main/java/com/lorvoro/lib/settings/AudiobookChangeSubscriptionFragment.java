/*
 * Lists the subscription plans the cloud offers as radio buttons and buys the chosen one. Binding
 * the cloud service starts the flow: once it connects, the options request runs and showOptions
 * fills the group, checking the plan stored as current. The subscribe button then sends a purchase
 * for the checked plan's EAN. A successful purchase is applied to the stored subscription, and the
 * host is asked to show the change_subscription destination. Failures of either call are logged
 * and shown as errors.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.usage.AnalyticsManager;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;
import subscription.CreditPurchaseRequest;
import subscription.SubscriptionOptionsRequest;

/**
 * The plans of the audiobook credit subscription that the cloud offers (CreditSubscriptionOptionsCommand),
 * one to choose, and its purchase (PurchaseCreditSubscription); a bought plan is stored and its
 * result shown.
 */
public class AudiobookChangeSubscriptionFragment extends Fragment
        implements CloudRequestService.ServiceListener, CreditPurchaseRequest.Callback {
    private static final String TAG = "AudiobookChangeSubscriptionFragment";

    public interface ChangeSubscriptionListener extends AudiobookSettingsFragment.OnFragmentInteractionListener {
    }

    /**
     * Set on connect and cleared on disconnect or destroy; subscribe sends nothing while it is
     * null.
     */
    private CloudRequestService cloudService;
    private RadioGroup options;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audiobook_change_subscription_fragment, container, false);
        options = view.findViewById(R.id.subscription_options);
        view.findViewById(R.id.subscribe_button).setOnClickListener(v -> subscribe());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Binding is asked for when the view is made, and the connect callback then requests
            // the plans.
            CloudRequestService.bind(getActivity(), this);
        } catch (ServiceUnavailableException e) {
            // With no service the plans cannot load, so only the error is shown, and subscribe
            // stays inert because cloudService stays null.
            AudiobookErrorLauncher.Launcher.showError(getActivity(), 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cloudService != null) {
            // Unbound only if connected; the field is cleared so that a later subscribe sends
            // nothing.
            cloudService.unbind();
            cloudService = null;
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        cloudService = service;
        new SubscriptionOptionsRequest(service, new SubscriptionOptionsRequest.Listener() {
            @Override
            public void handleSubscriptionOptionsResponse(GpbAccount.CreditSubscriptionOptionsResponseV1 response) {
                showOptions(response);
            }

            @Override
            public void handleSubscriptionOptionsError(CloudRequestError error) {
                onError("options", error);
            }
        }).execute();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        cloudService = null;
    }

    private void showOptions(GpbAccount.CreditSubscriptionOptionsResponseV1 response) {
        // The reply can arrive after the fragment is gone or before the view exists, and in either
        // case it is dropped.
        if (!isAdded() || options == null) {
            return;
        }
        // Cleared first, so a second reply replaces the buttons instead of adding to them.
        options.removeAllViews();
        String current = CreditSubscriptionStore.load(requireContext()).getSubscriptionId();
        for (GpbAccount.CreditSubscriptionDetailsV1 plan : response.getMasterDetailsList()) {
            RadioButton button = new RadioButton(requireContext());
            // RadioGroup.check works by view id, so each button gets a fresh unique id.
            button.setId(View.generateViewId());
            // The tag carries the plan's EAN, which subscribe reads back from the checked button.
            button.setTag(plan.getEan());
            button.setText(getString(R.string.audiobook_subscription_option, plan.getNumberOfCredits(), plan.getOnlinePrice()));
            options.addView(button);
            // The stored subscription id is matched against each EAN; a null id or one with no
            // match leaves nothing checked.
            if (plan.getEan().equals(current)) {
                options.check(button.getId());
            }
        }
    }

    /** Buys the chosen plan; nothing is sent while no plan is chosen or the service is not bound. */
    private void subscribe() {
        // With nothing checked, getCheckedRadioButtonId returns -1, findViewById finds no view for
        // it, and chosen is null.
        View chosen = options == null ? null : options.findViewById(options.getCheckedRadioButtonId());
        if (chosen == null || cloudService == null) {
            return;
        }
        String ean = (String) chosen.getTag();
        AnalyticsManager.reportSubscriptionViewed(TAG, "Subscribe", ean);
        new CreditPurchaseRequest(cloudService, this, ean, 0f, 0, false).start();
    }

    @Override
    public void handlePurchaseCreditSubscriptionResponse(GpbPurchase.PurchaseCreditSubscriptionResponseV1 response) {
        // Dropped once the fragment is detached, since requireContext would throw.
        if (!isAdded()) {
            return;
        }
        CreditSubscription subscription = CreditSubscriptionStore.load(requireContext());
        // The store is read, updated with the bought EAN and the credit total from the reply, and
        // written back, so the results screen reads the new count.
        subscription.applyPurchase(response.getEan(), response.getTotalAvailableCredit());
        CreditSubscriptionStore.save(requireContext(), subscription);
        // Without such a host, the purchase is still stored but no screen follows.
        if (getActivity() instanceof AudiobookSettingsFragment.OnFragmentInteractionListener) {
            Bundle args = new Bundle();
            args.putString("destination", "change_subscription");
            ((AudiobookSettingsFragment.OnFragmentInteractionListener) getActivity()).navigateToDestination(args);
        }
    }

    @Override
    public void handlePurchaseCreditSubscriptionError(CloudRequestError error) {
        onError("purchase", error);
    }

    private void onError(String call, CloudRequestError error) {
        Log.e(TAG, call + ": " + error);
        if (isAdded()) {
            // A failed purchase shows error 4 and a failed options call shows 3, but only while
            // the fragment is added.
            AudiobookErrorLauncher.Launcher.showError(getActivity(), "purchase".equals(call) ? 4 : 3);
        }
    }
}
