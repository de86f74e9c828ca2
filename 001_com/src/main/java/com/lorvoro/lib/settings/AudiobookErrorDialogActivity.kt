/*
 * Shows a blocking error dialog for audiobook failures, built from the extras of the intent that
 * started or re-delivered the activity. Each intent goes through parseErrorMessage, which maps the
 * error code to dialog text and buttons through createErrorInfo, stores the code, message and EAN
 * in fields, and reports analytics; showErrorDialog then builds the dialog from that content. The
 * button callbacks in the companion object read those fields back and dismiss the dialog. The
 * shared dismiss listener then finishes the activity unless keepOpenOnDismiss is still true.
 */
package com.lorvoro.lib.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import config.SyncAction
import com.lorvoro.cloudcall.ClassifiableError
import com.lorvoro.cloudcall.CloudClassifiableError
import com.bn.nook.cloud.iface.CloudUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Products
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.AppSettingsUtils
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.DeviceUtils
import com.bn.nook.util.LaunchUtils
import com.lorvoro.app.oobe.OobeDialogs
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.MediaDrmIdDescription
import com.lorvoro.view.NookDialog
import com.lorvoro.app.lib.R.string as AppStrings
import app.model.ProfileHelper
import com.lorvoro.app.lib.R.string as ReaderStringIds
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

/**
 * Exists only to host the dialog; its result code and whether it finishes are decided by the
 * dialog's buttons and dismiss listener.
 */
class AudiobookErrorDialogActivity : AppCompatActivity() {
    /**
     * The dialog currently on screen; callbacks dismiss it through this field, so it must stay set
     * while the dialog is showing.
     */
    private var dialog: NookDialog? = null
    /**
     * Kept so the title-click handler can reveal the error line after the dialog is built.
     */
    private var errorView: TextView? = null
    /**
     * Saved from the last parsed intent; the feedback callbacks read it later.
     */
    private var errorCode: String? = null
    private var errorMessage: String? = null
    private var bookEan: String? = null
    /**
     * Read by onErrorDialogDismissed: when true, dismissing the dialog leaves the activity open.
     * Close and sign-out set it false before they dismiss.
     */
    private var keepOpenOnDismiss = false
    private var showSignOut = false
    private val TAG = "AudiobookErrorDialog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        // A null result, from missing extras, makes showErrorDialog return without showing
        // anything, since parseErrorMessage has already called finish().
        val errorContent = parseErrorMessage(intent.extras)
        showErrorDialog(errorContent)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.let {
            it.dismiss()
            dialog = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first because parseErrorMessage reads title, message and flags from the
        // activity's intent, not only from the extras argument.
        setIntent(intent)
        Log.i(TAG, "onNewIntent")
        dialog?.let {
            // The listener is cleared before the old dialog is dismissed, so replacing it neither
            // finishes the activity nor runs the kill-process action of the previous error.
            it.setOnDismissListener(null)
            dialog?.dismiss()
            dialog = null
        }
        showErrorDialog(parseErrorMessage(intent.extras))
    }

