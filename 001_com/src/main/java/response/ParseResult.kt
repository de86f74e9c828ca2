package response

import com.bn.gpb.account.GpbAccount
import com.lorvoro.cloudcall.CloudRequestError

/**
 * Outcome of parseStatus. Success holds the decoded password info response, and Error holds the
 * CloudRequestError to report.
 */
sealed class ParseResult {
    data class Success(
        val info: GpbAccount.GetPasswordInfoResponseV1,
    ): ParseResult()

    data class Error(
        val error: CloudRequestError,
    ): ParseResult()
}
