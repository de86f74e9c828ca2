/*
 * Feeds search suggestions to an expandable list, with one group per cursor. setData reads every
 * cursor row into a SearchResultItem and stores the rows in groups. The getters that the list
 * calls then serve children and headers from those stored groups. A cursor passed directly to
 * setData becomes group 0, and firstSelectableGroup makes that group show no header and no
 * children. Ids put the group position in the upper 32 bits and child position plus one in the
 * lower bits. For restricted profiles that lack both book feature flags, groups labelled as
 * library or highlights have their header and rows hidden.
 */
package com.lorvoro.lib.search.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.search.SearchCursor
import com.lorvoro.lib.search.SearchItem
import com.lorvoro.lib.search.SearchResultItem
import com.lorvoro.lib.search.SearchResults
import kotlin.math.min
import app.model.ProfileHelper
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.id as IdRes
import com.lorvoro.app.lib.R.layout as LayoutRes
import com.lorvoro.app.lib.R.string as StringRes

/**
 * mViewFactory supplies child views and view types. When focusListener is non-null, it is attached
 * to every child view that is bound.
 */
internal class SuggestionAdapter(context: Context, private val mViewFactory: SearchViewController, private val focusListener: View.OnFocusChangeListener?) :
    BaseExpandableListAdapter() {
    private val inflater: LayoutInflater
    private val groups: MutableList<SuggestionGroup>
    /**
     * Set to 1 only when the leading cursor produced at least one item, and to 0 otherwise.
     */
    private var firstSelectableGroup: Int
    /**
     * A value of zero or below means groups are not capped.
     */
    private var maxChildrenPerGroup: Int
    private var hideGroupLabels = false

    init {
        groups = ArrayList()
        firstSelectableGroup = 0
        maxChildrenPerGroup = 0
        inflater = LayoutInflater.from(context)
    }

    /**
     * Clears all groups and rebuilds them. Any cursor that yields no rows adds no group, so the
     * group positions of later sources shift down.
     */
    fun setData(searchResults: SearchResults?, cursor: SearchCursor?) {
        groups.clear()
        firstSelectableGroup = 0
        if (cursor != null) {
            val items = ArrayList<SearchResultItem>()
            val count = cursor.getCount()
            for (i in 0 until count) {
                cursor.setPosition(i)
                // Each row is captured through create because the same cursor object moves on to
                // the next position.
                items.add(SearchResultItem.create(cursor))
            }
            if (items.isNotEmpty()) {
                firstSelectableGroup = 1
                // The leading group has a null user query and an empty label and name. Its items
                // are not deduplicated.
                groups.add(SuggestionGroup(items, null, "", ""))
            }
        }
        if (searchResults != null) {
            val cursors = searchResults.getCursors()
            if (cursors != null) {
                for (sourceCursor in cursors) {
                    val items = ArrayList<SearchResultItem>()
                    val count = sourceCursor.getCount()
                    for (i in 0 until count) {
                        sourceCursor.setPosition(i)
                        items.add(SearchResultItem.create(sourceCursor))
                    }
                    if (items.isNotEmpty()) {
                        // When the source or its label is null, the label falls back to an empty
                        // string.
                        val label = sourceCursor.getSource()?.getLabel()?.toString() ?: ""
                        val name = sourceCursor.getSource()?.getName() ?: ""
                        // Keep only the first item for each user query
                        val seenQueries = hashSetOf<String?>()
                        val uniqueItems = ArrayList<SearchResultItem>()
                        for (searchResultItem in items) {
                            // add returns false for a query already seen, and null counts as one
                            // key. For example, the queries "a", "b", "a", null, null keep the
                            // first "a", the "b" and the first null.
                            if (seenQueries.add(searchResultItem.getUserQuery())) {
                                uniqueItems.add(searchResultItem)
                            }
                        }
                        val list = uniqueItems.toMutableList()
                        groups.add(SuggestionGroup(list, sourceCursor.getQuery(), label, name))
                    }
                }
            }
        }
    }

    // The group position is stored in the upper 32 bits of a combined id
    fun getChildByCombinedId(l: Long): SearchItem? {
        // For group 2, child 3, the combined id is (2 shl 32) + 4. Shifting right by 32 gives 2,
        // and l - 1 - (2 shl 32) gives 3. This reversal relies on group ids being equal to
        // positions. A plain combined group id gives child -1, and getChild then returns null.
        val groupPosition = (l shr 32).toInt()
        return this.getChild(groupPosition, (l - 1L - getCombinedGroupId(getGroupId(groupPosition))).toInt())
    }


    override fun getChild(groupPosition: Int, childPosition: Int): SearchItem? {
        // Returns null for an out-of-range group or child instead of throwing.
        val group = getGroup(groupPosition) ?: return null
        return group.getItem(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids are just positions within the group, so they repeat across groups. Only
        // getCombinedChildId makes them distinct.
        return childPosition.toLong()
    }

    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        // The child may be null here, and the factory receives it as is.
        return mViewFactory.getViewType(getChild(groupPosition, childPosition))
    }

    override fun getChildTypeCount(): Int {
        return mViewFactory.getViewTypeCount()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        // Returns null when there is no parent or when either position is out of range.
        val context = parent?.context ?: return null
        val group = getGroup(groupPosition) ?: return null
        val section = group.getItem(childPosition) ?: return null
        val child = this.mViewFactory.getView(section, group.userQuery, convertView, parent)
        // The profile and its feature flags are read again on every bind, so a change of profile
        // affects the next row that is drawn.
        val profile = ProfileHelper.getCurrentProfile(context.contentResolver)
        val permissions = ProfileHelper.getFeatureFlags(context, profile.profileId)
        if (this.focusListener != null) {
            child.onFocusChangeListener = this.focusListener
        }
        if (EpdUtils.isEpdDevice()) {
            // Visibility 0 is View.VISIBLE. On EPD devices, a row whose second line is visible
            // gets the fixed two-line height.
            if (child.findViewById<View>(IdRes.text2)?.visibility == 0) {
                val layoutParams = child.layoutParams
                layoutParams.height = context.resources.getDimensionPixelSize(DimenRes.suggestion_view_two_line_height)
                child.layoutParams = layoutParams
            }
            val topDivider = child.findViewById<View>(IdRes.top_divider)
            if (childPosition == 0 && topDivider != null) {
                // The value 8 is View.GONE. The top divider is removed on the first row of each
                // group, and the bottom divider is removed on every row.
                topDivider.visibility = 8
            }
            val bottomDivider = child.findViewById<View>(IdRes.bottom_divider)
            bottomDivider?.visibility = 8

            // When group labels are hidden, the left indent of the first text line is removed.
            if (this.hideGroupLabels) {
                val label = child.findViewById<TextView>(IdRes.text1)
                val layoutParams2 = label?.layoutParams as? LinearLayout.LayoutParams
                if (layoutParams2 != null) {
                    layoutParams2.leftMargin = 0
                    label?.layoutParams = layoutParams2
                }
            }
        }
        // Library and highlights results are hidden for restricted profiles without book permissions
        if (profile.isRestricted() && !permissions.isEnabled("entitleBooks") && !permissions.isEnabled("viewSideloaded") &&
            (getGroup(groupPosition)?.label == context.getString(StringRes.app_label_library) ||
                getGroup(groupPosition)?.label == context.getString(StringRes.app_label_nook_highlights))
        ) {
            // A hidden row keeps a height of 1 pixel. The early return matters because the code
            // below would make the row visible again.
            child.visibility = 8
            val hiddenParams = child.layoutParams
            hiddenParams.height = 1
            child.layoutParams = hiddenParams
            return child
        }
        // The factory receives convertView, so the view it returns may still be hidden from an
        // earlier bind. For that reason, visibility and height are reset on every path that shows
        // a row.
        child.visibility = 0
        val layoutParams = child.layoutParams
        // On all devices, this sets a two-line row to the fixed height and lets a one-line row
        // wrap its content.
        layoutParams.height = if (child.findViewById<View>(IdRes.text2)?.visibility == 0) {
            context.resources.getDimensionPixelSize(DimenRes.suggestion_view_two_line_height)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        child.layoutParams = layoutParams
        return child
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Groups below firstSelectableGroup never list rows. In practice, that means the leading
        // cursor group when it exists.
        if (groupPosition < this.firstSelectableGroup) {
            return 0
        }
        val group = getGroup(groupPosition) ?: return 0
        return if (this.maxChildrenPerGroup <= 0) {
            group.suggestions.size
        } else {
            // For example, with a cap of 3, a group of 5 suggestions shows 3. With a cap of 0, it
            // shows all 5. getItem is not capped, so rows past the cap can still be fetched.
            min(this.maxChildrenPerGroup, group.suggestions.size)
        }
    }

    fun setMaxChildrenPerGroup(max: Int) {
        this.maxChildrenPerGroup = max
    }

    fun setHideGroupLabels(hide: Boolean) {
        this.hideGroupLabels = hide
    }

    override fun getCombinedChildId(groupId: Long, childId: Long): Long {
        // Adding 1 keeps child 0 from sharing the group's own id. Group 2 is 8589934592, and its
        // child 0 is 8589934593.
        return getCombinedGroupId(groupId) + (1 + childId)
    }

    override fun getCombinedGroupId(groupId: Long): Long {
        return groupId shl 32
    }

    override fun getGroup(groupPosition: Int): SuggestionGroup? {
        // Positions outside 0 until groups.size return null rather than throwing.
        if (groupPosition >= 0 && groupPosition < this.groups.size) {
            return this.groups[groupPosition]
        }
        return null
    }

    override fun getGroupCount(): Int {
        return this.groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val context = parent?.context ?: return null
        // A recycled header view is reused. Otherwise a header is inflated without attaching it to
        // the parent.
        val groupView: View = convertView
            ?: this.inflater.inflate(LayoutRes.suggestion_group, parent, false)
        val profile = ProfileHelper.getCurrentProfile(context.contentResolver)
        val permissions = ProfileHelper.getFeatureFlags(context, profile.profileId)
        // When labels are hidden, or for the leading cursor group, the header is collapsed to GONE
        // with a height of 1.
        if (this.hideGroupLabels || groupPosition < this.firstSelectableGroup) {
            groupView.visibility = 8
            val layoutParams = groupView.layoutParams
            layoutParams.height = 1
            groupView.layoutParams = layoutParams
        } else if (profile.isRestricted() && !permissions.isEnabled("viewSideloaded") && !permissions.isEnabled("entitleBooks") &&
            (getGroup(groupPosition)?.label == context.getString(StringRes.app_label_library) ||
                getGroup(groupPosition)?.label == context.getString(StringRes.app_label_nook_highlights))
        ) {
            groupView.visibility = 8
            val layoutParams = groupView.layoutParams
            layoutParams.height = 1
            groupView.layoutParams = layoutParams
        } else {
            groupView.visibility = View.VISIBLE
            val layoutParams = groupView.layoutParams
            layoutParams.height = context.resources.getDimensionPixelSize(DimenRes.suggestion_group_height)
            groupView.layoutParams = layoutParams
        }
        val groupLabel = groupView.findViewById<TextView>(IdRes.group_label)
        if (groupLabel != null) {
            // The label text is set even on collapsed headers. It becomes an empty string when the
            // position has no group.
            groupLabel.text = groupPosition.let { getGroup(it)?.label } ?: ""
        }
        // Asks for a new layout so the height set above takes effect.
        groupView.requestLayout()
        return groupView
    }

    override fun hasStableIds(): Boolean {
        // Ids are derived from positions, and setData can shift those positions, so the ids are
        // reported as unstable.
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Every row reports itself as selectable, including rows collapsed for restricted
        // profiles.
        return true
    }

    /**
     * userQuery is null for the leading group and the cursor's query for source groups. label is
     * what the header displays and what the restriction check compares.
     */
    internal class SuggestionGroup(val suggestions: MutableList<SearchResultItem>, val userQuery: String?, val label: String, private val name: String) {

        fun getItem(index: Int): SearchItem? {
            // The bounds check turns a bad index, including the -1 from a combined group id, into
            // null.
            if (index >= 0 && index < this.suggestions.size) {
                return this.suggestions[index]
            }
            return null
        }
    }
}
