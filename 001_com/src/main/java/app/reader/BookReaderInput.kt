/*
 * Supplies a reader input for a given book id whose publication is a fixed Book, built from a
 * manifest with minimal metadata.
 */
package app.reader

import publication.Book
import publication.LocalizedString
import publication.Manifest
import publication.Metadata

internal class BookReaderInput(override val bookId: String) : ReaderInput() {

    override val publication: Book = Book(
        manifest = Manifest(
            metadata = Metadata(
                identifier = "dummy",
                localizedTitle = LocalizedString("")
            )
        )
    )
}
