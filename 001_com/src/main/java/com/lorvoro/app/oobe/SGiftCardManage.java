/*
 * Account-menu fragment that observes SGiftCardManageViewModel. The view model's cards data is
 * summed into one balance text, its request state raises an error dialog on a network failure, and
 * requery runs on each resume. The add button swaps this fragment for SGiftCardAdd in the same
 * container, with a back-stack entry.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.giftcard.GiftCardUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.profiles.ProfileV5Utils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

/**
 * The account's gift card balance in the account menu (GetGiftCard, through
 * SGiftCardManageViewModel), with the way to add a gift card (SGiftCardAdd). The balance is asked
 * for again each time the screen shows, so a card just added counts.
 */
public class SGiftCardManage extends Fragment {
    private SGiftCardManageViewModel mViewModel;
    private TextView mBalance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.s_gift_card_manage, container, false);
        mBalance = view.findViewById(R.id.gift_card_balance);
        // Popping back from SGiftCardAdd resumes this fragment, and the resume triggers the
        // requery.
        view.findViewById(R.id.add_gift_card).setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .replace(((ViewGroup) getView().getParent()).getId(), new SGiftCardAdd())
                .addToBackStack(null)
                .commit());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);
        if (ProfileV5Utils.isDualPane(getView())) {
            // The gift-card-add title string is used in both layouts: in the sub action bar for
            // dual pane, or as the activity title with the sub bar hidden for single pane.
            subActionBar.setSubActionBarTitle(getString(R.string.title_gift_card_add));
        } else {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.title_gift_card_add));
            subActionBar.setVisibility(View.GONE);
        }
        // The view model is scoped to this fragment, and the observers are tied to the view
        // lifecycle, so they are dropped when the view is destroyed.
        mViewModel = new ViewModelProvider(this).get(SGiftCardManageViewModel.class);
        mViewModel.getCardsData().observe(getViewLifecycleOwner(), this::showBalance);
        mViewModel.getRequestState().observe(getViewLifecycleOwner(), state -> {
            // A dialog appears only for a network error that has an error object; other states are
            // ignored here.
            if (state == CloudRequestViewModel.State.NETWORK_ERROR && mViewModel.getCloudRequestError() != null) {
                CloudCallActivityUtils.showGenericErrorDialog(getActivity(),
                        mViewModel.getCloudRequestError().getCustomerMessage(), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mViewModel is assigned in onActivityCreated, which runs before onResume, so it is set by
        // the time this runs.
        mViewModel.requery();
    }

    private void showBalance(GpbPurchase.GetGiftCardResponseV1 response) {
        // The available amounts of all cards are added together; cards of 10.5 and 4.25 give
        // 14.75, and an empty list gives 0.
        float total = 0f;
        for (GpbPurchase.GCPaymentResponseV1 card : response.getGcPaymentResponseV1List()) {
            total += card.getAmountAvailable();
        }
        mBalance.setText(GiftCardUtils.formatCurrency(total));
    }
}
