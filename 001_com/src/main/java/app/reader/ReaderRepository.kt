/*
 * Loads EPUB books into reader sessions and caches one session per EAN in memory. loadBook is the
 * entry point: it delegates to loadAndCacheBook and turns any thrown exception into a failure
 * result instead of letting it escape. loadAndCacheBook either rebuilds a session from a cached
 * one whose fileVersion matches, or opens the file through the module's content factory and
 * pipeline. It then hands the parsed book to openPublication, which attaches per-book preferences
 * and an editor factory. getCachedNavigator reads the same map, so it returns null until a load
 * for that EAN has succeeded.
 */
package app.reader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.bn.nook.model.product.Product
import com.bn.nook.r2reader.SpineLocatorResolver
import epub.EpubPreferencesEditorFactory
import java.io.File
import publication.Book
import publication.Locator
import reader.preferences.DataStorePreferencesSource
import util.CacheException
import util.CacheResult

/**
 * readium supplies the content factory and the pipeline that are used only when no matching
 * session is cached.
 */
class ReaderRepository(
    private val application: Application,
    private val readium: ReaderModule
) {
    /**
     * One preferences DataStore file serves every book; openPublication separates books by
     * creating a manager keyed by EAN.
     */
    private val Context.navigatorPreferences: DataStore<Preferences> by preferencesDataStore(
        "navigator-preferences"
    )

    // ReaderInput storage for books (basic caching), keyed by EAN
    private val sessions = mutableMapOf<String, ReaderInput>()

    /**
     * Get the cached reader input for a book, if available
     */
    fun getCachedNavigator(ean: String): ReaderInput? {
        return sessions[ean]
    }

    private suspend fun openPublication(
        ean: String,
        bookDna: Int,
        fileVersion: Int,
        epubOpf: SpineLocatorResolver,
        publication: Book,
        initialLocation: Locator?,
        cloudLocator: Locator?,
        filePath: String,
        product: Product?,
        activity: Activity,
    ): BookSession {
        // The store is reached through the activity passed to loadBook, which serves as the
        // Context for the extension property.
        val preferencesManager = DataStorePreferencesSource(activity.navigatorPreferences).createPreferencesManager(ean)

        val navigatorFactory = EpubPreferencesEditorFactory(publication)

        return BookSession(
            bookId = ean,
            bookDna = bookDna,
            fileVersion = fileVersion,
            opf = epubOpf,
            publication = publication,
            initialLocation = initialLocation,
            cloudLocation = cloudLocator,
            preferencesManager = preferencesManager,
            navigatorFactory = navigatorFactory,
            filePath = filePath,
            product = product,
        )
    }

    private suspend fun loadAndCacheBook(
        ean: String,
        path: String,
        bookDna: Int,
        fileVersion: Int,
        product: Product?,
        epubOpf: SpineLocatorResolver,
        activity: Activity,
        initialLocator: Locator?,
        cloudLocator: Locator?,
    ) {
        // A cached entry that is not a BookSession casts to null and is treated as a miss.
        // Example: a cached fileVersion of 3 and a call with 3 reuses the parsed book, while a
        // call with 4 reopens the file and replaces the entry.
        val existingSession = sessions[ean] as? BookSession

        // Reuse a cached session when its fileVersion matches
        if (existingSession != null && existingSession.fileVersion == fileVersion) {
            // Create a new session with the existing publication but with fresh locations
            // (the locations passed in come from the caller, not from cached session)
            val readerInput = BookSession(
                bookId = existingSession.bookId,
                bookDna = existingSession.bookDna,
                fileVersion = existingSession.fileVersion,
                opf = existingSession.opf,
                publication = existingSession.publication,
                initialLocation = initialLocator,
                cloudLocation = cloudLocator,
                preferencesManager = existingSession.preferencesManager,
                navigatorFactory = existingSession.navigatorFactory,
                filePath = path,  // Use the new path in case it changed
                product = product // Update product reference
            )
            // bookDna comes from the cached session, so the bookDna argument does not change the
            // session on this path.
            sessions[ean] = readerInput
            return
        }

        // Cache miss, open the file
        val file = File(path)
        // A missing file throws IllegalArgumentException, which loadBook reports as a failure.
        require(file.exists())

        // A failure here happens before any source exists, so it is only wrapped and rethrown.
        val source =
            when (val result = readium.contentFactory.open(file)) {
                is CacheResult.Success -> result.value
                is CacheResult.Failure -> throw CacheException(result.exception)
            }

        val book =
            when(val result = readium.pipeline.open(
                source = source,
                allowUserInteraction = true,
            )) {
                is CacheResult.Success -> result.value
                is CacheResult.Failure -> {
                    // The source is closed before throwing, since no book will take ownership of
                    // it.
                    source.close()
                    throw CacheException(result.exception)
                }
            }

        // The services are only logged; their count does not affect the session that is built.
        val services = book.findServices(Book.Service::class)
        Log.d("ReaderRepository", "Publication: id: ${book.metadata.identifier}, services: ${services.size}")

        // Debug: Log service information
        services.forEachIndexed { index, service ->
            Log.d("ReaderRepository", "Publication: service #$index: $service")
        }


        // This overwrites any entry for this EAN, including one cached under a different
        // fileVersion.
        sessions[ean] =
            openPublication(
                ean = ean,
                bookDna = bookDna,
                fileVersion = fileVersion,
                epubOpf = epubOpf,
                publication = book,
                initialLocation = initialLocator,
                cloudLocator = cloudLocator,
                filePath = path,
                product = product,
                activity = activity
            )

    }

    /**
     * Load book and cache its session, with basic caching
     */
    suspend fun loadBook(
        ean: String,
        path: String,
        bookDna: Int,
        fileVersion: Int,
        product: Product?,
        epubOpf: SpineLocatorResolver,
        activity: Activity,
        initialLocator: Locator?,
        cloudLocator: Locator?,
    ): CacheResult<Unit, Exception> {
        // Every Exception, including CacheException and require failures, becomes
        // CacheResult.failure. Success carries Unit because the caller fetches the session
        // afterwards with getCachedNavigator.
        return try {
            loadAndCacheBook(
                ean = ean,
                path = path,
                product = product,
                fileVersion = fileVersion,
                bookDna = bookDna,
                epubOpf = epubOpf,
                activity = activity,
                initialLocator = initialLocator,
                cloudLocator = cloudLocator,
            )
            CacheResult.success(Unit)
        } catch (e: Exception) {
            CacheResult.failure(e)
        }
    }

    companion object
}
