package fastscroll

import com.lorvoro.library.common.dao.LibraryDao
import com.peldavex.entity.ProductDTOKey

/**
 * The letter sections of a sorted key list, for the library's fast-scroll bar: one section for each
 * run of keys with the same sort letter, in list order, with its letter and its first position.
 */
class FastScrollSections private constructor(
    private val letters: CharArray,
    private val positions: IntArray
) {
    fun getSectionCount(): Int = letters.size

    fun getSectionChar(index: Int): Char = letters[index]

    fun getPositionForSection(section: Int): Int = positions[section]

    companion object {
        /**
         * A list in no database order (a null sort type) has no letter order, so it gets no
         * sections.
         */
        @JvmStatic
        fun create(sortType: LibraryDao.DaoSortType?, keys: List<ProductDTOKey>): FastScrollSections {
            val letters = StringBuilder()
            val positions = ArrayList<Int>()
            if (sortType != null) {
                keys.forEachIndexed { position, key ->
                    if (letters.isEmpty() || letters.last() != key.sortLetter) {
                        letters.append(key.sortLetter)
                        positions.add(position)
                    }
                }
            }
            return FastScrollSections(letters.toString().toCharArray(), positions.toIntArray())
        }
    }
}
