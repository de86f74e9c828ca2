// Stand-in for the Readium toolkit's publication model: a book's manifest, metadata and services.
package publication

import kotlin.reflect.KClass

class Book(
    val manifest: Manifest,
    private val services: List<Service> = emptyList(),
) {
    val metadata: Metadata get() = manifest.metadata

    /** A component that a parser attaches to a book (cover, positions, search, ...). */
    interface Service

    fun <T : Service> findServices(serviceType: KClass<T>): List<T> =
        services.filterIsInstance(serviceType.java)
}

class Manifest(val metadata: Metadata)

class Metadata(
    val identifier: String?,
    val localizedTitle: LocalizedString,
)

class LocalizedString(val string: String) {
    override fun toString(): String = string
}
