/*
 * Image request listener bound to one file, which it deletes when a() is called.
 */
package com.lorvoro.productview

import java.io.File

import p.ImageRequest
import p.ImageResult

// Deletes the cover file when loading it fails.
class DeleteOnErrorListener(
    private val file: File,
) : ImageRequest.Listener {

    override fun a(request: ImageRequest, throwable: Throwable) {
        try {
            // Any exception from the delete is swallowed, so the listener never throws back into
            // the caller.
            file.delete()
        } catch (e: Exception) {
            // ignored
        }
    }

    override fun b(request: ImageRequest, metadata: ImageResult.Metadata) {}
    override fun c(request: ImageRequest) {}
    override fun d(request: ImageRequest) {}
}
