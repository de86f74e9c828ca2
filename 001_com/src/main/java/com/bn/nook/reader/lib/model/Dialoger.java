/*
 * Shows error dialogs over the activity that ReaderApplication returns, and can dismiss the most
 * recent one. Both dialogShowForError overloads build a Holo light AlertDialog with a single OK
 * button and the open-book error title. The first may finish the activity when OK is pressed; the
 * second hands closing to the caller's dismiss listener. Each show replaces the stored dialog, so
 * dialogDismissAlerts only reaches the latest one.
 */
package com.bn.nook.reader.lib.model;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.ErrorDialogInterface;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class Dialoger implements ErrorDialogInterface {
    
    /**
     * Overwritten by every dialogShowForError call; an earlier dialog that is still showing is no
     * longer tracked and will not be closed by dialogDismissAlerts.
     */
    private AlertDialog mAlertDialog;

    @Override
    public void dialogDismissAlerts() {
        // The null check covers calls made before any dialog has been shown.
        if (mAlertDialog!=null) mAlertDialog.dismiss();

    }

    @Override
    public void dialogShowForError(String message,final boolean goBack) {
        mAlertDialog = new AlertDialog.Builder(ReaderApplication.getActivity(),
            AlertDialog.THEME_HOLO_LIGHT).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The activity finishes only from the OK button; a dialog closed another
                        // way, such as by the back key, leaves the activity open.
                        if (goBack) ReaderApplication.getActivity().finish();
                    } }).
                create();
        
        mAlertDialog.setTitle(ReaderApplication.getActivity().getString(R.string.error_open_book_title));
        mAlertDialog.setMessage(message);
        mAlertDialog.show();

    }
    
    @Override
    public void dialogShowForError( String message,DialogInterface.OnDismissListener listener)
    {
        mAlertDialog = new AlertDialog.Builder(ReaderApplication.getActivity(),
            AlertDialog.THEME_HOLO_LIGHT).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    } }).
                create();
        
        mAlertDialog.setTitle(ReaderApplication.getActivity().getString(R.string.error_open_book_title));
        // The listener runs on any dismissal, including the dismiss() call in the OK handler
        // above, so it fires exactly once when the user presses OK.
        mAlertDialog.setOnDismissListener(listener);
        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }

}
