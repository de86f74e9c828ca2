/*
 * Shows a cancelable busy dialog, binds the cloud request service and, once it connects, runs the
 * password-info request on the IO dispatcher. The result can arrive in three ways: as an immediate
 * failure status from execute, through the progress callback or through the handle callback. All
 * three pass through handleResponseState, which moves to the main thread, unbinds the service,
 * closes the dialog, and then either reports the server's rules or falls back to the local ones.
 * The first recoverable transport error opens an error dialog, and its result rebinds and retries
 * once. A second such error goes straight to the fallback.
 */
package com.lorvoro.app.oobe.o

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.safeLaunch
import androidx.lifecycle.lifecycleScope
import com.bn.cloud.CloudRequestService
import com.bn.cloud.BnCloudRequestProgress
import com.bn.cloud.BnCloudRequestStatus
import com.bn.cloud.IBnCloudCallbackHandler
import com.bn.cloud.IBnCloudProgressHandler
import com.bn.cloud.ServiceUnavailableException
import com.bn.cloud.BnCloudRequest
import com.bn.gpb.account.GpbAccount
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.LaunchUtils
import com.lorvoro.app.LoadingDialog
import com.lorvoro.app.oobe.OobeUtils
import com.lorvoro.app.oobe.OobeApplication
import com.lorvoro.app.oobe.PasswordRestrictions
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.styleutils.NookStyle
import network.UrlFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import com.lorvoro.cloudcall.CloudCallActivityUtils
import com.lorvoro.cloudcall.CloudRequestExecutor
import com.lorvoro.cloudcall.CloudRequestError
import account.api.PasswordInfoRequestFactory
import response.ParseResult
import response.ResponseParser
import com.lorvoro.app.lib.R.string as StringRes2

/**
 * Fetches the password rules from the cloud and reports them to OobeApplication, falling back to
 * the local rules whenever the request cannot complete.
 */
class ORetrievePasswordRestrictions : AppCompatActivity(), CloudRequestService.ServiceListener, IBnCloudCallbackHandler, IBnCloudProgressHandler {
    /**
     * Created lazily by bindRequestService and reused on a retry. It is set to null after a
     * response is handled and in onDestroy, so the next bind builds a new one.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * Set only in onServiceConnectedBnCloudRequestSvc. Null means the service is not bound yet or
     * has been released, and executeRequest treats that as service unavailable.
     */
    private var requestService: CloudRequestService? = null

    /**
     * Set on the first recoverable transport error and never reset, so each activity instance
     * offers the error-dialog retry at most once.
     */
    private var networkFailureHandled = false

    /**
     * Attached only to the coroutine that runs executeRequest, so an uncaught throwable from the
     * request is logged and ends in the local rules.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "executeBnCloudRequestExceptionHandler e : " + exception.message)
            showDefaultPasswordNote()
        }
    }

    /**
     * Runs from onCreate and again after the error dialog returns. Cancelling the busy dialog
     * unbinds the service and leaves through onBackPressed. If bind throws, the local rules are
     * used at once; otherwise the flow continues in onServiceConnectedBnCloudRequestSvc.
     */
    private fun bindRequestService() {
        if (progressDialog == null)
            progressDialog = CloudCallActivityUtils.createBusyDialogCancelable(this) { releaseRequestService(); onBackPressed() }
        progressDialog?.show()
        OobeUtils.hideInteractScreenInOobe(this, "", null)
        try {
            CloudRequestService.bind(this, this)
        } catch (ex: ServiceUnavailableException) {
            ex.printStackTrace()
            showDefaultPasswordNote()
        }
    }


        /**
         * Only errors flagged as possibly recoverable transport problems get a retry. The first
         * one opens the error dialog, a later one falls back, and every other error falls back at
         * once.
         */
        private fun handleRequestFailure(result: ParseResult.Error) {
        if (result.error.isPossiblyRecoverableTransportProblem()) {

            if (!networkFailureHandled) {
                networkFailureHandled = true

                val intent: Intent = LaunchUtils.buildErrorDialogIntent(
                    null, null, result.error.cloudErrorCodeOrNull.toInt(),
                    result.error.cloudErrorCodeOrNull, null
                )
                // Request code 1000 is the value onActivityResult checks before it rebinds.
                OobeUtils.startActivityForResult(this, false, intent, 1000)
            } else {
                Log.d(
                    TAG, "networkFailureAlreadyOccurredAndStartedWifiPicker. Do not retry."
                )
                showDefaultPasswordNote()
            }

        } else {

            showDefaultPasswordNote()
        }

    }

