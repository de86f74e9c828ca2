/*
 * Scales its drawable to fit inside the view while keeping its aspect ratio, then pins it to the
 * bottom edge instead of centring it vertically. The matrix is rebuilt whenever the size or the
 * drawable changes.
 */
package com.lorvoro.productview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class FitBottomImageView : AppCompatImageView {
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // The image matrix takes effect only in the MATRIX scale type.
        scaleType = ImageView.ScaleType.MATRIX
    }

    private fun updateImageMatrix() {
        val drawable = drawable ?: return
        val matrix = Matrix()
        val src = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        val dst = RectF(0f, 0f, width.toFloat(), height.toFloat())
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        val points = floatArrayOf(0f, drawable.intrinsicHeight.toFloat())
        matrix.mapPoints(points)
        // For example, a 200x100 drawable in a 300x300 view is scaled by 1.5 to 300x150 and
        // centred at y 75. Its bottom then lands at 225, so dy 75 moves it down to the edge.
        val dy = height - points[1]
        matrix.postTranslate(0f, dy)
        imageMatrix = matrix
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateImageMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateImageMatrix()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateImageMatrix()
    }
}
