package app.source

import language.Language
import loading.ResourceError
import model.Resource
import result.CacheResult

interface DocumentSource {
    /**
     * A null from createSource means this factory cannot resolve the resource in that language.
     */
    interface DocumentSourceFactory {
        /**
         * creates the document source that can resolve [resource].
         */
        suspend fun createSource(
            resource: Resource,
            language: Language
        ): DocumentSource?
    }

    /**
     * loads source document.
     */
    suspend fun fetchDocument(resource: Resource): CacheResult<String, ResourceError>
}
