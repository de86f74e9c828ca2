/*
 * Lists the credits of a CreditSummary that match the current status filter and picks one of three
 * row layouts from each credit's own status. Count, view type and binding each call
 * creditsFor(status) again, so they agree only while the summary and status stay the same between
 * calls. Available and expired rows show a coloured info line and a date. Used rows show the info
 * line and, when the credit has an EAN, details of the product looked up through the stored
 * CloudRequestService.
 */
package com.lorvoro.lib.settings

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import data.CreditModel.Credit
import data.CreditModel.Status
import data.CreditSummary
import com.bn.cloud.CloudRequestService
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Products
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

class CreditSummaryAdapter(
    private val creditsInfo: CreditSummary,
    private var products: CloudRequestService?
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Filter passed to creditsFor; assigning it changes what the next count, type and bind calls
     * read, and nothing in this class notifies the RecyclerView of the change.
     */
    var status = Status.NONE

    override fun getItemCount() =
        creditsInfo.creditsFor(status).size

    override fun getItemViewType(position: Int): Int {
        // The view type is the credit's status ordinal, so a filter that returns mixed statuses
        // still gets the matching layout for each row.
        return creditsInfo.creditsFor(status)[position].status.ordinal
    }

    @JvmName("setProducts1")
    fun setProducts(reference: CloudRequestService?) {
        // Used rows read this when they bind, so rows already on screen keep what the old service
        // gave until they bind again.
        products = reference
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            Status.AVAILABLE.ordinal -> {
                val layout = LayoutRes2.audiobook_credit_summary_item_available
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                AvailableViewHolder(view)
            }
            Status.USED.ordinal -> {
                val layout = LayoutRes2.audiobook_credit_summary_item_used
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                UsedViewHolder(view)
            }
            else -> {
                val layout = LayoutRes2.audiobook_credit_summary_item_expired
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                ExpiredViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val credit = creditsInfo.creditsFor(status)[position]
        // The view type is recomputed here so each cast matches the holder that onCreateViewHolder
        // made for that type.
        when (getItemViewType(position)) {
            Status.AVAILABLE.ordinal -> (holder as AvailableViewHolder).bind(credit)
            Status.USED.ordinal -> (holder as UsedViewHolder).bind(credit)
            Status.EXPIRED.ordinal -> (holder as ExpiredViewHolder).bind(credit)
        }
    }

    private fun styleCreditDate(view: TextView, credit: Credit) {
        // The whole date text, from 0 to its length, takes the primary date colour.
        val date = SpannableStringBuilder().apply {
            append(credit.dateText)
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(view.context, ColorRes.credit_summary_credit_date_primary)),
                0,
                credit.dateText.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        view.text = date
    }

    private fun styleCreditInfo(view: TextView, credit: Credit) {
        // The count part is the formatted resource string, with the used and total counts as its
        // arguments.
        val formatString =
            view.context.resources.getString(
                StringRes2.audiobook_credit_summary_item_credit_info,
                credit.usedCount,
                credit.totalCount
            )

        val textBefore = credit.dateLabel
        // Example: a label of 8 characters and a count text of 10 give a 19-character string, with
        // the label span 0 to 8 in the primary colour, the count span 9 to 19 in the secondary
        // colour and the space between left uncoloured.
        val textText = "$textBefore $formatString"
        val span = SpannableStringBuilder(textText)

        val dateLabelStart = span.indexOf(textBefore)
        val dateLabelEnd = dateLabelStart + textBefore.length

        val countStart = span.indexOf(formatString)
        val countEnd = countStart + formatString.length

        span.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(view.context, ColorRes.credit_summary_credit_date_primary)),
            dateLabelStart,
            dateLabelEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(view.context, ColorRes.credit_summary_credit_date_secondary)),
            countStart,
            countEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view.text = span
    }

    /**
     * Available and expired rows find the same two views and bind them the same way; only their
     * layouts differ.
     */
    inner class AvailableViewHolder(view: View) : ViewHolder(view) {
        private val receivedView: TextView = view.findViewById(IdRes2.received)
        private val expirationView: TextView = view.findViewById(IdRes2.expiration)

        fun bind(credit: Credit) {
            styleCreditInfo(receivedView, credit)
            styleCreditDate(expirationView, credit)
        }
    }

    inner class ExpiredViewHolder(view: View) : ViewHolder(view) {
        private val receivedView: TextView = view.findViewById(IdRes2.received)
        private val expirationView: TextView =
            view.findViewById(IdRes2.expiration)

        fun bind(credit: Credit) {
            styleCreditInfo(receivedView, credit)
            styleCreditDate(expirationView, credit)
        }
    }

    inner class UsedViewHolder(view: View) : ViewHolder(view) {

        /**
         * Block holding the cover, title, author, narrator and purchase date; it is shown only for
         * credits with an EAN.
         */
        private val detailedHolder: View = view.findViewById(IdRes2.used_subscription_detailed_holder)
        private val receivedView: TextView = view.findViewById(IdRes2.received)
        private val coverImage: ImageView = view.findViewById(IdRes2.book_cover)
        private val titleView: TextView = view.findViewById(IdRes2.book_title)
        private val authorView: TextView = view.findViewById(IdRes2.book_author)
        private val narratorView: TextView = view.findViewById(IdRes2.book_narrator)
        private val purchasedDateView =
            view.findViewById<TextView>(IdRes2.purchased_date)


        fun bind(credit: Credit) {
            styleCreditInfo(receivedView, credit)
            val ean: String? = credit.ean
            // A null, empty or whitespace-only EAN hides the product block.
            if (ean.isNullOrBlank()) {
                detailedHolder.isVisible = false
            } else {
                detailedHolder.isVisible = true
                // Looks the product up from the EAN using the service currently set in the
                // adapter, which may be null.
                val product =
                    Products.newPurchasableProductFromEanBlocking(itemView.context, ean, products, null)
                // When no product comes back, the block stays visible and its views are not
                // updated in this bind.
                if (product != null) {
                    // Glide loads the cover image asynchronously into the image view.
                    NookApplication.getGlideRequestManager().load(product.coverImageUri)
                        .into(coverImage)
                    titleView.text = product.title
                    // Author, narrator and purchase date each fill a formatted string resource
                    // that takes one argument.
                    authorView.text = itemView.context.resources.getString(
                        StringRes2.audiobook_credit_summary_item_author,
                        product.author
                    )
                    narratorView.text = itemView.context.resources.getString(
                        StringRes2.audiobook_credit_summary_item_narrator,
                        product.narrator
                    )
                    purchasedDateView.text = itemView.context.resources.getString(
                        StringRes2.audiobook_credit_summary_item_purchased_date,
                        credit.purchasedDate
                    )
                }
            }
        }
    }
}
