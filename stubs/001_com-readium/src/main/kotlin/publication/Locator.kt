// Stand-in for the Readium toolkit's locator: a place in a book's resource.
package publication

import common.ResourceUrl
import mediatype.ContentType

class Locator(
    val href: ResourceUrl,
    val mediaType: ContentType,
    val title: String? = null,
    val locations: Locations = Locations(),
) {
    class Locations(
        val position: Int? = null,
        val otherLocations: Map<String, Any> = emptyMap(),
    )
}
