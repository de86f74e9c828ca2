/*
 * Drives a RecyclerView that shows library titles or shelves. Product keys come from a
 * TitlesResult, and the products themselves come from ProductCache. An optional header row sits at
 * position 0, and a footer or padding row sits after the data. getItemViewType chooses one of 13
 * view types from the shelf type, EPD device, view type and sort mode; onCreateViewHolder builds
 * the matching holder, and onBindViewHolder shifts each position past the header before
 * dispatching to a per-holder bind. A cache miss hides the row, fetches the product, then calls
 * notifyItemChanged to rebind. During fast flip, binds are posted later and tracked in
 * pendingBinds. Drag reordering edits a private key copy that onDragFinished reports to
 * changeListener.
 */
package app.library.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.library.ProductTouchListener
import app.library.base.LibraryBaseAdapterManager
import app.library.base.LibraryListView
import app.library.base.ReorderCallback
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType
import app.library.base.TitlesResult
import app.product.ProductCache
import com.lorvoro.app.lib.R
import app.settings.SettingsHelper
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.util.DeviceUtils
import com.bn.nook.widget.CustomGridLayoutManager
import com.bn.nook.widget.EpdGridLayoutManager
import com.bn.nook.widget.TriBox
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdFastFlipModeInterface
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.widget.EpdCustomSortView
import com.lorvoro.lib.library.widget.ShelfView
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.EpdLibraryGridStackView
import com.lorvoro.productview.LibraryAuthorStackProductView
import com.lorvoro.productview.LibraryGridAuthorProductView
import com.lorvoro.productview.LibraryGridProductView
import com.lorvoro.productview.LibraryListAuthorProductView
import com.lorvoro.productview.LibraryListProductView
import com.lorvoro.productview.ProductCoverBinder
import com.lorvoro.productview.ProductView2
import com.lorvoro.productview.SelectableProduct
import com.lorvoro.usage.AnalyticsManager
import com.peldavex.entity.ProductDTOKey
import java.util.ArrayList
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

/**
 * Constructor arguments fix the adapter's behaviour for its lifetime, except viewType and
 * touchListener, which later setters can replace. shelfType picks between shelf and title holders.
 * multiSelect turns on check boxes and tri-state stacks. touchListener is handed to each holder
 * created while it is non-null. changeListener receives reorder results. selectionListener is
 * toggled by the header filter switch.
 */
