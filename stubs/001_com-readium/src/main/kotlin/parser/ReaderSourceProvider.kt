// Stand-in for the Readium toolkit's publication parser (EPUB and the other formats).
package parser

import android.content.Context
import app.reader.source.ContentResourceSource
import http.HttpConfig

/**
 * [factory] is the PDF engine's document factory; none is given.
 */
class ReaderSourceProvider(
    private val context: Context,
    private val config: HttpConfig,
    private val proxy: ContentResourceSource,
    private val factory: Any?,
)
