package com.lorvoro.lib.nookinterfaces;

import java.util.List;

public interface ProductFactory {
    public ProductInterface createFromMarshalledBytes(final byte[] bytes);

    public ProductInterface createProductFromEan(final String ean);

    public List<ProductInterface> createDictionaryProducts();
}
