/*
 * Binds annotation items from a CopyOnWriteArrayList into note rows and maps item positions to
 * pages in a list that shows itemCountPerPage items per page. onCreateViewHolder inflates a row,
 * and onBindViewHolder fills it from the item at that position. Empty fields are hidden as
 * INVISIBLE on EPD devices, which keeps their layout space, and as GONE elsewhere. Row, note-text,
 * version-icon and menu clicks go to listener fields set through setters, and a click before its
 * listener is set does nothing. The pagination overrides, scrollToPage and findCurrentNotePosition
 * all use the same integer division by itemCountPerPage to reach the first item of a page.
 */
package app.contents

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.AnnotationItem
import app.display.ReaderCommonUIUtils
import app.display.ReaderThemeUtils
import listeners.ItemActionListener
import listeners.ItemCheckListener
import app.pageinfo.PageInfo
import com.lorvoro.app.lib.R.id as IdRes
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.bn.nook.cloud.iface.Log
import com.bn.nook.widget.EpdGridLayoutManager
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.EpdPagePositionInterface
import reader.state.BookState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * RecyclerView adapter for the paged notes list.
 */
class NotesEpdRecyclerAdapter(context: Context, private val notesItemData: CopyOnWriteArrayList<AnnotationItem>, private val localFileVersion: Int, private val itemCountPerPage: Int) : RecyclerView.Adapter<NotesEpdRecyclerAdapter.NoteViewHolder>(), EpdPagePositionInterface {

    private var itemClickListener: AdapterView.OnItemClickListener? = null
    private var itemCheckListener: ItemCheckListener? = null
    private var itemActionListener: ItemActionListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var currentPosition = -1

    /**
     * Maps a page to its chapter through the BookState singleton and trims any characters at or
     * below space from both ends. A negative page gives an empty string, which onBindViewHolder
     * treats as having no chapter, so it hides the chapter view.
     */
    private fun getTrimmedChapterName(pageNumber: Int): String {
        if (pageNumber >= 0) {
            val chapterTitle = BookState.getInstance().getChapterTitle(BookState.getInstance().getChapterPositionForPage(pageNumber))
            return chapterTitle.trim { it <= ' ' }
        }
        return ""
    }

    class NoteViewHolder : RecyclerView.ViewHolder {
        /**
         * The views are nullable because findViewById returns null when the inflated layout lacks
         * that id, and the bind code uses safe calls so that such a view is skipped.
         */
        val pageNumberView: TextView?
        val chapterInfoView: TextView?
        val timeView: TextView?
        val highlightView: TextView?
        val noteContentView: TextView?
        val versionIconView: ImageView?
        val menuIcon: ImageView?

        constructor(itemView: View) : super(itemView) {
            pageNumberView = itemView.findViewById<TextView>(IdRes.cnp_note_item_pageno)
            chapterInfoView = itemView.findViewById<TextView>(IdRes.cnp_note_chapter_info)
            timeView = itemView.findViewById<TextView>(IdRes.cnp_note_item_time)
            highlightView = itemView.findViewById<TextView>(IdRes.cnp_note_item_highlight_content)
            noteContentView = itemView.findViewById<TextView>(IdRes.cnp_note_item_note_content)
            versionIconView = itemView.findViewById<ImageView>(IdRes.cnp_bookmark_item_version_info)
            menuIcon = itemView.findViewById<ImageView>(IdRes.hl_menu)
        }

