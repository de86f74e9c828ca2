/*
 * Defines a decoration style that carries only a color tint and can be written to, and rebuilt
 * from, an Android Parcel.
 */
package app.reader

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration as AnnotationItem

/**
 * An annotation mark [AnnotationItem.DecorationStyle], tinted with [tint].
 */
data class DecorationStyleAnnotationMark(
    @ColorInt val tint: Int,
) : AnnotationItem.Style {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The tint is the only state written, so createFromParcel must read exactly one int back.
        dest.writeInt(tint)
    }

    override fun describeContents(): Int {
        // Zero means the parcel contents include no file descriptors.
        return 0
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<DecorationStyleAnnotationMark> =
            object : Parcelable.Creator<DecorationStyleAnnotationMark> {
                // Reads fields in the order writeToParcel wrote them; adding a field means
                // changing both sides together.
                override fun createFromParcel(parcel: Parcel) =
                    DecorationStyleAnnotationMark(
                        parcel.readInt()
                    )

                override fun newArray(size: Int) = arrayOfNulls<DecorationStyleAnnotationMark?>(size)
            }
    }
}
