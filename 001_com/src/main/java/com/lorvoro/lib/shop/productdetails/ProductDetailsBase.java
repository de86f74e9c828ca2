/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.lorvoro.lib.shop.productdetails;

public abstract class ProductDetailsBase {
}
