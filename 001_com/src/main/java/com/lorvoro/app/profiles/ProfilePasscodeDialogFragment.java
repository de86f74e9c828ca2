/*
 * Shows a passcode prompt with Later and Set Passcode buttons whose click handlers come from a
 * ProfilePasscodeAction. Creating the dialog also stores a preference flag marking it as shown. A
 * cancel, such as the back key, is passed on through OnCancelListener.
 */
package com.lorvoro.app.profiles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bn.nook.model.preferences.Preferences;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.viewutils.ViewUtils;

public class ProfilePasscodeDialogFragment extends DialogFragment {

    /**
     * Set by newInstance and not saved with the fragment. When the fragment is recreated this is
     * null until onCreateDialog falls back to the host activity.
     */
    private ProfilePasscodeAction mListener;

    public static ProfilePasscodeDialogFragment newInstance(ProfilePasscodeAction listener) {
        ProfilePasscodeDialogFragment f = new ProfilePasscodeDialogFragment();
        f.mListener = listener;
        return f;
    }

    public interface ProfilePasscodeAction {
        void OnCancelListener();
        DialogInterface.OnClickListener getNagativeClickListener();
        DialogInterface.OnClickListener getPositiveClickListener();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is written on every creation, including a recreation, before the dialog is
        // built.
        Preferences.put(getActivity(), "setChildProfilePasscodeShown", true);
        // Made again by the system after a turn or a restore, the dialog has no listener but its host's.
        if (mListener == null) mListener = (ProfilePasscodeAction) getActivity();
        // To reach this line a recreated fragment's host must implement ProfilePasscodeAction, or
        // the cast above throws ClassCastException.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.nook_support_profiles);
        builder.setMessage(R.string.switch_to_adult_profile);
        builder.setNegativeButton(R.string.later, mListener.getNagativeClickListener());
        builder.setPositiveButton(R.string.set_passcode_text, mListener.getPositiveClickListener());
        Dialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it, but the back key still cancels it and
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        ViewUtils.showDialogHideSystemBarIfActivityDoes(getActivity(), dialog);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.OnCancelListener();
    }
}
