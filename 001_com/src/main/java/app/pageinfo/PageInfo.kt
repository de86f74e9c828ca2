/*
 * Builds localized page labels from a page string. Both methods return an empty string when the
 * context is null or the page string is null or "-1", and otherwise fill a string resource with a
 * page value.
 */
package app.pageinfo

import android.content.Context
import android.text.TextUtils
import com.bn.nook.cloud.iface.Log
import com.lorvoro.app.lib.R.string as StringIds

abstract class PageInfo {

    companion object {

        @JvmStatic
        fun getPageInfo(context: Context?, pageString: String?, pageNumber: Int?): String {
            Log.d("CnpUtil", "getPageInfo pageString = $pageString, pageNumber = $pageNumber")
            var finalPageString = ""

            if (context == null) {
                return finalPageString
            }
            // A null or "-1" page string leaves the result empty.
            if (pageString == null || TextUtils.equals(pageString, "-1")) {
            } else {
                val pageNumberString = pageString.replace("p.", "").trim()
                // This comparison is only logged and does not change the result.
                Log.d("CnpUtil", "getPageInfo (pageNumber.toString() == pageNumberString) = ${pageNumber.toString() == pageNumberString}")
                finalPageString = String.format(context.getString(StringIds.page_number_label_for_same_page_name_and_number), pageNumberString)
            }
            Log.d("CnpUtil", "getPageInfo finalPageString = $finalPageString")
            return finalPageString
        }

        @JvmStatic
        fun getPageInfoForContent(context: Context?, pageString: String?, pageNumber: Int?): String {
            Log.d("CnpUtil", "getPageInfoForContent pageString = $pageString, pageNumber = $pageNumber")
            var finalPageString = ""

            if (context == null) {
                return finalPageString
            }
            if (pageString == null || TextUtils.equals(pageString, "-1")) {
            } else {
                val pageNumberString = pageString.replace("p.", "").trim()
                finalPageString = String.format(context.getString(StringIds.page_number_label_for_same_page_name_and_number_for_pdf), pageNumber)
            }
            Log.d("CnpUtil", "getPageInfoForContent finalPageString = $finalPageString")
            return finalPageString
        }
    }
}