        companion object {
            fun create(inflater: LayoutInflater, parent: ViewGroup): NoteViewHolder {
                val item = inflater.inflate(LayoutIds.cnp_notes_listitem, parent, false)
                // Inflates against the parent so its layout params apply, but without attaching,
                // because RecyclerView adds the row itself.
                return NoteViewHolder(item!!)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        return NoteViewHolder.Companion.create(inflater, parent)
    }

    fun getNoteItem(position: Int): AnnotationItem {
        return notesItemData.get(position)
    }

    override fun getItemCount(): Int {
        return notesItemData.size
    }

    /**
     * Scroll current page to the destination position
     * @param destNotePos - destination note position
     */
    fun scrollToPage(recycler: RecyclerView, destNotePos: Int) {
        val layoutManager: RecyclerView.LayoutManager? = recycler.getLayoutManager()
        if (layoutManager is EpdGridLayoutManager) {
            // Rounds down to the first item of the page that holds the note, e.g. destNotePos 14
            // with 6 per page gives 14 / 6 = 2, then 2 * 6 = 12. Other layout managers get no
            // scroll.
            layoutManager.scrollToPosition((destNotePos / itemCountPerPage) * itemCountPerPage)
        }
    }

    /**
     * Find the next note position to go according to current note page number
     * @param currentPageNumber the current note page
     * @return the destination position of specific note item
     */
    @SuppressLint("NotifyDataSetChanged")
    fun findCurrentNotePosition(currentPageNumber: Int): Int {
        var result = 0
        if (!notesItemData.isEmpty()) {
            // Walks backward and stops at the first item whose page is below currentPageNumber,
            // then returns the index after it, or 0 if there is none. For example, pages [3, 5, 8,
            // 10] with current page 8 stop at index 1 (page 5), so the result is 2.
            for (i in notesItemData.indices.reversed()) {
                val noteItemData = notesItemData.get(i)
                // The emptiness check matters because TextUtils.isDigitsOnly returns true for an
                // empty string, which would let Integer.parseInt("") throw below. A page string
                // containing any non-digit never matches in the string branch.
                val isCurrentNoteValNumber = if (!noteItemData.pageString.isNullOrEmpty()) TextUtils.isDigitsOnly(noteItemData.pageString) else false
                // Compares the integer page number when BookState has page numbers, and otherwise
                // compares the parsed page string.
                if (BookState.getInstance().hasPageNumber() && noteItemData.getPageNumber() < currentPageNumber
                        || BookState.getInstance().hasPageNumber() == false && isCurrentNoteValNumber && Integer.parseInt(noteItemData.pageString) < currentPageNumber) {
                    result = i + 1
                    break
                }
            }
            // Forces every visible row to rebind after the search, even when no data changed.
            notifyDataSetChanged()
        } else {
            Log.w("CNPNotesEpdRecyclerAdapter", "setCurrentNote: No note in this book!")
        }
        return result
    }

    fun setItemClickListener(listener: AdapterView.OnItemClickListener?) {
        this.itemClickListener = listener
    }

    fun setItemActionListener(listener: ItemActionListener?) {
        this.itemActionListener = listener
    }

    fun setItemCheckListener(listener: ItemCheckListener?) {
        this.itemCheckListener = listener
    }

    fun setCurrentPosition(position: Int) {
        this.currentPosition = position
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        // A position at or past the list size binds as an invisible row instead of throwing.
        val item = if (position < notesItemData.size) notesItemData.get(position) else null
        if (item == null) {
            holder.itemView.setVisibility(View.INVISIBLE)
            return
        }

        holder.itemView.setVisibility(View.VISIBLE)
        // Each click lambda captures the position as of this bind, so it stays fixed until the row
        // is bound again.
        holder.itemView.setOnClickListener({ v: View -> onItemClicked(holder, position, v) })

        val isEmptyNote = TextUtils.isEmpty(item.getNoteContent())
        val trimmedChapterName = getTrimmedChapterName(item.getPageNumber())
        val isEpdDevice = EpdUtils.isEpdDevice()
        // chapter information
        if (!TextUtils.isEmpty(trimmedChapterName)) {
            holder.chapterInfoView?.setText(trimmedChapterName)
            holder.chapterInfoView?.setVisibility(View.VISIBLE)
        } else {
            // INVISIBLE on EPD devices keeps the row's layout unchanged; GONE elsewhere collapses
            // the space.
            val visibility = if (isEpdDevice) View.INVISIBLE else View.GONE
            holder.chapterInfoView?.setVisibility(visibility)
        }

        // page number
        holder.pageNumberView?.setText(PageInfo.getPageInfo(
                holder.itemView.context,
                item.getPageLabel(holder.itemView.getContext()),
                item.getPageNumber()))

        // time
        val timeText = if (isEmptyNote) item.getDefaultTitle(holder.itemView.getContext())
        else item.getNoteLabel(holder.itemView.getContext())
        // An item with no note text shows its default title here, and an item with note text shows
        // its note label.
        if (TextUtils.isEmpty(timeText)) {
            val visibility = if (isEpdDevice) View.INVISIBLE else View.GONE
            holder.timeView?.setVisibility(visibility)
        } else {
            holder.timeView?.setText(timeText)
            holder.timeView?.setVisibility(View.VISIBLE)
        }

        bindHighlight(holder, item)

        if (isEmptyNote) {
            holder.noteContentView?.setVisibility(if (isEpdDevice) View.INVISIBLE else View.GONE)
        } else {
            holder.noteContentView?.setVisibility(View.VISIBLE)
            holder.noteContentView?.setText(item.getNoteContent())
            // Only rows with note text can report a check, so tapping an empty note's area does
            // nothing.
            holder.noteContentView?.setOnClickListener({ v: View -> onCheckClicked(position, holder, v) })
        }

        // version
        if (holder.versionIconView != null) {
            // The icon appears whenever the item's version differs from the adapter's local file
            // version, in either direction.
            if (item.getVersion() != localFileVersion) {
                holder.versionIconView.setVisibility(View.VISIBLE)
                holder.versionIconView.setOnClickListener({ v: View -> onVersionClicked(item, holder.itemView.getContext(), v) })
            } else {
                holder.versionIconView.setVisibility(View.GONE)
            }
        }

        // menu
        holder.menuIcon?.setOnClickListener({ v: View -> onActionClicked(position, isEmptyNote, v) })
    }

    private fun onItemClicked(holder: NoteViewHolder, position: Int, v: View?) {
        if (itemClickListener != null) {
            val view = holder.itemView
            itemClickListener!!.onItemClick(null, view, position, position.toLong())
        }
    }

    private fun onCheckClicked(position: Int, holder: NoteViewHolder, v: View?) {
        if (itemCheckListener != null) {
            // The second argument tells the listener whether this row's version icon is showing,
            // which is false when the layout has no such icon.
            itemCheckListener!!.onItemChecked(position, holder.versionIconView != null && holder.versionIconView.getVisibility() == View.VISIBLE)
        }
    }

    private fun onVersionClicked(noteItem: AnnotationItem, context: Context, v: View?) {
        // Shows an error only when the item's recorded local file version equals the adapter's.
        // Otherwise, a click on the icon does nothing even though the icon is visible.
        if (noteItem.getVersion() < localFileVersion && noteItem.getLocalFileVersion() == localFileVersion) {
            ReaderCommonUIUtils.showLowerVersionError(context, noteItem.getFileName(), false)
        } else if (noteItem.getVersion() > localFileVersion && noteItem.getLocalFileVersion() == localFileVersion) {
            ReaderCommonUIUtils.showHigherVersionError(context, noteItem.getFileName(), false)
        }
    }

    private fun onActionClicked(position: Int, isEmptyNote: Boolean, v: View?) {
        if (itemActionListener != null) {
            itemActionListener!!.onMenuAction(v, position, isEmptyNote)
        }
    }

    private fun bindHighlight(holder: NoteViewHolder, noteItem: AnnotationItem) {
        val highLightColor = ReaderThemeUtils.getColorForHex(noteItem.getHighlightColor())
        // EPD devices color the whole view background. Elsewhere, a span colors just the text and
        // the view background is cleared to 0, which is fully transparent.
        if (EpdUtils.isEpdDevice()) {
            holder.highlightView?.setText(noteItem.getHighlightText())
            holder.highlightView?.setBackgroundColor(highLightColor)
        } else {
            val highlightHtmlText = SpannableStringBuilder(noteItem.getHighlightText())
            highlightHtmlText.setSpan(BackgroundColorSpan(highLightColor), 0, highlightHtmlText.length, 0)
            holder.highlightView?.setText(highlightHtmlText)
            holder.highlightView?.setBackgroundColor(0)
        }
    }

    override fun getPaginationPosition(position: Int): Int {
        // Gives a 1-based page number, e.g. position 13 with 6 per page gives 13 / 6 + 1 = 3.
        return position / itemCountPerPage + 1
    }

    override fun getPaginationTotalPage(): Int {
        // Ceiling division: 13 items at 6 per page give (13 + 5) / 6 = 3 pages, and 0 items give 0
        // pages.
        return (itemCount + itemCountPerPage - 1) / itemCountPerPage
    }

    /**
     * Treats the current 1-based page as the 0-based index of the next page, so it returns that
     * page's first position. With 3 pages of 6 items, page 2 gives 12, and page 3 is clamped to 2,
     * which also gives 12, the last page's start.
     */
    override fun getNextPositionByPage(pageNumber: Int): Int {
        var pageNumber = pageNumber
        if (pageNumber >= getPaginationTotalPage()) {
            pageNumber = getPaginationTotalPage() - 1
        }
        return pageNumber * itemCountPerPage
    }

    override fun getPrevPositionByPage(pageNumber: Int): Int {
        // Returns the first position of the page before the current 1-based page, e.g. page 3 with
        // 6 per page gives 6 * 1 = 6. Pages 1 and 2 both give 0.
        return if (pageNumber <= 2) 0 else itemCountPerPage * (pageNumber - 2)
    }
}
