/*
 * Reads a named JSON object's left, top, right and bottom into a RectF, or returns null when that
 * object is absent.
 */
package app.util

import android.graphics.RectF
import org.json.JSONObject

fun JSONObject.parseRectF(name: String): RectF? {
    // Missing keys become NaN through optDouble.
    return optJSONObject(name)?.run {
        RectF(
            optDouble("left").toFloat(),
            optDouble("top").toFloat(),
            optDouble("right").toFloat(),
            optDouble("bottom").toFloat(),
        )
    }
}
