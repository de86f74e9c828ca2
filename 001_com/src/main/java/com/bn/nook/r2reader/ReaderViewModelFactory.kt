/*
 * Builds a ReaderViewModel for the book in args. Its initData is the repository's cached
 * navigator, or a new BookReaderInput when nothing is cached or the lookup throws.
 */
package com.bn.nook.r2reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bn.nook.app.NookApplication
import app.reader.BookReaderInput

class ReaderViewModelFactory(
    private val application: NookApplication,
    private val args: BookReaderContract.Arguments,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for ReaderViewModel and for any supertype of it, such as ViewModel itself.
        if (!modelClass.isAssignableFrom(ReaderViewModel::class.java)) {
            throw IllegalAccessException("Unknown ViewModel class")
        }
        // The result is always a ReaderViewModel, cast to the requested T.
        @Suppress("UNCHECKED_CAST")
        return ReaderViewModel(
            application = application,
            initData = try {
                application.readerRepository.getCachedNavigator(args.bookId) ?: (BookReaderInput(
                    args.bookId
                ))
            } catch (_: Exception) {
                (BookReaderInput(args.bookId))
            }
        ) as T
    }
}
