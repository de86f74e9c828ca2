/*
 * Shows one search's results in a RecyclerView as a single flat adapter: a results header (or a
 * no-results message), the library's products in grid or list form, an annotations header with its
 * annotations, and a trailing spacer when a shop cursor is present. SearchResultsView hands each
 * SearchResults to SearchResultsAdapter. The adapter closes the previous set, rebuilds two inner
 * ProductGridAdapters from the cursors, and observes the new set until it finishes. Positions are
 * mapped onto the inner adapters through headerCount, listItemCount and footerOffset. The results
 * header's toggle switches the library section between grid and list and rebinds everything.
 */
package com.lorvoro.lib.search.ui

import android.annotation.SuppressLint
import android.database.DataSetObserver
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bn.nook.app.NookApplication
import com.bn.nook.widget.EpdGridLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.search.ResultFiller
import com.lorvoro.lib.search.SearchCursor
import com.lorvoro.lib.search.SearchItem
import com.lorvoro.lib.search.SearchResults
import com.lorvoro.lib.search.SearchSource
import com.lorvoro.lib.shop.V2.ShopMainV2Activity
import com.lorvoro.lib.widget.ViewTypeToggle
import com.lorvoro.productview.ProductView2

import com.lorvoro.styleutils.NookStyle
import library.grid.ProductGridAdapter
import com.bn.nook.model.profile.ProfileUtils
import com.bn.nook.model.profile.Profile
import store.ShopAvailability
import com.lorvoro.app.lib.R

