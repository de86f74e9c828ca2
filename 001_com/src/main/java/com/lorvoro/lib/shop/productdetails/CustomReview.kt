/*
 * Holds one customer review read from a database cursor row and supplies display strings for it.
 * These strings are a formatted date, an HTML-escaped author name or a self-review label, a rating
 * sentence, and URL-decoded headline and body text. Value equality and the hash cover all seven
 * fields.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.bn.nook.app.NookApplication
import com.lorvoro.lib.shop.common.util.ShopUtil as Dates
import java.io.Serializable
import java.net.URLDecoder
import com.lorvoro.app.lib.R.string as StringRes2

class CustomReview(
    val reviewId : Int,
    private val review : String,
    private val rating : Int,
    private val productType : Int,
    private val source : String,
    private val date : Long,
    private val headline : String
) : Serializable {
    companion object {
        /**
         * Returns null for a null cursor, a row outside 0 until count, or a failed move. A missing
         * column makes getColumnIndexOrThrow throw IllegalArgumentException. A null text value
         * makes the constructor throw, since its parameters are non-null.
         */
        public fun fromCursor(cursor : Cursor?, row : Int) : CustomReview? {
            if (cursor == null || row < 0 || row >= cursor.count || !cursor.moveToPosition(row)) {
                return null
            }
            val reviewId = cursor.getInt(cursor.getColumnIndexOrThrow("review_id"))
            val reviewText = cursor.getString(cursor.getColumnIndexOrThrow("review"))
            val rating = cursor.getInt(cursor.getColumnIndexOrThrow("rating"))
            val productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"))
            // The source field is filled from the "author" column, and the headline from "header".
            val source = cursor.getString(cursor.getColumnIndexOrThrow("author"))
            val date = cursor.getLong(cursor.getColumnIndexOrThrow("date"))
            val headline = cursor.getString(cursor.getColumnIndexOrThrow("header"))
            return CustomReview(reviewId, reviewText, rating, productType, source, date, headline)
        }
    }

    fun getFormattedDate(): String {
        // Formats the stored date value through ShopUtil with the application context and an
        // MM/dd/yyyy pattern.
        return Dates.getFormattedDateString(NookApplication.getContext(), date, false, false, "MM/dd/yyyy")
    }

    fun getEncodedSource() : String {
        // Empty input yields "", and other text is HTML-escaped, so for example "A & B" becomes "A
        // &amp; B".
        return if(TextUtils.isEmpty(source)) "" else TextUtils.htmlEncode(source)
    }

    fun getDisplayReview(context: Context?, reviewLibraryRowId: Int): String {
        // When the given row id equals this review's id, the self-review label is returned, or ""
        // if context is null; any other id yields the escaped author.
        return if (reviewLibraryRowId == reviewId) context?.getString(
            StringRes2.pd_customer_self_review) ?: "" else getEncodedSource()
    }

    fun getProductType(): Int {
        return productType
    }

    fun getRatingText(): String {
        // For example, a rating of 4 yields "4 stars out of 5 stars".
        return "$rating stars out of 5 stars"
    }

    fun getRating(): Float {
        return rating.toFloat()
    }

    val ratingScore: Float get() = getRating()

    /** The poster line: a fixed label for the reader's own review, else the author. */
    fun getPosterWithIdentity(context: Context?, selfReviewId: Int): String = getDisplayReview(context, selfReviewId)

    val postDate: String get() = getFormattedDate()
    val reviewHeadline: String get() = getDecodedHeadline()
    val reviewContent: String get() = getDecodedReview()
    val ratingDescription: String get() = getRatingText()

    fun getDecodedReview() : String {
        try {
            // Decodes percent escapes and turns '+' into a space, so "Great%21+read" becomes
            // "Great! read". A malformed escape throws, and the raw text is returned instead.
            return URLDecoder.decode(review, "utf-8")
        } catch (e : Exception){
            return review
        }
    }

    fun getDecodedHeadline() : String {
        try {
            // Same decoding and fallback as getDecodedReview, applied to the headline.
            return URLDecoder.decode(headline, "utf-8")
        } catch (e : Exception){
            return headline
        }
    }

    /**
     * Two reviews are equal only if every one of the seven constructor fields matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomReview) return false

        if (reviewId != other.reviewId) return false
        if (review != other.review) return false
        if (rating != other.rating) return false
        if (productType != other.productType) return false
        if (source != other.source) return false
        if (date != other.date) return false
        if (headline != other.headline) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same seven fields as equals with the usual multiplier of 31, so equal
        // reviews hash alike.
        var result = reviewId.hashCode()
        result = 31 * result + review.hashCode()
        result = 31 * result + rating.hashCode()
        result = 31 * result + productType.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + headline.hashCode()
        return result
    }

    override fun toString(): String {
        return "CustomReview(reviewId=$reviewId, review=$review, rating=$rating, productType=$productType, source=$source, date=$date, headline=$headline)"
    }
}
