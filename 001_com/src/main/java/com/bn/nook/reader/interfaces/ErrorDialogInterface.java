/*
 * Declares how error dialogs are shown, either with an end-afterward flag or with caller-supplied
 * dismiss and click listeners, each with an error report, and how open alerts are dismissed.
 */
package com.bn.nook.reader.interfaces;

import android.content.DialogInterface;

import com.bn.nook.util.ErrorReport;

public interface ErrorDialogInterface {
    void showDialogForError(String titleId, String messageId,
            boolean endAfterward, ErrorReport errorReport);

    void showDialogForError(String titleId, String messageId,
            DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnClickListener onClickListener, ErrorReport errorReport);

    void dismissAlerts();
}
