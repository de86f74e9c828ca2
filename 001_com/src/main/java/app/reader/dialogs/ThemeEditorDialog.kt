/*
 * Shows an editor for a reader color theme in a dialog. The theme and a mode number arrive in the
 * fragment arguments, and onCreateView reads both before setupViews wires the views, so button
 * labels, preview colors and the cancel path all follow them. A ThemeEditorAdapter lists the
 * editable colors: clicking an item redraws the circular preview, and any change enables reset.
 * Save reads six colors and six values back from the adapter, stores the theme and hands it to the
 * save listener. Delete asks for confirmation, then reports the theme name to the change listener.
 */
package app.reader.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.ReaderThemeUtils
import app.themeeditor.ThemeEditorAdapter
import com.bn.nook.cloud.iface.Log
import com.lorvoro.app.CustomDialogFragment
import com.lorvoro.view.DialogBuilder
import interfaces.ColorSelectedListener
import reader.state.ThemeInfo
import com.lorvoro.app.lib.R.color as ColorRes2
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds

class ThemeEditorDialog : DialogFragment() {
    private var themeList: RecyclerView? = null
    private var themeAdapter: ThemeEditorAdapter? = null
    private var themeInfo: ThemeInfo? = null
    /**
     * Mode number from the arguments, 0 when absent. Mode 105 shows the cancel and delete controls
     * and previews the theme's text color; modes 101 and 102 make cancel reopen another dialog
     * first.
     */
    private var fromDialog = 0
    /**
     * Receives the new theme on save, and is passed on to whichever dialog handleCancel reopens.
     */
    private var saveListener: ColorSelectedListener? = null
    private var changeListener: ThemeChangeListener? = null
    private var cancelButton: TextView? = null
    private var backButton: FrameLayout? = null
    private var saveButton: TextView? = null
    private var resetButton: TextView? = null
    private var dismissButton: TextView? = null
    private var resultBackground: ImageView? = null
    private var resultText: TextView? = null
    /**
     * Must run after fromDialog and themeInfo are read, since the branches below depend on them;
     * initialColor is the theme's color and becomes the preview fill.
     */
    private fun setupViews(view: View, initialColor: Int?) {
        cancelButton = view.findViewById(IdRes2.cancel_button)
        cancelButton?.setOnClickListener { onCancelClicked(it) }
        backButton = view.findViewById(IdRes2.back_button)
        backButton?.setOnClickListener { onBackClicked(it) }
        // Opened with 105: cancel and delete buttons; otherwise back and cancel buttons
        if (fromDialog != 105) {
            cancelButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
        } else {
            cancelButton?.visibility = View.VISIBLE
            backButton?.visibility = View.GONE
        }
        resultBackground = view.findViewById(IdRes2.result_background_color)
        resultText = view.findViewById(IdRes2.result_text)
        activity?.resources?.getDimensionPixelSize(DimenRes.custom_theme_result_theme_text_size)?.let {
            resultText?.textSize = it.toFloat()
        }
        // Outside mode 105 the preview's ring and text color come from
        // ReaderThemeUtils.updatePendingColor applied to the theme color; in mode 105 they are the
        // theme's own text color.
        val colorComposite =
            when (fromDialog != 105) {
                true -> ReaderThemeUtils.updatePendingColor(initialColor)
                false -> themeInfo?.getTextColor()
            }
        updateResultPreview(initialColor, colorComposite)
        themeList = view.findViewById(IdRes2.theme_editor)
        themeList?.layoutManager = LinearLayoutManager(activity)

        // Stays null when the arguments carry no theme or the fragment is detached, so the list
        // has no adapter and save returns early.
        themeAdapter = themeInfo?.let { info ->
            activity?.let { context ->
                ThemeEditorAdapter(
                        context,
                        info,
                        fromDialog,
                        object : ThemeEditorAdapter.OnColorItemClickedListener {
                            override fun onColorClicked(backgroundColor: Int?, textColor: Int?) {
                                updateResultPreview(backgroundColor, textColor)
                            }
                        },
                        object : ThemeEditorAdapter.OnColorItemChangedListener {
                            override fun onChanged() {
                                // Any edit makes reset available again; onResetClicked disables
                                // it.
                                resetButton?.isEnabled = true
                            }
                        }
                )
            }
        }

        themeList?.adapter = themeAdapter
        saveButton = view.findViewById(IdRes2.save_button)
        saveButton?.setOnClickListener { onSaveClicked(it) }
        resetButton = view.findViewById(IdRes2.reset_button)
        resetButton?.setOnClickListener { onResetClicked(it) }
        dismissButton = view.findViewById(IdRes2.dismiss_button)
        // Outside mode 105 the bottom button just closes the editor; in mode 105 it is relabeled
        // and opens the delete confirmation.
        if (fromDialog != 105) {
            dismissButton?.text = activity?.resources?.getString(StringIds.custom_theme_cancel)
            dismissButton?.setOnClickListener { onDismissClicked(it) }
        } else {
            dismissButton?.text = activity?.resources?.getString(StringIds.custom_theme_delete)
            dismissButton?.setOnClickListener { onDeleteClicked(it) }
        }
    }

