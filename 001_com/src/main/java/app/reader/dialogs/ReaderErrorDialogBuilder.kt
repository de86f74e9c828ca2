/*
 * Collects an optional title, an optional message and two flags through setters, and create turns
 * them into an error dialog. An unset or empty title or message falls back to the open-book error
 * strings. Cancelling and the OK button both go through handleDismiss. A feedback button that
 * calls onFinished appears only when showFeedback is true and EpdUtils.isEpdDevice() is false.
 */
package app.reader.dialogs

import android.content.Context
import com.bn.nook.util.Callbacks
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.view.NookDialog
import com.lorvoro.app.lib.R.string as StringIds

class ReaderErrorDialogBuilder {

    private var title: String? = null
    private var message: String? = null
    private var closeReaderOnDismiss = false
    /**
     * Starts as true, so the feedback button shows unless it is turned off or the device check is
     * true.
     */
    private var showFeedback = true

    /**
     * Calls onDismiss when closeReaderOnDismiss is set and onRetry otherwise; with null callbacks
     * it does nothing.
     */
    private fun handleDismiss(callbacks: Callbacks?) {
        callbacks?.let {
            if (closeReaderOnDismiss) {
                it.onDismiss()
            } else {
                it.onRetry()
            }
        }
    }

    fun setMessage(message: String) {
        this.message = message
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setCloseReaderOnDismiss(closeReaderOnDismiss: Boolean) {
        this.closeReaderOnDismiss = closeReaderOnDismiss
    }

    fun setShowFeedback(show: Boolean) {
        this.showFeedback = show
    }

    /**
     * Title, message and showFeedback are read only while building, so later setter calls don't
     * change a dialog already made. closeReaderOnDismiss is read by handleDismiss at click time,
     * so changing it after create still changes which callback fires.
     */
    fun create(context: Context, callbacks: Callbacks?): NookDialog {
        return NookDialog.Builder(context).apply {
            if (title.isNullOrEmpty()) {
                setTitle(StringIds.error_open_book_title)
            } else {
                // The !! is needed because a mutable property cannot be smart-cast after the
                // isNullOrEmpty check.
                setTitle(title!!)
            }

            if (message.isNullOrEmpty()) {
                setMessage(StringIds.error_cannot_open_book)
            } else {
                setMessage(message!!)
            }

            setOnCancelListener {
                handleDismiss(callbacks)
            }

            setPositiveButton(StringIds.ok) { _, _ ->
                handleDismiss(callbacks)
            }

            if (!EpdUtils.isEpdDevice() && showFeedback) {
                setNegativeButton(StringIds.nook_app_feedback_title) { _, _ ->
                    callbacks?.onFinished()
                }
            }
        }.create()
    }

}
