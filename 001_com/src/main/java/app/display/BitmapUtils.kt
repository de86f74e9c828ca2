/*
 * Scales a bitmap into a new RGB_565 bitmap of the requested size, stretching each axis on its
 * own, so neither the aspect ratio nor any transparency is kept.
 */
package app.display

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

abstract class BitmapUtils {

    companion object {

        @JvmStatic
        fun scaleBitmap(
            bitmap: Bitmap,
            width: Int,
            height: Int
        ): Bitmap {

            val output =
                Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.RGB_565
                )

            val scaleX =
                width.toFloat() /
                        bitmap.width

            val scaleY =
                height.toFloat() /
                        bitmap.height

            val cx =
                width.toFloat() / 2f

            val cy =
                height.toFloat() / 2f

            val matrix = Matrix()

            matrix.setScale(
                scaleX,
                scaleY,
                cx,
                cy
            )

            val canvas =
                Canvas(output)

            canvas.setMatrix(matrix)

            // The source is drawn centred and then scaled about the centre. For 100x50 into
            // 200x200 the scales are 2 and 4 and the bitmap is drawn at (50, 75), so its corners
            // map to (0, 0) and (200, 200).
            canvas.drawBitmap(
                bitmap,
                cx - bitmap.width / 2,
                cy - bitmap.height / 2,
                Paint(Paint.FILTER_BITMAP_FLAG)
            )

            return output
        }
    }
}
