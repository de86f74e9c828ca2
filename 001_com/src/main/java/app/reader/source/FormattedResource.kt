/*
 * Carries a resource with its fixed format to reader callbacks; closing this object closes the
 * wrapped resource, which getResource also exposes.
 */
package app.reader.source

import resources.Resource
import sniffing.Format

/**
 * Pairs a [Resource] with its [Format].
 */
class FormattedResource(
    private val format: Format,
    private val resource: Resource
) : ReaderCallbacks() {

    override fun format(): Format =
        format

    fun getResource(): Resource =
        resource

    override fun close() {
        resource.close()
    }
}
