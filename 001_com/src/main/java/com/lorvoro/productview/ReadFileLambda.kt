/*
 * Suspend function object that wraps the stored path in a File and returns
 * ProductCoverBinder.readCoverFile's cancel handle, or null.
 */
package com.lorvoro.productview

import java.io.File

import jf.CoroutineScope

internal class ReadFileLambda(
    private val views: ProductCoverBinder.ProductViews,
    private val path: String,
) : suspend (CoroutineScope) -> ProductCoverBinder.CancelHandle? {

    override suspend fun invoke(scope: CoroutineScope): ProductCoverBinder.CancelHandle? {
        return ProductCoverBinder.readCoverFile(views, File(path))
    }
}
