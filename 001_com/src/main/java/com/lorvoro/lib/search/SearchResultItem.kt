package com.lorvoro.lib.search

import android.content.Intent
import com.bn.nook.model.product.FontManager

/**
 * Immutable snapshot of a SearchItem; the product reference is kept as-is, while the strings below
 * are copied out of it by create.
 */
class SearchResultItem(
    private val source: SearchSource?,
    private val itemId: String?,
    private var userQuery: String?,
    private val label: String?,
    private val product: FontManager?,
    private val productEan: String?,
    private val data: String?,
    private var subtitle: String?,
    private var publisher: String?,
    private var authors: String?,
    private var narrators: String?,
    private var seriesTitle: String?,
    private val ean: String?,
    private val intent: Intent?
) : SearchItem {

    companion object {

        /**
         * All values are read at call time, so a SearchItem backed by a cursor must already sit on
         * the wanted row. Moving that cursor later leaves the copied strings unchanged.
         */
        fun create(s: SearchItem): SearchResultItem {
            return SearchResultItem(
                s.getSource(),
                s.getItemId(),
                s.getUserQuery(),
                s.getLabel(),
                s.getProduct(),
                readProductField(s.getProduct(), FontManager.ReaderArgs.ean),
                readProductField(s.getProduct(), FontManager.ReaderArgs._data),
                readProductField(s.getProduct(), FontManager.ReaderArgs.title),
                readProductField(s.getProduct(), FontManager.ReaderArgs.publisher),
                readProductField(s.getProduct(), FontManager.ReaderArgs.authors),
                readProductField(s.getProduct(), FontManager.ReaderArgs.narrators),
                readProductField(s.getProduct(), FontManager.ReaderArgs.seriesTitle),
                s.getEan(),
                s.getIntent()
            )
        }

        /**
         * Returns null both when there is no product and when the product lacks the field. Callers
         * cannot tell those two cases apart.
         */
        private fun readProductField(product: FontManager?, field: FontManager.ReaderArgs): String? {
            if (product == null) {
                return null
            }

            return if (product.hasField(field)) product.getField(field) else null
        }
    }

    override fun getLabel(): String? {
        return label
    }

    override fun getSource(): SearchSource? {
        return source
    }

    override fun getIntent(): Intent? {
        return intent
    }

    override fun getItemId(): String? {
        return itemId
    }

    override fun getSubtitle(): String? {
        return subtitle
    }

    override fun getUserQuery(): String? {
        return userQuery
    }

    override fun getProduct(): FontManager? {
        return product
    }

    override fun getEan(): String? {
        return ean
    }

    fun getAuthors(): String? {
        return authors
    }

    fun getProductEan(): String? {
        return productEan
    }

    fun getNarrators(): String? {
        return narrators
    }

    fun getData(): String? {
        return data
    }

    fun getPublisher(): String? {
        return publisher
    }

    fun getSeriesTitle(): String? {
        return seriesTitle
    }
}
