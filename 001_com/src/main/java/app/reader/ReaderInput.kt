package app.reader

import publication.Book

internal sealed class ReaderInput {

    abstract val bookId: String

    /**
     * Nullable here; subclasses may narrow it to a non-null Book.
     */
    abstract val state: Book?
}
