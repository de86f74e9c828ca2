/*
 * Shows the account's owner name, email and country of residence. The country is read from the
 * device once, when the view is built. Name and email come from account data in a ViewModel shared
 * by the whole activity, watched for the life of the view. onCreateView must run before
 * onActivityCreated, because the observer writes to the text views it finds there. In single-pane
 * layouts the title moves to the activity's bar and the sub action bar is hidden.
 */
package com.lorvoro.app.profiles;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bn.authentication.UserData;
import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

public class ProfileV5AccountInfoFragment extends Fragment {
    private TextView mCorView;
    private TextView mEmailView;
    private boolean mDualPane;
    private TextView mOwnerView;
    private ProfileV5ViewModel mViewModel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pane mode is read from the built view, so it follows the layout actually inflated.
        this.mDualPane = ProfileV5Utils.isDualPane(getView());
        SubActionBar subActionBar = (SubActionBar) getView().findViewById(R.id.sub_actionbar);
        if (this.mDualPane) {
            subActionBar.setSubActionBarTitle(getString(R.string.account_account_title));
        } else {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.account_account_title));
            // 8 is View.GONE, so the hidden bar takes no space.
            subActionBar.setVisibility(8);
        }
        // Scoping the ViewModel to the activity lets this fragment share its account data with
        // other fragments there.
        this.mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);
        observeAccountData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_account_info_fragment, container, false);
        this.mOwnerView = (TextView) inflate.findViewById(R.id.owner_content);
        this.mCorView = (TextView) inflate.findViewById(R.id.cor_content);
        this.mEmailView = (TextView) inflate.findViewById(R.id.email_content);
        this.mCorView.setText(DeviceUtils.getCountryOfResidence(getActivity()));
        if (!EpdUtils.isApplianceMode()) {
            TextView textView = (TextView) inflate.findViewById(R.id.account_hint);
            // Mask 1 is Linkify.WEB_URLS, so web addresses in the hint become tappable when not in
            // appliance mode.
            textView.setAutoLinkMask(1);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    private void observeAccountData() {
        // Tying the observer to the view lifecycle stops updates once the view is destroyed, even
        // if the fragment lives on.
        this.mViewModel.getAccountData().observe(getViewLifecycleOwner(), new Observer<UserData>() {
            @Override
            public void onChanged(UserData accountData) {
                // A null value leaves the earlier name and email on screen.
                if (accountData != null) {
                    ProfileV5AccountInfoFragment.this.mEmailView.setText(accountData.getEmail());
                    ProfileV5AccountInfoFragment.this.mOwnerView.setText(accountData.getFirstName() + " " + accountData.getLastName());
                }
            }
        });
    }
}
