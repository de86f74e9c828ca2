/*
 * View helpers. Two of them load an image path or a bitmap into an ImageView through Glide at a
 * fixed size. The third puts an inline drawable in front of a TextView's uppercased text.
 */
package com.bn.nook.util

import android.graphics.Bitmap
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import java.util.Locale

@StabilityInferred(parameters = 1)
object ViewUtils {
    @JvmStatic
    fun loadImageInto(imageView: ImageView, path: String, w: Int, h: Int) {
        // override(w, h) makes Glide size the result to w by h pixels, and the load into the view
        // runs asynchronously.
        Glide.with(imageView.context)
            .load(path)
            .override(w, h)
            .into(imageView)
    }

    @JvmStatic
    fun loadBitmapInto(imageView: ImageView, bitmap: Bitmap, w: Int, h: Int) {
        Glide.with(imageView.context)
            .load(bitmap)
            .override(w, h)
            .into(imageView)
    }

    @JvmStatic
    fun setIndicatorDrawable(view: TextView, drawableRes: Int) {
        // A resource id of 0, or a drawable that cannot be found, leaves the text untouched.
        if (drawableRes != 0) {
            val drawable = ContextCompat.getDrawable(view.context, drawableRes)
            if (drawable == null)
                return

            // All-caps is switched off and the text is uppercased directly in Locale.ROOT, so the
            // caps look stays while the view shows the spanned text exactly as it is set.
            view.isAllCaps = false
            var text = view.text.toString()
            text = text.uppercase(Locale.ROOT)
            // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val sRef = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
            // "[indicator]" is 11 characters long, which matches the span end below; the space
            // then separates the image from the text.
            val sb = SpannableString("[indicator] $text")
            // the image replaces the "[indicator]" placeholder
            sb.setSpan(sRef, 0, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            view.text = sb
        }
    }
}
