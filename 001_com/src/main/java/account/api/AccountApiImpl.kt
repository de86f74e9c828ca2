/*
 * Implements AccountApi with two kinds of helpers: listener adapters that forward credit-card
 * results to a RequestCallback, and private CloudRequestExecutor subclasses that each build one
 * GPB BnCloudRequest. Each executor serialises a GpbAccount request message in main_createRequest,
 * decodes the reply in binder_parseResponse, and maps its main_* hooks onto the callback. The
 * public factory methods only construct these objects and return them without starting any
 * request. In every adapter and executor, a null response produces no onSuccess call, so the
 * callback hears nothing further about that outcome.
 */
package account.api

import android.app.Activity
import account.api.AccountApi.RequestCallback
import creditcard.CardMasterDataListener
import creditcard.CreditCardMasterService
import creditcard.CreditCardService
import creditcard.PaymentMethodsListener
import com.bn.cloud.CloudRequestService
import com.bn.cloud.BnCloudRequest
import com.bn.gpb.account.GpbAccount
import com.bn.gpb.account.GpbAccount.MySecurityQuestionResponseV1
import com.bn.gpb.account.GpbAccount.PasswordResetResponseV1
import com.bn.gpb.account.GpbAccount.SecurityQuestionResponseV1
import com.bn.gpb.account.GpbPurchase
import com.lorvoro.app.oobe.OobeFlow
import com.lorvoro.cloudcall.CloudRequestExecutor
import com.lorvoro.cloudcall.CloudRequestError

class AccountApiImpl : AccountApi() {

    /**
     * Always returns a fresh OobeFlow, never null, despite the nullable return type.
     */
    override fun createOobeFlow(bncrSvcManager: CloudRequestService, activity: Activity, email: String): OobeFlow? = OobeFlow(bncrSvcManager, activity, email)

    /**
     * Adapts CardMasterDataListener to RequestCallback so card master data results use the same
     * callback shape as the account requests.
     */
    class CardMasterDataCallback(private val callback: RequestCallback) : CardMasterDataListener {
        override fun onError(error: CloudRequestError) = callback.onError(error)

        // A null response is dropped here rather than passed on, so onSuccess never sees null.
        override fun onSuccess(response: GpbPurchase.CCMasterDataResponseV1?) {
            response?.let { callback.onSuccess(it) }
        }
    }

    /**
     * Both the service and the callback may be null; each callback use is null-guarded, so a task
     * without a listener still runs its request without reporting.
     */
    private class MySecurityQuestionTask(
        bncrSvcManager: CloudRequestService?,
        private val email: String,
        private val callback: RequestCallback?
    ) : CloudRequestExecutor<MySecurityQuestionResponseV1>(bncrSvcManager) {
        /**
         * Sends the "MySecurityQuestion" call at version 1 with only the email in the payload,
         * using the same 60L value and HIGH priority as PasswordResetTask.
         */
        override fun main_createRequest(): BnCloudRequest =
            BnCloudRequest(
                BnCloudRequest.Protocol.GPB,
                "MySecurityQuestion",
                1,
                GpbAccount.MySecurityQuestionRequestV1.newBuilder()
                    .setEmail(email)
                    .build()
                    .toByteArray(),
                60L,
                BnCloudRequest.Priority.HIGH
            )

        /**
         * Forwards the main_post hook to dismiss, pairing it with the onStart sent from main_pre.
         */
        override fun main_post() {
            callback?.dismiss()
        }

        override fun main_processError(error: CloudRequestError) {
            callback?.onError(error)
        }

        override fun main_pre() {
            callback?.onStart()
        }

        /**
         * A null parsed response results in no callback at all, neither onSuccess nor onError.
         */
        override fun main_processResponse(response: MySecurityQuestionResponseV1?) {
            response?.let { callback?.onSuccess(it) }
        }

        /**
         * Protobuf parseFrom throws InvalidProtocolBufferException on malformed bytes instead of
         * returning null.
         */
        override fun binder_parseResponse(payload: ByteArray): MySecurityQuestionResponseV1 =
            MySecurityQuestionResponseV1.parseFrom(payload)
    }

