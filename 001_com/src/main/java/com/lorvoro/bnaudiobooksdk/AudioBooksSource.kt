/*
 * Builds a list of playable media items from the library's audiobooks and tells one listener
 * whether loading found any. startRefresh launches a coroutine on the main dispatcher. That
 * coroutine reads and converts cursor rows on the IO dispatcher, stores the list, and sets state
 * to 2 or 3. setState invokes the stored listener only for those two states. observeLoaded answers
 * at once from the current state, or keeps the callback while the state is 1. markLoading puts the
 * state back to 1 without notifying anyone.
 */
package com.lorvoro.bnaudiobooksdk

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductCursor
import com.bn.nook.model.product.ProductHelper
import com.lorvoro.library.common.dao.LibraryDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioBooksSource {
    /**
     * Only one listener is held. A later observeLoaded call made while the state is 1 replaces it.
     * It is never cleared after being invoked, so it fires again on every later move to state 2 or
     * 3.
     */
    private var stateListener: ((Boolean) -> Unit)? = null
    /**
     * With a SupervisorJob, a failing refresh coroutine does not cancel the scope, so later
     * startRefresh calls can still launch.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // 1: not loaded yet, 2: loaded with items, 3: loaded without items
    private var state: Int = 1
    private var items: List<MediaBrowserCompat.MediaItem> = emptyList()

    /**
     * Any exception from the query is logged and turned into null, which loadPlayableItems treats
     * like an empty library.
     */
    private fun fetchLibraryAudioBooks(): ProductCursor? {
        try {
            return LibraryDao(NookApplication.getContext(), true).queryProducts(
                LibraryDao.ProductFilter.AUDIOBOOKS,
                LibraryDao.SortOrder.MOST_RECENT,
                LibraryDao.StackMode.WITHOUT_STACKS
            )
        } catch (e: Exception) {
            Log.e("AudioBooksSource", "Exception fetching audio books from library: " + e)
            return null
        }
    }

    /**
     * A null product or coverUrl gives Uri.EMPTY instead of null, so toCoverUri always receives a
     * Uri.
     */
    private fun parseCoverUri(product: Product?): Uri {
        val cover = product?.coverUrl
        return if (cover != null) Uri.parse(cover) else Uri.EMPTY
    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows, and
     * refreshItems maps that to state 3.
     */
    private suspend fun loadPlayableItems(): List<MediaBrowserCompat.MediaItem>? {
        return withContext(Dispatchers.IO) {
            val items = ArrayList<MediaBrowserCompat.MediaItem>()
            val cursor = fetchLibraryAudioBooks()
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val product = ProductHelper.getProductFromCursorAt(cursor, cursor.getPosition())
                        val downloadLabel = product.downloadLabel
                        // An empty label counts as absent: a label of "" gives status 0, and any
                        // non-empty label gives 2.
                        val status = if (downloadLabel != null && downloadLabel.length != 0) 2L else 0L
                        val extras = Bundle()
                        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
                        extras.putLong("android.media.extra.DOWNLOAD_STATUS", status)
                        val metadata = MediaDescriptionCompat.Builder()
                            .setTitle(product.title)
                            .setSubtitle(product.subtitle)
                            .setMediaId(product.mediaId)
                            .setExtras(extras)
                            .setIconUri(AndroidAutoCoverImageProvider.toCoverUri(parseCoverUri(product)))
                            .build()
                        items.add(MediaBrowserCompat.MediaItem(metadata, 2))
                    } while (cursor.moveToNext())
                }

                cursor.close()
            }

            if (items.size <= 0) null else items
        }
    }

    /**
     * The list is assigned before setState, so a listener that calls getItems inside its callback
     * sees the new list.
     */
    private suspend fun refreshItems() {
        val fresh = loadPlayableItems()
        if (fresh != null) {
            items = fresh
            setState(2)
        } else {
            items = emptyList()
            setState(3)
        }
    }

    /**
     * Values other than 2 and 3 are stored silently. The listener receives true for 2 and false
     * for 3.
     */
    fun setState(newState: Int) {
        if (newState != 2 && newState != 3) {
            state = newState
            return
        } else {
            state = newState
            val callback = stateListener
            if (callback != null) {
                callback.invoke(newState == 2)
            }

            return
        }
    }

    fun getItems(): List<MediaBrowserCompat.MediaItem> {
        return items
    }

    fun markLoading() {
        setState(1)
        return
    }

    /**
     * Returns true when the callback ran immediately, and false when it was stored for a later
     * setState(2) or setState(3).
     */
    fun observeLoaded(callback: (Boolean) -> Unit): Boolean {
        if (state == 1) {
            stateListener = callback
            return false
        } else {
            callback.invoke(state != 3)
            return true
        }
    }

    fun startRefresh() {
        // Each call launches its own coroutine, and overlapping refreshes are not serialized. Both
        // finish on the main dispatcher, and whichever finishes last sets items and state.
        scope.launch { refreshItems() }
    }
}
