/*
 * Holds one SQLite database and builds it by running a semicolon-separated schema script inside
 * one transaction. openDb gets the writable database, can replace the target version, and reruns
 * the script when the stored version differs. SQLiteOpenHelper calls onCreate and onUpgrade, and
 * both run the same script. close releases the stored handle and clears it, so the next openDb
 * stores a new one.
 */
package com.bn.nook.drpcommon.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class DBAdapter extends SQLiteOpenHelper {

  private static final String TAG = DBAdapter.class.getSimpleName();
  private String mDatabaseName;
  private int mDBVersion;
  private SQLiteDatabase mDB;
  private String mDBSchema;
  private boolean mIsNewVersion;

  public DBAdapter(Context ctx, int dbVersion, String dbDatabaseName, String dbSchema, boolean useLocal) {
      super (ctx, dbDatabaseName, null, dbVersion);
      mDBVersion = dbVersion;
      mDatabaseName = dbDatabaseName;
      mDBSchema = dbSchema;
  }

  @Override
  public synchronized void close() {
      if (mDB != null)
          mDB.close();
      mDB = null;
  }

  @Override
  public synchronized SQLiteDatabase getWritableDatabase() {
      return (super.getWritableDatabase());
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
      SQLiteDatabase txDb = null;
      try
      {
          mIsNewVersion = true;
          if (mDB == null)
              mDB = db;
          mDB.beginTransaction();
          txDb = mDB;
          // Each semicolon-delimited piece is compiled and run on its own, in script order, so a
          // table must be created before any statement that refers to it.
          String[] statments = mDBSchema.split(";");
          for (String statment : statments ) {
              SQLiteStatement st = mDB.compileStatement(statment);
              try {
                  st.execute();
              } finally {
                  st.close();
              }
          }
          mDB.setVersion(mDBVersion);
          mDB.setTransactionSuccessful();
      }
      catch (SQLException e)
      {
          Log.e(TAG, "[DRP]     " + e.getMessage());
          // An SQLException clears the handle and is rethrown to the caller. Any other exception
          // below is only logged, so the caller sees no failure.
          mDB = null;
          throw (e);
      }
      catch (Exception e)
      {
          Log.e(TAG, "[DRP]     " + e.getMessage());
          mDB = null;
          return;
      }
      finally
      {
          // txDb is set only after beginTransaction returns, so endTransaction runs only for a
          // started transaction. Without setTransactionSuccessful, every statement in it is rolled
          // back.
          if (txDb != null)
              txDb.endTransaction();
      }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Re-run the schema statements
      onCreate(db);
  }

  public synchronized void openDb(Integer version) throws SQLException, Exception
  {
      try
      {
          mDB = getWritableDatabase();
          if (version != null) {
              mDBVersion = version.intValue();
          }
          // A mismatch reruns the whole schema on the open database. For example, a stored version
          // of 7 with a requested 8 triggers the rerun.
          if (mDBVersion != mDB.getVersion()) {
              onCreate(mDB);
          }
      }
      catch (Exception e)
      {
          // Errors are logged here, then thrown to the caller.
          Log.e(TAG, "[DRP]     " + e.getMessage());
          throw e;
      }
  }
}
