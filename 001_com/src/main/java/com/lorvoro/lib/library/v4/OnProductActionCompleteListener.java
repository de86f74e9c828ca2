/*
 * Callback that reports through one boolean whether a product action completed.
 */
package com.lorvoro.lib.library.v4;

public interface OnProductActionCompleteListener  {
    void onActionComplete(boolean complete);

}
