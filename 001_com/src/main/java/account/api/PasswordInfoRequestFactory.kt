package account.api

import com.bn.cloud.ServiceRequest
import com.bn.gpb.account.GpbAccount
import kotlin.jvm.JvmStatic

object PasswordInfoRequestFactory {

    /**
     * Lets Java callers reach this as a static method without INSTANCE.
     */
    @JvmStatic
    fun buildPasswordInfoRequest(): ServiceRequest {
        // The request carries no fields.
        val requestProto = GpbAccount.GetPasswordInfoRequestV1.newBuilder().build()
        return ServiceRequest(
            ServiceRequest.ServiceType.GPB,
            "GetPasswordInfo",
            1,
            requestProto.toByteArray(),
            30L,
            ServiceRequest.RequestPriority.HIGH
        )
    }
}
