/*
 * Loads library product keys from LibraryDao on one background thread, groups them by
 * LibrarySection, and hands results back through Promise objects. Each async API submits a task to
 * the shared single-thread executor. The task runs a DAO query and turns cursor rows into
 * ProductDTOKey objects through forEachProductKey, which also computes a fast-scroll sort letter
 * for each row. It then preloads the first 16 keys into ProductCache and posts the result.
 * MediaGroupedProducts.build splits keys and stacks into per-section lists and counts, and the two
 * CharIndexed subclasses add one FastScrollSections per section. PagePrefetcher separately warms
 * ProductCache around the scroll position, and the shelf updates write positions through the
 * LibraryDao carried in their params.
 */
package com.lorvoro.lib.library

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.LaunchUtils
import com.lorvoro.lib.library.alltitles.LibraryViewModel
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.library.common.dao.WrappedCursorHolder
import com.peldavex.entity.ProductDTOKey
import app.product.ProductCache
import app.model.ProfileHelper
import app.ui.LibraryUtils
import async.Promise
import fastscroll.FastScrollSections
import com.bn.nook.model.ExtraColumnCursor
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.bn.nook.model.product.Product
import com.lorvoro.lib.epdcommon.EpdUtils

object LibraryProductRepository {
    /**
     * Result of queryParentProductsAsync: the keys in DAO order, the profile dsnId used as
     * queryId, and the cursor's totalCount.
     */
    class ParentProducts(
        val keys: List<ProductDTOKey>,
        val queryId: Long,
        private val sortType: LibraryDao.DaoSortType?,
        val totalCount: Int
    )