    /**
     * Besides building the dialog content, this has side effects: it fills errorCode,
     * errorMessage, keepOpenOnDismiss, showSignOut and bookEan, and sends one analytics event. It
     * returns null only when extras are missing.
     */
    private fun parseErrorMessage(extras: Bundle?): ErrorDialogContent? {
        if (extras == null) {
            Log.w(TAG, "parsingErrorMessage: Null extras!")
            finish()
            return null
        }

        val cloudError = extras.getString("error")
        val errorCode = extras.getString("errcode")
        val err = extras.getInt("err")
        val title = intent.getStringExtra("title")
        val message = intent.getStringExtra("message")
        intent.getStringExtra("feedback_details")
        val isNetworkError = intent.getBooleanExtra("is_network_error", false)

        AnalyticsManager.getInstance().tagActiveComponent("AUDIOBOOK")

        // The "errcode" extra wins; "feedback_error_code" is used only when it is absent.
        val eCode = errorCode ?: extras.getString("feedback_error_code")

        // A network error replaces the cloud error text with the generic network message, and that
        // text then feeds both the dialog details and analytics.
        val eMessage = if (isNetworkError) {
            getString(StringRes2.dialog_error_network_msg)
        } else {
            cloudError
        }

        // createErrorInfo runs before the fields below are set, so it works only from its
        // arguments and the profile and country checks.
        val errorContent = createErrorInfo(title, message, eMessage, eCode, err)

        this.errorCode = eCode
        this.errorMessage = eMessage

        if (!EpdUtils.isEpdDevice()) {
            // Set on every non-EPD intent and left as it was on EPD devices. While it is true,
            // dismissing the dialog does not finish the activity, and a send-feedback button is
            // added where the error has no action button.
            keepOpenOnDismiss = true
        }
        showSignOut = extras.getBoolean("show_signout", false)
        bookEan = extras.getString("com.bn.intent.extra.book.ean")

        Log.d(TAG, "parsingErrorMessage: title: $title, message: $message, err: $err, errorCode: $eCode, errorMessage: $eMessage"
            + ", CloudErrorStrings title: ${errorContent?.title}, CloudErrorStrings message: ${errorContent?.message}")
        // Report an error message analytics
        if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(eMessage)) {
            // A code already in "….ErrorDomain #…" form is reported unchanged. It is the only path
            // that also records the file version.
            if (!TextUtils.isEmpty(eCode) && eCode!!.contains(".ErrorDomain #")) {
                // The message field prefers the error text, then the intent message, then "NA"; a
                // missing title or EAN also becomes "NA".
                val errorsInfo = AnalyticsManager.ErrorOccurredInfo(
                    eCode,
                    if (TextUtils.isEmpty(title)) "NA" else title,
                    if (!TextUtils.isEmpty(eMessage)) eMessage else if (TextUtils.isEmpty(message)) "NA" else message,
                    if (!TextUtils.isEmpty(bookEan)) bookEan else "NA",
                    MediaDrmIdDescription.from(this, bookEan)
                )
                errorsInfo.setProductType("AUDIOBOOK")
                if (!TextUtils.isEmpty(bookEan)) {
                    val product = Products.newParcelableLockerProduct(this, bookEan!!)
                    if (product != null && product.hasFileInfo()) {
                        errorsInfo.setFileVersion(java.lang.String.valueOf(product.getFileVersion()))
                        errorsInfo.setFormatType(product.getFormatType())
                    }
                }
                AnalyticsManager.reportErrorOccurredEvent(errorsInfo)
            } else {
                val isCloudError = CloudUtils.isCloudError(eCode)
                if (isCloudError) {
                    val errorsInfo = AnalyticsManager.ErrorOccurredInfo(
                        String.format("com.bn.Cloud.%s.ErrorDomain #", eCode!!.replace("[\\d.]".toRegex(), "")) + eCode.replace("[A-Za-z]{2}".toRegex(), ""),
                        if (TextUtils.isEmpty(title)) "NA" else title,
                        if (!TextUtils.isEmpty(eMessage)) eMessage else if (TextUtils.isEmpty(message)) "NA" else message,
                        if (!TextUtils.isEmpty(bookEan)) bookEan else "NA",
                        MediaDrmIdDescription.from(this, bookEan)
                    )
                    errorsInfo.setProductType("AUDIOBOOK")
                    if (!TextUtils.isEmpty(bookEan)) {
                        val product = Products.newParcelableLockerProduct(this, bookEan!!)
                        if (product != null && product.hasFileInfo()) {
                            errorsInfo.setFormatType(product.getFormatType())
                        }
                    }
                    AnalyticsManager.reportErrorOccurredEvent(errorsInfo)
                } else {
                    // hasNumber is true when the code parses as an integer or the int "err" extra
                    // is non-zero. A null code ends in the NullPointerException catch and leaves
                    // it false.
                    var hasNumber = false
                    try {
                        eCode!!.toInt()
                        hasNumber = true
                    } catch (e: NumberFormatException) {
                    } catch (e: NullPointerException) {
                    }
                    if (err != 0) {
                        hasNumber = true
                    }
                    // Errors classed as possibly recoverable transport problems, by string or by
                    // integer, are only logged. Every other error here is reported under a fixed
                    // generic domain code.
                    if (hasNumber && CloudClassifiableError.classifyByString(eCode) == ClassifiableError.Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM) {
                        Log.d(TAG, "onCreate: Network related errors, do not report to Localytics. error: $eCode")
                    } else if (hasNumber && CloudClassifiableError.classifyByInteger(err) == ClassifiableError.Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM) {
                        Log.d(TAG, "onCreate: Network related errors, do not report to Localytics. error: $err")
                    } else {
                        val errorsInfo = AnalyticsManager.ErrorOccurredInfo(
                            "com.bn.Common.ErrorDomain #-1",
                            if (TextUtils.isEmpty(title)) "NA" else title,
                            if (!TextUtils.isEmpty(eMessage)) eMessage else if (TextUtils.isEmpty(message)) "NA" else message,
                            if (!TextUtils.isEmpty(bookEan)) bookEan else "NA",
                            MediaDrmIdDescription.from(this, bookEan)
                        )
                        errorsInfo.setProductType("AUDIOBOOK")
                        if (!TextUtils.isEmpty(bookEan)) {
                            val mProduct = Products.newParcelableLockerProduct(this, bookEan!!)
                            if (mProduct != null && mProduct.hasFileInfo()) {
                                mProduct.getFormatType()
                                errorsInfo.setFormatType(mProduct.getFormatType())
                            }
                        }
                        AnalyticsManager.reportErrorOccurredEvent(errorsInfo)
                    }
                }
            }
        }
        return errorContent
    }

    /**
     * Does nothing while the activity is finishing or when there is no content. The dialog cannot
     * be cancelled by back or outside touch, so it closes only through its buttons.
     */
    private fun showErrorDialog(errorInfo: ErrorDialogContent?) {
        if (isFinishing || errorInfo == null) {
            Log.i(TAG, "don't show error dialog, is finishing:$isFinishing ces:$errorInfo")
            return
        }

        val dialogBuilder = NookDialog.Builder(this)
        dialogBuilder.setCancelable(false)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(LayoutRes2.c_error_dialog, null) as LinearLayout
        val messageView = contentView.findViewById<TextView>(IdRes2.error_dialog_message)
        errorView = contentView.findViewById(IdRes2.error_dialog_error)
        messageView.text = errorInfo.message
        errorView?.setAutoLinkMask(0)
        // Auto-linking is turned off so the code and message show as plain text. The special AD
        // and LY cases in createErrorInfo never set errorCode.
        errorView?.text = "Error: ${errorInfo.errorCode}"

        // Positive button, in order of priority: the error's own action, then relaunch for a
        // storage-permission title, then, on non-EPD devices only, feedback for BS0003 when the
        // text ends in AD1007.
        if (errorInfo.buttonLabel != null) {
            dialogBuilder.setPositiveButton(errorInfo.buttonLabel) { di, i -> launchErrorAction(errorInfo, this, di, i) }
        } else if (errorInfo.title != null && errorInfo.title == getString(StringRes2.sdcard_permission_denied)) {
            dialogBuilder.setPositiveButton(getString(StringRes2.re_launch)) { di, i -> relaunchApp(this, di, i) }
        } else if (!EpdUtils.isEpdDevice()) {
            if (errorCode != null && errorCode == "BS0003") {
                if (errorMessage != null && errorMessage!!.endsWith("AD1007")) {
                    val code = "BNCloudErrorDomain #$errorCode"
                    // The composed code is also stored on the analytics content-consumed data
                    // before the button exists, so it is set even if the button is never pressed.
                    AnalyticsManager.getInstance().contentConsumedData.mErrorCode = code
                    dialogBuilder.setPositiveButton(getString(StringRes2.send_feedback_list_option)) { di, i -> sendErrorFeedback(errorInfo, code, this, di, i) }
                }
            }
        }
        // This runs after the branches above, so when both apply it is the later positive-button
        // assignment on the builder; an action button is kept.
        if (keepOpenOnDismiss && !EpdUtils.isEpdDevice() && errorInfo.buttonLabel == null) {
            dialogBuilder.setPositiveButton(getString(StringRes2.send_feedback_list_option)) { di, i -> sendFeedbackFromDialog(this, di, i) }
        }
        // Only one negative button is added. Sign-out replaces Close when the extra asked for it
        // and the device is not EPD.
        if (showSignOut && !EpdUtils.isEpdDevice()) {
            dialogBuilder.setNegativeButton(StringRes2.btn_sign_out) { di, i -> clearDataAndRestart(this, di, i) }
        } else {
            dialogBuilder.setNegativeButton(StringRes2.btn_close) { di, i -> closeErrorDialog(this, di, i) }
        }
        dialogBuilder.setView(contentView)
        if (errorInfo.title != null) {
            dialogBuilder.setTitle(errorInfo.title)
        }
        dialog = dialogBuilder.create()
        // One dismiss listener serves every path, including dismissals from button callbacks, and
        // applies the finish and kill rules in onErrorDialogDismissed.
        dialog?.setOnDismissListener { di -> onErrorDialogDismissed(errorInfo, this, di) }
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
        // The title view is looked up after show(); tapping it reveals the error line.
        val alertTitle = AppSettingsUtils.findAlertTitleView(dialog)
        alertTitle?.setOnClickListener { v -> showErrorDetails(this, v) }
    }

    /**
     * Maps a code to dialog content. The AD1308, AD9999 and AD1318 payment codes get a button and
     * launch action only for non-child profiles, with separate US and non-US text and targets;
     * child profiles get a message alone. LY7017, AD8241 and AD1319 set keepOpenOnDismiss to false
     * and take the intent message when one is present.
     */
    private fun createErrorInfo(title: String?, message: String?, errorMessage: String?, errorCode: String?, err: Int): ErrorDialogContent? {
        val isChildProfile = ProfileHelper.getCurrentProfile(contentResolver).isChild()
        var errorInfo: ErrorDialogContent? = null

        if ("AD1308" == errorCode) {
            errorInfo = ErrorDialogContent()
            // With no title, the storage-permission check in showErrorDialog cannot match, and no
            // title is set on the dialog.
            errorInfo.title = null
            if (isChildProfile) {
                errorInfo.message = if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    getString(StringRes2.dialog_error_ad1308_cc_no_default_msg_child_profile)
                } else {
                    getString(StringRes2.dialog_error_ad1308_cc_no_default_msg_child_profile_i18n)
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorInfo.message = getString(StringRes2.dialog_error_ad1308_cc_no_default_msg)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad1308_cc_no_default_button)
                    errorInfo.action = "com.bn.nook.launch.ADD_CREDIT_CARD"
                } else {
                    errorInfo.message = getString(StringRes2.dialog_error_ad1308_cc_no_default_msg_i18n)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad1308_cc_no_default_button_i18n)
                    errorInfo.action = "com.bn.nook.launch.PAYMENT_METHODS"
                }
            }
        } else if ("AD9999" == errorCode) {
            errorInfo = ErrorDialogContent()
            errorInfo.title = null
            if (isChildProfile) {
                errorInfo.message = if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    getString(StringRes2.dialog_error_ad9999_cc_no_default_msg_child_profile)
                } else {
                    getString(StringRes2.dialog_error_ad9999_cc_no_default_msg_child_profile_i18n)
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorInfo.message = getString(StringRes2.dialog_error_ad9999_cc_no_default_msg)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad9999_cc_no_default_button)
                    errorInfo.action = "com.bn.nook.launch.ADD_CREDIT_CARD"
                } else {
                    errorInfo.message = getString(StringRes2.dialog_error_ad9999_cc_no_default_msg_i18n)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad9999_cc_no_default_button_i18n)
                    errorInfo.action = "com.bn.nook.launch.PAYMENT_METHODS"
                }
            }
        } else if ("AD1318" == errorCode) {
            errorInfo = ErrorDialogContent()
            errorInfo.title = null
            if (isChildProfile) {
                errorInfo.message = if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    getString(StringRes2.dialog_error_ad1318_cc_default_expired_msg_child_profile)
                } else {
                    getString(StringRes2.dialog_error_ad1318_cc_default_expired_msg_child_profile_i18n)
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorInfo.message = getString(StringRes2.dialog_error_ad1318_cc_default_expired_msg)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad1318_cc_default_expired_button)
                    errorInfo.action = "com.bn.nook.launch.UPDATE_CREDIT_CARD"
                } else {
                    errorInfo.message = getString(StringRes2.dialog_error_ad1318_cc_default_expired_msg_i18n)
                    errorInfo.buttonLabel = getString(StringRes2.dialog_error_ad1318_cc_default_expired_button_i18n)
                    errorInfo.action = "com.bn.nook.launch.PAYMENT_METHODS"
                }
            }
        } else if ("LY7017" == errorCode) {
            keepOpenOnDismiss = false
            errorInfo = ErrorDialogContent()
            errorInfo.title = getString(AppStrings.title_action_failed)
            errorInfo.message = message ?: getString(StringRes2.dialog_error_general_msg)
        } else if ("AD8241" == errorCode) {
            keepOpenOnDismiss = false
            errorInfo = ErrorDialogContent()
            errorInfo.title = getString(StringRes2.dialog_ad8241_error_title)
            errorInfo.message = message ?: getString(StringRes2.dialog_ad8241_error_msg)
        } else if ("AD1319" == errorCode) {
            keepOpenOnDismiss = false
            errorInfo = ErrorDialogContent()
            errorInfo.title = getString(StringRes2.dialog_ad8241_error_title)
            errorInfo.message = message ?: getString(StringRes2.dialog_ad8241_error_msg)
        } else {
            // The integer extra is used first. Only when it is 0 is the string code parsed, so
            // "-205" with err 0 gives -205, while "BS0003" fails to parse and stays 0, which falls
            // to the else branch.
            var nErrorCode = err
            if (nErrorCode == 0 && errorCode != null) {
                try {
                    nErrorCode = errorCode.toInt()
                } catch (e: NumberFormatException) {
                }
            }
            val restricted = AppSettingsUtils.isBackgroundDataRestricted()
            when (nErrorCode) {
                -1 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_nook_cloud_network_title, StringRes2.dialog_error_nook_cloud_network_msg)
                }
                -311 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                    if (errorInfo != null) {
                        // This case sets an action but no button label, so the action is never
                        // launched; it only makes onErrorDialogDismissed kill the process.
                        errorInfo.action = "com.lorvoro.app.kill_process"
                    }
                }
                -303, -302 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                }
                -301 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                }
                -205, -204, -203, -202 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_connect_title,
                        if (!restricted) StringRes2.dialog_error_network_status_blocked_message else StringRes2.dialog_error_connect_msg)
                    if (errorInfo != null) {
                        // The connect cases are the only numeric ones with a button, so the dialog
                        // offers a connect action that starts SyncAction.CONNECT_ACTION.
                        errorInfo.buttonLabel = getString(StringRes2.dialog_error_connect_button)
                    }
                    if (errorInfo != null) {
                        errorInfo.action = SyncAction.CONNECT_ACTION
                    }
                }
                -201 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_nook_cloud_network_title, StringRes2.dialog_error_nook_cloud_network_msg)
                }
                -132, -131 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_nook_cloud_network_title, StringRes2.dialog_error_nook_cloud_network_msg)
                }
                -130 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                }
                -122, -119, -117, -114, -113, -111, -101 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_nook_cloud_network_title, StringRes2.dialog_error_nook_cloud_network_msg)
                }
                -1000, -100, -3, -2, -401 -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                }
                else -> {
                    errorInfo = buildErrorInfo(title, message, errorMessage, errorCode, nErrorCode, StringRes2.dialog_error_general_title, StringRes2.dialog_error_general_msg)
                }
            }
        }
        return errorInfo
    }

    /**
     * Non-empty title and message from the intent override the resource defaults, and the detail
     * line is composed by formatErrorCode.
     */
    private fun buildErrorInfo(title: String?, message: String?, errorMessage: String?, errorCode: String?, nErrorCode: Int, titleID: Int, messageID: Int): ErrorDialogContent {
        val errorInfo = ErrorDialogContent()
        errorInfo.title = if (TextUtils.isEmpty(title)) getString(titleID) else title
        errorInfo.message = if (TextUtils.isEmpty(message)) getString(messageID) else message
        errorInfo.errorCode = formatErrorCode(errorMessage, nErrorCode, errorCode)
        return errorInfo
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after every resume, so a pending setup dialog can be checked even while this error
        // dialog is up.
        OobeDialogs.checkPendingDialog(this, null)
    }

    /**
     * Builds "(number[, code]) text". The text is the error message, or the name of the cloud
     * request status when the message is empty. For example, -205, "-205" and "Timeout" give
     * "(-205, -205) Timeout", and 0 with a null code gives "(0) " followed by the message.
     */
    private fun formatErrorCode(errorMessage: String?, nErrorCode: Int, errorCode: String?): String {
        val requestStatusName = if (nErrorCode != 0) AppSettingsUtils.getCloudRequestStatusName(nErrorCode) else ""
        val msg = if (TextUtils.isEmpty(errorMessage)) requestStatusName else errorMessage
        val errCode = "(" + nErrorCode + (if (!TextUtils.isEmpty(errorCode)) ", $errorCode" else "") + ") "
        return errCode + msg
    }

    /**
     * Fixed bug-report text followed by the intent's "feedback_details", trimmed at both ends.
     */
    private fun buildFeedbackText(): String {
        val details = intent.getStringExtra("feedback_details")
        val text = StringBuilder()
        text.append(getString(StringRes2.feedback_email_text_bugs))
        if (details != null) {
            text.append(details)
        }
        return text.toString().trim()
    }

    private fun buildFeedbackSubject(errorCode: String?): String {
        val subject = StringBuilder()
        subject.append(AppSettingsUtils.getFeedbackSubject(this))
        // For a domain-style code, the third dot-separated token and everything from "#" are used.
        // For example, "com.bn.Cloud.AD.ErrorDomain #1308" adds "Cloud #1308".
        if (errorCode != null && errorCode.startsWith("com.bn.".trim { it <= ' ' }) && errorCode.contains(".ErrorDomain #")) {
            val token = errorCode.split(".").toTypedArray()
            subject.append(getString(ReaderStringIds.title_e_generic) + ": ")
            subject.append(token[2] + " " + errorCode.substring(errorCode.indexOf("#")))
            if (bookEan != null) {
                var isEANAlreadyOnSubject = false
                // An EAN of 13 characters or fewer is shown as it is; a longer one is labelled
                // "side-loaded".
                if (bookEan!!.length <= 13) {
                    isEANAlreadyOnSubject = true
                }
                subject.append(" [" + (if (isEANAlreadyOnSubject) bookEan else "side-loaded") + "]")
            }
        } else {
            val errorCodeExtra = intent.getStringExtra("feedback_error_code")
            if (errorCodeExtra != null && errorCodeExtra.contains(".ErrorDomain #")) {
                subject.append(getString(ReaderStringIds.title_e_generic) + ": ")
                // This fallback uses the "feedback_error_code" extra instead.
                // "com.bn.Cloud.AD.ErrorDomain #1308" becomes "Cloud.AD #1308".
                subject.append(errorCodeExtra.removePrefix("com.bn.").replace(".ErrorDomain #", " #"))
                if (bookEan != null) {
                    var isEANAlreadyOnSubject = false
                    if (bookEan!!.length <= 13) {
                        isEANAlreadyOnSubject = true
                    }
                    subject.append(" [" + (if (isEANAlreadyOnSubject) bookEan else "side-loaded") + "]")
                }
            }
        }
        return subject.toString()
    }

    /**
     * Content handed from createErrorInfo to showErrorDialog. A non-null buttonLabel means
     * launchErrorAction will start an Intent with the action string.
     */
    private class ErrorDialogContent {
        var title: String? = null
        var message: String? = null
        var errorCode: String? = null
        var buttonLabel: String? = null
        var action: String? = null
    }

    companion object {
        /**
         * Starts the action as an Intent, sets a result, then dismisses. The activity finishes
         * only if keepOpenOnDismiss is false.
         */
        private fun launchErrorAction(errorInfo: ErrorDialogContent, activity: AudiobookErrorDialogActivity, di: DialogInterface, i: Int) {
            val action = Intent(errorInfo.action)
            action.flags = 268500992
            activity.startActivity(action)
            activity.setResult(LaunchUtils.maxItems)
            activity.dialog!!.dismiss()
        }

        private fun relaunchApp(activity: AudiobookErrorDialogActivity, di: DialogInterface, i: Int) {
            CommonLaunchUtils.openLibraryDefault(activity)
            activity.dialog!!.dismiss()
            // The library launch is requested before the process is killed.
            AppSettingsUtils.killApp(null)
        }

        private fun sendErrorFeedback(errorInfo: ErrorDialogContent, code: String, activity: AudiobookErrorDialogActivity, di: DialogInterface, i: Int) {
            val feedback = Intent("com.lorvoro.app.send_feedback")
            // The details extra carries the formatted detail line, while the code extra carries
            // the domain code composed in showErrorDialog.
            feedback.putExtra("error_details", "Error Message: ${errorInfo.errorCode}")
            feedback.putExtra("error_code", code)
            ActivityHelper.startActivity(activity, feedback)
            activity.dialog!!.dismiss()
        }

        /**
         * Reads the stored code, message and feedback extras through the activity. It leaves
         * keepOpenOnDismiss unchanged, so on non-EPD devices the activity stays open after this
         * dismiss.
         */
        private fun sendFeedbackFromDialog(activity: AudiobookErrorDialogActivity, dialog: DialogInterface, which: Int) {
            val title = activity.getString(StringRes2.feedback_dialog_message_bugs)
            val subject = activity.buildFeedbackSubject(activity.errorCode)
            val text = activity.buildFeedbackText()
            CommonLaunchUtils.reportBug(activity, title, subject, text, activity.errorMessage, activity.errorCode)
            dialog.dismiss()
        }

        private fun clearDataAndRestart(activity: AudiobookErrorDialogActivity, di: DialogInterface, i: Int) {
            // Clears app data and sets the result. Clearing keepOpenOnDismiss before the dismiss
            // lets the dismiss listener finish the activity.
            NookApplication.clearApplicationDataAndLaunchOobe(activity)
            activity.setResult(-1)
            activity.keepOpenOnDismiss = false
            activity.dialog!!.dismiss()
        }

        private fun closeErrorDialog(activity: AudiobookErrorDialogActivity, di: DialogInterface, i: Int) {
            // -1 is Activity.RESULT_OK. The flag is cleared before dismiss because the dismiss
            // listener reads it to decide whether to finish.
            activity.setResult(-1)
            activity.keepOpenOnDismiss = false
            activity.dialog!!.dismiss()
        }

        private fun onErrorDialogDismissed(errorInfo: ErrorDialogContent,
                                           activity: AudiobookErrorDialogActivity, di: DialogInterface) {
            // The kill-process action is checked first, so it applies no matter which button
            // closed the dialog.
            if ("com.lorvoro.app.kill_process" == errorInfo.action) {
                AppSettingsUtils.killApp(null)
            }
            if (!activity.keepOpenOnDismiss) {
                activity.setResult(-1)
                activity.finish()
                // Zero animations make the activity close without an exit transition.
                activity.overridePendingTransition(0, 0)
            }
        }

        private fun showErrorDetails(activity: AudiobookErrorDialogActivity, view: View) {
            // Only reveals the error line; repeated taps have no further effect.
            activity.errorView?.setVisibility(View.VISIBLE)
        }
    }
}
