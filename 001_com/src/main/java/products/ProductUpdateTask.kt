package products

import android.os.AsyncTask
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductHelper

/**
 * Reads a product's library entry again, off the main thread, after an action changed it, and
 * tells the caller whether the library still holds it, with the fresh copy.
 */
class ProductUpdateTask(
    private val product: Product,
    private val callback: (Boolean, Product?) -> Unit
) : AsyncTask<Void, Void, Product?>() {

    override fun doInBackground(vararg params: Void?): Product? =
        ProductHelper.getParcelableProduct(NookApplication.getMainContext(), product.getEan())

    override fun onPostExecute(result: Product?) {
        callback(result != null, result)
    }
}
