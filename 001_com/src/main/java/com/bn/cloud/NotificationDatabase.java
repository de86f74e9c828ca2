/*
 * Keeps a persistent SQLite queue of outbound notifications. Each row holds an attempt count, a
 * post time in milliseconds, a due time in seconds, a hash used to refuse duplicates, and the
 * notification packed into a blob. insert adds a row that is due at once. acquire hands out due
 * rows and marks them in progress by setting timeout to Integer.MAX_VALUE. release(id, retry)
 * either returns a row to the queue or pushes its due time back by a growing delay, and delete
 * removes it. Opening the database clears any in-progress marks left over.
 */
package com.bn.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationDatabase
{
    private static final boolean                            VRB                   = D.D;

    /**
     * Column order matters: insert reads index 0 of its cursor as the row id.
     */
    private static final String[]                           COLS                  = { "_id",
            "attempts", "posted", "timeout", "hash", "ntf" };

    private SQLiteDatabase                                  _database             = null;

    /**
     * Snapshot of one row as acquire read it; the notification is null if its blob could not be
     * unpacked.
     */
    public static class Entry
    {
        private long _id;
        private int  _attempts;
        private long _posted;
        private long _timeout;
        private BnNotification _ntf;

        public Entry(
                long id,
                int attempts,
                long posted,
                long timeout,
                BnNotification ntf)
        {
            _id = id;
            _attempts = attempts;
            _posted = posted;
            _timeout = timeout;
            _ntf = ntf;
        }

        public long id()
        {
            return _id;
        }

        public long posted()
        {
            return _posted;
        }

        public BnNotification notification()
        {
            return _ntf;
        }

        @Override
        public String toString()
        {
            return (getClass().getSimpleName() + "[ "
                    + _id + "," + _attempts + "," + _posted + "," + _timeout + "," + _ntf
                    + " ]");
        }
    }

    public NotificationDatabase(Context context)
    {
        // Always true here, since the field starts null for each new object, so every instance
        // opens its own connection.
        if (_database == null)
        {
            _database = new DBOpenHelper(context).getWritableDatabase();
            _database.setLockingEnabled(true);
            // Runs before any acquire so that rows marked in progress by an earlier run, and never
            // released, become due again.
            release();
        }
    }

    public long insert(BnNotification ntf)
    {
        Log.d("BnCloudRequest-ntf", "+insert ");
        long rowID = -1L;

        // Duplicates are detected only by hashCode widened to long. A notification whose hash
        // matches a stored row is not stored, and the existing row's id is returned instead.
        long hash = ntf.hashCode();
        Cursor c = _database.query(
                true,
                "ntftable",
                COLS,
                "hash = " + hash,
                null,
                null, null,
                null,
                null);

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            rowID = c.getLong(0);
        }
        else
        {
            // If packing fails, rowID stays -1 and nothing is stored.
            byte[] blob = pack(ntf);
            
            if (blob != null)
            {
                ContentValues values = new ContentValues();

                // Attempts start at 1, so the first counted retry raises the count to 2 and waits
                // delay(2) = 5 seconds.
                values.put("attempts", 1);
                values.put("posted", System.currentTimeMillis());
                // A timeout of 0 is below any current time in seconds, so the row is due on the
                // next acquire.
                values.put("timeout", 0);
                values.put("hash", hash);
                values.put("ntf", blob);

                rowID = _database.insert("ntftable", null, values);
            }
        }
        
        if( ! c.isClosed() )
            c.close();

        return (rowID);
    }

    public void delete(long id)
    {
        Log.d("BnCloudRequest-ntf", "delete " + id);
        _database.delete("ntftable", "_id = " + id, null);
    }

    /**
     * Synchronized so two callers cannot read the same due rows before either marks them. Returns
     * null rather than an empty list on SQLException; rows already marked in that call stay in
     * progress.
     */
    public synchronized List<Entry> acquire(int count)
    {
        List<Entry> entries = new ArrayList<Entry>();

        Cursor c = null;

        try
        {
            // timeout is compared in seconds, unlike posted, which is in milliseconds. Example: a
            // row released with retry at second 1000 after its second attempt gets timeout 1005
            // and is skipped until the clock passes 1005.
            String select = "timeout < " + (System.currentTimeMillis() / 1000L);
            String limit = Integer.toString(count);

            c = _database.query(
                    "ntftable",
                    COLS,
                    select,
                    null, null, null, null,
                    limit);

            final int numRows = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < numRows; i++)
            {
                final long id = c.getLong(c.getColumnIndex("_id"));
                final int attempts = c.getInt(c.getColumnIndex("attempts"));
                final long posted = c.getLong(c.getColumnIndex("posted"));
                final long timeout = c.getLong(c.getColumnIndex("timeout"));
                final long hash = c.getLong(c.getColumnIndex("hash"));
                final byte[] blob = c.getBlob(c.getColumnIndex("ntf"));

                final BnNotification ntf = unpack(blob);

                entries.add(new Entry(id, attempts, posted, timeout, ntf));

                // Mark the entry as in progress so it is not acquired again
                ContentValues values = new ContentValues();
                values.put("attempts", attempts);
                values.put("posted", posted);
                // Integer.MAX_VALUE seconds lies far past the current time, so the select above
                // never matches it, and release() finds in-progress rows by this exact value.
                values.put("timeout", Integer.MAX_VALUE);
                values.put("hash", hash);
                values.put("ntf", blob);

                _database.update(
                        "ntftable",
                        values,
                        "_id = " + id,
                        null);

                c.moveToNext();
            }
        }
        catch (SQLException ex)
        {
            Log.d("BnCloudRequest-ntf", "SQL exception reading entries", ex);
            return (null);
        }
        finally
        {
            if ((c != null) && (!c.isClosed()))
            {
                c.close();
            }
        }

        return (entries);
    }

    /**
     * Rewrites every column of the row and returns the new attempt count, or -1 when no row has
     * this id. With retry false, the count is kept and timeout becomes 0, so the row is due at
     * once. With retry true, the count goes up by one and timeout becomes now plus delay(count)
     * seconds.
     */
    public int release(long id, boolean retry)
    {
        Log.d("BnCloudRequest-ntf", "release id=" + id + ", inc=" + retry);
        Cursor c = null;
        int numTries = -1;

        try
        {
            c = _database.query(
                    true,
                    "ntftable",
                    COLS,
                    "_id = " + id,
                    null,
                    null, null,
                    null,
                    null);

            if (c.getCount() > 0)
            {
                c.moveToFirst();

                final ContentValues values = new ContentValues();

                // Example: a row inserted with attempts 1 and released with retry gets 2 and a
                // 5-second delay; the next retry gives 3 and 25 seconds.
                numTries = c.getInt(c.getColumnIndex("attempts")) + (retry ? 1 : 0);
                values.put("attempts", numTries);
                values.put("posted", c.getLong(c
                        .getColumnIndex("posted")));
                values.put("timeout",
                        (retry ? ((System.currentTimeMillis() / 1000L) + delay(numTries))
                                : 0L));
                values.put("hash", c.getLong(c
                        .getColumnIndex("hash")));
                values.put("ntf", c.getBlob(c.getColumnIndex("ntf")));

                _database.update("ntftable", values, "_id = " + id, null);
            }
            else
            {
                Log.d("BnCloudRequest-ntf", "release: Cannot find entry "
                        + id);
            }
        }
        catch (SQLException ex)
        {
            Log.d("BnCloudRequest-ntf", "SQL exception updating item " + id, ex);
        }
        finally
        {
            if ((c != null) && (!c.isClosed()))
            {
                c.close();
            }
        }

        return (numTries);
    }

    // Returns all entries left in progress back to the queue
    public void release()
    {
        Log.d("BnCloudRequest-ntf", "release");
        Cursor c = null;

        try
        {
            c = _database.query(
                    "ntftable",
                    COLS,
                    "timeout = " + Integer.MAX_VALUE,
                    null,
                    null, null,
                    null);

            final int numRows = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < numRows; i++)
            {
                final long id = c.getLong(c.getColumnIndex("_id"));
                
                ContentValues values = new ContentValues();
                values.put("attempts", c.getInt(c.getColumnIndex("attempts")));
                values.put("posted", c.getLong(c.getColumnIndex("posted")));
                // Zero makes the row due again on the next acquire, while its attempt count is
                // kept.
                values.put("timeout", 0);
                values.put("hash", c.getLong(c.getColumnIndex("hash")));
                values.put("ntf", c.getBlob(c.getColumnIndex("ntf")));

                _database.update(
                        "ntftable",
                        values,
                        "_id = " + id,
                        null);

                c.moveToNext();
            }
        }
        catch (SQLException ex)
        {
            Log.d("BnCloudRequest-ntf", "SQL exception reading entries", ex);
        }
        finally
        {
            if ((c != null) && (!c.isClosed()))
            {
                c.close();
            }
        }
    }
    
    // Retry backoff in seconds: 5^(attempts - 1)
    private int delay(int attempts)
    {
        int delay = 0;

        // Attempts of 0 or below give no delay. Example: 1 gives 1 second and 4 gives 125. From 15
        // on, the double exceeds the int range and the cast yields Integer.MAX_VALUE.
        if (attempts > 0)
            delay = (int) Math.pow(5.0, attempts - 1);

        return (delay);
    }

    /**
     * The layout is a big-endian int category, an int message length, then the message bytes,
     * which unpack reads back in the same order. Returns null if writing fails.
     */
    private byte[] pack(BnNotification ntf)
    {
        byte[] data = null;

        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(ntf.category());
            out.writeInt(ntf.message().length);
            out.write(ntf.message(), 0, ntf.message().length);
            data = bos.toByteArray();
        }
        catch (IOException ex)
        {
            Log.d("BnCloudRequest-ntf", "Exception in pack", ex);
        }

        return (data);
    }

    /**
     * Returns null on IOException, for example when the blob ends before both ints are read;
     * acquire then builds an Entry with a null notification.
     */
    private BnNotification unpack(byte[] data)
    {
        BnNotification ntf = null;

        try
        {
            final ByteArrayInputStream bis = new ByteArrayInputStream(data);
            final DataInputStream in = new DataInputStream(bis);
            final int category = in.readInt();
            final int length = in.readInt();
            final byte[] message = new byte[length];
            in.read(message);
            ntf = new BnNotification(category, message);
        }
        catch (IOException ex)
        {
            Log.d("BnCloudRequest-ntf", "Exception in unpack", ex);
        }

        return (ntf);
    }

    private static class DBOpenHelper extends SQLiteOpenHelper
    {
        public DBOpenHelper(Context context)
        {
            // Database file notifications.db at schema version 1; onUpgrade runs when that number
            // differs from the stored one.
            super(context, "notifications.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                // _id INTEGER PRIMARY KEY makes _id the SQLite rowid, so the id returned by insert
                // is the value that delete and release match on.
                db.execSQL("CREATE TABLE ntftable "
                        + "(_id INTEGER PRIMARY KEY, "
                        + "attempts INTEGER, "
                        + "posted INTEGER, "
                        + "timeout INTEGER, "
                        + "hash INTEGER, "
                        + "ntf BLOB" + ");"
                        );
            }
            catch (SQLException ex)
            {
                // The error is only logged, so the table may be missing and later queries will
                // fail.
                Log.d("BnCloudRequest-ntf", "Exception creating database", ex);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change discards all queued notifications and rebuilds an empty table.
            db.execSQL("DROP TABLE IF EXISTS ntftable");
            onCreate(db);
        }
    }
}
