/*
 * Runs library queries and selection changes for the manage-content screens on one background
 * thread and reports each outcome through a Promise. Each public *Async method queues a task on a
 * single-thread executor. Load, search and browse read product keys from a LibraryDao cursor
 * through iterateCursor, which builds one ProductDTOKey per row with a sort character from
 * getSortChar. They then group the keys by media type and resolve the promise with a result
 * object. Load, search, browse and action tasks reject the promise with the request itself when
 * required inputs are missing. Search and browse can also split keys into selected and selectable
 * maps via indexKey, and executeAction turns two key maps into adds and deletes for the
 * ContentSelectInterface.
 */
package com.lorvoro.lib.library

import android.content.Context
import android.database.Cursor
import app.index.SortedCharMap
import app.model.ProfileHelper
import app.product.ProductCache
import app.ui.LibraryUtils
import async.Promise
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.lorvoro.lib.library.LibraryResults.MediaGroupedProducts
import com.lorvoro.lib.library.manage.ContentSelectInterface
import com.lorvoro.lib.library.manage.ProfileTransferInterface
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.library.common.dao.WrappedCursorHolder
import com.peldavex.entity.ProductDTOKey
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import app.library.base.TitlesResult

object ManageContentRepository {

    /**
     * Input for searchAsync and browseAsync. Browse needs manager, mediaType and sortType, while
     * search needs only manager and sortType and always queries LibrarySection.ALL. isSortedChars
     * and isCollectKeys are read only by browse.
     */
    class SearchParams(val libraryDao: LibraryDao, val manager: ContentSelectInterface?) {
        var mediaType: LibrarySection? = null
        var sortType: LibrarySortType? = null

        var isSortedChars: Boolean = false
        var isCollectKeys: Boolean = false
        var extras: Map<String, Any>? = null
    }

    /**
     * Grouped keys from a search or browse, plus the selected map (keys) and the selectable map
     * (secondaryKeys). Both maps are null when browse is not collecting keys. The timestamp field
     * is filled with the profile id the query ran for.
     */
    class SearchResult(
        products: MediaGroupedProducts,
        val timestamp: Long,
        val sortType: LibrarySortType,
        val searchText: String?,
        val keys: Map<String, ProductDTOKey>?,
        val secondaryKeys: Map<String, ProductDTOKey>?,
        private val sortedCharMap: Map<LibrarySection, SortedCharMap?>
    ) : MediaGroupedProducts(products) {

        /**
         * Builds one page for a media type from the grouped keys. A type with no keys yields an
         * empty list and a count of 0 rather than null. The sort character index is null unless
         * browse built one for that type.
         */
        fun toPage(mediaType: LibrarySection?): TitlesResult? {
            if (mediaType == null) return null

            val products: List<ProductDTOKey> = getKeys(mediaType) ?: emptyList()
            val totalCount = getTotalCount2(mediaType) ?: 0

            return TitlesResult(products, timestamp, mediaType, sortType, getSortedChars(mediaType), totalCount)
        }

        private fun getSortedChars(mediaType: LibrarySection): SortedCharMap? {
            return sortedCharMap[mediaType]
        }
    }

    /**
     * Input for loadLibraryAsync. Manager, sortType, secondarySortType and product must all be set
     * or the load is rejected. isArchivedOnly matters only when isFilterDeleted is true.
     */
    class LoadParams(val libraryDao: LibraryDao, val manager: ContentSelectInterface?) {
        var sortType: LibrarySortType? = null
        var secondarySortType: LibrarySortType? = null
        var query: String? = null
        var product: Product? = null

        var isFilterDeleted: Boolean = false
        var isArchivedOnly: Boolean = false
    }

    /**
     * Result of a load: label carries the product's stackId and title carries the request query.
     * Unlike SearchResult.toPage, pages built here never carry sort characters.
     */
    class LoadResult(
        products: MediaGroupedProducts,
        val timestamp: Long,
        val sortType: LibrarySortType,
        val label: String?,
        val title: String?
    ) : MediaGroupedProducts(products) {

        fun toPage(mediaType: LibrarySection?): TitlesResult? {
            if (mediaType == null) return null

            val products: List<ProductDTOKey> = getKeys(mediaType) ?: emptyList()
            val totalCount = getTotalCount2(mediaType) ?: 0

            return TitlesResult(products, timestamp, mediaType, sortType, null, totalCount)
        }
    }

