/*
 * Shows the signed-in account's owner name, email and country of residence, and on devices where
 * EpdUtils.isEpdDevice() is false it offers a delete-account link to the owner profile.
 * onCreateView inflates the layout, sets the country and decides whether the delete controls
 * appear. onActivityCreated then sets the title and fetches the activity-scoped ProfileViewModel.
 * It starts observing the registration status last, because the observer writes into the views
 * that onCreateView looked up.
 */
package com.lorvoro.app.profiles;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.auth.RegistrationStatus;
import app.model.ProfileHelper;

import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.view.SubActionBar;

import ui.FontLoader;

import com.lorvoro.app.lib.R;

public class AccountInfoFragment extends Fragment {
    private TextView ownerView;
    private TextView corView;
    private TextView emailView;
    private TextView noLongerNeededView;
    private TextView deleteAccountView;
    private ProfileViewModel viewModel;
    /**
     * True when the layout's detail container is visible, meaning the fragment sits in a two-pane
     * layout and titles go to its own SubActionBar.
     */
    private boolean hasDetailsPane;

    /**
     * Opens a fixed privacy-request web page in the browser; the clicked view is not used.
     */
    private static void openDeleteAccountPage(final View v) {
        com.bn.nook.util.CommonLaunchUtils.openBrowser("https://privacy-requests.example/dsr/create?type=3");
    }

    private void observeAccountInfo() {
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // callback never writes to the views that onDestroyView clears.
        viewModel.getStatus().observe(getViewLifecycleOwner(), new Observer<RegistrationStatus>() {
            @Override
            public void onChanged(@Nullable RegistrationStatus status) {
                // A null status leaves whatever name and email were shown before.
                if (status != null) {
                    emailView.setText(status.getEmail());
                    ownerView.setText(status.getFirstName() + " " + status.getLastName());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hasDetailsPane = ProfileLayoutUtils.isDetailContainerVisible(getView());
        final SubActionBar subActionBar = (SubActionBar)getView().findViewById(R.id.sub_actionbar);
        // In single-pane mode the title moves to the activity's action bar and the embedded bar is
        // hidden.
        if (!hasDetailsPane) {
            FontLoader.setActionBarTitle((AppCompatActivity)getActivity(), getString(R.string.account_account_title));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.account_account_title));
        }
        // The ViewModel is keyed to the activity, so every fragment in it that asks for
        // ProfileViewModel this way shares one instance and its data.
        viewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);
        observeAccountInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_account_info_fragment, container, false);
        ownerView = v.findViewById(R.id.owner_content);
        corView = v.findViewById(R.id.cor_content);
        emailView = v.findViewById(R.id.email_content);
        noLongerNeededView = v.findViewById(R.id.tv_no_longer_needed);
        deleteAccountView = v.findViewById(R.id.tv_delete_my_account);
        // Both delete-related views start hidden and are shown only for an owner profile on a
        // device that is not an EPD device.
        deleteAccountView.setVisibility(View.GONE);
        noLongerNeededView.setVisibility(View.GONE);
        corView.setText(com.bn.nook.util.DeviceUtils.getCountryOfResidence(getActivity()));
        if (!EpdUtils.isEpdDevice()) {
            final TextView accountHintView = (TextView)v.findViewById(R.id.account_hint);
            accountHintView.setAutoLinkMask(Linkify.WEB_URLS);
            accountHintView.setMovementMethod(LinkMovementMethod.getInstance());
            final ProfileHelper.AccountState profile = ProfileHelper.getCurrentProfileInfo(getActivity().getContentResolver());
            // A null profile lookup is treated like a non-owner, so the controls stay hidden.
            if (profile != null && profile.isOwner()) {
                deleteAccountView.setVisibility(View.VISIBLE);
                noLongerNeededView.setVisibility(View.VISIBLE);
                deleteAccountView.setOnClickListener(v1 -> openDeleteAccountPage(v1));
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ownerView = null;
        corView = null;
        emailView = null;
    }
}
