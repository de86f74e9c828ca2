package com.bn.nook.util

import androidx.compose.runtime.internal.StabilityInferred
import com.lorvoro.lib.epdcommon.EpdUtils

@StabilityInferred(parameters = 0)
class ErrorInfo {
    /**
     * @return the errorCode
     */
    /**
     * @param errorCode the errorCode to set
     */
    var errorCode = ""
    /**
     * @return the errorDescription
     */
    /**
     * @param errorDescription the errorDescription to set
     */
    var errorDescription = ""
    /**
     * @return the errorDetails
     */
    /**
     * @param errorDetails the errorDetails to set
     */
    var errorDetails = ""
    /**
     * @return errorNumber
     */
    /**
     * @param errorNumber the errorNumber to set
     */
    var errorNumber = 0
    /**
     * @return true if the error is a fatal error.
     */
    /**
     * @param fatal true if the error is to be considered a fatal error. The default is false.
     */
    var isFatal = false
    /**
     * Read through isReportable, which also turns true in debug mode.
     */
    private var reportable = false

    override fun toString(): String {
        var msg = ""
        msg += "Error Code: $errorCode\n"
        msg += "Error Description: $errorDescription\n"
        msg += "Error Number: $errorNumber\n"
        msg += "Error Details: $errorDetails\n"
        // Output starts with two blank lines. For example, code "E1" gives "\n\nError Code:
        // E1\n…". isFatal is not included.
        msg = "\n\n$msg"
        return msg
    }

    /**
     * @return true if things are to be reported to user when they encounter it, false otherwise
     */
    val isReportable: Boolean
        get() = reportable || app.display.DebugFlags.DEBUG

    /**
     * @param reportable <code>true</code> if things, when they break, should be reported to the user, <code>false</code> if breakage should be
     * handled under the hood and only recorded for debug.
     */
    fun setReportable(reportable: Boolean) {
        // Sets only the stored flag; isReportable still returns true in debug mode.
        this.reportable = reportable
    }
}