    /**
     * updateCount is the number of keys that differ between the original and selected sets, as
     * computed by countUpdates.
     */
    class CountResult(val updateCount: Int, val extraInfo: String?)

    class ActionRequest(val libraryDao: LibraryDao, val manager: ContentSelectInterface?) {
        var previousKeys: Map<String, ProductDTOKey>? = null
        var currentKeys: Map<String, ProductDTOKey>? = null
    }

    /**
     * delay is the value returned by the manager's performAction, passed through unchanged.
     */
    class ActionResult(val delay: Int)

    /**
     * There is only one worker thread, so every load, search, browse, count and action runs in
     * submission order and never overlaps another. A slow query therefore holds back every request
     * queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Returns at once and settles the promise later on the worker thread. The submitted task's
     * Future is attached to the promise through setFuture.
     */
    fun loadLibraryAsync(context: Context?, request: LoadParams): Promise<LoadResult?> {
        val promise = Promise<LoadResult?>()

        val task = executor.submit {
            runLoad(context, request, promise)
        }

        promise.setFuture(task)

        return promise
    }

    fun searchAsync(context: Context?, request: SearchParams, searchText: String): Promise<SearchResult?> {
        val promise: Promise<SearchResult?> = Promise<SearchResult?>()

        val task: Future<*> = executor.submit(Runnable { runSearch(context, request, searchText, promise) }
        )
        promise.setFuture(task)

        return promise
    }

    fun executeAsync(context: Context?, request: ActionRequest): Promise<ActionResult?> {
        val promise = Promise<ActionResult?>()

        val task = executor.submit {
            runAction(context, request, promise)
        }

        promise.setFuture(task)

        return promise
    }

    /**
     * Unlike the other async methods, this one does not attach the Future to the promise. The
     * promise is always resolved, never rejected.
     */
    fun countAsync(manager: ContentSelectInterface, originalKeys: Set<String>?, selectedKeys: Map<String, ProductDTOKey>?): Promise<CountResult> {
        val promise: Promise<CountResult> = Promise<CountResult>()

        executor.submit { countUpdates(manager, selectedKeys, originalKeys, promise) }

        return promise
    }

    fun browseAsync(context: Context?, request: SearchParams): Promise<SearchResult?> {
        val promise: Promise<SearchResult?> = Promise<SearchResult?>()

        val task: Future<*> = executor.submit(Runnable { runBrowse(context, request, promise) }
        )
        promise.setFuture(task)

        return promise
    }

    private fun loadLibrary(context: Context?, request: LoadParams, promise: Promise<LoadResult?>) {
        val manager = request.manager
        val mediaType = LibrarySection.ALL
        val sortType = request.sortType
        val secondarySortType = request.secondarySortType
        val product = request.product
        // If any of these inputs is missing, no query runs and the promise is rejected with the
        // request object.
        if (context != null && manager != null && sortType != null && secondarySortType != null && product != null) {
            val profileId = ProfileHelper.getCurrentProfile(context.contentResolver).profileId
            val query = request.query
            // Search columns are added only for a non-empty query, so a null or empty query loads
            // every matching row.
            val searchColumns = if (!query.isNullOrEmpty()) {
                LibraryDao.createSearchColumns(query, request.libraryDao.buildSearchTerm(query))
            } else {
                null
            }
            // Profile-transfer managers get their extra columns in the cursor, and the same flag
            // is passed on to the DAO query.
            val isProfileTransfer = manager is ProfileTransferInterface
            val extraColumns = if (isProfileTransfer) {
                LibraryDao.ExtraColumns(null, *ProfileTransferInterface.EXTRA_COLUMNS)
            } else {
                null
            }
            // With isFilterDeleted set, rows are narrowed to archived-only or unarchived-only.
            // Otherwise only deleted rows are excluded.
            val filter = if (request.isFilterDeleted) {
                if (request.isArchivedOnly) LibraryDao.QueryFlag.ARCHIVED_ONLY else LibraryDao.QueryFlag.UNARCHIVED_ONLY
            } else {
                LibraryDao.QueryFlag.NOT_DELETED
            }
            // Always uses media type ALL and no stacks, and passes the product's stack, series and
            // subscription fields to the DAO. sortType is the DAO's primary sort, but
            // secondarySortType drives the sort characters and the grouping below.
            val cursor = request.libraryDao.queryProducts(
                mediaType.daoMediaType, sortType.daoSortType, null, isProfileTransfer,
                product.stackType, product.stackId, secondarySortType.daoSortType,
                LibraryDao.StackMode.WITHOUT_STACKS, 0, product.isSeries || product.isSubscription,
                product.seriesId, product.subscriptionId, filter, extraColumns, searchColumns,
                LibraryDao.QueryFlag.DTO_KEY_ONLY
            )
            val keys = ArrayList<ProductDTOKey>()
            iterateCursor(
                context, cursor, profileId, secondarySortType,
                { mapCursorRow(manager, mediaType, request, it) },
                { addKey(keys, it) }
            )
            // The total count comes from the cursor, so it must be read before the cursor is
            // closed.
            val totalCount = cursor?.totalCount ?: 0
            cursor?.close()
            ProductCache.prefetch(context, keys, 0, 16, profileId)
            val products = MediaGroupedProducts.group(keys, totalCount, manager.desiredMediaType, secondarySortType, false, false)
            // The profile id fills the timestamp field of the result.
            promise.resolve(LoadResult(products, profileId, secondarySortType, product.stackId, request.query))
            return
        }
        promise.reject(request)
    }

