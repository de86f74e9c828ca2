/*
 * Counts the pages PageLoader produces for the book that the fragment's getReaderState returns.
 */
package com.bn.nook.r2reader

import coroutines.CoroutineScope
import model.Book
import loader.PageLoader

internal class CountResources(
    private val fragment: VisualReaderFragment,
){
    suspend operator fun invoke(
        scope: CoroutineScope) : Int{
        val book: Book = fragment.getReaderState()
        return PageLoader.loadPages(book).size
    }
}