    /**
     * Keys and counts per LibrarySection, with mediaTypes giving the section order. getKeys and
     * getTotalCount return null for a section missing from the maps. That can happen for a section
     * listed in mediaTypes when build ran with removeDuplicate true.
     */
    open class MediaGroupedProducts(
        private val mediaTypes: List<LibrarySection>,
        private val mKeysByMediaType: Map<LibrarySection, List<ProductDTOKey>>,
        private val mTotalCountByMediaType: Map<LibrarySection, Int>
    ) {
        /**
         * Takes the three references from an existing result, so a subclass can add fields around
         * a grouping that is already built; the lists and maps are shared, not rebuilt.
         */
        constructor(result: MediaGroupedProducts) : this(
            result.mediaTypes,
            result.mKeysByMediaType,
            result.mTotalCountByMediaType
        )

        fun getKeys(mediaType: LibrarySection): List<ProductDTOKey>? {
            return mKeysByMediaType[mediaType]
        }

        fun getMediaTypes(): List<LibrarySection> {
            return mediaTypes
        }

        fun getTotalCount(mediaType: LibrarySection): Int? {
            return mTotalCountByMediaType[mediaType]
        }

        companion object {
            /**
             * Returns the children of a stack whose mediaTypeOf equals mediaType, in stack order,
             * and skips null children; a non-stack key gives an empty list. Example: a stack with
             * two BOOKS children and one AUDIOBOOKS child gives two keys for BOOKS and one for
             * AUDIOBOOKS.
             */
            private fun stackItemsOfType(
                stack: ProductDTOKey,
                mediaType: LibrarySection
            ): MutableList<ProductDTOKey> {
                val result = mutableListOf<ProductDTOKey>()
                if (!stack.isStack) return result
                for (i in 0 until stack.stackItemCount) {
                    val item = stack.stackItemAt(i) ?: continue
                    if (mediaType == LibraryProductRepository.mediaTypeOf(item)) {
                        result.add(item)
                    }
                }

                return result
            }

            // filter out restricted (unsupported) items
            private fun filterRestrictedKeys(
                keys: List<ProductDTOKey>?,
                mediaType: LibrarySection
            ): List<ProductDTOKey> {
                // Returns the list unchanged when feature 59 is off, and for the UNSUPPORTED
                // section itself, which is where mediaTypeOf puts keys with restriction cause 7
                // under that feature; a null list becomes empty.
                if (!NookApplication.hasFeature(59) || mediaType == LibrarySection.UNSUPPORTED
                ) return keys
                    ?: emptyList()
                val filteredKeys: MutableList<ProductDTOKey> = mutableListOf()
                keys?.forEach { key ->
                    if (key.isStack) {
                        val filteredStackItems = mutableListOf<ProductDTOKey>()
                        for (i in 0 until key.stackItemCount) {
                            val child = key.stackItemAt(i) ?: continue
                            if (child.downloadRestrictionCause != 7) {
                                filteredStackItems.add(child)
                            }
                        }
                        if (filteredStackItems.isNotEmpty()) {
                            val newStack = ProductDTOKey.filterStack(key, filteredStackItems)
                            filteredKeys.add(newStack)
                        }
                    } else if (key.downloadRestrictionCause != 7) {
                        filteredKeys.add(key)
                    }
                }
                return filteredKeys
            }

            /**
             * Groups keys by section. With collectSortTag false, a stack holding exactly one item
             * of a section shows up there as that bare item, tagged under TITLE sort; with true it
             * stays a one-item stack. With removeDuplicate true the reported section list is
             * desiredMediaType, including sections that got no keys; with false it holds only ALL,
             * DOCS and the sections that got keys.
             */
            fun build(
                keys: List<ProductDTOKey>,
                totalCount: Int,
                desiredMediaType: Array<LibrarySection>,
                sortType: LibrarySortType?,
                collectSortTag: Boolean,
                removeDuplicate: Boolean
            ): MediaGroupedProducts {
                val firstMediaType = desiredMediaType.firstOrNull()
                // A single requested section takes keys and totalCount exactly as passed, without
                // splitting stacks or restriction filtering.
                if (desiredMediaType.size == 1 && firstMediaType != null) {
                    return MediaGroupedProducts(
                        listOf(firstMediaType),
                        mapOf(firstMediaType to keys),
                        mapOf(firstMediaType to totalCount)
                    )
                }
                val distinctMediaTypes: MutableList<LibrarySection> = mutableListOf()
                val keysByMediaType: MutableMap<LibrarySection, List<ProductDTOKey>> =
                    mutableMapOf()
                val totalCountByMediaType: MutableMap<LibrarySection, Int> = mutableMapOf()

                // ALL is handled only when it is the first requested section. Its list is every
                // key after restriction filtering, and its count is the sum of each remaining
                // key's totalCount, not the totalCount argument.
                if (firstMediaType == LibrarySection.ALL) {
                    distinctMediaTypes.add(LibrarySection.ALL)
                    val allKeys = filterRestrictedKeys(
                        keys.toMutableList(), LibrarySection.ALL
                    )
                    keysByMediaType[LibrarySection.ALL] = allKeys
                    // total count
                    var countOfMediaType_All = 0
                    for (key in allKeys) {
                        countOfMediaType_All += key.totalCount
                    }
                    totalCountByMediaType[LibrarySection.ALL] = countOfMediaType_All
                }
                // Every other requested section gets an empty list and a zero counter up front. A
                // key whose section is not among them finds null at the ?. calls and is dropped.
                val mediaTypesSubset = desiredMediaType.toMutableList().also {
                    it.remove(LibrarySection.ALL)
                }
                val filteredKeysByMediaTypeSubset: MutableMap<LibrarySection, MutableList<ProductDTOKey>> =
                    mutableMapOf()
                val totalCountByMediaTypeSubset: MutableMap<LibrarySection, Int> = mutableMapOf()

                mediaTypesSubset.forEach { mediaType ->
                    filteredKeysByMediaTypeSubset[mediaType] = mutableListOf()
                    totalCountByMediaTypeSubset[mediaType] = 0
                }

                keys.forEach { key ->
                    if (key.isStack) {
                        // Each stack is split per section, so one stack can appear under several
                        // sections, each copy holding only the children that match that section.
                        mediaTypesSubset.forEach { mediaType ->
                            val items = stackItemsOfType(key, mediaType)
                            if (items.isNotEmpty()) {
                                // Example with TITLE sort and collectSortTag false: a stack with
                                // one BOOKS child adds that child wrapped by copyWithTag with a
                                // TitleSortTag, and its totalCount goes to the BOOKS counter. A
                                // stack with two BOOKS children adds a new two-item stack from
                                // filterStack instead.
                                if (items.size == 1 && !collectSortTag) {
                                    if (sortType == LibrarySortType.TITLE) {
                                        // append sort tag
                                        val taggedKey = ProductDTOKey.copyWithTag(
                                            items[0], TitleSortTag()
                                        )
                                        filteredKeysByMediaTypeSubset[mediaType]?.add(taggedKey)
                                    } else {
                                        filteredKeysByMediaTypeSubset[mediaType]?.add(items[0])
                                    }
                                    val counter = totalCountByMediaTypeSubset[mediaType]
                                    if (counter != null) {
                                        totalCountByMediaTypeSubset[mediaType] =
                                            counter + items[0].totalCount
                                    }
                                } else {
                                    val newStack = ProductDTOKey.filterStack(key, items)
                                    filteredKeysByMediaTypeSubset[mediaType]?.add(newStack)
                                    val counter = totalCountByMediaTypeSubset[mediaType]
                                    if (counter != null) {
                                        totalCountByMediaTypeSubset[mediaType] =
                                            counter + newStack.totalCount
                                    }
                                }
                            }
                        }
                    } else {
                        // A key with no known section is skipped; a key whose section was not
                        // requested finds no list and no counter, so it adds nothing.
                        val mediaType = LibraryProductRepository.mediaTypeOf(key) ?: return@forEach
                        filteredKeysByMediaTypeSubset[mediaType]?.add(key)
                        val counter = totalCountByMediaTypeSubset[mediaType]
                        if (counter != null) {
                            totalCountByMediaTypeSubset[mediaType] = counter + key.totalCount
                        }
                    }
                }
                // DOCS is kept even when it got no keys, while other empty sections are left out
                // of distinctMediaTypes. Restriction filtering runs here on each grouped list,
                // with the section passed so UNSUPPORTED stays untouched.
                mediaTypesSubset.forEach { mediaType ->
                    val keys = filteredKeysByMediaTypeSubset[mediaType]
                    if (!keys.isNullOrEmpty() || mediaType == LibrarySection.DOCS) {
                        distinctMediaTypes.add(mediaType)
                        keysByMediaType[mediaType] = filterRestrictedKeys(
                            keys, mediaType = mediaType
                        )
                        totalCountByMediaType[mediaType] = totalCountByMediaTypeSubset[mediaType] ?: 0
                    }
                }
                // With removeDuplicate true the section order is the requested order, so it
                // matches desiredMediaType even for sections with no keys.
                return MediaGroupedProducts(
                    if (removeDuplicate) desiredMediaType.toMutableList() else distinctMediaTypes,
                    keysByMediaType,
                    totalCountByMediaType
                )
            }
        }
    }

    /**
     * Grouping from queryAllProductsAsync plus one FastScrollSections per section. The map is
     * empty when fast scroll was off, and getCharIndex then returns null for every section.
     */
    class CharIndexedProducts(
        result: MediaGroupedProducts,
        val queryId: Long,
        val sortType: LibrarySortType?,
        private val mSortedCharMapByMediaType: Map<LibrarySection, FastScrollSections?>
    ) : MediaGroupedProducts(result) {
        fun getCharIndex(mediaType: LibrarySection): FastScrollSections? {
            return mSortedCharMapByMediaType[mediaType]
        }
    }

