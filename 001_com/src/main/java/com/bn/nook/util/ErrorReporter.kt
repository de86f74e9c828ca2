/*
 * Collects ErrorInfo records for one activity and an optional product, then turns them into report
 * text that goes out either as a bug-report email or as an analytics event. Errors arrive through
 * addCodedError or addError; hasErrors and hasInvalidCcHash inspect the list, and clearErrors
 * empties it. sendBugReport and report build the same text: each error's toString followed by a
 * blank line, then the product details when a product is set. firstError and report read the first
 * entry, so an error must be added before either is used.
 */
package com.bn.nook.util

import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.FragmentActivity
import com.lorvoro.app.lib.R.string as AppStrings
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.LocalyticsUtils
import com.lorvoro.usage.MediaDrmIdDescription

@StabilityInferred(parameters = 0)
class ErrorReporter @JvmOverloads constructor(
    private val activity: FragmentActivity,
    private var product: Product? = null
) {
    /**
     * Kept in insertion order; the first entry is the one firstError and report use.
     */
    private val errors: MutableList<ErrorInfo> = ArrayList()

    fun hasInvalidCcHash(): Boolean {
        for (error in errors) {
            // Any error numbered above 600 counts, so 601 returns true and 600 does not; the first
            // match is logged and ends the scan.
            if (error.errorNumber > 600) {
                Log.w(
                    "ReaderErrorRecord",
                    "unlockContent: Invalid CCHash: ErrorReport: " + error.toString().trim())
                return true
            }
        }
        return false
    }

    fun hasErrors(): Boolean {
        return errors.isNotEmpty()
    }

    fun addCodedError(type: String, errorCode: Int, errorMsg: String?) {
        val error = ErrorInfo()
        error.errorNumber = errorCode
        // Prefix and number are joined with no separator, so type "E" with code 42 gives "E42".
        error.errorCode = type + errorCode
        // A null message is stored as an empty description.
        error.errorDescription = errorMsg ?: ""
        errors.add(error)
    }

    fun addError(errorReport: ErrorInfo) {
        errors.add(errorReport)
    }

    val firstError: ErrorInfo
        get() = errors.first()

    fun setProduct(product: Product?) {
        this.product = product
    }

    fun clearErrors() {
        errors.clear()
    }

    fun sendBugReport(emailSubject: String) {

        val body = buildReportText()

        CommonLaunchUtils.reportBug(
            activity,
            activity.getString(AppStrings.feedback_dialog_message_bugs),
            emailSubject,
            activity.getString(AppStrings.feedback_email_text_bugs),
            body,
            null
        )
    }

    // Sends the first recorded error, with the full report text, to analytics.
    fun report() {
        // Throws IndexOutOfBoundsException when no error has been added.
        val error: ErrorInfo = errors[0]

        // Without a product the EAN is sent as "NA", while MediaDrmIdDescription.from still
        // receives the null product.
        val errorOccurredInfo = AnalyticsManager.ErrorOccurredInfo(
            error.errorCode,
            error.errorDescription,
            buildReportText(),
            if (product != null) product?.ean else "NA",
            MediaDrmIdDescription.from(product)
        )
        AnalyticsManager.reportErrorOccurredEvent(errorOccurredInfo)
    }

    private fun buildReportText(): String {
        val sb = StringBuilder()

        for (error in errors) {
            sb.append(error.toString())
            sb.append("\n\n")
        }
        // With no product the append part is null and becomes empty, so the text ends with the
        // last error's blank line.
        return sb.toString() + (buildErrorReportAppendString() ?: "")
    }

    private fun buildErrorReportAppendString(): String? {
        product?.let {
            // This local shadows the error list and holds the product description text.
            val errors = DispatcherFactory.describeProduct(activity, it, null)
            // Fills the retry-count template with the number of download retries recorded for the
            // product's EAN.
            val downloadRetryString =
                String.format(
                    activity.getString(AppStrings.dialog_error_download_num_retry),
                    LocalyticsUtils.getNumberOfDownloadRetries(
                        activity,
                        it.ean
                    )
                )

            return "$errors\n$downloadRetryString"
        }
        return null
    }
}
