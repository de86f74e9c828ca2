// Stand-in for the Readium navigator's HTML decoration template: how a decoration style is drawn in
// a page (the HTML of its mark and its style sheet).
package decoration

import android.graphics.Color
import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration

class AnnotationMarkStyle(
    val bounds: Bounds,
    val scope: Scope,
    val toMarkHtml: (Decoration) -> String,
    val toStyleSheet: String? = null,
) {
    /** The box a mark is drawn in: the text's bounds, or its whole lines. */
    enum class Bounds { BOUNDS, BOX }

    /** How wide a mark is: the text, the page, or the whole viewport. */
    enum class Scope { WRAP, PAGE, VIEWPORT }
}

object MarkColors {
    /** A colour in CSS. */
    fun css(@ColorInt color: Int = Color.YELLOW): String =
        "rgba(${Color.red(color)}, ${Color.green(color)}, ${Color.blue(color)}, ${Color.alpha(color) / 255.0})"
}
