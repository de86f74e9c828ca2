/*
 * Typed layer over ConfigsAdapter's provider methods: int, long and boolean values become strings
 * on write and are parsed back on read, with the caller's default when the key is absent. A
 * profile id of 0 or less means no profile and is passed down as null. The overloads without
 * profile and ean use that case with a null ean. Writes check containsKey first and then add or
 * update, so a setting is inserted once and updated after that.
 */
package com.bn.nook.model.preferences;

import android.content.Context;

public class Preferences {

	public static boolean containsKey(Context context, String key, long profileId, String ean) {
		String profileIdStr = null;
		// For example, 7 becomes "7", while 0 and negative ids become null, so containsSetting
		// then does not filter on profile.
		if (profileId > 0) {
			profileIdStr = Long.toString(profileId);
		}

		return ConfigsAdapter.containsSetting(context.getContentResolver(), key, profileIdStr, ean);
	}

	public static void put(Context context, String key, String value) {
		put(context, key, value, 0, null);
	}

	public static void put(Context context, String key, String value, long profileId, String ean) {
		String profileIdStr = null;
		if (profileId > 0) {
			profileIdStr = Long.toString(profileId);
		}

		// Existence is checked with the same key, profile and ean filters that updateSetting uses,
		// so the update targets the rows that were counted.
		if (!containsKey(context, key, profileId, ean)) {
			ConfigsAdapter.addSetting(context.getContentResolver(), key, value, profileIdStr, ean);
		} else {
			ConfigsAdapter.updateSetting(context.getContentResolver(), key, value, profileIdStr, ean);
		}
	}

	public static void put(Context context, String key, int value) {
		put(context, key, Integer.toString(value), 0, null);
	}

	public static void put(Context context, String key, int value, long profileId, String ean) {
		put(context, key, Integer.toString(value), profileId, ean);
	}

	public static void put(Context context, String key, long value) {
		put(context, key, Long.toString(value), 0, null);
	}

	public static void put(Context context, String key, boolean value) {
		// Stored as "true" or "false", which getBoolean reads back.
		put(context, key, Boolean.toString(value), 0, null);
	}

	public static String getString(Context context, String key, String defaultValue) {
		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key, null, null);
		return value == null ? defaultValue : value;
	}

	public static String getString(Context context, String key, String defaultValue, long profileId, String ean) {
		String profileIdStr = null;
		if (profileId > 0) {
			profileIdStr = Long.toString(profileId);
		}

		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key, profileIdStr, ean);
		return value == null ? defaultValue : value;
	}

	public static int getInt(Context context, String key, int defaultValue) {
		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key);
		// A stored value that is not an integer makes Integer.parseInt throw
		// NumberFormatException.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public static int getInt(Context context, String key, int defaultValue, long profileId, String ean) {
		String profileIdStr = null;
		if (profileId > 0) {
			profileIdStr = Long.toString(profileId);
		}

		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key, profileIdStr, ean);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public static long getLong(Context context, String key, long defaultValue) {
		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key);
		return value != null ? Long.parseLong(value) : defaultValue;
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		String value = ConfigsAdapter.getSetting(context.getContentResolver(), key);
		// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
		// stored text reads as false.
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}
}