    private fun runLoad(context: Context?, request: LoadParams, promise: Promise<LoadResult?>) {
        loadLibrary(context, request, promise)
    }

    private fun loadSearch(context: Context?, request: SearchParams, searchText: String, promise: Promise<SearchResult?>) {
        val manager = request.manager
        val mediaType = LibrarySection.ALL
        val sortType = request.sortType
        // Search needs only manager and sortType; without either, the promise is rejected with the
        // request.
        if (context != null && manager != null && sortType != null) {
            val profileId = ProfileHelper.getCurrentProfile(context.contentResolver).profileId
            val libraryDao = request.libraryDao
            // The extra stackTitle column picks subscriptionTitle for subscription rows and title
            // for all other rows.
            val extraColumns = LibraryDao.ExtraColumns(
                null,
                "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle"
            )
            val cursor = libraryDao.searchProducts(
                mediaType.daoMediaType, sortType.daoSortType, LibraryDao.StackMode.WITHOUT_STACKS, searchText, 100,
                LibraryDao.QueryFlag.NOT_DELETED, LibraryDao.QueryFlag.SHOW_EVERYTHING_ELSE,
                LibraryDao.ProfileFilter(profileId), LibraryDao.QueryFlag.DTO_KEY_ONLY, extraColumns
            )
            val keys = ArrayList<ProductDTOKey>()
            val primaryKeys = LinkedHashMap<String, ProductDTOKey>()
            val secondaryKeys = LinkedHashMap<String, ProductDTOKey>()
            // Each accepted row goes into the flat list and is also filed into the selected or
            // selectable map by indexKey.
            iterateCursor(
                context, cursor, profileId, sortType,
                { mapSearchRow(manager, mediaType, request, it) },
                { addSearchKey(keys, primaryKeys, secondaryKeys, manager, profileId, mediaType, sortType, it) }
            )
            val totalCount = cursor?.totalCount ?: 0
            cursor?.close()
            val products = MediaGroupedProducts.group(keys, totalCount, manager.desiredMediaType, sortType, false, false)
            // No sort character map is built for search, so its pages carry none.
            promise.resolve(SearchResult(products, profileId, sortType, searchText, primaryKeys, secondaryKeys, LinkedHashMap()))
            return
        }
        promise.reject(request)
    }

    private fun runSearch(context: Context?, request: SearchParams, searchText: String, promise: Promise<SearchResult?>) {
        loadSearch(context, request, searchText, promise)
    }

