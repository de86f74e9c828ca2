/*
 * Formats numbers as plain or percent text in the default locale.
 */
package app.util

import java.text.NumberFormat

fun formatNumber(number: Number, maximumFractionDigits: Int, percent: Boolean = false): String {
    // The percent format scales by 100, so 0.256 with one fraction digit gives 25.6%.
    val numberFormat = if (percent) NumberFormat.getPercentInstance() else NumberFormat.getNumberInstance()
    numberFormat.maximumFractionDigits = maximumFractionDigits
    return numberFormat.format(number)
}
