package com.peldavex.entity

/**
 * Identifies one library row (a product, a sideloaded document or a stack of them) by the values
 * the library lists sort and group on; the full row is read through ProductCache by its ean.
 */
class ProductDTOKey(
    val manageKey: String?,
    val productFormat: String?,
    val sortLetter: Char,
    val ean: String?,
    val shelfId: String?,
    val productType: Int,
    val downloadRestrictionCause: Int,
    val stackType: Int?,
    val stackId: String?,
    val stackItems: List<ProductDTOKey>?,
    val tag: Any?,
    val isSideloaded: Boolean?,
    val fileSize: Long?,
) {
    val isSideload: Boolean
        get() = isSideloaded == true

    val stackItemCount: Int
        get() = stackItems?.size ?: 0

    val isStack: Boolean
        get() = stackItems != null

    fun stackItemAt(index: Int): ProductDTOKey? = stackItems?.getOrNull(index)

    /**
     * Appends the ean as a quoted SQL literal, comma separated from what the builder already
     * holds, when the predicate accepts it; a stack appends its items instead.
     */
    fun appendEan(sb: StringBuilder, predicate: (String, Boolean) -> Boolean) {
        val items = stackItems
        if (items != null) {
            items.forEach { it.appendEan(sb, predicate) }
            return
        }
        val ean = ean ?: return
        if (!predicate(ean, isSideload)) return
        if (sb.isNotEmpty()) sb.append(',')
        sb.append('\'').append(ean.replace("'", "''")).append('\'')
    }
}
