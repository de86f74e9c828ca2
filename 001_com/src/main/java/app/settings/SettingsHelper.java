/*
 * Stores and reads typed settings as strings through UpgradePrefs, using the context's
 * ContentResolver, with an optional user id and domain scope. Each typed getter reads a string and
 * parses it, returning the default only when no value is stored. Each setter converts its value to
 * a string and goes through putStringForUser. A user id of zero or less is passed on as a null id,
 * so the unscoped methods, which use 0, store and read without an id.
 */
package app.settings;

import android.content.Context;

public abstract class SettingsHelper {

	/**
	 * putStringForUser uses this to choose between insert and update. A userId of 0 or below maps
	 * to a null id, the same mapping every per-user method applies.
	 */
	public static boolean hasSettingForUser(Context context, String name, long userId, String domain) {
		String id = null;
		if (userId > 0)
			id = Long.toString(userId);
		return UpgradePrefs.hasValue(context.getContentResolver(), name, id, domain);
	}

	/**
	 * Only a missing (null) value yields defValue. A stored value other than "true" (in any case),
	 * such as "yes", parses as false.
	 */
	public static boolean getBoolean(Context context, String name, boolean defValue) {
		String value = UpgradePrefs.getValue(context.getContentResolver(), name);
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	public static boolean getBooleanForUser(Context context, String name, boolean defValue, long userId, String domain) {
		String id = null;
		if (userId > 0)
			id = Long.toString(userId);
		String value = UpgradePrefs.getValueForUser(context.getContentResolver(), name, id, domain);
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a stored value that is not a decimal int,
	 * for example "abc" or "3000000000". The default only covers a missing value.
	 */
	public static int getInt(Context context, String name, int defValue) {
		String value = UpgradePrefs.getValue(context.getContentResolver(), name);
		return value != null ? Integer.parseInt(value) : defValue;
	}

	public static int getIntForUser(Context context, String name, int defValue, long userId, String domain) {
		String id = null;
		if (userId > 0)
			id = Long.toString(userId);
		String value = UpgradePrefs.getValueForUser(context.getContentResolver(), name, id, domain);
		return value != null ? Integer.parseInt(value) : defValue;
	}

	public static long getLong(Context context, String name, long defValue) {
		String value = UpgradePrefs.getValue(context.getContentResolver(), name);
		return value != null ? Long.parseLong(value) : defValue;
	}
	
	/**
	 * Reads with a null id and a null domain, which is the scope the put methods write to when
	 * given userId 0 and no domain.
	 */
	public static String getString(Context context, String name, String defValue) {
		String value = UpgradePrefs.getValueForUser(context.getContentResolver(), name, null, null);
		return value != null ? value : defValue;
	}

    public static String getStringForUser(Context context, String name, String defValue, long userId, String domain) {
        String id = null;
        if (userId > 0)
            id = Long.toString(userId);
        String value = UpgradePrefs.getValueForUser(context.getContentResolver(), name, id, domain);
        return value != null ? value : defValue;
    }

	/**
	 * Writes with userId 0, so the entry is stored without a user id.
	 */
	public static void putInt(Context context, String name, int value) {
		putStringForUser(context, name, Integer.toString(value), 0, null);
	}

	public static void putIntForUser(Context context, String name, int value, long userId, String domain) {
		putStringForUser(context, name, Integer.toString(value), userId, domain);
	}

	public static void putLong(Context context, String name, long value) {
		putStringForUser(context, name, Long.toString(value), 0, null);
	}

	public static void putString(Context context, String name, String value) {
		putStringForUser(context, name, value, 0, null);
	}

	/**
	 * For example, userId 42 gives id "42", while userId 0 or -1 gives a null id. The existence
	 * check receives the raw userId and repeats the same mapping.
	 */
	public static void putStringForUser(Context context, String name, String value, long userId, String domain) {
		String id = null;
		if (userId > 0)
			id = Long.toString(userId);

		// Insert a new entry if none exists yet, otherwise update the existing one
		if (!SettingsHelper.hasSettingForUser(context, name, userId, domain))
			UpgradePrefs.insertValue(context.getContentResolver(), name, value, id, domain);
		else
			UpgradePrefs.updateValue(context.getContentResolver(), name, value, id, domain);
	}

	public static void putBoolean(Context context, String name, boolean value) {
		putStringForUser(context, name, Boolean.toString(value), 0, null);
	}

	public static void putBooleanForUser(Context context, String name, boolean value, long userId, String domain) {
		putStringForUser(context, name, Boolean.toString(value), userId, domain);
	}
}
