/*
 * Provides a ListFragment base that inflates a summary list layout, caches its views, wires the
 * filter bar's sort anchor to a popup of sort options, and on e-paper devices switches the list to
 * fixed-size page scrolling. Subclasses load the data through onDataChanged and reloadItems, and
 * handle sorting through applySortOption and sortOption. The nested adapter maps list positions to
 * product keys through an ItemListener, shifting by one when a header row is shown. It looks each
 * product up in ProductCache and redraws when an asynchronous fetch completes. The views are null
 * until onViewCreated runs, so paging and the popup do nothing before then.
 */
package app.highlights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.bn.nook.model.product.Product
import com.bn.nook.views.CharFastScrollBar
import com.bn.nook.widget.MenuPopupWindow
import com.bn.nook.widget.TriBox
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdListFooterView
import com.lorvoro.lib.epdcommon.view.EpdListView
import com.lorvoro.lib.library.LibraryProductRepository
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.widget.FilterBarView
import com.lorvoro.lib.widget.SortOptionAdapter
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.LibraryListAuthorProductView
import com.lorvoro.productview.LibraryListProductView
import com.lorvoro.productview.SelectableProduct
import com.peldavex.entity.ProductDTOKey
import app.product.ProductCache
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.integer as IntegerRes
import com.lorvoro.app.lib.R.layout as LayoutRes2

/** Base fragment for a paged summary list with a sortable filter bar. */
abstract class HighlightsSummaryFragment : ListFragment() {
  /**
   * Non-null only while the popup is showing; the dismiss listener clears it, so a second tap
   * cannot open a duplicate popup.
   */
  protected var sortPopup: MenuPopupWindow? = null
  /**
   * Null until onViewCreated, so goNextPage and goPreviousPage return null before that.
   */
  protected var views: SummaryViews? = null
    private set
  protected val sortState = LibraryProductRepository.PagePrefetcher()
  /**
   * Read once on first access from an integer resource; falls back to 3 if the fragment has no
   * context at that moment, and that value is then kept.
   */
  protected val rowsPerPage: Int by lazy {
    context?.resources?.getInteger(IntegerRes.epd_highlights_summary_num_rows) ?: 3
  }
  abstract fun onDataChanged()
  abstract fun reloadItems(refresh: Boolean)
  abstract val sortOption: LibrarySortType

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(LayoutRes2.hl_fragment_highlights_summary_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    views = SummaryViews(view)
    // Each time the view is created, the sort resets to the first default option, MOST_RECENT.
    val sortType = defaultSortOptions[0]
    applySortOption(sortType)
    // The first callback goes to onFilterBarTapped and the third opens the sort popup; the second
    // slot gets no listener.
    views?.filterBar?.setOnClickListeners(
        { onFilterBarTapped() },
        null,
        { showSortPopup() },
    )
    views?.filterBar?.setSortTypeVisible(false)
    // Only EPD devices get page-by-page scrolling; elsewhere the list scrolls normally.
    if (EpdUtils.isEpdDevice()) enablePagedScrolling()
    // Runs last so the subclass sees the cached views and the applied sort option.
    onDataChanged()
  }

  open fun onFilterBarTapped() {}

  abstract fun applySortOption(option: LibrarySortType)

  /**
   * Returns null when the views are not yet created or the list is a plain ListView.
   */
  fun goNextPage(): Unit? = (views?.list as? EpdListView)?.goNextPage()

  fun goPreviousPage(): Unit? = (views?.list as? EpdListView)?.goPreviousPage()