class SearchResultsView(
    onItemSelectListener: ProductGridAdapter.ProductActionListener,
    width: Int,
    padding: Int,
    gridColumnCount: Int,
    listItemsPerRow: Int,
    coverSize: Int,
    hasFooter: Boolean
) : SearchResultsSource<RecyclerView.Adapter<*>> {
    /**
     * The literal 2 becomes gridCellCount, which is the grid-mode itemsPerRow used by the row
     * arithmetic below.
     */
    private val adapter = SearchResultsAdapter(
        onItemSelectListener, width, padding, 2, gridColumnCount, listItemsPerRow, coverSize, hasFooter
    )
    /**
     * The captured function calls back into the adapter on every use, so it still reflects the
     * adapter's current mode and counts.
     */
    private val spanSizeFunction = adapter.spanSizeFunction

    override fun setResults(results: SearchResults?) = adapter.setSearchResults(results)

    /**
     * Passing null closes the current results and empties both inner adapters.
     */
    fun reset() = adapter.setSearchResults(null)

    override fun getResults(): SearchResults? = adapter.results

    /**
     * Suggestion clicks, lookups by id, filler, corpus, group count and focus listener are
     * accepted and ignored; getItem always returns null.
     */
    override fun setClickListener(listener: SuggestionClickListener?) {}

    override fun getItem(id: Long): SearchItem? = null

    /**
     * The view promotes no rows and sizes its sections itself: the library's rows fill the grid,
     * the annotations' the list, and the shop's search adds the page its results show on.
     */
    override fun setMaxPromoted(max: Int) {}

    override fun setFiller(filler: ResultFiller?) {}

    override fun setCorpus(source: SearchSource?) {}

    override fun setMaxGroupCount(max: Int) {}

    override fun setFocusListener(focussedListener: View.OnFocusChangeListener?) {}

    /**
     * The value per position comes from getSpanForPosition: padding for headers, linearRowCount
     * for product rows, itemHeight for annotations.
     */
    val rowHeightProvider: (Int) -> Int get() = spanSizeFunction

    override fun getAdapter(): RecyclerView.Adapter<*> = adapter

    override fun getWrappedAdapter(): RecyclerView.Adapter<*> = adapter

    val spanSizeLookup
        get() = adapter.spanSizeLookup

    val spanCount: Int 
        get() = adapter.spanSizeLookupCount

    /**
     * True whenever the current results contain a shop cursor, not only while loading.
     */
    val isLoadingMore: Boolean 
        get() = adapter.isLoadingMore

    /**
     * Does nothing unless the layout manager is an EpdGridLayoutManager; the 1-based row is turned
     * into an adapter position first.
     */
    fun scrollToPosition(recyclerView: RecyclerView, scrollRow: Int) {
        val layoutManager = recyclerView.layoutManager as? EpdGridLayoutManager
        layoutManager?.scrollToPosition(adapter.getScrollPositionForRow(scrollRow))
    }

    class SearchResultsAdapter(
        onItemSelectListener: ProductGridAdapter.ProductActionListener,
        private val width: Int,
        private val padding: Int,
        private val gridCellCount: Int,
        private val gridColumnCount: Int,
        private val listItemsPerRow: Int,
        coverSize: Int,
        private val hasFooter: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Declared without an initializer, so the init block must assign it before anything reads
         * gridColumns or itemsPerRow.
         */
        private var viewMode: LibraryViewType
        private val gridAdapter = ProductGridAdapter(NookApplication.getContext(), null, LibraryViewType.GRID, false, onItemSelectListener)
        /**
         * Holds annotation results; init caps it at gridRowCount items, while gridAdapter holds
         * library products.
         */
        private val listAdapter = ProductGridAdapter(
            NookApplication.getContext(), null, true, LibraryViewType.LIST, false, onItemSelectListener
        )
        /**
         * Set only when a SHOP cursor is seen; it adds the trailing spacer item.
         */
        private var showEmptyState = false
        private var searchResults: SearchResults? = null
        /**
         * This resource value is a divisor for itemHeight and the list paging in ceilDiv, so zero
         * would make those divisions throw.
         */
        private val gridRowCount = NookApplication.getContext().getResources().getInteger(R.integer.linear_num_rows)
        /**
         * With width 600, padding 40 and gridRowCount 4, each annotation row is 140 high.
         */
        private val itemHeight = (width - padding) / gridRowCount
        /**
         * With gridColumnCount 3, three grid products share a row, while headers, list products
         * and annotations each take all 3 spans.
         */
        private val spanLookup: GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Grid products share a row; every other item takes the full width.
            override fun getSpanSize(position: Int): Int =
                if (getItemViewType(position) != 1) gridColumnCount else 1
        }
        private val positionToSpan = object : (Int) -> Int {
             override fun invoke(position: Int): Int = getSpanForPosition(this@SearchResultsAdapter, position)
        }
        val spanSizeLookup: GridLayoutManager.SpanSizeLookup = spanLookup

        val spanSizeFunction: (Int) -> Int
            get() = positionToSpan

        /**
         * In grid mode applyViewMode caps library products at itemsPerRow × gridColumns, for
         * example 2 × 3 = 6.
         */
        init {
            val coverSizeMode = ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER
            viewMode = LibraryViewType.GRID
            gridAdapter.setCoverSize(coverSizeMode, coverSize)
            applyViewMode(LibraryViewType.GRID)
            listAdapter.setCoverSize(coverSizeMode, coverSize)
            listAdapter.setMaxItems(gridRowCount)
        }

        /**
         * Fires while unfinished results grow, and rebuilds both sections from the cursors.
         */
        private val dataObserver: DataSetObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                refreshCounts()
            }
        }

        val results: SearchResults?
            get() = searchResults

        val isLoadingMore: Boolean
            get() = showEmptyState

        private val gridItemCount: Int 
            get() = gridAdapter.itemCount

        /**
         * No library items gives one slot for the no-results message once results are finished,
         * and none before that or with no results. Otherwise there is one header plus the items,
         * so 6 items give 7.
         */
        private val headerCount: Int 
            get() = if (this.gridItemCount == 0) if (searchResults?.isFinished() == true) 1 else 0 else 1 + this.gridItemCount

        /**
         * Ceiling of items over columns: 7 items in 3 columns give 3 rows. In list mode this
         * equals the item count.
         */
        private val gridRowCount1: Int
            get() = (this.gridItemCount + this.gridColumns - 1) / this.gridColumns

        /**
         * The annotations header counts only when there is at least one annotation.
         */
        private val listItemCount: Int
            get() = if (listAdapter.itemCount == 0) 0 else 1 + listAdapter.itemCount

        private val listRowCount: Int
            get() = linearRowCount

        /**
         * The height of a product row: in grid mode with width 600 and padding 40 it is 560 / 2 =
         * 280; list mode divides by listItemsPerRow.
         */
        private val linearRowCount: Int
            get() = (width - padding) / this.itemsPerRow

        private val gridColumns: Int
            get() = if (viewMode == LibraryViewType.GRID) gridColumnCount else 1

        private val itemsPerRow: Int
            get() = if (viewMode == LibraryViewType.GRID) gridCellCount else listItemsPerRow

        private val footerOffset: Int
            get() = if (showEmptyState) 1 else 0

        private fun isLastRow(position: Int): Boolean {
            // Integer division: with 4 grid rows and 2 per page this matches position 3.
            return position == (1 + (this.gridRowCount1 / this.itemsPerRow))
        }

        private fun isFullLastRow(position: Int): Boolean {
            return this@SearchResultsAdapter.isLastRow(position) && 0 == (this.gridRowCount1 % this.itemsPerRow)
        }

        private fun isWithinRows(row: Int): Boolean {
            // With 3 grid rows and 2 per page, rows 1 and 2 are inside the library section.
            return row <= ceilDiv(this.gridRowCount1, this.itemsPerRow)
        }

        val spanSizeLookupCount: Int
            get() {
                val gridRowCount = this.gridRowCount1
                val footerOffset = this.footerOffset

                var count: Int
                if (gridRowCount == 0 && !hasFooter) {
                    count = ceilDiv(2 + this.listCount, this.gridRowCount)
                } else if (0 == (gridRowCount % this.itemsPerRow)) {
                    count = ceilDiv(gridRowCount, this.itemsPerRow) + ceilDiv(this.listCount, this.gridRowCount)
                } else {
                    count = ceilDiv(gridRowCount, this.itemsPerRow) + ceilDiv(this.listCount - 1, this.gridRowCount)
                }

                return count + footerOffset
            }

        private fun getSpanForPosition(adapter: SearchResultsAdapter, position: Int): Int {
            // The no-results message gets listRowCount only without a footer; the spacer and
            // unknown types get 0.
            return when (adapter.getItemViewType(position)) {
                0 -> adapter.padding
                1, 2 -> adapter.linearRowCount
                4 -> adapter.itemHeight
                3 -> adapter.padding
                5 -> if (!adapter.hasFooter) adapter.listRowCount else 0
                else -> 0
            }
        }

        private val listCount: Int
            get() = listAdapter.getItemCount()

        private val resultsHeaderCount: Int
            get() = searchResults?.getCursors()?.firstNotNullOfOrNull { if (it.getCount() != 0) it.getCount() else null }
                ?: gridItemCount

        private fun ceilDiv(x: Int, y: Int): Int {
            // Rounds up for positive y; x = 0 gives 0.
            return (x + y - 1) / y
        }

        private fun onViewModeChanged(adapter: SearchResultsAdapter, mode: LibraryViewType) {
            adapter.applyViewMode(mode)
            // A full rebind is needed because every library item changes between view types 1 and
            // 2, and the counts change with the mode.
            adapter.notifyDataSetChanged()
        }

        private fun applyViewMode(mode: LibraryViewType) {
            viewMode = mode
            // Grid mode allows 2 × gridColumnCount library items, while list mode allows
            // listItemsPerRow × 1, so switching can change how many products show.
            val count = this.itemsPerRow * this.gridColumns
            gridAdapter.setMaxItems(count)
            gridAdapter.setViewType(mode)
        }

        @SuppressLint("NotifyDataSetChanged")
        private fun refreshCounts() {
            // Reset first, so the flag and the products only reflect the sources of the current set.
            showEmptyState = false
            gridAdapter.setItems(null)
            listAdapter.setItems(null)
            searchResults?.getCursors()?.forEach { source ->
                try {
                    // Cursors that are not SearchCursors give a null group and are skipped; an
                    // exception from one cursor is swallowed so the remaining cursors are still
                    // read.
                    val group = (source as? SearchCursor)?.getSource()?.getName()
                    when (group) {
                        SearchSource.LIBRARY -> gridAdapter.updateProducts(source.getProductList())
                        SearchSource.ANNOTATIONS -> listAdapter.updateProducts(source.getProductList())
                        SearchSource.SHOP -> showEmptyState = true
                    }
                } catch (ignored: Exception) {
                }
            }
            notifyDataSetChanged()
        }

        fun setSearchResults(results: SearchResults?) {
            // Any exception from unregistering is ignored; finished results were never registered.
            try {
                searchResults?.unregisterDataSetObserver(dataObserver)
            } catch (ignored: Exception) {
            }
            // The previous results are closed before they are replaced, so this adapter owns every
            // set it is given.
            searchResults?.close()
            searchResults = results
            refreshCounts()
            // Finished results will not change any more, so they are not observed.
            if (results != null && !results.isFinished()) {
                results.registerDataSetObserver(dataObserver)
            }
        }

        override fun getItemCount(): Int {
            // With 6 library items, 5 annotations and a shop cursor: 7 + 6 + 1 = 14 items.
            return this.headerCount + this.listItemCount + footerOffset
        }

        // 0: results header, 1/2: grid/list product, 3: annotations header,
        // 4: annotation, 5: no results message, 6: trailing spacer
        override fun getItemViewType(position: Int): Int {
            // Tracing that example in grid mode: 0 is the header, 1 to 6 are grid products, 7 is
            // the annotations header, 8 to 12 are annotations and 13 is the spacer. With no
            // library items and finished results, position 0 is the no-results message.
            return when {
                position < this.headerCount -> {
                    if (position == 0) {
                        if (gridAdapter.getItemCount() == 0) 5 else 0
                    } else {
                        if (this.viewMode == LibraryViewType.GRID) 1 else 2
                    }
                }

                position < this.headerCount + this.listItemCount -> {
                    if (position == this.headerCount) 3 else 4
                }

                else -> {
                    6
                }
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Library items are shifted by the one header slot, and annotations by headerCount
            // plus their own header. The spacer binds nothing.
            when (getItemViewType(position)) {
                0 -> (viewHolder as? HeaderViewHolder)?.bindTitle(
                    R.string.library_search_results_match, resultsHeaderCount
                )

                1, 2 -> gridAdapter.onBindViewHolder(viewHolder, position - 1)
                3 -> (viewHolder as? HeaderViewHolder)?.bindTitle(
                    R.string.annotation_search_results_match, listAdapter.getItemCount()
                )

                4 -> listAdapter.onBindViewHolder(viewHolder, position - this.headerCount - 1)
                5 -> if (viewHolder is NoResultsViewHolder) {
                    // A fresh holder around the same view carries the current query, because the
                    // one stored at creation may belong to an earlier search.
                    NoResultsViewHolder(viewHolder.itemView, searchResults?.getQuery() ?: "").bindMessage()
                }
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The inner adapters are always asked for view type 0. Only the results header gets
            // the mode toggle; the annotations header reuses the layout without it, and a null
            // mode from the toggle throws.
            return when (viewType) {
                0 -> HeaderViewHolder.create(viewGroup).apply {
                    setViewTypeChangeListener { viewType ->
                        onViewModeChanged(adapter = this@SearchResultsAdapter, mode = viewType!!)
                    }
                }

                1, 2 -> gridAdapter.onCreateViewHolder(viewGroup, 0)
                3 -> HeaderViewHolder.create(viewGroup)
                4 -> listAdapter.onCreateViewHolder(viewGroup, 0)
                5 -> NoResultsViewHolder.create(
                    viewGroup, this.listRowCount, searchResults?.getQuery() ?: ""
                )

                else -> FrameViewHolder.Companion.create(viewGroup, width)
            }
        }

        // Returns the adapter position at which the given 1-based row starts.
        fun getScrollPositionForRow(row: Int): Int {
            // Row 1 is position 0. Inside the library pages, row 2 with 3 columns and 2 rows per
            // page gives 1 + 1 × 3 × 2 = 7. The last row with a shop cursor is the spacer. Other
            // rows step into the annotations in runs of gridRowCount from headerCount, adding 1 or
            // 2 when the last library page is partial, and 2 only on EPD devices with more than
            // five header slots.
            var result = 0
            if (row == 1) {
                result = 0
            } else if (isWithinRows(row)) {
                result = 1 + ((-1 + row) * this.gridColumns * this.itemsPerRow)
            } else if (row != spanSizeLookupCount || !showEmptyState) {
                val gridRows = this.gridRowCount1
                val gridRows1 = ceilDiv(gridRows, this.itemsPerRow)
                if (gridRows == 0 && !hasFooter) {
                    result = (-1 + row) * gridRowCount
                } else if (gridRows % this.itemsPerRow == 0) {
                    if (isFullLastRow(row)) {
                        result = this.headerCount + ((-1 - gridRows1 + row) * gridRowCount)
                    } else {
                        result = 1 + (this.headerCount + ((-1 - gridRows1 + row) * gridRowCount))
                    }
                } else if (!EpdUtils.isEpdDevice() || headerCount <= 5) {
                    result = 1 + (this.headerCount + (1 + ((-1 - gridRows1 + row) * gridRowCount)))
                } else {
                    result = 1 + (this.headerCount + (2 + ((-1 - gridRows1 + row) * gridRowCount)))
                }
            } else {
                result = -1 + this.itemCount
            }
            return result
        }

        companion object
    }

    class FrameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            /**
             * An empty frame as wide as its parent, used as the spacer; the adapter passes its
             * width as the height.
             */
            fun create(root: ViewGroup, height: Int): FrameViewHolder {
                val frameLayout = FrameLayout(root.context)
                frameLayout.layoutParams = ViewGroup.LayoutParams(-1, height)
                return FrameViewHolder(frameLayout as View)
            }
        }
    }

    class NoResultsViewHolder(itemView: View, private val queryString: String) :
        RecyclerView.ViewHolder(itemView) {
        fun bindMessage() {
            // Child profiles without shop access get a message formatted with the profile's first
            // name instead of the query text.
            val kidsAccountOptions = Profile.getCurrentProfileInfo(itemView.context.contentResolver)
            if (ProfileUtils.isChild(kidsAccountOptions.type) && !ShopAvailability.isShopAvailable(itemView.context)) {
                (itemView as? TextView)?.text = String.format(
                    itemView.context.getString(R.string.kids_disable_message), kidsAccountOptions.firstName
                )
            } else {
                val rawMessage = itemView.context.getString(R.string.suggestion_no_result)
                val message = String.format(rawMessage, queryString)
                val spannable = SpannableStringBuilder(message)
                val lato = NookStyle.createTypefaceSpan("lato", 0)
                val bold = NookStyle.createTypefaceSpan("lato", 1)
                // All span bounds are measured from the first newline, so the message must contain
                // one. With the newline at 10 and a 3-character query, the text from 10 to 17 is
                // bold, and regular type covers before 10 and from 17 on.
                spannable.setSpan(lato, 0, message.indexOf("\n"), 33)
                spannable.setSpan(
                    bold, message.indexOf("\n"), message.indexOf("\n") + queryString.length + 4, 33
                )
                spannable.setSpan(
                    NookStyle.createTypefaceSpan("lato", 0),
                    message.indexOf("\n") + queryString.length + 4,
                    message.length,
                    33
                )
                (itemView as? TextView)?.text = spannable
            }
        }

        companion object {
            fun create(root: ViewGroup, height: Int, queryString: String): NoResultsViewHolder {
                val textView = TextView(root.context)
                textView.gravity = 17
                textView.layoutParams = ViewGroup.LayoutParams(-1, height)
                return NoResultsViewHolder(textView as View, queryString)
            }
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both lookups happen once, on first use, and yield null when the layout lacks the view,
         * so every use is null-safe.
         */
        private val titleView = lazy { findTitle(itemView) }
        private val toggleView = lazy { findToggle(itemView) }

        private val title: TextView?
            get() = titleView.value

        private val viewTypeToggle: ViewTypeToggle?
            get() = toggleView.value

        private fun findTitle(itemView: View): TextView? {
            return itemView.findViewById(R.id.title)
        }

        private fun findToggle(itemView: View): ViewTypeToggle? {
            return itemView.findViewById(R.id.view_type_toggle)
        }

        fun setViewTypeChangeListener(listener: ViewTypeToggle.OnViewTypeChangeListener) {
            // Each new results header shows its toggle set to GRID before the listener is
            // attached.
            viewTypeToggle?.setVisibility(View.VISIBLE)
            viewTypeToggle?.setType(LibraryViewType.GRID)
            viewTypeToggle?.setOnViewTypeChangeListener(listener)
        }

        fun bindTitle(baseTitle: Int, totalResults: Int) {
            val textView = title ?: return

            // A space is appended to the base string before the count text is built from it.
            val text = textView.context.getString(baseTitle) + " "
            textView.text = ShopMainV2Activity.buildMatchCountText(textView.context, text, totalResults)
        }

        companion object {
            fun create(root: ViewGroup): HeaderViewHolder {
                val inflater = LayoutInflater.from(root.context)
                // Not attached to the parent here; RecyclerView attaches the view itself.
                val view = inflater.inflate(R.layout.mixed_results_v2_search_title, root, false)
                return HeaderViewHolder(view!!)
            }
        }
    }
}
