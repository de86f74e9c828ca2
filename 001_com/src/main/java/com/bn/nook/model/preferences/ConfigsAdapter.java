/*
 * Reads and writes string key/value settings, either directly in a SQLite table the caller passes
 * in or through the content provider at the ConfigProvider URIs. Provider settings can be narrowed
 * by profile id and ean, and per-user settings are matched on user id and key. The query and add
 * methods log or print exceptions and return false or null instead of throwing. The private put
 * and getInt helpers build an add-or-update and an integer read on the per-user methods, and the
 * book, session and feedback methods use them, with getCustID supplying the user id for the
 * increments.
 */
package com.bn.nook.model.preferences;

import bn.ereader.app.providers.ConfigProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

public class ConfigsAdapter {

	private static String TAG = ConfigsAdapter.class.getSimpleName();

	/**
	 * Check the given table for Key
	 * @param db
	 * @param table
	 * @param key
	 * @return true if the key exists
	 */
	public static boolean containsSetting(SQLiteDatabase db, String table, String key) {
		Cursor c = null;
		boolean exists = false;
		try {
			try {
				// count(*) always yields one row, so an absent key shows up as a count of 0 in
				// column 0 rather than as an empty cursor.
				c = db.query(table, new String[] { "count(*) AS count" }, "key=?", new String[] { key }, null, null, null);
			} catch (Exception e) {
				// A failed query leaves c null, so the method falls through and returns false
				// instead of throwing.
				Log.e(TAG, e.getMessage());
			}
			if (c != null) {
				if (c.moveToFirst())
					exists = (c.getInt(0) > 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor on both the normal path and the exception
			// path.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return exists;
	}

	/**
	 * Returns a setting associated with a key.
	 * @param db
	 * @param table
	 * @param key
	 * @return value <code>String</code>
	 */
	public static String getSetting(SQLiteDatabase db, String table, String key) {
		Log.d("Passcode", "getSetting");
		Cursor c = null;
		String value = null;
		try {
			try {
				// All columns are selected, so the value is found by the column name "value"; when
				// several rows match, only the first is read.
				c = db.query(table, null, "key=?", new String[] { key }, null, null, null);
			} catch (Exception e) {

				Log.e(TAG, e.getMessage());
			}
			if (c != null) {
				if (c.moveToFirst())
					value = c.getString(c.getColumnIndex("value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return value;
	}

	/**
	 * Returns if the ConfigsProvider contains the key
	 * @param key
	 * @param profileid
	 * @param ean
	 * @return setting <code>boolean</code>
	 */
	public static boolean containsSetting(ContentResolver resolver, String key, String profileid, String ean) {
		Cursor c = null;
		boolean exists = false;
		// A null key is reported as absent without querying.
		if (key == null) {
			return false;
		}
		// The ean branch below builds three arguments including profileid, which would not line up
		// with a clause that has only key and ean placeholders, so this combination returns false.
		if (ean != null && profileid == null) {
			return false;
		}

		try {
			try {
				// The clause grows with each non-null filter: key "k", profile "5" and ean "e"
				// give key=? and profileid=? and ean=? with arguments {k, 5, e}. With profileid
				// null, rows with this key count under any profile.
				String whereClause = "key=? ";
				String[] selectKeyArgs = new String[] { key };
				if (profileid != null) {
					whereClause = whereClause + " and " + "profileid" + "=? ";
					selectKeyArgs = new String[] { key, profileid };
				}
				if (ean != null) {
					whereClause = whereClause + " and " + "ean" + "=? ";
					selectKeyArgs = new String[] { key, profileid, ean };
				}

				c = resolver.query(ConfigProvider.CONFIGS_URI, new String[] { "count(*) AS count" }, whereClause,
						selectKeyArgs, null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			if (c != null) {
				if (c.moveToFirst()) {
					exists = (c.getInt(0) > 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return exists;

	}

	/**
	 * Returns a setting associated with a key.
	 * @param key
	 * @return setting <code>String</code>
	 */
	public static String getSetting(ContentResolver cr, String key) {
		// Delegates with a null profile id and a null ean.
		return getSetting(cr, key, null, null);
	}

	/**
	 * Returns a setting associated with a key.
	 * @param key
	 * @param profileid
	 * @param ean
	 * @return setting <code>String</code>
	 */
	public static String getSetting(ContentResolver cr, String key, String profileid, String ean) {

		Cursor c = null;
		String value = null;

		if (key == null) {
			return null;
		}
		// No selection clause is sent. Key, profile id and ean go positionally as selection
		// arguments, so how they are matched, nulls included, is up to the provider behind
		// PROFILE_EAN_URI.
		String[] selectKeyArgs = new String[] { key, profileid, ean };

		try {
			try {
				c = cr.query(ConfigProvider.PROFILE_EAN_URI, null, null, selectKeyArgs, null);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			if (c != null) {
				if (c.moveToFirst())
					value = c.getString(c.getColumnIndex("value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return value;
	}

	/**
	 * Adds a setting associated with a key.
	 * @param key
	 * @param value
	 * @param profileId
	 * @param ean
	 * @return true if record was added, false otherwise
	 */
	public static boolean addSetting(ContentResolver resolver, String key, String value, String profileId, String ean) {

		boolean success = false;

		try {
			ContentValues insert_values = new ContentValues();
			insert_values.put("key", key);
			insert_values.put("value", value);
			// profileid and ean are stored even when null, so a setting added without them is a
			// row with null in those columns.
			insert_values.put("profileid", profileId);
			insert_values.put("ean", ean);

			Uri result = resolver.insert(ConfigProvider.CONFIGS_URI, insert_values);

			// insert returns null when the provider creates no row; that, or any exception, yields
			// false.
			if (result != null) {
				success = true;
			} else {
				if (D.D) {
					Log.e(TAG, "Settings Insert failed !!!!!!!!!!!");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return success;
	}

	/**
	 * Adds a setting associated with a key.
	 * @param db
	 * @param table
	 * @param key
	 * @param value
	 * @return true if record was added, false otherwise
	 */
	public static boolean addSetting(SQLiteDatabase db, String table, String key, String value) {
		boolean success = false;
		try {
			ContentValues insert_values = new ContentValues();
			insert_values.put("key", key);
			insert_values.put("value", value);

			long row = db.insert(table, null, insert_values);

			// SQLiteDatabase.insert returns the new row id, or -1 on error, so any non-negative
			// value counts as success.
			if (row >= 0) {
				success = true;
			} else {
				if (D.D) {
					Log.e(TAG, "Settings Insert failed !!!!!!!!!!!");
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return success;
	}

	/**
	 * Updates a settings associated with a key.
	 * @param key
	 * @param value
	 * @param profileid
	 * @param ean
	 * @return number of records that were updated, or -1 for invalid arguments
	 */
	public static int updateSetting(ContentResolver resolver, String key, String value, String profileid, String ean) {

		int rows = 0;
		String whereClause = "key=? ";
		String[] selectKeyArgs = new String[] { key };

		// The argument checks return -1 before any update, which keeps bad input apart from a
		// match count of 0.
		if (key == null) {
			return -1;
		}

		if (ean != null && profileid == null) {
			return -1;
		}

		ContentValues insert_values = new ContentValues();
		insert_values.put("key", key);
		// The key is written back unchanged next to the new value; only rows that match the where
		// clause are touched.
		insert_values.put("value", value);

		// These are the same filters as in containsSetting, so the update hits the rows that
		// method counts.
		if (profileid != null) {
			whereClause = whereClause + " and " + "profileid" + "=? ";
			selectKeyArgs = new String[] { key, profileid };
		}
		if (ean != null) {
			whereClause = whereClause + " and " + "ean" + "=? ";
			selectKeyArgs = new String[] { key, profileid, ean };
		}

		// Exceptions from the provider are not caught here and reach the caller.
		rows = resolver.update(ConfigProvider.CONFIGS_URI, insert_values, whereClause, selectKeyArgs);

		return rows;
	}

	/**
	 * Update a setting associated with key.
	 * @param db
	 * @param table
	 * @param key
	 * @param value
	 * @return number of records that were updated
	 */
	public static int updateSetting(SQLiteDatabase db, String table, String key, String value) {

		ContentValues insert_values = new ContentValues();
		insert_values.put("key", key);
		insert_values.put("value", value);
		// Returns the number of rows changed; 0 means the key was absent, and no row is inserted.
		int rows = db.update(table, insert_values, "key=?", new String[] { key });
		return rows;
	}

	/* Local user based settings */
	public static String getLocalUserSetting(ContentResolver cr, String userId, String key) {
		Cursor c = null;
		String value = null;
		try {
			try {
				// Rows are matched on user id and key together. The first match's value is
				// returned, or null when nothing matches or the query fails.
				c = cr.query(ConfigProvider.USERCONFIGS_URI, null, "userid" + "=? and "
						+ "key" + "=?", new String[] { userId, key }, null);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			if (c != null) {
				if (c.moveToFirst())
					value = c.getString(c.getColumnIndex("value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return value;
	}

	public static boolean addLocalUserSetting(ContentResolver resolver, String userId, String key, String value) {

		boolean success = false;

		try {
			ContentValues insert_values = new ContentValues();
			insert_values.put("userid", userId);
			insert_values.put("key", key);
			insert_values.put("value", value);

			Uri result = resolver.insert(ConfigProvider.USERCONFIGS_URI, insert_values);

			if (result != null) {
				success = true;
			} else {
				if (D.D) {
					Log.e(TAG, "Settings Insert failed !!!!!!!!!!!");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return success;
	}

	public static int updateLocalUserSetting(ContentResolver resolver, String userId, String key, String value) {
		int rows = 0;
		String whereClause = "userid" + "=? and " + "key" + "=?";
		ContentValues update_values = new ContentValues();
		// Only the value column changes; user id and key serve purely as the match criteria.
		update_values.put("value", value);

		rows = resolver.update(ConfigProvider.USERCONFIGS_URI, update_values, whereClause, new String[] {
				userId, key });
		return rows;
	}

	// preferences : number of books read, feedback dialog presented
	private static void put(ContentResolver resolver, String userId, String key, String value) {
		if (D.D) {
			Log.d(TAG, "Preference put : key : " + key + "; value : " + value);
		}

		// A null read means there is no row for this user and key, so a row is inserted; otherwise
		// the existing row is updated.
		String setting = getLocalUserSetting(resolver, userId, key);
		if (setting == null) {// add a new setting
			addLocalUserSetting(resolver, userId, key, value);
		} else
			updateLocalUserSetting(resolver, userId, key, value);
	}

	private static int getInt(ContentResolver resolver, String userId, String key, int defaultValue) {
		String value = getLocalUserSetting(resolver, userId, key);
		if (D.D)
			Log.d(TAG, "Preference gtInt " + key + "=" + value);
		// An absent value gives defaultValue. A stored value that is not an integer makes
		// Integer.parseInt throw NumberFormatException to the caller.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	/* Number of books */
	public static void setNumberOfBooksRead(Context context, String userId, int number) {
		put(context.getContentResolver(), userId, "numberofbooksread", Integer.toString(number));
	}

	public static void incrementNumberOfBooksRead(Context context) {
		// getCustID returns "" when no user data is available, so the counter is then kept under
		// that user id.
		String userId = getCustID(context);
		// Read, add one, write back: a stored "3" is read as 3, becomes 4 and is saved as "4". An
		// absent count starts from 0 and becomes 1.
		int number = getInt(context.getContentResolver(), userId, "numberofbooksread", 0);
		number++;
		put(context.getContentResolver(), userId, "numberofbooksread", Integer.toString(number));
	}

	/* Number of sessions */
	public static void setNumberOfSessions(Context context, String userId, int number) {
		put(context.getContentResolver(), userId, "numberofsessions", Integer.toString(number));
	}

	public static void incrementNumberOfSessions(Context context) {
		// Follows the same read, add one and write sequence as incrementNumberOfBooksRead, on the
		// numberofsessions key.
		String userId = getCustID(context);
		int number = getInt(context.getContentResolver(), userId, "numberofsessions", 0);
		number++;
		put(context.getContentResolver(), userId, "numberofsessions", Integer.toString(number));
	}

	public static int getNumberOfBooksRead(Context context, String userId) {
		return getInt(context.getContentResolver(), userId, "numberofbooksread", 0);
	}

	public static int getNumberOfSessions(Context context, String userId) {
		return getInt(context.getContentResolver(), userId, "numberofsessions", 0);
	}

	/* Show feedback dialog */
	public static void setShowFeedbackDialog(Context context, String userId, int show) {
		// Storing 0 turns the dialog off; any other number keeps it on.
		put(context.getContentResolver(), userId, "showfeedbackdialog", Integer.toString(show));
	}

	/**
	 * The dialog is shown until it is set to 0.
	 */
	public static boolean getShowFeedbackDialog(Context context, String userId) {
		// An unset value defaults to 1, so the dialog shows until a 0 is stored.
		return getInt(context.getContentResolver(), userId, "showfeedbackdialog", 1) != 0;
	}

	/* Remind about the feedback dialog after a time, in milliseconds; 0 when not set */
	public static void setRemindAfter(Context context, String userId, long time) {
		// Stored as a decimal string and parsed back with Long.parseLong.
		put(context.getContentResolver(), userId, "feedbackremindafter", Long.toString(time));
	}

	public static long getRemindAfter(Context context, String userId) {
		String value = getLocalUserSetting(context.getContentResolver(), userId, "feedbackremindafter");
		// An absent value reads as 0L, meaning no reminder time is set.
		return value != null ? Long.parseLong(value) : 0L;
	}

	public static String getCustID(Context context) {
		// Each call builds a new AuthenticationManager to read the current user data.
		AuthenticationManager authManager = new AuthenticationManager(context);
		UserData userData = authManager.getUserData();
		// An empty string is returned instead of null when getUserData returns null.
		String custID = "";

		if (userData != null) {
			custID = userData.getCustID();
		}
		return custID;
	}
}
