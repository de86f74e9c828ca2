/*
 * Wraps SQLite insert, update, delete and query so that writes also keep a numbered sync_status on
 * each row, plus a luid for inserted rows. The int operation argument picks the behaviour. For
 * example, an operation-1 update moves matching rows to status 2, and an operation-5 query returns
 * rows in status 2 or 5 and moves them to 5. appendSelection and appendSelectionArgs add the
 * status filters, and steps with more than one write run in one transaction. Callers should expect
 * their ContentValues to be modified.
 */
package com.bn.provider.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Random;

public class SyncedDatabaseUtils {

  private static final String SYNC_TABLE_COLUMN_STATUS = "sync_status";

  private static final String SYNC_TABLE_COLUMN_LUID = "luid";

  /**
   * Shared by every operation-1 insert to draw a fresh luid.
   */
  private static Random random = new Random(System.nanoTime());

  /**
   * Operation 1 sets status 1 and replaces any luid the caller supplied. Operation 2 keeps the
   * caller's luid, which it requires, and sets status 0. Any other operation throws. The row id
   * from db.insert is returned.
   */
  public static long insertSynced(int operation, SQLiteDatabase db, String tableName, ContentValues values) {

    switch (operation) {
      case 1:
        // Use a randomized luid
        values.put(SYNC_TABLE_COLUMN_STATUS, 1);
        values.put(SYNC_TABLE_COLUMN_LUID, random.nextLong());
        return db.insert(tableName, SYNC_TABLE_COLUMN_LUID, values);
      case 2:
        // Don't overwrite luids from the cloud
        assertLuidExists(values);
        values.put(SYNC_TABLE_COLUMN_STATUS, 0);
        return db.insert(tableName, SYNC_TABLE_COLUMN_LUID, values);
      default:
        throw new IllegalArgumentException("Cannot insert unsycned column, use SYNC_IN or CLIENT uri");
    }
  }

