/*
 * Shows a disk-full alert as a DialogFragment inside an otherwise empty activity, and finishes the
 * activity once the dialog is dismissed for good. On first creation the companion shows a new
 * dialog. After recreation the fragment manager restores the dialog under the same tag, and
 * onCreate attaches the finish callback again, because the restored fragment is a new instance
 * whose listener starts as null. The positive button opens storage management: through LaunchUtils
 * on EPD hardware, or the system internal storage settings elsewhere.
 */
package com.lorvoro.app

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bn.nook.util.LaunchUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.styleutils.NookStyle
import com.lorvoro.app.lib.R.string as StringRes2

class DiskFullActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate, which is where the restored dialog fragment is recreated.
        NookStyle.apply(this)
        super.onCreate(savedInstanceState)
        // This tag must match the one passed to dialog.show, or a restored dialog would be missed
        // and a second one shown.
        val restored = supportFragmentManager.findFragmentByTag("DiskFullDialogFragment") as? DiskFullDialog
        if (restored != null) {
            restored.setOnDismissListener { finish() }
        } else {
            DiskFullDialog.show(supportFragmentManager) { finish() }
        }
    }

    class DiskFullDialog : DialogFragment() {
        /**
         * Held only in memory, so it is lost when the fragment is recreated and must be set again.
         */
        private var dismissListener: (() -> Unit)? = null

        fun setOnDismissListener(listener: (() -> Unit)?) {
            dismissListener = listener
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext())
                .setTitle(StringRes2.error_disk_full_title)
                .setMessage(StringRes2.error_disk_full_message)
                .setPositiveButton(StringRes2.manage_storage) { _, _ ->
                    if (EpdUtils.isEpdHardware()) {
                        LaunchUtils.manageStorage(activity)
                    } else {
                        val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                        // Starts the settings screen in a new task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
                .create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            // Invoked on every dismissal, including after the positive button, so the host
            // finishes either way; not when the host is only being recreated (turned).
            if (activity?.isChangingConfigurations != true) dismissListener?.invoke()
        }
        companion object Launcher {
            fun show(fm: FragmentManager, onDismissListener: () -> Unit) {
                val dialog = DiskFullDialog()
                dialog.setOnDismissListener(onDismissListener)
                dialog.show(fm, "DiskFullDialogFragment")
            }
        }
    }
}
