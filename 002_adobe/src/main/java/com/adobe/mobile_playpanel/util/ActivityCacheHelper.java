/*
 * Caches live-feed items in SQLite as JSON text, one row per item, tagged with the owning account.
 * saveActivityitem serializes an item and keys the row on the JSON string's hashCode.
 * getActivityInCache reads one owner's rows in rank order, up to a limit, and parses each row back
 * into an item. Each method opens the database and closes it before returning.
 */
package com.adobe.mobile_playpanel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile_playpanel.imp.ActivityCacheInterface;

import java.util.ArrayList;
import java.util.List;

public class ActivityCacheHelper extends SQLiteOpenHelper implements ActivityCacheInterface{
	public static final String DB_NAME = "PlayPanel_Activity_Info";
	public static final String TABLE_NAME_STRING = "ActivityInfo";
	public static final String OBJECT_ID = "ObjectId";
	public static final String OBJECT_STRING = "ObjectString";
	public static final String OBJECR_RANK = "ObjectRank";
	public static final String OWNER_NAME = "owner";

	public ActivityCacheHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ObjectRank is declared last, so the column indexes are ObjectId 0, ObjectString 1, owner
		// 2 and ObjectRank 3. The cursor reads below depend on that order.
		String createTableString = "create table if not exists "+TABLE_NAME_STRING+
		"("+
		OBJECT_ID+" INTEGER UNIQUE,"+
		OBJECT_STRING+" TEXT,"+
		OWNER_NAME+" varchar(50),"+
		OBJECR_RANK+" INTEGER PRIMARY KEY AUTOINCREMENT"+
		")"
		;
		db.execSQL(createTableString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every cached row, and then the table is rebuilt empty.
		db.execSQL("drop table if exists "+TABLE_NAME_STRING);
		onCreate(db);
	}
	
	//==================================================================================
	//ActivityFeed operations
	//=================================================================================
	@Override
	public List<LiveFeedItem> getActivityInCache(String accountString, int maxSize) {
		// A limit of zero or less returns null rather than an empty list, so callers must check
		// for null.
		if(maxSize<=0){
			return null;
		}else{
			List<LiveFeedItem> dataFeedItems = new ArrayList<LiveFeedItem>();
			SQLiteDatabase db = this.getWritableDatabase();
			// Rows come back in ascending rank, so the oldest inserted rows come first. The limit
			// is passed as text; for example, maxSize 20 becomes "20".
			Cursor cursor = db.query(TABLE_NAME_STRING, null, 
									 OWNER_NAME+"=?", 
									 new String[]{accountString}, 
									 null, null, 
									 OBJECR_RANK, 
									 maxSize+"");
			while (cursor!=null && cursor.moveToNext()) {
				String objectString = cursor.getString(1);
				try{
					// A row that fails to parse is logged and skipped, so the list can be shorter
					// than the number of rows read.
					LiveFeedItem liveFeedItem = Utils.createFromJson(objectString, LiveFeedItem.class);
					dataFeedItems.add(liveFeedItem);
				}catch(Exception e){
					PanelLog.printStackTrace(e);
				}
			}
			PanelLog.d("ActivityCacheHelper", "LocalActivitySize:"+dataFeedItems.size());
			cursor.close();
			db.close();
			return dataFeedItems;
		}
	}
	
	@Override
	public void saveActivityitem(LiveFeedItem liveFeedItem,String accountString) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cValues = new ContentValues();
		String jsonString = Utils.toJsonString(liveFeedItem);
		// Identical JSON gives the same ObjectId. With CONFLICT_REPLACE the old row is deleted and
		// a new one is inserted, and AUTOINCREMENT gives that row a new, higher rank.
		cValues.put(OBJECT_ID, jsonString.hashCode());
		cValues.put(OBJECT_STRING, jsonString);
		cValues.put(OWNER_NAME, accountString);
		db.insertWithOnConflict(TABLE_NAME_STRING, null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}
	
	
	@Override
	public void ShowAllDataInDatabase(){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Select * from "+TABLE_NAME_STRING;
		Cursor cursor = db.rawQuery(sql, null);
		PanelLog.d("DatabaseInActivity", "=============");
		while (cursor!=null && cursor.moveToNext()) {
			PanelLog.d("DatabaseInActivity", cursor.getInt(0)+
											  "|"+cursor.getString(1).substring(0, 10)+
											  "|"+cursor.getInt(2));
		}
		PanelLog.d("DatabaseInActivity", "=============");
		cursor.close();
		db.close();
	}
}
