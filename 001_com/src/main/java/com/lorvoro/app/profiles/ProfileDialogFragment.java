package com.lorvoro.app.profiles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.settings.SettingsHelper;
import app.ui.DialogUtils;

import com.lorvoro.view.NookDialog;

import com.lorvoro.app.lib.R;

/**
 * Prompt offering to set a passcode now or later. The listener is the one newInstance set or, once
 * the system has made the fragment again, the host activity. Without it no dialog is built and
 * null is returned.
 */
public class ProfileDialogFragment extends DialogFragment {
    private PasscodeDialogListener listener;

    public static ProfileDialogFragment newInstance(PasscodeDialogListener listener) {
        ProfileDialogFragment fragment = new ProfileDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, such as with back, goes to the listener. Button taps go to the listeners the
        // listener supplies.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public interface PasscodeDialogListener {
        DialogInterface.OnClickListener getLaterListener();

        DialogInterface.OnClickListener getPasscodeListener();

        void onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set a flag indicating that the dialog has been shown
        SettingsHelper.putBoolean(getActivity(), "setChildProfilePasscodeShown", true);

        if (listener == null) listener = (PasscodeDialogListener) getActivity();
        Dialog dialog = null;
        if (listener != null) {
            dialog = new NookDialog.DialogBuilder(getActivity()).setTitle(R.string.nook_support_profiles)
                    .setMessage(
                            R.string.switch_to_adult_profile)
                    .setNegativeButton(R.string.later, listener.getLaterListener())
                    .setPositiveButton(R.string.set_passcode_text, listener.getPasscodeListener())
                    .create();
            // Don't dismiss the dialog on outside touches
            dialog.setCanceledOnTouchOutside(false);
            DialogUtils.prepare(getActivity(), dialog);
        }
        return dialog;
    }
}
