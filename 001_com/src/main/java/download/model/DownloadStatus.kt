/*
 * Holds one download's outcome, keyed by ean, and moves it through a Parcel. Equality and hashing
 * cover all six fields, so two statuses match only when every value matches. toString collapses to
 * a short marker when ean is empty.
 */
package download.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

class DownloadStatus(
    val ean: String = "",
    val status: Int = 0,
    val errorMessage: String? = "",
    val filePath: String? = "",
    val reqURL: String? = "",
    val category: String? = ""
) : Parcelable {

    /**
     * Returns true for the default empty string; ean itself is non-null.
     */
    fun getIsEanEmpty() = TextUtils.isEmpty(ean)

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DownloadStatus) {
            return false
        }
        if (ean != other.ean) return false
        if (status != other.status) return false
        if (errorMessage != other.errorMessage) return false
        if (filePath != other.filePath) return false
        if (reqURL != other.reqURL) return false
        if (category != other.category) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the fields in the same order as equals, using multiplier 31 and counting null
        // fields as 0, so equal objects get equal hashes.
        var result = ean.hashCode()
        result = 31 * result + status
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (filePath?.hashCode() ?: 0)
        result = 31 * result + (reqURL?.hashCode() ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // An empty ean prints only (empty) and hides the other fields, even if they are set.
        return if (getIsEanEmpty()) {
            "(empty)"
        } else {
            "($ean): status=$status, errorMessage='$errorMessage', filePath=$filePath, reqURL=$reqURL, category=$category"
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The int status is written between ean and the strings; createFromParcel reads in the
        // same order.
        dest.writeString(ean)
        dest.writeInt(status)
        dest.writeString(errorMessage)
        dest.writeString(filePath)
        dest.writeString(reqURL)
        dest.writeString(category)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadStatus> = DownloadStatusCreator()
    }

    class DownloadStatusCreator : Parcelable.Creator<DownloadStatus> {
        override fun createFromParcel(parcel: Parcel): DownloadStatus {
            // ean was written from a non-null String, so the !! holds for parcels made by
            // writeToParcel; a null read at that spot throws.
            return DownloadStatus(
                parcel.readString()!!, parcel.readInt(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DownloadStatus?> {
            return arrayOfNulls(size)
        }
    }
}
