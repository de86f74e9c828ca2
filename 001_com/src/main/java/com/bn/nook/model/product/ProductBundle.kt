package com.bn.nook.model.product

import com.peldavex.entity.DocDTO
import com.peldavex.entity.EntitlementDTO
import com.peldavex.entity.ProductDTO
import com.peldavex.entity.ProductDTOKey

/**
 * A product read from the library caches: the catalogue row for a purchased product, or the doc
 * row for a sideloaded one, with the profile's entitlement when it was asked for.
 */
class ProductBundle(
    val key: ProductDTOKey,
    val product: ProductDTO?,
    val doc: DocDTO?,
    val entitlement: EntitlementDTO?,
) : Product() {

    override fun onClose() {
        // Nothing to do
    }

    override fun isValid(): Boolean = product != null || doc != null

    override fun getEan(): String? = key.ean

    override fun getProductEan(): String? = product?.productEan ?: key.ean

    override fun getSubscriptionEan(): String? = product?.subscriptionEan

    override fun getFulfillmentEan(): String? = product?.fulfilmentEan

    override fun getTitle(): String? = product?.title ?: doc?.title

    override fun getAuthor(): String? = product?.authors ?: doc?.authors

    override fun getPublisher(): String? = product?.publisher ?: doc?.publisher

    override fun getProductType(): Int = product?.productType ?: doc?.productType ?: key.productType

    override fun getPageCount(): Int = doc?.pageCount ?: 0
}
