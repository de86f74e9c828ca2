package artifacts

import collection.ResourceCollection
import collection.ResourceError
import common.CacheResult
import common.ResourceUrl
import common.lookup
import common.use
import entry.ResourceEntry
import java.io.File
import resource.Resource
import resource.SingleResource
import app.reader.source.FormattedResource
import source.ResourceSource

/**
 * Returns the name of the top-level directory shared by all URLs, or null when there is
 * none or when it is the same as the first URL's [ResourceUrl.product].
 */
internal fun Iterable<ResourceUrl>.commonFileName(): String? {
    // An empty input gives null before any parent is worked out.
    val first = firstOrNull() ?: return null
    val parent = commonParentFile() ?: return null
    // A first URL without a directory part gives the same name back.
    return if (parent.name == first.product) null else parent.name
}

/**
 * Returns the top-level directory shared by the URLs' [ResourceUrl.product] paths,
 * or null when they don't all share the same one.
 */
internal fun Iterable<ResourceUrl>.commonParentFile(): File? {
    // URLs with a null product are skipped. Example: "a/x" and "a/y" give File("a"); "a/x" and
    // "b/y" give null.
    return mapNotNull { it.product?.substringBefore("/") }.distinct().singleOrNull()?.let(::File)
}

/**
 * Opens each entry of [entries] that matches [predicate] and loads it via [source].
 * Unavailable entries are skipped; after the first broken one, the remaining entries are not loaded.
 */
internal suspend fun resolveMatching(
    source: ResourceSource,
    entries: ResourceCollection<Resource>,
    predicate: (ResourceUrl) -> Boolean,
): CacheResult<Map<ResourceUrl, ResourceEntry>, ResourceError> =
    entries.filter(predicate)
        .fold<_, CacheResult<Map<ResourceUrl, ResourceEntry>, ResourceError>>(
            initial = CacheResult.success(emptyMap()),
        ) { acc, url ->
            when (acc) {
                is CacheResult.Failure -> acc
                is CacheResult.Success -> {
                    // The !! throws if a URL that passed the predicate can't be opened.
                    val treasure = entries.open(url)!!
                    // Only a Broken load error stops the fold; an Unavailable one keeps the map
                    // built so far.
                    treasure.use { resource ->
                        when (val result = source.loadFormatted(resource)) {
                            is CacheResult.Success -> CacheResult.success(acc.value + (url to result.value))
                            is CacheResult.Failure -> when (val e = result.error) {
                                is ResourceSource.LoadError.Unavailable -> acc
                                is ResourceSource.LoadError.Broken -> CacheResult.failure(e.cause)
                            }
                        }
                    }
                }
            }
        }

/**
 * Wraps the resource as a single-entry collection keyed by its "publication" URL.
 */
fun FormattedResource.toPublicationFlow(): ResourceCollection<Resource> {
    // The !! throws when the looked-up "publication" value is not a valid URL.
    val publicationTreasureUrl = ResourceUrl.of(lookup(asset.path, "publication"))!!
    return SingleResource(
        key = publicationTreasureUrl,
        source = resource,
    )
}
