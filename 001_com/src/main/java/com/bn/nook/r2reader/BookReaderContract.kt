/*
 * Declares an activity-result contract whose input and output are both a book id wrapper, with a
 * helper that reads that id back from an activity's intent.
 */
package com.bn.nook.r2reader

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract

abstract class BookReaderContract : ActivityResultContract<BookReaderContract.Arguments, BookReaderContract.Arguments >()  {

    data class Arguments(val bookId: String)

    companion object ContractCompanion {

        private fun parseArguments(bundle: Bundle): Arguments {
            val bookId = checkNotNull(bundle.getString("bookId"))
            return Arguments(bookId)
        }

        /**
         * Throws when the intent carries no extras or no bookId string.
         */
        fun fromActivity(activity: Activity): Arguments =
            requireNotNull(activity.intent.extras).let { parseArguments(it) }
    }
}
