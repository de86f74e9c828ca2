/*
 * Holds one error's number, code, description and details for display and feedback text, and
 * toString renders them as a labelled multi-line block.
 */
package com.bn.nook.util

import com.lorvoro.lib.epdcommon.EpdUtils

class ErrorReport {
    private var isHideSendFeedbackBtn = false
    var errorNumber = 0
    var errorCode = ""
    var errorDesc = ""
    private var errorDetails = ""
    var isNeedRedownload = false

    fun setErrorDetails(errorDetails: String) {
        this.errorDetails = errorDetails
    }

    fun setHideSendFeedbackBtn(isHideSendFeedbackBtn: Boolean) {
        this.isHideSendFeedbackBtn = isHideSendFeedbackBtn
    }

    fun isHideSendFeedbackBtn(): Boolean {
        // Add this check for Appliance mode
        return isHideSendFeedbackBtn || EpdUtils.isApplianceMode()
    }

    override fun toString(): String {
        var errorReport = ""
        errorReport += "Error Code: $errorCode\n"
        errorReport += "Error Description: $errorDesc\n"
        errorReport += "Error Number: $errorNumber\n"
        errorReport += "Error Details: $errorDetails\n"
        // Two leading newlines keep this block apart from whatever text comes before it when
        // reports are joined together.
        errorReport = "\n\n$errorReport"
        return errorReport
    }
}
