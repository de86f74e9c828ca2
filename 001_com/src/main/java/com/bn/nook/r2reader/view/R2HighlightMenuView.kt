/*
 * Shows the floating menu for a text selection or for an existing highlight, and turns each button
 * tap into a HighlightCallback call. The constructors inflate the layout, look up the buttons and
 * make this view their click listener. Layouts without a grey button get colour swatches drawn
 * from the theme that UserPreferences.backgroundColor indexes, with index 0 used when there is no
 * provider. The annotation field, set through setAnnotation, decides in onClick whether a tap acts
 * on the live selection or on that annotation. Taps on the two group buttons swap the main button
 * row for a sublayout, and showMainButtons swaps it back.
 */
package com.bn.nook.r2reader.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import app.display.ReaderThemeUtils
import com.bn.nook.app.NookApplication
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import reader.preferences.UserPreferences
import p3.HighlightCallback
import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.id as IdIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import app.lrp.Annotation

class R2HighlightMenuView : FrameLayout, View.OnClickListener {
    private var layoutView: View? = null
    private var mainLayout: FrameLayout? = null
    private var buttonsLayout: LinearLayout? = null
    /**
     * The highlight the menu acts on. When null, every action in onClick targets the current text
     * selection instead.
     */
    private var annotation: Annotation? = null
    private var highlightGreenButton: ImageButton? = null
    private var highlightBlueButton: ImageButton? = null
    private var highlightYellowButton: ImageButton? = null
    private var highlightGreyButton: ImageButton? = null
    private var highlightGroupButton: ImageButton? = null
    private var noteButton: ImageButton? = null
    private var clipboardButton: ImageButton? = null
    private var shareButton: View? = null
    private var shareGroupButton: View? = null
    private var removeAnnotationButton: View? = null
    private var lookupButton: View? = null
    private var findButton: View? = null
    /**
     * buttonsSublayout is the colour row opened by the highlight group button, and shareSublayout
     * is the row opened by the share group button.
     */
    private var buttonsSublayout: View? = null
    private var shareSublayout: View? = null
    /**
     * Receives every action. Each call goes through ?., so taps do nothing when this is null.
     */
    private var listener: HighlightCallback? = null
    /**
     * Only backgroundColor is read, as an index into ReaderThemeUtils.themes.
     */
    private var colorProvider: UserPreferences? = null

    /**
     * Used when inflating from XML. listener and colorProvider stay null, so taps reach no
     * callback and swatches use theme 0.
     */
    constructor(context: Context, att: AttributeSet?) : super(context, att) {
        this.inflateLayout()
    }

    constructor(
        context: Context,
        listener: HighlightCallback?,
        colorProvider: UserPreferences?
    ) : super(context) {
        this.listener = listener
        this.colorProvider = colorProvider
        this.inflateLayout()
    }

    private fun inflateLayout() {
        // The context must be an Activity; any other context fails this cast.
        val inflater = (this.context as Activity).layoutInflater
        // Drops any previously added layout view, so the menu never holds two copies of its
        // content.
        removeView(this.layoutView)
        // Multi-window mode inflates a separate layout, and findViews then looks up the same ids
        // in whichever one was added.
        if (DeviceUtils.isInMultiWindow(this.context)) {
            this.layoutView =
                inflater.inflate(LayoutIds.highlight_menu_layout_multi_window, this, false)
        } else {
            this.layoutView =
                inflater.inflate(LayoutIds.highlight_menu_layout, this, false)
        }
        addView(this.layoutView)
        // -2 is WRAP_CONTENT in both directions, so the menu sizes to its buttons.
        this.layoutParams = LayoutParams(-2, -2)
        findViews()
        this.setContentDescription("HighlightMenuView")
    }