    /**
     * Same shape as CharIndexedProducts, built by queryProductsAsync, where the primary sort type
     * has already been checked to be non-null.
     */
    class SortedCharIndexedProducts(
        result: MediaGroupedProducts,
        val queryId: Long,
        val sortType: LibrarySortType,
        private val mSortedCharMapByMediaType: Map<LibrarySection, FastScrollSections?>
    ) : MediaGroupedProducts(result) {
        fun getCharIndex(mediaType: LibrarySection): FastScrollSections? {
            return mSortedCharMapByMediaType[mediaType]
        }
    }

    /**
     * Inputs for queryProductsAsync. mediaType, sortType and secondSortType must be set, or the
     * task ends with deliver(params) without querying. stackProduct selects a stack, series or
     * shelf whose items are listed, and secondStackProduct a nested stack inside it.
     */
    data class QueryProductsParams(
        val libraryDao: LibraryDao,
        val mediaType: LibrarySection? = null,
        val sortType: LibrarySortType? = null,
        val secondSortType: LibrarySortType? = null,
        val showDownloadItemsOnly: Boolean = false,
        val showAnnotatedItemsOnly: Boolean = false,
        val showUnreadItemsOnly: Boolean = false,
        val showPreordered: Boolean = true,
        val showSamples: Boolean = true,
        val showUnsupported: Boolean = false,
        val showShelvesItem: Boolean = true,
        val supportAlphabetScroll: Boolean = false,
        val archivedOnly: Boolean = false,
        val showOnlySideloaded: Boolean = false,
        val stackProduct: Product? = null,
        val secondStackProduct: Product? = null
    )

    /**
     * One worker thread for every async API here, so queries and shelf updates run one at a time,
     * in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Reads every key, with stacks, for the current profile in parentSortType order, without sort
     * letters. It then preloads the first 16 keys and posts ParentProducts with dsnId as queryId.
     * A null context returns before anything is posted to future.
     */
    private fun queryProductsInternal(
        context: Context?,
        sortType: LibraryDao.DaoSortType,
        mediaType: Int,
        ownStatus: String?,
        needProdDtoAdditionalData: Boolean,
        productTitleAndAuthor: String?,
        removeSynopsisClause: String?,
        childSortType: LibraryDao.DaoSortType?,
        future: Promise<ParentProducts>
    ) {
        if (context == null) return
        val dsnId = ProfileHelper.getAccountState(context.contentResolver).dsnId
        val libraryDao = LibraryDao(context, true)

        val queryResult = libraryDao.query(
            LibraryDao.DaoMediaType.ALL,
            sortType,
            LibraryDao.StackMode.WITH_STACKS,
            LibraryDao.ProfileFilter(dsnId),
            LibraryDao.ProductFilter.ALL_PLUS_SHOP_AND_LIBRARY_AND_ARCHIVED,
            LibraryDao.ProductFilter.DTO_KEY_ONLY
        )
        libraryDao.release()
        /**
         * sortType is null here, so computeSortLetter gives ' ' for every row.
         */
        val keys: MutableList<ProductDTOKey> = readProductKeys(context, queryResult, dsnId, null)

        var totalCount = 0
        queryResult?.let {
            totalCount = it.totalCount
        }
        queryResult?.close()

        /**
         * Warms ProductCache for 16 keys from offset 0, tagged with dsnId, before the result is
         * handed out.
         */
        ProductCache.preload(
            context, keys, 0, 16, dsnId
        )
        future.postResult(
            ParentProducts(keys, dsnId, childSortType, totalCount)
        )
    }

    /**
     * Marker passed to ProductDTOKey.copyWithTag in build for single items taken out of stacks
     * under TITLE sort.
     */
    class TitleSortTag

    /**
     * Loads all keys for the current profile in sortType order, with sort letters, and groups them
     * over LibraryViewModel.getMediaTypes() with single-item stacks flattened. When
     * supportFastScroll is set, it also builds a FastScrollSections for each section from that
     * section's keys.
     */
    private fun queryAllProductsInternal(
        context: Context?,
        sortType: LibrarySortType?,
        supportFastScroll: Boolean,
        future: Promise<CharIndexedProducts>
    ) {
        if (context == null) return
        val dsnId = ProfileHelper.getAccountState(context.contentResolver).dsnId
        val libraryDao = LibraryDao(context, true)

        val queryResult = libraryDao.query(
            LibraryDao.DaoMediaType.ALL,
            sortType?.daoSortType,
            LibraryDao.StackMode.WITH_STACKS,
            LibraryDao.ProfileFilter(dsnId),
            LibraryDao.ProductFilter.ALL_PLUS_SHOP_AND_LIBRARY_AND_ARCHIVED,
            LibraryDao.ProductFilter.DTO_KEY_ONLY
        )
        libraryDao.release()
        val keys: MutableList<ProductDTOKey> = readProductKeys(context, queryResult, dsnId, sortType)

        var totalCount = 0
        queryResult?.let {
            totalCount = it.totalCount
        }

        queryResult?.close()

        ProductCache.preload(
            context, keys, 0, 16, dsnId
        )

        val result = MediaGroupedProducts.build(
            keys, totalCount,
            desiredMediaType = LibraryViewModel.getMediaTypes(),
            sortType, false, true
        )
        val charIndexes: MutableMap<LibrarySection, FastScrollSections?> =
            mutableMapOf()
        if (supportFastScroll) {
            result.getMediaTypes().forEach { mediaType ->
                val keysForMediaType = result.getKeys(mediaType = mediaType)
                val charIndex = keysForMediaType?.let { keys ->
                    FastScrollSections.create(
                        sortType?.daoSortType, keys
                    )
                }
                // A section with no key list stores null, so getCharIndex gives null for it.
                charIndexes[mediaType] = charIndex
            }
        }
        future.postResult(
            CharIndexedProducts(result, dsnId, sortType, charIndexes)
        )
    }

