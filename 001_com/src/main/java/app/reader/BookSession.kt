package app.reader

import com.bn.nook.model.product.Product
import com.bn.nook.r2reader.SpineLocatorResolver
import epub.EpubPreferences
import epub.EpubPreferencesEditorFactory
import publication.Book
import publication.Locator
import reader.preferences.PreferencesUpdater

/**
 * bookId, publication and initialLocation go to ReaderBookState. Product is nullable here, though
 * ReaderRepository always supplies one.
 */
class BookSession(
    bookId: String,
    val bookDna: Int,
    val fileVersion: Int,
    val opf: SpineLocatorResolver,
    publication: Book,
    initialLocation: Locator?,
    val cloudLocation: Locator?,
    val preferencesManager: PreferencesUpdater<EpubPreferences>,
    val navigatorFactory: EpubPreferencesEditorFactory,
    val filePath: String,
    val product: Product?,
) : ReaderBookState(bookId, publication, initialLocation) {
    /** The name of the book's page thumbnails. */
    val thumbnailId: String get() = bookId

    /** The device the reader reads on, as its annotations name it. */
    val deviceId: String get() = com.bn.nook.util.DeviceUtils.getModelName()
}
