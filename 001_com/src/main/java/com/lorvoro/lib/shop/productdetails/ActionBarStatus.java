/*
 * Holds action-bar visibility flags and a profile count, and clear() resets only the two flags,
 * leaving profileCount unchanged.
 */
package com.lorvoro.lib.shop.productdetails;

public class ActionBarStatus {
    public boolean shareVisible = false;
    public boolean productVisible = false;
    public int     profileCount;

    public void clear() {
        shareVisible = false;
        productVisible = false;
    }
}