    /**
     * Writes each item's position for shelfId, then calls syncShelves once after all writes. An
     * empty list completes the promise with deliver and touches neither the DAO nor syncShelves.
     */
    private fun updateShelfItemPositionsInternal(
        params: UpdateShelfItemPositionParams,
        future: Promise<Unit>
    ) {
        if (params.shelfItemsPositionList.isEmpty()) {
            future.deliver(Unit)
            return
        }

        for (item in params.shelfItemsPositionList) {
            params.libraryDao.updateShelfItemPosition(params.shelfId, item.shelfItemEan, item.position)
        }
        params.libraryDao.syncShelves()
        future.postResult(Unit)
    }

    /**
     * Writes each shelf's position and posts true; an empty list posts false without any DAO call.
     * No syncShelves call follows these writes.
     */
    private fun updateShelfPositionsInternal(
        params: UpdateShelfPositionParams,
        future: Promise<Boolean>
    ) {
        if (params.shelfPositionList.isEmpty()) {
            future.postResult(false)
            return
        }

        for (item in params.shelfPositionList) {
            params.libraryDao.updateShelfPosition(item.shelfId, item.position)
        }
        future.postResult(true)
    }

    /**
     * Preloads ProductCache pages of mPageSize keys around the scroll position. loadProductsAsync
     * must run first, because prefetchPage reads the keys and queryId it stores; before that, keys
     * is null and queryId is -1.
     */
    class PagePrefetcher(
        private val mPageSize: Int = 16,
        private val mFrequency: Int = 32
    ) {
        private var keys: List<ProductDTOKey>? = null
        private var queryId: Long = -1

        /**
         * Prefetch work is posted to the main looper, so prefetchPage runs on the main thread
         * whichever thread calls schedulePrefetch.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Example with the defaults on a non-EPD device and page 4: offset 64 is requested three
         * times (once before the loop, twice for i = 0). Then come 48, 32, 16 and 0 below and 80,
         * 96, 112 and 128 above, 16 keys each. On an EPD device listSize is 1, so only offset 64
         * is requested.
         */
        private fun prefetchPage(context: Context?, page: Int) {
            ProductCache.preloadAsync(
                context, keys, page * mPageSize, mPageSize, queryId
            )

            // prefetch the neighbouring pages on both sides
            val listSize = if (EpdUtils.isEpdDevice()) 1 else 5
            for (i in 0 until listSize) {
                ProductCache.preloadAsync(
                    context, keys, (page - i) * mPageSize, mPageSize, queryId
                )
                ProductCache.preloadAsync(
                    context, keys, (page + i) * mPageSize, mPageSize, queryId
                )
            }
        }

        /**
         * Acts only on positions that are multiples of mFrequency. Example with the defaults:
         * curPos 64 passes because 64 % 32 is 0, and it maps to page 64 / 16 = 4; curPos 70
         * returns at once, while curPos 0 prefetches page 0.
         */
        fun schedulePrefetch(context: Context?, curPos: Int) {
            if (curPos % mFrequency != 0) return
            val page = curPos / mPageSize
            this.handler.post { this.prefetchPage(context, page) }
        }

        /**
         * Stores keys and queryId for later prefetches and returns the promise for the first page
         * at offset 0.
         */
        fun loadProductsAsync(
            context: Context?, keys: List<ProductDTOKey>?, queryId: Long
        ): Promise<Unit> {
            this.keys = keys
            this.queryId = queryId

            return ProductCache.preloadAsync(
                context, keys, 0, mPageSize, queryId
            )
        }
    }

    // region Utilities

    private fun forEachProductKey(
        context: Context,
        queryResult: WrappedCursorHolder?,
        dsnId: Long,
        sortType: LibrarySortType?,
        onStackItemReady: ((Cursor) -> Any?)? = null,
        onProductKeyReady: (ProductDTOKey) -> Unit
    ) {
        // Walks every cursor row from the first; a null holder or an empty cursor calls neither
        // callback.
        if (queryResult == null) return
        if (!queryResult.moveToFirst()) return
        // A continue inside this do-while jumps to the moveToNext check. Rows where from returns
        // null, or whose ean is empty, are therefore skipped without ending the loop. The sort
        // letter is computed from the current row as an argument, before from reads it.
        do {
            val key = ProductDTOKey.from(
                queryResult,
                dsnId,
                computeSortLetter(context, queryResult, sortType),
                onStackItemReady
            ) ?: continue
            // skip keys without an ean
            if (key.ean.isNullOrEmpty()) continue
            onProductKeyReady(key)
        } while (queryResult.moveToNext())
    }

    /**
     * Filters for the first query in queryProductsAsyncInternal, whose keys only decide which
     * sections exist. It carries the archived, sideloaded and feature-flag filters, and hides
     * unsupported items only on non-EPD devices, but none of the user's show toggles.
     */
    private fun buildBaseFilters(params: QueryProductsParams): MutableList<LibraryDao.QueryFilter> {
        val filters = mutableListOf<LibraryDao.QueryFilter>(LibraryDao.ProductFilter.DTO_KEY_ONLY)
        if (!EpdUtils.isEpdDevice()) filters.add(LibraryDao.ProductFilter.HIDE_UNSUPPORTED)
        if (params.archivedOnly) filters.add(LibraryDao.ProductFilter.ARCHIVED_ONLY)
        if (params.showOnlySideloaded) filters.add(LibraryDao.ProductFilter.ONLY_SIDELOADED)
        if (!NookApplication.hasFeature(65)) {
            filters.add(LibraryDao.ProductFilter.NO_AUDIOBOOKS)
        }
        if (NookApplication.hasFeature(59)) {
            filters.add(LibraryDao.ProductFilter.SHOW_EVERYTHING_ELSE)
        }
        return filters
    }

