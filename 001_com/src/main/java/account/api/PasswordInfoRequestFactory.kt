/*
 * Builds the "GetPasswordInfo" GPB cloud request at version 1 from an empty request message,
 * creating a new BnCloudRequest on every call.
 */
package account.api

import com.bn.cloud.BnCloudRequest
import com.bn.gpb.account.GpbAccount
import kotlin.jvm.JvmStatic

object PasswordInfoRequestFactory {

    /**
     * JvmStatic makes this callable from Java as a plain static method, without going through
     * INSTANCE.
     */
    @JvmStatic
    fun buildPasswordInfoRequest(): BnCloudRequest {
        val requestProto = GpbAccount.GetPasswordInfoRequestV1.newBuilder().build()
        return BnCloudRequest(
            BnCloudRequest.Protocol.GPB,
            "GetPasswordInfo",
            1,
            requestProto.toByteArray(),
            30L,
            BnCloudRequest.Priority.HIGH
        )
    }
}
