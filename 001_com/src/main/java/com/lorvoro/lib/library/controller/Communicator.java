package com.lorvoro.lib.library.controller;

import android.content.DialogInterface;
import android.view.View;

/**
 * Communicator methods implemented in the {@link CommunicatorFragment}.
 * 
 */
public interface Communicator {

    /**
     * Show an AlertDialog
     * @param title The title of the dialog
     * @param message The message of the AlertDialog
     */
    public void showAlertDialog(String title, String message);

    /**
     * Shows the Alert Dialog
     * @param title Title of the Dialog
     * @param contentView Custom layout that can be used in the Dialog
     * @param negativeButton Negative button for the Dialog
     * @param positiveButton Positive button for the Dialog
     * @param listener Listener for the positive button click
     */
    public void showAlertDialog(String title, View contentView, int negativeButton, int positiveButton,
            DialogInterface.OnClickListener listener);

    /**
     * Shows the Alert Dialog
     * @param title        Title of the Dialog
     * @param contentView  Custom layout that can be used in the Dialog
     * @param negativeButton Negative button for the Dialog
     * @param positiveButton Positive button for the Dialog
     * @param listener     Listener for the positive button click
     * @param showListener Listener for watching show event on the dialog
     */
    public void showAlertDialog(String title, View contentView, int negativeButton, int positiveButton,
            DialogInterface.OnClickListener listener, DialogInterface.OnShowListener showListener);

    /**
     * Two-button dialog with a text message. The button arguments are string resource ids, and the
     * listener is attached to the positive button only.
     */
    public void showAlertDialog(String title, String message, int negativeButton, int positiveButton, DialogInterface.OnClickListener listener);

    /**
     * Title and message are string resource ids. messageArgsId are format arguments for the
     * message string, not ids.
     */
    public void showAlertDialog(int titleId, int messageId, Object... messageArgsId);

    /**
     * The file path becomes the title. A null or empty path falls back to a generic error title.
     */
    public void showUnsupportedContentDialog(String filePath, int msgId);

    /**
     * The message text and buttons depend on the two flags. A non-null product title adds a
     * confirmation line. onKeepInCloud is offered only for downloaded, non-sideloaded items.
     */
    public void showDeleteWarningDialog(boolean isSideloadedItem,boolean isDownloaded, DialogInterface.OnClickListener onDelete, DialogInterface.OnClickListener onKeepInCloud, String i__productTitle);

    /**
     * Show a Toast Message
     * @param stringId - String id of the message
     * @param duration - Duration of the Toast
     */
    public void showToast(int stringId, int duration);

    /**
     * Show a Toast Message with string content
     * @param content - String content of the message
     * @param duration - Duration of the Toast
     */
    public void showToast(String content, int duration);
}
