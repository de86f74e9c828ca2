package com.bn.nook.reader.exceptions

import android.text.TextUtils
import errors.OpenException

/** A book that the reader cannot open: its status is the open error's code, its errorString the message. */
class CannotOpenBookException @JvmOverloads constructor(val status: Int, val errorString: String? = null) : OpenException(status) {
	override fun getErrorMessage(): String? = if (TextUtils.isEmpty(errorString)) super.getErrorMessage() else errorString

	override fun toString(): String {
		val prefix = "status: $status"
		// A null or empty errorString is left out, so the result is just "status: 3".
		val suffix = if (TextUtils.isEmpty(errorString)) "" else ", $errorString"
		return "$prefix$suffix"
	}
}
