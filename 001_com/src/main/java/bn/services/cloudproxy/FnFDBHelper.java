/*
 * Stores queued requests in one SQLite table whose rows hold an id, an attempt count, a hash of
 * the request, and the request encoded by FnFRequest.externalize. The database is opened once, in
 * the constructor. If opening fails, or after cleanup, mDatabase is null and every method skips
 * the database and returns its empty result: null, or 0 from increase. insert uses the hash to
 * avoid storing the same request twice. increase and delete act on the row id that insert
 * returned.
 */
package bn.services.cloudproxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import bn.ereader.config.CloudRequestSvcConfig;

import java.util.ArrayList;
import java.util.List;

public class FnFDBHelper {
	
	static final boolean	VRB = CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC;
	private static final boolean	DBG = CloudRequestSvcConfig.DBG &&
											CloudRequestSvcConfig.SVC;
	private static final boolean	INF = CloudRequestSvcConfig.INF &&
											CloudRequestSvcConfig.SVC;
	
	private static final String	DB_NAME = "firenforget.db";
	private static final String TAG = "BnCloudRequestSvc-FnF";
	private static final String	DB_TABLE = "fnftable";
	
	private static final String	COL_ATTEMPTS = "attempts";
	private static final String	COL_HASH = "hash";
	private static final String	COL_ID = BaseColumns._ID;
	private static final String	COL_REQUEST = "request";
	private static final int	DB_VERSION = 1;
	/**
	 * The order matters: insert reads column 0 as the row id, and that is COL_ID here.
	 */
	private static final String[] COLS = { COL_ID, COL_ATTEMPTS, COL_HASH, COL_REQUEST };
	
	private final DbOpenHelper	mDbOpenHelper;
	private SQLiteDatabase 	mDatabase;
	
	public FnFDBHelper( Context context ) {
		
		mDbOpenHelper = new DbOpenHelper( context );
		establishDb();
	}
	
	private void establishDb() {

		if ( mDatabase == null ) {
			try {
				mDatabase = mDbOpenHelper.getWritableDatabase();
			} catch ( SQLiteException e ) {
				// On failure the exception is handed to this call and mDatabase stays null; only
				// the constructor calls establishDb, so nothing tries to open it again.
				com.crittercism.app.a_2.a(e);					
			}
		}
	}

	/**
	 * After this, every method behaves as if the database were unavailable, because nothing
	 * reopens it.
	 */
	public void cleanup() {

		if ( mDatabase != null ) {

			mDatabase.close();
			mDatabase = null;
		}
	}
	
	public void delete( long id ) {
		 if ( VRB ) { Log.v( TAG, "+delete" ); }
		
		if ( mDatabase != null ) {
			// A count of 0 means no row had this id; that case is only logged.
			if ( mDatabase.delete( DB_TABLE, COL_ID + " = " + id, null ) == 0 ) {
				if ( VRB ) { Log.v( TAG, "Failed to delete entry " + id ); }
			}
			 if ( VRB ) { Log.v( TAG, "-delete" ); }
		}
	}
	
	public FnFDBHelper$FnFEntry get( long id ) {
		if ( VRB ) { Log.v( TAG, "+get" ); }
		FnFDBHelper$FnFEntry			entry = null;
		Cursor		cursor = null;
		
		if ( mDatabase != null ) {
			try {
				// The result stays null when no row matches or the query throws SQLException; only
				// the first matching row is read.
				cursor = mDatabase.query( true, DB_TABLE, COLS, COL_ID + " = " + id, null, null, null, null, null );
				if ( cursor.getCount() > 0 ) {
					int			attempts;
					long		hash;
					
					cursor.moveToFirst();
					
					attempts = cursor.getInt( cursor.getColumnIndex( COL_ATTEMPTS ) );
					hash = cursor.getLong( cursor.getColumnIndex( COL_HASH ) );
					FnFRequest	fnfReq = FnFRequest.internalize( cursor.getBlob( cursor.getColumnIndex( COL_REQUEST ) ) );
					
					entry = new FnFDBHelper$FnFEntry( id, attempts, hash, fnfReq.request() );
				}
				
			} catch ( SQLException e ) {
				if ( VRB ) { Log.e( TAG, "SQL exception reading item " + id, e ); }
			}	finally {		
				if ( cursor != null && !cursor .isClosed() ) 
					cursor .close();
			}
			
			if ( VRB ) { Log.v( TAG, "-get" ); }
		}
		
		return entry;
	}
	
