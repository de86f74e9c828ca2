/*
 * Shows modal error alerts on a reader activity held through a weak reference, so an alert does
 * not keep the activity alive. Both showDialogForError variants do nothing once the activity is
 * gone, finishing or destroyed; otherwise each builds an alert with an OK button and, unless the
 * report hides it, a send-feedback button. The alert last shown is kept so dismissAlerts can close
 * it.
 */
package com.bn.nook.reader.model;

import android.content.DialogInterface;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.interfaces.ErrorDialogInterface;
import com.bn.nook.util.ErrorReport;
import com.lorvoro.app.AlertDialog;

import java.lang.ref.WeakReference;

public class ErrorDialog implements ErrorDialogInterface {

  private WeakReference<ReaderActivity> mActivityRef;
  /**
   * Replaced on every show, so dismissAlerts reaches only the latest alert.
   */
  private android.app.AlertDialog mAlertDialog;
  private AlertDialog.Builder mAlertDialogBuilder;

  public ErrorDialog(ReaderActivity activity) {
    mActivityRef = new WeakReference<ReaderActivity>(activity);
  }

  @Override
  public void dismissAlerts() {
    if (mAlertDialog != null) {
      mAlertDialog.dismiss();
    }
  }

  @Override
  public void showDialogForError(String title, String message, final boolean killActivity,
      final ErrorReport report) {

    final ReaderActivity activity = mActivityRef.get();
    // Bails out before building anything when the activity cannot host a dialog.
    if ((activity == null) || activity.isFinishing() || activity.isReaderDestroyed()) {
      return;
    }
    mAlertDialogBuilder = new AlertDialog.Builder(activity);
    mAlertDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
        dialog.dismiss();
        // OK either finishes the activity or clears its open-book error, as killActivity chooses.
        if (killActivity) {
            activity.finish();
        } else {
            activity.resetOpenBookError();
        }
    });

    // The report is read unconditionally, so it must not be null.
    if (!report.isHideSendFeedbackBtn()) {
        mAlertDialogBuilder.setNegativeButton(activity.getString(R.string.send_feedback_list_option), (dialog, which) -> {
            dialog.dismiss();
            activity.sendFeedBackDialog(report);
        });
    }

    mAlertDialog = mAlertDialogBuilder.create();
    mAlertDialog.setTitle(title);
    mAlertDialog.setMessage(message);
    // Outside touches do not close the alert.
    mAlertDialog.setCanceledOnTouchOutside(false);
    mAlertDialog.show();
  }

  @Override
  public void showDialogForError(String title, String message, DialogInterface.OnDismissListener listener,
      DialogInterface.OnClickListener onClA, ErrorReport report) {

    final ReaderActivity activity = mActivityRef.get();
    if ((activity == null) || activity.isFinishing() || activity.isReaderDestroyed()) {
      return;
    }
    mAlertDialogBuilder = new AlertDialog.Builder(activity);
    // OK runs the caller's listener, while the dismiss listener fires however the alert closes.
    mAlertDialogBuilder.setPositiveButton("OK", onClA);
    if (!report.isHideSendFeedbackBtn()) {
        mAlertDialogBuilder.setNegativeButton(activity.getString(R.string.send_feedback_list_option), (dialog, which) -> {
            activity.sendFeedBackDialog(report);
            dialog.dismiss();
        });
    }
    mAlertDialog = mAlertDialogBuilder.create();
    mAlertDialog.setTitle(title);
    mAlertDialog.setCanceledOnTouchOutside(false);
    mAlertDialog.setOnDismissListener(listener);
    mAlertDialog.setMessage(message);
    mAlertDialog.show();
  }
}
