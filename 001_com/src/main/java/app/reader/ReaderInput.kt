/*
 * Sealed base for reader inputs, each exposing a book id and an optional publication.
 */
package app.reader

import publication.Book

sealed class ReaderInput {

    abstract val bookId: String

    abstract val publication: Book?
}
