/*
 * Carries one content item's identifiers and optional DRM key details through a Parcel.
 * writeToParcel and ContentInfoCreator must agree field by field: five strings in a fixed order,
 * then a presence flag for extraInfo.
 */
package download.model

import android.os.Parcel
import android.os.Parcelable

class ContentInfo(
    @JvmField val ean: String?, @JvmField val path: String?, @JvmField val category: String?, @JvmField val extra: String?,
    @JvmField val contentMD5: String?, @JvmField val extraInfo: DrmKeyInfo?,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ean)
        dest.writeString(path)
        dest.writeString(category)
        dest.writeString(extra)
        dest.writeString(contentMD5)

        // A 0 marks an absent extraInfo. A 1 is followed by DrmKeyInfo's own fields, which
        // createFromParcel reads back through DrmKeyInfo.CREATOR only when the flag is nonzero.
        if (extraInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            extraInfo.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContentInfo> = ContentInfoCreator()
    }

    class ContentInfoCreator : Parcelable.Creator<ContentInfo> {
        override fun createFromParcel(parcel: Parcel): ContentInfo {
            // The argument order mirrors the write order, so swapping two reads would silently mix
            // up fields.
            return ContentInfo(
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else DrmKeyInfo.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<ContentInfo?> {
            return arrayOfNulls(size)
        }
    }
}
