/*
 * Builds a page-scoped annotation mark style. Its stylesheet draws the note-indicator image from
 * the navigator's assets as a small floated, rounded badge. Its HTML generator emits a nested div
 * carrying the mark class and a background color from MarkColors.css(). Style creation throws if
 * the asset path cannot be resolved.
 */
package com.bn.nook.r2reader

import android.graphics.Color
import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration as AnnotationItem
import decoration.AnnotationMarkStyle
import decoration.MarkColors
import org.readium.r2.navigator.epub.EpubNavigatorFragment as BaseEpubNavigatorFragment
import app.reader.DecorationStyleAnnotationMark

internal abstract class AnnotationMarkStyles {
    companion object {
        fun createAnnotationStyle(@ColorInt tint: Int = Color.YELLOW): AnnotationMarkStyle {
            // A null asset path stops style creation with an IllegalStateException, so a
            // stylesheet with no image URL is never built.
            val annotation = BaseEpubNavigatorFragment.fromAssetPath("bn_ic_note_indicator_normal.png")
                ?: error("Required value was null.")

            // The class name passed to buildMarkHtml must match the selector in toStyleSheet so
            // that the generated div picks up the badge rules.
            return AnnotationMarkStyle(
                bounds = AnnotationMarkStyle.Bounds.BOUNDS,
                scope = AnnotationMarkStyle.Scope.PAGE,
                toMarkHtml = { decoration ->
                    buildMarkHtml(tint, "testapp-annotation-mark", decoration)
                },
                toStyleSheet = """
            .testapp-annotation-mark {
                float: right;
                width: 20px;
                height: 30px;
                border-radius: 50%;
                background: url('$annotation') no-repeat center;
                background-size: auto 75%;
                opacity: 0.8;
            }
            """,
            )
        }

        private fun buildMarkHtml(@ColorInt tint: Int, className: String, decoration: AnnotationItem): String {
            (decoration.style as? DecorationStyleAnnotationMark)?.tint

            val markHtml = """
            <div><div data-activable="1" class="$className" style="background-color: ${MarkColors.css()} !important"/></div>"
            """

            return markHtml
        }
    }
}
