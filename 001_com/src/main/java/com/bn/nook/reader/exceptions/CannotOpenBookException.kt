package com.bn.nook.reader.exceptions

import android.text.TextUtils

class CannotOpenBookException @JvmOverloads constructor(val status: Int, val errorString: String? = null) : RuntimeException() {
	override fun toString(): String {
		val prefix = "status: $status"
		// A null or empty errorString is left out, so the result is just "status: 3".
		val suffix = if (TextUtils.isEmpty(errorString)) "" else ", $errorString"
		return "$prefix$suffix"
	}
}
