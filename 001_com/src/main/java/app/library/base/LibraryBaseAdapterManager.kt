/*
 * Chooses between two title sources and routes loading, EAN lookup, media type and fast-scroll
 * queries to whichever one the stack-mode flag selects at the moment of each call. The stack-aware
 * source observes a LiveData of TitlesResult, keeps the latest result, builds a
 * LibraryProductAdapter from it and hands it to the host through ManagerCallbacks.showTitles. The
 * other source builds nothing and reports each update as an error. Call setCallbacks before
 * results arrive, since without callbacks no adapter is built and no error is shown. Call
 * setStackMode before loadTitles, because a load observes through the source that is active when
 * it is called.
 */
package app.library.base

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.library.adapter.LibraryProductAdapter
import async.Promise
import com.bn.nook.cloud.iface.Log
import com.bn.nook.views.CharFastScrollBar
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.model.LibraryBaseViewModel
import fastscroll.FastScrollSections

class LibraryBaseAdapterManager {
    interface FastScrollState {
        val isEnabled: Boolean

        fun setEnabled(enabled: Boolean)
    }

    /**
     * itemPosition is the index of the matching key in the loaded list. isStackItem is true when
     * the EAN matched a member inside a stack of more than one item, and then itemPosition points
     * at that stack.
     */
    class LookupResult(isStackItem: Boolean, itemPosition: Int) {
        val isStackItem: Boolean
        val itemPosition: Int

        init {
            this.isStackItem = isStackItem
            this.itemPosition = itemPosition
        }
    }

    /**
     * sortType and libraryType must both be non-null, or no adapter is created for a loaded
     * result.
     */
    interface ManagerCallbacks {
        val sortType: LibrarySortType?

        val libraryType: LibraryViewType?

        val touchListener: View.OnTouchListener?

        val libraryListener: ListChangeListener

        val isStackMode: Boolean

        fun showError()
        fun showTitles(view: LibraryListView, section: LibrarySection, sortType: LibrarySortType)
        fun scrollToPosition(position: Int)
    }

    private interface DataSource {
        val sectionIndex: FastScrollSections?
        val mediaType: LibrarySection?
        val isEmpty: Boolean

        fun load(
            ctx: Context?,
            dataSource: LibraryDataSource,
            type: LibraryBaseViewModel.TitlesType?,
            lifecycle: LifecycleOwner
        ): Promise<Unit?>

        fun findItem(ean: String?): LookupResult?
    }

    /**
     * Every query here returns null or false, so isEmpty stays false and fast scroll shows no
     * sections while this source is active.
     */
    private class EmptyDataSource(private val owner: LibraryBaseAdapterManager) : DataSource {
        override fun load(
            ctx: Context?,
            dataSource: LibraryDataSource,
            type: LibraryBaseViewModel.TitlesType?,
            lifecycle: LifecycleOwner
        ): Promise<Unit?> {
            val promise = Promise<Unit?>()
            // A null type means no LiveData is observed at all.
            val liveData = type?.let { dataSource.getTitlesResult(it) }
            liveData?.observe(
                lifecycle,
                Observer {
                    // Every update of this source is reported as missing titles.
                    Log.d(TAG, "$this titlesResult = null")
                    owner.callbacks?.showError()
                }
            )
            return promise
        }

        override val sectionIndex: FastScrollSections?
            get() = null
        override val mediaType: LibrarySection?
            get() = null
        override val isEmpty: Boolean
            get() = false

        override fun findItem(ean: String?): LookupResult? = null
    }

