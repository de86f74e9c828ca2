package com.bn.nook.util;

import java.text.DateFormat;
import java.util.Date;

/** Dates as the shop's screens write them. */
public final class DateTextUtils {
    private DateTextUtils() {
    }

    /** The day of the time given (milliseconds), in the device's medium date form, e.g. "Mar 5, 2024". */
    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