    /**
     * Runs on the IO dispatcher, started from onServiceConnectedBnCloudRequestSvc. A null service
     * is reported as service unavailable instead of being executed.
     */
    @WorkerThread
    private fun executeRequest() {
        val request: BnCloudRequest = PasswordInfoRequestFactory.buildPasswordInfoRequest()
        try {
            val service = requestService
            if (service != null) {
                val status = service.execute(request, this, this)
                // Only these two statuses fail at once; for any other status the outcome comes
                // later through progress or handle, since this activity is passed as the
                // listener.
                if (status == CloudRequestService.INSUFFICIENT_RIGHTS) {
                    handleResponseState(ParseResult.Error(
                        CloudRequestError
                        .OtherError(
                        CloudRequestExecutor.Resolution.FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RIGHTS)))
                } else if (status == CloudRequestService.INSUFFICIENT_RESOURCES) {
                    handleResponseState(ParseResult.Error(
                        CloudRequestError.OtherError(
                            CloudRequestExecutor.Resolution.FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RESOURCES)))
                }
            } else {
                handleResponseState(ParseResult.Error(CloudRequestError.OtherError(
                    CloudRequestExecutor.Resolution.FAIL_EXECUTE_SERVICE_UNAVAILABLE)))
            }
        } catch (ex: ServiceUnavailableException) {
            // The service is released here before the error is reported. The second release inside
            // handleResponseState then does nothing, because the null check skips it.
            Log.e(TAG, "BnCloudRequestSvcManager execute e : " + ex.message)
            releaseRequestService()
            handleResponseState(ParseResult.Error(CloudRequestError.OtherError(
                CloudRequestExecutor.Resolution.FAIL_EXECUTE_SERVICE_UNAVAILABLE)))
        }
    }
    /**
     * Called from the main thread and from the IO thread. The lock keeps the check and the unbind
     * together, so unbind runs at most once per binding.
     */
    @Synchronized
    private fun releaseRequestService() { // release the service connection
        if (requestService != null) {
            requestService!!.unbind()
            requestService = null
        }
    }

    private fun showPasswordNote(activity: Activity, note: PasswordRestrictions) {
        OobeApplication.getInstance().reportPasswordRestrictionsRetrieved(activity, note)
    }

    /**
     * Can be reached from the IO thread or from service callbacks. It switches to Dispatchers.Main
     * because it touches the dialog and starts activities.
     */
    private fun handleResponseState(result: ParseResult) {

        // The thread name is logged before and after the switch to show which thread delivered the
        // result.
        val name = Thread.currentThread().name
        Log.d(TAG, "responseStateHandle $result, $name")



        lifecycleScope.safeLaunch {

            withContext(Dispatchers.Main) {

                val name1 = Thread.currentThread().name
                Log.d(TAG, "responseStateHandle $result, $name1")

                // release the service connection
                releaseRequestService()

                // The dialog is closed before the outcome is chosen, so neither the server path
                // nor the fallback leaves it on screen.
                progressDialog?.dismiss()
                progressDialog = null
                when (result) {
                    is ParseResult.Success -> {
                        handlePasswordInfo(result.info)
                    }
                    is ParseResult.Error -> {
                        handleRequestFailure(result)
                    }
                }
            }
        }


    }

    // Local fallback: 8 to 15 characters with at least one uppercase letter and one digit
    private fun showDefaultPasswordNote() {
        // The hint comes from resources and the regex is fixed. For example, "Abcdefg1" matches,
        // "abcdefg1" fails for lack of an uppercase letter, and a 16-character string fails on
        // length.
        showPasswordNote(this,  PasswordRestrictions(resources
            .getString(StringRes2.password_note_hint),
            "^(?=.*?[A-Z])(?=.*?[0-9]).{8,15}$"))
    }

    /**
     * When the parsed message reports that it is not initialized, its message and regex are not
     * used and the local rules take over.
     */
    private fun handlePasswordInfo(info: GpbAccount.GetPasswordInfoResponseV1) {
        if (info.isInitialized()) {
            Log.d(TAG, "Message and Regex received from server ")
            showPasswordNote(this,
                PasswordRestrictions(
                    info.message,
                    info.regex
                )
            )
        } else {
            Log.d(TAG, "Message and Regex missing in response. Using local values")
            showDefaultPasswordNote()
        }
    }

    /**
     * The result code is ignored, so closing the error dialog in any way rebinds and retries. If
     * that retry also fails, networkFailureHandled sends it to the fallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 ){
            bindRequestService()
        }
    }

    /**
     * The style, the screen mode and the e-paper update mode are applied before the bind starts
     * the request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NookStyle.apply(this)
        if (OobeApplication.isOobePortraitModeOnly(this)) {
            ActivityHelper.applyScreenMode(this, 7);
        }
        if (EpdUtils.isEpdDevice()) {
            EpdUtils.setUpdateMode(0, "?Oobe")
        }
        bindRequestService()
        UrlFactory.initialize(this)

    }

    /**
     * Releases the service connection and closes the dialog so that neither outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseRequestService()
        progressDialog?.dismiss()
        progressDialog = null
    }



    /**
     * Progress updates that parse to null are ignored; only a parsed result goes on to be handled.
     */
    override fun progress(progress: BnCloudRequestProgress) {
        val result = ResponseParser.parseProgress(progress)
        if (result != null) {
            handleResponseState(result)
        }
    }

    /**
     * Every final status is parsed and handled, including calls where the header or the response
     * is null.
     */
    override fun handle(status: BnCloudRequestStatus, header: ByteArray?, response: ByteArray?) {
        val result = ResponseParser.parseStatus(status, header, response)
        handleResponseState(result)

    }

    /**
     * The service is stored before the coroutine starts, so executeRequest finds it non-null.
     */
    override fun onServiceConnectedBnCloudRequestSvc(handler: CloudRequestService) {
        Log.d(TAG, "onServiceConnectedBnCloudRequestSvc")
        requestService = handler
        lifecycleScope.safeLaunch(exceptionHandler) {
            withContext(Dispatchers.IO) {
                executeRequest()
            }
        }


    }

    /**
     * A dropped connection reports the local rules directly.
     */
    override fun onServiceDisconnectedBnCloudRequestSvc() {
        Log.d(TAG, "onServiceDisconnectedBnCloudRequestSvc")
        showDefaultPasswordNote()

    }

    companion object {
        private const val TAG = "ORetrievePasswordRestrictions"
    }
}
