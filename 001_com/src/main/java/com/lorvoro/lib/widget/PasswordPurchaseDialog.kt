/*
 * Asks for the account password before a purchase, checks it with the cloud VerifyAccount call,
 * and reports the outcome through a Promise<Boolean>. A caller goes through showPasswordDialog,
 * which creates the promise and passes it, with the CloudRequestService, to the fragment.
 * onCreateDialog builds the views, and onShowDialog wires the buttons once the dialog appears.
 * Pressing OK or Enter runs verifyPassword, whose task resolves into onVerifyResult or
 * onVerifyError. The promise is posted only from onDismiss, using the succeeded flag, so closing
 * the dialog by any route yields true only after a successful verification.
 */
package com.lorvoro.lib.widget

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import async.Promise
import com.bn.cloud.BnCloudRequest
import com.bn.cloud.CloudRequestService
import com.bn.gpb.account.GpbAccount
import com.bn.nook.util.AppSettingsUtils
import com.google.protobuf.AbstractMessageLite
import com.lorvoro.app.oobe.o.OForgotPasswordOptions
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.view.NookButtonBar
import com.lorvoro.view.DialogBuilder

import app.model.ProfileHelper
import com.lorvoro.cloudcall.CloudRequestExecutor
import com.lorvoro.cloudcall.CloudRequestError
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

/**
 * The companion's callbacks are static and reach this fragment's fields through the dialog
 * instance passed to them, so each callback takes that instance explicitly.
 */
class PasswordPurchaseDialog : BaseDialogFragment() {

    /**
     * Set to true only by onVerifyResult after a valid password. onDismiss posts this value, so
     * Cancel, forgot password or any other dismissal yields false.
     */
    private var succeeded = false
    /**
     * Assigned by showDialog before the fragment is shown. If the fragment is shown some other way
     * it stays null, and onDismiss then posts nothing.
     */
    private var promise: Promise<Boolean>? = null
    private var bncrSvcManager: CloudRequestService? = null
    private var passwordField: EditText? = null
    private var prefilledText: String? = null
    private var errorText: TextView? = null
    private var forgotPasswordView: TextView? = null

    /**
     * Current dialog state.
     */
    private var state = 0
    /**
     * Enabling, relabeling and click listeners for OK and Cancel all go through this bar rather
     * than through the builder's buttons, whose listeners are null.
     */
    private var buttonBar: NookButtonBar? = null

    /**
     * Action to perform on the password entry.
     */
    private fun verifyPassword() {
        // With no network connection the request is not sent. The message is written and the field
        // and OK button are left as they are, so the user can try again.
        if (!AppSettingsUtils.isNetworkConnectedSafe()) {
            errorText?.setText(StringRes2.password_wifi_not_connected)
            return
        }

        // Both controls are locked while the request runs, so neither OK nor Enter can start a
        // second verification. The callbacks re-enable the field, and the OK button returns
        // through the text watcher once the user types.
        buttonBar?.setButtonPositiveEnabled(false)
        passwordField?.isEnabled = false
        // The task posts true only for a response marked valid, and thenApply routes that to
        // onVerifyResult. Its other outcomes go through deliver: null for an invalid answer and
        // the cloud error code for a failed call. onVerifyError is the consumer registered for
        // those outcomes.
        VerifyAccountTask.create(bncrSvcManager, passwordField?.text?.toString())
            .thenApply { v: Boolean? -> onVerifyResult(this, v!!) }
            .setConsumer { r: Any? -> onVerifyError(this, r) }
    }

