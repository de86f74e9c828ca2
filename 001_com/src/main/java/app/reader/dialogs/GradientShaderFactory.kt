/*
 * Supplies a shape drawable with a linear gradient running diagonally from its top-left to its
 * bottom-right corner, rebuilt at each resize from the given colors and stop positions.
 */
package app.reader.dialogs

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable

internal class GradientShaderFactory(
    private val fromColor: IntArray,
    private val toColor: FloatArray
) : ShapeDrawable.ShaderFactory() {

    override fun resize(width: Int, height: Int): Shader {
        return LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            fromColor,
            toColor,
            Shader.TileMode.REPEAT
        )
    }
}
