package datetime;

import android.content.Context;
import android.text.format.DateUtils;

/** Dates in the device's locale and settings. */
public final class Dates {
    private Dates() {
    }

    /** The day of the time given (milliseconds), with the time of day and with the year as asked. */
    public static String formatDate(Context context, long time, boolean withTime, boolean withYear) {
        int flags = DateUtils.FORMAT_SHOW_DATE | (withTime ? DateUtils.FORMAT_SHOW_TIME : 0)
                | (withYear ? DateUtils.FORMAT_SHOW_YEAR : DateUtils.FORMAT_NO_YEAR);
        return DateUtils.formatDateTime(context, time, flags);
    }
}
