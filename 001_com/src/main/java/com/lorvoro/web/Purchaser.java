/*
 * Opens the shared purchase screen for an item id with the caller's bundle, passing null as the
 * third argument.
 */
package com.lorvoro.web;

import android.content.Context;
import android.os.Bundle;

import com.bn.nook.util.CommonLaunchUtils;

public class Purchaser {

    public static void purchase(Context context, String bnid, String pid, String purchaseText, Bundle args) {
        CommonLaunchUtils.launchPurchaseWithBundle(context, bnid, null, args);
    }
}