    private fun executeAction(context: Context?, request: ActionRequest, promise: Promise<ActionResult?>) {
        val manager = request.manager
        Log.d("ManageContentRepository", "ActionExecute: context = $context, manager = $manager")
        if (context != null && manager != null) {
            val state = ProfileHelper.getCurrentProfile(context.contentResolver)
            // adds are keys present in currentKeys but not in previousKeys, and deletes are the
            // reverse. Both are empty when either map is null. Example: previous {a, b} and
            // current {b, c} give adds {c} and deletes {a}.
            val adds: Set<String> = request.previousKeys?.let { previous ->
                request.currentKeys?.keys?.toMutableSet()?.apply { removeAll(previous.keys) }
            } ?: emptySet()
            val deletes: Set<String> = request.previousKeys?.let { previous ->
                request.currentKeys?.let { current ->
                    previous.keys.toMutableSet().apply { removeAll(current.keys) }
                }
            } ?: emptySet()
            Log.d("ManageContentRepository", "ActionExecute: adds.size = ${adds.size}, deletes.size = ${deletes.size}")
            // The manager receives both full maps as well as the two difference sets.
            val delay = manager.performAction(
                context, request.libraryDao, state, request.previousKeys, request.currentKeys, adds, deletes
            )
            promise.resolve(ActionResult(delay))
            return
        }
        promise.reject(request)
    }

    private fun runAction(context: Context?, request: ActionRequest, promise: Promise<ActionResult?>) {
        executeAction(context, request, promise)
    }

    private fun loadBrowse(context: Context?, request: SearchParams, promise: Promise<SearchResult?>) {
        val manager = request.manager
        val mediaType = request.mediaType
        val sortType = request.sortType
        if (context != null && manager != null && mediaType != null && sortType != null) {
            // A profile-transfer manager supplies its own account state; any other manager uses
            // the current profile.
            val state = if (manager is ProfileTransferInterface) {
                manager.accountState
            } else {
                ProfileHelper.getCurrentProfile(context.contentResolver)
            }
            val cursor = manager.queryContent(request.libraryDao, state, mediaType, sortType)
            // The two maps exist only when isCollectKeys is set, and addBrowseKey indexes keys
            // only in that case too.
            val primaryKeys: MutableMap<String, ProductDTOKey>? = if (request.isCollectKeys) LinkedHashMap() else null
            val secondaryKeys: MutableMap<String, ProductDTOKey>? = if (request.isCollectKeys) LinkedHashMap() else null
            val keys = ArrayList<ProductDTOKey>()
            iterateCursor(
                context, cursor, state.profileId, sortType,
                { mapBrowseRow(manager, mediaType, request, it) },
                { addBrowseKey(keys, request, primaryKeys, secondaryKeys, state, mediaType, sortType, it) }
            )
            // Only a WrappedCursorHolder reports a total; any other cursor gives a total of 0.
            val totalCount = (cursor as? WrappedCursorHolder)?.totalCount ?: 0
            cursor?.close()
            ProductCache.prefetch(context, keys, 0, 16, state.profileId)
            val products = MediaGroupedProducts.group(keys, totalCount, manager.desiredMediaType, sortType, false, false)
            val sortedCharMap = LinkedHashMap<LibrarySection, SortedCharMap?>()
            // One SortedCharMap is built per media type present, and a type whose keys are null
            // maps to null. Without isSortedChars the map stays empty, so toPage gets null sort
            // characters.
            if (request.isSortedChars) {
                for (type in products.mediaTypes) {
                    val typeKeys = products.getKeys(type)
                    sortedCharMap[type] = if (typeKeys != null) SortedCharMap.create(sortType.daoSortType, typeKeys) else null
                }
            }
            promise.resolve(SearchResult(products, state.profileId, sortType, null, primaryKeys, secondaryKeys, sortedCharMap))
            return
        }
        promise.reject(request)
    }

    private fun runBrowse(context: Context?, request: SearchParams, promise: Promise<SearchResult?>) {
        loadBrowse(context, request, promise)
    }

