/*
 * Account-menu fragment that connects to the cloud request service on each resume and disconnects
 * on pause. Once connected it runs the credit-card fetch and redraws the card list from the
 * response. The service reference is shared by the connect callback, the disconnect callback and
 * onPause. Adding a card swaps this fragment for SCreditCardAdd in the same container, with a
 * back-stack entry.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.creditcard.GetAccountCreditCardExecutor;
import com.lorvoro.app.oobe.creditcard.IGetAccountCreditCardHandler;
import com.lorvoro.app.profiles.ProfileV5Utils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

/**
 * The account's payment cards in the account menu: the cards on file as the cloud lists them
 * (GetAccountCCs), the default one marked, and the way to add a card (SCreditCardAdd, which makes
 * the new card the default). The list is asked for again each time the screen shows.
 */
public class SCreditCardManage extends Fragment implements CloudRequestService.ConnectionListener {
    /**
     * Set only while connected and cleared on pause and on disconnect, so onPause disconnects only
     * a live connection.
     */
    private CloudRequestService mService;
    /**
     * Container of the card rows; it is emptied and refilled on each response.
     */
    private ViewGroup mCards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.s_credit_card_manage, container, false);
        mCards = view.findViewById(R.id.credit_cards);
        // The add form replaces this fragment in its parent view's container. Popping the back
        // stack brings the list back, and its onResume fetches the cards again.
        view.findViewById(R.id.add_credit_card).setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .replace(((ViewGroup) getView().getParent()).getId(), new SCreditCardAdd())
                .addToBackStack(null)
                .commit());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);
        // In dual pane the title goes in the sub action bar; in single pane it becomes the
        // activity title and the sub bar is hidden.
        if (ProfileV5Utils.isDualPane(getView())) {
            subActionBar.setSubActionBarTitle(getString(R.string.title_credit_card_manage));
        } else {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.title_credit_card_manage));
            subActionBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Connecting again on every resume is what refreshes the list after returning from the
            // add form. A service that cannot be reached shows the generic payment-methods error
            // instead.
            CloudRequestService.connect(getActivity(), this);
        } catch (ServiceUnavailableException e) {
            CloudCallActivityUtils.showGenericErrorDialog(getActivity(),
                    getString(R.string.e_payment_methods_generic_failure), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mService != null) {
            mService.disconnect();
            mService = null;
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        mService = service;
        // The fetch starts as soon as the service connects, and its callbacks either draw the rows
        // or show an error dialog.
        new GetAccountCreditCardExecutor(service, new IGetAccountCreditCardHandler() {
            @Override
            public void processResponse(GpbPurchase.PaymentMethodsResponseV1 response) {
                showCards(response);
            }

            @Override
            public void processError(CloudRequestError error) {
                // The fragment may have been detached while the request ran, so the dialog is
                // shown only while it is still added.
                if (isAdded()) {
                    CloudCallActivityUtils.showErrorDialog(getActivity(), getString(R.string.title_e_generic),
                            error.getCustomerMessage(), error.getCloudErrorCodeOrNull(), null);
                }
            }
        }).execute();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        mService = null;
    }

    private void showCards(GpbPurchase.PaymentMethodsResponseV1 response) {
        // A response that arrives after the view is gone, or after the fragment is detached, is
        // dropped.
        if (mCards == null || !isAdded()) {
            return;
        }
        mCards.removeAllViews();
        for (GpbPurchase.PaymentTypeV1 card : response.getPaymentTypeList()) {
            TextView row = new TextView(getContext());
            // Each row shows the type, card number and expiry month/year; for example, number
            // 1234, month 3 and year 2030 read as the type followed by "1234 3/2030".
            row.setText(card.getType() + " " + card.getCardNumber() + " " + card.getExpiredMonth() + "/" + card.getExpiredYear());
            // A nonzero default field marks the row activated, which is how the default card
            // stands out; zero leaves the row plain.
            row.setActivated(card.getDefault() != 0);
            mCards.addView(row);
        }
    }
}
