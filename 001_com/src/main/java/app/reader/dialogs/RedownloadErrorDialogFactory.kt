/*
 * Builds the dialog shown when a book cannot be opened, in one of two modes set by
 * markNeedsRedownload, which must be called before create. The two modes show different messages.
 * Only the default mode can add a feedback button and reports okPressed through onResult when the
 * dialog closes. That value is true after OK or cancel and false after feedback.
 */
package app.reader.dialogs

import android.content.Context
import com.bn.nook.util.Callbacks
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.view.NookDialog
import com.lorvoro.app.lib.R.string as StringIds

class RedownloadErrorDialogFactory {

    private var needsRedownload = false
    private var feedbackAllowed = true
    /**
     * The value lives in the factory, not the dialog, so it carries over between dialogs from the
     * same instance. For example, after feedback sets it to false, a second dialog closed without
     * any button still reports false.
     */
    private var okPressed = true

    fun create(context: Context, callbacks: Callbacks?): NookDialog {
        return NookDialog.Builder(context).apply {
            setTitle(StringIds.error_open_book_title)

            if (!needsRedownload) {
                setMessage(StringIds.error_redownload_book)
            } else {
                setMessage(StringIds.error_cannot_open_book)
            }

            setPositiveButton(StringIds.ok) { _, _ ->
                okPressed = true
                callbacks?.onDismiss()
            }

            // The feedback button needs all three: the device check is false, the default mode is
            // in use, and feedback is allowed.
            if (!EpdUtils.isEpdDevice() && !needsRedownload && feedbackAllowed) {
                setNegativeButton(StringIds.nook_app_feedback_title) { _, _ ->
                    okPressed = false
                    callbacks?.onFinished()
                }
            }

            setOnCancelListener {
                okPressed = true
                callbacks?.onDismiss()
            }

            if (!needsRedownload) {
                // The value is read when the dialog closes, so it reflects whichever handler set
                // it last.
                setOnDismissListener {
                    callbacks?.onResult(okPressed)
                }
            }
        }.create()
    }

    fun markNeedsRedownload() {
        needsRedownload = true
    }

    /**
     * Set whether or not displaying the feedback button
     * in the error dialog is allowed
     *
     * @param feedbackAllowed whether or not feedback is allowed
     */
    fun setFeedbackAllowed(feedbackAllowed: Boolean) {
        this.feedbackAllowed = feedbackAllowed
    }

}
