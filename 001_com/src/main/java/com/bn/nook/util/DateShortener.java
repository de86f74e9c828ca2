package com.bn.nook.util;

import android.text.TextUtils;

import com.bn.nook.model.product.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DateShortener {

    private static interface DateShortenerIface {
        public String shorten(String currentIssueString) throws Exception;
    }

    private static class UniversalDateShortener implements DateShortenerIface {

        @Override
        public String shorten(String currentIssueString) throws Exception {

            // normalize the string containing the date (treat "-" same as "/")
            String s = currentIssueString.replace("-", " / ");

            // split the string out into an array of individual fields
            String[] dateFields = sSplitPattern.split(s);

            StringBuilder sb = new StringBuilder();

            // loop through each and map month names to shortened versions
            // and do simple replacement for fields that are "and" or "/"
            for (int i = 0; i < dateFields.length; i++) {
                if (dateFields[i].equalsIgnoreCase("and") || dateFields[i].equalsIgnoreCase("/")) {

                    // delete last character and add "/"
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("/");

                } else {
                    try {
                        // parse out the month name
                        Date d = sFormatMonthInput.parse(dateFields[i]);
                        dateFields[i] = sFormatMonthOutput.format(d);
                    } catch (ParseException pe) {
                        // not a month name, keep the field as it is
                    }

                    sb.append(dateFields[i]);

                    if (i != (dateFields.length - 1)) {
                        sb.append(' ');
                    }
                }
            }

            return sb.toString();
        }
    }

    private static SimpleDateFormat sFormatMonthInput = new SimpleDateFormat("MMMM");
    private static SimpleDateFormat sFormatMonthOutput = new SimpleDateFormat("MMM");
    private static Pattern sSplitPattern = Pattern.compile("\\s+");
    private static DateShortenerIface sUniversalDateShortener = new UniversalDateShortener();

    public static String getShortenedDateCurrentIssue(Product product) {

        DateShortenerIface shortener = null;
        String currentIssueDateStr = product.getDateOfCurrentIssue();

        if (!TextUtils.isEmpty(currentIssueDateStr)) {

            shortener = sUniversalDateShortener;

            try {
                // attempt to get a shortened version of the date
                currentIssueDateStr = shortener.shorten(currentIssueDateStr);
            } catch (Exception e) {
                // keep the original string
            }
        }

        return currentIssueDateStr;
    }
}
