/*
 * Suspend function object that passes the stored cancel handle, views, shape and string list, with
 * the file's absolute path, to ProductCoverBinder.saveCover.
 */
package com.lorvoro.productview

import java.io.File

import jf.CoroutineScope

internal class SaveProductLambda(
    private val cancelHandle: ProductCoverBinder.CancelHandle,
    private val views: ProductCoverBinder.ProductViews,
    private val shape: CoverRenderer.CoverShape,
    private val file: File,
    private val list: List<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val absolutePath = file.absolutePath
        ProductCoverBinder.saveCover(cancelHandle, views, shape, absolutePath, list)
    }
}
