/*
 * Holds one download's retry details, keyed by its ean, and lets them travel in a Parcel. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package com.bn.nook.downloads.admin

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

data class DownloadRetryInfo(
	val ean: String = "",
	val status: Int = 0,
	val errorMessage: String? = "",
	val filePath: String? = "",
	val reqURL: String? = "",
	val category: String? = "",
): Parcelable {

	/**
	 * A null ean read from the parcel becomes an empty string, so the record then counts as empty.
	 */
	constructor(parcel: Parcel) : this(
		ean = parcel.readString() ?: "",
		status = parcel.readInt(),
		errorMessage = parcel.readString(),
		filePath = parcel.readString(),
		reqURL = parcel.readString(),
		category = parcel.readString()
	)

	val isEmpty: Boolean
		get() = TextUtils.isEmpty(ean)

	/**
	 * An empty ean prints just "(empty)" and leaves out every other field.
	 */
	override fun toString(): String = if (isEmpty) "(empty)" else
		"(" + ean + "): status=" + status +
				", errorMessage='" + errorMessage + '\'' +
				", filePath=" + filePath +
				", reqURL=" + reqURL +
				", category=" + category


	override fun describeContents(): Int = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(ean)
		parcel.writeInt(status)
		parcel.writeString(errorMessage)
		parcel.writeString(filePath)
		parcel.writeString(reqURL)
		parcel.writeString(category)
	}

	companion object CREATOR : Parcelable.Creator<DownloadRetryInfo> {
		override fun createFromParcel(parcel: Parcel): DownloadRetryInfo {
			return DownloadRetryInfo(parcel)
		}

		override fun newArray(size: Int): Array<DownloadRetryInfo?> {
			return arrayOfNulls(size)
		}
	}
}
