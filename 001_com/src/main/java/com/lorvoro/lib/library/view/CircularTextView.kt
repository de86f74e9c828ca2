package com.lorvoro.lib.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.max

/**
 * Draws a letter character inside a circle with a circular border and a circular background.
 */
class CircularTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val solidPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private val strokePaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
    }

    private var strokeWidth = 0f

    /**
     * Draws the border and fill circles behind the text.
     */
    override fun draw(canvas: Canvas) {
        // The radius comes from the width alone. onMeasure makes the height equal, so the circle
        // fits. The fill is inset by strokeWidth, leaving a visible ring. For example, a 48px
        // width with a 3px stroke gives a 24px outer circle, a 21px fill and a 3px ring.
        val radius = width / 2f
        canvas.drawCircle(radius, radius, radius, strokePaint)
        canvas.drawCircle(radius, radius, radius - strokeWidth, solidPaint)

        // Called last so the text draws over both circles.
        super.draw(canvas)
    }

    /**
     * Override measurement so we ensure width and height in pixels are equal.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Measures again with the larger side as an exact square. For example, 40x56 becomes
        // 56x56.
        val size = max(measuredWidth, measuredHeight)
        val measureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        super.onMeasure(measureSpec, measureSpec)
    }

    /**
     * Update the fill color of the circle.
     */
    fun setSolidColor(@ColorInt color: Int) {
        solidPaint.color = color
    }

    /**
     * Updates the stroke color of the circle.
     */
    fun setStrokeColor(@ColorInt color: Int) {
        strokePaint.color = color
    }

    /**
     * Updates the stroke width in dp.
     */
    fun setStrokeWidth(dp: Int) {
        // For example, 2 dp at density 3.0 gives 6px. None of these setters invalidates, so
        // changes show on the next draw.
        strokeWidth = dp * context.resources.displayMetrics.density
    }
}
