/*
 * Drives a six-row RecyclerView editor for reader theme colors: background, font, link and three
 * highlights. Each row keeps a base color in values, from which its swatch views are generated,
 * and a selected color in mColors, which its result view shows. loadItemColors fills both arrays
 * either from the ThemeInfo or by deriving each row from rows above it. Binding clears a row's
 * picker layout, adds swatch image views tagged with their color plus an optional picker icon,
 * then marks the swatch matching the selected color. Swatch clicks and dialog results go through
 * updateRow or setColor, which notify the two listeners, and a background picked in a dialog
 * reloads every row.
 */
package app.themeeditor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import colorpicker.ColorPickedListener
import com.bn.nook.cloud.iface.Log
import app.reader.dialogs.ColorPaletteDialogFragment
import dialogs.CustomColorDialog
import app.display.ReaderThemeUtils
import com.lorvoro.app.lib.R.color as ColorIds
import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.id as ViewIds
import reader.state.ThemeInfo

/**
 * Row positions 0 to 5 from the companion object double as indexes into values, mColors and
 * mItemColorPickerVisibility, so the three arrays must stay MAX_ITEM_COUNT long.
 */
class ThemeEditorAdapter(
    activity: FragmentActivity,
    themeInfo: ThemeInfo,
    sourceType: Int?,
    onColorItemClicked: OnColorItemClickedListener,
    onColorItemChanged: OnColorItemChangedListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var activity: FragmentActivity? = activity
    /**
     * Holds whatever ThemeInfo.copyOf returns; setColor later changes this object's background
     * color.
     */
    private var themeInfo: ThemeInfo? = ThemeInfo.copyOf(themeInfo)
    /**
     * Compared with TYPE_EDIT_CUSTOM_THEME; null or any other value makes rows start from derived
     * colors and hides the background picker icon.
     */
    private var sourceType: Int? = sourceType
    private var onColorClicked: OnColorItemClickedListener? = onColorItemClicked

    private var onColorChanged: OnColorItemChangedListener? = onColorItemChanged

    /**
     * Selected color of each row
     */
    val colors: IntArray
        get() {
            // Returns the live array itself, so callers see later swatch clicks and dialog picks
            // without asking again.
            return mColors
        }

    /**
     * Base color of each row, from which its swatches are generated
     */
    val values: IntArray = IntArray(MAX_ITEM_COUNT)

    private val mColors = IntArray(MAX_ITEM_COUNT)
    /**
     * Per-row View.VISIBLE or View.GONE for the picker layout, kept here because recycled view
     * holders lose their own visibility state.
     */
    private val mItemColorPickerVisibility = IntArray(MAX_ITEM_COUNT)
    /**
     * Starts as null, which the == true check in loadItemColors treats like false; set to true
     * only while setColor rebuilds rows after a background change.
     */
    private var mFromDialog: Boolean? = null

    init {
        // Rows must load in ascending order, because the derived font color reads
        // mColors[BACKGROUND] and the link and highlight colors read mColors[FONT].
        for (i in 0 until MAX_ITEM_COUNT) {
            loadItemColors(i)
            mItemColorPickerVisibility[i] = View.GONE
        }
    }

    /**
     * Fill the base and selected color of a row, either from the theme being edited
     * or derived from the background and font colors.
     */
    private fun loadItemColors(position: Int?) {
        // For example, sourceType 105 with mFromDialog false takes the stored base and selected
        // colors from the theme; any other sourceType, or a dialog-driven reload, takes the
        // derived branch.
        val useDerived = sourceType != TYPE_EDIT_CUSTOM_THEME || mFromDialog == true
        when (position) {
            BACKGROUND -> if (useDerived) {
                val info = themeInfo
                // With a null theme the background keeps its previous value, which is 0 on the
                // first load because IntArray starts zeroed.
                if (info != null) {
                    values[BACKGROUND] = info.getBackgroundColor()
                }
                mColors[BACKGROUND] = values[BACKGROUND]
            } else {
                values[BACKGROUND] = themeInfo?.getBackgroundBaseColor() ?: 0
                mColors[BACKGROUND] = themeInfo?.getBackgroundColor() ?: 0
            }

            FONT -> if (useDerived) {
                // Derived from the already loaded background, so this branch depends on BACKGROUND
                // being loaded first.
                values[FONT] = ReaderThemeUtils.getDefaultFontColor(mColors[BACKGROUND])
                mColors[FONT] = values[FONT]
            } else {
                values[FONT] = themeInfo?.getFontBaseColor() ?: 0
                mColors[FONT] = themeInfo?.getFontColor() ?: 0
            }

            LINK -> if (useDerived) {
                values[LINK] = ReaderThemeUtils.getDefaultLinkColor(mColors[FONT])
                mColors[LINK] = values[LINK]
            } else {
                values[LINK] = themeInfo?.getLinkBaseColor() ?: 0
                mColors[LINK] = themeInfo?.getLinkColor() ?: 0
            }

            HIGHLIGHT_1 -> if (useDerived) {
                values[HIGHLIGHT_1] = ReaderThemeUtils.getDefaultHighlightColor(mColors[FONT], 0)
                // In the derived branch the selected highlight comes from a color resource rather
                // than from the computed base; without an activity it falls back to 0.
                mColors[HIGHLIGHT_1] = activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_1)
                } ?: 0
            } else {
                values[HIGHLIGHT_1] = themeInfo?.getHighlight1BaseColor() ?: 0
                mColors[HIGHLIGHT_1] = themeInfo?.getHighlight1Color() ?: 0
            }

            HIGHLIGHT_2 -> if (useDerived) {
                values[HIGHLIGHT_2] = ReaderThemeUtils.getDefaultHighlightColor(mColors[FONT], 1)
                mColors[HIGHLIGHT_2] = activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_2)
                } ?: 0
            } else {
                values[HIGHLIGHT_2] = themeInfo?.getHighlight2BaseColor() ?: 0
                mColors[HIGHLIGHT_2] = themeInfo?.getHighlight2Color() ?: 0
            }

            HIGHLIGHT_3 -> if (useDerived) {
                values[HIGHLIGHT_3] = ReaderThemeUtils.getDefaultHighlightColor(mColors[FONT], 2)
                mColors[HIGHLIGHT_3] = activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_3)
                } ?: 0
            } else {
                values[HIGHLIGHT_3] = themeInfo?.getHighlight3BaseColor() ?: 0
                mColors[HIGHLIGHT_3] = themeInfo?.getHighlight3Color() ?: 0
            }

            else -> {}
        }
    }

    /**
     * Reload and rebind the colors of all rows
     */
    private fun refreshAll(holder: ColorItemViewHolder?) {
        // itemCount is mColors.size, so this visits all six rows in the order loadItemColors
        // needs.
        for (position in 0 until itemCount) {
            loadItemColors(position)
            // The same holder is passed for every position; with a null holder no views change,
            // but updateRow still stores each selected color and reports background and font.
            bindRow(holder, values[position], mColors[position], position)
        }

        // Rebinds each visible row through onBindViewHolder, so the on-screen rows pick up the
        // reloaded colors.
        notifyDataSetChanged()
    }

    /**
     * Replace the edited theme and refresh all rows
     */
    fun setThemeInfo(themeInfo: ThemeInfo?) {
        this.themeInfo = ThemeInfo.copyOf(themeInfo)

        // A null theme is stored but triggers no reload, leaving the previous colors in both
        // arrays.
        if (this.themeInfo != null) {
            refreshAll(null)
        }
    }

    /**
     * Add the background swatch views, and the color picker icon when editing a custom theme,
     * then update the result view.
     */
    private fun bindBackgroundRow(
        holder: ColorItemViewHolder?, newBackgroundColor: Int?, newColor: Int?,
        position: Int?
    ) {
        if (position == null) {
            return
        }

        // Add custom background swatch views and OnClickListener
        val colors = IntArray(BACKGROUND_COLOR_COUNT)
        // Four swatches are generated from the row's base color, not from its selected color.
        ReaderThemeUtils.fillBackgroundColors(newBackgroundColor, colors)
        val length = BACKGROUND_COLOR_COUNT
        for (i in 0 until length) {
            bindSwatch(holder, position, colors, i)
        }

        // Add color picker icon and OnClickListener
        if (this.sourceType == TYPE_EDIT_CUSTOM_THEME) {
            // Passing length as the index gives the icon the shared margin rather than the
            // first-swatch margin.
            addPickerButton(holder, position, length)
        }

        // Update result view for custom background
        updateRow(holder, position, newColor)
    }

    /**
     * Add the font swatch views and the color picker icon, then update the result view.
     */
    private fun bindFontRow(
        holder: ColorItemViewHolder?,
        newFontColor: Int?,
        newColor: Int?,
        position: Int?
    ) {
        if (position == null) {
            return
        }

        val colors = IntArray(FONT_COLOR_COUNT)
        ReaderThemeUtils.fillFontColors(newFontColor, colors)
        val length = FONT_COLOR_COUNT
        for (i in 0 until length) {
            bindSwatch(holder, position, colors, i)
        }
        // Font, link and highlight rows always get the picker icon, whatever the sourceType.
        addPickerButton(holder, position, length)
        updateRow(holder, position, newColor)
    }

    /**
     * Add the link swatch views and the color picker icon, then update the result view.
     */
    private fun bindLinkRow(
        holder: ColorItemViewHolder?, newFontColor: Int?, newColor: Int?,
        position: Int?
    ) {
        if (position == null) {
            return
        }

        val colors = IntArray(LINK_COLOR_COUNT)
        ReaderThemeUtils.fillLinkColors(newFontColor, colors)
        val length = LINK_COLOR_COUNT
        for (i in 0 until length) {
            bindSwatch(holder, position, colors, i)
        }
        addPickerButton(holder, position, length)
        updateRow(holder, position, newColor)
    }

    /**
     * Add the highlight swatch views and the color picker icon, then update the result view.
     */
    private fun bindHighlightRow(
        holder: ColorItemViewHolder?, newFontColor: Int?, newColor: Int?,
        newHighlightColor: Int?, position: Int?
    ) {
        // Every argument must be present, since the three swatch colors are built from them
        // directly.
        if (position == null || newColor == null || newFontColor == null || newHighlightColor == null) {
            return
        }
        // Swatches: one derived from the base color, the base color itself, the highlight color
        val colors = IntArray(HIGHLIGHT_COLOR_COUNT)
        colors[0] = ReaderThemeUtils.getThemeNameAt(newFontColor)
        colors[1] = newFontColor
        colors[2] = newHighlightColor

        val length = HIGHLIGHT_COLOR_COUNT
        for (i in 0 until length) {
            bindSwatch(holder, position, colors, i)
        }
        addPickerButton(holder, position, length)
        updateRow(holder, position, newColor)
    }

    /**
     * Clear the picker layout of the row and rebuild it for its position
     */
    private fun bindRow(
        holder: ColorItemViewHolder?, newFontColor: Int?, newColor: Int?,
        position: Int?
    ) {
        // Removing old children first keeps swatch counts fixed at each bind; without it views
        // would pile up on every rebind or refresh.
        holder?.pickerLayout?.removeAllViews()
        when (position) {
            // The newFontColor argument carries the row's base color for every row, not only the
            // font row.
            BACKGROUND -> bindBackgroundRow(holder, newFontColor, newColor, position)
            FONT -> bindFontRow(holder, newFontColor, newColor, position)
            LINK -> bindLinkRow(holder, newFontColor, newColor, position)
            HIGHLIGHT_1 -> bindHighlightRow(
                holder, newFontColor, newColor,
                activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_1)
                } ?: 0, position
            )

            HIGHLIGHT_2 -> bindHighlightRow(
                holder, newFontColor, newColor,
                activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_2)
                } ?: 0,
                position
            )

            HIGHLIGHT_3 -> bindHighlightRow(
                holder, newFontColor, newColor,
                activity?.let {
                    ContextCompat.getColor(it, ColorIds.custom_theme_color_highlight_3)
                } ?: 0,
                position
            )

            else -> {}
        }
    }

    /**
     * Set the title text of the row
     */
    private fun bindTitle(holder: ColorItemViewHolder?, position: Int?) {
        // Stays empty for an unknown position or when no activity is held, so the title view is
        // cleared rather than left stale.
        var title = ""
        var id: Int? = null
        when (position) {
            BACKGROUND -> id = StringIds.custom_theme_edit_color_title_background
            FONT -> id = StringIds.custom_theme_edit_color_title_font
            LINK -> id = StringIds.custom_theme_edit_color_title_link
            HIGHLIGHT_1 -> id = StringIds.custom_theme_edit_color_title_highlight_1
            HIGHLIGHT_2 -> id = StringIds.custom_theme_edit_color_title_highlight_2
            HIGHLIGHT_3 -> id = StringIds.custom_theme_edit_color_title_highlight_3
            else -> {}
        }

        if (id != null) {
            val res = activity?.resources
            if (res != null) {
                title = res.getString(id)
            }
        }

        holder?.title?.text = title
    }

    /**
     * Save current color to mColors
     */
    private fun storeColor(position: Int?, value: Int?) {
        // Positions outside 0..5 are not checked here; callers only pass row positions.
        if (position == null || value == null) {
            return
        }

        mColors[position] = value
    }

    /**
     * Apply a color picked in a dialog to the row; a new background rebuilds all rows
     */
    private fun setColor(holder: ColorItemViewHolder?, value: Int?, position: Int?) {
        if (position == null || value == null) {
            return
        }

        // Listeners are told before any state changes, so they run before the new color is stored.
        onColorChanged?.onChanged()

        // The picked color becomes the row's base, so the swatches rebuilt next are derived from
        // it.
        values[position] = value

        if (position == BACKGROUND) {
            // For example, picking a new background stores it in the theme, and the derived reload
            // then reads it back through getBackgroundColor into values[BACKGROUND] and
            // mColors[BACKGROUND], before deriving font, link and highlights from it.
            themeInfo?.setBackgroundColor(value)
            // Forces the derived branch in loadItemColors for this reload even when editing a
            // custom theme; it is reset right after so later reloads use the theme's stored colors
            // again.
            mFromDialog = true
            refreshAll(holder)
            mFromDialog = false
        } else {
            // Other rows use the picked color both as base and as selected color, so the new color
            // appears as a swatch and is marked selected.
            bindRow(holder, value, value, position)
        }
    }

    /**
     * Set the background of the result view and cache the color
     */
    private fun setResultColor(holder: ColorItemViewHolder?, position: Int?, color: Int?) {
        if (position == null || color == null) {
            return
        }

        // Without an activity the size is null and is passed on to createSwatchBackground as such.
        val size = activity?.resources
            ?.getDimensionPixelSize(DimenIds.custom_theme_item_editor_result_color_size)
        // Update result view background color
        holder?.resultColor?.background = ReaderThemeUtils.createSwatchBackground(
            color,
            size,
            false
        )
        // update cache
        storeColor(position, color)
    }

    /**
     * Mark the selected swatch, update the result view and report background/font changes
     */
    private fun updateRow(holder: ColorItemViewHolder?, position: Int?, color: Int?) {
        // Selection is drawn before setResultColor stores the color, and the listener call below
        // reads mColors afterwards, so it reports the new value.
        updateSwatchSelection(holder, position, color)
        setResultColor(holder, position, color)
        if (position == BACKGROUND || position == FONT) {
            // Only background and font changes are reported, always as the current pair of
            // selected background and font colors.
            onColorClicked?.onColorClicked(mColors[BACKGROUND], mColors[FONT])
        }
    }

    /**
     * Redraw the swatches of the row, drawing the one matching selectColor as selected
     */
    private fun updateSwatchSelection(
        holder: ColorItemViewHolder?, position: Int?,
        selectColor: Int?
    ) {
        if (position == null || selectColor == null) {
            return
        }

        // Last swatch index: a background row without picker icon leaves out one view, other rows two
        var viewCount = holder?.pickerLayout?.childCount ?: 0
        // The background row has no icon outside custom theme editing, so one is subtracted: 4
        // children minus 1 gives 3, again covering four swatches.
        if (position == BACKGROUND && sourceType != TYPE_EDIT_CUSTOM_THEME) {
            viewCount -= 1
        } else {
            viewCount -= 2
        }
        var index = 0
        // With a null holder viewCount is negative and both loops run zero times.
        for (i in 0..viewCount) {
            val colorId = extractColorSwatchId(holder, i)
            // Index stays 0 when no swatch matches, so the first swatch is drawn as selected; if
            // several match, the last one wins.
            if (isSameColor(colorId, selectColor)) {
                index = i
            }
        }

        for (i in 0..viewCount) {
            val view = holder?.pickerLayout?.getChildAt(i)
            val colorId = extractColorSwatchId(holder, i)
            val size = activity?.resources
                ?.getDimensionPixelSize(DimenIds.custom_theme_item_editor_result_picker_size)
            // Every swatch background is recreated, so the selection mark moves rather than adding
            // a second mark.
            view?.background = ReaderThemeUtils.createSwatchBackground(colorId, size, i == index)
        }
    }

    /**
     * @return true: color is equal to selectColor
     */
    private fun isSameColor(color: Int?, selectColor: Int?): Boolean {
        return color != null && selectColor != null && color == selectColor
    }

    /**
     * Read the color stored in the tag of a swatch view, 0 if there is none
     */
    private fun extractColorSwatchId(holder: ColorItemViewHolder?, position: Int): Int {
        val view = holder?.pickerLayout?.getChildAt(position)
        return if (view != null && view.tag != null) {
            // Tags hold the color written by bindSwatch with toString, so parsing them back yields
            // the same ARGB int, negative values included.
            view.tag.toString().toInt()
        } else "0".toInt()
    }

    /**
     * Add a swatch view for colors[index]; clicking it selects that color for the row
     */
    private fun bindSwatch(holder: ColorItemViewHolder?, position: Int?, colors: IntArray?, index: Int?) {
        if (colors == null || index == null || position == null) {
            return
        }

        // Each swatch is appended, so calls must follow swatch order to match the layout index
        // with the colors index.
        val view: View? = addSwatchView(holder, index)
        val size = activity?.resources
            ?.getDimensionPixelSize(DimenIds.custom_theme_item_editor_result_picker_size)
        view?.background = ReaderThemeUtils.createSwatchBackground(colors[index], size, false)
        // The color is stored on the view so updateSwatchSelection can later find the swatch
        // matching the selected color.
        view?.tag = colors[index].toString()
        view?.setOnClickListener(View.OnClickListener { _ ->
            onColorChanged?.onChanged()
            // Captures this colors array and holder, so a click uses the swatch colors from the
            // bind that created the view.
            updateRow(holder, position, colors[index])
        })
    }

    /**
     * Add the color picker icon, which opens a color dialog for the row
     */
    private fun addPickerButton(holder: ColorItemViewHolder?, position: Int?, index: Int?) {
        val button = addSwatchView(holder, index)
        if (button != null) {
            button.setImageResource(DrawableIds.color_pick_icon)
            button.setOnClickListener(View.OnClickListener { _ ->
                if (position != null) {
                    // Hands the row's current selected color to ReaderThemeUtils before a dialog
                    // opens.
                    ReaderThemeUtils.saveColor(mColors[position])
                }
                val which = ReaderThemeUtils.getRequestCodeValue()
                // The stored request code picks the dialog: 1002 opens the palette dialog, any
                // other value opens the custom color dialog.
                if (which == REQ_START_COLOR_PALETTE_DIALOG) {
                    if (activity != null) {
                        val dialog = ColorPaletteDialogFragment.newInstance(
                            FROM_THEME_EDITOR_DIALOG
                        )
                        dialog.setColorCallback(object : ColorPickedListener {
                            override fun onColorPicked(color: Int?) {
                                // The callback uses the holder and position captured when the icon
                                // was bound.
                                setColor(holder, color, position)
                            }
                        })
                        dialog.show(activity!!.supportFragmentManager, "color_palette")
                    }
                } else {
                    if (activity != null) {
                        val dialog = CustomColorDialog.FACTORY.newInstance(
                            FROM_THEME_EDITOR_DIALOG
                        )
                        dialog.setCustomColorListener(object : ColorPickedListener {
                            override fun onColorPicked(color: Int?) {
                                setColor(holder, color, position)
                            }
                        })
                        dialog.show(activity!!.supportFragmentManager, "custom_color")
                    }
                }
                Log.d(
                    TAG,
                    "Color item button pressed: mFromDialog = FROM_THEME_EDITOR_DIALOG"
                )
            })
        }
    }

    override fun getItemCount(): Int {
        // Fixed at six rows because mColors is sized MAX_ITEM_COUNT.
        return mColors.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, so this only guards against other holder
        // types.
        if (holder !is ColorItemViewHolder) {
            return
        }

        val h = holder

        bindTitle(h, position)
        bindRow(h, values[position], mColors[position], position)

        android.util.Log.d(
            TAG,
            "mItemColorPickerVisibility [" + position + "] = " + mItemColorPickerVisibility[position]
        )

        // After bindRow() finished, restore indicator's and picker's visibility
        when (mItemColorPickerVisibility[position]) {
            View.VISIBLE -> expandPicker(h, position)
            View.GONE -> collapsePicker(h, position)
            else -> {}
        }

        // The click toggles using the stored state, not the view's current visibility, so the
        // array stays the one source of truth.
        h.titleLayout?.setOnClickListener(View.OnClickListener { _ ->
            val visible = mItemColorPickerVisibility[position]
            when (visible) {
                View.GONE -> expandPicker(h, position)
                View.VISIBLE -> collapsePicker(h, position)
                else -> {}
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates with the held activity rather than the parent's context.
        val layoutInflater = LayoutInflater.from(
            activity
        )
        val view: View = layoutInflater.inflate(
            LayoutIds.theme_item_editor_layout, parent, false
        )
        return ColorItemViewHolder(view)
    }

    /**
     * Show the picker layout of the row
     */
    private fun expandPicker(holder: ColorItemViewHolder?, position: Int?) {
        if (position == null) {
            return
        }

        // switch arrow icon
        holder?.expandIcon?.setImageResource(DrawableIds.reader_theme_dialog_up_arrow)
        holder?.pickerLayout?.visibility = View.VISIBLE
        // Recording the state lets onBindViewHolder restore an expanded row after recycling.
        mItemColorPickerVisibility[position] = View.VISIBLE
    }

    /**
     * Hide the picker layout of the row
     */
    private fun collapsePicker(holder: ColorItemViewHolder?, position: Int?) {
        if (position == null) {
            return
        }

        // switch arrow icon
        holder?.expandIcon?.setImageResource(DrawableIds.reader_theme_dialog_down_arrow)
        holder?.pickerLayout?.visibility = View.GONE
        mItemColorPickerVisibility[position] = View.GONE
    }

    /**
     * Append a new swatch view to the picker layout of the holder.
     * The first swatch gets its own left margin, the others share one.
     */
    private fun addSwatchView(holder: ColorItemViewHolder?, index: Int?): ImageView? {
        var view: ImageView? = null

        if (activity == null || index == null) {
            // Returns null when no activity is held or no index is given; callers then skip that
            // view.
            return view
        }

        view = ImageView(activity!!)
        val size =
            activity!!.resources.getDimensionPixelSize(DimenIds.custom_theme_item_editor_result_picker_size)
        val leftMargin: Int
        // Only the first view in a row gets the first-color left margin; later views, the picker
        // icon included, get the shared one.
        if (index == 0) {
            leftMargin = activity!!.resources
                .getDimensionPixelSize(
                    DimenIds.custom_theme_item_first_color_margin_left
                )
        } else {
            leftMargin = activity!!.resources
                .getDimensionPixelSize(
                    DimenIds.custom_theme_item_editor_margin_left_and_right
                )
        }
        val topMargin =
            activity!!.resources.getDimensionPixelSize(DimenIds.custom_theme_item_editor_margin_top_and_bottom)

        // Initialize layout parameters
        val layoutParams = LinearLayout.LayoutParams(
            size,
            size
        )
        // Set layout params margin
        layoutParams.setMargins(leftMargin, topMargin, 0, topMargin)
        view.layoutParams = layoutParams

        // Add swatch view to holder picker layout
        holder?.pickerLayout?.addView(view)

        return view
    }

    inner class ColorItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each field is nullable, so a layout missing one of these ids leaves it null and the ?.
         * calls skip that view.
         */
        val titleLayout: RelativeLayout?
        val title: TextView?
        val resultColor: ImageView?
        val expandIcon: ImageView?
        val pickerLayout: LinearLayout?

        init {
            titleLayout = itemView.findViewById(ViewIds.item_color_title_layout)
            title = itemView.findViewById(ViewIds.item_title)
            resultColor = itemView.findViewById(ViewIds.item_result_color)
            expandIcon = itemView.findViewById(ViewIds.item_expand_icon)
            pickerLayout = itemView.findViewById(ViewIds.item_color_picker_layout)
        }
    }

    interface OnColorItemClickedListener {
        /**
         * Receives the current selected background and font colors whenever either row changes.
         */
        fun onColorClicked(bgColor: Int?, fontColor: Int?)
    }

    interface OnColorItemChangedListener {
        /**
         * Signaled before a swatch click or a dialog color is applied.
         */
        fun onChanged()
    }

    companion object {
        private const val TAG = "ThemeEditorAdapter"

        /**
         * Matches the six row positions below and sets the length of every per-row array.
         */
        private const val MAX_ITEM_COUNT = 6
        // All Row position
        private const val BACKGROUND = 0
        private const val FONT = 1
        private const val LINK = 2
        private const val HIGHLIGHT_1 = 3
        private const val HIGHLIGHT_2 = 4
        private const val HIGHLIGHT_3 = 5
        // All Row swatch count
        private const val BACKGROUND_COLOR_COUNT = 4
        private const val FONT_COLOR_COUNT = 4
        private const val LINK_COLOR_COUNT = 3
        private const val HIGHLIGHT_COLOR_COUNT = 3

        // Mode passed to the color dialogs
        private const val FROM_THEME_EDITOR_DIALOG = 103
        // Request code selecting the palette dialog over the custom color dialog
        private const val REQ_START_COLOR_PALETTE_DIALOG = 1002
        // Source type in which rows start from the colors stored in the theme
        private const val TYPE_EDIT_CUSTOM_THEME = 105
    }
}