    private val stackSource: DataSource = object : DataSource {
        // The latest non-null result: null until the first emission, and kept when a later
        // emission is null.
        private var titles: TitlesResult? = null

        override fun load(
            ctx: Context?,
            dataSource: LibraryDataSource,
            type: LibraryBaseViewModel.TitlesType?,
            lifecycle: LifecycleOwner
        ): Promise<Unit?> {
            val promise = Promise<Unit?>()
            val liveData = type?.let { dataSource.getTitlesResult(it) }
            liveData?.observe(
                lifecycle,
                Observer { result ->
                    if (result == null) {
                        Log.d(TAG, "$this titlesKeyResult = null")
                        callbacks?.showError()
                        promise.deliver(null)
                    } else {
                        // Stored before createAdapter so that isEmpty, which reads titles,
                        // reflects this result and not the previous one.
                        titles = result
                        val adapter = createAdapter(ctx, type, result, isEmpty)
                        // Missing callbacks, libraryType or sortType end the load with null and
                        // skip showTitles, though titles already holds the result for findItem and
                        // fast scroll.
                        if (adapter == null) {
                            promise.deliver(null)
                            return@Observer
                        }
                        callbacks?.showTitles(adapter, result.mediaType, result.sortType)
                        promise.postResult(Unit)
                    }
                }
            )
            return promise
        }

        // Scans keys in order and stops at the first match. A plain key, or a stack of at most one
        // item, is matched on its own EAN, and a larger stack is matched on its members. For keys
        // [book "1", stack of "2","3"], "3" gives (true, 1) and "1" gives (false, 0). No match, or
        // no titles yet, gives null.
        override fun findItem(ean: String?): LookupResult? {
            titles?.getKeys()?.forEachIndexed { index, key ->
                if (!key.isStack || key.stackItemCount <= 1) {
                    if (ean == key.ean) {
                        // forEachIndexed is inline, so this return leaves findItem itself.
                        return LookupResult(false, index)
                    }
                    // Moves on to the next key without searching stack members.
                    return@forEachIndexed
                }
                for (i in 0 until key.stackItemCount) {
                    if (ean == key.stackItemAt(i)?.ean) {
                        return LookupResult(true, index)
                    }
                }
            }
            return null
        }

        override val sectionIndex: FastScrollSections?
            get() = titles?.labels
        override val mediaType: LibrarySection?
            get() = titles?.mediaType
        override val isEmpty: Boolean
            get() = titles?.getKeys()?.isEmpty() == true

        private fun createAdapter(
            ctx: Context?,
            type: LibraryBaseViewModel.TitlesType?,
            result: TitlesResult,
            isEmpty: Boolean
        ): LibraryProductAdapter? {
            // Each elvis return aborts with null instead of building an adapter with missing
            // settings.
            val callbacks = callbacks ?: return null
            return LibraryProductAdapter(
                ctx,
                result,
                type,
                callbacks.libraryType ?: return null,
                callbacks.sortType ?: return null,
                true,
                callbacks.isStackMode,
                isEmpty,
                callbacks.touchListener,
                callbacks.libraryListener,
                listener
            )
        }
    }

    private val emptySource = EmptyDataSource(this)
    /**
     * Read on every access of activeSource, so toggling it after a load switches lookups and fast
     * scroll to the other source, while the stack source keeps its titles.
     */
    private var useStackSource: Boolean = false
    private val activeSource: DataSource
        get() {
            return if (useStackSource) stackSource else emptySource
        }

    private var callbacks: ManagerCallbacks? = null

    private var listener: FastScrollState? = null

    private val fastScrollListener: CharFastScrollBar.FastScrollListener =
        object : CharFastScrollBar.FastScrollListener {
            // With no section index, the bar gets zero sections, no scroll on selection and a
            // blank character.
            override fun getItemCount2(): Int =
                activeSource.sectionIndex?.getSectionCount() ?: 0

            override fun onPositionSelected(position: Int) {
                // Maps the chosen section number to an adapter position through the section index,
                // then asks the host to scroll there.
                val bucket = activeSource.sectionIndex?.getPositionForSection(position) ?: return
                callbacks?.scrollToPosition(bucket)
            }

            override fun getCharAt(index: Int): Char {
                return activeSource.sectionIndex?.getSectionChar(index) ?: ' '
            }
        }

    fun findKeyPosition(ean: String?): LookupResult? {
        return activeSource.findItem(ean)
    }

    val fastScrollListener2: CharFastScrollBar.FastScrollListener
        get() = fastScrollListener

    fun getListener(): FastScrollState? {
        return listener
    }

    fun setListener(listener: FastScrollState?) {
        this.listener = listener
    }

    val callbacks2: ManagerCallbacks?
        get() = callbacks

    val mediaType: LibrarySection?
        get() = activeSource.mediaType

    fun loadTitles(
        ctx: Context?,
        dataSource: LibraryDataSource,
        type: LibraryBaseViewModel.TitlesType?,
        lifecycle: LifecycleOwner
    ): Promise<Unit?> {
        val src = activeSource
        return src.load(ctx, dataSource, type, lifecycle)
    }

    fun isEmpty(): Boolean {
        return activeSource.isEmpty
    }

    fun setStackMode(enabled: Boolean) {
        useStackSource = enabled
    }

    fun setCallbacks(callbacks: ManagerCallbacks?) {
        this.callbacks = callbacks
    }

    companion object {
        private const val TAG = "LibraryBaseAdapterManager"
    }

    /**
     * Passed unchanged to each adapter through ManagerCallbacks.libraryListener.
     */
    interface ListChangeListener {
        fun onItemsUpdated(positions: List<LibraryProductRepository.ShelfItemPosition>)
        fun onStacksUpdated(positions: List<LibraryProductRepository.ShelfPosition>)
        fun onRangeChanged(start: Int, end: Int)
    }
}
