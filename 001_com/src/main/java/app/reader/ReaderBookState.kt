/*
 * Sealed ReaderInput subtype holding the book id, the publication and an optional starting
 * Locator.
 */
package app.reader

import publication.Book
import publication.Locator

sealed class ReaderBookState(
    override val bookId: String,
    override val publication: Book,
    val initialLocation: Locator?,
) : ReaderInput()