    /**
     * Filters for the listed items, built from every toggle in params; supportFastScroll is true
     * only for stack and series listings.
     */
    private fun buildFilters(
        params: QueryProductsParams, supportFastScroll: Boolean
    ): MutableList<LibraryDao.QueryFilter> {
        val filters = mutableListOf<LibraryDao.QueryFilter>(LibraryDao.ProductFilter.DTO_KEY_ONLY)
        // The download-only filter is not applied in the UNSUPPORTED section. It adds IN_DEVICE
        // when an SD card path exists or on an EPD device, and IN_DEVICE_INTERNAL otherwise.
        if (params.showDownloadItemsOnly && params.mediaType != LibrarySection.UNSUPPORTED) {
            val isExternalSdCardPresent =
                !TextUtils.isEmpty(LaunchUtils.getSdCardPath(NookApplication.getContext()))
            Log.d("LibraryProductRepository", " Is External Sdcard Present? $isExternalSdCardPresent")
            if (!TextUtils.isEmpty(LaunchUtils.getSdCardPath(NookApplication.getContext())) || EpdUtils.isEpdDevice()) {
                filters.add(LibraryDao.ProductFilter.IN_DEVICE)
            } else {
                filters.add(LibraryDao.ProductFilter.IN_DEVICE_INTERNAL)
            }
        }
        // Annotated-only adds a ProfileFilter for the current account's dsnId, looked up through
        // the application context rather than a passed context.
        if (params.showAnnotatedItemsOnly) {
            val context = NookApplication.getContext()
            val state = ProfileHelper.getAccountState(context.contentResolver)
            filters.add(LibraryDao.ProfileFilter(state.dsnId))
        }
        if (params.showUnreadItemsOnly && params.mediaType != LibrarySection.UNSUPPORTED) {
            filters.add(LibraryDao.ProductFilter.SHOW_UNREAD)
        }
        if (!params.showPreordered) {
            filters.add(LibraryDao.ProductFilter.NOT_PREORDER_ITEM)
        }
        if (!params.showSamples) {
            filters.add(LibraryDao.ProductFilter.HIDE_SAMPLE)
        }
        if (!params.showUnsupported) {
            filters.add(LibraryDao.ProductFilter.HIDE_UNSUPPORTED)
        }
        if (!params.showShelvesItem) {
            filters.add(LibraryDao.ProductFilter.HIDE_SHELVES_ITEM)
        }
        if (params.archivedOnly) {
            filters.add(LibraryDao.ProductFilter.ARCHIVED_ONLY)
        }
        if (params.showOnlySideloaded) {
            filters.add(LibraryDao.ProductFilter.ONLY_SIDELOADED)
        }
        // Adds a stackTitle column that takes subscriptionTitle for subscriptions and title
        // otherwise.
        if (supportFastScroll) {
            filters.add(
                LibraryDao.StackTitleFilter(
                    null, "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle"
                )
            )
        }
        // These feature checks repeat those in buildBaseFilters, so both queries treat audiobooks
        // and feature-59 items the same way.
        if (!NookApplication.hasFeature(65)) {
            filters.add(LibraryDao.ProductFilter.NO_AUDIOBOOKS)
        }
        if (NookApplication.hasFeature(59)) {
            filters.add(LibraryDao.ProductFilter.SHOW_EVERYTHING_ELSE)
        }

        return filters
    }

    /**
     * Picks the sections to group by. Example: BOOKS gives [BOOKS] whatever mediaTypes holds; ALL
     * with archivedOnly removes DOCS from mediaTypes; ALL without it returns mediaTypes unchanged.
     */
    private fun filterMediaTypes(
        productListMediaType: LibrarySection, archivedOnly: Boolean, mediaTypes: Array<LibrarySection>
    ): Array<LibrarySection> {
        var mediaTypes = mediaTypes
        if (productListMediaType != LibrarySection.ALL) {
            mediaTypes = arrayOf(productListMediaType)
        } else if (archivedOnly) {
            mediaTypes = mediaTypes.toMutableList().also {
                it.remove(LibrarySection.DOCS)
            }.toTypedArray()
        }
        return mediaTypes
    }

    /**
     * Returns null for a null cursor or a missing column, so callers choose their own default.
     */
    private fun getIntColumn(cursor: Cursor?, column: String): Int? {
        if (cursor == null) return null
        val stackItemCountColumnIndex = cursor.getColumnIndex(column)
        if (stackItemCountColumnIndex == -1) return null
        return cursor.getInt(stackItemCountColumnIndex)
    }

    /**
     * Same lookup as getIntColumn, but for text; a null stored value also comes back as null.
     */
    private fun getStringColumn(cursor: Cursor?, column: String): String? {
        if (cursor == null) return null
        val index = cursor.getColumnIndex(column)
        if (index == -1) return null
        return cursor.getString(index)
    }

    /**
     * Collects every key that forEachProductKey yields, in cursor order; no stack-item callback is
     * passed.
     */
    private fun readProductKeys(
        context: Context, queryResult: WrappedCursorHolder?, dsnId: Long, sortType: LibrarySortType?
    ): MutableList<ProductDTOKey> {
        val keys: MutableList<ProductDTOKey> = mutableListOf()
        forEachProductKey(
            context,
            queryResult,
            dsnId,
            sortType,
            onProductKeyReady = { key -> keys.add(key) },
            onStackItemReady = null
        )
        return keys
    }

