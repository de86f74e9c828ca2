/*
 * Turns a numeric audiobook error code into a localized message and opens
 * AudiobookErrorDialogActivity, passing a fixed title and that message as the extras "title" and
 * "message".
 */
package com.lorvoro.lib.settings

import android.app.Activity
import android.content.Intent
import com.lorvoro.app.lib.R.string as StringRes2

abstract class AudiobookErrorLauncher {

    companion object Launcher {
        fun showError(activity: Activity?, errorCode: Int) {
            if (activity == null) return
            // Codes 1 through 5 each pick one string; any other code, including 0 or a negative
            // one, sends an empty message with the usual title.
            val message = when (errorCode) {
                1 -> activity?.getString(StringRes2.bn_cloud_request_error)
                2 -> activity?.getString(StringRes2.password_wifi_not_connected)
                3 -> activity?.getString(StringRes2.credit_subscription_details_error)
                4 -> activity?.getString(StringRes2.purchase_credit_subscription_error)
                5 -> activity?.getString(StringRes2.device_authentication_error)
                else -> ""
            }
            val title = activity?.getString(StringRes2.audiobook_subscription_error_title)

            val i = Intent(activity, AudiobookErrorDialogActivity::class.java)
            i.putExtra("title", title).putExtra("message", message)
            // Request code 1520 sends the dialog's result back to the calling activity's
            // onActivityResult.
            activity?.startActivityForResult(i, 1520)
        }
    }
}