	public List getAll() {
		if ( VRB ) { Log.v( TAG, "+getAll" ); }

		List		entries = null;
		Cursor		cursor = null;
		
		if ( mDatabase != null ) {
			// An empty table gives an empty list, whereas an SQLException sets entries back to
			// null, so callers can tell the two apart.
			entries = new ArrayList();
	
			try {
				cursor = mDatabase.query( DB_TABLE, COLS, null, null, null, null, null );

				int count = cursor.getCount();
				long id;
				int attempts;
				long hash;
				FnFRequest reqArgs;
				
				cursor.moveToFirst();
				
				for ( int i = 0; i < count; ++i ) {
					id = cursor.getLong( cursor.getColumnIndex( COL_ID ) );
					attempts = cursor.getInt( cursor.getColumnIndex( COL_ATTEMPTS ) );			
					hash = cursor.getLong( cursor.getColumnIndex( COL_HASH ) );
					reqArgs = FnFRequest.internalize( cursor.getBlob( cursor.getColumnIndex( COL_REQUEST ) ) );
				
					entries.add( new FnFDBHelper$FnFEntry( id, attempts, hash, reqArgs.request() ) );
					cursor.moveToNext();
				}
				
			} catch ( SQLException e ) {
				entries = null;
				
				if ( VRB ) { Log.e( TAG, "SQL exception reading all entries", e ); }
			}	finally {		
				if ( cursor != null && !cursor .isClosed() ) 
					cursor .close();
			}

			if ( VRB ) { Log.v( TAG, "-getAll" ); }
		}
		
		return entries;
	}
	
	public int increase( long entry ) {
		if ( VRB ) { Log.v( TAG, "+increase" ); }
		 
		// Stays -1 when no row matches or the query throws; without a database the method returns
		// 0 instead.
		int		attempts = -1;
		Cursor		cursor = null;
		
		if ( mDatabase != null ) {
			try {
				long	hash;
				
				cursor = mDatabase.query( true, DB_TABLE, COLS, 
						COL_ID + " = " + entry, null, null, null, null, null );
				
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
	
					ContentValues	vals = new ContentValues();
					
					// The stored count plus one, for example 1 becomes 2; the hash and blob are
					// written back unchanged alongside it.
					attempts = cursor.getInt( cursor.getColumnIndex( COL_ATTEMPTS ) ) + 1;
					vals.put( COL_ATTEMPTS, attempts );
					hash = cursor.getLong( cursor.getColumnIndex( COL_HASH ) );
					vals.put( COL_HASH, hash );
					vals.put( COL_REQUEST, cursor.getBlob( cursor.getColumnIndex( COL_REQUEST ) ) );
					mDatabase.update( DB_TABLE, vals,
										COL_ID + " = " + entry,
										null );
				} else {
					if ( VRB ) { Log.e( TAG, "Increase: Cannot find entry " + entry ); }
				}
				
			} catch ( SQLException e ) {
				if ( VRB ) { Log.e( TAG, "SQL exception updating item " + entry, e ); }
			}	finally {		
				if ( cursor != null && !cursor .isClosed() ) 
					cursor .close();
			}
			
			if ( VRB ) { Log.v( TAG, "-increase" ); }
		} else {
			attempts = 0;
		}
		
		return attempts;
	}
	
	public InsertResult insert( BnCloudRequest request ) {
		 if ( VRB ) { Log.v( TAG, "+insert" ); }
		 
		Cursor		cursor = null; 
		InsertResult			retVal = null;
		
		if ( mDatabase != null ) {
		
			long		id = -1;
			boolean notInDb;
			// Duplicate detection rests on this value alone, so two requests with equal hashes
			// share one row.
			long	hash = request.hash();

			if ( VRB ) { Log.v( TAG, "Hash: " + hash ); }

			// Check if already exists in DB
			cursor = mDatabase.query( true, DB_TABLE, 
							COLS,
							COL_HASH + " = " + hash, null, null, null, null, null );

			if ( cursor.getCount() > 0 ) {
				notInDb = false;
				cursor.moveToFirst();
				// Column 0 is COL_ID, given the COLS order. An existing row keeps its attempt
				// count, and no second copy is written.
				id = cursor.getLong( 0 );
				if ( VRB ) { Log.v( TAG, "Existing entry, id " + id + " attempts " +
										cursor.getInt( cursor.getColumnIndex( COL_ATTEMPTS ) ) ); }
			} else {
				notInDb = true;
				byte[]	blob = FnFRequest.externalize( new FnFRequest( request ) );

				if ( blob != null ) {
					ContentValues	vals = new ContentValues();
					
					// New rows start at one attempt, and FireNForgetMgr counts that attempt
					// against its limit.
					vals.put( COL_ATTEMPTS, 1 );
					vals.put( COL_HASH, hash );
					vals.put( COL_REQUEST, blob );
					
					// SQLiteDatabase.insert returns -1 on failure, so id can still be -1 here.
					id = mDatabase.insert( DB_TABLE, null, vals );
				}
			}

			if ( !cursor.isClosed() ) {
				cursor.close();
			}
			
			if ( VRB ) { Log.v( TAG, "-insert, id " + id ); }
			
			// notInDb is true for a hash not yet stored, even when externalize returned null and
			// no row was written.
			retVal = new InsertResult( this, id, notInDb );
		}
		return retVal;
	}
}