    /**
     * The keyboard is hidden first, using the field's window token while the field is still
     * attached to the dialog window.
     */
    override fun dismiss() {
        hideKeyboard(passwordField)
        super.dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity?.layoutInflater
        val dialogView =
            inflater?.inflate(LayoutRes2.purchase_password_protect_dialog, null)
        // The builder's buttons get null listeners; clicks are handled by the button bar listeners
        // that onShowDialog attaches.
        val builder = DialogBuilder.Builder(requireContext())
            .setTitle(StringRes2.password_enter_instructions)
            .setView(dialogView)
            .setPositiveButton(StringRes2.button_ok, null)
            .setNegativeButton(StringRes2.cancel_button, null)
        val dialog = builder.create()

        /**
         * Set the state to default.
         */
        state = STATE_DEFAULT
        passwordField =
            dialogView?.findViewById(IdRes2.password)
        passwordField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // OK is enabled only while the field holds at least one character. For example,
            // clearing the field after an error turns OK back off.
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                val bar: NookButtonBar? = buttonBar
                bar?.setButtonPositiveEnabled(s != null && s.length > 0)
            }

            override fun afterTextChanged(s: Editable) {}
        }
        )
        // buttonBar is assigned further down, so the watcher changes nothing for this prefill;
        // onShowDialog sets the initial OK state.
        passwordField?.setText(prefilledText)
        passwordField?.setOnKeyListener { view: View, keyCode: Int, event: KeyEvent ->
            onPasswordKey(
                this, view, keyCode, event
            )
        }
        errorText =
            dialogView?.findViewById(IdRes2.error_msg)
        errorText?.visibility = View.GONE
        forgotPasswordView =
            dialogView?.findViewById(IdRes2.forgot_password_text)
        buttonBar =
            dialogView?.findViewById(IdRes2.button_bar)
        // Button wiring waits for the show event, when the dialog's window and views are up.
        dialog.setOnShowListener { dialog1: DialogInterface ->
            onShowDialog(
                this, dialog1
            )
        }
        return dialog
    }

    /**
     * Runs for every dismissal, including the dismiss() calls in this class. The promise receives
     * the final succeeded value here and nowhere else.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        promise?.postResult(succeeded)
    }

    fun showDialog(
        manager: FragmentManager?, bncrSvcManager: CloudRequestService,
        promise: Promise<Boolean>
    ) {
        // With a null manager nothing is shown, and the given promise is never posted by this
        // dialog.
        if (manager == null) return
        // The promise and service are stored before show so that onDismiss and verifyPassword can
        // find them.
        this.promise = promise
        this.bncrSvcManager = bncrSvcManager
        show(manager, "PasswordPurchaseDialogFragment")
    }

    /**
     * A one-shot request: create builds it around its own promise and starts it, and the executor
     * calls back into the overrides below.
     */
    private class VerifyAccountTask(
        cloudRequestService: CloudRequestService?,
        private val password: String?, private val mPromise: Promise<Boolean>
    ) : CloudRequestExecutor<GpbAccount.VerifyAccountResponseV1>(cloudRequestService) {

        /**
         * The body is the password wrapped in a VerifyAccountRequestV1 protobuf, sent over GPB to
         * "VerifyAccount" version "1"; the remaining arguments are passed through unchanged.
         */
        override fun main_createRequest(): BnCloudRequest {
            val body: AbstractMessageLite =
                GpbAccount.VerifyAccountRequestV1.newBuilder().setPassword(password).build()
            return BnCloudRequest(
                BnCloudRequest.Protocol.GPB, "VerifyAccount",
                "1", body.toByteArray(), 20, BnCloudRequest.Priority.DEFAULT
            )
        }

        /**
         * The code may be null; onVerifyError then shows the generic processing message.
         */
        override fun main_processError(cre: CloudRequestError) {
            mPromise.deliver(cre.cloudErrorCodeOrNull)
        }

        override fun binder_parseResponse(response: ByteArray): GpbAccount.VerifyAccountResponseV1 {
            return GpbAccount.VerifyAccountResponseV1.parseFrom(response)
        }

        /**
         * Both checks are needed: an unset valid field counts as failure just as valid false does,
         * and only a set, true value posts true.
         */
        override fun main_processResponse(verifyAccountResponseV1: GpbAccount.VerifyAccountResponseV1) {
            if (verifyAccountResponseV1.hasValid() && verifyAccountResponseV1.valid) {
                mPromise.postResult(true)
            } else {
                // Null lands in the else branch of onVerifyError, so a rejected password arrives
                // without a code and shows the processing-error text.
                mPromise.deliver(null)
            }
        }

        companion object {
            /**
             * The request starts before the promise is returned, so the caller attaches thenApply
             * and setConsumer after the request is already under way.
             */
            fun create(
                service: CloudRequestService?,
                password: String?
            ): Promise<Boolean> {
                val resultPromise =
                    Promise<Boolean>()
                val task = VerifyAccountTask(service, password, resultPromise)
                task.execute()
                return resultPromise
            }
        }
    }

    companion object {
        private const val STATE_DEFAULT = 0
        private const val STATE_ERROR = 1

        /** Starts the password form, user password verification and display.
         * @param activity The [FragmentActivity], which requires a promise
         * return.
         * @param bncrSvcManager The [CloudRequestService], which
         * performs Cloud API requests.
         * @return The [Promise], from which the return is received.
         */
        fun showPasswordDialog(
            activity: FragmentActivity?, bncrSvcManager: CloudRequestService
        ): Promise<Boolean> {
            // The promise is returned at once; its value arrives only when the dialog is
            // dismissed.
            val retPromise = Promise<Boolean>()
            val pwDialog = PasswordPurchaseDialog()
            pwDialog.showDialog(
                activity?.supportFragmentManager, bncrSvcManager, retPromise
            )
            return retPromise
        }

        /**
         * Every step tolerates null, so a null field or a missing input service leaves the
         * keyboard as it is.
         */
        private fun hideKeyboard(text: EditText?) {
            val imm: InputMethodManager? =
                text?.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
            imm?.hideSoftInputFromWindow(text?.windowToken, 0)
        }

        /**
         * Focus is requested first so the soft keyboard opens for the password field.
         */
        private fun showKeyboard(text: EditText?) {
            text?.requestFocus()
            val imm: InputMethodManager? =
                text?.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
            imm?.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Callback for OnVerifyAccountResponse
         */
        private fun onVerifyResult(dialog: PasswordPurchaseDialog, verified: Boolean) {
            dialog.passwordField?.isEnabled = true
            if (verified) {
                // succeeded is set before dismiss because dismiss leads to onDismiss, which posts
                // the flag.
                dialog.succeeded = true
                dialog.dismiss()
            }
        }

        /**
         * Shows the error message for a failed verification.
         */
        private fun onVerifyError(dialog: PasswordPurchaseDialog, error: Any?) {
            dialog.passwordField?.isEnabled = true
            dialog.errorText?.visibility = View.VISIBLE
            // Non-string errors, including null, fall through to the else branch.
            val str = error as? String

            when (str) {
                "AD1124" -> dialog.errorText?.setText(
                    StringRes2.error__ad1124__account_locked__msg__vendorbn
                )
                "AD1126" -> dialog.errorText?.setText(
                    StringRes2.error__ad1126__account_about_to_be_locked__msg__vendorbn
                )
                "AD1102" -> {
                    // The resource text is parsed as HTML, so markup in the message is rendered,
                    // and LinkMovementMethod makes any links in it clickable.
                    var sb1: String = dialog.getString(StringRes2.password_invalid_message)
                    // Devices that are not EPD show the message alone. EPD devices get a second
                    // line in black font with the forgot-password direction.
                    if (!EpdUtils.isEpdDevice()) {
                        val sb = SpannableStringBuilder()
                        sb.append(sb1)
                        val spanned = HtmlCompat.fromHtml(sb.toString(), 0)
                        dialog.errorText?.setText(spanned, TextView.BufferType.SPANNABLE)
                        dialog.errorText?.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        sb1 = sb1 + "<br><font color=\"black\">" +
                                dialog.getString(StringRes2.password_forgot_question_direction) +
                                "</font>"
                        val sb = SpannableStringBuilder()
                        sb.append(sb1)
                        val spanned = HtmlCompat.fromHtml(sb.toString(), 0)
                        dialog.errorText?.setText(spanned, TextView.BufferType.SPANNABLE)
                        dialog.errorText?.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
                else -> dialog.errorText?.setText(StringRes2.password_error_processing_message)
            }
            // Clearing the field fires the text watcher, which keeps OK disabled until new input
            // is typed.
            dialog.passwordField?.setText("")

            if (dialog.state == STATE_ERROR) {
                dialog.buttonBar?.setButtonPositive(StringRes2.retry_button)
            }
        }

        /**
         * Listener for password field key events.  It's primary purpose
         * is to handle when the enter key is pressed.
         * @param view The view on which the key event
         * occurred.
         * @param keyCode The key code for the event.
         * @param event The key event details.
         * @return If the press was the enter key, returns true to swallow the event.  Otherwise false.
         */
        private fun onPasswordKey(
            dialog: PasswordPurchaseDialog,
            view: View?, keyCode: Int, event: KeyEvent
        ): Boolean {
            // Only the down event of Enter triggers verification, so one key press sends at most
            // one request.
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val field: EditText? =
                    dialog.passwordField
                if (field != null && field.text != null && field.text.length > 0) {
                    dialog.verifyPassword()
                }
                // Enter is consumed even when the field is empty, so it is not passed on to other
                // handlers.
                return true
            }
            return false
        }

        /**
         * Callback for onShow event.  It sets the OnClickListeners on the
         * buttons and sets up some of the view elements.
         * @param dialogInterface The parent dialog.
         */
        private fun onShowDialog(
            dialog: PasswordPurchaseDialog,
            dialogInterface: DialogInterface
        ) {
            // OK starts disabled on every show, whatever the field holds; the text watcher enables
            // it on the next edit.
            dialog.buttonBar?.setButtonPositiveEnabled(false)
            val cRes = dialog.activity?.contentResolver
            val accountState = ProfileHelper.getProfile(cRes)
            // A missing profile counts as not single-PIN. For a single-PIN profile the Cancel
            // button is hidden, leaving OK and the forgot-password link as the on-screen choices.
            val isSinglePiin = accountState?.isSinglePiin() ?: false
            if (isSinglePiin) {
                dialog.buttonBar?.setButtonNegativeVisibility(View.GONE)
            }
            dialog.buttonBar?.setButtonPositiveOnClickListener { view: View ->
                onPositiveClick(
                    dialog, view
                )
            }
            dialog.buttonBar?.setButtonNegativeOnClickListener { view: View ->
                onNegativeClick(
                    dialog, view
                )
            }
            dialog.forgotPasswordView?.setOnClickListener { view: View ->
                onForgotPasswordClick(
                    dialog, view
                )
            }
            // The keyboard opens only after all listeners are attached.
            showKeyboard(dialog.passwordField)
        }

        /**
         * Callback for when the OK button on the dialog is pressed.
         * It triggers the password verification.
         * @param view The view that triggered the event.
         */
        private fun onPositiveClick(dialog: PasswordPurchaseDialog, view: View) {
            dialog.verifyPassword()
        }

        /**
         * Callback for when the CANCEL button is pressed.  In this case,
         * the dialog is dismissed.
         * @param view The view that triggered the event.
         */
        private fun onNegativeClick(dialog: PasswordPurchaseDialog, view: View) {
            dialog.dismiss()
        }

        private fun onForgotPasswordClick(dialog: PasswordPurchaseDialog, view: View) {
            // Dismissing first posts false through onDismiss, since succeeded is still unset,
            // before the forgot-password screen starts.
            dialog.dismiss()
            val forgotPasswordIntent = Intent(
                dialog.activity,
                OForgotPasswordOptions::class.java
            )
            // The extra uses the same string as both key and value.
            forgotPasswordIntent.putExtra(
                "extra_purchase_password", "extra_purchase_password"
            )
            dialog.startActivity(forgotPasswordIntent)
        }
    }
}
