/*
 * Builds the reader's content pipeline for a context: a single HTTP config is shared by the
 * content-resolver resource source and the source provider, and the license loader supplies the
 * content protections.
 */
package app.reader

import android.content.Context
import app.reader.source.ContentResourceSource
import drm.LicenseLoader
import http.HttpConfig
import parser.ReaderSourceProvider
import streamer.Product

class ReaderModule(context: Context) {

    private val config = HttpConfig()

    val contentFactory = ContentResourceSource(context.contentResolver, config)

    private val provider = LicenseLoader()

    val pipeline = Product(
        ReaderSourceProvider(
            context = context,
            config = config,
            proxy = contentFactory,
            factory = null
        ),
        protections = listOfNotNull(
            provider.createContentProtection(),
        )
    )

}