    private fun onCancelClicked(view: View) {
        handleCancel()
    }

    private fun onBackClicked(view: View) {
        // Records the theme's color with ReaderThemeUtils before the shared cancel path, which
        // onCancelClicked does not do.
        themeInfo?.let { info ->
            ReaderThemeUtils.updateLastColor(info.getColor())
        }

        handleCancel()
    }

    private fun onSaveClicked(view: View) {
        // buildThemeInfo indexes six colors and six values, so saving stops while the adapter
        // holds fewer entries or there is no adapter.
        if (themeAdapter?.getColors()?.size ?: 0 < 6) return
        if (themeAdapter?.getValues()?.size ?: 0 < 6) return
        val currentName = themeInfo?.getName()
        // A null or empty name falls back to the default theme name; if that is also null, the
        // save is dropped.
        val newName =
                when (currentName.isNullOrEmpty()) {
                    true -> ReaderThemeUtils.getDefaultThemeName()
                    false -> currentName
                } ?: return
        val newTheme = buildThemeInfo(newName)
        // Stores the theme before the listener sees it and before the dialog closes.
        ReaderThemeUtils.saveTheme(newTheme)
        saveListener?.onColorSelected(newTheme)
        dismiss()
    }

    private fun onResetClicked(view: View) {
        resetButton?.isEnabled = false
        // Reloads the adapter from the theme passed in the arguments, discarding edits.
        themeInfo?.let { themeAdapter?.setThemeInfo(it) }
    }

    private fun onDeleteClicked(view: View) {
        // Builds the confirmation lazily through dialogCreator, so its buttons call back into this
        // fragment.
        activity?.let { currentActivity ->
            CustomDialogFragment.showFunctionDialog(
                    currentActivity.supportFragmentManager,
                    "",
                    dialogCreator = { dialog -> createDeleteDialog(currentActivity, dialog) }
            )
        }
    }

    private fun createDeleteDialog(activity: FragmentActivity, dialog: CustomDialogFragment): Dialog {
        return DialogBuilder.Builder(activity)
                .setTitle(StringIds.custom_theme_delete_theme_title)
                .setMessage(StringIds.custom_theme_delete_theme_message)
                .setPositiveButton(StringIds.custom_theme_remove) { di, which -> onDeleteConfirmed(di, which) }
                .setNegativeButton(StringIds.custom_theme_cancel) { di, which -> onDeleteCancelled(di, which) }
                .create()
    }

    private fun onDeleteConfirmed(di: DialogInterface, i: Int) {
        // Only a non-empty name is reported, wrapped in a fresh ThemeInfo built from the name
        // alone; with a null or empty name nobody is notified, but both dialogs still close.
        themeInfo?.let { oldInfo ->
            oldInfo.getName()?.let {
                when (it.isNotEmpty()) {
                    true -> changeListener?.onThemeChanged(ThemeInfo(it))
                    false -> null
                }
            }
        }

        // Closes the confirmation first, then the editor itself.
        di.dismiss()
        dismiss()
    }