    /**
     * Gives the fast-scroll letter for the current row under title or author sort. It returns ' '
     * when there is no cursor, no sort type, or any other sort.
     */
    private fun computeSortLetter(
        context: Context, queryResult: WrappedCursorHolder?, sortType: LibrarySortType?
    ): Char {
        if (queryResult == null) return ' '
        if (sortType == null) return ' '
        if (LibraryUtils.isTitleSort(sortType)) {
            // Missing columns default to 0, so a row without stack columns is read as a plain
            // item. A row counts as a subscription only when isSubscription equals 1.
            val stackItemCount = getIntColumn(queryResult, "stackItemCount") ?: 0
            val type = getIntColumn(queryResult, "stackType") ?: 0
            val isSubscription = getIntColumn(queryResult, "isSubscription")
            val isSubscribed = isSubscription != null && isSubscription == 1
            var title = if (ProductDTOKey.isStack(type, stackItemCount)) {
                ProductDTOKey.getStackName(
                    context, queryResult, type
                )
            } else if (isSubscribed) {
                getStringColumn(queryResult, "subscriptionTitle")
            } else {
                getStringColumn(queryResult, "title")
            }
            // Example: '  The Hobbit' is uppercased and trimmed to 'THE HOBBIT', loses 'THE ' and
            // gives 'H'. Only one leading article is removed, and only when a space follows it, so
            // a title of just 'A' stays 'A'.
            title = title?.uppercase(Locale.getDefault())?.trim() ?: ""
            title = if (title.startsWith("THE ")) {
                title.replaceFirst("THE ", "")
            } else if (title.startsWith("A ")) {
                title.replaceFirst("A ", "")
            } else if (title.startsWith("AN ")) {
                title.replaceFirst("AN ", "")
            } else {
                title
            }
            return toSortLetter(title)
        }
        // Author sort uses the trimmed mainAuthorLastName, with no article stripping.
        if (LibraryUtils.isAuthorSort(sortType)) {
            val author = getStringColumn(
                queryResult, "mainAuthorLastName"
            )?.trim()
            return toSortLetter(author)
        }
        return ' '
    }

    // digits map to '#', letters outside A..Z to '\u2042'
    private fun toSortLetter(text: String?): Char {
        val sortLetter = if (!text.isNullOrEmpty()) {
            text.substring(0, 1).uppercase(Locale.getDefault())
        } else {
            " "
        }
        // NFD splits an accented capital into its base letter plus a combining mark, so 'É' yields
        // 'E'. A letter with no A..Z base, such as 'Ж', stays outside the range.
        val decomposedLetter = Normalizer.normalize(sortLetter, Normalizer.Form.NFD)
        val charLetter = decomposedLetter[0]
        return if (charLetter in '0'..'9') '#' else if (charLetter in 'A'..'Z') charLetter else '\u2042'
    }

    //endregion

    //region Tasks
    private fun collectMediaTypes(context: Context, keys: List<ProductDTOKey>): List<LibrarySection> {
        // Builds the section tabs from the base query's keys: ALL first, then each distinct
        // section found in plain keys and stack children, in the order found. Keys with no section
        // are ignored.
        val mediaTypes = mutableListOf<LibrarySection>()
        // "All" is always included
        mediaTypes.add(LibrarySection.ALL)
        keys.forEach { key ->
            if (key.isStack) {
                for (i in 0 until key.stackItemCount) {
                    val mediaType = mediaTypeOf(key.stackItemAt(i))
                    if (mediaType == null || mediaTypes.contains(mediaType)) continue
                    mediaTypes.add(mediaType)
                }
            } else {
                val mediaType = mediaTypeOf(key)
                if (mediaType == null || mediaTypes.contains(mediaType)) return@forEach
                mediaTypes.add(mediaType)
            }
        }
        // UNSUPPORTED is kept only with feature 59 on, and DOCS is added even when no document was
        // found. ALL also takes part in the following sort, so its final place follows its display
        // name.
        if (!NookApplication.hasFeature(59) && mediaTypes.contains(LibrarySection.UNSUPPORTED)) {
            mediaTypes.remove(LibrarySection.UNSUPPORTED)
        }
        if (!mediaTypes.contains(LibrarySection.DOCS)) {
            mediaTypes.add(LibrarySection.DOCS)
        }
        // sort by the first two characters of the display name
        return mediaTypes.sortedWith(
            compareBy<LibrarySection>(
                { it.toStringWithContext(context).first() },
                { it.toStringWithContext(context)[1] }
            )
        ).toMutableList()
    }
    //endregion

    //region Public APIs

    /**
     * Asynchronously load keys for all media types.
     */
    fun queryAllProductsAsync(
        context: Context?, sortType: LibrarySortType?, supportFastScroll: Boolean
    ): Promise<CharIndexedProducts> {
        // Runs on the shared executor, queued behind any earlier task, and the Future from submit
        // is attached to the promise.
        val promise = Promise<CharIndexedProducts>()

        promise.setFuture(executor.submit(Runnable {
            this.queryAllProductsInternal(
                context,
                sortType,
                supportFastScroll,
                promise
            )
        }))

        return promise
    }

    fun queryProductsAsync(
        context: Context?, params: QueryProductsParams
    ): Promise<SortedCharIndexedProducts> {
        val promise = Promise<SortedCharIndexedProducts>()
        // queryProductsAsyncInternal reads this attached Future back through getFuture to notice
        // cancellation between steps.
        promise.setFuture(executor.submit(Runnable { this.queryProductsSafely(context, params, promise) }))
        return promise
    }

    fun updateShelfItemPositionsAsync(
        updateShelfItemPositionParams: UpdateShelfItemPositionParams
    ): Promise<Unit> {
        val promise = Promise<Unit>()
        // Queued on the same executor as the queries, so the position writes never run at the same
        // time as a product query.
        promise.setFuture(executor.submit(
            Runnable { this.updateShelfItemPositionsSafely(updateShelfItemPositionParams, promise) }
        ))
        return promise
    }

    fun updateShelfPositionsAsync(
        updateShelfPositionParams: UpdateShelfPositionParams
    ): Promise<Boolean> {
        val promise = Promise<Boolean>()
        // Same queueing as updateShelfItemPositionsAsync; the Boolean result is false only for an
        // empty list or an exception.
        promise.setFuture(executor.submit(Runnable { this.updateShelfPositionsSafely(updateShelfPositionParams, promise) }))
        return promise
    }