  private fun showSortPopup() {
    if (sortPopup != null) return
    if (activity == null || activity?.isDestroyed == true) return

    sortPopup = MenuPopupWindow.create(activity, MenuPopupWindow.Style.MAIN_V5)?.apply {
      // Chooses between the five-entry allSortOptions and the three-entry defaultSortOptions. The
      // click handler and the adapter must use the same list, because the clicked position indexes
      // it directly.
      val isLibrary3 = activity?.supportFragmentManager?.findFragmentByTag("summary_stack") is LibraryListFragment2

      createListView(AdapterView.OnItemClickListener { _, _, position, _ ->
        sortPopup?.dismiss()
        if (isLibrary3) applySortOption(allSortOptions[position])
        else applySortOption(defaultSortOptions[position])
        // After a new sort is applied, onDataChanged runs first, then reloadItems(false).
        onDataChanged()
        reloadItems(false)
      })?.apply {
        layoutParams?.let {
          it.width = this@HighlightsSummaryFragment.resources.getDimension(DimenRes.filter_dropdown_width).toInt()
          it.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Assigning the params back makes the width and height changes take effect, since mutating
        // the object alone does not request a new layout.
        layoutParams = layoutParams
        isFocusableInTouchMode = true
        divider = null
        dividerHeight = 0
        if (isLibrary3) {
          // The last argument comes from indexOf, which is -1 when the current sortOption is not
          // in this list.
          adapter = SortOptionAdapter(activity, LayoutRes2.item_type_filter_layout,
              LayoutRes2.item_type_filter_layout, allSortOptions, 2,
              allSortOptions.indexOf(sortOption))
        } else {
          adapter = SortOptionAdapter(activity, LayoutRes2.item_type_filter_layout,
              LayoutRes2.item_type_filter_layout, defaultSortOptions, 2,
              defaultSortOptions.indexOf(sortOption))
        }
      }

      setModal(true)
      // Clearing the field on dismiss, whether by a selection or an outside tap, lets the next tap
      // open the popup again.
      setOnDismissListener { sortPopup = null }
      showAsDropDown(views?.filterBar?.sortTypeAnchor, false)
      show()
    }
  }

  private fun enablePagedScrolling() {
    // Returns quietly when the list is not an EpdListView.
    val listView = views?.list as? EpdListView ?: return
    // The list and footer are linked both ways: the list gets the footer and its page size, and
    // the footer gets the list as its page interface.
    listView.setNoScroll(true)
    listView.setPerPageCount(rowsPerPage)
    listView.setFooterView(views?.footer)
    views?.footer?.setPageInterface(listView)
  }

  /** View cache for the summary list layout. */
  class SummaryViews(parentView: View?) {
    /**
     * Each view is looked up only on first access; a null parentView makes every lookup null.
     */
    val filterBar: FilterBarView? by lazy { parentView?.findViewById<FilterBarView?>(IdRes2.filter_bar) }
    val header: View? by lazy { parentView?.findViewById<View?>(IdRes2.header) }
    /**
     * Searched inside header, so a missing header also yields a null title.
     */
    val title: TextView? by lazy { header?.findViewById<TextView?>(IdRes2.title) }
    val list: ListView? by lazy { parentView?.findViewById<ListView?>(android.R.id.list) }
    val footer: EpdListFooterView? by lazy { parentView?.findViewById<EpdListFooterView?>(IdRes2.list_footer_view) }
    val emptyView: TextView? by lazy { parentView?.findViewById<TextView?>(android.R.id.empty) }
    val loading: View? by lazy { parentView?.findViewById<View?>(IdRes2.loading) }
    val scrollBar: CharFastScrollBar? by lazy { parentView?.findViewById<CharFastScrollBar?>(IdRes2.char_fast_scroll_bar) }
    /** Zero-height spacer view placed in the list footer. */
    val footerSpacer: View? = if (parentView != null) View(parentView.context) else null

    /**
     * Wraps the zero-height spacer in a FrameLayout and adds it as a non-selectable list footer.
     * Touching list here forces its lookup at construction.
     */
    init {
      val container: ViewGroup? = if (parentView != null) FrameLayout(parentView.context) else null
      container?.addView(footerSpacer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
      list?.addFooterView(container, null, false)
    }
  }

  /** Adapter for product rows, with an optional header row. */
  class ProductListAdapter(private val listener: ItemListener) : BaseAdapter() {
    /**
     * 0 means rows keep their inflated height.
     */
    private var rowHeight = 0
    private var showHeader = false
    private var sortType = LibraryDao.SortType.MOST_RECENT
    private val clickListener = View.OnClickListener { view ->
      listener.onItemSelected((view.tag as? Product))
    }

    /**
     * For example, 10 items with the header shown gives 11 rows.
     */
    override fun getCount() = listener.getCount() + if (showHeader) 1 else 0

    override fun getItem(position: Int): Any? {
      // With the header shown, position 3 reads key index 2; position 0 would give -1, but getView
      // returns the header before reaching this.
      val adjustedPos = if (showHeader) position - 1 else position
      return listener.getKey(adjustedPos)
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
      if (position == 0 && showHeader) return createHeaderView(parent)

      // Recycled rows are reused only when their kind matches the sort. In AUTHOR sort only author
      // rows are kept; otherwise author rows are rejected before the cast.
      val authorSort = sortType == LibraryDao.SortType.AUTHOR
      val reusable: View? = if (authorSort) {
        convertView as? LibraryListAuthorProductView
      } else {
        when (convertView) {
          is LibraryListAuthorProductView -> null
          else -> convertView as? LibraryListProductView
        }
      }

      val view = reusable ?: createProductView(parent, rowHeight, authorSort, clickListener)
      // The height is applied again on recycled rows because setRowHeight can change it after a
      // row was created.
      if (reusable != null && rowHeight > 0) {
        reusable.layoutParams?.let {
          it.height = rowHeight
          reusable.layoutParams = it
        }
      }

      val key = this.getItem(position) as? ProductDTOKey
      val listId = listener.getListId()
      val product = ProductCache.getProduct(key, listId)
      // On a cache miss the row is bound with null and stays invisible; when the fetch completes,
      // notifyDataSetChanged rebinds it.
      if (product == null) {
        ProductCache.fetchProduct(view?.context, key, listId).observe {
          notifyDataSetChanged()
        }
      }
      bindProduct(view, product)
      return view
    }

    /**
     * Unlike setRowHeight, these setters do not notify, so the caller must refresh the list.
     */
    fun setHeaderVisible(visible: Boolean) { showHeader = visible }
    fun setSortType(type: LibraryDao.SortType) { sortType = type }
    fun setRowHeight(height: Int) { rowHeight = height; notifyDataSetChanged() }

    private fun createHeaderView(parent: ViewGroup?): View? {
      if (parent == null) return null
      val context = parent.context ?: return null
      val inflater = LayoutInflater.from(context)
      val container = FrameLayout(context)
      inflater.inflate(LayoutRes2.library_titles_header_item, container)
      // A null header title shows as empty text.
      container.findViewById<TextView?>(IdRes2.title)?.setText(listener.getHeaderTitle() ?: "")
      return container
    }

    companion object {
      fun bindProduct(view: View?, product: Product?) {
        // The tag carries the product to clickListener; a null product leaves an invisible row
        // that keeps its space and reports null if clicked.
        view?.tag = product
        if (product == null) {
          view?.visibility = View.INVISIBLE
          return
        }
        view?.visibility = View.VISIBLE
        (view as? SelectableProduct)?.bindListener(BadgeInfo.Builder()
            .withCover().withTitle().withAuthor().withStatus().withSelectable(true)
            .build(product), TriBox.CheckState.UNCHECKED)
      }

      fun createProductView(parent: ViewGroup?, rowHeight: Int, authorSort: Boolean,
          clickListener: View.OnClickListener): View? {
        // With no parent or context this returns null; getView then returns null, since binding a
        // null view does nothing.
        if (parent == null) return null
        val context = parent.context ?: return null
        val inflater = LayoutInflater.from(context)
        val view: View = if (authorSort) {
          LibraryListAuthorProductView.AuthorHolder.factory.create(inflater, parent,
              LibraryListAuthorProductView.AuthorHolder.Params(false, null, null)).itemView
        } else {
          LibraryListProductView.ProductHolder.factory.create(inflater, parent,
              LibraryListProductView.ProductHolder.Params(false, null, null)).itemView
        }
        view.setOnClickListener(clickListener)
        if (rowHeight > 0) {
          view.layoutParams?.let {
            it.height = rowHeight
            view.layoutParams = it
          }
        }
        return view
      }
    }

    interface ItemListener {
      fun onItemSelected(product: Product?)
      fun getCount(): Int
      fun getKey(index: Int): ProductDTOKey?
      fun getListId(): Long
      fun getHeaderTitle(): String?
    }
  }

  companion object {
    /**
     * Popup positions index these lists, so their order sets what each menu row applies.
     */
    private val defaultSortOptions = listOf(LibrarySortType.MOST_RECENT, LibrarySortType.TITLE, LibrarySortType.AUTHOR)
    private val allSortOptions = listOf(LibrarySortType.MOST_RECENT, LibrarySortType.TITLE_A_Z, LibrarySortType.TITLE_Z_A,
        LibrarySortType.AUTHOR_A_Z, LibrarySortType.AUTHOR_Z_A)
  }
}
