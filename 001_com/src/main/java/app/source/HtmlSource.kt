/*
 * Loads a resource as plain text on the IO dispatcher. It reads the bytes, decodes them, parses
 * the result as HTML and returns the body text with entities unescaped. Each stage returns a
 * failure early instead of throwing.
 */
package app.source

import core.Dispatchers
import core.withContext
import html.HtmlParser
import loading.BytesDecoder
import loading.ReadError
import loading.ResourceError
import loading.ResourceReader
import model.Resource
import org.jsoup.parser.Parser
import result.CacheResult

class HtmlSource : DocumentSource {

    /**
     * loads source document.
     */
    override suspend fun fetchDocument(resource: Resource): CacheResult<String, ResourceError> =
        withContext(Dispatchers.io()) {
            // A read failure is returned unchanged, before any decoding.
            val bytes = when (val read = ResourceReader.read(resource)) {
                is CacheResult.Success -> read.value
                is CacheResult.Failure -> return@withContext CacheResult.failure(read.error)
            }

            // A Missing decode error becomes empty text. A Crashed one is wrapped in
            // ResourceError.Thrown with its cause.
            val data = when (val decoded = BytesDecoder.decode(bytes)) {
                is CacheResult.Success -> CacheResult.success(decoded.value)
                is CacheResult.Failure -> when (val error = decoded.error) {
                    is ReadError.Missing -> CacheResult.success("") // missing resource is not an error here
                    is ReadError.Crashed -> return@withContext CacheResult.failure(ResourceError.Thrown(error.cause))
                }
            }

            when (data) {
                is CacheResult.Success -> CacheResult.success(
                    Parser.unescapeEntities(HtmlParser.parse(data.value).body().text(), false)
                )
                is CacheResult.Failure -> CacheResult.failure(data.error)
            }
        }

}
