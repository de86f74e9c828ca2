/*
 * Keeps product, doc and entitlement records in three in-memory LRU caches of 2048 entries each
 * and fills them with raw SQL queries against a content provider. preload queries only keys
 * missing from the caches and runs synchronously on the calling thread. getProduct builds a
 * ProductBundle purely from cached data and returns null on any miss. fetchProduct and
 * preloadAsync run that work on two single-thread executors whose queues hand out the newest task
 * first, reporting through a Promise. The evict and clear methods drop entries so that later
 * preloads query them again.
 */
package app.product

import android.content.Context
import androidx.collection.LruCache
import async.Promise
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductBundle
import com.peldavex.entity.DocDTO
import com.peldavex.entity.EntitlementDTO
import com.peldavex.entity.ProductDTO
import com.peldavex.entity.ProductDTOKey
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.LibraryItems as ContentContract
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ProductCache {
    /**
     * Products and docs are keyed by EAN. Entitlements are keyed by entitlementKey, so one EAN can
     * hold one entry per profile.
     */
    private val productCache = LruCache<String, ProductDTO>(2048)
    private val docCache = LruCache<String, DocDTO>(2048)
    private val entitlementCache = LruCache<String, EntitlementDTO>(2048)

    private class PrioritizedTask(
        private val action: () -> Unit
    ) : Runnable {
        private val createdAt: Long = System.currentTimeMillis()

        fun getCreatedAt(): Long = createdAt

        // Any Exception from the action stops here. The executor thread stays alive for the next
        // task, but a promise the action would have completed gets no result.
        override fun run() {
            try {
                action()
            } catch (e: Exception) {
            }
        }
    }

    // Newest tasks are taken first.
    private val priorityComparator = Comparator<Runnable> { r1, r2 ->
        val t1 = (r1 as? PrioritizedTask)?.getCreatedAt() ?: 0L
        val t2 = (r2 as? PrioritizedTask)?.getCreatedAt() ?: 0L
        // PriorityBlockingQueue hands out the smallest element first, and a later timestamp
        // compares as smaller. For tasks created at 1000 and 1005 ms, the 1005 one runs first.
        // Equal stamps compare as 0 and run in no fixed order, and other Runnables count as time
        // 0, so they go last.
        when {
            t2 == t1 -> 0
            t2 > t1 -> 1
            else -> -1
        }
    }

    private val productExecutor = PriorityExecutor(
        PriorityBlockingQueue(10, priorityComparator)
    )

    private val syncExecutor = PriorityExecutor(
        PriorityBlockingQueue(10, priorityComparator)
    )

    /**
     * One core thread and one maximum thread over an unbounded priority queue means tasks run one
     * at a time. A task submitted while no worker exists yet starts the thread directly and
     * bypasses the queue.
     */
    private class PriorityExecutor(
        private val queue: PriorityBlockingQueue<Runnable>
    ) : ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        queue
    )

    /**
     * For example, EAN 9781 with profile 7 gives 9781-7; a null profileId is written into the key
     * as null.
     */
    private fun entitlementKey(ean: String?, profileId: Long?): String {
        return "$ean-$profileId"
    }

    private fun buildEanList(
        keys: List<ProductDTOKey>,
        start: Int,
        count: Int,
        predicate: (String, Boolean) -> Boolean
    ): String {
        val sb = StringBuilder()
        // Visits indexes start through start+count-1, skipping negatives and stopping at the end
        // of the list. With start -2, count 5 and two keys, only indexes 0 and 1 are visited.
        // appendEan decides, using predicate, what each key adds.
        for (i in 0 until count) {
            val index = start + i
            if (index < 0) continue
            if (keys.size <= index) break
            keys[index].appendEan(sb, predicate)
        }
        return sb.toString()
    }

    private fun loadProduct(
        context: Context?,
        key: ProductDTOKey?,
        profileId: Long,
        needEntitlement: Boolean,
        promise: Promise<Product>
    ) {
        if (context == null || key == null) return

        try {
            // Loads just this one key (start 0, count 1) so the cache lookup below can find it.
            preload(context, listOf(key), 0, 1, profileId)
        } catch (e: Exception) {
            // A failed query leaves the caches short, so the lookup below misses.
        }

        val bundle = getProduct(key, profileId, needEntitlement)
        // If the caches still lack a full bundle, or postResult returns null, the promise is
        // completed through deliver with the key instead.
        if (bundle == null || promise.postResult(bundle) == null) {
            promise.deliver(key)
        }
    }

    private fun runLoadProduct(
        context: Context?,
        key: ProductDTOKey?,
        profileId: Long,
        needEntitlement: Boolean,
        promise: Promise<Product>
    ) {
        loadProduct(context, key, profileId, needEntitlement, promise)
    }

    private fun loadDocs(context: Context, keys: List<ProductDTOKey>, start: Int, count: Int) {
        // Only keys with isSideload set and no cached doc are asked for. If none qualify, no query
        // is made.
        val eanList = buildEanList(keys, start, count) { ean, isSideload ->
            isSideload && docCache.get(ean) == null
        }
        if (eanList.isEmpty()) return

        val docUri = ContentContract.EXTERNAL_RAW_QUERY_URI.buildUpon()
            .appendPath("SELECT ${DocDTO.projection} FROM docs WHERE ean IN ($eanList)")
            .build()
        // A null resolver or cursor skips loading, and use closes the cursor afterwards. Rows that
        // do not convert or lack an EAN are dropped.
        context.contentResolver?.query(docUri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val doc = DocDTO.from(cursor)
                    if (doc != null) {
                        val ean = doc.ean
                        if (ean != null) docCache.put(ean, doc)
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    private fun loadEntitlements(
        context: Context,
        keys: List<ProductDTOKey>,
        start: Int,
        count: Int,
        profileId: Long
    ) {
        // The second flag is ignored here. Sideloaded and other keys alike are asked for whenever
        // their entitlement for this profile is not cached.
        val eanList = buildEanList(keys, start, count) { ean, _ ->
            entitlementCache.get(entitlementKey(ean, profileId)) == null
        }
        if (eanList.isEmpty()) return

        val entUri = ContentContract.EXTERNAL_RAW_QUERY_URI.buildUpon()
            .appendPath("SELECT ${EntitlementDTO.projection} FROM entitlements WHERE profileId=$profileId AND ean IN ($eanList)")
            .build()
        context.contentResolver?.query(entUri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val entitlement = EntitlementDTO.from(cursor)
                    if (entitlement != null) {
                        // The cache key comes from the row's own ean and profileId, not from the
                        // requested key.
                        entitlementCache.put(entitlementKey(entitlement.ean, entitlement.profileId), entitlement)
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    private fun loadProducts(context: Context, keys: List<ProductDTOKey>, start: Int, count: Int) {
        // The reverse of loadDocs: only keys with isSideload false and no cached product are asked
        // for.
        val eanList = buildEanList(keys, start, count) { ean, isSideload ->
            !isSideload && productCache.get(ean) == null
        }
        if (eanList.isEmpty()) return

        val uri = ContentContract.EXTERNAL_RAW_QUERY_URI.buildUpon()
            .appendPath("SELECT ${ProductDTO.projection} FROM products WHERE ean IN ($eanList)")
            .build()
        context.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val product = ProductDTO.from(cursor)
                    if (product != null) {
                        val ean = product.ean
                        if (ean != null) productCache.put(ean, product)
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    private fun runLoadProducts(
        context: Context?,
        keys: List<ProductDTOKey>?,
        start: Int,
        count: Int,
        profileId: Long,
        promise: Promise<Unit>
    ) {
        // If preload throws, postResult is skipped and the exception stops in PrioritizedTask.
        preload(context, keys, start, count, profileId)
        promise.postResult(Unit)
    }

    fun evict(ean: String?, profileId: Long?) {
        if (ean == null) return
        productCache.remove(ean)
        docCache.remove(ean)
        entitlementCache.remove(entitlementKey(ean, profileId))
    }

    fun clearAll() {
        productCache.evictAll()
        docCache.evictAll()
        entitlementCache.evictAll()
    }

    fun clearDocs() {
        docCache.evictAll()
    }

    fun getProduct(
        key: ProductDTOKey?,
        profileId: Long,
        needEntitlement: Boolean = true
    ): ProductBundle? {
        if (key == null) return null
        val ean = key.ean ?: return null

        // Sideloaded keys are served from the doc cache and other keys from the product cache.
        // Each bundle therefore carries either a product or a doc, never both.
        if (key.isSideload) {
            val doc = docCache.get(ean) ?: return null
            // An entitlement is required unless needEntitlement is false. A missing entitlement
            // makes the whole result null even when the doc or product is cached.
            if (!needEntitlement) {
                return ProductBundle(key, null, doc, null)
            }
            val entitlement = entitlementCache.get(entitlementKey(ean, profileId)) ?: return null
            return ProductBundle(key, null, doc, entitlement)
        }

        val product = productCache.get(ean) ?: return null
        if (!needEntitlement) {
            return ProductBundle(key, product, null, null)
        }
        val entitlement = entitlementCache.get(entitlementKey(ean, profileId)) ?: return null
        return ProductBundle(key, product, null, entitlement)
    }

    fun fetchProduct(
        context: Context?,
        key: ProductDTOKey?,
        profileId: Long,
        needEntitlement: Boolean = true
    ): Promise<Product> {
        val promise = Promise<Product>()
        // The promise is returned at once. Newer fetches waiting behind a running one are served
        // before older ones.
        productExecutor.execute(
            PrioritizedTask {
                runLoadProduct(context, key, profileId, needEntitlement, promise)
            }
        )
        return promise
    }

    fun preload(context: Context?, keys: List<ProductDTOKey>?, start: Int, count: Int, profileId: Long) {
        if (context == null) return
        if (keys == null) return
        // Runs the three queries in turn on the calling thread. An exception in one skips the ones
        // after it.
        loadProducts(context, keys, start, count)
        loadDocs(context, keys, start, count)
        loadEntitlements(context, keys, start, count, profileId)
    }

    fun preloadAsync(
        context: Context?,
        keys: List<ProductDTOKey>?,
        start: Int,
        count: Int,
        profileId: Long
    ): Promise<Unit> {
        val promise = Promise<Unit>()
        // Uses its own executor, so preloads do not wait behind single-product fetches.
        syncExecutor.execute(
            PrioritizedTask {
                runLoadProducts(context, keys, start, count, profileId, promise)
            }
        )
        return promise
    }

    fun evictProduct(ean: String?) {
        if (ean == null) return
        // Unlike evict, this keeps entitlement entries.
        productCache.remove(ean)
        docCache.remove(ean)
    }
}