    private fun findViews() {
        mainLayout = findViewById(IdIds.cm_main_layout)
        // measure(0, 0) passes an unspecified spec in both directions, giving mainLayout a
        // measured size before it is first laid out.
        mainLayout?.measure(0, 0)

        buttonsLayout = findViewById(IdIds.cm_buttons_layout)
        // The share action of this menu is the one in the share row; the main row's is the main reader's.
        shareButton = findViewById<View>(IdIds.cm_buttons_share_sublayout).findViewById(IdIds.cm_img_button_share)
        shareGroupButton = findViewById(IdIds.cm_img_button_share_group)
        noteButton = findViewById(IdIds.cm_img_button_note)
        clipboardButton = findViewById(IdIds.cm_img_clipboard)
        removeAnnotationButton = findViewById(IdIds.cm_img_button_remove_annotation)
        lookupButton = findViewById(IdIds.cm_img_button_lookup)
        findButton = findViewById(IdIds.cm_img_button_find)
        highlightGreyButton = findViewById(IdIds.cm_img_button_highlight_grey)
        highlightGroupButton = findViewById(IdIds.cm_img_button_highlight_group)
        val context = NookApplication.getContext()
        val iconWidth = context.resources.getDimensionPixelSize(DimenIds.highlight_menu_item_icon_width)

        highlightGreenButton = findViewById(IdIds.cm_img_button_highlight_green)
        highlightBlueButton = findViewById(IdIds.cm_img_button_highlight_blue)
        highlightYellowButton = findViewById(IdIds.cm_img_button_highlight_yellow)

        // A null grey button marks the colour layout. Only then are the three colour buttons and
        // the group button painted, with the group button starting as yellow.
        if (highlightGreyButton == null) {
            val helper = ReaderThemeUtils
            highlightGreenButton?.background = helper.createSwatchDrawable(
                helper.themes[colorProvider?.backgroundColor ?: 0].getGreenHighlightColor(),
                iconWidth,
                false
            )
            highlightBlueButton?.background = helper.createSwatchDrawable(
                helper.themes[colorProvider?.backgroundColor ?: 0].getBlueHighlightColor(),
                iconWidth,
                false
            )
            val yellowColor =
                helper.themes[colorProvider?.backgroundColor ?: 0].getYellowHighlightColor()
            highlightYellowButton?.background = helper.createSwatchDrawable(yellowColor, iconWidth, false)
            highlightGroupButton?.background = helper.createSwatchDrawable(yellowColor, iconWidth, false)
        }
        buttonsSublayout = findViewById(IdIds.cm_buttons_sublayout)
        shareSublayout = findViewById(IdIds.cm_buttons_share_sublayout)
        setClickListeners()
        // The layout's plain highlight and copy buttons and the main row's share are the main reader's menus'; copy is
        // the clipboard button. findViewById finds the main row's share first.
        for (id in intArrayOf(IdIds.cm_img_button_highlight, IdIds.cm_img_button_copy, IdIds.cm_img_button_share)) {
            findViewById<View>(id)?.visibility = GONE
        }
        // Without app feature 11, the share button is hidden, and with it the group that opens its row.
        if (!NookApplication.hasFeature(11)) {
            hideShareButton()
        }
    }

    private fun setClickListeners() {
        shareGroupButton?.setOnClickListener(this)
        shareButton?.setOnClickListener(this)
        // A layout with a grey button uses it as its only colour action; otherwise the blue, green
        // and yellow buttons each get this listener.
        if (highlightGreyButton != null) {
            highlightGreyButton?.setOnClickListener(this)
        } else {
            highlightBlueButton?.setOnClickListener(this)
            highlightGreenButton?.setOnClickListener(this)
            highlightYellowButton?.setOnClickListener(this)
        }
        highlightGroupButton?.setOnClickListener(this)
        removeAnnotationButton?.setOnClickListener(this)
        noteButton?.setOnClickListener(this)
        lookupButton?.setOnClickListener(this)
        findButton?.setOnClickListener(this)
        clipboardButton?.setOnClickListener(this)
    }

    fun hideShareButton() {
        shareButton?.visibility = GONE
        shareGroupButton?.visibility = GONE
        // Re-measures the row so the space of the hidden buttons is given back.
        requestLayout()
    }

    /**
     * Rebuilds the three swatches from the theme at the current backgroundColor. Each swatch goes
     * to the field's button and to the same-id button found inside buttonsSublayout. It does
     * nothing in grey-button layouts and leaves the group button's swatch to setAnnotation.
     */
    fun updateHighlightColors() {
        val context = NookApplication.getContext()
        val iconWidth = context.resources.getDimensionPixelSize(DimenIds.highlight_menu_item_icon_width)
        if (highlightGreyButton == null) {
            val helper = ReaderThemeUtils
            val greenDrawable = helper.createSwatchDrawable(
                helper.themes[colorProvider?.backgroundColor ?: 0].getGreenHighlightColor(),
                iconWidth,
                false
            )
            highlightGreenButton?.background = greenDrawable
            buttonsSublayout?.let {
                val greenButton = it.findViewById<View>(IdIds.cm_img_button_highlight_green)
                greenButton?.background = greenDrawable
            }
            val blueDrawable = helper.createSwatchDrawable(
                helper.themes[colorProvider?.backgroundColor ?: 0].getBlueHighlightColor(),
                iconWidth,
                false
            )
            highlightBlueButton?.background = blueDrawable
            buttonsSublayout?.let {
                val blueButton = it.findViewById<View>(IdIds.cm_img_button_highlight_blue)
                blueButton?.background = blueDrawable
            }
            val yellowDrawable = helper.createSwatchDrawable(
                helper.themes[colorProvider?.backgroundColor ?: 0].getYellowHighlightColor(),
                iconWidth,
                false
            )
            highlightYellowButton?.background = yellowDrawable
            buttonsSublayout?.let {
                val yellowButton = it.findViewById<View>(IdIds.cm_img_button_highlight_yellow)
                yellowButton?.background = yellowDrawable
            }
        }
    }

