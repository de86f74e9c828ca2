package app.util

import java.net.URLEncoder

/**
 * File names of the reader's caches.
 */
object FileUtils {
    /** [fileName] with the characters a file name may not hold encoded. */
    @JvmStatic
    fun encodeFileName(fileName: String): String = URLEncoder.encode(fileName, "UTF-8")
}
