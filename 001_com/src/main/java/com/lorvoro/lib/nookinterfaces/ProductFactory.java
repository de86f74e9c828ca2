package com.lorvoro.lib.nookinterfaces;

import java.util.List;

public interface ProductFactory {
    public ProductInterface createFromMarshalledBytes(final byte[] bytes);

    /** The product that a reader was handed as marshalled bytes. */
    default ProductInterface fromBytes(final byte[] bytes) {
        return createFromMarshalledBytes(bytes);
    }

    public ProductInterface createProductFromEan(final String ean);

    public List<ProductInterface> createDictionaryProducts();
}
