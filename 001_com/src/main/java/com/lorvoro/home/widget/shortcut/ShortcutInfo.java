package com.lorvoro.home.widget.shortcut;

import com.bn.nook.model.product.Product;

/**
 * The item a shortcut widget shows, with the shortcut type that its launch intent carries.
 */
public class ShortcutInfo {
    private final Product product;
    private final String type;

    public ShortcutInfo(Product product, String type) {
        this.product = product;
        this.type = type;
    }

    public Product getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }
}
