/*
 * Lists looked-up words as a paged RecyclerView: each row shows a LookupWordItem's page label,
 * optional added time, the word, and its content passed through ReaderCommonUIUtils.highlightText
 * together with that word. Clicks report the item and its position to an ItemClickListener. Page
 * arithmetic matches the contents list, and scrollToPage moves an EpdGridLayoutManager to a page
 * start.
 */
package app.contents

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.widget.EpdGridLayoutManager
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface
import app.display.ReaderCommonUIUtils
import model.LookupWordItem
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds

class LookupWordsAdapter(
    private val context: Context,
    private val items: ArrayList<LookupWordItem>,
    private val itemsPerPage: Int
) :
    RecyclerView.Adapter<LookupWordsAdapter.LookupWordViewHolder?>(),
    EpdPagePositionInterface {
    private val inflater: LayoutInflater
    private var listener: ItemClickListener? = null
    private var selectedPosition = -1

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LookupWordViewHolder {
        return LookupWordViewHolder.create(inflater, parent)
    }

    override fun onBindViewHolder(
        holder: LookupWordViewHolder,
        position: Int
    ) {
        // Positions at or past the end collapse the row with GONE and bind nothing else.
        val item: LookupWordItem? = when {
            position < items.size -> items[position]
            else -> null
        }
        if (item == null) {
            holder.itemView.visibility = View.GONE
            return
        } else {
            holder.itemView.visibility = View.VISIBLE
        }

        // compose highlight item view properties
        holder.itemView.setOnClickListener {
            // The position is captured at bind time; onItemClicked looks the item up again only
            // when clicked.
            onItemClicked(position)
        }
        // These !! calls throw if the inflated layout lacks one of the looked-up views.
        holder.pageNumber!!.text = item.getPageLabel(context)

        val addedTime = item.getLabelAdded(context)
        // Empty or null times hide the view; the other branch makes it visible again, since a
        // recycled holder may have hidden it.
        if (TextUtils.isEmpty(addedTime)) {
            holder.time!!.visibility = View.GONE
        } else {
            holder.time!!.text = addedTime
            holder.time.visibility = View.VISIBLE
        }

        val word = item.lookupWord
        holder.lookupWord!!.text = word
        // The highlight color is resolved from reader_settings_default on every bind.
        holder.highlightContent!!.text = ReaderCommonUIUtils.highlightText(
            item.getItemContent(),
            word,
            context.resources.getColor(ColorRes.reader_settings_default)
        )
    }

    /**
     * Receives the clicked item itself rather than only its position.
     */
    interface ItemClickListener {
        fun onItemClick(item: LookupWordItem, position: Int)
    }

    class LookupWordViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val lookupWord: TextView? =
            itemView.findViewById(IdRes2.cnp_lookupword)
        val highlightContent: TextView? =
            itemView.findViewById(IdRes2.cnp_note_item_highlight_content)
        val pageNumber: TextView? =
            itemView.findViewById(IdRes2.cnp_note_item_pageno)
        val time: TextView?
                = itemView.findViewById(IdRes2.cnp_note_item_time)

        companion object {
            fun create(
                inflater: LayoutInflater,
                parent: ViewGroup
            ): LookupWordViewHolder {
                val view: View = inflater.inflate(
                    LayoutIds.cnp_lookupwords_listitem, parent, false
                )
                return LookupWordViewHolder(view)
            }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    /**
     * Does nothing when no listener was set through setItemClickListener.
     */
    private fun onItemClicked(position: Int) {
        listener?.onItemClick(items[position], position)
    }

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    /**
     * Scrolls to page rounded down to a multiple of itemsPerPage, e.g. 23 at 10 per page gives 20;
     * layout managers other than EpdGridLayoutManager are left untouched.
     */
    fun scrollToPage(recyclerView: RecyclerView, page: Int) {
        val layoutManager = recyclerView.layoutManager
        val epdGridLayoutManager: EpdGridLayoutManager? =
            layoutManager as? EpdGridLayoutManager
        epdGridLayoutManager?.scrollToPosition(
            page / itemsPerPage * itemsPerPage
        )
    }

    /**
     * Start of the page after the given 1-based page, clamped to the last page's start.
     */
    override fun getNextPositionByPage(page: Int): Int {
        var page = page
        if (page >= this.paginationTotalPage) {
            page = this.paginationTotalPage - 1
            return page * itemsPerPage
        }
        return page * itemsPerPage
    }

    override fun getPrevPositionByPage(page: Int): Int {
        return if ((page <= 2)) 0 else (page - 2) * itemsPerPage
    }

    override fun getPaginationPosition(position: Int): Int {
        return position / itemsPerPage + 1
    }

    /**
     * Ceiling division, so a partial last page counts as a page.
     */
    override fun getPaginationTotalPage(): Int {
        return (items.size + itemsPerPage - 1) / itemsPerPage
    }

    companion object
}
