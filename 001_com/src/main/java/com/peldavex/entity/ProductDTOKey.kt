package com.peldavex.entity

import android.content.Context
import android.database.Cursor
import com.bn.nook.model.StackCursor
import com.bn.nook.model.product.Products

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
    val categoryHint: Int? = null,
) {
    val isSideload: Boolean
        get() = isSideloaded == true

    val stackItemCount: Int
        get() = stackItems?.size ?: 0

    val isStack: Boolean
        get() = stackItems != null

    /** As Product.isAuthorStack: stack type 5. */
    val isAuthorStack: Boolean
        get() = stackType == 5

    fun stackItemAt(index: Int): ProductDTOKey? = stackItems?.getOrNull(index)

    /** The products the key stands for: one, or for a stack the count of its items. */
    val totalCount: Int
        get() = stackItems?.sumOf { it.totalCount } ?: 1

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

    companion object {
        /** As Product.isStack: types 2 and 3 always, types 1, 4, 5 and 6 with two or more items. */
        @JvmStatic
        fun isStack(stackType: Int, stackItemCount: Int): Boolean =
            stackType == 2 || stackType == 3 || (stackType in intArrayOf(1, 4, 5, 6) && stackItemCount > 1)

        /** The stack name that Product.getStackName gives for the cursor's current row. */
        @JvmStatic
        fun getStackName(context: Context, cursor: Cursor, stackType: Int): String? =
            if (stackType == 0) null
            else Products.newLockerProductFromCursorAtPosition(cursor, cursor.position).getStackName(context)

        fun copyWithTag(key: ProductDTOKey, tag: Any?): ProductDTOKey = with(key) {
            ProductDTOKey(manageKey, productFormat, sortLetter, ean, shelfId, productType, downloadRestrictionCause,
                stackType, stackId, stackItems, tag, isSideloaded, fileSize, categoryHint)
        }

        /** The stack holding only the given items. */
        fun filterStack(stack: ProductDTOKey, items: List<ProductDTOKey>): ProductDTOKey = with(stack) {
            ProductDTOKey(manageKey, productFormat, sortLetter, ean, shelfId, productType, downloadRestrictionCause,
                stackType, stackId, items, tag, isSideloaded, fileSize, categoryHint)
        }

        /**
         * The key of the cursor's current row; a stack row reads its items from the stack cursor
         * below it, handing each item row to onStackItemReady. queryId is the id the keys are read
         * for (the profile's dsnId).
         */
        fun from(cursor: Cursor, queryId: Long, sortLetter: Char, onStackItemReady: ((Cursor) -> Any?)?): ProductDTOKey? {
            val stackType = cursor.intAt("stackType") ?: 0
            val stackItemCount = cursor.intAt("stackItemCount") ?: 0
            val shelfId = cursor.stringAt("shelf_id")
            var stackItems: List<ProductDTOKey>? = null
            if (isStack(stackType, stackItemCount)) {
                val itemCursor = StackCursor.getStackItemCursor(cursor) ?: return null
                val items = mutableListOf<ProductDTOKey>()
                if (itemCursor.moveToFirst()) {
                    do {
                        onStackItemReady?.invoke(itemCursor)
                        from(itemCursor, queryId, sortLetter, null)?.let { items.add(it) }
                    } while (itemCursor.moveToNext())
                }
                stackItems = items
            }
            val ean = cursor.stringAt("ean")
            val stackId = cursor.stringAt("stackSelector")
            val manageKey = if (stackType == 3) shelfId else if (stackItems != null) stackId else ean
            return ProductDTOKey(
                manageKey, cursor.stringAt("format_code"), sortLetter, ean, shelfId,
                cursor.intAt("product_type") ?: 0, cursor.intAt("downloadRestrictionCause") ?: 0,
                stackType, stackId, stackItems, null, cursor.intAt("locker_status") == 0,
                cursor.longAt("_size"), cursor.intAt("category_hint")
            )
        }

        private fun Cursor.index(column: String): Int? =
            getColumnIndex(column).takeIf { it != -1 && !isNull(it) }

        private fun Cursor.intAt(column: String): Int? = index(column)?.let { getInt(it) }

        private fun Cursor.longAt(column: String): Long? = index(column)?.let { getLong(it) }

        private fun Cursor.stringAt(column: String): String? = index(column)?.let { getString(it) }
    }
}
