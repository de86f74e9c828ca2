/*
 * Holds the checksums behind a DRM key and a list of key candidates, parcels them, and renders
 * them as localized feedback text. Equality and hashing cover every field, and the hashes Vector
 * is compared element by element in order. toString needs the application context for string
 * resources. describeKey picks what the key line shows based on which checksums are present.
 */
package download.model

import android.os.Parcel
import android.os.Parcelable
import com.lorvoro.app.lib.R.string as AppStrings
import com.bn.nook.app.NookApplication
import java.util.Vector

class DrmKeyInfo(
    private val hashes: Vector<String>,
    @JvmField var fileMD5: String?,
    @JvmField var licenseFileMD5: String?,
    @JvmField var keyMD5: String?,
    @JvmField var injectionFileMD5: String?,
    @JvmField var injectionLicenseMD5: String?,
    @JvmField var injectionDrmKeyMD5: String?,
    @JvmField var fileVersion: Int?
) : Parcelable {

    /**
     * Returns keyMD5 when it has text. Otherwise, if a license checksum exists, it returns a
     * message formatted with the count of hashes; if neither exists, it returns a message saying
     * no license file was available.
     */
    private val describeKey get() = if (!keyMD5.isNullOrEmpty()) keyMD5 else if (!licenseFileMD5.isNullOrEmpty()
        ) NookApplication.getContext().getString(AppStrings.feedback_no_key_found).format(hashes.size) else NookApplication.getContext().getString(AppStrings.feedback_no_license_file_to_generate_drm_key)

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is DrmKeyInfo) {
            return false
        }

        if (hashes != other.hashes) return false
        if (fileMD5 != other.fileMD5) return false
        if (licenseFileMD5 != other.licenseFileMD5) return false
        if (keyMD5 != other.keyMD5) return false
        if (injectionFileMD5 != other.injectionFileMD5) return false
        if (injectionLicenseMD5 != other.injectionLicenseMD5) return false
        if (injectionDrmKeyMD5 != other.injectionDrmKeyMD5) return false
        if (fileVersion != other.fileVersion) return false

        return true
    }

    override fun hashCode(): Int {
        var result = hashes.hashCode()
        result = 31 * result + (fileMD5?.hashCode() ?: 0)
        result = 31 * result + (licenseFileMD5?.hashCode() ?: 0)
        result = 31 * result + (keyMD5?.hashCode() ?: 0)
        result = 31 * result + (injectionFileMD5?.hashCode() ?: 0)
        result = 31 * result + (injectionLicenseMD5?.hashCode() ?: 0)
        result = 31 * result + (injectionDrmKeyMD5?.hashCode() ?: 0)
        result = 31 * result + (fileVersion?.hashCode() ?: 0)
        return result
    }

    /**
     * Builds six lines, one per checksum, each formatted from a resource with NA in place of null
     * or empty values. The key line uses describeKey instead, so it never shows NA.
     */
    override fun toString(): String = with(NookApplication.getContext()) {
        "${
            getString(
                AppStrings.feedback_category_problems_data_filemd5,
                fileMD5.takeIf { !it.isNullOrEmpty() } ?: "NA"
            )
        }\n" +
                "${getString(AppStrings.feedback_category_problems_data_jnjection_filemd5, injectionFileMD5.takeIf { !it.isNullOrEmpty() } ?: "NA")}\n" +
                "${getString(AppStrings.feedback_category_problems_data_licensemd5, licenseFileMD5.takeIf { !it.isNullOrEmpty() } ?: "NA")}\n" +
                "${getString(AppStrings.feedback_category_problems_data_jnjection_licensemd5, injectionLicenseMD5.takeIf { !it.isNullOrEmpty() } ?: "NA")}\n" +
                "${getString(AppStrings.feedback_category_problems_data_keymd5, describeKey)}\n" +
                getString(
                    AppStrings.feedback_category_problems_data_jnjection_keymd5,
                    injectionDrmKeyMD5.takeIf { !it.isNullOrEmpty() } ?: "NA")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // hashes goes through Java serialization; createFromParcel casts it back to Vector<String>
        // without checking element types.
        dest.writeSerializable(hashes)
        dest.writeString(fileMD5)
        dest.writeString(licenseFileMD5)
        dest.writeString(keyMD5)
        dest.writeString(injectionFileMD5)
        dest.writeString(injectionLicenseMD5)
        dest.writeString(injectionDrmKeyMD5)
        // For a non-null fileVersion, the block writes 1 before yielding the value, which the
        // outer call then writes. For example, 7 becomes the ints 1 then 7, while null becomes a
        // single 0, matching the flag-then-value read in createFromParcel.
        dest.writeInt(if (fileVersion == null) 0 else {
            dest.writeInt(1)
            fileVersion!!
        })
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrmKeyInfo> = DrmKeyInfoCreator()
    }

    class DrmKeyInfoCreator : Parcelable.Creator<DrmKeyInfo> {
        override fun createFromParcel(parcel: Parcel): DrmKeyInfo {
            // A stored fileVersion of 0 still round-trips, because the flag 1 comes before it;
            // only a flag of 0 means null.
            return DrmKeyInfo(
                parcel.readSerializable() as Vector<String>, parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<DrmKeyInfo?> {
            return arrayOfNulls(size)
        }
    }
}
