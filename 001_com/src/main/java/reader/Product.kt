package reader

import android.os.Parcel
import android.os.Parcelable
import org.readium.r2.navigator.Decoration

/**
 * The decoration style of a page number of the book's printed page list, drawn at the place that
 * page starts: its label.
 */
data class Product(val label: String) : Decoration.Style {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
    }
}
