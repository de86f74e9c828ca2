package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.lib.R;

/**
 * The plain dialogs that the cloud request screens show: a cancellable wait, an error with its
 * code, and a message.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * An indeterminate wait that is not shown yet; cancelling it (back key) runs onCancel.
     */
    public static LoadingDialog createLoadingDialog(Activity activity, final Runnable onCancel) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onCancel.run();
            }
        });
        return dialog;
    }

    /**
     * Shows title and message, with the error code after the message when there is one.
     */
    public static AlertDialog showErrorDialog(Activity activity, String title, String message, String userCode,
            DialogInterface.OnDismissListener onDismiss) {
        String text = TextUtils.isEmpty(userCode) ? message : message + " (" + userCode + ")";
        return show(new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(R.string.close, null), onDismiss);
    }

    public static AlertDialog showMessageDialog(Activity activity, String message,
            DialogInterface.OnDismissListener onDismiss) {
        return show(new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.ok, null), onDismiss);
    }

    private static AlertDialog show(AlertDialog.Builder builder, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = builder.setOnDismissListener(onDismiss).create();
        dialog.show();
        return dialog;
    }
}
