/*
 * Keeps cloud requests in a single SQLite table so they can be retried later, each row holding an
 * attempt count, the request's hash and its serialized bytes. The database is opened lazily: the
 * constructor tries once, and each public method calls checkDBConnection, which tries again and
 * makes the method return -1, null or an empty list, or do nothing, while the database stays
 * unavailable. insert reuses any row with the same hash, increase bumps the attempt counter,
 * delete removes a row by id, and get and getAll rebuild requests through FnFRequest.internalize
 * and FnFEntry.
 */
package com.bn.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;

import java.util.ArrayList;
import java.util.List;

public class FnFDBHelper {
	private final static String TAG = "BnCloudRequest-FnF";

	private final DBOpenHelper mDbOpenHelper;
	/**
	 * Stays null until getWritableDatabase succeeds; after that the same handle is reused by every
	 * method and is not closed here.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * insert reads column 0 as the row id with getLong(0), so "_id" must stay first in this array.
	 */
	private static final String[] COLS = { "_id", "attempts", "hash", "request" };

	public FnFDBHelper(Context context) {
		mDbOpenHelper = new DBOpenHelper(context);
		establishDb(context);
	}

	/**
	 * A failure to open is not rethrown: a breadcrumb with the database path is left and null is
	 * returned, so the next caller tries again.
	 */
	private SQLiteDatabase establishDb(Context context) {
		if (mDatabase == null) {
			try {
				mDatabase = mDbOpenHelper.getWritableDatabase();
			} catch (Exception e) {
				CrashTracker
						.leaveBreadcrumb("Fail to openDatabase, path:"
								+ context.getDatabasePath(
										mDbOpenHelper.getDatabaseName()).getPath());
			}
		}
		return mDatabase;
	}

