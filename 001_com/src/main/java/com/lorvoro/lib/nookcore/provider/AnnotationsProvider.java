/*
 * Content provider for reader annotations such as notes, highlight text and locations, kept in a
 * single annotations table in annotations.db. The SyncedContentProvider base class does the work;
 * this subclass supplies only the database helper, the list of synced tables, the authority and
 * the MIME type. The helper is a process-wide singleton, created lazily. It builds the full
 * current schema on a fresh database and adds columns in version steps when upgrading an older
 * one.
 */
package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.util.CrashTracker;

public class AnnotationsProvider extends SyncedContentProvider {
    private static class AnnotationsDbHelper extends SQLiteOpenHelper
    {

        /**
         * One shared helper, so every provider call in the process uses the same database
         * connection.
         */
        private static AnnotationsDbHelper instance;

        public static synchronized AnnotationsDbHelper getInstance(Context context)
        {
            if(instance == null)
            {
                context = NookApplication.getMainContext(context);
                instance = new AnnotationsDbHelper(context);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A new database gets every column, including those the upgrade steps add, because
            // SQLiteOpenHelper calls onCreate instead of onUpgrade for a fresh file.
            db.execSQL("CREATE TABLE annotations (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, luid TEXT, lastupdated LONG, bookdna INT, startlocation TEXT, enlocation TEXT, note TEXT, highlighttext TEXT, pagenumber TEXT, timestamp TEXT, hasNote INT, ishighlighted INT, color INT, sync_status INT, fileVersion INT DEFAULT 0, deviceModel TEXT, lastValidatedVersion INT DEFAULT 0,profileId LONG DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d("AnnotationsProvider", (new StringBuilder()).append("onUpgrade: oldVersion = ").append(oldVersion).append(", newVersion = ").append(newVersion).toString());
            // The steps run in order and build on each other: from version 1 all three run, and
            // from version 3 only the version-4 step runs.
            if(oldVersion == 1)
                db.execSQL("ALTER TABLE annotations ADD COLUMN profileId  LONG DEFAULT 0;");
            // An SQLException, for example from a column that already exists, is logged and leaves
            // a breadcrumb, and later steps still run. If fileVersion fails, deviceModel is
            // skipped because both share one try block.
            if(oldVersion < 3)
                try
                {
                    db.execSQL("ALTER TABLE annotations ADD COLUMN fileVersion INT DEFAULT 0;");
                    db.execSQL("ALTER TABLE annotations ADD COLUMN deviceModel TEXT;");
                }
                catch(SQLException sqlexception)
                {
                    CrashTracker.leaveBreadcrumb("Upgrade Annotations to version 3 failed");
                    Log.e("AnnotationsProvider", "Upgrade Annotations to version 3 failed");
                }
            if(oldVersion < 4)
                try
                {
                    db.execSQL("ALTER TABLE annotations ADD COLUMN lastValidatedVersion INT DEFAULT 0;");
                }
                catch(SQLException sqlexception)
                {
                    CrashTracker.leaveBreadcrumb("Upgrade Annotations to version 4 failed");
                    Log.e("AnnotationsProvider", "Upgrade Annotations to version 4 failed");
                }
        }

        public AnnotationsDbHelper(Context context)
        {
            // Raising this number needs a matching "if(oldVersion < n)" step in onUpgrade.
            super(context, "annotations.db", null, 4);
        }
    }


    @Override
    protected SQLiteOpenHelper getDatabaseHelper()
    {
        // Each call returns the same singleton helper.
        return AnnotationsDbHelper.getInstance(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables()
    {
        return (new SyncedContentProvider.SyncedTable[] {
            new SyncedContentProvider.SyncedTable("annotations", true)
        });
    }

    @Override
    protected String getAuthority()
    {
        // Clients build content URIs for this provider with this authority.
        return "com.lorvoro.app.lib.providers.reader.annotations";
    }

    @Override
    public String getType(Uri uri)
    {
        // The same item type is returned for every URI, whatever its path.
        return "vnd.android.cursor.item/vnd.nook.books";
    }
}
