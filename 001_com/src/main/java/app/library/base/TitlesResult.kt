/*
 * Holds one library section's sorted product keys with their fast-scroll labels, section, sort
 * type, timestamp and total count. Only the key list can be replaced after construction.
 */
package app.library.base

import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.peldavex.entity.ProductDTOKey
import fastscroll.FastScrollSections

class TitlesResult {
    private var keys: List<ProductDTOKey>
    val labels: FastScrollSections?
    val mediaType: LibrarySection
    val sortType: LibrarySortType
    val timestamp: Long
    val count: Int

    constructor(
        keys: List<ProductDTOKey>,
        timestamp: Long,
        section: LibrarySection,
        sortType: LibrarySortType,
        labels: FastScrollSections?,
        count: Int
    ) {
        this.keys = keys
        this.timestamp = timestamp
        mediaType = section
        this.sortType = sortType
        this.labels = labels
        this.count = count
    }

    /**
     * Missing keys become an empty list, a missing total becomes 0, and the query id serves as the
     * timestamp.
     */
    constructor(result: LibraryProductRepository.SortedCharIndexedProducts, section: LibrarySection) : this(
        result.getKeys(section) ?: emptyList(),
        result.queryId,
        section,
        result.sortType,
        result.getCharIndex(section),
        result.getTotalCount(section) ?: 0
    )

    /**
     * The copy shares the same key list reference until setKeys replaces it.
     */
    constructor(result: TitlesResult) : this(
        result.keys,
        result.timestamp,
        result.mediaType,
        result.sortType,
        result.labels,
        result.count
    )

    fun getKeys(): List<ProductDTOKey> = keys

    /**
     * count is stored apart from keys and is not updated here, so it can differ from
     * getKeys().size.
     */
    fun setKeys(keys: List<ProductDTOKey>) {
        this.keys = keys
    }
}
