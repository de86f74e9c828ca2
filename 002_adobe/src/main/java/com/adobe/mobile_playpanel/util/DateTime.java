/*
 * Date helpers: a whole-day difference and a fixed reference timestamp.
 */
package com.adobe.mobile_playpanel.util;

import java.util.Calendar;
import java.util.Date;

public class DateTime {
	public static final int SINGLE_DAY = 1;

	static public long getDifferenceInDays(Date firstDate, Date secondDate) {
		long diff = secondDate.getTime() - firstDate.getTime();
		// Truncates toward zero, so 36 hours gives 1 and a later firstDate gives a negative count.
		long diffDays = diff / (24 * 60 * 60 * 1000);
		return diffDays;
	}
	
	static public Date getTimeStampForTrendingGames() {
		Calendar cal = Calendar.getInstance();
		// Day-of-month 0 rolls back to the last day of the previous month; seconds and
		// milliseconds keep their current values.
		cal.set(1970, 0, 0, 0, 0);
		return cal.getTime();
	}
}
