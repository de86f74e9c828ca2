/*
 * Shows the available colors in a three-column grid inside a dialog and passes the choice on in
 * one of two ways, chosen by the "from_dialog" argument. When that value is 103, a tapped color
 * goes straight to the ColorPickedListener, and the custom-color button opens a CustomColorDialog
 * with that same listener. For any other value, a tap opens a ThemeEditorDialog seeded with the
 * color, or the button opens a CustomColorDialog, and both are given the ColorSelectedListener.
 * Both listeners come only from the two setters, and every grid tap or custom-color press ends by
 * dismissing this dialog.
 */
package app.reader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.themeeditor.ColorItemsAdapter
import callbacks.ColorPickedListener
import callbacks.ColorSelectedListener
import com.bn.nook.cloud.iface.Log
import reader.state.ThemeInfo
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds
import themes.ThemeEditorState

class ColorPaletteDialogFragment : DialogFragment() {

    private var cancelButton: TextView? = null
    private var backButton: FrameLayout? = null
    private var colorPaletteButton: TextView? = null
    private var colorItemsRecyclerView: RecyclerView? = null
    private var colorAdapter: ColorItemsAdapter? = null

    // Color selection vars
    private var fromDialog: Int? = null
    /**
     * Neither listener is kept in the arguments, so an instance the system recreates has both null
     * until the setters are called again. A null colorCallback makes a tap in the 103 mode only
     * dismiss, and a null themeCallback is handed on unchanged to the next dialog.
     */
    private var themeCallback: ColorSelectedListener? = null
    private var colorCallback: ColorPickedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView: View = inflater.inflate(LayoutIds.color_palette_layout, container)

        ThemeEditorState.setCurrentDialog(1002)
        // getInt returns 0 when the key is missing, and the elvis gives 0 when there are no
        // arguments, so fromDialog is never null after this line; a palette made with
        // newInstance(null) acts like any value other than 103.
        fromDialog = arguments?.getInt("from_dialog") ?: 0

        setupViews(mainView)

        return mainView
    }

    private fun setupViews(mainView: View) {
        // Set up cancel button
        cancelButton = mainView.findViewById(IdRes2.cancel_button)
        cancelButton?.setOnClickListener {
            dismiss()
        }

        // Set up back button
        backButton = mainView.findViewById(IdRes2.back_button)
        backButton?.setOnClickListener {
            dismiss()
        }

        // Show the proper buttons based on who called the fragment
        if (fromDialog == null || 103 != fromDialog) {
            // Only 103 shows the back button instead of cancel; both buttons only dismiss.
            cancelButton?.visibility = View.VISIBLE
            backButton?.visibility = View.GONE
        } else {
            cancelButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
        }

        // Set up recycler view
        colorItemsRecyclerView = mainView.findViewById(IdRes2.color_items_recyclerview)
        colorItemsRecyclerView?.layoutManager = GridLayoutManager(activity, 3)

        // Each tap first records the color in ThemeEditorState, then branches on fromDialog, and
        // always ends with dismiss.
        colorAdapter = ColorItemsAdapter(activity, object : ColorItemsAdapter.ItemClickListener {
            override fun onItemClick(pressedColorId: Int) {
                ThemeEditorState.setSelectedColor(pressedColorId)

                // Outside the 103 mode, fromDialog is overwritten with 102 before it is passed to
                // ThemeEditorDialog, so the log below prints 102 as well. If activity is null no
                // editor opens, but the palette still closes.
                if (103 != fromDialog) {
                    activity?.let { activity ->
                        fromDialog = 102

                        // ThemeInfo with default values except for the pressed color
                        val defaultTheme = ThemeInfo(color = pressedColorId)

                        // Open theme editor dialog
                        val themeEditorDialog =
                            ThemeEditorDialog.newInstance(defaultTheme, fromDialog)
                        themeEditorDialog.setSaveListener(themeCallback)
                        themeEditorDialog.show(activity.supportFragmentManager, "theme_editor")
                    }
                } else {
                    // In the 103 mode the color is returned at once and no further dialog opens.
                    colorCallback?.onColorPicked(pressedColorId)
                }

                Log.d(TAG, "Color item button pressed: mFromDialog = $fromDialog")
                dismiss()
            }
        })

        colorItemsRecyclerView?.adapter = colorAdapter

        // Set up color palette
        colorPaletteButton = mainView.findViewById(IdRes2.color_palette)
        colorPaletteButton?.setOnClickListener {
            // This follows the same split as the grid taps: 103 is passed on unchanged with
            // colorCallback, and any other value becomes 102 with themeCallback.
            if (fromDialog == null || 103 != fromDialog) {
                activity?.let { activity ->
                    fromDialog = 102
                    val customColorDialog =
                        CustomColorDialog.newInstance(fromDialog)
                    customColorDialog.setColorSelectedListener(themeCallback)
                    customColorDialog.show(activity.supportFragmentManager, "custom_color")
                }
            } else {
                activity?.let { activity ->
                    val customColorDialog =
                        CustomColorDialog.newInstance(fromDialog)
                    customColorDialog.setCustomColorListener(colorCallback)
                    customColorDialog.show(activity.supportFragmentManager, "custom_color")
                }
            }

            Log.d(TAG, "Custom color button pressed: mFromDialog = $fromDialog")
            // This runs even when activity was null and nothing was shown.
            dismiss()
        }
    }

    fun setThemeCallback(listener: ColorSelectedListener?) {
        this.themeCallback = listener
    }

    fun setColorCallback(listener: ColorPickedListener?) {
        this.colorCallback = listener
    }

    companion object {
        private const val TAG: String = "ColorPaletteDialog"

        /**
         * Creates a new instance of [ColorPaletteDialogFragment].
         *
         *
         * This function will creates a new color palette dialog to show all the available colors.
         *
         *
         * @param fromDialog Identifies the dialog this instance is opened from;
         * only stored in the arguments when not null
         *
         *
         * @return A new instance of fragment [ColorPaletteDialogFragment].
         */
        @JvmStatic
        fun newInstance(fromDialog: Int?): ColorPaletteDialogFragment {
            // A null fromDialog leaves the bundle empty, and onCreateView then reads the value as
            // 0.
            return ColorPaletteDialogFragment().apply {
                arguments = Bundle().apply {
                    if (fromDialog != null) {
                        putInt("from_dialog", fromDialog)
                    }
                }
            }
        }
    }

}