    // Counts the keys that differ between the original and the current selection.
    private fun countUpdates(
        manager: ContentSelectInterface,
        selectedKeys: Map<String, ProductDTOKey>?,
        originalKeys: Set<String>?,
        promise: Promise<CountResult>
    ) {
        // extraInfo is built even when one of the key sets is null.
        val extraInfo: String? = manager.buildExtraInfo(selectedKeys)
        if (originalKeys != null && selectedKeys != null) {
            val keys: Set<String> = selectedKeys.keys
            // An empty original set means every selected key counts as a change.
            val count = if (originalKeys.isEmpty()) {
                keys.size
            } else {
                val remaining = keys.toMutableSet()
                remaining.removeAll(originalKeys)
                // unchanged is the overlap between selected and original, and subtracting it twice
                // from the two sizes leaves the symmetric difference. Example: original {a, b, c}
                // and selected {b, c, d, e} give remaining {d, e}, unchanged 2, and count 4 + 3 -
                // 4 = 3, namely a, d and e.
                val unchanged = keys.size - remaining.size
                keys.size + originalKeys.size - unchanged * 2
            }
            promise.resolve(CountResult(count, extraInfo))
            return
        }

        // When either set is null, nothing counts as changed.
        promise.resolve(CountResult(0, extraInfo))
    }

    /**
     * Reads per-row extra data through the manager; load uses the secondary sort type here,
     * matching the sort characters.
     */
    private fun mapCursorRow(manager: ContentSelectInterface, mediaType: LibrarySection?, request: LoadParams, cursor: Cursor): Any? {
        return manager.readExtra(cursor, mediaType, request.secondarySortType)
    }

    private fun addKey(keys: MutableList<ProductDTOKey>, key: ProductDTOKey) {
        keys.add(key)
    }

    private fun mapSearchRow(manager: ContentSelectInterface, mediaType: LibrarySection?, request: SearchParams, cursor: Cursor): Any? {
        return manager.readExtra(cursor, mediaType, request.sortType)
    }

    private fun addSearchKey(keys: MutableList<ProductDTOKey>, primaryKeys: MutableMap<String, ProductDTOKey>, secondaryKeys: MutableMap<String, ProductDTOKey>, manager: ContentSelectInterface, timestamp: Long, mediaType: LibrarySection?, sortType: LibrarySortType, key: ProductDTOKey) {
        keys.add(key)
        indexKey(primaryKeys, secondaryKeys, manager, key, timestamp, mediaType, sortType)
    }

    private fun mapBrowseRow(manager: ContentSelectInterface, mediaType: LibrarySection?, request: SearchParams, cursor: Cursor): Any? {
        return manager.readExtra(cursor, mediaType, request.sortType)
    }

    /**
     * Browse passes state.id as the timestamp to indexKey, while the key itself was built with
     * state.profileId.
     */
    private fun addBrowseKey(keys: MutableList<ProductDTOKey>, request: SearchParams, primaryKeys: MutableMap<String, ProductDTOKey>?, secondaryKeys: MutableMap<String, ProductDTOKey>?, state: ProfileHelper.AccountState, mediaType: LibrarySection?, sortType: LibrarySortType, key: ProductDTOKey) {
        keys.add(key)
        if (request.isCollectKeys) {
            indexKey(primaryKeys, secondaryKeys, request.manager, key, state.id, mediaType, sortType)
        }
    }

    /**
     * Files a key under its manageKey: into primaryKeys if the manager reports it selected,
     * otherwise into secondaryKeys if it is selectable, otherwise nowhere. A null manager or null
     * key does nothing, and a null map simply skips its put.
     */
    private fun indexKey(primaryKeys: MutableMap<String, ProductDTOKey>?, secondaryKeys: MutableMap<String, ProductDTOKey>?, manager: ContentSelectInterface?, key: ProductDTOKey?, timestamp: Long, mediaType: LibrarySection?, sortType: LibrarySortType?) {
        if (manager == null) {
            return
        }
        if (key == null) {
            return
        } else if (key.isStack) {
            val itemCount = key.stackItemCount
            for (i in 0..<itemCount) {
                indexKey(primaryKeys, secondaryKeys, manager, key.stackItemAt(i), timestamp, mediaType, sortType)
            }
        }

        // Keys without a manageKey are never indexed.
        val manageKey = key.manageKey ?: return

        // Selection wins over selectability. On a duplicate manageKey, the later key replaces the
        // value, but the LinkedHashMap keeps the entry in its first position.
        if (manager.isSelected(key)) {
            primaryKeys?.put(manageKey, key)
        } else if (manager.isSelectable(key)) {
            secondaryKeys?.put(manageKey, key)
        }
    }

