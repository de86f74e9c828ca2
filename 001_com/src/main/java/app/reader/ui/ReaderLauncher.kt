/*
 * Builds an explicit intent that opens a product's local file in the reader activity and starts it
 * from the given context. The intent carries the product's identifiers, path, a book-state code,
 * the file version and an optional start location or page.
 */
package app.reader.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.model.product.Product
import com.bn.nook.util.ReaderUtils

object ReaderLauncher {
    /**
     * Sample is checked before sideloaded, so a product that is both maps to 3; anything else maps
     * to 0.
     */
    private fun bookState(product: Product): Int = when {
        product.isSample() -> 3
        product.isSideloaded() -> 1
        else -> 0
    }

    @JvmStatic
    fun launchReader(product: Product, context: Context, startLoc: String?, pageNumber: Int?) {
        val intent = Intent().apply {
            // Any Throwable thrown while reading launcherType becomes null, so the launch goes on
            // with no launcher type.
            val mimeType = ReaderUtils.resolveMimeType(
                try { product.launcherType } catch (e: Throwable) { null },
                product.localFilePath,
            )
            setDataAndType(ReaderUtils.buildFileUri(product.localFilePath, mimeType), mimeType)
            setClassName(
                ReaderUtils.readerPackageName,
                "com.bn.nook.r2reader.ReaderLauncherActivity"
            )
            putExtra("ean", product.ean)
            putExtra("path", product.localFilePath)
            putExtra("book_dna", bookState(product))
            putExtra("file_version", product.fileVersion)
            putExtra(
                "marshalledParcelableProduct",
                (product as? ParcelableProduct)?.toBytes()
            )
            if (startLoc != null) putExtra("goto_location", startLoc)
            if (pageNumber != null) putExtra("goto_page", pageNumber.toInt())
            // A context that is not an Activity has no task to launch into, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK there.
            if (context !is Activity)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