class LibraryProductAdapter(
    context: Context?,
    private var dataSource: TitlesResult?,
    private val shelfType: TitlesType?,
    private var viewType: LibraryViewType,
    private val sortMode: LibrarySortType,
    private val showPrices: Boolean,
    private val multiSelect: Boolean,
    private val compactCovers: Boolean,
    private var touchListener: android.view.View.OnTouchListener?,
    private val changeListener: LibraryBaseAdapterManager.ListChangeListener?,
    private val selectionListener: LibraryBaseAdapterManager.FastScrollState?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LibraryListView, EpdPagePositionInterface,
    EpdFastFlipModeInterface, ReorderCallback.Adapter {
    /**
     * productMix, productSize, layoutType and productColumns are set together by bindProduct.
     * While they hold null or -1, createProductView falls back to the data source's media type and
     * the viewType defaults.
     */
    private var productMix: ProductView2.ProductMix? = null
    private var productSize: ProductView2.CoverSizeMode? = null
    private var layoutType: Int = -1
    private var productColumns: Int = -1
    /**
     * Passed to BadgeInfo.removeCoverMargin, which is only enabled when this value is zero or
     * more; -1 leaves cover margins alone.
     */
    private var highlightPosition: Int = -1
    /**
     * Data index at which each page starts, stepping by columnCount. For example, 10 items with
     * columnCount 4 give [0, 4, 8]. An empty list means pagination is off, and the page lookups
     * then fall back to 0 or 1.
     */
    private val paginationPositions: MutableList<Int> = ArrayList<Int>()
    /**
     * paddingCount captured when pagination was built. A value above zero adds one extra row to
     * getItemCount, even when there is no footer, and minHeight uses it to size that row.
     */
    private var pendingPadding: Int = 0
    /**
     * columnCount, spacing, itemHeight and itemWidth all come from setPadding. columnCount and
     * spacing are used as divisors in paddingCount and minHeight, so they must be non-zero before
     * pagination is built.
     */
    private var columnCount: Int = 0
    private var spacing: Int = 0
    private var itemHeight: Int = -1
    private var itemWidth: Int = FrameLayout.LayoutParams.WRAP_CONTENT
    /**
     * Each flag adds one row to getItemCount. hasHeader also shifts every data position by one,
     * through toDataPosition and moveItem.
     */
    private var hasHeader: Boolean = false
    private var hasFooter: Boolean = false
    private var headerText: String? = null
    private var footerText: String? = null
    private var footerClickListener: android.view.View.OnClickListener? = null
    /**
     * Any non-zero value makes product and shelf binds wait ANIMATION_DELAY before showing.
     * onFastFlipStateChanged stores 2 or 0, while setSpanCount stores its argument unchanged.
     */
    private var fastFlipState: Int = 0
    /**
     * Delayed fast-flip binds still waiting to run, keyed by the view they will bind.
     */
    private val pendingBinds = HashMap<android.view.View, Runnable>()
    /**
     * Layout inflated for the header row; setLayoutRes replaces it, affecting headers created
     * afterwards.
     */
    private var headerLayout: Int = R.layout.library_titles_header_item
    /**
     * These three flags are read only by createProductBinder. They are set through setSelectable,
     * setClickable and setVisible respectively.
     */
    private var showRatings: Boolean = false
    private var showBadges: Boolean = false
    private var showTitles: Boolean = true
    /**
     * Only setLoading sets this, and always to true. Until then, bindHeaderViewHolder leaves the
     * filter switch unbound.
     */
    private var selectionEnabled: Boolean = false
    /**
     * Read by firstVisiblePosition and lastVisiblePosition. While it is null, applySelectionState
     * skips its visible-range check and binds every position.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Manage keys of the selected products. Null means nothing counts as selected.
     */
    private var selectedKeys: Set<String>? = null
    /**
     * Passed to every ProductCache lookup and fetch; set through setEnabled.
     */
    private var fetchDetails: Boolean = true
    /**
     * Shelf row height. It is computed in init and recomputed each time a VIEW_TYPE_SHELF_GRID
     * holder is created, so it follows the current display metrics.
     */
    private var computedItemHeight: Int = 0
    /**
     * Started over all keys in init. Every product, sort and shelf bind then schedules a prefetch
     * around its data position.
     */
    private val pagePrefetcher = LibraryProductRepository.PagePrefetcher()
    /**
     * Stays null until the first moveItem copies the data source's keys. From then on, this copy
     * holds the order and is pushed back to the data source after each move.
     */
    private var productKeys: MutableList<ProductDTOKey>? = null
    /**
     * Data range covered by the current drag, with -1 meaning no drag. moveStart is kept from the
     * first step and moveEnd follows the latest step; trackMoveAnalytics resets both.
     */
    private var moveStart: Int = -1
    private var moveEnd: Int = -1
    /**
     * Only a KEYCODE_ENTER down event acts: it goes to addHeaderView, which can open the product.
     * The handler always returns false, so the event keeps propagating.
     */
    private val keyListener = android.view.View.OnKeyListener { view: android.view.View?, keyCode: Int, event: KeyEvent ->
        onProductKey(
            view,
            keyCode,
            event
        )
    }
    /**
     * Adapter position of the focused row in single-select sort mode; -1 means no row is focused.
     * setSortModeEnabled clears it.
     */
    private var focusedPosition: Int = -1

    /**
     * One instance is shared by every SortViewHolder, so all sort rows drive the same focus and
     * move logic.
     */
    private val sortListener: EpdCustomSortView.SortListener = object : EpdCustomSortView.SortListener {
        // Focus follows the moved item. onDragFinished is called right after moveItem, so each
        // sort-view move is reported and counted as its own drag, and the move range is reset.
        override fun moveTo(context: Context, from: Int, to: Int) {
            focusedPosition = to
            this@LibraryProductAdapter.moveItem(from, to)
            this@LibraryProductAdapter.onDragFinished(null)

            // In single-select mode, only the source and target rows change how they look.
            // Otherwise every row is rebound.
            if (isSingleSelectMode(context)) {
                this@LibraryProductAdapter.notifyItemChanged(from)
                this@LibraryProductAdapter.notifyItemChanged(to)
            } else {
                this@LibraryProductAdapter.notifyDataSetChanged()
            }
        }

        // Moves focus to the selected row, then redraws both the previously focused row and the
        // newly focused one.
        override fun dismiss(context: Context, selection: Int) {
            val newFocus =
                focusedPosition
            focusedPosition = selection
            this@LibraryProductAdapter.notifyItemChanged(newFocus)
            this@LibraryProductAdapter.notifyItemChanged(selection)
        }
    }

    private var sortModeEnabled = false

    /**
     * With no data source, the prefetcher gets null keys and a timestamp of -1.
     */
    init {
        computedItemHeight = computeItemHeight(context)
        val keys = dataSource?.getKeys()
        val timestamp = dataSource?.timestamp ?: -1L
        pagePrefetcher.loadProductsAsync(context, keys, timestamp)
    }

    /**
     * The product is always bound first. Outside sort mode the sort view is left unconfigured. In
     * single-select mode, only the row at focusedPosition is focused, and a focused shelf is made
     * unselectable. In multi-select mode, every row is focused and unselectable.
     */
    private fun bindSortViewHolder(holder: SortViewHolder, itemPos: Int, dataPos: Int) {
        val appliedFocus: Boolean
        bindProductItem(holder.itemView.context, holder.productView, itemPos, dataPos)
        if (!sortModeEnabled) return

        appliedFocus = if (isSingleSelectMode(holder.itemView.context)) {
            if (itemPos == focusedPosition && shelfType == TitlesType.SHELVES) {
                holder.productView.setSelectable(false)
            }
            focusedPosition == itemPos
        } else {
            holder.productView.setSelectable(false)
            true
        }

        // spacing is passed in the columns slot of bindSortView.
        holder.bindSortView(
            itemPos,
            this.dataCount,
            this.spacing,
            viewType,
            appliedFocus
        )
    }

    /**
     * On EPD with pagination active, the footer reserves blank height so the last page fills out.
     * For example, pendingPadding 2 with itemHeight 300 gives a minimum of 600 px.
     */
    private fun bindFooterViewHolder(holder: FooterViewHolder) {
        if (EpdUtils.isEpd() && !this.paginationPositions.isEmpty()) {
            val minHeight = this.minHeight
            if (minHeight > 0) {
                holder.itemView.setMinimumHeight(minHeight)
            }
        }

        // A padding-only footer is INVISIBLE rather than GONE, so it still takes up the space set
        // above.
        if (this.hasFooter) {
            holder.itemView.setVisibility(android.view.View.VISIBLE)
            holder.footerMessage?.setText(this.footerText)
            holder.settingsButton?.setVisibility(if (this.footerClickListener != null) android.view.View.VISIBLE else android.view.View.GONE)
            holder.settingsButton?.setOnClickListener(this.footerClickListener)
        } else {
            holder.itemView.setVisibility(android.view.View.INVISIBLE)
        }
    }

    /**
     * The header view can be a TextView, a CompoundButton or a ConstraintLayout, depending on
     * headerLayout. Each safe cast that does not match is skipped.
     */
    private fun bindHeaderViewHolder(holder: HeaderViewHolder) {
        (holder.itemView as? TextView)?.setText(this.headerText)

        if (this.selectionEnabled) {
            (holder.itemView as? CompoundButton)?.setChecked(this.selectionListener != null && this.selectionListener.isEnabled)
            (holder.itemView as? CompoundButton)?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                this.onFilterCheckedChanged(
                    buttonView,
                    isChecked
                )
            })

            // The ConstraintLayout header must contain filter_switch_download as a CompoundButton,
            // or the hard cast throws.
            if (holder.itemView is ConstraintLayout) {
                val mConstraintLayoutFlipPageFilter =
                    holder.itemView as? ConstraintLayout
                val mSwitchFlipPageFilter =
                    mConstraintLayoutFlipPageFilter?.getViewById(R.id.filter_switch_download) as CompoundButton
                mSwitchFlipPageFilter.isChecked =
                    this.selectionListener != null && this.selectionListener.isEnabled

                ((holder.itemView as? ConstraintLayout)?.getViewById(R.id.filter_switch_download) as CompoundButton).setOnCheckedChangeListener(
                    CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                        this.onFilterCheckedChangedAlt(buttonView, isChecked)
                    })
            }
        }
    }

    /**
     * Mirrors the switch into selectionListener. CompoundButton.setChecked does nothing when the
     * state is unchanged, so calling it here does not loop back into the listener.
     */
    private fun onFilterCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        buttonView.setChecked(isChecked)
        if (this.selectionListener != null) {
            this.selectionListener.setEnabled(isChecked)
        }
    }

    /**
     * Used by the switch inside a ConstraintLayout header; it behaves the same as
     * onFilterCheckedChanged.
     */
    private fun onFilterCheckedChangedAlt(buttonView: CompoundButton, isChecked: Boolean) {
        buttonView.setChecked(isChecked)
        if (this.selectionListener != null) {
            this.selectionListener.setEnabled(isChecked)
        }
    }


    /**
     * A null key or a null selectedKeys set always counts as unselected.
     */
    private fun isSelected(key: String?): Boolean {
        return key != null && this.selectedKeys != null && this.selectedKeys!!.contains(key)
    }

    /**
     * When layoutManager is set, this binds only positions from firstVisiblePosition up to, but
     * not including, lastVisiblePosition. For example, visible rows 3 to 8 bind positions 3 to 7.
     */
    private fun applySelectionState(binder: BadgeInfo, v: ProductView2, position: Int) {
        val lm = this.layoutManager
        if (lm != null && (position < this.firstVisiblePosition || this.lastVisiblePosition <= position)) {
            return
        }

        // A bind failure is logged and swallowed, so the selection state below is still applied.
        try {
            v.bind(false, binder)
        } catch (e: Exception) {
            Log.d(
                "LibraryProductAdapter",
                "Error in ProductView2! Please file a bug against UI-Common.",
                e
            )
        }

        val product = binder.product
        // Without multi-select, a selected row is shown as activated. When selectedKeys is null,
        // the activated state is left as it was.
        if (!this.multiSelect) {
            if (this.selectedKeys != null) {
                v.setActivated(isSelected(product.manageKey))
            }
            return
        }

        // Stacks on non-shelf lists show a tri-state box counted over their children. For a stack
        // of 3: 0 selected gives UNCHECKED, 3 gives CHECKED, and 1 gives MIDDLE. An empty stack
        // hits the first branch and shows UNCHECKED.
        if (product.isStack && this.shelfType != TitlesType.SHELVES) {
            var selectedCount: Int = 0
            var i: Int = 0
            val childCount = product.stackCount
            while (i < childCount) {
                if (isSelected(product.getStackItem(i)?.manageKey)) {
                    selectedCount++
                }
                i++
            }
            val state = when {
                selectedCount == 0 -> TriBox.State.UNCHECKED
                selectedCount == product.stackCount -> TriBox.State.CHECKED
                else -> TriBox.State.MIDDLE
            }
            v.setTriBoxState(state)
            return
        }

        v.setChecked(isSelected(product.manageKey))
    }

    /**
     * The view's pending delayed bind is cancelled first, so a recycled view cannot later show the
     * product it held before. Header and footer positions fall outside 0 until dataCount and
     * return early.
     */
    private fun bindProductView(v: ProductView2, itemPos: Int, dataPos: Int) {
        cancelPendingBind(v)
        if (dataPos !in 0..<dataCount) return
        pagePrefetcher.schedulePrefetch(v.context, dataPos)
        val dataSource = this.dataSource
        if (dataSource == null) return
        val keys = dataSource.getKeys()
        if (keys == null) return
        val key = keys.get(dataPos)
        if (key == null) return
        val timestamp = dataSource.timestamp
        val product = ProductCache.getProduct(key, timestamp, fetchDetails)
        // On a cache miss the row stays hidden until the fetch completes. Then
        // notifyItemChanged(itemPos) rebinds whatever sits at that adapter position, and the cache
        // lookup succeeds.
        if (product == null) {
            v.setVisibility(android.view.View.GONE)
            ProductCache.fetchProduct(v.context, key, timestamp, fetchDetails)
                .thenApply { p: Product -> this.onProductLoaded(itemPos, p) }
            return
        }

        val binder = this.createProductBinder(product)
        if (binder == null) return

        v.setSortType(dataSource.sortType?.daoSortType)
        // In fast flip, the view stays hidden and the bind runs after ANIMATION_DELAY (200 ms on
        // EPD, 40 ms otherwise). The runnable is registered in pendingBinds so a rebind can cancel
        // it, and it removes itself when it runs.
        if (fastFlipState != 0) {
            v.setVisibility(android.view.View.GONE)
            val pending = Runnable {
                pendingBinds.remove(v)
                this.delayedBindProductView(v, binder, itemPos)
            }
            pendingBinds[v] = pending
            v.postDelayed(
                pending,
                ANIMATION_DELAY
            )
        } else {
            v.setVisibility(android.view.View.VISIBLE)
            applySelectionState(binder, v, itemPos)
        }
    }

    private fun bindProductViewHolder(holder: ProductViewHolder, itemPos: Int, dataPos: Int) {
        this.bindProductView(holder.productView, itemPos, dataPos)
    }

    /**
     * Callback for a completed fetch; the loaded product itself is not used, only the position to
     * refresh.
     */
    private fun onProductLoaded(itemPos: Int, it: Product) {
        notifyItemChanged(itemPos)
    }

    /**
     * Removes the view's pending runnable from both the map and the view's message queue; a null
     * view or one with no pending bind is ignored.
     */
    private fun cancelPendingBind(v: android.view.View?) {
        if (v == null) return
        pendingBinds.remove(v)?.let { v.removeCallbacks(it) }
    }

    private fun delayedBindProductView(v: ProductView2, binder: BadgeInfo, position: Int) {
        v.setVisibility(android.view.View.VISIBLE)
        applySelectionState(binder, v, position)
    }

    /**
     * Binds factory-created SelectableProduct views; ProductView2 instances go through
     * bindProductView instead. Unlike that path, a cache miss still binds right away with a null
     * binder and null check state, and the row is then refreshed when the fetch completes.
     */
    private fun bindProductItem(context: Context, productView: SelectableProduct, itemPos: Int, dataPos: Int) {
        if (productView is ProductView2) {
            bindProductView(productView, itemPos, dataPos)
            return
        }

        if (dataPos !in 0..<dataCount) return
        pagePrefetcher.schedulePrefetch(context, dataPos)
        val dataSource = this.dataSource
        if (dataSource == null) return
        val keys = dataSource.getKeys()
        if (keys == null) return
        val baseKey = keys.get(dataPos)
        if (baseKey == null) return
        // A single-item author stack is shown as its only title, except in the coverless list
        val key = if (viewType != LibraryViewType.LIST_WITHOUT_COVER && baseKey.isAuthorStack &&
            baseKey.stackItemCount == 1
        ) {
            baseKey.stackItemAt(0)
        } else {
            baseKey
        }
        if (key == null) return
        val timestamp = dataSource.timestamp
        val product = ProductCache.getProduct(key, timestamp, fetchDetails)
        if (product == null) {
            ProductCache.fetchProduct(context, key, timestamp, fetchDetails)
                .thenApply { p: Product -> this.onProductLoadedSort(itemPos, p) }
        }

        val binder = this.createProductBinder(product)
        // Same tri-state rule as applySelectionState, but it counts over the key's stack items
        // rather than the product's. Without multi-select, or without a product, the check state
        // is null.
        val checkState =
            if (product != null && this.multiSelect) {
                if (product.isStack && this.shelfType != TitlesType.SHELVES) {
                    var selectedCount: Int = 0
                    var childIndex = 0
                    val childCount = key.stackItemCount
                    while (childIndex < childCount) {
                        if (isSelected(key.stackItemAt(childIndex)?.manageKey)) {
                            selectedCount++
                        }
                        childIndex++
                    }
                    when {
                        selectedCount == 0 -> TriBox.CheckState.UNCHECKED
                        selectedCount == key.stackItemCount -> TriBox.CheckState.CHECKED
                        else -> TriBox.CheckState.MIDDLE
                    }
                } else if (isSelected(product.manageKey)) {
                    TriBox.CheckState.CHECKED
                } else {
                    TriBox.CheckState.UNCHECKED
                }
            } else {
                null
            }

        productView.bindListener(binder, checkState)
        // On tablets under author sort, a selected product is also shown as activated.
        if (sortMode == LibrarySortType.AUTHOR && DeviceUtils.isTablet()) {
            productView.setActivated(product != null && isSelected(product.manageKey))
        }
    }

    private fun onProductLoadedSort(itemPos: Int, it: Product) {
        notifyItemChanged(itemPos)
    }

    /**
     * Follows the same cancel, range check, prefetch and cache-miss steps as bindProductView, but
     * for ShelfView rows.
     */
    private fun bindShelfHolder(holder: ShelfViewHolder, itemPos: Int, dataPos: Int) {
        cancelPendingBind(holder.shelfView)
        if (dataPos !in 0..<dataCount) return
        pagePrefetcher.schedulePrefetch(holder.shelfView?.context, dataPos)
        val dataSource = this.dataSource
        if (dataSource == null) return
        val keys = dataSource.getKeys()
        if (keys == null) return
        val key = keys.get(dataPos)
        if (key == null) return
        val timestamp = dataSource.timestamp
        val product = ProductCache.getProduct(key, timestamp, fetchDetails)
        if (product == null) {
            holder.shelfView?.setVisibility(android.view.View.GONE)
            ProductCache.fetchProduct(holder.itemView.getContext(), key, timestamp, fetchDetails)
                .thenApply { p: Product -> this.onProductLoadedShelf(itemPos, p) }
            return
        }

        // A delayed shelf bind is only posted when a ShelfView exists; otherwise the row just
        // stays hidden.
        if (fastFlipState != 0) {
            holder.shelfView?.setVisibility(android.view.View.GONE)
            val shelfView = holder.shelfView
            if (shelfView != null) {
                val pending = Runnable {
                    pendingBinds.remove(shelfView)
                    this.bindShelfDelayed(holder, product)
                }
                pendingBinds[shelfView] = pending
                shelfView.postDelayed(pending, ANIMATION_DELAY)
            }
        } else {
            holder.shelfView?.setVisibility(android.view.View.VISIBLE)

            // Selection is shown only in multi-select mode. sortModeEnabled is passed through as
            // the touch lock.
            val selected = multiSelect && isSelected(product.manageKey)
            holder.bindProduct(product, selected, sortModeEnabled)
        }
    }

    private fun onProductLoadedShelf(itemPos: Int, it: Product) {
        notifyItemChanged(itemPos)
    }

    private fun bindShelfDelayed(holder: ShelfViewHolder, product: Product) {
        if (holder.shelfView != null) {
            holder.shelfView.setVisibility(android.view.View.VISIBLE)
            val selected = multiSelect && isSelected(product.manageKey)
            holder.bindProduct(product, selected, sortModeEnabled)
        }
    }

    private fun resetMoveRange() {
        this.moveStart = -1
        this.moveEnd = -1
    }

    /**
     * Returns null only for a null product. Cover margins are removed only when highlightPosition
     * is zero or more.
     */
    private fun createProductBinder(product: Product?): BadgeInfo? {
        if (product == null) return null

        val highlight = this.highlightPosition
        val binder = BadgeInfo.Builder()
            .showStackIfPresent()
            .removeCoverMargin(highlight >= 0, highlight)
        // Full badge and lending info is added for every product except an empty stack. For
        // example, a plain title or a stack of 2 gets it, while a stack with 0 items does not.
        if (!product.isStack || product.stackCount != 0) {
            binder.showLendingInfo()
            binder.showDownloadProgress()
            binder.showStandardBadgeInfo()
            binder.showPurchaseDownloadInstallButton(this.showPrices)
        }
        // Every view type except LIST falls back to showing title and author text when there is no
        // cover image.
        if (viewType != LibraryViewType.LIST) {
            binder.showTitleAuthorIfImageIsUnavailable()
        }
        if (this.showRatings) {
            binder.showArchivedInfo()
        }
        if (this.showBadges) {
            binder.showUnsupportedInfo()
        }
        binder.showPurchaseDownloadInstallButton(this.showTitles)
        return binder.create(product)
    }

    /**
     * Returns 0 for a null layout manager or one of any other type. The same holds for
     * lastVisiblePosition.
     */
    private val firstVisiblePosition: Int
        get() {
            val lm = this.layoutManager
            if (lm is LinearLayoutManager) {
                return lm.findFirstVisibleItemPosition()
            }
            if (lm is GridLayoutManager) {
                return lm.findFirstVisibleItemPosition()
            }
            return 0
        }
    private val lastVisiblePosition: Int
        get() {
            val lm = this.layoutManager
            if (lm is LinearLayoutManager) {
                return lm.findLastVisibleItemPosition()
            }
            if (lm is GridLayoutManager) {
                return lm.findLastVisibleItemPosition()
            }
            return 0
        }
    /**
     * Example: dataCount 10 and columnCount 4 give mod 2 and remainder 2, which spacing 1 turns
     * into 2 padding rows. When the data fills its last row exactly, the result is 0.
     */
    private val paddingCount: Int
        get() {
            val mod = dataCount % this.columnCount
            if (mod == 0) return 0
            val remainder = this.columnCount - mod
            return remainder / this.spacing
        }
    /**
     * Height of the footer filler, equal to the padding rows times itemHeight. For example, with
     * hasFooter, pendingPadding 0, columnCount 4, spacing 2 and itemHeight 300, the result is 2
     * times 300, which is 600.
     */
    private val minHeight: Int
        get() {
            var paddingCount = this.pendingPadding
            if (this.hasFooter && paddingCount == 0) {
                paddingCount = this.columnCount / this.spacing
            }
            return paddingCount * this.itemHeight
        }
    private val dataCount: Int
        get() {
            val keys = dataSource?.getKeys()
            return keys?.size ?: 0
        }

    /**
     * Treats position as a 0-based page index. With [0, 4, 8], page 1 gives 4, page 5 is clamped
     * to the last start, 8, and a negative page or empty pagination gives 0.
     */
    private fun getPositionForPage(position: Int): Int {
        var idx: Int = 0
        if (!paginationPositions.isEmpty()) {
            if (position >= paginationPositions.size) {
                idx = paginationPositions.get(paginationPositions.size - 1)
            } else if (position >= 0) {
                idx = paginationPositions.get(position)
            }
        }
        return idx
    }

    /**
     * Example: with a header, adapter position 1 maps to data index 0, and position 0 maps to -1,
     * which the binds reject.
     */
    private fun toDataPosition(itemPos: Int): Int {
        return if (this.hasHeader) itemPos - 1 else itemPos
    }

    /**
     * Values set through bindProduct win over the defaults. A positive productColumns selects the
     * column-aware ProductView2 constructor.
     */
    private fun createProductView(context: Context, parent: ViewGroup?): ProductView2 {
        val columns = this.productColumns
        val mix = this.productMix ?: dataSource?.mediaType?.productMix
        val layout = if (this.layoutType > 0) this.layoutType else viewType.layoutType
        val size = this.productSize ?: viewType.size
        val sortType = dataSource?.sortType?.daoSortType
        return if (columns > 0) {
            ProductView2(
                context,
                parent,
                mix,
                layout,
                size,
                columns,
                sortType
            )
        } else {
            ProductView2(context, parent, mix, layout, size, sortType)
        }
    }

    private fun onProductKey(view: android.view.View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> view?.let { this@LibraryProductAdapter.addHeaderView(it) }
            }
        }
        return false
    }

    /**
     * Example: 10 items with columnCount 4 give [0, 4, 8]. Eight items with a footer and no
     * padding give [0, 4] plus 8, so the footer gets a page of its own.
     */
    private fun buildPaginationPositions() {
        this.paginationPositions.clear()
        run {
            var i: Int = 0
            while (i < this.dataCount) {
                this.paginationPositions.add(i)
                i += this.columnCount
            }
        }
        this.pendingPadding = this.paddingCount
        if (this.hasFooter && this.pendingPadding == 0) {
            this.paginationPositions.add(this.dataCount)
        }
    }

    /**
     * Reports 1-based positions for every key inside the moved data range; keys without an ean are
     * skipped. With moveStart and moveEnd both -1, the range is just -1, no index matches, and
     * nothing is sent.
     */
    private fun reportMovedEans() {
        val startIndex = min(moveStart, moveEnd)
        val endIndex = max(moveStart, moveEnd)

        val positions = ArrayList<LibraryProductRepository.ShelfItemPosition>()
        productKeys?.forEachIndexed { index, key ->
            val position = index + 1
            if (index in startIndex..endIndex) {
                val ean = key.ean
                if (ean != null) {
                    positions.add(LibraryProductRepository.ShelfItemPosition(ean, position))
                }
            }
        }

        if (positions.isNotEmpty()) {
            changeListener?.onItemsUpdated(positions)
        }
    }

    /**
     * Same range rule as reportMovedEans, but it reports shelf ids through onStacksUpdated.
     */
    private fun reportMovedShelves() {
        val startIndex = min(moveStart, moveEnd)
        val endIndex = max(moveStart, moveEnd)

        val positions = ArrayList<LibraryProductRepository.ShelfPosition>()
        productKeys?.forEachIndexed { index, key ->
            val position = index + 1
            if (index in startIndex..endIndex) {
                val id = key.shelfId
                if (id != null) {
                    positions.add(LibraryProductRepository.ShelfPosition(id, position))
                }
            }
        }

        if (positions.isNotEmpty()) {
            changeListener?.onStacksUpdated(positions)
        }
    }


    /**
     * A start greater than the end means the item moved toward the front and counts as moved up. A
     * start equal to the end counts as neither. The reset afterwards lets the next drag record a
     * fresh start.
     */
    private fun trackMoveAnalytics() {
        when (shelfType) {
            TitlesType.SHELVES_STACK -> {
                headerText?.let { AnalyticsManager.getLibraryModifiedData().mShelfName = it }
                AnalyticsManager.getLibraryModifiedData().mAction = "SIMOVE"
            }
            TitlesType.SHELVES -> {
                AnalyticsManager.getLibraryModifiedData().mAction = "SMOVE"
            }
            else -> Unit
        }

        if (moveStart - moveEnd > 0) {
            AnalyticsManager.getLibraryModifiedData().movedUpCount++
        } else if (moveStart - moveEnd < 0) {
            AnalyticsManager.getLibraryModifiedData().movedDownCount++
        }

        resetMoveRange()
    }

    /**
     * Only shelf rows change their background; other holders are ignored.
     */
    override fun applyIntroShelfBackground(holder: RecyclerView.ViewHolder?) {
        if (holder is ShelfViewHolder) {
            holder.shelfView?.setShelfBackground(R.color.welcome_intro_background)
        }
    }

    /**
     * The argument is ignored: every call turns on header switch binding.
     */
    override fun setLoading(isLoading: Boolean) {
        this.selectionEnabled = true
    }

    override fun setSelectedTags(mSelectedEans: Set<String>?) {
        selectedKeys = mSelectedEans
    }

    /**
     * The argument is ignored and the touch listener is cleared. Holders created afterwards get no
     * touch listener, while holders that already exist keep theirs.
     */
    override fun setListener(listener: LibraryListView?) {
        touchListener = null
    }

    override fun setSpanCount(spanCount: Int) {
        this.fastFlipState = spanCount
    }

    /**
     * Pagination is always cleared here but rebuilt only when buildPositions is true. The new
     * columnCount and spacing must be non-zero for that rebuild.
     */
    override fun setPadding(buildPositions: Boolean, columns: Int, spacing: Int, itemHeight: Int, itemWidth: Int) {
        this.columnCount = columns
        this.spacing = spacing
        this.itemHeight = itemHeight
        this.itemWidth = itemWidth
        this.paginationPositions.clear()
        if (buildPositions) {
            buildPaginationPositions()
        }
    }

    /**
     * Example: 10 items with a header and a footer give 12 rows. With pagination active and
     * padding above zero, the extra row is added even without a footer.
     */
    override fun getItemCount(): Int {
        var count = this.dataCount
        if (this.hasHeader) {
            count++
        }
        if (this.hasFooter || (!this.paginationPositions.isEmpty() && this.pendingPadding > 0)) {
            count++
        }
        return count
    }

    /**
     * Checks run in this order: header, then footer (any position at or past the data), then shelf
     * types, then stacked shelves on EPD, and finally the view type and sort mode.
     */
    override fun getItemViewType(position: Int): Int {
        if (this.hasHeader && position == 0) return VIEW_TYPE_HEADER
        if (toDataPosition(position) >= this.dataCount) return VIEW_TYPE_FOOTER
        if (this.shelfType == TitlesType.SHELVES) {
            if (EpdUtils.isEpd()) {
                return if (viewType == LibraryViewType.GRID) VIEW_TYPE_EPD_SHELF_GRID else VIEW_TYPE_EPD_SHELF_LIST
            }
            if (viewType == LibraryViewType.GRID) {
                return VIEW_TYPE_SHELF_GRID
            }
            return VIEW_TYPE_PRODUCT
        } else if (this.shelfType == TitlesType.SHELVES_STACK && EpdUtils.isEpd()) {
            return if (viewType == LibraryViewType.GRID) VIEW_TYPE_EPD_SHELF_GRID_STACK else VIEW_TYPE_EPD_SHELF_LIST_STACK
        }

        return when (viewType) {
            LibraryViewType.GRID -> if (sortMode == LibrarySortType.AUTHOR) VIEW_TYPE_AUTHOR_GRID else VIEW_TYPE_PRODUCT_GRID
            LibraryViewType.LIST -> if (sortMode == LibrarySortType.AUTHOR) VIEW_TYPE_AUTHOR_LIST else VIEW_TYPE_PRODUCT_LIST
            LibraryViewType.LIST_WITHOUT_COVER -> if (sortMode == LibrarySortType.AUTHOR) VIEW_TYPE_AUTHOR_STACK_LIST else VIEW_TYPE_PRODUCT
            else -> VIEW_TYPE_PRODUCT
        }
    }

    /**
     * Passes pageNumber straight through as a 0-based index, so a 1-based current page number
     * returns the start of the next page. For example, page 1 with [0, 4, 8] gives 4.
     */
    override fun getNextPositionByPage(pageNumber: Int): Int {
        return this.getPositionForPage(pageNumber)
    }

    /**
     * Returns the 1-based page holding a data position. With [0, 4, 8]: 2 gives 1, 5 gives 2, and
     * 9 passes the last start and gives 3. With fewer than two page starts the result is 1.
     */
    override fun getPaginationPosition(position: Int): Int {
        for (i in 1..<this.paginationPositions.size) {
            if (position < this.paginationPositions.get(i)) {
                return i
            }
            if (i == this.paginationPositions.size - 1) {
                return i + 1
            }
        }
        return 1
    }

    /**
     * Always at least 1, so an unpaginated list reports a single page.
     */
    override fun getPaginationTotalPage(): Int {
        return max(this.paginationPositions.size, 1)
    }

    /**
     * Subtracts 2 to turn a 1-based current page into the 0-based index of the page before it. For
     * example, page 3 with [0, 4, 8] gives 4.
     */
    override fun getPrevPositionByPage(pageNumber: Int): Int {
        return this.getPositionForPage(pageNumber - 2)
    }

    /**
     * For both custom grid managers, header and footer rows span the full width while every other
     * row takes one span.
     */
    override fun setLayoutManager(lm: RecyclerView.LayoutManager?) {
        if (lm is CustomGridLayoutManager) {
            val customLm = lm
            customLm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == VIEW_TYPE_HEADER || getItemViewType(position) == VIEW_TYPE_FOOTER) customLm.getSpanCount() else 1
                }
            })
        }

        if (lm is EpdGridLayoutManager) {
            val customLm = lm
            customLm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == VIEW_TYPE_HEADER || getItemViewType(position) == VIEW_TYPE_FOOTER) customLm.getSpanCount() else 1
                }
            })
        }
    }

    /**
     * Counts only a real footer, not the padding row that getItemCount can add.
     */
    override fun getFooterCount(): Int {
        return if (this.hasFooter) 1 else 0
    }

    /**
     * The footer settings button is shown only when clickListener is non-null.
     */
    override fun setTitle(showTitle: Boolean, titleMsg: String?, clickListener: android.view.View.OnClickListener?) {
        this.hasFooter = showTitle
        this.footerText = titleMsg
        this.footerClickListener = clickListener
    }

    /**
     * Acts only for a ProductView2 while the touch listener is a ProductTouchListener; in that
     * case the product is opened as if tapped.
     */
    override fun addHeaderView(v: android.view.View) {
        if (v !is ProductView2) return
        val tl = this.touchListener
        if (tl is ProductTouchListener) {
            val listener = tl
            listener.setProductView(v)
            listener.openProductOnTap()
        }
    }

    /**
     * Sort rows that already exist keep the sortModeEnabled value they were created with; only
     * later binds read the new value.
     */
    fun setSortModeEnabled(enabled: Boolean) {
        this.sortModeEnabled = enabled
        focusedPosition = -1
    }

    override fun setEmptyMessage(showHeaderText: Boolean, headerText: String?) {
        this.hasHeader = showHeaderText
        this.headerText = headerText
    }

    /**
     * The header row can neither be moved nor be a target. Adjacent swaps bubble the item into
     * place, so moving [A, B, C, D] from 0 to 2 gives [B, C, A, D].
     */
    override fun moveItem(fromPosition: Int, toPosition: Int) {
        if (productKeys == null) {
            productKeys = dataSource?.getKeys()?.toMutableList()
        }

        if (this.hasHeader && (fromPosition == 0 || toPosition == 0)) {
            return
        }

        val dataFrom =
            if (this.hasHeader) fromPosition - 1 else fromPosition
        val dataTo =
            if (this.hasHeader) toPosition - 1 else toPosition

        when {
            dataFrom < dataTo -> for (i in dataFrom until dataTo) {
                Collections.swap(productKeys, i, i + 1)
            }

            dataFrom > dataTo -> for (i in dataFrom downTo dataTo + 1) {
                Collections.swap(productKeys, i, i - 1)
            }
        }

        // The key copy is written back on every step, so dataCount and later binds follow the new
        // order.
        productKeys?.let { dataSource?.setKeys(it) }

        // The first step of a drag sets the start, and each later step only moves the end, so the
        // reported range covers the whole drag.
        if (moveStart == -1) {
            moveStart = dataFrom
        }
        moveEnd = dataTo
        notifyItemMoved(fromPosition, toPosition)
        changeListener?.onRangeChanged(fromPosition, toPosition)
    }


    override fun getHeaderCount(): Int {
        return if (this.hasHeader) 1 else 0
    }

    /**
     * Data positions are derived by subtracting the header row. Holders that match none of these
     * types are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, itemPos: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                bindHeaderViewHolder(holder)
            }
            is FooterViewHolder -> {
                bindFooterViewHolder(holder)
            }
            is ProductViewHolder -> {
                bindProductViewHolder(holder, itemPos, toDataPosition(itemPos))
            }
            is ShelfViewHolder -> {
                bindShelfHolder(holder, itemPos, toDataPosition(itemPos))
            }
            is SortViewHolder -> {
                bindSortViewHolder(holder, itemPos, toDataPosition(itemPos))
            }
            is ProductCoverBinder.ProductViewHolder -> {
                bindProductItem(holder.itemView.getContext(), holder.productView, itemPos, toDataPosition(itemPos))
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.getContext()
        val layoutInflater = LayoutInflater.from(context)
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                return HeaderViewHolder(layoutInflater.inflate(this.headerLayout, parent, false))
            }

            VIEW_TYPE_FOOTER -> {
                return FooterViewHolder(
                    layoutInflater.inflate(
                        R.layout.library_titles_footer_item,
                        parent,
                        false
                    )
                )
            }

            // Height is recomputed from the current display before each shelf holder is created.
            VIEW_TYPE_SHELF_GRID -> {
                this.computedItemHeight = computeItemHeight(context)
                return ShelfViewHolder(
                    layoutInflater.inflate(
                        R.layout.shelf_layout,
                        parent,
                        false
                    ), this.computedItemHeight, this.touchListener
                )
            }

            // The EPD sort wrappers embed a product view from the matching factory. They capture
            // sortModeEnabled and share sortListener at creation.
            VIEW_TYPE_EPD_SHELF_GRID -> return SortViewHolder(
                layoutInflater.inflate(
                    R.layout.epd_custom_sort_layout,
                    parent,
                    false
                ),
                EpdLibraryGridStackView.LibraryGridHolder.create(
                    layoutInflater,
                    parent,
                    EpdLibraryGridStackView.LibraryGridHolder.LibraryGridParams(
                        this.multiSelect,
                        this.touchListener,
                        this.keyListener
                    )
                ).productView,
                sortModeEnabled,
                this.sortListener
            )

            VIEW_TYPE_EPD_SHELF_LIST -> {
                val view = layoutInflater.inflate(
                    R.layout.epd_custom_sort_layout,
                    parent,
                    false
                )
                val productView = this.createProductView(context, parent)
                productView.enableContentDescription(true)
                productView.enableCheckbox(this.multiSelect)
                val onTouchListener = this.touchListener
                if (onTouchListener != null) {
                    productView.setClickable(true)
                    productView.setOnTouchListener(onTouchListener)
                    productView.setOnKeyListener(this.keyListener)
                }
                return SortViewHolder(view, productView, sortModeEnabled, this.sortListener)
            }

            VIEW_TYPE_EPD_SHELF_GRID_STACK -> return SortViewHolder(
                layoutInflater.inflate(
                    R.layout.epd_custom_sort_layout,
                    parent,
                    false
                ),
                LibraryGridProductView.GridHolder.create(
                    layoutInflater,
                    parent,
                    LibraryGridProductView.GridHolder.GridParams(
                        this.multiSelect,
                        this.touchListener,
                        this.keyListener
                    )
                ).productView,
                sortModeEnabled,
                this.sortListener
            )

            VIEW_TYPE_EPD_SHELF_LIST_STACK -> return SortViewHolder(
                layoutInflater.inflate(
                    R.layout.epd_custom_sort_layout,
                    parent,
                    false
                ),
                LibraryListProductView.ProductHolder.Factory.create(
                    layoutInflater,
                    parent,
                    LibraryListProductView.ProductHolder.Params(
                        this.multiSelect,
                        this.touchListener,
                        this.keyListener
                    )
                ).productView,
                sortModeEnabled,
                this.sortListener
            )

            VIEW_TYPE_PRODUCT_GRID -> return LibraryGridProductView.GridHolder.create(
                layoutInflater,
                parent,
                LibraryGridProductView.GridHolder.GridParams(
                    this.multiSelect,
                    this.touchListener,
                    this.keyListener
                )
            )

            VIEW_TYPE_PRODUCT_LIST -> return LibraryListProductView.ProductHolder.Factory.create(
                layoutInflater,
                parent,
                LibraryListProductView.ProductHolder.Params(
                    this.multiSelect,
                    this.touchListener,
                    this.keyListener
                )
            )

            VIEW_TYPE_AUTHOR_GRID -> return LibraryGridAuthorProductView.GridAuthorHolder.create(
                layoutInflater,
                parent,
                LibraryGridAuthorProductView.GridAuthorHolder.GridAuthorParams(
                    this.multiSelect,
                    this.touchListener,
                    this.keyListener
                )
            )

            VIEW_TYPE_AUTHOR_LIST -> return LibraryListAuthorProductView.AuthorHolder.Factory.create(
                layoutInflater,
                parent,
                LibraryListAuthorProductView.AuthorHolder.Params(
                    this.multiSelect,
                    this.touchListener,
                    this.keyListener
                )
            )

            VIEW_TYPE_AUTHOR_STACK_LIST -> return LibraryAuthorStackProductView.AuthorStackHolder.create(
                layoutInflater,
                parent,
                LibraryAuthorStackProductView.AuthorStackHolder.AuthorStackParams(
                    this.multiSelect,
                    this.touchListener,
                    this.keyListener,
                    this.productColumns
                )
            )

            else -> {
                // The fallback for VIEW_TYPE_PRODUCT and any unknown type. Touch and key listeners
                // are attached only while a touch listener is set.
                val productView = this.createProductView(context, parent)
                productView.enableContentDescription(true)
                productView.enableCheckbox(this.multiSelect)
                val onTouchListener = this.touchListener
                var viewWrapper: android.view.View = productView

                if (onTouchListener != null) {
                    productView.setClickable(true)
                    productView.setOnTouchListener(onTouchListener)
                    productView.setOnKeyListener(this.keyListener)
                }
                // With a fixed item height the product view is centered in a sized frame
                if (this.itemHeight > 0) {
                    val frameLayout = FrameLayout(context)
                    frameLayout.setLayoutParams(
                        ViewGroup.LayoutParams(
                            this.itemWidth,
                            this.itemHeight
                        )
                    )
                    frameLayout.addView(
                        productView,
                        FrameLayout.LayoutParams(
                            this.itemWidth,
                            this.itemHeight,
                            1
                        )
                    )
                    viewWrapper = frameLayout
                }

                return ProductViewHolder(viewWrapper, productView)
            }
        }
    }

    /**
     * Stores 2 while fast flip is on and 0 when it is off.
     */
    override fun onFastFlipStateChanged(isFastFlipModeOn: Boolean) {
        this.fastFlipState = (if (isFastFlipModeOn) 2 else 0)
    }

    /**
     * In a staggered grid, header and footer rows are made full-span each time they attach.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val lp = holder.itemView.getLayoutParams()
        if (lp is StaggeredGridLayoutManager.LayoutParams) {
            lp.isFullSpan = holder.getItemViewType() == VIEW_TYPE_HEADER || holder.getItemViewType() == VIEW_TYPE_FOOTER
        }
    }

    /**
     * Restores a dragged shelf's normal background. Shelf lists report shelf ids and other lists
     * report eans, then analytics runs and clears the move range.
     */
    override fun onDragFinished(holder: RecyclerView.ViewHolder?) {
        if (holder is ShelfViewHolder) {
            holder.shelfView?.setShelfBackground(R.color.shelf_background_color)
        }

        when {
            shelfType == TitlesType.SHELVES -> reportMovedShelves()
            else -> reportMovedEans()
        }
        trackMoveAnalytics()
    }

    /**
     * Stored values only affect product views created afterwards by createProductView, and
     * highlightPos affects later binders.
     */
    override fun bindProduct(
        productMix: ProductView2.ProductMix, size: Int, productSize: ProductView2.CoverSizeMode,
        columns: Int, highlightPos: Int
    ) {
        this.productMix = productMix
        this.layoutType = size
        this.productSize = productSize
        this.productColumns = columns
        this.highlightPosition = highlightPos
    }

    /**
     * Returns the data source's count, or 0 without a data source.
     */
    override fun getViewType(): Int {
        return dataSource?.count ?: 0
    }

    /**
     * A null argument keeps the current view type.
     */
    override fun setLibrary(mViewType: LibraryViewType?) {
        if (mViewType != null) this.viewType = mViewType
    }


    override fun setSelectable(selectable: Boolean) {
        showRatings = selectable
    }

    override fun setLayoutRes(@LayoutRes resId: Int) {
        this.headerLayout = resId
    }

    override fun setVisible(visible: Boolean) {
        showTitles = visible
    }

    override fun setEnabled(enable: Boolean) {
        fetchDetails = enable
    }

    override fun setClickable(clickable: Boolean) {
        showBadges = clickable
    }

    /**
     * The view must be a ShelfView; otherwise shelfView is null and every bind on this holder does
     * nothing.
     */
    class ShelfViewHolder(view: android.view.View, itemHeight: Int, onTouchListener: android.view.View.OnTouchListener?) :
        RecyclerView.ViewHolder(view) {
        val shelfView: ShelfView?

        init {
            shelfView = view as? ShelfView
            shelfView?.setUpListeners(itemHeight, onTouchListener)
        }

        fun bindProduct(product: Product, isChecked: Boolean, touchLocked: Boolean) {
            if (shelfView != null) {
                shelfView.bindProduct(product, isChecked, touchLocked)
            }
        }
    }

    private class ProductViewHolder(view: android.view.View, val productView: ProductView2) :
        RecyclerView.ViewHolder(view)

    private class HeaderViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view)

    /**
     * Both lookups run lazily on first use. Either can be null when the footer layout lacks that
     * id, and the bind then skips it.
     */
    private class FooterViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val footerMessage: TextView? by lazy { view.findViewById<TextView>(R.id.footer_msg) }
        val settingsButton: android.view.View? by lazy { view.findViewById<android.view.View>(R.id.settings_button) }
    }

    /**
     * Wraps a product view in an EpdCustomSortView. When the root view is not one, configuration
     * is skipped.
     */
    class SortViewHolder(
        view: android.view.View,
        val productView: SelectableProduct,
        sortModeEnabled: Boolean,
        listener: EpdCustomSortView.SortListener
    ) : RecyclerView.ViewHolder(view) {
        private val sortView: EpdCustomSortView?

        init {
            this.sortView = view as? EpdCustomSortView
            this.sortView?.attachProduct(this.productView, sortModeEnabled, listener)
        }

        fun bindSortView(
            position: Int, count: Int, columns: Int,
            viewType: LibraryViewType, focused: Boolean
        ) {
            if (this.sortView != null) {
                this.sortView.configure(position, count, columns, viewType, focused)
            }
        }
    }

    companion object {
        /**
         * Delay before a fast-flip bind shows a row: 200 ms on EPD devices and 40 ms elsewhere.
         */
        private val ANIMATION_DELAY: Long = if (EpdUtils.isEpd()) 200L else 40L

        /**
         * View type ids must stay distinct. getItemViewType, onCreateViewHolder and the span
         * lookups all compare against them.
         */
        private const val VIEW_TYPE_PRODUCT = 1
        private const val VIEW_TYPE_HEADER = 2
        private const val VIEW_TYPE_FOOTER = 3
        private const val VIEW_TYPE_SHELF_GRID = 4
        private const val VIEW_TYPE_EPD_SHELF_GRID = 5
        private const val VIEW_TYPE_EPD_SHELF_LIST = 6
        private const val VIEW_TYPE_EPD_SHELF_GRID_STACK = 7
        private const val VIEW_TYPE_EPD_SHELF_LIST_STACK = 8
        private const val VIEW_TYPE_AUTHOR_GRID = 9
        private const val VIEW_TYPE_AUTHOR_LIST = 10
        private const val VIEW_TYPE_PRODUCT_GRID = 11
        private const val VIEW_TYPE_PRODUCT_LIST = 12
        private const val VIEW_TYPE_AUTHOR_STACK_LIST = 13

        // Shelf row height: a fraction of the real screen height, fewer rows on phones in landscape
        private fun computeItemHeight(context: Context?): Int {
            // Example: a phone in portrait 1920 px high adds 2 rows, giving 1920 / 5 = 384. A
            // phone in landscape 1080 px high gives 1080 / 3 = 360. A tablet always divides by 6.
            // With a null context the metrics stay at 0 and so does the result.
            val dm: DisplayMetrics = DisplayMetrics()
            val wm: WindowManager? = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            wm?.getDefaultDisplay()?.getRealMetrics(dm)

            val isTablet: Boolean = isTabletContext(context)
            val extraRows: Int =
                if (!isTablet) if (dm.heightPixels >= dm.widthPixels) 2 else 0 else 3

            return dm.heightPixels / (extraRows + 3)
        }

        /**
         * Returns (2, 1) on phones and (3, 2) on tablets.
         */
        fun getGridSpan(context: Context?): Point {
            val dm: DisplayMetrics = DisplayMetrics()
            val wm: WindowManager? = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            wm?.getDefaultDisplay()?.getRealMetrics(dm)

            val isTablet: Boolean = isTabletContext(context)
            return if (!isTablet) Point(2, 1) else Point(3, 2)
        }

        /**
         * A null context counts as a phone.
         */
        private fun isTabletContext(context: Context?): Boolean {
            return context?.resources?.getBoolean(R.bool.is_tablet) ?: false
        }

        /**
         * Reads the setting from SettingsHelper; it is false unless that setting has been stored
         * as true.
         */
        fun isSingleSelectMode(context: Context?): Boolean {
            return SettingsHelper.getBoolean(context, "epdCustomSortSingleSelectMode", false)
        }
    }
}
