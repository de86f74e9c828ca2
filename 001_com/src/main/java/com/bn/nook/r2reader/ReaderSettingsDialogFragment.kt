/*
 * Shows the reader settings dialog using the ReaderViewModel shared with the hosting activity,
 * applies window setup when the dialog shows, and passes chosen option ids to the view model's
 * callbacks.
 */
package com.bn.nook.r2reader

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import dialogs.ReaderDialog

class ReaderSettingsDialogFragment : DialogFragment() {

    val viewModel by activityViewModels<ReaderViewModel>()

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ReaderDialog(activity)
        dialog.onShow { setupDialogWindow(it) }
        // Fixed layout content gets no options, so onSelect is never wired for it.
        if (!viewModel.isFixedLayout) {
            dialog.setOptions(
                onSelect = { selectOption(it) },
                selectedOption = viewModel.callbacks.selectedOption(),
            )
        }
        return dialog
    }

    private fun setupDialogWindow(dialog: ReaderDialog) {
        ReaderDialog.applyWindow(dialog.window, activity = activity)
    }

    private fun selectOption(optionId: Int): Boolean {
        viewModel.callbacks.onOptionSelected(optionId)
        // Always reports true after forwarding the id.
        return true
    }

    companion object
}
