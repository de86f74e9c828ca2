package dialogs

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import com.bn.nook.util.Callbacks
import com.lorvoro.app.lib.R

/**
 * The dialog shown while a book takes long to open: keep waiting (the callbacks' onCancel) or stop
 * (onFinished, and the dialog's dismissal).
 */
object WaitingDialogFactory {
    fun create(activity: Activity, callbacks: Callbacks): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.keep_waiting_dialog_title)
            .setPositiveButton(R.string.keep_waiting_list_option) { _, _ -> callbacks.onCancel() }
            .setNegativeButton(R.string.ok) { _, _ ->
                callbacks.onFinished()
                callbacks.onDismiss()
            }
            .setCancelable(false)
            .create()
}
