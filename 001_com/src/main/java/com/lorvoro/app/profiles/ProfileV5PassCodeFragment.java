/*
 * Shows one switch for purchase password protection and changes the stored preference only after a
 * separate password activity confirms. A tap launches that activity with request code 1. On
 * success, onActivityResult toggles the preference and matches the switch to it; on any other
 * result it reverts the visual flip. onResume reloads the switch from preferences, and the
 * activity-scoped view model disables the switch while the current profile is a child.
 * onCreateView must create mPasscodeSwitch before the later callbacks use it.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.PasswordPurchaseActivity;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.styleutils.NookStyle;
import android.app.AlertDialog;
import com.lorvoro.view.SubActionBar;

public class ProfileV5PassCodeFragment extends Fragment {
    /**
     * Set from whether the profile details container is visible, and used only to choose between
     * the activity title and the in-layout sub action bar.
     */
    private boolean mDualPane;

    private ProfileV5ViewModel mViewModel;

    private CompoundButton mPasscodeSwitch;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDualPane = ProfileV5Utils.isDualPane(getView());
        SubActionBar subActionBar =
            (SubActionBar) getView().findViewById(R.id.sub_actionbar);

        // Single pane titles the activity and hides the in-layout bar; dual pane titles the
        // in-layout bar instead.
        if (!mDualPane) {
            NookStyle.setTitle((AppCompatActivity) getActivity(), 
                getString(R.string.purchase_passcode_title));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.purchase_passcode_title));
        }

        // Scoped to the activity, so this fragment shares one view model instance with the other
        // fragments of that activity.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);
        observeProfileInfo();
    }

    public void onResume() {
        super.onResume();

        // Re-reads the stored preference on every resume. Because setChecked does not fire the
        // click listener, this resync never launches the password activity.
        mPasscodeSwitch.setChecked(ShopPreferences.isPasswordProtectionEnabled());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.profile_v5_passcode_fragment, container, false);

        mPasscodeSwitch = view.findViewById(R.id.passcode_switch);
        // A click listener is used because CompoundButton toggles itself before calling onClick.
        // The switch has therefore already flipped when this runs, and onActivityResult either
        // keeps or reverts that flip.
        mPasscodeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PasswordPurchaseActivity.class);
                intent.setAction("com.lorvoro.lib.shop.action.password");
                // Request code 1 is what onActivityResult matches, and the fragment's own
                // startActivityForResult routes the result back here.
                startActivityForResult(intent, 1);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                // The flip follows the stored value rather than the switch, and the switch is then
                // set to match it.
                togglePreference();
                // The notice appears only when protection has just been turned on, the activity is
                // not finishing, and Profile.hasAdult reports an adult profile.
                if (!getActivity().isFinishing() && mPasscodeSwitch.isChecked() && Profile.hasAdult(getActivity())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(R.string.settings_password_protect_message);
                    alert.setPositiveButton(android.R.string.ok, (d, w) -> {
                            d.dismiss();
                        });
                    alert.show();
                }
            } else {
                // A cancel or any other non-OK result undoes the visual flip made by the click and
                // leaves the preference unchanged.
                mPasscodeSwitch.setChecked(!mPasscodeSwitch.isChecked());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * For example, if protection was on it is stored as off and the switch is unchecked; if it was
     * off it is stored as on and the switch is checked.
     */
    private void togglePreference() {
        if(ShopPreferences.isPasswordProtectionEnabled()) {
            ShopPreferences.setPurchasePasswordProtection(false);
            mPasscodeSwitch.setChecked(false);
        } else {
            ShopPreferences.setPurchasePasswordProtection(true);
            mPasscodeSwitch.setChecked(true);
        }
    } 


    /**
     * Tied to the view lifecycle, so updates stop once the view is destroyed. A null info leaves
     * the enabled state unchanged, and a child profile disables the switch.
     */
    private void observeProfileInfo() {
        mViewModel.getCurrentProfileInfoObservable().observe(getViewLifecycleOwner(),
            new Observer<Profile.ProfileInfo>() {
                @Override
                public void onChanged(Profile.ProfileInfo info) {
                    if (info != null) {
                        mPasscodeSwitch.setEnabled(!info.isChild());
                    }
                }
            }
        );
    }
}
