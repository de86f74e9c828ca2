/*
 * Holds one search result as a set of fixed values, built from any SearchItem by create. It copies
 * the source's own fields and flattens details of its product into separate strings. Because
 * create reads every getter once and stores the result, a later change in the source, such as a
 * cursor being moved to another row, does not change the strings already captured. The getters
 * only return these captured fields.
 */
package com.lorvoro.lib.search

import android.content.Intent
import com.bn.nook.model.product.Product

class SearchResultItem(
    private val source: SearchSource?,
    private val itemId: String?,
    private var userQuery: String?,
    private val label: String?,
    private val product: Product?,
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
         * Reads every value from s at the moment of the call. When s is a cursor, it should be
         * positioned on the row first.
         */
        fun create(s: SearchItem): SearchResultItem {
            // Every product-derived argument becomes null when s has no product. The
            // fourth-from-last argument is the one exception: the subtitle is the product's title
            // when there is a product whose title is non-null, and otherwise s's own subtitle. The
            // data field receives the product's file path.
            return SearchResultItem(
                s.getSource(),
                s.getItemId(),
                s.getUserQuery(),
                s.getLabel(),
                s.getProduct(),
                s.getProduct()?.getEan(),
                s.getProduct()?.getFilePath(),
                s.getProduct()?.getTitle() ?: s.getSubtitle(),
                s.getProduct()?.getPublisher(),
                s.getProduct()?.getAuthor(),
                s.getProduct()?.getNarrator(),
                s.getProduct()?.getSeriesTitle(),
                s.getEan(),
                s.getIntent()
            )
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

    override fun getProduct(): Product? {
        return product
    }

    override fun getEan(): String? {
        return ean
    }

    /**
     * These extra getters expose the product-derived strings captured by create, so each returns
     * null for an item built without a product.
     */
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
