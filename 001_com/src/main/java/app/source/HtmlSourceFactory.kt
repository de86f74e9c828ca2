/*
 * Supplies an HtmlSource for the primary and secondary languages and null for any other.
 */
package app.source

import language.Language
import model.Resource

class HtmlSourceFactory : DocumentSource.DocumentSourceFactory {

    override suspend fun createSource(resource: Resource, language: Language): DocumentSource? {
        return when (language) {
            Language.primary, Language.secondary -> HtmlSource()
            else -> null
        }
    }
}
