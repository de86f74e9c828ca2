/*
 * Holds the reader's page themes in one shared, ordered list and supplies lookups, colour math and
 * storage for user-made themes. The companion's init block builds eight ThemeInfo entries from
 * colour resources. It always adds seven of them, and when application feature 72 is on it also
 * puts Custom first and inserts every theme stored in the custom_theme_items preferences right
 * after it. The index helpers recompute positions from the stored preference count on each call.
 * The in-memory list and the preferences must therefore change together, saveTheme with addTheme
 * and deleteThemePref with removeTheme, for those indices to land on Normal and Night.
 */
package app.display

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.google.gson.Gson
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.color as ColorRes2
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.string as StringIds
import reader.state.ThemeInfo

abstract class ReaderThemeUtils {

    companion object ThemeHelper {
        /**
         * This field receives a theme index, not a colour: findThemeIndex stores the
         * getCustomThemeIndex result here whenever a name lookup misses.
         */
        @JvmStatic
        var pendingColor: Int? = null

        /**
         * getThemeColorByMode looks this name up. A null or unknown name resolves to the
         * getCustomThemeIndex entry, and findThemeIndex then writes that entry's name back here,
         * so later lookups hit directly.
         */
        @JvmStatic
        var selectedTheme: String? = null

        /**
         * This is resolved once, from a colour resource, when the companion is first initialised,
         * so the application context must already exist at that point.
         */
        @JvmStatic
        var defaultColor: Int = getContextColor(ColorRes.custom_theme_default_color)

        @JvmStatic
        var requestCode: Int = 1002

        /**
         * This is a fixed list of the eight built-in names. It includes Custom even when feature
         * 72 is off and never includes saved themes, so its positions match themes only when the
         * feature is on and nothing is saved.
         */
        @JvmStatic
        val themeNames: ArrayList<String> = ArrayList<String>().apply {
            add("Custom")
            add("Normal")
            add("Butter")
            add("Sepia")
            add("LightGray")
            add("Gray")
            add("Night")
            add("Mocha")
        }

        /**
         * Every index-based getter reads this shared, mutable list. With feature 72 on and n saved
         * themes, Custom is at 0, the saved themes at 1..n, and Normal at n+1 through Mocha at
         * n+7. Without the feature, Normal is at 0 through Mocha at 6.
         */
        @JvmStatic
        val themes: MutableList<ThemeInfo> = ArrayList()

        /**
         * This block runs on first access to the companion, after the property initialisers above,
         * because Kotlin runs companion initialisers and init blocks in source order. Every
         * getContextColor call here therefore needs a live application context.
         */
        init {
            val customTheme = ThemeInfo(
                "Custom",
                ColorRes2.bn_theme_white_nav,
                getContextColor(ColorRes.background_theme_normal),
                getContextColor(ColorRes.text_theme_normal),
                getContextColor(ColorRes.overlay_background_normal),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val normalTheme = ThemeInfo(
                "Normal",
                ColorRes2.bn_theme_white_nav,
                getContextColor(ColorRes.background_theme_normal),
                getContextColor(ColorRes.text_theme_normal),
                getContextColor(ColorRes.overlay_background_normal),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val butterTheme = ThemeInfo(
                "Butter",
                ColorRes2.bn_theme_butter_nav,
                getContextColor(ColorRes.background_theme_butter),
                getContextColor(ColorRes.text_theme_butter),
                getContextColor(ColorRes.overlay_background_butter),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val sepiaTheme = ThemeInfo(
                "Sepia",
                ColorRes2.bn_theme_sepia_nav,
                getContextColor(ColorRes.background_theme_sephia),
                getContextColor(ColorRes.text_theme_sephia),
                getContextColor(ColorRes.overlay_background_sepia),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val lightGrayTheme = ThemeInfo(
                "LightGray",
                ColorRes2.bn_theme_lightgray_nav,
                getContextColor(ColorRes.background_theme_light_gray),
                getContextColor(ColorRes.text_theme_light_gray),
                getContextColor(ColorRes.overlay_background_light_gray),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val grayTheme = ThemeInfo(
                "Gray",
                ColorRes2.bn_theme_gray_nav,
                getContextColor(ColorRes.background_theme_gray),
                getContextColor(ColorRes.text_theme_gray),
                getContextColor(ColorRes.overlay_background_gray),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            val nightTheme = ThemeInfo(
                "Night",
                ColorRes2.bn_theme_dark_nav,
                getContextColor(ColorRes.background_theme_night),
                getContextColor(ColorRes.text_theme_night),
                getContextColor(ColorRes.overlay_background_night),
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            // Mocha passes 0 in the fifth position, where the other seven themes pass an overlay
            // colour resource.
            val mochaTheme = ThemeInfo(
                "Mocha",
                ColorRes2.bn_theme_evening_nav,
                getContextColor(ColorRes.background_theme_manhattan),
                getContextColor(ColorRes.text_theme_manhattan),
                0,
                0,
                getContextColor(ColorRes.custom_theme_color_highlight_1),
                getContextColor(ColorRes.custom_theme_color_highlight_2),
                getContextColor(ColorRes.custom_theme_color_highlight_3),
                0, 0, 0, 0,
                0, 0
            )

            // Feature 72 gates both the Custom entry here and the saved themes below.
            // getCustomThemeIndex and getLastThemeIndex test the same flag, so their offsets agree
            // with this layout.
            if (NookApplication.hasFeature(72)) {
                themes += customTheme
            }

            themes += normalTheme
            themes += butterTheme
            themes += sepiaTheme
            themes += lightGrayTheme
            themes += grayTheme
            themes += nightTheme
            themes += mochaTheme

            if (NookApplication.hasFeature(72)) {
                // addTheme inserts each theme at index 1, which reverses the sorted order. Saved
                // themes sorted as T 1, T 2, T 3 become Custom, T 3, T 2, T 1, Normal, putting the
                // highest-numbered one at index 1, where getNextCustomThemeName reads it.
                loadCustomThemes().forEach(this::addTheme)
            }
        }

        /**
         * The colour is resolved through the application context on each call, and ContextCompat
         * hides the API-level difference in Context.getColor.
         */
        private fun getContextColor(colorRes: Int): Int {
            return ContextCompat.getColor(NookApplication.getContext(), colorRes)
        }

        /**
         * This multiplies one 0..255 channel, caps the product at 255 and truncates toward zero.
         * For example, 200 × 0.25 gives 50, 80 × 1.75 gives 140, and 200 × 1.75 would give 350,
         * which is capped to 255.
         */
        private fun scaleChannel(channel: Int, factor: Float): Int {
            val scaled = channel * factor
            return if (scaled > 255f) 255 else scaled.toInt()
        }

        /**
         * This adds delta to a channel and clamps the sum into 0..255, returning 0 if either value
         * is null. For example, 200 − 128 gives 72, 30 + 128 gives 158, and 200 + 128 gives 328,
         * which is capped to 255.
         */
        private fun clampSum(base: Int?, delta: Int?): Int {
            if (base == null || delta == null) return 0
            return when {
                base + delta > 255f -> 255
                base + delta < 0f -> 0
                else -> base + delta
            }
        }

        /**
         * This proposes the next custom theme name from the entry at index 1. After init and
         * addTheme, that entry is the most recently inserted or highest-numbered saved theme.
         */
        @JvmStatic
        fun getNextCustomThemeName(): String {
            return try {
                // A name without a space, such as Normal when no custom theme is saved, yields the
                // first name from string resources.
                if (themes[1].name.split(" ").size < 2) {
                    val firstName = NookApplication.getContext()
                        .getString(StringIds.custom_theme_first_name)
                    Log.d("ReaderThemeUtils", "firstThemeName = $firstName")
                    firstName
                } else {
                    // The second word must parse as an integer, so "Theme 3" gives "Theme 4". A
                    // non-numeric second word, or a list shorter than two entries, throws, and the
                    // catch returns an empty string.
                    val increment = themes[1].name.split(" ")[1].toInt()
                    val nextName = "${themes[1].name.split(" ")[0]} ${increment + 1}"
                    Log.d("ReaderThemeUtils", "nextThemeName = $nextName")
                    nextName
                }
            } catch (e: Exception) {
                Log.e("ReaderThemeUtils", "getNextCustomThemeName failed: $e")
                ""
            }
        }

        /**
         * This moves the HSV value 0.4 against the colour's brightness, and only hue and
         * saturation are kept. The plain RGB average decides the direction: above 115.2 (0.45 of
         * 256) the value is lowered, otherwise it is raised. For grey 200,200,200 the value of
         * about 0.78 becomes about 0.38.
         */
        @JvmStatic
        fun adjustColorBrightness(color: Int?): Int {
            if (color == null) return 0

            val hsv = FloatArray(3)
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            Color.colorToHSV(color, hsv)

            val luminance = (r + g + b) / 3.0f
            return if (luminance / 256.0f > 0.45f) {
                hsv[2] -= 0.4f
                Color.HSVToColor(hsv)
            } else {
                hsv[2] += 0.4f
                Color.HSVToColor(hsv)
            }
        }

        /**
         * An index at or past the end of themes falls back to the getCustomThemeIndex entry.
         * getThemeAccentColor, getThemeSwatchColor and getThemeBackground use the same fallback.
         */
        @JvmStatic
        fun getThemeNameAt(index: Int): String {
            return if (index < themes.size)
                themes[index].name
            else
                themes[getCustomThemeIndex()].name
        }

        @JvmStatic
        fun findThemeIndex(name: String?): Int {
            themes.forEachIndexed { index, theme ->
                if (theme.name == name) return index
            }
            // On a miss it records the fallback index in pendingColor and the fallback name in
            // selectedTheme before returning that index, so this lookup changes shared state.
            pendingColor = getCustomThemeIndex()
            selectedTheme = getCurrentThemeName()
            return getCustomThemeIndex()
        }

        /** The theme helper itself, as callers name it. */
        val helper: ThemeHelper get() = this

        /** The index of the Normal theme, the page colour the reader starts with. */
        @JvmStatic
        val defaultBackgroundColor: Int
            get() = getCustomThemeIndex()

        @JvmStatic
        fun getThemeAccentColor(index: Int): Int {
            return if (index < themes.size)
                themes[index].accentColor
            else
                themes[getCustomThemeIndex()].accentColor
        }

        /**
         * This reads every entry of the custom_theme_items preferences and parses each String
         * value with Gson. The Int tips status that saveTipsStatus stores in the same file fails
         * the type check and is skipped. Storage is reread on every call, and the index helpers
         * below call this each time, so each of them costs a full preference scan and JSON parse.
         */
        @JvmStatic
        fun loadCustomThemes(): List<ThemeInfo?> {
            // Mode 0 is Context.MODE_PRIVATE, the same file and mode the other preference helpers
            // open.
            val prefs = NookApplication.getContext().getSharedPreferences("custom_theme_items", 0)
            val allEntries = prefs.all

            val gson = Gson()
            val themes = ArrayList<ThemeInfo?>()

            allEntries.forEach { (_, value) ->
                if (value is String) {
                    themes += gson.fromJson(value, ThemeInfo::class.java)
                }
            }

            // Sorting by the number in the name, then by name, gives a stable order no matter how
            // preferences enumerate their keys.
            if (themes.size > 1) {
                // An entry without a numeric second word gets a null key, and compareBy puts nulls
                // first. "Theme", "Theme 2" and "Theme 10" therefore sort in that order, and 10
                // follows 2 because the keys compare as integers.
                themes.sortWith(compareBy<ThemeInfo?>({ it?.name?.split(" ")?.getOrNull(1)?.toIntOrNull() }, { it?.name }))
            }

            // Each loaded name goes to standard output, not to the Log used elsewhere.
            themes.forEach { theme ->
                println(theme?.name)
            }

            return themes
        }

        /**
         * This replaces every entry with the same name in place, keeping list positions. An
         * unknown name changes nothing, and the preferences are never touched.
         */
        @JvmStatic
        fun replaceTheme(theme: ThemeInfo?) {
            if (theme == null) return
            for (index in 0 until themes.size) {
                if (theme.name == themes[index].name) {
                    themes[index] = theme
                }
            }
        }

        /**
         * This removes only the first element equal to the argument by equals. It leaves the
         * preferences alone, so pair it with deleteThemePref, or getCustomThemeIndex will still
         * count the theme.
         */
        @JvmStatic
        fun removeTheme(theme: ThemeInfo?) {
            if (theme == null) return
            themes -= theme
        }

        /**
         * This removes the entry keyed by the theme's name. apply updates the in-memory
         * preferences at once and writes to disk in the background, so a following
         * loadCustomThemes already misses the entry.
         */
        @JvmStatic
        fun deleteThemePref(theme: ThemeInfo?) {
            if (theme == null) return
            NookApplication.getContext()
                .getSharedPreferences("custom_theme_items", Context.MODE_PRIVATE)
                .edit()
                .remove(theme.name)
                .apply()
        }

        /**
         * The status is stored as an Int under a fixed key in the theme file, which is why
         * loadCustomThemes ignores it.
         */
        @JvmStatic
        fun saveTipsStatus(status: Int) {
            NookApplication.getContext()
                .getSharedPreferences("custom_theme_items", Context.MODE_PRIVATE)
                .edit()
                .putInt("custom_theme_tips_status", status)
                .apply()
        }

        /**
         * The theme's Gson JSON is keyed by its name, so saving two themes with one name keeps
         * only the later one.
         */
        @JvmStatic
        fun saveTheme(theme: ThemeInfo?) {
            if (theme == null) return
            val gson = Gson()
            val serialized = gson.toJson(theme)
            NookApplication.getContext()
                .getSharedPreferences("custom_theme_items", Context.MODE_PRIVATE)
                .edit()
                .putString(theme.name, serialized)
                .apply()
        }

        // Custom themes are inserted right after the "Custom" entry.
        @JvmStatic
        fun addTheme(theme: ThemeInfo?) {
            if (theme == null) return
            // Index 1 assumes Custom sits at 0. Each insertion shifts Normal and the other
            // built-ins up by one, matching the one-step rise in getCustomThemeIndex once the
            // theme is saved.
            themes.add(1, theme)
        }

        /**
         * This test uses HSV rather than the channel average. Outside night mode a colour counts
         * as light only when its value exceeds 0.97 and its saturation is below 0.07. In night
         * mode the result is the exact negation of that test, and a null colour gives false.
         */
        @JvmStatic
        fun isLightColor(color: Int?): Boolean {
            if (color == null) return false
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            return if (!ActivityHelper.isNightMode(NookApplication.getContext())) {
                hsv[2] > 0.97f && hsv[1] < 0.07f
            } else {
                hsv[2] <= 0.97f || hsv[1] >= 0.07f
            }
        }

        /**
         * This builds an oval swatch of size × size pixels, where a null size gives 0 × 0.
         */
        @JvmStatic
        fun createSwatchDrawable(color: Int?, size: Int?, selected: Boolean?): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                cornerRadii = FloatArray(8) { 0f }
                setSize(size ?: 0, size ?: 0)

                if (isLightColor(color)) {
                    setStroke(
                        NookApplication.getContext().resources.getDimensionPixelSize(
                            DimenRes.custom_theme_light_color_stroke_thick
                        ),
                        getContextColor(ColorRes.custom_theme_color_border)
                    )
                }

                // This second setStroke replaces the first, so a selected swatch shows only the
                // selected border even when its colour is light.
                if (selected == true) {
                    setStroke(
                        NookApplication.getContext().resources.getDimensionPixelSize(
                            DimenRes.custom_theme_selected_color_stroke_thick
                        ),
                        getContextColor(ColorRes.custom_theme_color_selected_border)
                    )
                }

                // With a null colour no fill is set, which leaves only any stroke.
                if (color != null) {
                    setColor(color)
                }
            }
        }

        @JvmStatic
        fun getThemeBackground(index: Int): Int {
            val color = if (index < themes.size) {
                themes[index].backgroundColor
            } else {
                themes[getCustomThemeIndex()].backgroundColor
            }

            // A stored background of -1 is swapped for a resource colour only on non-EPD displays;
            // on EPD the stored value is returned unchanged.
            return if (color == -1 && !EpdUtils.isEpd()) {
                getContextColor(ColorRes.theme_background_not_so_white_color)
            } else {
                color
            }
        }

        /**
         * This maps a colour string to a highlight of the selected theme. EPD displays always get
         * one fixed constant. Otherwise the normalized string selects mode 0 or mode 2 on a
         * case-insensitive match with the two literals, and mode 1 for anything else.
         */
        @JvmStatic
        fun getColorForHex(color: String): Int {
            if (EpdUtils.isEpd()) {
                return -3355444
            }

            val normalizedHex = ReaderCommonUIUtils.toHexColor(color)

            return when {
                "0x66BBD6".equals(normalizedHex, ignoreCase = true) -> getThemeColorByMode(0)
                "0xFFDD90".equals(normalizedHex, ignoreCase = true) -> getThemeColorByMode(2)
                else -> getThemeColorByMode(1)
            }
        }

        /**
         * This accepts hex with or without a 0x prefix, so "0x12AB34" and "12AB34" both reach
         * Color.parseColor as "#12AB34". Text that parseColor rejects throws
         * IllegalArgumentException, which is not caught here.
         */
        @JvmStatic
        fun parseColorString(color: String?): Int {
            return if (color?.startsWith("0x") == true) {
                Color.parseColor(color.replace("0x", "#"))
            } else {
                Color.parseColor("#$color")
            }
        }

        /**
         * The status is 0 until saveTipsStatus has been called.
         */
        @JvmStatic
        fun getTipsStatus(): Int {
            val prefs = NookApplication.getContext()
                .getSharedPreferences("custom_theme_items", Context.MODE_PRIVATE)
            return prefs.getInt("custom_theme_tips_status", 0)
        }

        /**
         * This returns the name at the getCustomThemeIndex position, which is Normal while the
         * preferences and the list are in step.
         */
        @JvmStatic
        fun getCurrentThemeName(): String {
            return themes[getCustomThemeIndex()].name
        }

        @JvmStatic
        fun getLastThemeName(): String {
            return themes[getLastThemeIndex()].name
        }

        // Index of the "Normal" theme, which follows "Custom" and the saved custom themes.
        @JvmStatic
        fun getCustomThemeIndex(): Int {
            return if (NookApplication.hasFeature(72)) {
                // Saved themes are counted from preferences, not from the list, so with two saved
                // themes Normal is at 2 + 1 = 3.
                loadCustomThemes().size + 1
            } else {
                0
            }
        }

        // Index of the "Night" theme.
        @JvmStatic
        fun getLastThemeIndex(): Int {
            return if (NookApplication.hasFeature(72)) {
                // With two saved themes Night is at 2 + 6 = 8: Custom, the two saved themes, then
                // Normal, Butter, Sepia, LightGray, Gray and Night. Without the feature Night is
                // at 5.
                loadCustomThemes().size + 6
            } else {
                5
            }
        }

        /**
         * This inverts each RGB channel, forces alpha to 255, and returns 0 if either argument is
         * null.
         */
        @JvmStatic
        fun invertColor(color: Int?, darkMode: Int?): Int {
            if (color == null || darkMode == null) return 0
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)

            return if (darkMode == 0) {
                Color.argb(255, 255 - r, 255 - g, 255 - b)
            } else {
                // A non-zero darkMode divides each inverted channel by twice its value. For
                // example, red 55 inverts to 200, then darkMode 1 gives 100 and darkMode 2 gives
                // 50, truncated toward zero.
                Color.argb(
                    255,
                    ((255 - r) / (darkMode * 2.0f)).toInt(),
                    ((255 - g) / (darkMode * 2.0f)).toInt(),
                    ((255 - b) / (darkMode * 2.0f)).toInt()
                )
            }
        }

        /**
         * The mask drops alpha and six uppercase hex digits are printed, so 0xFF12AB34 becomes
         * "0x12AB34". parseColorString reads that form back as an opaque colour.
         */
        @JvmStatic
        fun formatThemeColorHex(mode: Int): String {
            return String.format("0x%06X", 0xFFFFFF and getThemeColorByMode(mode))
        }

        @JvmStatic
        fun getThemeColorByMode(mode: Int): Int {
            // Resolution goes through findThemeIndex, so a null or unknown selectedTheme falls
            // back and also rewrites selectedTheme and pendingColor.
            val themeIndex = findThemeIndex(selectedTheme)
            // Modes 0, 1 and 2 pick highlightColor1, highlightColor2 and highlightColor3, and any
            // other mode behaves like mode 1.
            return when (mode) {
                0 -> themes[themeIndex].highlightColor1
                1 -> themes[themeIndex].highlightColor2
                2 -> themes[themeIndex].highlightColor3
                else -> themes[themeIndex].highlightColor2
            }
        }

        @JvmStatic
        fun getThemeSwatchColor(index: Int): Int? {
            return if (index < themes.size) {
                themes[index].swatchColor
            } else {
                themes[getCustomThemeIndex()].swatchColor
            }
        }

        @JvmStatic
        fun rotateHue(color: Int?): Int {
            if (color == null) return 0
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // This turns the hue by 120 degrees and wraps at 360, so hue 300 becomes 60.
            // Saturation and value are kept, and a null colour returns 0.
            hsv[0] = (hsv[0] + 120) % 360
            return Color.HSVToColor(hsv)
        }

        /**
         * This moves each channel 128 away from the colour's side of the brightness test, clamped
         * to 0..255, with alpha 255. For 100,120,130 the average is about 116.7, above 115.2, so
         * the result is 0,0,2. For 30,40,50 the result is 158,168,178.
         */
        @JvmStatic
        fun getContrastColor(color: Int?): Int {
            if (color == null) return 0
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            val luminance = (r + g + b) / 3.0f
            return if (luminance / 256.0f > 0.45f) {
                Color.argb(255, clampSum(r, -128), clampSum(g, -128), clampSum(b, -128))
            } else {
                Color.argb(255, clampSum(r, 128), clampSum(g, 128), clampSum(b, 128))
            }
        }

        /**
         * This fills three slots: slot 0 gets one of two constants chosen by the brightness test,
         * slot 1 the getContrastColor result, and slot 2 the input unchanged. A null colour or an
         * array shorter than three returns without writing, and extra slots are left as they were.
         */
        @JvmStatic
        fun fillContrastColors(color: Int?, output: IntArray?) {
            if (color == null) return
            if (output != null && output.size < 3) return
            // The channels are recomputed on each pass but never change, so every slot uses the
            // same brightness decision.
            for (index in 0..2) {
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val luminance = (r + g + b) / 3.0f
                when (index) {
                    0 -> if (luminance / 256.0f > 0.45f) {
                        output!![index] = -16777216
                    } else {
                        output!![index] = -1
                    }
                    1 -> if (luminance / 256.0f > 0.45f) {
                        output!![index] = Color.argb(255, clampSum(r, -128), clampSum(g, -128), clampSum(b, -128))
                    } else {
                        output!![index] = Color.argb(255, clampSum(r, 128), clampSum(g, 128), clampSum(b, 128))
                    }
                    2 -> output!![index] = color
                }
            }
        }

        /**
         * This fills slots 0 to 2 as fillContrastColors does and adds slot 3, which holds the
         * other constant, so slots 0 and 3 always differ. The array needs at least four slots.
         */
        @JvmStatic
        fun fillAccentColors(color: Int?, output: IntArray?) {
            if (color == null) return
            if (output != null && output.size < 4) return
            for (index in 0..3) {
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val luminance = (r + g + b) / 3.0f
                when (index) {
                    0 -> if (luminance / 256.0f > 0.45f) {
                        output!![index] = -16777216
                    } else {
                        output!![index] = -1
                    }
                    1 -> if (luminance / 256.0f > 0.45f) {
                        output!![index] = Color.argb(255, clampSum(r, -128), clampSum(g, -128), clampSum(b, -128))
                    } else {
                        output!![index] = Color.argb(255, clampSum(r, 128), clampSum(g, 128), clampSum(b, 128))
                    }
                    2 -> output!![index] = color
                    3 -> if (luminance / 256.0f > 0.45f) {
                        output!![index] = -1
                    } else {
                        output!![index] = -16777216
                    }
                }
            }
        }

        /**
         * This writes four opaque shades that end at the original colour. A bright input (average
         * above 115.2) is scaled by 0.25, 0.5, 0.75 and 1.0, a dark one by 1.75, 1.5, 1.25 and
         * 1.0. Red 200 gives 50, 100, 150, 200, and red 80 gives 140, 120, 100, 80.
         */
        @JvmStatic
        fun fillShadeVariants(color: Int?, output: IntArray?) {
            if (color == null) return
            if (output != null && output.size < 4) return
            for (index in 0..3) {
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val luminance = (r + g + b) / 3.0f
                val factor = if (luminance / 256.0f > 0.45f) {
                    (index + 1) * 0.25f
                } else {
                    2 - (index + 1) * 0.25f
                }

                output!![index] = Color.argb(
                    255,
                    scaleChannel(r, factor),
                    scaleChannel(g, factor),
                    scaleChannel(b, factor)
                )
            }
        }
    }

    /**
     * This orders themes by name alone using compareValues, which puts a null theme or name before
     * any non-null name. Unlike the sort in loadCustomThemes, it does not read numbers, so "Theme
     * 10" sorts before "Theme 2".
     */
    class ThemeNameComparator : Comparator<ThemeInfo?> {
        override fun compare(o1: ThemeInfo?, o2: ThemeInfo?): Int {
            return compareValues(o1?.name, o2?.name)
        }
    }
}
