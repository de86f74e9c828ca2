package org.readium.nook.sdk.android

import java.io.File
import java.util.zip.ZipFile

/**
 * Stand-in for the native Readium SDK's entry point. The native SDK is not rebuilt and no native
 * library loads: books are opened by [Container], which reads the EPUB's package (metadata,
 * manifest, spine, rendition properties and table of contents) from the zip file. A file that
 * can't be read is reported to the error handler as a severe error and opens no container.
 * The QA crash test has no native code to crash.
 */
object EPub3 {
    /** The SDK's error code for a document it can't open. */
    const val ERROR_OPEN_FAILED = 1

    private var errorHandler: SdkErrorHandler? = null

    @JvmStatic
    fun setSdkErrorHandler(handler: SdkErrorHandler?) {
        errorHandler = handler
    }

    @JvmStatic
    fun openBook(path: String?, ccHash: String?): Container? {
        val file = File(path ?: "")
        return try {
            Container(file.path, ZipFile(file))
        } catch (e: Exception) {
            errorHandler?.handleSdkError(ERROR_OPEN_FAILED, "Can't open $path: $e", true)
            null
        }
    }

    @JvmStatic
    fun closeBook(container: Container?) {
        container?.close()
    }

    @JvmStatic
    fun nookQACrashTest() {
    }
}

/** Receives the errors that the SDK finds while it opens or reads a book. */
fun interface SdkErrorHandler {
    fun handleSdkError(code: Int, message: String?, isSevereEpubError: Boolean): Boolean
}
