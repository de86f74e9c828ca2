package com.lorvoro.app.oobe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A message of first-run setup with two buttons, set by the arguments "title", "message", "pos_cta_button" and
 * "neg_cta_button". The positive button only closes it; the negative one hands the "calledFrom"
 * argument to the hosting activity's onNeedHelpAction.
 */
public class NeedHelpDialog extends DialogFragment {

    public interface OnNeedHelpActionListener {
        void onNeedHelpAction(String id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString("title"))
                .setMessage(arguments.getString("message"))
                .setPositiveButton(arguments.getString("pos_cta_button"), null)
                .setNegativeButton(arguments.getString("neg_cta_button"), (dialog, which) -> {
                    if (getActivity() instanceof OnNeedHelpActionListener) {
                        ((OnNeedHelpActionListener) getActivity()).onNeedHelpAction(arguments.getString("calledFrom"));
                    }
                })
                .create();
    }
}
