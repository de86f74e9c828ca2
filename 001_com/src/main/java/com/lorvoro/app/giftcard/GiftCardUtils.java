/*
 * Formats an amount as US-dollar currency text whatever the device locale, e.g. 35.5 as "$35.50".
 */
package com.lorvoro.app.giftcard;

import java.text.NumberFormat;
import java.util.Locale;

public class GiftCardUtils {

    public static String formatCurrency(float value) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(value);
    }
}
