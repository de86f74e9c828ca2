package com.bn.nook.model.product;

import java.util.ArrayList;

/**
 * The products of a list screen, in the order shown.
 */
public class ProductList extends ArrayList<Product> {
}