    /**
     * Get the media type of a product. unsupported is also a media type, so returns as being
     * unsupported.
     * return null when the media type is invalid.
     */
    fun mediaTypeOf(key: ProductDTOKey?): LibrarySection? {
        if (key == null) return null
        // Restriction cause 7 is checked before product type, so with feature 59 on such a key is
        // UNSUPPORTED whatever its type.
        if (NookApplication.hasFeature(59) && key.downloadRestrictionCause == 7
        ) return LibrarySection.UNSUPPORTED
        // Any product type not listed returns null, and build, stackItemsOfType and
        // collectMediaTypes then leave that key out.
        return when (key.productType) {
            1 -> {
                // A null categoryHint counts as 0. Bit 0x40 is tested before bit 4, so a hint with
                // both, such as 0x44, gives KIDS, 0x04 gives COMICS and 0 gives BOOKS.
                val catHint = key.categoryHint ?: 0
                if (catHint and 0x40 > 0) {
                    LibrarySection.KIDS
                } else if (catHint and 4 > 0) {
                    LibrarySection.COMICS
                } else {
                    LibrarySection.BOOKS
                }
            }

            8 -> LibrarySection.AUDIOBOOKS
            2 -> LibrarySection.MAGAZINES
            3 -> LibrarySection.NEWSPAPERS
            7 -> LibrarySection.CATALOGS
            1500, 1501, 1800, 4096, 4097 -> LibrarySection.DOCS
            else -> null
        }
    }

    /**
     * Runs the query path; any Exception becomes a log line, a stack trace and a deliver call with
     * params on future.
     */
    private fun queryProductsSafely(
        context: Context?,
        params: QueryProductsParams,
        future: Promise<SortedCharIndexedProducts>
    ) {
        try {
            this.queryProductsAsyncInternal(context, params, future)
        } catch (e: Exception) {
            Log.d("LibraryProductRepository", "queryProducts(): $e")
            e.printStackTrace()
            future.deliver(params)
        }
    }

    /**
     * Runs two queries. A base query over listMediaType yields the keys that decide the sections
     * through collectMediaTypes, and a display query yields the keys grouped into those sections.
     * Cancellation of the submitted task is checked before querying, after the display query and
     * before posting; a cancelled task posts nothing.
     */
    private fun queryProductsAsyncInternal(
        context: Context?, params: QueryProductsParams,
        future: Promise<SortedCharIndexedProducts>
    ) {
        val libraryDao = params.libraryDao
        val listMediaType = params.mediaType
        val primarySortType = params.sortType
        val secondarySortType = params.secondSortType

        // Any missing input ends the task with deliver(params) before the DAO is touched.
        if (context == null || listMediaType == null || primarySortType == null || secondarySortType == null) {
            future.deliver(params)
            return
        }
        if (future.getFuture()?.isCancelled == true) {
            return
        }
        val stackProduct = params.stackProduct
        val secondStackProduct = params.secondStackProduct
        val state = ProfileHelper.getAccountState(context.contentResolver)
        // The DAO is set to the current profile before either query runs.
        libraryDao.setCurrentProfile(state.dsnId, state.profileType)

        val baseFilters: Array<LibraryDao.QueryFilter> = buildBaseFilters(params).toTypedArray()
        val baseResult = libraryDao.queryProducts(
            listMediaType.daoMediaType, primarySortType.daoSortType, *baseFilters
        )
        val keys = readProductKeys(context, baseResult, state.dsnId, primarySortType)

        baseResult?.close()

        // The display query lists the whole section when no stack is given. MY_SHELVES uses only
        // DTO_KEY_ONLY; other sections use every filter from params. Otherwise it lists a shelf's
        // items, a nested stack on a shelf, or a stack's or series's items. The stack-item queries
        // return bare cursors, wrapped here into WrappedCursorHolder so readProductKeys can read
        // them.
        val queryResult = if (stackProduct == null) {
            if (listMediaType == LibrarySection.MY_SHELVES) {
                libraryDao.queryProducts(
                    listMediaType.daoMediaType,
                    primarySortType.daoSortType,
                    LibraryDao.ProductFilter.DTO_KEY_ONLY
                )
            } else {
                val filters: Array<LibraryDao.QueryFilter> =
                    buildFilters(params, false).toTypedArray()
                libraryDao.queryProducts(
                    listMediaType.daoMediaType, primarySortType.daoSortType, *filters
                )
            }
        } else {
            if (stackProduct.isShelfStack()) {
                if (secondStackProduct == null) {
                    libraryDao.queryShelfItems(
                        stackProduct.getShelfId(),
                        primarySortType.daoSortType
                    )?.let { WrappedCursorHolder(it) }
                } else {
                    libraryDao.queryShelfStackItems(
                        LibrarySection.SHELF_ITEM_SET.daoMediaType,
                        primarySortType.daoSortType,
                        stackProduct.getShelfId(),
                        secondStackProduct.getStackSelector()
                    )?.let { WrappedCursorHolder(it) }
                }
            } else if (stackProduct.isStack() || stackProduct.isSeries()) {
                val filters: Array<LibraryDao.QueryFilter> = buildFilters(params, true).toTypedArray()
                // With a nested stack, the stack's sort, selector and author come from
                // secondStackProduct, and its items take the primary sort for both.
                if (secondStackProduct == null) {
                    libraryDao.querySubStackItemSet(
                        listMediaType.daoMediaType,
                        secondarySortType.daoSortType,
                        stackProduct.getStackSelector(),
                        primarySortType.daoSortType,
                        stackProduct.getMainAuthorFirstName(),
                        stackProduct.getMainAuthorLastName(),
                        *filters
                    )?.let { WrappedCursorHolder(it) }
                } else {
                    libraryDao.querySubStackItemSet(
                        listMediaType.daoMediaType,
                        primarySortType.daoSortType,
                        secondStackProduct.getStackSelector(),
                        primarySortType.daoSortType,
                        secondStackProduct.getMainAuthorFirstName(),
                        secondStackProduct.getMainAuthorLastName(),
                        *filters
                    )?.let { WrappedCursorHolder(it) }
                }
            } else {
                // Any other stackProduct has no item query, and the task ends with
                // deliver(params).
                Log.d("LibraryProductRepository", "queryProducts(): stackProduct is not a stack")
                future.deliver(params)
                return
            }
        }
        // The cursor is closed before returning on cancellation, so it is not left open.
        if (future.getFuture()?.isCancelled == true) {
            queryResult?.close()
            return
        }
        val _dsnId = state.dsnId
        val _keys = readProductKeys(context, queryResult, _dsnId, primarySortType)
        // Sections come from the base keys, not the displayed ones, so the tabs follow the base
        // filters while their contents follow the user's toggles.
        val allMediaTypes = collectMediaTypes(context, keys)

        var totalCount: Int = 0
        queryResult?.let {
            totalCount = it.totalCount
        }
        queryResult?.close()

        ProductCache.preload(
            context,
            _keys,
            0,
            16,
            _dsnId
        )

        // Reaches two wrappers deep to find the ExtraColumnCursor that a stacked query hands back.
        // If any layer is not the expected type, or a stack's items were queried, isTopLevelCursor
        // is false.
        var cursor = queryResult?.wrappedCursor
        cursor = if (cursor is CursorWrapper) cursor.wrappedCursor else null
        val extraColumnCursor = if (cursor is ExtraColumnCursor) cursor else null
        val isTopLevelCursor =
            if (extraColumnCursor != null && stackProduct == null) true else false
        // isTopLevelCursor is passed as collectSortTag. Single-item stacks therefore stay stacks
        // in a top-level listing and are flattened, and tagged under title sort, inside a stack or
        // shelf.
        val allProducts = MediaGroupedProducts.build(
            _keys,
            totalCount,
            desiredMediaType = filterMediaTypes(
                listMediaType, params.archivedOnly, allMediaTypes.toTypedArray()
            ),
            primarySortType, isTopLevelCursor, true
        )

        val charIndexes: MutableMap<LibrarySection, FastScrollSections?> =
            mutableMapOf()
        // With alphabet scroll on, each section's FastScrollSections is built from its grouped
        // keys in primary sort order; a section without a key list stores null.
        if (params.supportAlphabetScroll) {
            allProducts.getMediaTypes().forEach { mediaType ->
                val keysForMediaType = allProducts.getKeys(mediaType = mediaType)
                val charIndex = keysForMediaType?.let { keys ->
                    FastScrollSections.create(
                        primarySortType.daoSortType, keys
                    )
                }
                charIndexes[mediaType] = charIndex
            }
        }
        // the future maybe cancelled when we process the result of querying
        if (future.getFuture()?.isCancelled == true) return
        future.postResult(
            SortedCharIndexedProducts(allProducts, _dsnId, primarySortType, charIndexes)
        )
    }

