/*
 * Shows alert dialogs and toasts for library screens through the context field it inherits. Every
 * public method does nothing when that context is null or finishing. Dialog overloads build an
 * AlertDialog and pass it to show, which records it as the last shown dialog so onDetach can
 * dismiss it if it is still on screen. Overloads that take resource ids resolve their strings
 * first and then delegate to the String versions, which repeat the context check.
 */
package com.lorvoro.lib.library.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.viewutils.HideKeyboardHelper;

public class CommunicatorFragment extends NonUiFragment implements Communicator {
    
    private static final String TAG = "Lib_" + CommunicatorFragment.class.getSimpleName();
    
    /**
     * Holds only the most recent dialog, because show overwrites it on each call.
     */
    private Dialog lastShownDlg;
    
    @Override
    public void onDetach() {
        // Dismissing before super.onDetach keeps the dialog from staying attached to the window of
        // an activity the fragment is leaving.
        if (lastShownDlg != null) {
            if (lastShownDlg.isShowing()) {
                lastShownDlg.dismiss();
            }
        }
        super.onDetach();
    }
    
    @Override
    public void showAlertDialog(String title, String message) {
        if (LibraryConstants.D_2) Log.d(TAG, "Showing dialog " + title);
        if (context == null || context.isFinishing()) {
            return;
        }
        // The single OK button has a null listener, so tapping it only closes the dialog.
        final Dialog iDlg = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create();
        iDlg.setCanceledOnTouchOutside(true);
        show(iDlg);
    }
    
    @Override
    public void showAlertDialog(String title, View contentView, int negativeButton, int positiveButton,
            DialogInterface.OnClickListener listener) {
        showAlertDialog(title, contentView, negativeButton, positiveButton, listener, null);
    }

