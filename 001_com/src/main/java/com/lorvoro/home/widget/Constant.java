/*
 * Shared default cap on items per type, read by NewAndRecentLoader.
 */
package com.lorvoro.home.widget;

public class Constant {
	public static int PER_TYPE_ITEMS_LIMIT = 15;
}
