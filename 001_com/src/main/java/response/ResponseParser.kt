/*
 * Maps cloud request callbacks to ParseResult values: progress yields an authentication failure or
 * null, and a final status yields either a decoded password info response or an Error naming the
 * first check that failed. Each parse also logs what it handled.
 */
package response

import com.bn.cloud.BnCloudRequestProgress
import com.bn.gpb.GpbCommons
import com.bn.gpb.account.GpbAccount
import com.bn.nook.cloud.iface.Log
import com.google.protobuf.InvalidProtocolBufferException
import com.bn.cloud.BnCloudRequestStatus
import com.lorvoro.cloudcall.CloudRequestExecutor.Resolution
import com.lorvoro.cloudcall.CloudRequestError

object ResponseParser {

    @JvmStatic
    fun parseProgress(progress: BnCloudRequestProgress): ParseResult? {

        Log.e("BNResponseParser", "parse BnCloudRequestProgress")
        if (progress.requestStage() == BnCloudRequestProgress.BnCloudRequestStage.WAITING_FOR_AUTHENTICATION)
            return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_NOT_AUTHENTICATED))
        return null
    }


    @JvmStatic
    fun parseStatus(status: BnCloudRequestStatus, responseBuffer: ByteArray?, errorResponse: ByteArray?): ParseResult {

        Log.e("BNResponseParser","parse BnCloudRequestStatus")

        // The error payload is checked first, so it decides the outcome even when status is OK and
        // a response buffer is present.
        if (errorResponse == null) {
            if (!status.isOk())
                return ParseResult.Error(CloudRequestError.BcrsError(Resolution.FAIL_RESPONSE_STATUS_NOT_OK, status))
            else if (responseBuffer == null)
                return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_RESPONSE_BUFFER_NULL))
            else try {
                // parse resp and succeed
                val resp = GpbAccount.GetPasswordInfoResponseV1.parseFrom(responseBuffer)
                return ParseResult.Success(resp)
            } catch (ex: Throwable) {
                Log.e("BNResponseParser","parse e : " + ex.message)
                if(ex is InvalidProtocolBufferException)
                    return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_PARSE_RESPONSE_GPB))
                else
                    return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_PARSE_RESPONSE_OTHER))
            }
        } else try {
            // parse errorResp and fail
            val errorResp = GpbCommons.Error.parseFrom(errorResponse)
            // The decoded code, text and description are only logged; the returned Error carries
            // the whole parsed message.
            val errorMessage = "error response for " + status.command() +
                " - { code : " + errorResp.errorCode + ", text : " +
                errorResp.errorText + ", desc : " +
                errorResp.errorDesc + " }"
            Log.d("BNResponseParser", "parse : $errorMessage")
            return ParseResult.Error(CloudRequestError.GpbcError(Resolution.FAIL_RESPONSE_CONTAINED_ERROR, errorResp))
        } catch (ex: Throwable) {
            Log.e("BNResponseParser","parse e : " + ex.message)
            return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_RESPONSE_CONTAINED_ERROR_UNPARSABLE))
        }
        return ParseResult.Error(CloudRequestError.OtherError(Resolution.FAIL_PARSE_RESPONSE_OTHER))
    }
}
