/*
 * Suspend function object that builds an image request for the stored path and runs it on
 * ProductCoverBinder's shared image loader.
 */
package com.lorvoro.productview

import android.content.Context
import android.graphics.drawable.Drawable

import jf.CoroutineScope

import p.ImageRequest
import p.SuccessResult

internal class LoadDrawableLambda(
    private val context: Context,
    private val path: String,
) : suspend (CoroutineScope) -> Drawable? {

    override suspend fun invoke(scope: CoroutineScope): Drawable? {
        val request = ImageRequest.Builder(context).c(path).a(false).b()
        val imageLoader = ProductCoverBinder.imageLoader()
        val result = imageLoader.b(request)
        // Any result that is not a SuccessResult gives null, so callers receive either a drawable
        // or null.
        val successResult = result as? SuccessResult
        return successResult?.a()
    }
}
