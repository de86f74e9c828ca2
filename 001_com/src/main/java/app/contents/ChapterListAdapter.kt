/*
 * Shows a book's table of contents as a paged RecyclerView list. onBindViewHolder turns each
 * TocEntry into a row, styling deeply indented names differently, marking the current chapter as
 * activated and filling the page column through PageInfo. selectPosition sets the current flags
 * for a reading page and rebinds all rows, and the EpdPagePositionInterface methods map 1-based
 * list pages to item positions using itemsPerPage.
 */
package app.contents

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface
import fonts.FontLoader
import app.toc.TocEntry
import app.pageinfo.PageInfo
import com.lorvoro.app.lib.R.color as ColorRes2
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds
import reader.state.BookState
import java.util.concurrent.CopyOnWriteArrayList

class ChapterListAdapter(
    context: Context?,
    private val items: CopyOnWriteArrayList<TocEntry>,
    private val itemsPerPage: Int
) :
    RecyclerView.Adapter<ChapterListAdapter.ChapterViewHolder?>(),
    EpdPagePositionInterface {

    private val inflater: LayoutInflater
    private var itemClickListener: AdapterView.OnItemClickListener? = null
    /**
     * -1 matches no row. setSelectedPosition does not rebind, so a change shows only when rows are
     * next bound.
     */
    private var selectedPosition = -1

    private val boldTypeface: Typeface? =
        FontLoader.loadFont("jost", Typeface.NORMAL)
    private val regularTypeface: Typeface? =
        FontLoader.loadFont("jost_light", Typeface.NORMAL)

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * True only on an EPD device whose BookState has isDrp set; it suppresses the activated state
     * in onBindViewHolder.
     */
    private fun isLargeScreenEnabled(): Boolean {
        return (EpdUtils.isEpdDevice()
                && BookState.getInstance().isDrp)
    }

    /**
     * Rounds a position down to the start of its list page, e.g. position 23 at 10 items per page
     * gives 20.
     */
    fun pageStart(position: Int): Int {
        return position / itemsPerPage * itemsPerPage
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChapterViewHolder {
        return ChapterViewHolder.create(inflater, parent)
    }

    /**
     * Trims both ends and adds a four-space prefix for each step of ten while more than ten
     * removed whitespace characters remain: 14 removed gives one prefix, 25 gives two (25 to 15 to
     * 5), and 10 or fewer gives none.
     */
    private fun indentText(txt: String): String {
        var txt = txt
        val originalLength = txt.length
        txt = txt.trim()
        var rightLength = txt.length
        val diffLength = originalLength - rightLength
        var curDiff = diffLength
        while (curDiff > 10) {
            txt = "    $txt"
            curDiff -= 10
        }
        return txt
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        holder: ChapterViewHolder,
        position: Int
    ) {
        // Out-of-range positions leave the row INVISIBLE, keeping its space, and bind nothing
        // else.
        val item = if ((position < 0 || position >= items.size)) null else items[position]
        if (item == null) {
            holder.itemView.visibility = View.INVISIBLE
            return
        } else {
            holder.itemView.visibility = View.VISIBLE
        }
        // Selection and activation are reset on every bind because recycled holders would keep an
        // earlier row's state.
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            onItemClicked(this, holder, position)
        }

        var chapterName = item.chapterName
        chapterName = indentText(chapterName)

        // Only names that indentText prefixed change under trim, so this means more than ten
        // whitespace characters were removed.
        val indented = chapterName.length != chapterName.trim().length

        // EPD devices mark indentation by typeface, others by size: 18 dip for indented rows, 19
        // dip otherwise.
        if (EpdUtils.isEpdDevice()) {
            holder.chapterName
                ?.setTypeface(if (indented) regularTypeface else boldTypeface)
        } else {
            holder.chapterName?.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                if (indented) 18f else 19f
            )
        }

        holder.chapterName?.setText(chapterName)
        // Activated only for entries without a target and when isLargeScreenEnabled is false;
        // every other case clears it.
        if (item.target == null && !isLargeScreenEnabled()) {
            holder.itemView.isActivated = item.isCurrent
        } else {
            holder.itemView.isActivated = false
        }

        val rawPageLabel = item.pageLabel

        if (BookState.getInstance().isPdfBook) {
            val pageInfo = PageInfo
                .getPageInfoForContent(
                    holder.itemView.context,
                    rawPageLabel,
                    item.chapterPage
                )
            holder.chapterPage?.text = pageInfo
        } else {
            // A null or "-1" label leaves the column empty; otherwise "p." is removed and the rest
            // trimmed and parsed, so "p. 12" gives 12, and a label that does not parse falls back
            // to chapterPage.
            if (rawPageLabel != null && rawPageLabel != "-1") {
                var pageNumber: Int
                try {
                    pageNumber =
                        rawPageLabel.replace("p.", "").trim { it <= ' ' }
                            .toInt()
                } catch (e: Exception) {
                    pageNumber = item.chapterPage
                }
                val pageInfo = PageInfo
                    .getPageInfoForContent(
                        holder.itemView.context,
                        rawPageLabel,
                        pageNumber
                    )
                holder.chapterPage?.text = pageInfo
            } else {
                holder.chapterPage?.text = ""
            }
        }

        // Uses the untrimmed chapter name and raw page label, not the displayed text.
        val description = (holder.itemView.context.getString(
            StringIds.cnp_content_description_contents_location,
            item.chapterName,
            item.pageLabel
        ))
        holder.itemView.contentDescription = description
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Returns the index in items of the selected entry, or -1 when the list is empty or none
     * starts at or before page. A copy sorted by chapterPage is walked from the top: the first
     * entry at or below page is selected, and outside sample books every entry starting exactly on
     * page is also marked, the last one met becoming the result. E.g. pages [1, 5, 5, 9] and page
     * 5 mark both 5s; all others are cleared.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun selectPosition(page: Int): Int {
        if (items.isEmpty()) {
            return -1
        }

        val itemsCopy = CopyOnWriteArrayList(items)

        itemsCopy.sortWith { o1: TocEntry, o2 ->
            o1.chapterPage - o2.chapterPage
        }
        val isSampleBook = BookState.getInstance().isSampleBook

        var selectedIndex = -1

        var i = itemsCopy.size - 1
        while (i >= 0) {
            val entryCopy = itemsCopy.get(i)
            val entryIndex = items.indexOf(entryCopy)

            if ((selectedIndex < 0 && entryCopy.chapterPage <= page) ||
                (!isSampleBook && entryCopy.chapterPage == page)
            ) {
                selectedIndex = entryIndex
                items.get(entryIndex).setCurrent(true)
            } else {
                items.get(entryIndex).setCurrent(false)
            }

            i--
        }

        notifyDataSetChanged()
        return selectedIndex
    }

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    /**
     * Returns the first position of the page after the given 1-based page, clamped to the last
     * page's start: 25 items at 10 per page make 3 pages, so page 1 gives 10 and page 3 gives 20.
     */
    override fun getNextPositionByPage(page: Int): Int {
        var page = page
        if (page >= this.paginationTotalPage) {
            page = this.paginationTotalPage - 1
            return page * itemsPerPage
        }
        return page * itemsPerPage
    }

    /**
     * Start of the previous page, e.g. page 3 gives 10 at 10 per page; pages up to 2 give 0.
     */
    override fun getPrevPositionByPage(page: Int): Int {
        return if ((page <= 2)) 0 else (page - 2) * itemsPerPage
    }

    override fun getPaginationPosition(position: Int): Int {
        return position / itemsPerPage + 1
    }

    /**
     * Ceiling division: 25 items at 10 per page give 3 pages, an empty list gives 0.
     */
    override fun getPaginationTotalPage(): Int {
        return (items.size + itemsPerPage - 1) / itemsPerPage
    }

    class ChapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val chapterName: TextView? =
            itemView.findViewById(IdRes2.cnp_item_chapter_name)
        val chapterPage: TextView? =
            itemView.findViewById(IdRes2.cnp_item_chapter_page)

        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup
            ): ChapterViewHolder {
                val view: View = inflater.inflate(
                    LayoutIds.cnp_contents_listitem, parent,
                    false
                )
                view.setBackgroundResource(ColorRes2.cnp_listitem_bkg_color)
                return ChapterViewHolder(view)
            }
        }
    }

    companion object {
        /**
         * Passes a null parent and the position as the item id; with no listener set nothing
         * happens.
         */
        private fun onItemClicked(
            adapter: ChapterListAdapter,
            holder: ChapterViewHolder,
            position: Int
        ) {
            adapter.itemClickListener?.onItemClick(
                null,
                holder.itemView,
                position,
                position.toLong()
            )
        }
    }
}
