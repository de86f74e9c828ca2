/*
 * Builds an index for fast alphabet scrolling over a sorted product cursor. Each entry pairs a key
 * character with the cursor position of the first row under it. build() picks the title or author
 * rule from the sort type, reads every valid product, turns its sort string into a key character
 * and keeps the first row for each character that comes later in the fixed order.
 */
package com.lorvoro.lib.library.widget

import android.text.TextUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.lorvoro.lib.library.LibraryConstants
import com.lorvoro.lib.library.utils.LibraryUtils
import com.lorvoro.library.common.dao.LibraryItemCursor
import java.text.Normalizer

/**
 * The two arrays are parallel: entry i pairs charList[i] with positionList[i].
 */
class SortedProductCharMap(private val charList: CharArray,
                           private val positionList: IntArray) {

    enum class SortKeyType {
        TITLE {
            override fun getSortString(product: Product): String? {
                var sortString: String
                sortString = when {
                    product.isStack -> {
                        product.getStackName(NookApplication.getContext())
                    }
                    product.isSubscription -> {
                        product.subscriptionTitle
                    }
                    else -> {
                        product.getTitle()
                    }
                }
                // Leading articles are dropped so that, for example, "The Hobbit" becomes "HOBBIT"
                // and is filed under 'H'.
                sortString = sortString.uppercase().trim()
                sortString = if (sortString.startsWith("THE ")) {
                    sortString.replaceFirst("THE ", "")
                } else if (sortString.startsWith("A ")) {
                    sortString.replaceFirst("A ", "")
                } else if (sortString.startsWith("AN ")) {
                    sortString.replaceFirst("AN ", "")
                } else {
                    sortString
                }
                return sortString
            }
        },
        AUTHOR {
            override fun getSortString(product: Product): String? {
                val sortString = product.getMainAuthorLastName()
                // A missing last name gives a blank string, which replaceCharacter files under
                // '⁂'.
                return if (sortString != null) sortString.trim() else " "
            }
        };

        protected abstract fun getSortString(product: Product): String?
        fun getKeyChar(product: Product): Char {
            val sortString = getSortString(product)
            return replaceCharacter(sortString)
        }
    }

    fun getChar(i: Int): Char {
        return charList[i]
    }

    fun getPosition(i: Int): Int {
        return positionList[i]
    }

    val size: Int
        get() = charList.size

    companion object {
        /**
         * Sets the order of key characters; a character's index here decides whether it may be
         * added to the map.
         */
        private val defaultCharArray = charArrayOf(' ', '⁂', '#', 'A', 'B', 'C', 'D', 'E', 'F',
                'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                'Y', 'Z')

        @JvmStatic
        fun build(cursor: LibraryItemCursor,
                  sortType: LibraryConstants.SortType): SortedProductCharMap? {
            // LinkedHashMap keeps the characters in the order they were first added.
            val charMap: MutableMap<Char, Int> = LinkedHashMap()
            var sortKeyType: SortKeyType? = null
            if (LibraryUtils.isSortByTitle(sortType)) {
                sortKeyType = SortKeyType.TITLE
            } else if (LibraryUtils.isSortByAuthor(sortType)) {
                sortKeyType = SortKeyType.AUTHOR
            }
            if (sortKeyType != null) {
                var lastIndex = -1
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            val product = Products.newLockerProductFromCursor(cursor)
                            if (product!!.isValid) {
                                val ch = sortKeyType.getKeyChar(product)
                                val index = defaultCharArray.indexOf(ch)
                                // Only characters later in the order than the last one kept are
                                // added, so each keeps its first position and later rows are
                                // skipped. For rows A, B, A, C at positions 0 to 3, the result is
                                // A to 0, B to 1, C to 3.
                                if (index > lastIndex) {
                                    charMap[ch] = cursor.position
                                    lastIndex = index
                                }
                            }
                        } while (cursor.moveToNext())
                        val charList = charMap.keys.toCharArray()
                        val positionList = charMap.values.toIntArray()
                        return SortedProductCharMap(charList, positionList)
                    }
                } catch (e: Exception) {
                }
            }
            return null
        }
    }

}

/**
 * Maps a sort string to its key character from the uppercased first character: a digit gives '#'.
 * Accents are removed by NFD decomposition and by dropping non-ASCII marks, so "é" gives 'E'.
 * Anything that is not then a single capital A to Z, including an empty or blank string, gives
 * '⁂'.
 */
private fun replaceCharacter(string: String?): Char {
    var s = if (TextUtils.isEmpty(string)) " " else string!!.uppercase().substring(0, 1)
    if (s.matches("^[0-9]$".toRegex())) {
        return '#'
    }
    s = Normalizer.normalize(s, Normalizer.Form.NFD)
    s = s.replace("[^\\p{ASCII}]".toRegex(), "")
    return if (s.matches("^[A-Z]$".toRegex())) {
        s[0]
    } else {
        '⁂'
    }
}
