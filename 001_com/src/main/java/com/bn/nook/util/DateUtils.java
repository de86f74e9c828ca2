/*
 * Converts epoch times to day counts or strings, and normalizes timestamps given in either seconds
 * or milliseconds.
 */
package com.bn.nook.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
    /**
     * 9,999,999,999, the largest ten-digit number.
     */
    private static final long MAX_DATE_SECONDS = (long)Math.pow(10.0D, 10.0D) - 1L;
    
    public static int getDayCount(long millis)
    {
        // Integer division truncates, so 90,000,000 ms gives 1 day.
        return Long.valueOf(millis / 86400000L).intValue();
    }
    
    public static long get12AMToday()
    {
        Date date = new Date(System.currentTimeMillis());
        int hours = date.getHours();
        int minutes = date.getMinutes();
        int seconds = date.getSeconds();
        // Uses the Date getters, which read hours, minutes and seconds in the device's default
        // time zone.
        return date.getTime() - hours * 3600000L - minutes * 60000L - seconds * 1000L;
    }
    
    // values up to MAX_DATE_SECONDS are taken as seconds, larger ones as milliseconds
    public static long toJavaDate(long date)
    {
        long result;
        if (date > MAX_DATE_SECONDS) {
            result = date;
        } else {
            // For example, 1,500,000,000 is taken as seconds and becomes 1,500,000,000,000 ms.
            result = date * 1000L;
        }
        return result;
    }
    
    public static String getDateStringFromMilliseconds(long millis)
    {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
