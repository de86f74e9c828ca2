/*
 * Gives access to the EpdProductDetailsController held by an implementer.
 */
package com.lorvoro.lib.shop.productdetails;

public interface IEpdProductDetails {
    EpdProductDetailsController getEpdProductDetailsController();
}