    /**
     * Same guard as queryProductsSafely: an Exception is logged and future gets deliver(Unit), as
     * in the empty-list case.
     */
    private fun updateShelfItemPositionsSafely(
        params: UpdateShelfItemPositionParams,
        future: Promise<Unit>
    ) {
        try {
            this.updateShelfItemPositionsInternal(params, future)
        } catch (e: Exception) {
            Log.d("LibraryProductRepository", "updateShelvesPosition(): $e")
            e.printStackTrace()
            future.deliver(Unit)
        }
    }

    /**
     * An Exception is logged and future gets deliver(false), the same value as for an empty list.
     */
    private fun updateShelfPositionsSafely(
        params: UpdateShelfPositionParams,
        future: Promise<Boolean>
    ) {
        try {
            this.updateShelfPositionsInternal(params, future)
        } catch (e: Exception) {
            Log.d("LibraryProductRepository", "updateShelvesPosition(): $e")
            e.printStackTrace()
            future.deliver(false)
        }
    }

    /**
     * Submits queryProductsInternal to the shared executor with every argument passed through, and
     * attaches the resulting Future to the promise.
     */
    fun queryParentProductsAsync(
        context: Context?, parentSortType: LibraryDao.DaoSortType, mediaType: Int, ownStatus: String?,
        needProdDtoAdditionalData: Boolean, productTitleAndAuthor: String?,
        removeSynopsisClause: String?, childSortType: LibraryDao.DaoSortType?
    ): Promise<ParentProducts> {
        val promise = Promise<ParentProducts>()
        promise.setFuture(executor.submit(Runnable {
            queryProductsInternal(
                context, parentSortType, mediaType, ownStatus,
                needProdDtoAdditionalData, productTitleAndAuthor, removeSynopsisClause,
                childSortType, promise
            )
        }))
        return promise
    }

    /**
     * One item's new position on the shelf named by UpdateShelfItemPositionParams.shelfId.
     */
    data class ShelfItemPosition(val shelfItemEan: String, val position: Int)

    /**
     * Positions for items of one shelf, written in list order through libraryDao and followed by
     * one syncShelves call.
     */
    data class UpdateShelfItemPositionParams(
        val libraryDao: LibraryDao,
        val shelfId: String,
        val shelfItemsPositionList: List<ShelfItemPosition>
    )

    data class ShelfPosition(val shelfId: String, val position: Int)

    /**
     * New positions for whole shelves, written in list order through libraryDao.
     */
    data class UpdateShelfPositionParams(
        val libraryDao: LibraryDao,
        val shelfPositionList: List<ShelfPosition>
    )
}