    /**
     * Undoes a group expansion from onClick by hiding whichever sublayouts exist and showing the
     * main row again. If nothing was expanded, the main row simply stays visible.
     */
    fun showMainButtons() {
        if (buttonsSublayout != null) {
            buttonsLayout?.visibility = VISIBLE
            buttonsSublayout?.visibility = GONE
        }
        if (shareSublayout != null) {
            buttonsLayout?.visibility = VISIBLE
            shareSublayout?.visibility = GONE
        }
    }

    override fun onClick(v: View) {
        if (v.id == IdIds.cm_img_button_highlight_group) {
            // The sublayout takes this menu's width and the main row's current height, so swapping
            // rows keeps the menu the same size. If buttonsLayout is null, the height becomes 0.
            val layoutParams = buttonsSublayout?.layoutParams
            layoutParams?.let {
                it.width = this.width
                it.height = buttonsLayout?.height ?: 0
            }
            buttonsSublayout?.layoutParams = layoutParams
            buttonsSublayout?.visibility = VISIBLE
            buttonsLayout?.visibility = GONE
        } else if (v.id == IdIds.cm_img_button_share_group) {
            val layoutParams = shareSublayout?.layoutParams
            layoutParams?.let {
                it.width = this.width
                it.height = buttonsLayout?.height ?: 0
            }
            shareSublayout?.layoutParams = layoutParams
            shareSublayout?.visibility = VISIBLE
            buttonsLayout?.visibility = GONE
        } else if (v.id == IdIds.cm_img_button_remove_annotation) {
            // Every action branch closes the menu before calling the action; only find passes
            // false.
            listener?.dismissMenu(true)
            listener?.removeAnnotation(annotation)
        } else if (v.id == IdIds.cm_img_button_highlight_green || v.id == IdIds.cm_img_button_highlight_grey) {
            listener?.dismissMenu(true)
            if (annotation == null) {
                listener?.highlightSelection("0xA6E0A4")
            } else {
                listener?.changeHighlightColor(annotation, "0xA6E0A4")
            }
        } else if (v.id == IdIds.cm_img_button_highlight_blue) {
            listener?.dismissMenu(true)
            if (annotation == null) {
                // The blue and yellow strings sent here are the ones setAnnotation compares
                // against to pick the group swatch.
                listener?.highlightSelection("0x66BBD6")
            } else {
                listener?.changeHighlightColor(annotation, "0x66BBD6")
            }
        } else if (v.id == IdIds.cm_img_button_highlight_yellow) {
            listener?.dismissMenu(true)
            if (annotation == null) {
                listener?.highlightSelection("0xFFDD90")
            } else {
                listener?.changeHighlightColor(annotation, "0xFFDD90")
            }
        } else if (v.id == IdIds.cm_img_button_lookup) {
            listener?.dismissMenu(true)
            // Lookup of an existing annotation passes its text, location and details instead of
            // using the selection.
            if (annotation == null) {
                listener?.lookupSelection()
            } else {
                listener?.lookupAnnotation(
                    annotation?.getText(),
                    annotation?.getLocation(),
                    annotation?.getDetails(),
                    null
                )
            }
        } else if (v.id == IdIds.cm_img_button_note) {
            listener?.dismissMenu(true)
            // A selection gets a new note, while an existing annotation has its note edited.
            if (annotation == null) {
                listener?.addNoteToSelection()
            } else {
                listener?.editNote(annotation)
            }
        } else if (v.id == IdIds.cm_img_clipboard) {
            listener?.dismissMenu(true)
            if (annotation == null) {
                // Copy, share and find below pass the annotation's text when one is set, and
                // otherwise act on the selection.
                listener?.copySelection()
            } else {
                listener?.copyText(if (annotation != null) annotation!!.getText() else null)
            }
        } else if (v.id == IdIds.cm_img_button_share) {
            listener?.dismissMenu(true)
            if (annotation == null) {
                listener?.shareSelection()
            } else {
                listener?.shareText(if (annotation != null) annotation!!.getText() else null)
            }
        } else if (v.id == IdIds.cm_img_button_find) {
            listener?.dismissMenu(false)
            if (annotation == null) {
                listener?.findSelection()
            } else {
                listener?.findText(if (annotation != null) annotation!!.getText() else null)
            }
        }
    }

