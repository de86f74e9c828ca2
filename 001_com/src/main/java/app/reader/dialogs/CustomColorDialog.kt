/*
 * Lets the user build a color from three HSV seek bars and passes it on when confirmed.
 * onCreateView reads the starting color and the from_dialog argument. bindViews then finds the
 * views, wires the buttons and calls initViews, which paints the bar backgrounds, moves the bars
 * to the starting color and draws the round preview. Every bar change runs updatePreviews, which
 * repaints the saturation and brightness tracks for the current bar values and recomputes
 * selectedColor. OK and the palette button store selectedColor with ReaderThemeUtils. Then,
 * depending on fromDialog, they either hand the color to the picked-color listener or open a theme
 * editor or palette dialog, and finally dismiss.
 */
package app.reader.dialogs

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.display.ReaderThemeUtils
import com.lorvoro.app.lib.R
import app.reader.colors.ColorPickedListener
import app.reader.colors.ColorSelectedListener
import com.bn.nook.cloud.iface.Log
import reader.state.ThemeInfo

class CustomColorDialog : DialogFragment() {

    private var okButton: TextView? = null

    private var cancelButton: TextView? = null

    private var backButton: FrameLayout? = null

    private var resultColor: ImageView? = null

    private var hueBar: SeekBar? = null

    private var hueBarBackground: ProgressBar? = null

    private var saturationBar: SeekBar? = null

    private var saturationBarBackground: ProgressBar? = null

    private var brightnessBar: SeekBar? = null

    private var brightnessBarBackground: ProgressBar? = null

    private var colorPaletteButton: TextView? = null

    /**
     * Color last computed by updateResultColor; the OK and palette handlers pass it on, so it has
     * to be kept current by every bar change.
     */
    private var selectedColor = 0

    /**
     * Starting color from ReaderThemeUtils.getDefaultColor, set in onCreateView before bindViews;
     * it seeds both tracks and the bar positions.
     */
    private var initialColor = 0

    /**
     * Copied from the from_dialog argument. The value 103 selects the back button and the
     * picked-color listener path; any other value selects the cancel button and the theme path,
     * where the click handlers overwrite it with 101.
     */
    private var fromDialog: Int? = null

    /**
     * Passed to the theme editor or the palette when fromDialog is not 103.
     */
    private var colorSelectedListener: ColorSelectedListener? = null

    /**
     * Receives the color directly when fromDialog is 103, and is also handed to the palette in
     * that case.
     */
    private var customColorListener: ColorPickedListener? = null

    /**
     * Per-instance two-stop arrays that the gradient setters overwrite in place before each
     * redraw; the red end is replaced before any drawable is built, because initViews sets both
     * tracks first.
     */
    private val SATURATION_COLORS = intArrayOf(Color.WHITE, Color.RED)

    private val BRIGHTNESS_COLORS = intArrayOf(Color.BLACK, Color.RED)

    private fun setHueGradient() {
        hueBarBackground?.background = createGradientDrawable(HUE_COLORS, HUE_POSITIONS)
    }

    private fun setSaturationGradient(from: Int, to: Int) {
        SATURATION_COLORS[0] = from
        SATURATION_COLORS[1] = to
        saturationBarBackground?.background = createGradientDrawable(SATURATION_COLORS, SATURATION_POSITIONS)
    }

    private fun setBrightnessGradient(from: Int, to: Int) {
        BRIGHTNESS_COLORS[0] = from
        BRIGHTNESS_COLORS[1] = to
        brightnessBarBackground?.background = createGradientDrawable(BRIGHTNESS_COLORS, BRIGHTNESS_POSITIONS)
    }