  public static int updatedSynced(int operation, SQLiteDatabase db, String tableName, ContentValues values,
      String selection, String[] selectionArgs) {

    switch (operation) {
      case 1: {
        // Built before values is cleared, so the status update matches the caller's selection
        // minus rows in status 1 or 4.
        String syncSelection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + " NOT IN (?,?)");
        String[] syncSelectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(1),
            Integer.toString(4));
        // Apply the update, then set status 2 on the matching rows that are
        // not in status 1 or 4
        try {
          db.beginTransaction();
          // no values only marks the rows changed (a touch)
          int result = values.size() == 0 ? 0 : db.update(tableName, values, selection, selectionArgs);
          // values is reused for the status-only update, so the caller's map holds just
          // sync_status afterwards.
          values.clear();
          values.put(SYNC_TABLE_COLUMN_STATUS, 2);
          db.update(tableName, values, syncSelection, syncSelectionArgs);
          db.setTransactionSuccessful();
          return result;
        } finally {
          db.endTransaction();
        }
      }
      case 2:
        values.put(SYNC_TABLE_COLUMN_STATUS, 0);
        return db.update(tableName, values, selection, selectionArgs);
      case 3:
        // Restricts the reset to rows in status 4 or 5. For example, "id=?" with args [x] becomes
        // "(id=?) AND (sync_status IN (?,?))" with args [x, "4", "5"].
        selection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + " IN (?,?)");
        selectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(4),
            Integer.toString(5));
        values.put(SYNC_TABLE_COLUMN_STATUS, 0);
        return db.update(tableName, values, selection, selectionArgs);
      default:
        // Plain update
        return db.update(tableName, values, selection, selectionArgs);
    }
  }

  /**
   * Operation 1 returns the sum of rows deleted and rows marked 3. Operation 3 deletes only
   * matching rows in status 6.
   */
  public static int deleteSynced(int operation, SQLiteDatabase db, String tableName, String selection, String[] selectionArgs) {

    switch (operation) {
      case 1: {
        // Remove matching rows in status 1 or 4, set status 3 on the remaining
        // matching rows
        ContentValues values = new ContentValues();
        values.put(SYNC_TABLE_COLUMN_STATUS, 3);
        String syncSelection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + " IN (?,?)");
        String[] syncSelectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(1),
            Integer.toString(4));
        try {
          db.beginTransaction();
          // Deleting first removes the status 1 and 4 rows, so the unfiltered update that follows
          // marks only the rest. In the reverse order, those rows would become 3 and escape the
          // delete.
          int result = db.delete(tableName, syncSelection, syncSelectionArgs);
          result += db.update(tableName, values, selection, selectionArgs);
          db.setTransactionSuccessful();
          return result;
        } finally {
          db.endTransaction();
        }
      }
      case 3:
        selection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + "=?");
        selectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(6));
        return db.delete(tableName, selection, selectionArgs);
      default:
        // Plain delete
        return db.delete(tableName, selection, selectionArgs);
    }
  }

  public static Cursor querySynced(int operation, SQLiteDatabase db, String tableName, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {

    Integer oldStatus = null;
    Integer newStatus = null;

    // Operation 1 hides rows in status 3 or 6.
    if (operation == 1) {
      selection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + " NOT IN (?,?)");
      selectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(3),
          Integer.toString(6));
    }

    // Rows in either status are returned and then moved to the new status
    switch (operation) {
      case 4:
        oldStatus = 1;
        newStatus = 4;
        break;
      case 5:
        oldStatus = 2;
        newStatus = 5;
        break;
      case 6:
        oldStatus = 3;
        newStatus = 6;
        break;
      default:
    }

    Cursor c = null;
    // Only operations 4, 5 and 6 read and then advance status.
    boolean inTransaction = oldStatus != null;

    if (inTransaction) {
      // Matching both statuses means rows already advanced by an earlier query are returned again.
      selection = appendSelection(selection, SYNC_TABLE_COLUMN_STATUS + " IN (?,?)");
      selectionArgs = appendSelectionArgs(selectionArgs, Integer.toString(oldStatus), Integer.toString(newStatus));
    }

    try {
      if (inTransaction) {
        db.beginTransaction();
      }
      c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
      // The update reuses the query's selection, so it moves exactly the rows the query matched to
      // newStatus.
      if (inTransaction && c.getCount() > 0) {
        ContentValues values = new ContentValues();
        values.put(SYNC_TABLE_COLUMN_STATUS, newStatus);
        db.update(tableName, values, selection, selectionArgs);
      }
      if (inTransaction) {
        db.setTransactionSuccessful();
      }
    } finally {
      if (inTransaction) {
        db.endTransaction();
      }
    }

    return c;
  }

  /**
   * When inArray is null, newValues itself is returned. Otherwise the caller's args come first, in
   * the same order as the placeholders appendSelection produces.
   */
  public static String[] appendSelectionArgs(String[] inArray, String... newValues) {
    String[] result = newValues;
    if (inArray != null) {
      result = new String[inArray.length + newValues.length];
      System.arraycopy(inArray, 0, result, 0, inArray.length);
      System.arraycopy(newValues, 0, result, inArray.length, newValues.length);
    }
    return result;
  }

  public static String appendSelection(String currentSelection, String newClause) {
    if (TextUtils.isEmpty(currentSelection)) {
      return newClause;
    }
    // The parentheses keep an OR inside the caller's selection from binding across the added AND.
    return "(" + currentSelection + ") AND (" + newClause + ")";
  }

  public static void assertLuidExists(ContentValues values) {
    // Fails on a missing, null or empty luid. getAsString turns a numeric luid into text, so
    // numbers pass.
    if (TextUtils.isEmpty(values.getAsString(SYNC_TABLE_COLUMN_LUID))) {
      throw new SQLException("Cannot insert record from incoming sync without luid!");
    }
  }
}
