/*
 * Shows error alerts for a reader activity and dismisses the latest one on request. Each show call
 * builds a fresh dialog with the open-book error title and an OK button and keeps it in one field,
 * so dialogDismissAlerts only reaches the most recent dialog.
 */
package com.bn.nook.reader.model;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.interfaces.ErrorDialogInterface;

public class Dialoger implements ErrorDialogInterface{

    private ReaderActivity mReaderActivity;
    /**
     * Only the last dialog shown is kept; an earlier one is replaced in this field, not dismissed.
     */
    private AlertDialog mAlertDialog;

    public Dialoger(ReaderActivity activity) {
        mReaderActivity = activity;
    }

    @Override
    public void dialogDismissAlerts() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void dialogShowForError(final String text, final boolean goBack) {
        // No dialog is built while the activity is finishing or its reader is torn down; the call
        // just returns.
        if (mReaderActivity.isFinishing() || mReaderActivity.isReaderDestroyed()) {
            return;
        }

        com.lorvoro.app.AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(mReaderActivity)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                dialoginterface.dismiss();
                                // With goBack set, OK also finishes the activity after closing the
                                // dialog.
                                if (goBack) {
                                    mReaderActivity.finish();
                                }
                            }
                        });

        mAlertDialog = builder.create();
        mAlertDialog.setTitle(mReaderActivity.getString(R.string.error_open_book_title));
        mAlertDialog.setMessage(text);
        // Touches outside the dialog do not close it.
        mAlertDialog.setCanceledOnTouchOutside(false);

        mAlertDialog.show();

    }

    @Override
    public void dialogShowForError(final String message, DialogInterface.OnDismissListener listener) {
        if (mReaderActivity.isFinishing() || mReaderActivity.isReaderDestroyed()) {
            return;
        }

        com.lorvoro.app.AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(mReaderActivity)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                dialoginterface.dismiss();
                            }
                        });

        mAlertDialog = builder.create();
        mAlertDialog.setTitle(mReaderActivity.getString(R.string.error_open_book_title));
        // The listener runs on any dismissal, including the one the OK button triggers.
        mAlertDialog.setOnDismissListener(listener);
        mAlertDialog.setMessage(message);
        
        mAlertDialog.show();
    }
}
