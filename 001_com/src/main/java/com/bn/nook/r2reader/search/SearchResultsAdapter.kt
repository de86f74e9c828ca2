/*
 * Renders search results as a RecyclerView list of three row kinds: each match with its page and
 * surrounding text, a button to load more, and a total-matches summary. As a ListAdapter built
 * with SearchDiffCallback, it diffs each new list against the old one and updates only the changed
 * rows. getItemViewType maps each SearchItem subclass to 0, 1 or 2, onCreateViewHolder inflates
 * the layout for that number, and onBindViewHolder casts the holder back and fills it. Taps are
 * passed on to the two constructor callbacks.
 */
package com.bn.nook.r2reader.search

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.layout as LayoutRes
import app.reader.ResourceIds
import com.lorvoro.app.lib.R.string as StringR

class SearchResultsAdapter(
    private val onResultClicked: (SearchItem.ResultItem) -> Unit,
    private val onShowMoreClicked: () -> Unit
) : ListAdapter<SearchItem, RecyclerView.ViewHolder>(SearchDiffCallback()) {

    /**
     * These numbers must match the branches of onCreateViewHolder, or the casts in
     * onBindViewHolder throw ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is SearchItem.ResultItem -> 0
            is SearchItem.MoreItem -> 1
            is SearchItem.SummaryItem -> 2
            else -> throw IllegalArgumentException("Unknown view type at position $position")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(LayoutRes.find_result_listitem_r2, parent, false)
                ResultViewHolder(view)
            }

            1 -> {
                val view = inflater.inflate(LayoutRes.find_more_listitem, parent, false)
                MoreViewHolder(view)
            }

            2 -> {
                val view = inflater.inflate(LayoutRes.find_summary_listitem, parent, false)
                SummaryViewHolder(view)
            }

            else -> throw IllegalArgumentException("Invalid view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder was created for the view type getItemViewType gave this position, so each
        // cast matches the item's kind.
        when (val item = getItem(position)) {
            is SearchItem.ResultItem -> {
                val resultViewHolder = holder as ResultViewHolder
                resultViewHolder.bind(item, onResultClicked)
            }

            is SearchItem.MoreItem -> {
                val moreViewHolder = holder as MoreViewHolder
                moreViewHolder.bind(onShowMoreClicked)
            }

            is SearchItem.SummaryItem -> {
                val summaryViewHolder = holder as SummaryViewHolder
                summaryViewHolder.bind(item)
            }
        }
    }

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val pageNumberView: TextView = view.findViewById(ResourceIds.find_result_item_pageno)
        private val chapterView: TextView = view.findViewById(ResourceIds.find_result_chapter_info)
        private val textView: TextView = view.findViewById(ResourceIds.listitem_text)

        fun bind(item: SearchItem.ResultItem, onResultClicked: (SearchItem.ResultItem) -> Unit) {
            val locator = item.locator
            val title = locator.title
            // Both branches set visibility, because a recycled row could otherwise keep the
            // previous row's chapter line or its hidden state.
            if (title.isNullOrEmpty()) {
                chapterView.visibility = View.GONE
            } else {
                chapterView.visibility = View.VISIBLE
                chapterView.text = locator.title
            }

            // A missing position shows as page 0; the number fills the placeholder of
            // find_result_item_prefix.
            val pageNumber = locator.locations.position ?: 0
            pageNumberView.text = itemView.context.getString(
                StringR.find_result_item_prefix,
                (pageNumber).toString()
            )

            // Keeps at most 50 characters of context before the match: an 80-character prefix
            // becomes "..." plus its last 50, 53 characters in all, while a 30-character one stays
            // whole.
            val before = locator.text.before ?: ""
            val trimmedBefore =
                if (before.length > 50) ("..." + before.takeLast(50)) else before

            // Highlight matched text
            val spannableString = SpannableStringBuilder()
            spannableString.append(trimmedBefore)
            val highlightedSpan = arrayOf(
                UnderlineSpan(),
                ForegroundColorSpan(
                    itemView.context.resources.getColor(ColorRes.reader_settings_default)
                )
            )
            // The highlight starts at the builder length after the prefix, 53 in the trimmed
            // example, and its end is read after appending it.
            val highlightStart = spannableString.length
            spannableString.append(locator.text.highlight)
            for (span in highlightedSpan) {
                // INCLUSIVE_EXCLUSIVE ends each span at the highlight's end, so the after-text
                // appended next is neither underlined nor recolored.
                spannableString.setSpan(
                    span,
                    highlightStart,
                    spannableString.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            spannableString.append(locator.text.after)

            textView.text = spannableString

            // The listener is replaced on every bind, so a recycled row reports its current item.
            itemView.setOnClickListener {
                onItemClicked(onResultClicked, item, it)
            }
        }

        private fun onItemClicked(
            onResultClicked: (SearchItem.ResultItem) -> Unit,
            item: SearchItem.ResultItem, it: View?
        ) {
            onResultClicked(item)
        }
    }

    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val moreItem: RelativeLayout = view.findViewById(ResourceIds.find_more_item)
        private val moreButton: TextView = view.findViewById(ResourceIds.find_more_button)
        private val progressBar: ProgressBar = view.findViewById(ResourceIds.find_more_progress)

        fun bind(onShowMoreClicked: () -> Unit) {
            // Resets the button and spinner on every bind, since a recycled row may still show the
            // loading state set by onMoreClicked.
            moreItem.visibility = View.VISIBLE
            moreButton.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            moreButton.setOnClickListener {
                onMoreClicked(this, onShowMoreClicked, it)
            }
        }

        private fun onMoreClicked(
            c: MoreViewHolder,
            onShowMoreClicked: () -> Unit,
            it: View?
        ) {
            // INVISIBLE keeps the button's space, so the row doesn't shrink while the spinner
            // shows; the spinner stays until the row is bound again.
            c.moreButton.visibility = View.INVISIBLE
            c.progressBar.visibility = View.VISIBLE
            onShowMoreClicked()
        }
    }

    class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val completeItem: LinearLayout = view.findViewById(ResourceIds.complete_item)
        private val matchFoundText: TextView = view.findViewById(ResourceIds.match_found_text)

        fun bind(item: SearchItem.SummaryItem) {
            completeItem.visibility = View.VISIBLE
            matchFoundText.visibility = View.VISIBLE
            // totalMatches is passed as the format argument of match_found_text.
            matchFoundText.text = itemView.context.getString(
                StringR.match_found_text,
                item.totalMatches
            )
        }
    }
}