    private fun setBarListeners() {
        // All three bars run the same refresh on any progress change, including setProgress calls
        // from syncBarsFromColor, because fromUser is ignored.
        hueBar?.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: android.widget.SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshPreviews(this@CustomColorDialog)
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
        })
        saturationBar?.setOnSeekBarChangeListener(object :
            android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: android.widget.SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshPreviews(this@CustomColorDialog)
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
        })
        brightnessBar?.setOnSeekBarChangeListener(object :
            android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: android.widget.SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshPreviews(this@CustomColorDialog)
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
        })
    }

    /**
     * Progress is read as a percent: hue maps 0..100 to 0..360 degrees, and saturation and
     * brightness map to 0..1. The saturation track keeps the current hue and brightness and spans
     * saturation 0 to 1. The brightness track keeps hue and saturation and spans value 0 to 1.
     * Example: hue 50 and brightness 100 give a saturation track running from white to cyan at 180
     * degrees.
     */
    private fun updatePreviews() {
        val hsv = FloatArray(3)
        val hue = hueBar?.let { it.getProgress() * 360.0f / 100 } ?: 0f
        hsv[0] = hue
        val value = (brightnessBar?.let { it.getProgress() / 100.0f } ?: 0f)
        hsv[2] = value
        hsv[1] = 0.0f
        val fromBrightness = Color.HSVToColor(hsv)
        hsv[1] = 1.0f
        setSaturationGradient(fromBrightness, Color.HSVToColor(hsv))
        val hue2 = (hueBar?.let { it.getProgress() * 360.0f / 100 } ?: 0f)
        hsv[0] = hue2
        val sat = (saturationBar?.let { it.getProgress() / 100.0f } ?: 0f)
        hsv[1] = sat
        hsv[2] = 0.0f
        val fromLight = Color.HSVToColor(hsv)
        hsv[2] = 1.0f
        setBrightnessGradient(fromLight, Color.HSVToColor(hsv))
        updateResultColor()
    }

    /**
     * Builds the HSV color from the three bars, shows it as a filled oval and stores it in
     * selectedColor. Example: progress 0, 100 and 100 gives hue 0, saturation 1 and value 1, which
     * is pure red.
     */
    private fun updateResultColor() {
        val h = hueBar?.let { it.getProgress() * 360.0f / 100.0f } ?: 0f
        val s = saturationBar?.let { it.getProgress() / 100.0f } ?: 0f
        val v = brightnessBar?.let { it.getProgress() / 100.0f } ?: 0f
        val color = Color.HSVToColor(floatArrayOf(h, s, v))
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.shape = GradientDrawable.OVAL
        val v2 = brightnessBar?.let { it.getProgress() / 100.0f } ?: 0f
        val sat2 = saturationBar?.let { it.getProgress() / 100.0f } ?: 0f
        // Outline near-white colors
        if (v2 > 0.97 && sat2 < 0.07) {
            // With integer progress, this means brightness 98 or more and saturation 6 or less;
            // the 3-pixel border is skipped when the fragment has no activity.
            activity?.let {
                val border = ContextCompat.getColor(it, R.color.custom_theme_color_border)
                drawable.setStroke(3, border)
            }
        }
        resultColor?.background = drawable
        selectedColor = color
    }

    /**
     * Wraps the colors and stops in a PaintDrawable with a 20-pixel corner radius. Its shader is
     * rebuilt by GradientShaderFactory whenever the size changes, so the gradient always spans the
     * whole bar.
     */
    private fun createGradientDrawable(
        colors: IntArray,
        positions: FloatArray
    ): Drawable {
        val factory = GradientShaderFactory(colors, positions)
        val drawable = PaintDrawable()
        drawable.shape = RectShape()
        drawable.setCornerRadius(20.0f)
        drawable.setShaderFactory(factory)
        return drawable
    }

    /**
     * Inverse of the progress mapping, truncating toward zero. A hue of 200 degrees gives 55.55,
     * stored as 55, which reads back as 198 degrees, so the first preview can differ slightly from
     * initialColor.
     */
    private fun syncBarsFromColor() {
        val hsv = FloatArray(3)
        Color.colorToHSV(initialColor, hsv)
        hueBar?.let { it.setProgress((hsv[0] * 100 / 360.0f).toInt()) }
        saturationBar?.let { it.setProgress((hsv[1] * 100).toInt()) }
        brightnessBar?.let { it.setProgress((hsv[2] * 100).toInt()) }
    }

    /**
     * Order matters here. Listeners are attached before syncBarsFromColor so that bar moves
     * repaint the tracks. updateResultColor runs last because a bar whose progress stays the same
     * fires no callback.
     */
    private fun initViews() {
        setHueGradient()
        setSaturationGradient(Color.WHITE, initialColor)
        setBrightnessGradient(Color.BLACK, initialColor)
        setBarListeners()
        syncBarsFromColor()
        updateResultColor()
    }

    /**
     * Has to run after fromDialog and initialColor are set, because it picks button visibility
     * from fromDialog and ends by calling initViews.
     */
    private fun bindViews(view: View) {
        cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton?.setOnClickListener { onCancelClicked(this, it) }
        backButton = view.findViewById(R.id.back_button)
        backButton?.setOnClickListener { onBackClicked(this, it) }
        // Exactly one of cancel and back is shown; both only dismiss the dialog.
        if (fromDialog == 103) {
            cancelButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
        } else {
            cancelButton?.visibility = View.VISIBLE
            backButton?.visibility = View.GONE
        }
        okButton = view.findViewById(R.id.ok_button)
        okButton?.setOnClickListener { onOkClicked(this, it) }
        resultColor = view.findViewById(R.id.result_color)
        hueBar = view.findViewById(R.id.hue_bar) as SeekBar?
        hueBarBackground = view.findViewById(R.id.hue_bar_background)
        saturationBar = view.findViewById(R.id.saturation_bar) as SeekBar?
        saturationBarBackground = view.findViewById(R.id.saturation_bar_background)
        brightnessBar = view.findViewById(R.id.brightness_bar) as SeekBar?
        brightnessBarBackground = view.findViewById(R.id.brightness_bar_background)
        colorPaletteButton = view.findViewById(R.id.color_palette)
        colorPaletteButton?.setOnClickListener { onPaletteClicked(this, it) }
        initViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(1, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.custom_color_layout, container)
        ReaderThemeUtils.setRequestCode(1001)
        // getInt returns 0 when the key is absent, so newInstance(null) ends up as 0 here, never
        // null.
        fromDialog = arguments?.getInt("from_dialog") ?: 0
        initialColor = ReaderThemeUtils.getDefaultColor()
        bindViews(view)
        return view
    }

    fun setColorSelectedListener(list: ColorSelectedListener?) {
        colorSelectedListener = list
    }

    fun setCustomColorListener(list: ColorPickedListener?) {
        customColorListener = list
    }

    companion object {

        private val HUE_COLORS = intArrayOf(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )

        /**
         * Seven stops about a sixth apart, so red, yellow, green, cyan, blue, magenta and red
         * again sit at 0, 60, 120, 180, 240, 300 and 360 degrees, matching the hue bar mapping.
         */
        private val HUE_POSITIONS = floatArrayOf(
            0.0f,
            0.166f,
            0.333f,
            0.5f,
            0.666f,
            0.833f,
            1.0f
        )

        private val SATURATION_POSITIONS = floatArrayOf(0.0f, 1.0f)

        private val BRIGHTNESS_POSITIONS = floatArrayOf(0.0f, 1.0f)

        @JvmStatic
        fun newInstance(fromDialog: Int?): CustomColorDialog {
            val bundle = Bundle()
            fromDialog?.let { bundle.putInt("from_dialog", it) }
            val fragment = CustomColorDialog()
            fragment.setArguments(bundle)
            return fragment
        }

        private fun refreshPreviews(customColorDialog: CustomColorDialog) {
            customColorDialog.updatePreviews()
        }

        private fun onCancelClicked(customColorDialog: CustomColorDialog, view: View) {
            customColorDialog.dismiss()
        }

        private fun onBackClicked(customColorDialog: CustomColorDialog, view: View) {
            customColorDialog.dismiss()
        }

        /**
         * Saves selectedColor through ReaderThemeUtils.setDefaultColor, the store that
         * onCreateView reads through getDefaultColor. With 103 the color goes straight to
         * customColorListener. Otherwise fromDialog becomes 101 before ThemeEditorDialog is built,
         * so the editor receives 101 and a theme whose background is the chosen color. The dialog
         * dismisses in both cases, even when no activity exists to show the editor.
         */
        private fun onOkClicked(customColorDialog: CustomColorDialog, view: View) {
            ReaderThemeUtils.setDefaultColor(customColorDialog.selectedColor)
            val fromDialog = customColorDialog.fromDialog
            if (fromDialog != null && 103 == fromDialog) {
                customColorDialog.customColorListener?.onColorPicked(customColorDialog.selectedColor)
            } else {
                customColorDialog.fromDialog = 101
                customColorDialog.activity?.let {
                    val newInstance = ThemeEditorDialog.newInstance(
                        ThemeInfo(backgroundColor = customColorDialog.selectedColor),
                        customColorDialog.fromDialog
                    )
                    newInstance.setSaveListener(customColorDialog.colorSelectedListener)
                    newInstance.show(it.supportFragmentManager, "theme_editor")
                }
            }
            Log.d("CustomColorDialog", "OK button pressed: mFromDialog = " + customColorDialog.fromDialog)
            customColorDialog.dismiss()
        }

        /**
         * Same branching as onOkClicked, but it opens the palette dialog instead: with 103 the
         * palette gets the picked-color listener, otherwise the theme listener. Here fromDialog
         * becomes 101 only when an activity exists, so the log can still show the earlier value.
         */
        private fun onPaletteClicked(customColorDialog: CustomColorDialog, view: View) {
            ReaderThemeUtils.setDefaultColor(customColorDialog.selectedColor)
            val fromDialog = customColorDialog.fromDialog
            if (fromDialog != null && 103 == fromDialog) {
                customColorDialog.activity?.let { fragmentActivity ->
                    ColorPaletteDialogFragment.newInstance(customColorDialog.fromDialog).apply {
                        setColorCallback(customColorDialog.customColorListener)
                    }.show(fragmentActivity.supportFragmentManager, "color_palette")
                }
            } else {
                customColorDialog.activity?.let { fragmentActivity ->
                    customColorDialog.fromDialog = 101
                    ColorPaletteDialogFragment.newInstance(customColorDialog.fromDialog).apply {
                        setThemeCallback(customColorDialog.colorSelectedListener)
                    }.show(fragmentActivity.supportFragmentManager, "color_palette")
                }
            }
            Log.d("CustomColorDialog", "Color palette button pressed: mFromDialog = " + customColorDialog.fromDialog)
            customColorDialog.dismiss()
        }
    }
}
