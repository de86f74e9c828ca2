// Stand-in for the Readium toolkit's asset retriever: opens a local publication file as an asset.
package app.reader.source

import android.content.ContentResolver
import assets.Asset
import http.HttpConfig
import java.io.File
import java.io.FileNotFoundException
import util.CacheResult

class ContentResourceSource(
    private val contentResolver: ContentResolver,
    private val httpConfig: HttpConfig,
) {
    fun open(file: File): CacheResult<Asset, Exception> =
        if (file.isFile && file.canRead()) {
            CacheResult.success(Asset(file))
        } else {
            CacheResult.failure(FileNotFoundException(file.path))
        }
}
