package data

import com.bn.gpb.account.GpbAccount
import com.bn.nook.app.NookApplication
import data.CreditModel.Credit
import data.CreditModel.Status
import java.text.DateFormat
import java.util.Date
import com.lorvoro.app.lib.R.string as StringRes

/**
 * The credits of the subscription details that the cloud sent (GetCreditSubscriptionCommand), by
 * status: a grant whose credits are all used, or that bought a book, is used; one past its
 * expiration date is expired; any other is available.
 */
class CreditSummary(private var details: List<GpbAccount.CreditSubscriptionDetailsV1>) {
    private var credits: List<Credit> = emptyList()

    fun setSubscriptionDetails(details: List<GpbAccount.CreditSubscriptionDetailsV1>) {
        this.details = details
    }

    /** Makes the credits from the details; to be called again after the details change. */
    @JvmOverloads
    fun prepareItems(now: Long = System.currentTimeMillis()) {
        credits = details.map { toCredit(it, now) }
    }

    fun creditsFor(status: Status): List<Credit> =
        if (status == Status.NONE) credits else credits.filter { it.status == status }

    private fun toCredit(detail: GpbAccount.CreditSubscriptionDetailsV1, now: Long): Credit {
        val status = when {
            detail.usedEan.isNotEmpty() ||
                (detail.numberOfCredits > 0 && detail.usedCredits >= detail.numberOfCredits) -> Status.USED
            detail.expirationDate in 1 until now -> Status.EXPIRED
            else -> Status.AVAILABLE
        }
        val context = NookApplication.getContext()
        return Credit(
            status,
            detail.usedCredits,
            detail.numberOfCredits,
            context.getString(StringRes.audiobook_credit_received, date(detail.receivedDate)),
            context.getString(
                if (status == Status.EXPIRED) StringRes.audiobook_credit_expired_on else StringRes.audiobook_credit_expires,
                date(detail.expirationDate)
            ),
            detail.usedEan.ifEmpty { null },
            date(detail.purchasedDate)
        )
    }

    private fun date(millis: Long): String =
        if (millis <= 0) "" else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
}