    /**
     * Walks the rows from the first one and builds a ProductDTOKey from each, using the row's sort
     * character and the extra data returned by function. Every usable key is handed to function1.
     * A null or empty cursor does nothing, and the cursor is not closed here, so callers close it.
     */
    private fun iterateCursor(context: Context?, cursor: Cursor?, timestamp: Long, sortType: LibrarySortType?, function: (Cursor) -> Any?, function1: (ProductDTOKey) -> Unit) {
        if (cursor == null) {
            return
        } else if (!cursor.moveToFirst()) {
            return
        }

        do {
            val key =
                ProductDTOKey.from(cursor, timestamp, getSortChar(context, cursor, sortType), function)
            // In a do-while loop, continue jumps to the moveToNext check, so a skipped row still
            // advances the cursor. Rows with no key or no EAN are dropped.
            if (key == null) {
                continue
            } else if (key.ean.isNullOrEmpty()) {
                continue
            }

            function1.invoke(key)
        } while (cursor.moveToNext())
    }

    /**
     * Returns null when the cursor is null or the column is absent, since getColumnIndex gives -1
     * in that case.
     */
    private fun getIntColumn(cursor: Cursor?, columnName: String): Int? {
        var value: Int? = null

        cursor?.let {
            val index = it.getColumnIndex(columnName)
            if (index != -1) {
                value = it.getInt(index)
            }
        }

        return value
    }

    /**
     * Returns null for a null cursor or a missing column, and also when the stored value itself is
     * null.
     */
    private fun getStringColumn(cursor: Cursor?, columnName: String): String? {
        var value: String? = null

        cursor?.let {
            val index = it.getColumnIndex(columnName)
            if (index != -1) {
                value = it.getString(index)
            }
        }

        return value
    }

    // Title sorts group by the first letter after a leading article, author sorts by the last name.
    private fun getSortChar(context: Context?, cursor: Cursor?, sortType: LibrarySortType?): Char {
        if (cursor == null) {
            return ' '
        } else if (sortType == null) {
            return ' '
        } else if (LibraryUtils.isTitleSort(sortType)) {
            val itemCount = getIntColumn(cursor, "stackItemCount") ?: 0
            val stackType = getIntColumn(cursor, "stackType") ?: 0
            val isSubscription = getIntColumn(cursor, "isSubscription")
            val subscribed = isSubscription != null && isSubscription == 1

            // Stacks use the stack name, subscriptions (isSubscription = 1) use the subscription
            // title, and other rows use the title. Missing int columns default to 0 or to not
            // subscribed.
            val name = if (ProductDTOKey.isStack(stackType, itemCount)) {
                ProductDTOKey.getStackName(context, cursor, stackType)
            } else if (subscribed) {
                getStringColumn(cursor, "subscriptionTitle")
            } else {
                getStringColumn(cursor, "title")
            }

            // The name is uppercased in the default locale and trimmed, then at most one leading
            // article is removed. Example: "The Hobbit" becomes "THE HOBBIT", then "HOBBIT",
            // giving 'H'. "ANT" is untouched because only "AN " with its trailing space matches.
            val sort = (if (name != null) {
                name.uppercase(Locale.getDefault()).trim()
            } else {
                ""
            }).let {
                if (it.startsWith("THE ")) {
                    it.replaceFirst("THE ", "")
                } else if (it.startsWith("A ")) {
                    it.replaceFirst("A ", "")
                } else if (it.startsWith("AN ")) {
                    it.replaceFirst("AN ", "")
                } else {
                    it
                }
            }

            return normalizeChar(sort)
        } else if (LibraryUtils.isAuthorSort(sortType)) {
            return normalizeChar(getStringColumn(cursor,"mainAuthorLastName")?.trim())
        } else {
            // Every other sort type gets a blank.
            return ' '
        }
    }

    // Digits map to '#', anything outside A-Z to '\u2042'.
    private fun normalizeChar(values: String?): Char {
        var value = values

        if (value != null && value.isNotEmpty()) {
            value = value.substring(0, 1).uppercase(Locale.getDefault())
        } else {
            value = " "
        }

        // NFD splits an accented letter into its base letter and a combining mark, so "É" yields
        // 'E'.
        var result: Char = Normalizer.normalize(value, Normalizer.Form.NFD).get(0)
        if ((result in '0'..'9')) {
            result = '#'
        } else if ((result < 'A') || (result >= '[')) {
            result = '\u2042'
        }

        return result
    }
}
