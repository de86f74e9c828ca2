package app.util

import coroutines.CoroutineLauncher
import publication.Book
import publication.Locator
import services.positions
import urls.ResourceInfo
import urls.ResourceUrl

/**
 * Helper to get <ResourceUrl to List<Locator>>
 */
fun groupByContentType(book: Book): Map<ResourceUrl, List<Locator>> {
    // Blocks the calling thread until every position has been computed.
    return CoroutineLauncher.runBlocking {
        book.positions().groupBy { it.href() }
    }
}

/**
 * Resolves the locator's href against the book's base URL, or parses it as a relative URL
 * when the book has none.
 */
fun resolveLocator(book: Book, input: Locator): Locator {
    // Without a ResourceInfo base, the href is parsed as relative after its leading slash is
    // removed; an unparsable href is returned unchanged.
    val resources = book.baseUrl() as? ResourceInfo ?:
        ResourceUrl.parse(input.href().toString().removePrefix("/"))?.let {
            return input.copy(it)
        } ?: return input

    // The resolved URL is kept only if the book contains that resource.
    val resourceUrl = resources.resolve(input.href()).takeIf {
        book.findResource(it) != null
    }
    return if (resourceUrl != null) input.copy(resourceUrl) else input
}
