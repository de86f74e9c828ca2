/*
 * Keeps, in static state, which component opened product details, so callers can ask whether it
 * came from the library.
 */
package com.lorvoro.lib.shop;

import com.bn.nook.cloud.iface.Log;

public class ProductDetailInitState {

    private static final String TAG = "ProductDetailInitState";
    
    private static String mFromComponent;
    private static ProductDetailInitState mInstance;

    /**
     * Lazily creates one shared instance, which holds nothing itself because every field is
     * static.
     */
    public static ProductDetailInitState getInstance() {
        if (mInstance == null) {
            mInstance = new ProductDetailInitState();
        }

        return mInstance;
    }

    public static void init() {
        mFromComponent = null;
    }

    public static void setFromComponent(String comp) {
        Log.d(TAG, "Set from component:" + comp);
        mFromComponent = comp;
    }

    public static boolean isFromLibrary() {
        // Matches by substring; a null component, as after init(), gives false.
        return (mFromComponent != null && mFromComponent.contains("com.lorvoro.lib.library"));
    }
}