    /**
     * Switches between annotation mode and selection mode; onClick reads the stored annotation on
     * each tap, so this must be called before the menu is used.
     */
    fun setAnnotation(annotation: Annotation?) {
        this.annotation = annotation
        if (annotation != null) {
            val context = NookApplication.getContext()
            val iconWidth = context.resources.getDimensionPixelSize(DimenIds.highlight_menu_item_icon_width)
            val color = annotation.getColor()
            // The group swatch follows the annotation's colour string. The blue or yellow button's
            // string picks that swatch, and any other value, the green and grey one included,
            // picks green. For example, a colour of "0x66BBD6" gives the blue swatch.
            if (color == "0x66BBD6") {
                val helper = ReaderThemeUtils
                highlightGroupButton?.background = helper.createSwatchDrawable(
                    helper.themes[colorProvider?.backgroundColor ?: 0].getBlueHighlightColor(),
                    iconWidth,
                    false
                )
            } else if (color == "0xFFDD90") {
                val helper = ReaderThemeUtils
                highlightGroupButton?.background = helper.createSwatchDrawable(
                    helper.themes[colorProvider?.backgroundColor ?: 0].getYellowHighlightColor(),
                    iconWidth,
                    false
                )
            } else {
                val helper = ReaderThemeUtils
                highlightGroupButton?.background = helper.createSwatchDrawable(
                    helper.themes[colorProvider?.backgroundColor ?: 0].getGreenHighlightColor(),
                    iconWidth,
                    false
                )
            }
            // The remove button appears only in annotation mode, and the note icon shows whether
            // the annotation already has a note.
            removeAnnotationButton?.visibility = VISIBLE
            if (this.annotation != null && this.annotation!!.hasNote()) {
                noteButton?.setImageResource(DrawableIds.bn_ic_note_indicator_normal)
            } else {
                noteButton?.setImageResource(DrawableIds.bn_ic_dialog_note_add)
            }
            // On EPD devices the grey button is hidden while an annotation is set and shown again
            // in selection mode.
            if (EpdUtils.isEpdDevice()) {
                highlightGreyButton?.visibility = GONE
                return
            }
            return
        }
        removeAnnotationButton?.visibility = GONE
        noteButton?.setImageResource(DrawableIds.bn_ic_dialog_note_add)
        if (EpdUtils.isEpdDevice()) {
            highlightGreyButton?.visibility = VISIBLE
        }
        // Selection mode resets the group swatch to yellow, the same colour findViews gives it in
        // colour layouts.
        val helper = ReaderThemeUtils
        val yellowColor =
            helper.themes[colorProvider?.backgroundColor ?: 0].getYellowHighlightColor()
        if (highlightGroupButton != null) {
            val iconWidth = NookApplication.getContext().resources
                .getDimensionPixelSize(DimenIds.highlight_menu_item_icon_width)
            highlightGroupButton?.background = helper.createSwatchDrawable(yellowColor, iconWidth, false)
        }
    }

    /**
     * Handles three layouts: one with a group button, one with a grey button, or one with three
     * colour buttons. Disabling dims buttons to alpha 102 of 255, about 40% opacity, and also
     * disables them. The grey path changes only enabled state and leaves the note button's alpha
     * untouched.
     */
    fun setNoteAndHighlightEnabled(enable: Boolean) {
        if (highlightGroupButton == null) {
            if (highlightGreyButton != null) {
                highlightGreyButton?.isEnabled = enable
            } else {
                // In the colour layout, the note button is dimmed with the colour buttons and
                // disabled just after this branch.
                val alpha = if (enable) 255 else 102
                highlightGreenButton?.imageAlpha = alpha
                highlightYellowButton?.imageAlpha = if (enable) 255 else 102
                highlightBlueButton?.imageAlpha = if (enable) 255 else 102
                noteButton?.imageAlpha = if (enable) 255 else 102
                highlightGreenButton?.isEnabled = enable
                highlightYellowButton?.isEnabled = enable
                highlightBlueButton?.isEnabled = enable
            }
            noteButton?.isEnabled = enable
        } else {
            val alpha = if (enable) 255 else 102
            highlightGroupButton?.imageAlpha = alpha
            noteButton?.imageAlpha = if (enable) 255 else 102
            highlightGroupButton?.isEnabled = enable
            noteButton?.isEnabled = enable
        }
    }
}
