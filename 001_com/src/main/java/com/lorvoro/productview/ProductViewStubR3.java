/*
 * Declares an empty abstract class that has no fields, methods or constructors.
 */
package com.lorvoro.productview;

public abstract class ProductViewStubR3 {}
