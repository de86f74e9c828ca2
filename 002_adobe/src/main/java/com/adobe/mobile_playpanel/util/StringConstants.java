/*
 * Holds shared string constants: names for widget flags and the featured-games update time, plus
 * plain values such as free and paid; the class only declares them.
 */
package com.adobe.mobile_playpanel.util;

public class StringConstants {

	public static final String ADOBE = "adobe";
	public static final String WIDGET_SHOWN = "widgetShown";
	public static final String FEATURED_WIDGET_INITIALIZED = "featuredWidgetInitialized";
	public static final String FEATURED_WIDGET_SHOWN = "featuredWidgetShown";
	public static final String FEATURED_GAME_UPDATE_TIME_TAG = "FeaturedGamesUpdateTime";
	public static final String INMOBI = "inmobi";
	public static final String FREE = "free";
	public static final String PAID = "paid";
	public static final String VERIFY_CLIENT_VERSION = "verifyClientVersion";
}
