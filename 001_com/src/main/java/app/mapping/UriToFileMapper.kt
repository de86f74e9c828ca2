/*
 * Maps file-scheme URIs to File objects, refusing any whose first path segment is missing or is
 * android_asset.
 */
package app.mapping

import android.net.Uri
import androidx.core.net.toFile
import app.imagecache.UriUtils
import java.io.File

/**
 * A mapper for converting [Uri] to [File].
 */
class UriToFileMapper() : Mapper<Uri, File> {

    override fun map(data: Uri): File = data.toFile()

    override fun handles(data: Uri) =
        data.scheme == "file" &&
                UriUtils.firstPathSegment(data).let { it != null && it != "android_asset" }
}
