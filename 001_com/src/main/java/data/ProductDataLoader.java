package data;

import com.bn.nook.model.product.Product;

/**
 * The data that the product details page loads for one EAN: the product, and the product that
 * stands in for it when that one is not in the library (the parent of a sample, the subscription
 * of an issue).
 */
public class ProductDataLoader {

    private ProductDataLoader() {
    }

    /** One loaded product of the details page. */
    public static class ProductDataEntry {
        public final Product product;
        public final Product fallbackProduct;

        public ProductDataEntry(Product product, Product fallbackProduct) {
            this.product = product;
            this.fallbackProduct = fallbackProduct;
        }
    }
}