    @Override
    public void showAlertDialog(String title, View contentView, int negativeButton, int positiveButton,
            DialogInterface.OnClickListener listener, DialogInterface.OnShowListener showListener) {

        if (context == null || context.isFinishing()) {
            return;
        }

        if (LibraryConstants.D_2) Log.d(TAG, "Showing dialog " + title);
        // The negative button has a null listener and only closes the dialog; the positive button
        // calls the caller's listener.
        final Dialog iDlg = new AlertDialog.Builder(context).setTitle(title)
                .setView(contentView)
                .setNegativeButton(negativeButton, null)
                .setPositiveButton(positiveButton, listener)
                .create();
        iDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // getActivity is checked because the fragment may already be detached when the
                // dialog closes; an IllegalArgumentException from HideKeyboardHelper is logged and
                // swallowed so closing the dialog cannot crash.
                if (getActivity() != null) {
                    try {
                        HideKeyboardHelper hkh = new HideKeyboardHelper(getActivity());
                        hkh.hideKeyboard();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Error!! Can't create HideKeyboardHelper");
                        e.printStackTrace();
                    }
                }
            }
        });
        iDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface iDialog) {
                if (getActivity() != null) {
                    try {
                        HideKeyboardHelper hkh = new HideKeyboardHelper(getActivity());
                        hkh.hideKeyboard();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Error!! Can't create HideKeyboardHelper");
                        e.printStackTrace();
                    }
                }
            }
        });
        // The five-argument overload passes null here, so no show listener is installed in that
        // case.
        if (showListener != null) {
            iDlg.setOnShowListener(showListener);
        }
        iDlg.setCanceledOnTouchOutside(true);
        show(iDlg);
    }

    @Override
    public void showAlertDialog(String title, String message, int negativeButton, int positiveButton, DialogInterface.OnClickListener listener) {
        
        if (context == null || context.isFinishing()) {
            return;
        }
        
        if (LibraryConstants.D_2) Log.d(TAG, "Showing dialog " + title);
        final Dialog iDlg = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButton, null)
                .setPositiveButton(positiveButton, listener)
                .create();
        iDlg.setCanceledOnTouchOutside(true);
        show(iDlg);
    }
    
    /**
     * Not part of the Communicator interface; it resolves the title resource and relies on the
     * two-string overload for the context check.
     */
    public void showAlertDialog(int titleId, String message) {
        final String title = getString(titleId);
        showAlertDialog(title, message);
    }
    
    @Override
    public void showAlertDialog(int titleId, int messageId, Object...messageArgsId) {
        // getString formats the message resource with the varargs: a message "Deleted %1$s" with
        // argument "Book" yields "Deleted Book". The strings are resolved before the context check
        // in the delegated call, so the fragment must still be attached.
        showAlertDialog(titleId, getString(messageId, messageArgsId));
    }
    
    @Override
    public void showUnsupportedContentDialog(String filePath, int msgId) {
        // A null or empty path falls back to the generic error title; otherwise the path itself is
        // the title.
        final String title = TextUtils.isEmpty(filePath) ?   
                getString(R.string.error_form_title) : filePath;
        showAlertDialog(title, getString(msgId));
    }
    
    @Override
    public void showDeleteWarningDialog(boolean isSideloadedItem, 
            boolean isDownloaded, 
            DialogInterface.OnClickListener onDelete, 
            DialogInterface.OnClickListener onKeepInCloud,
            String i__productTitle) {
        if (context == null || context.isFinishing()) {
            return;
        }
        
        if (LibraryConstants.D_2) Log.d(TAG, "Showing delete dialog");
        String msg; 
        // The body is the sideload warning for sideloaded items, else the locker warning if
        // downloaded, else the cloud warning. With a product title, the formatted confirmation
        // line, a blank line and that body are joined.
        if(i__productTitle != null){
            String msgBody = !isSideloadedItem ? (isDownloaded ? getString(R.string.delete_locker_item_warning_txt)
                    : getString(R.string.delete_cloud_item_warning_txt))
                    : getString(R.string.delete_sideload_item_warning_txt);
            msg = String.format(getString(R.string.delete_confirm_message),i__productTitle) + "\n\n" + msgBody;
        }else{
            msg = !isSideloadedItem ? (isDownloaded ? getString(R.string.delete_locker_item_warning_txt)
                    : getString(R.string.delete_cloud_item_warning_txt))
                    : getString(R.string.delete_sideload_item_warning_txt);    
        }
        
        final android.app.AlertDialog.Builder iBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_item_warning_title)
                .setMessage(msg);
        // A downloaded cloud item gets two actions, keep in cloud as positive and delete from
        // account as neutral, and no cancel button. Every other case gets one delete action
        // (action_delete for sideloaded items, delete_from_account otherwise) plus cancel.
        if (!isSideloadedItem && isDownloaded) {
            iBuilder.setPositiveButton(R.string.delete_locker_item_action_keep_in_cloud, 
                        onKeepInCloud)
                    .setNeutralButton(R.string.delete_from_account, onDelete);
        } else {
            iBuilder.setPositiveButton(isSideloadedItem ? R.string.action_delete : R.string.delete_from_account, 
                        onDelete)
                    .setNegativeButton(android.R.string.cancel, null);
        }
        // Unlike the other dialogs, setCanceledOnTouchOutside is not called here, so the dialog's
        // default applies.
        show(iBuilder.create());
    }
    
    @Override
    public void showToast(int req_message, int req_length) {
        if (context == null || context.isFinishing()) 
            return;
        
        // The length is passed straight to Toast, so callers supply Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(context, req_message, req_length).show();
    }
    
    @Override
    public void showToast(String req_message, int req_length) {
        if (context == null || context.isFinishing()) 
            return;
        
        Toast.makeText(context, req_message, req_length).show();
    }
    
    private void show(Dialog iDlg) {
        // The dialog is recorded before it is shown, so onDetach can find it as soon as it is on
        // screen.
        lastShownDlg = iDlg;
        iDlg.show();
    }
}
