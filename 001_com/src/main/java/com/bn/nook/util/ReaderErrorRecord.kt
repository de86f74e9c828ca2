/*
 * Collects ErrorReport entries for one book and turns them into feedback-email text or an
 * analytics event. reportError adds to the shared list, isErrorOccur and isDrmError inspect it,
 * and clearError empties it. showSendFeedbackDialog and reportErrorOccurredEvent both build their
 * detail text from the current list through generateErrorDetails.
 */
package com.bn.nook.util

import android.app.Activity
import android.content.Context

import com.bn.nook.DownloadConstants
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.lorvoro.app.lib.R
import com.lorvoro.usage.LocalyticsUtils

class ReaderErrorRecord(activity: Activity, book: Product) {
    private val TAG = ReaderErrorRecord::class.java.name
    private val mActivity: Activity
    private val mProduct: Product
    private var mErrorList: MutableList<ErrorReport> = ArrayList()

    fun showSendFeedbackDialog(emailSubject: String) {
        CommonLaunchUtils.showFeedbackDialog(
            mActivity, mActivity.getString(
                R.string.feedback_dialog_message_bugs
            ),
            arrayOf(mActivity.getString(R.string.nook_preference_feedback_bugs)),
            emailSubject, mActivity.getString(R.string.feedback_email_text_bugs), "BUG",
            generateErrorDetails(), null
        )
    }

    private fun generateErrorDetails(): String {
        val settings = mActivity.getSharedPreferences(
            DownloadConstants.DOWNLOAD_RETRY_PREFERENCES_NAME, Context.MODE_PRIVATE
        )
        val errStr = StringBuilder()
        for (err in mErrorList) {
            errStr.append(err.toString())
            errStr.append("\n\n")
        }
        // The text is every report in the order it was added, each followed by a blank line. Then
        // come the book data and the download retry count stored under the book's ean in the retry
        // preferences, which is 0 when absent.
        return (errStr.toString() + ProductInfoUtils.getBookDataAsString(
            mActivity, mProduct, null
        )
                + "\n" + String.format(
            mActivity.getString(R.string.dialog_error_download_num_retry),
            settings.getInt(mProduct.ean, 0)
        ))
    }

    fun reportError(type: String, number: Int, errorMsg: String) {
        val errorReport = ErrorReport()
        errorReport.errorNumber = number
        // The code joins type and number: for example, type "E" with number 42 gives "E42".
        errorReport.errorCode = type + number
        errorReport.errorDesc = errorMsg
        mErrorList.add(errorReport)
    }

    fun reportError(errorReport: ErrorReport) {
        mErrorList.add(errorReport)
    }

    fun isErrorOccur(): Boolean {
        return !mErrorList.isEmpty()
    }

    fun reportErrorOccurredEvent() {
        // Only the first recorded error is sent, and the list must not be empty here or the index
        // access throws.
        val err = mErrorList[0]
        val errInfo = LocalyticsUtils.ErrorOccurredInfo(
            err.errorCode, err.errorDesc,
            generateErrorDetails(), mProduct.ean, mProduct.fileVersion, mProduct.formatType,
            mProduct.productTypeString
        )
        LocalyticsUtils.reportErrorOccurredEvent(errInfo)
    }

    fun clearError() {
        mErrorList.clear()
    }

    val isDrmError: Boolean
        get() {
            for (err in mErrorList) {
                // Any single report numbered above 600 makes this true, and only that first match
                // is logged.
                if (err.errorNumber > 600) {
                    Log.w(TAG, "unlockContent: Invalid CCHash: ErrorReport: " + err.toString().trim())
                    return true
                }
            }
            return false
        }

    init {
        mActivity = activity
        mProduct = book
    }
}
