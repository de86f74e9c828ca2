/*
 * Builds a list-style error dialog whose rows map by position onto Callbacks methods. The first
 * row calls onCancel and the second calls onDismiss. A third row, added only when
 * EpdUtils.isEpdDevice() is false, calls onFinished and dismisses the dialog. The class is
 * abstract and has only companion members, so it is used through the static create.
 */
package app.reader.dialogs

import android.content.Context
import android.widget.ArrayAdapter
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.Callbacks
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.view.NookDialog
import com.lorvoro.app.lib.R.string as StringIds

abstract class KeepWaitingReaderErrorDialogFactory {

    companion object {
        private val TAG: String = "KeepWaitingReaderErrorDialogFactory"

        @JvmStatic
        fun create(context: Context, callbacks: Callbacks?): NookDialog {
            val builder = NookDialog.Builder(context)
            val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
            adapter.add(context.getString(StringIds.keep_waiting_list_option))
            adapter.add(context.getString(StringIds.close_reader_list_option))

            if (!EpdUtils.isEpdDevice()) {
                adapter.add(context.getString(StringIds.send_feedback_list_option))
            }

            builder.setTitle(context.getString(StringIds.keep_waiting_dialog_title))
            // which is the row's position in the adapter, so the add order above fixes the
            // mapping. On devices where isEpdDevice() is true only two rows exist, so position 2
            // never arrives.
            builder.setAdapter(adapter) { dialog, which ->
                when (which) {
                    0 -> {
                        Log.d(getTAG(), "Hit Keep Waiting Option")
                        callbacks?.onCancel()
                    }

                    1 -> {
                        Log.d(getTAG(), "Hit Close Reader Option")
                        callbacks?.onDismiss()
                    }

                    2 -> {
                        Log.d(getTAG(), "Hit Send Feedback Option")
                        callbacks?.onFinished()
                        // Only the feedback row dismisses the dialog here, and with null callbacks
                        // every row only logs.
                        dialog.dismiss()
                    }
                }
            }
            return builder.create()
        }

        fun getTAG(): String = TAG
    }

}