    private fun onDeleteCancelled(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    private fun updateResultPreview(backgroundColor: Int?, textColor: Int?) {
        // Draws an oval filled with backgroundColor and ringed with textColor. A null background
        // leaves the fill unset, and a null text color leaves out the ring and keeps the current
        // text color.
        val shape = GradientDrawable()
        backgroundColor?.let { shape.setColor(it) }
        shape.shape = GradientDrawable.OVAL
        // Stroke width and size come from dimension resources, so with no attached activity the
        // oval gets neither.
        activity?.let { currentActivity ->
            currentActivity.resources.getDimensionPixelSize(DimenRes.custom_theme_result_stroke_thick).let {
                textColor?.let { strokeColor -> shape.setStroke(it, strokeColor) }
            }

            currentActivity.resources.getDimensionPixelSize(DimenRes.custom_theme_result_theme_size).let {
                shape.setSize(it, it)
            }
        }

        resultBackground?.background = shape
        textColor?.let { resultText?.setTextColor(it) }
    }

    fun setChangeListener(changeListener: ThemeChangeListener?) {
        this.changeListener = changeListener
    }

    fun setSaveListener(saveListener: ColorSelectedListener?) {
        this.saveListener = saveListener
    }

    /**
     * Maps adapter entries by position: colors 0 and 1 follow the fixed color resource, a literal
     * 0 comes before colors 2 to 5, and values 0 to 5 fill the last six slots. When called from
     * onSaveClicked, both lists hold at least six entries; another caller must ensure the same, or
     * the non-null asserts or the indexing will throw.
     */
    private fun buildThemeInfo(name: String): ThemeInfo {
        val colors = themeAdapter?.getColors()!!
        val values = themeAdapter?.getValues()!!
        return ThemeInfo(
                name,
                ColorRes2.bn_theme_white_nav,
                colors[0],
                colors[1],
                0,
                colors[2],
                colors[3],
                colors[4],
                colors[5],
                values[0],
                values[1],
                values[2],
                values[3],
                values[4],
                values[5]
        )
    }

    /**
     * For modes 101 and 102 the editor reopens the matching dialog and hands it the save listener,
     * so a later choice still reaches the same receiver; every other mode, including 105, only
     * closes.
     */
    private fun handleCancel() {
        when (fromDialog) {
            101 -> {
                activity?.let {
                    CustomColorDialog.FACTORY.newInstance(fromDialog).let { fragment ->
                        fragment.setColorSelectedListener(saveListener)
                        fragment.show(it.supportFragmentManager, "custom_color")
                    }
                }
            }

            102 -> {
                activity?.let {
                    ColorPaletteDialogFragment.newInstance(fromDialog).let { fragment ->
                        fragment.setThemeCallback(saveListener)
                        fragment.show(it.supportFragmentManager, "color_palette")
                    }
                }
            }
        }

        Log.d(TAG, "Cancel button pressed: mFromDialog = $fromDialog")
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the dialog's title bar; theme 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =
                inflater.inflate(
                        LayoutIds.theme_editor_layout,
                        container
                )

        // Read here, right before setupViews needs them; without arguments the mode is 0 and the
        // theme is null.
        fromDialog = arguments?.run { getInt(KEY_FROM_DIALOG) } ?: 0
        themeInfo = arguments?.run { getParcelable(KEY_THEME_INFO) }

        setupViews(
                view,
                themeInfo?.getColor()
        )
        return view
    }

    companion object {
        private const val TAG = "ThemeEditorDialog"
        private const val KEY_FROM_DIALOG = "from_dialog"
        private const val KEY_THEME_INFO = "theme_info"

        @JvmStatic
        fun newInstance(themeInfo: ThemeInfo?, fromDialog: Int?): ThemeEditorDialog {
            return Bundle().apply {
                fromDialog?.let {
                    putInt(
                            KEY_FROM_DIALOG,
                            it
                    )
                }
                putParcelable(
                        KEY_THEME_INFO,
                        themeInfo
                )
            }.let {
                ThemeEditorDialog().apply {
                    arguments = it
                }
            }
        }
    }

    /**
     * Receives the theme to act on after a confirmed delete.
     */
    interface ThemeChangeListener {
        fun onThemeChanged(themeInfo: ThemeInfo)
    }
}