    /**
     * Carries the email, the security answer (held in answser) and the new password into the
     * request body; the callback may be null.
     */
    private class PasswordResetTask(
        bncrSvcManager: CloudRequestService,
        private val email: String,
        private val answser: String,
        private val newPassword: String,
        private val callback: RequestCallback?
    ) : CloudRequestExecutor<PasswordResetResponseV1>(bncrSvcManager) {
        /**
         * Serialises all three strings into one PasswordResetRequestV1 for the "PasswordReset"
         * call at version 1.
         */
        override fun main_createRequest(): BnCloudRequest =
            BnCloudRequest(
                BnCloudRequest.Protocol.GPB,
                "PasswordReset",
                1,
                GpbAccount.PasswordResetRequestV1.newBuilder()
                    .setEmail(email)
                    .setSecurityAnswer(answser)
                    .setNewPassword(newPassword)
                    .build()
                    .toByteArray(),
                60L,
                BnCloudRequest.Priority.HIGH
            )

        override fun main_post() {
            callback?.dismiss()
        }

        override fun main_processError(error: CloudRequestError) {
            callback?.onError(error)
        }

        override fun main_pre() {
            callback?.onStart()
        }

        /**
         * Only a non-null response reaches onSuccess; the callback must check the response fields
         * itself to tell whether the reset was accepted.
         */
        override fun main_processResponse(response: PasswordResetResponseV1?) {
            response?.let { callback?.onSuccess(it) }
        }

        override fun binder_parseResponse(payload: ByteArray): PasswordResetResponseV1 =
            PasswordResetResponseV1.parseFrom(payload)
    }

    /**
     * Unlike the other two tasks, this one does not override main_pre or main_post, so its
     * callback never receives onStart or dismiss, and its callback is non-null.
     */
    private class SecurityQuestionTask(
        bncrSvcManager: CloudRequestService?,
        private val callback: RequestCallback
    ) : CloudRequestExecutor<SecurityQuestionResponseV1>(bncrSvcManager) {
        /**
         * Passes the version as the string "1" rather than the int used elsewhere, selecting a
         * different BnCloudRequest constructor, and sends an empty request message with a 30L
         * value.
         */
        override fun main_createRequest(): BnCloudRequest =
            BnCloudRequest(
                BnCloudRequest.Protocol.GPB,
                "GetSecurityQuestion",
                "1",
                GpbAccount.SecurityQuestionRequestV1.newBuilder().build().toByteArray(),
                30L,
                BnCloudRequest.Priority.HIGH
            )

        override fun main_processError(error: CloudRequestError) {
            callback.onError(error)
        }

        override fun main_processResponse(response: SecurityQuestionResponseV1?) {
            response?.let { callback.onSuccess(it) }
        }

        override fun binder_parseResponse(payload: ByteArray): SecurityQuestionResponseV1 =
            SecurityQuestionResponseV1.parseFrom(payload)
    }

    /**
     * Adapts PaymentMethodsListener to RequestCallback in the same way CardMasterDataCallback does
     * for master data.
     */
    class PaymentMethodsCallback(private val callback: RequestCallback) : PaymentMethodsListener {
        override fun onError(error: CloudRequestError) = callback.onError(error)

        override fun onSuccess(response: GpbPurchase.PaymentMethodsResponseV1?) {
            response?.let { callback.onSuccess(it) }
        }
    }

    /**
     * Wraps the caller's callback in a CardMasterDataCallback so the service reports through the
     * RequestCallback interface.
     */
    override fun createCardMasterService(bncrSvcManager: CloudRequestService, cbCreditCardMasterData: AccountApi.RequestCallback): CreditCardMasterService =
        CreditCardMasterService(bncrSvcManager, CardMasterDataCallback(cbCreditCardMasterData))

    override fun createCardService(bncrSvcManager: CloudRequestService, cbAccountCreditCard: AccountApi.RequestCallback): CreditCardService {
        return CreditCardService(bncrSvcManager, PaymentMethodsCallback(cbAccountCreditCard))
    }

    /**
     * Returns an unstarted task; nothing is sent until the caller runs the executor.
     */
    override fun fetchMySecurityQuestion(bncrSyncManager: CloudRequestService, email: String, listener: AccountApi.RequestCallback?): CloudRequestExecutor<MySecurityQuestionResponseV1> {
        return MySecurityQuestionTask(bncrSyncManager, email, listener)
    }

    override fun fetchSecurityQuestion(ibcrn: CloudRequestService, cbSecurityQuestion: AccountApi.RequestCallback): CloudRequestExecutor<SecurityQuestionResponseV1> {
        return SecurityQuestionTask(ibcrn, cbSecurityQuestion)
    }

    /**
     * The answer argument is stored in the task's answser field and sent as the security answer.
     */
    override fun resetPassword(bncrSvcManager: CloudRequestService, email: String, answer: String, newPassword: String, cbPasswordReset: AccountApi.RequestCallback): CloudRequestExecutor<PasswordResetResponseV1> {
        return PasswordResetTask(bncrSvcManager, email, answer, newPassword, cbPasswordReset)
    }
}