	// returns -1 as the entry id if the request could not be serialized;
	// an entry with the same hash is reused and reported as not new
	public EntryId insert(BnCloudRequest request) {
		Log.d(TAG, "insert");
		Cursor cursor = null;
		// These defaults are returned unchanged both when the database is unavailable and when
		// serialization yields no bytes.
		long id = -1;
		boolean added = true;
		try {
			if (checkDBConnection() == null) {
				return new EntryId(id, added);
			}
			long hash = request.hash();
			cursor = mDatabase.query(true, "fnftable", COLS, "hash = " + hash,
					null, null, null, null, null);
			// When several rows share the hash, the first one in the cursor is the one reused.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getLong(0);
				added = false;
			} else {
				FnFRequest fnfRequest = new FnFRequest(request);
				byte[] request_data = FnFRequest.externalize(fnfRequest);
				if (request_data != null) {
					ContentValues values = new ContentValues();
					values.put("attempts", 1);
					values.put("hash", hash);
					values.put("request", request_data);
					// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
					// added.
					id = mDatabase.insert("fnftable", null, values);
				}
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return new EntryId(id, added);
	}

	/**
	 * Returns the new attempt count, or -1 when the database is unavailable or no row has this id.
	 * Example: a row with attempts 1 is rewritten with 2, and 2 is returned.
	 */
	public int increase(long id) {
		Cursor cursor = null;
		int attempts = -1;
		try {
			if (checkDBConnection() == null) {
				return attempts;
			}
			cursor = mDatabase.query(true, "fnftable", COLS, "_id = " + id,
					null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ContentValues values = new ContentValues();
				attempts = cursor.getInt(cursor.getColumnIndex("attempts")) + 1;
				values.put("attempts", attempts);
				// The update rewrites all three columns, so hash and request are copied from the
				// current row to keep them unchanged.
				values.put("hash",
						cursor.getLong(cursor.getColumnIndex("hash")));
				values.put("request",
						cursor.getBlob(cursor.getColumnIndex("request")));
				mDatabase.update("fnftable", values, "_id = " + id, null);
			} else {
				Log.d(TAG, "Increase: Cannot find entry " + id);
			}
		} catch (SQLException e) {
			Log.d(TAG, "SQL exception updating item " + id, e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return attempts;
	}

	public void delete(long id) {
		if (checkDBConnection() == null) {
			return;
		}
		// delete returns the number of rows removed; 0 means no row had this id, which is only
		// logged.
		if (mDatabase.delete("fnftable", "_id = " + id, null) == 0) {
			Log.d(TAG, "Failed to delete entry " + id);
		}
	}

	/**
	 * Returns null when the database is unavailable, no row has the id, or the query throws
	 * SQLException.
	 */
	public FnFEntry get(long entryId) {
		FnFEntry entry = null;
		FnFRequest fnfRequest = null;
		int attempts;
		long hash;
		if (checkDBConnection() == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = mDatabase.query(true, "fnftable", COLS, "_id = "
					+ entryId, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				attempts = cursor.getInt(cursor.getColumnIndex("attempts"));
				hash = cursor.getLong(cursor.getColumnIndex("hash"));
				fnfRequest = FnFRequest.internalize(cursor.getBlob(cursor
						.getColumnIndex("request")));
				entry = new FnFEntry(entryId, attempts, hash,
						fnfRequest.request());
			}
		} catch (SQLException e) {
			Log.d(TAG, "SQL exception reading item " + entryId, e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return entry;
	}

	/**
	 * An empty list means no rows or no database, while null means a SQLException, so callers see
	 * the two cases differently.
	 */
	public List<FnFEntry> getAll() {
		if (checkDBConnection() == null) {
			return new ArrayList<FnFEntry>();
		}

		List<FnFEntry> entries = new ArrayList<FnFEntry>();
		FnFRequest fnfRequest = null;
		FnFEntry entry = null;
		Cursor cursor = null;
		long id;
		int attempts;
		long hash;

		try {
			cursor = mDatabase
					.query("fnftable", COLS, null, null, null, null, null);
			int count = cursor.getCount();
			// On an empty table moveToFirst fails, but the loop then runs zero times because count
			// is 0.
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				attempts = cursor.getInt(cursor.getColumnIndex("attempts"));
				hash = cursor.getLong(cursor.getColumnIndex("hash"));
				fnfRequest = FnFRequest.internalize(cursor.getBlob(cursor
						.getColumnIndex("request")));
				entry = new FnFEntry(id, attempts, hash, fnfRequest.request());
				entries.add(entry);
				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.d(TAG, "SQL exception reading all entries", e);
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return entries;
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			// Version 1; raising it runs onUpgrade, which drops the table and every stored request
			// with it.
			super(context, "firenforget.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE fnftable (_id INTEGER PRIMARY KEY, attempts INTEGER, hash INTEGER, request BLOB);");
			} catch (SQLException e) {
				Log.d(TAG, "Exception creating database", e);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS fnftable");
			onCreate(db);
		}
	}

	/**
	 * The constructor's context is not kept, so retries use the application context instead.
	 */
	private SQLiteDatabase checkDBConnection() {
		Context context = NookApplication.getContext();
		return establishDb(context);
	}

	public static class FnFEntry {
		private long mId;
		private int mAttempts;
		private BnCloudRequest mRequest;

		/**
		 * The hash is not kept as a field; it is set on the rebuilt request so the request carries
		 * the same hash its row was matched on.
		 */
		public FnFEntry(long id, int attempts, long hash, BnCloudRequest request) {
			mId = id;
			mAttempts = attempts;
			mRequest = request;
			mRequest.setHash(hash);
		}

		public long getId() {
			return mId;
		}

		public BnCloudRequest request() {
			return mRequest;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("FnFEntry:\n");
			sb.append("\tId: ").append(mId).append("\n");
			sb.append("\tAttempts: ").append(mAttempts).append("\n");
			sb.append("\tRequest: ").append(mRequest.toString());
			return sb.toString();
		}
	}

	/**
	 * mIsNew is false when an existing row with the same hash was returned instead of a new one.
	 */
	class EntryId {
		public long mId;
		public boolean mIsNew;

		EntryId(long id, boolean isNew) {
			mId = id;
			mIsNew = isNew;
		}
	}
}
