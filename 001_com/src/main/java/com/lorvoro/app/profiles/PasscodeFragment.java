/*
 * Shows a switch that turns passcode protection on or off, stored in PasscodePrefs. Tapping the
 * switch does not change the preference by itself. It starts PasswordPurchaseActivity with request
 * code 1, and only a RESULT_OK reply in onActivityResult flips the stored setting. The shared
 * ProfileViewModel's current profile disables the switch for restricted profiles, and onResume
 * re-syncs the switch with the stored value.
 */
package com.lorvoro.app.profiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.shop.PasswordPurchaseActivity;
import com.lorvoro.view.DialogBuilder;
import com.lorvoro.view.SubActionBar;

import ui.FontLoader;

import prefs.PasscodePrefs;

import com.lorvoro.app.lib.R;

public class PasscodeFragment extends Fragment {
    private CompoundButton passcodeSwitch;
    private ProfileViewModel viewModel;
    /**
     * Despite its name, holds whether the detail container is visible, that is, whether the
     * fragment is in two-pane mode.
     */
    private boolean passcodeEnabled;

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Used as the OK handler of the success dialog; the button index is ignored.
     */
    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private void observePasscodeState() {
        viewModel.getCurrentProfile().observe(getViewLifecycleOwner(), new Observer<ProfileHelper.AccountState>() {
            @Override
            public void onChanged(@Nullable ProfileHelper.AccountState info) {
                if (info != null) {
                    // Restricted profiles see the switch but cannot operate it.
                    boolean enabled = !info.isRestricted();
                    passcodeSwitch.setEnabled(enabled);
                }
            }
        });
    }

    /**
     * Flips the stored preference and sets the switch to the new value, so both always agree
     * afterwards.
     */
    private void togglePreference() {
        if (PasscodePrefs.isPasscodeEnabled()) {
            PasscodePrefs.setPasscodeEnabled(false);
            passcodeSwitch.setChecked(false);
        } else {
            PasscodePrefs.setPasscodeEnabled(true);
            passcodeSwitch.setChecked(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        passcodeEnabled = ProfileLayoutUtils.isDetailContainerVisible(getView());
        final SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);
        if (!passcodeEnabled) {
            FontLoader.setActionBarTitle((AppCompatActivity) getActivity(), getString(R.string.purchase_passcode_title));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.purchase_passcode_title));
            // Only the two-pane layout gets a back arrow on the embedded bar; in single-pane mode
            // the activity's own bar handles navigation.
            subActionBar.setBackButtonAction(this::onBackClick);
        }

        viewModel = new ViewModelProvider(getActivity()).get(ProfileViewModel.class);
        observePasscodeState();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("ProfileV5PassCodeFragment", "onActivityResult requestCode = " + requestCode +
                ", resultCode = " + resultCode);

        // A result can arrive while the activity is going away; updating views or showing a dialog
        // then is skipped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Request code 1 is the one used when the switch is tapped. The null check covers a result
        // that arrives after onDestroyView cleared the switch.
        if (requestCode == 1 && passcodeSwitch != null) {
            // -1 is Activity.RESULT_OK: the password step succeeded, so the stored setting is
            // flipped.
            if (resultCode == -1) {
                togglePreference();
                if (passcodeSwitch.isChecked()) {
                    (new DialogBuilder.Builder(getActivity())).setMessage(
                            R.string.settings_password_protect_message_success).setPositiveButton
                            (android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                            .show();
                }
            } else {
                // A CompoundButton toggles its checked state before the click listener runs, so a
                // cancelled or failed password step flips it back to match the unchanged
                // preference.
                passcodeSwitch.setChecked(!passcodeSwitch.isChecked());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_v5_passcode_fragment, container, false);

        passcodeSwitch = view.findViewById(R.id.passcode_switch);
        passcodeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(getActivity(), PasswordPurchaseActivity.class);
                i.setAction("com.lorvoro.lib.shop.action.password");
                startActivityForResult(i, 1);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        passcodeSwitch = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the preference whenever the fragment resumes, which also undoes any display
        // change made while the password screen was open.
        passcodeSwitch.setChecked(PasscodePrefs.isPasscodeEnabled());
    }
}
