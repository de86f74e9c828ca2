/*
 * Builds parcelable product objects for the ProductFactory interface from marshalled bytes, from
 * an ean looked up in the locker, or from the dictionary rows that DictionaryLookupStorageImpl
 * queries. A product looked up by ean is copied and then closed, and the dictionary cursor is
 * closed in a finally block, so callers get only the parcelable copies.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.Context;
import android.database.Cursor;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.lib.nookinterfaces.ProductFactory;
import com.lorvoro.lib.nookinterfaces.ProductInterface;

import java.util.ArrayList;
import java.util.List;

public class ProductFactoryImpl implements ProductFactory {
    private Context mContext;

    public ProductFactoryImpl(Context context){
        mContext = context;
    }

    @Override
    public ProductInterface createFromMarshalledBytes(byte[] bytes) {
        return ParcelableProduct.fromBytes(bytes);
    }

    @Override
    public ProductInterface createProductFromEan(String ean) {
        // Returns null when no product is found for the ean; otherwise it returns the copy and
        // closes the source Product.
        Product product = Products.newLockerProductFromEanBlocking(
                mContext, ean);
        ProductInterface productInterface = null;
        if (product != null){
            productInterface = ParcelableProduct.copyOf(product);
            product.close();
        }
        return productInterface;
    }

    @Override
    public List<ProductInterface> createDictionaryProducts() {
        Cursor c = null;
        try {
            c = DictionaryLookupStorageImpl.queryMediaProviderDB(
                    mContext.getContentResolver());
            List<ProductInterface> dictProducts = new ArrayList<ProductInterface>();

            if (c != null) {
                // Only non-null products that report isValid are kept. A null cursor yields an
                // empty list, and exceptions from the query or from reading rows propagate after
                // the cursor is closed.
                while (c.moveToNext()) {
                    Product product = Products.newLockerProductFromCursor(c);
                    if (product != null && product.isValid()) {
                        dictProducts.add((ProductInterface) Products.getParcelableProduct(product));
                    }
                }
            }
            return dictProducts;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


}
