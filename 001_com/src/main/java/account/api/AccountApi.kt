/*
 * Declares the account-facing API for cloud calls: building credit-card services, an OOBE flow,
 * and executors that fetch security questions and reset a password. Every method takes a
 * CloudRequestService plus a RequestCallback, and results reach the caller only through that
 * callback. The companion factory is the way to obtain an instance.
 */
package account.api

import android.app.Activity
import android.content.Context
import creditcard.CreditCardMasterService
import creditcard.CreditCardService
import com.bn.cloud.CloudRequestService
import com.bn.gpb.account.GpbAccount.MySecurityQuestionResponseV1
import com.bn.gpb.account.GpbAccount.PasswordResetResponseV1
import com.bn.gpb.account.GpbAccount.SecurityQuestionResponseV1
import com.google.protobuf.GeneratedMessageLite
import com.lorvoro.app.oobe.OobeFlow
import com.lorvoro.cloudcall.CloudRequestExecutor
import com.lorvoro.cloudcall.CloudRequestError

abstract class AccountApi {
    companion object AccountApiFactory {
        /**
         * The context argument is not read; each call builds a new AccountApiImpl.
         */
        fun createAccountApi(context: Context): AccountApi {
            return AccountApiImpl()
        }
    }

    abstract fun createCardMasterService(bncrSvcManager: CloudRequestService, cbCreditCardMasterData: RequestCallback): CreditCardMasterService

    abstract fun createCardService(bncrSvcManager: CloudRequestService, cbAccountCreditCard: RequestCallback): CreditCardService

    /**
     * The return type allows null, so callers must handle a missing flow even though
     * AccountApiImpl always constructs one.
     */
    abstract fun createOobeFlow(bncrSvcManager: CloudRequestService, activity: Activity, email: String): OobeFlow?

    abstract fun fetchMySecurityQuestion(bncrSyncManager: CloudRequestService, email: String, listener: RequestCallback?): CloudRequestExecutor<MySecurityQuestionResponseV1>

    /**
     * The returned executor is only constructed here; the caller is responsible for running it.
     */
    abstract fun fetchSecurityQuestion(ibcrn: CloudRequestService, cbSecurityQuestion: RequestCallback): CloudRequestExecutor<SecurityQuestionResponseV1>

    abstract fun resetPassword(bncrSvcManager: CloudRequestService, email: String, answer: String, newPassword: String, cbPasswordReset: RequestCallback): CloudRequestExecutor<PasswordResetResponseV1>

    /**
     * Receives the lifecycle of one request: onStart and dismiss bracket it, and either onError or
     * onSuccess carries the outcome.
     */
    interface RequestCallback {
        fun dismiss()

        fun onError(error: CloudRequestError)

        fun onStart()

        // The response arrives as a generic protobuf message, so the receiver must cast it to the
        // concrete response type of the call it made.
        fun onSuccess(response: GeneratedMessageLite<*, *>)
    }
}
