package app.library;

/**
 * Told on the main thread when a product task ends: whether it did its work, and the product.
 */
public interface ProductListener {
    void onResult(boolean success, Object result);
}
