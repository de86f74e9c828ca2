/*
 * Sleeps the calling thread for the given milliseconds, discarding any exception thrown,
 * interruption included.
 */
package com.adobe.mobile_playpanel.util;

public class ThreadUtils {
	public static void sleep(long timeInMilliSeconds) {
		try {
			Thread.sleep(timeInMilliSeconds);
		} catch (Exception e) {
		}
	}
}
