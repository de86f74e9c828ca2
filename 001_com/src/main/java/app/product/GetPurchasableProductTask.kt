/*
 * Looks up a product by EAN on an AsyncTask worker thread and hands the outcome to a Promise.
 * fetch creates the promise, starts a task bound to it and returns the promise before the lookup
 * finishes. doInBackground wraps a found product in ProductResult. onPostExecute then posts that
 * result, or calls deliver(null) when there is none.
 */
package app.product

import android.content.Context
import android.os.AsyncTask
import async.Promise
import com.bn.cloud.CloudRequestService
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductHelper
import java.lang.ref.WeakReference

class GetPurchasableProductTask(
    context: Context?,
    private val ean: String,
    private val cloudRequestHandler: CloudRequestService,
    private val mPromise: Promise<ProductResult>
) : AsyncTask<Void, Void, GetPurchasableProductTask.ProductResult>() {
    private val contextRef: WeakReference<Context?> = WeakReference(context)

    override fun doInBackground(vararg voids: Void?): ProductResult? {
        Log.d("GetPurchasableProductTask", "doInBackground()")

        // The Context is held weakly. If it has been collected by the time the task runs, the
        // result is null and the promise gets deliver(null); a null from ProductHelper ends the
        // same way.
        val ctx = contextRef.get() ?: return null
        val product = ProductHelper.getProductWithCallback(ctx, ean, cloudRequestHandler, null) ?: return null
        return ProductResult(product)
    }

    override fun onPostExecute(result: ProductResult?) {
        if (result == null) {
            mPromise.deliver(null)
            return
        }
        mPromise.postResult(result)
    }

    class ProductResult(private val product: Product) {
        fun getProduct(): Product {
            return product
        }
    }

    companion object {
        fun fetch(
            context: Context?,
            ean: String,
            cloudRequestHandler: CloudRequestService
        ): Promise<ProductResult> {
            val promise = Promise<ProductResult>()
            val task = GetPurchasableProductTask(context, ean, cloudRequestHandler, promise)
            // execute returns at once, so the caller only learns the outcome through the returned
            // promise.
            task.execute()
            return promise
        }
    }
}
