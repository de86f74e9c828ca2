package data

/**
 * The audiobook credits of the subscription as the credit summary lists them.
 */
object CreditModel {
    /** NONE stands for no filter: the summary's credits of every status. */
    enum class Status { NONE, AVAILABLE, USED, EXPIRED }

    /**
     * A grant of credits: how many were received and used, when they came (dateLabel) and when
     * they expire (dateText), and for a used credit the book bought with it.
     */
    class Credit(
        val status: Status,
        val usedCount: Int,
        val totalCount: Int,
        val dateLabel: String,
        val dateText: String,
        val ean: String?,
        val purchasedDate: String
    )
}
