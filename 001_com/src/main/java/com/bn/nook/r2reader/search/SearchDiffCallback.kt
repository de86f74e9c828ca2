/*
 * Tells RecyclerView's DiffUtil which search rows stand for the same entry and when a row must be
 * redrawn, so list updates can animate only the rows that changed.
 */
package com.bn.nook.r2reader.search

import androidx.recyclerview.widget.DiffUtil

class SearchDiffCallback : DiffUtil.ItemCallback<SearchItem>() {
    /**
     * Result rows match by resource href plus progression, so the same hit at the same spot keeps
     * its row; rows of different kinds never match.
     */
    override fun areItemsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean {
        return when {
            oldItem is SearchItem.ResultItem && newItem is SearchItem.ResultItem -> {
                oldItem.locator.href == newItem.locator.href &&
                        oldItem.locator.locations.progression == newItem.locator.locations.progression
            }

            oldItem is SearchItem.MoreItem && newItem is SearchItem.MoreItem -> true
            oldItem is SearchItem.SummaryItem && newItem is SearchItem.SummaryItem -> oldItem.totalMatches == newItem.totalMatches
            else -> false
        }
    }

    /**
     * Relies on data class equality; the singleton MoreItem always equals itself.
     */
    override fun areContentsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean {
        return oldItem == newItem
    }
}
