/*
 * Serves a SQLite library database of products, documents, entitlements, profile settings and
 * last-read values through content URIs, together with views derived from them. onCreate registers
 * each path with an integer code on the inherited uriMatcher. getTableName turns those codes into
 * table or view names. query, insertRow, update and delete then either run SQL here for the codes
 * they recognise or hand the request to SyncedContentProvider. Writes that change rows call
 * notifyClients. getExtraNotifyUris adds the plain products URI to those notifications. One query
 * code drops and rebuilds most of the schema, and another empties the Docs table.
 */
package bn.ereader.myLibrary.providers;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import b.a.a.c.d;

import bn.ereader.app.EReaderApp;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.DebugLog;
import bn.services.util.SameIdRowHelper;
import bn.services.cloudservice.providers.SyncTableConfig;
import bn.services.cloudservice.providers.SyncedContentProvider;

/** ContentProvider that surfaces our products database. **/
public class ProductsProvider extends SyncedContentProvider
{
	private final int databaseVersion = 3;
	/**
	 * The Products/... and Entitlements/... sync paths are not among those registered in onCreate.
	 * Any match for them comes from the superclass, and getTableName resolves them through its
	 * default branch.
	 */
	public static final Uri productsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products");
	public static final Uri productRegardlessOfSyncStatusUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/productregardlessofsyncstatus");
	public static final Uri productsClientUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/client");
	public static final Uri productsSyncInUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/syncin");
	public static final Uri productsSyncAckUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/syncack");
	public static final Uri productsSyncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/syncoutadds");
	public static final Uri productsSyncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/syncoutupdates");
	public static final Uri productsSyncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Products/syncoutdeletes");
	/**
	 * Maps to code 100. It is also the URI that getExtraNotifyUris returns.
	 */
	public static final Uri productsAllUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/products");
	/**
	 * Code 105. Querying this URI drops and rebuilds the product schema; it is not a plain read.
	 */
	public static final Uri dropProductsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/dropproducts");
	/**
	 * Code 109. Querying this URI deletes every Docs row and returns null.
	 */
	public static final Uri dropDocsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/dropdocs");
	
	public static final Uri docsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/docs");

	public static final Uri libItemsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/libitems");
	/**
	 * Code 106 has no case in getTableName. Its table therefore comes from the superclass lookup,
	 * or falls back to Products when that lookup is blank.
	 */
	public static final Uri updatedLProgressUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/updatedlprogress");
	public static final Uri libItemsV2Uri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/LIB_ITEMS_V2");
	public static final Uri libItemsV2WithoutSideloadedUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/LIB_ITEMS_V2_WITHOUT_SIDELOADED");
	public static final Uri debugDupeCountUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/DEBUG_DUPE_COUNT");
	public static final Uri libItemCountUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/LIB_ITEM_COUNT");
	public static final Uri docItemCountUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/DOC_ITEM_COUNT");
	/**
	 * Registered as LIB_STACK/currentprofile/#, so this bare URI does not match code 115. Callers
	 * must append a numeric profile segment, for example "/7".
	 */
	public static final Uri libStackCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/LIB_STACK/currentprofile");
	public static final Uri libItemsForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/libitemsforcurrentprofile");
	public static final Uri libItemsForCurrentProfileWithoutSideloadedUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/libitemsforcurrentprofilewithoutsideloadeditems");
	public static final Uri allProductsForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/allproductsforcurrentprofile");
	public static final Uri viewAllItemsFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE");
	public static final Uri viewBooksFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE");
	public static final Uri viewMagazinesFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE");
	public static final Uri viewNewsPaperFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE");
	public static final Uri viewArchiveFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE");
	public static final Uri viewEverythingElseFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE");
	/**
	 * The path segment must stay spelled exactly as registered in onCreate for code 131, or the
	 * URI stops matching.
	 */
	public static final Uri viewMyDocumentsFilterForCurrentProfileUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE");

	public static final Uri searchUri = Uri.parse("content://bn.ereader.nook/search");
	public static final Uri searchSuggestQueryUri = Uri.parse("content://bn.ereader.nook/search/search_suggest_query");

	public static final Uri entitlementsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements");
	public static final Uri entitlementsClientUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/client");
	public static final Uri entitlementsSyncInUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/syncin");
	public static final Uri entitlementsSyncAckUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/syncack");
	public static final Uri entitlementsSyncOutAddsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/syncoutadds");
	public static final Uri entitlementsSyncOutUpdatesUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/syncoutupdates");
	public static final Uri entitlementsSyncOutDeletesUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/Entitlements/syncoutdeletes");

	/**
	 * Code 118 resolves to the Entitlements table. update writes it directly, and query filters it
	 * with the caller's where clause.
	 */
	public static final Uri entitlementsUpdateLocalColUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/ENTITLEMENTS_UPDATE_LOCAL_COL");
    /**
     * Code 119. insertRow runs a bulk insert for it, copying entitlements from Docs for the given
     * profile.
     */
    public static final Uri entitlementsForSideLoadedContentUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT");
    /**
     * Code 120 resolves to the PersistingLastReadValues table. query reads it without any filter
     * or sort.
     */
    public static final Uri persistingLastReadUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/PERSISTING_LAST_READ");
	public static final Uri profileSettingsUri = Uri.parse("content://com.bn.nook.reader.providers.productsprovider/ProfileSettings");

	@Override
	protected final SyncTableConfig[] getTableSpecs() {
		// Declares four tables. Products and Entitlements are passed true, and Docs and
		// ProfileSettings are passed false.
		SyncTableConfig[] ret = new SyncTableConfig[] {
			new SyncTableConfig("Products", true),
			new SyncTableConfig("Docs", false),
			new SyncTableConfig("Entitlements", true),
			new SyncTableConfig("ProfileSettings", false)
		};
		return ret;
	}

	@Override
	protected final String getAuthority() {
		// Must equal the authority inside the URI constants above, because onCreate registers
		// every non-search path under this value.
		return "com.bn.nook.reader.providers.productsprovider";
	}

	@Override
	protected final SQLiteOpenHelper createDatabaseHelper()
	{
        if (DebugLog.enabled) { DebugLog.log("ProductsProvider", "getDatabaseHelper()"); }
		// Builds the SQLiteOpenHelper that the inherited databaseHelper field uses in every method
		// below.
		return new CreditNotification(this);
	}

	/***
	 * Helper method to find the table name from the passed in Uri.
	 * Falls back to "Products" when no table is found.
	 */
	@Override
	protected final String getTableName(Uri uri ) 
	{
        if (DebugLog.enabled) { DebugLog.log("ProductsProvider", "getTable() : uri.toString = " + uri.toString()); }        
		String tableName = "";
		// Several codes resolve to views rather than tables. For example, 112 gives
		// libitemsforcurrentprofile, 108 gives libraryitems2, and 126 gives
		// productsforbooksfilterview, a name that differs from the registered path. Code 115
		// resolves to productsforcurrentprofile, although query reads the stack views for that
		// code instead.
		switch (uriMatcher.match(uri)) {
			case 100:
			case 105:{
				tableName = "Products";
			}
			break;
			case 101:{
				tableName = "Products";
			}
			break;

			case 102:{				
				tableName = "Docs";
			}
			break;
			case 103:{
				tableName = "Docs";
			}
			break;
			case 104:{
				tableName = "libraryitems";
			}
			break;
			case 111:{
				tableName = "ProfileSettings";
			}
			break;
			case 112:{
				tableName = "libitemsforcurrentprofile";	
			}
			break;
			case 113:
			case 115:{
				tableName = "productsforcurrentprofile";	
			}
			break;
			case 114:{
				tableName = "allproductsforcurrentprofile";	
			}
			break;
			case 116:{
				tableName = "libraryitems2withoutsideloaded";	
			}
			break;
			case 117:{
				tableName = "libitemsforcurrentprofilewithoutsideloadeditems";	
			}
			break;

			case 108:{
				tableName = "libraryitems2";	
			}
			break;
			case 118:{
				tableName = "Entitlements";
			}
			break;
			case 120:{
				tableName = "PersistingLastReadValues";
			}
			break;

			case 119:{
				tableName = "Entitlements";
			}
			break;
			// Both search codes share the allproductsforcurrentprofile view. This is the same view
			// that query's search branch sets directly.
			case 123:
			case 124:
				tableName = "allproductsforcurrentprofile";
			break;
			
			case 126:
				tableName = "productsforbooksfilterview";
			break;
			case 127:
				tableName = "VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE";
			break;
			case 128:
				tableName = "VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE";
			break;
			case 129:
				tableName = "VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE";
			break;
			case 130:
				tableName = "VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE";
			break;
			case 131:
				tableName = "productsformydocumentsfilterview";
			break;
			case 125:
				tableName= "VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE";
			break;
			// The productregardlessofsyncstatus path resolves to the raw Products table. query's
			// sync-status filter applies only to other codes, so this one falls through to
			// super.query.
			case 132:
				tableName = "Products";
				break;
			// Covers unlisted codes such as 106, 109, 110, 121 and 133, plus any code the
			// superclass registers.
			default: {
				tableName = "";
				try
				{
					// A RuntimeException from the superclass lookup is logged and swallowed, so an
					// unknown URI still gets a table name instead of failing.
					tableName = super.getTableName( uri );
				} catch( RuntimeException e ) {
		            DebugLog.log( "ProductsProvider", e.getMessage() );
				}
				// When the lookup yields nothing usable, Products is used. For example,
				// DEBUG_DUPE_COUNT (110) ends up naming Products here.
				if( AnalyticsParams.isBlank(tableName) ) {
					tableName = "Products";	
				}
			}
			break;
		}
		return tableName;	
	}

	@Override
	public final Uri insertRow(Uri uri, ContentValues initialValues, boolean notify) {
		// The table is resolved before the timing and try block. An exception from getTableName
		// would therefore escape without the timing log.
		String table = getTableName( uri );
		long insertStart = 0;
		if (DebugLog.enabled) {
			insertStart = System.currentTimeMillis();
		}
		try {
			// A null map is replaced with an empty one. Together with the "luid" nullColumnHack
			// below, this lets SQLite insert a row whose only value is a NULL luid.
			if( initialValues == null ) {
				initialValues = new ContentValues();
			}
			SQLiteDatabase db;
			db = databaseHelper.getWritableDatabase();
			// Dispatch here uses matchSameIdCode, not uriMatcher.match as getTableName does. Both
			// must agree on codes for the table and branch to line up.
			int uriCode = matchSameIdCode(uri);
			Uri resultUri = null;
			// Products, Docs and the updatedlprogress code are inserted straight into the resolved
			// table, bypassing the superclass insert logic.
			if ( uriCode == 100 || uriCode == 101 || uriCode == 102 || uriCode == 103
					|| uriCode == 106 ) {
				
				if (DebugLog.enabled) {
					DebugLog.log("ProductsProvider", "URI : " + uri + " Insert Overridden UriCode" +  uriCode + " notifyClients : " + notify);
				}
				// SQLiteDatabase.insert returns -1 on failure, which leaves resultUri null and
				// skips notification. A row id of 42 instead yields the request URI with "/42"
				// appended.
				long rowID = db.insert( table, "luid", initialValues );
				if ( rowID >= 0 ) {
					resultUri = ContentUris.withAppendedId(uri,rowID);
					if (notify) {
						notifyClients( resultUri );
					}
				}
				
			} else if ( uriCode == 119 ) {
				// Copies one Entitlements row per distinct Docs ean for the given profile, with
				// productType 5 and the other status columns zeroed. NOT EXISTS skips eans the
				// profile already has. For example, if Docs holds eans A and B and Entitlements
				// already has (p1, A), an insert for p1 adds only (p1, B).
				String sql = "Insert Into Entitlements(profileid, ean, productType, syncStatus, lockerDeliveryId, ejected, banished, isEntitled) " +
						"Select distinct ?, ean, 5, 0, 0, 0, 0, ?  from docs " +
						"Where Not exists(select * from Entitlements Where Entitlements.profileid = ? and Entitlements.ean = docs.ean);";
				// The order must follow the three placeholders: profile id, isEntitled value, then
				// the profile id again for the NOT EXISTS subquery.
				Object[] sqlArgs = new Object[] {
					 		initialValues.getAsString("profileId"),
							initialValues.getAsString("isEntitled"),
							initialValues.getAsString("profileId") };
				if (DebugLog.enabled) {
					DebugLog.log("ProductsProvider", "URI : " + uri + "ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT : "+ sql + " notifyClients : false");
				}
				try{
				db.execSQL(sql, sqlArgs);
				} catch (SQLException e) {
					// On failure it calls AnalyticsParams.setEnabled(false), logs the SQL and
					// stack trace, and returns null without notifying anyone.
					AnalyticsParams.setEnabled(false);
					DebugLog.logError("ProductsProvider", "Insert failed!!! URI = ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT, sql = " + sql);
					DebugLog.logError("ProductsProvider", Log.getStackTraceString(e));					
					return null;
				}
				if (notify) {
					notifyClients( uri );
				}
				// The statement may add any number of rows and yields no single row id, so the
				// request URI itself is returned.
				resultUri = uri;
			} else {
				if (DebugLog.enabled) {
					DebugLog.log("ProductsProvider", "URI : " + uri + " Calling super.Insert notifyClients : " + notify);
				}
				resultUri = super.insertRow(uri, initialValues, notify);
			}
			return resultUri;
		} finally {
			// Timing is measured only while DebugLog.enabled holds. Otherwise insertStart stays 0
			// and nothing is computed.
			if (DebugLog.enabled) {
				long insertStop = System.currentTimeMillis();
				long insertTime = insertStop - insertStart;
				DebugLog.log("ProductsProvider", "Insert URI : " + uri +  " Time : " + Long.toString(insertTime));
			}	
		}
	}
	
	@Override
	public String getType(Uri uri){
		String type;
		// Only the products and docs codes (100, 102) report a directory type. Every other URI,
		// unmatched ones included, reports the single-item type.
		switch (uriMatcher.match(uri)) {
			case 100:{
				type = "vnd.android.cursor.dir/vnd.nook.books";
			}
			break;
			case 101:{
				type = "vnd.android.cursor.item/vnd.nook.books";
			}
			break;
			case 102:{				
				type = "vnd.android.cursor.dir/vnd.nook.books";
			}
			break;
			case 103:{
				type = "vnd.android.cursor.item/vnd.nook.books";
			}
			break;
			default:{
				type = "vnd.android.cursor.item/vnd.nook.books";
			}
		}
		return type;
	}
	
	@Override
	public  int delete( Uri uri, String where , String[] whereArgs ) {
		String table = getTableName( uri );
		int deleted = 0;
		// A direct delete happens only when the resolved name is Docs, in any letter case, which
		// covers codes 102 and 103. All other tables go through super.delete.
		if ( table.equalsIgnoreCase("Docs")){
			SQLiteDatabase db= databaseHelper.getWritableDatabase();
			if (DebugLog.enabled) {
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder
				.append("URI : ").append(uri)
				.append(" Delete   From ").append(table)
				.append(" Where  : ").append(where).append("  ")
				.append((whereArgs != null && whereArgs.length>0)? d.a(whereArgs, " , ") : " " )
				.append(" notifyClients : true ");
				DebugLog.log("ProductsProvider", sqlBuilder.toString());				
			}			
			 deleted = db.delete(table, where, whereArgs);
			// Observers are notified only when rows were actually removed. A where clause matching
			// nothing sends no notification.
			if (deleted>0){				
				notifyClients( uri );
			}
		}else{
			 deleted = super.delete(uri, where, whereArgs);
			
		}
		return deleted;
	}
	
	
	// The UriMatcher is used to match specific types of Uri's and perform
	// action on them
	@Override
	public boolean onCreate() {

		// The superclass runs first, before this provider adds its own registrations to the shared
		// uriMatcher. Every path added here needs matching cases in getTableName and in the
		// dispatch of query, insertRow and update.
		super.onCreate();
        DebugLog.log("ProductsProvider", "onCreate() called");

		uriMatcher.addURI(getAuthority(), "products", 100);
		uriMatcher.addURI(getAuthority(), "product", 101);
		uriMatcher.addURI(getAuthority(), "docs", 102);
		uriMatcher.addURI(getAuthority(), "doc", 103);
		uriMatcher.addURI(getAuthority(), "libitems", 104);
		uriMatcher.addURI(getAuthority(), "dropproducts", 105);
		uriMatcher.addURI(getAuthority(), "dropdocs", 109);
		uriMatcher.addURI(getAuthority(), "updatedlprogress", 106);
		// "#" matches exactly one numeric segment. query relies on this when it parses the profile
		// number with Integer.valueOf.
		uriMatcher.addURI(getAuthority(), "LIB_STACK/currentprofile/#", 115);
		uriMatcher.addURI(getAuthority(), "LIB_ITEMS_V2", 108);
		uriMatcher.addURI(getAuthority(), "LIB_ITEMS_V2_WITHOUT_SIDELOADED", 116);
		uriMatcher.addURI(getAuthority(), "DEBUG_DUPE_COUNT", 110);
		uriMatcher.addURI(getAuthority(), "ProfileSettings", 111);
		uriMatcher.addURI(getAuthority(), "ENTITLEMENTS_UPDATE_LOCAL_COL", 118);
		uriMatcher.addURI(getAuthority(), "ENTITLEMENTS_FOR_SIDE_LOADED_CONTENT", 119);
		uriMatcher.addURI(getAuthority(), "PERSISTING_LAST_READ", 120);
		uriMatcher.addURI(getAuthority(), "LIB_ITEM_COUNT", 121);
		uriMatcher.addURI(getAuthority(), "DOC_ITEM_COUNT", 133);

		uriMatcher.addURI(getAuthority(), "libitemsforcurrentprofile", 112);
		uriMatcher.addURI(getAuthority(), "productsforcurrentprofile", 113);
		uriMatcher.addURI(getAuthority(), "allproductsforcurrentprofile", 114);
		uriMatcher.addURI(getAuthority(), "libitemsforcurrentprofilewithoutsideloadeditems", 117);

		// "*" matches one segment of any text. A suggest URI with a query segment therefore
		// matches 124 rather than 123, and both share one table in getTableName.
		uriMatcher.addURI("bn.ereader.nook", "search/*", 123);
		uriMatcher.addURI("bn.ereader.nook", "search/search_suggest_query/*", 124);
	
		uriMatcher.addURI(getAuthority(), "VIEW_ALL_ITEMS_FILTER_FOR_CURRENT_PROFILE", 125);
		uriMatcher.addURI(getAuthority(), "VIEW_BOOKS_FILTER_FOR_CURRENT_PROFILE", 126);
		uriMatcher.addURI(getAuthority(), "VIEW_MAGAZINES_FILTER_FOR_CURRENT_PROFILE", 127);
		uriMatcher.addURI(getAuthority(), "VIEW_NEWS_PAPER_FILTER_FOR_CURRENT_PROFILE", 128);
		uriMatcher.addURI(getAuthority(), "VIEW_ARCHIVE_FILTER_FOR_CURRENT_PROFILE", 129);
		uriMatcher.addURI(getAuthority(), "VIEW_EVERYTHING_ELSE_FILTER_FOR_CURRENT_PROFILE", 130);
		uriMatcher.addURI(getAuthority(), "VIEW_MY_DOCUMETS_FILTER_FOR_CURRENT_PROFILE", 131);

		uriMatcher.addURI(getAuthority(), "productregardlessofsyncstatus", 132);


		return true;
	}

	@Override
	protected final Uri[] getExtraNotifyUris(Uri uri)
	{
		// Returns the same one-element array whatever uri is passed in.
		return new Uri[] { 
				productsAllUri
				};
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Public inserts always notify clients. Callers that need to stay quiet must call
		// insertRow with notify false.
		return this.insertRow(uri, values,true);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String whereClause, String[] selectionArgs, String sortOrder) {
		// The branches are tested in order. The filter views come first, then any URI whose text
		// contains "search", then the code-specific branches, and finally super.query. A URI
		// falling into no branch that returns a cursor yields null.
		Cursor c = null;
		String table = getTableName( uri );
		int uriCode = matchSameIdCode(uri);
		
		long queryStart = 0;
		if (DebugLog.enabled) {
			queryStart = System.currentTimeMillis();
		}
		try {
			
			// The filter views ignore whereClause and selectionArgs; only projection and sortOrder
			// reach SQLite. Code 131 adds GROUP BY EAN, so each EAN yields a single row.
			if(uriCode == 125 || uriCode == 126 
					|| uriCode == 127
					|| uriCode == 128 
					|| uriCode == 129 
					|| uriCode == 130 
					|| uriCode == 131){
				final SQLiteDatabase db;
				db = databaseHelper.getReadableDatabase();
				String groupBy = null;
				StringBuilder sqlStrBuilder = new StringBuilder();
				sqlStrBuilder
				.append(uri)
				.append(" Select *  From ").append(table)
				.append(" Order By ").append(sortOrder)
				.append(" URICode :").append(uriCode);
				if (DebugLog.enabled) {
					DebugLog.log("ProductsProvider", sqlStrBuilder.toString());
				}
				if(uriCode == 131){
					groupBy = "EAN";
				}
				c = db.query(table, projection, null, null, groupBy, null, sortOrder);
			} else if(searchUri.equals(uri) || uri.toString().contains("search") ){
				SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();  
				sqlBuilder.setTables( "allproductsforcurrentprofile");
				
				// Single quotes are doubled so the search text stays inside the LIKE literals
				String searchText = selectionArgs[0] == null ? null : selectionArgs[0].replace("'", "''");
				StringBuilder wher = new StringBuilder(); 
				// For the text ab, this appends title LIKE '%ab%' OR contributors LIKE '%ab%' to
				// the builder's where clause. The %% in the format string produces the literal %
				// wildcards.
				wher.append(String.format("%s LIKE '%%%s%%'"  
		 		  + " OR %s LIKE '%%%s%%'", "title", searchText, "contributors", searchText));
				sqlBuilder.appendWhere( wher );
				
				// The projection uses _id and title aliased to
				// SearchManager.SUGGEST_COLUMN_TEXT_1, the column name the search framework reads
				// suggestion text from.
				String [] colValue = {
						"_id",
						"title" + " as "+ SearchManager.SUGGEST_COLUMN_TEXT_1
						};
				// The unescaped first argument is broadcast as filterText each time this branch
				// runs, before the query executes.
				Intent intent = new Intent();
				intent.setAction("bn.ereader.intent.action.INTENT_FILTER_REAL_TIME");
				intent.putExtra("filterText", selectionArgs[0]);
				this.getContext().sendBroadcast(intent);
				StringBuilder sqlStrBuilder = new StringBuilder();
				sqlStrBuilder
				.append("URI : ").append(uri)
				.append(" ProductProvider.SEARCH case ").append(uri)
				.append(" Select ").append((colValue.length>0)? d.a(colValue, " , ") : " " )
				.append(" From ").append(table)
				.append(" Where  ").append("0 = 1").append("  ").append(String.format("%s LIKE '%%%s%%'"
								+ " OR %s LIKE '%%%s%%'", "contributors", selectionArgs[0], "title", selectionArgs[0]));
				sqlStrBuilder.append(" Order By ").append(sortOrder)
				.append(" URICode :").append(uriCode);
				if (DebugLog.enabled) {
					DebugLog.log("ProductsProvider", sqlStrBuilder.toString());					
				}
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				c = sqlBuilder.query(db, colValue, "0 = 1", null, null, null, null);
				
				// Ties the cursor to the request URI, so a notification on that URI tells the
				// cursor's observers to requery.
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}else if ( uriCode == 100
				|| uriCode == 101
				|| uriCode == 102
				|| uriCode == 103
				|| uriCode == 104 
				|| uriCode == 114 ) {				
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				// Each row gets a scalar recent value, the largest of three numbers. For example,
				// with lastAccessedDate 5000, dateAdded 3 and islastread 1, the candidates are
				// 5000, 3000 and 10000000000000, so recent is 10000000000000 and the last-read
				// item sorts above any realistic access value.
				String sql = "SELECT *, MAX(" +
					"IFNULL(lastAccessedDate,0), " +
					"(IFNULL(dateAdded,0))*1000, " +
					"(IFNULL(islastread, 0) * 10000000000000)" +
				") AS recent FROM " + table + ")";
				// The closing parenthesis was already appended, so prefixing "(" makes a
				// parenthesised subquery. That lets it be passed as the table argument of
				// db.query.
				sql = "("+sql;
				// Rows with syncStatus 3 or 6 are always excluded, and any caller clause is ANDed
				// inside parentheses. The embedded "--" SQL comments rely on their trailing
				// newlines; without them the filter itself would be commented out.
				String where = "    -- 3:DELETE\n    -- 6:DELETE IN PROGRESS\n    NOT syncStatus IN (3,6) \n";
				if( whereClause != null ) {
					where += " AND (" + whereClause + ")";
				}
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder
				.append("ProductProvider Query : ").append(uri)
				.append(" Select ").append((projection != null && projection.length>0)? d.a(projection, " , ") : " " )
				.append(" From ").append(sql)
				.append(" Where  ").append(where).append("  ").append((selectionArgs != null && selectionArgs.length>0)? d.a(selectionArgs, " , ") : " " );
				sqlBuilder.append(" Order By ").append(sortOrder)
				.append(" URICode :").append(uriCode);
				if (DebugLog.enabled) {					
					DebugLog.log("ProductsProvider", sqlBuilder.toString());
				}
				// The query gets up to three attempts, and the database is reopened after each of
				// the first two failures. Because this catch takes every Exception, a third
				// failure is only logged, c stays null, and the method returns null.
				int attemptsToRetry = 3;
				for( int i = 0; i < attemptsToRetry; ++i ) {
					try {
						c = db.query(sql, projection, where, selectionArgs, null, null, sortOrder);
						// Returning from inside the loop still runs the outer finally block, so
						// the timing log covers this path too.
						return c;
					} catch( Exception e ) {
						if( i < 2 ) {
						    if (DebugLog.enabled) { DebugLog.logError( "ProductsProvider", "Caught " + e.toString() + "! Re-opening database & trying again... attempt #" + (i+1) ); }
							db = databaseHelper.getReadableDatabase();
						} else {
							DebugLog.logError( "ProductsProvider", "Still failing at attempt #" + (i+1) + ", aborting!! Exception = " + e.toString() );
						}
					}
				}				
			} else if ( uriCode == 112 || uriCode == 117 || uriCode == 108 || uriCode == 116 ) {
				final SQLiteDatabase db;
				db = databaseHelper.getReadableDatabase();

				// Applies the same exclusion of syncStatus 3 and 6 as the branch above, but as
				// bound arguments combined with the caller's selection for these four view codes.
				whereClause = SameIdRowHelper.appendSelection( whereClause, "syncStatus NOT IN (?,?)" );
				selectionArgs = SameIdRowHelper.appendSelectionArgs( selectionArgs, Integer.toString(3), Integer.toString(6) );
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder
				.append("ProductProvider Query : ").append(uri)
				.append(" Select ").append((projection != null && projection.length>0)? d.a(projection, " , ") : " " )
				.append(" From ").append(table)
				.append(" Where  ").append(whereClause).append("  ").append((selectionArgs != null && selectionArgs.length>0)? d.a(selectionArgs, " , ") : " " );
				sqlBuilder.append(" Order By ").append(sortOrder)
				.append(" URICode :").append(uriCode);
				if (DebugLog.enabled) {					
					DebugLog.log("ProductsProvider", sqlBuilder.toString());				
				}
				c = db.query(table, projection, whereClause, selectionArgs, null, null, sortOrder);

			} else if( uriCode == 115 ) {
				// The matcher guarantees a numeric last segment. A value of 7 selects the archive
				// view and any other value the active view. The check below then replaces that
				// choice with the all view when the value is 0. Only the projection is used; where
				// and sort are ignored.
				final int profile = Integer.valueOf(uri.getLastPathSegment());
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				String tableToQuery;
				if (profile == 7)
					tableToQuery = "stackdatadisplaystatusarchive";
				else {
					tableToQuery = "stackdatadisplaystatusactive";
				}
				if( Integer.valueOf(uri.getLastPathSegment()) == 0 ) {
					tableToQuery = "stackdatadisplaystatusall";
				}
				
			    if (DebugLog.enabled) 
			    {
			        DebugLog.log( "ProductsProvider", "LIB_STACK_FOR_CURRENT_PROFILE URI : " + uri + "  " +tableToQuery);
			    }
				c = db.query(tableToQuery, projection, null, null, null, null, null);
			}  
			else if ( uriCode == 120 ) {
				final SQLiteDatabase db;
				db = databaseHelper.getReadableDatabase();
				// Only the projection is applied. The caller's selection and sort order are not
				// passed for this code.
				c = db.query(table, projection, null, null, null, null, null);
			}
			else if ( uriCode == 118 ) {
				final SQLiteDatabase db;
				db = databaseHelper.getReadableDatabase();
				// The caller's selection and arguments are honoured here, but sortOrder is
				// dropped.
				c = db.query(table, projection, whereClause, selectionArgs, null, null, null);		
			} else if (uriCode == 105) {
				// This branch rebuilds the schema when queried. It drops indexes and views, drops
				// the Products and Entitlements tables, empties ProfileSettings and
				// PersistingLastReadValues, and then has the helper's onCreate recreate the
				// schema. c stays null, so the caller receives null.
				SQLiteDatabase db=databaseHelper.getWritableDatabase();
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_ean");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_id");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_contribs");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_dt_added");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_title");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_disp_status");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_lend_status");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_is_last_read");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_sub_ean");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_sort_title");
			    db.execSQL("DROP INDEX IF EXISTS idx_prod_published_date");
			    db.execSQL("DROP INDEX IF EXISTS idx_unique_prod_ean");

			    db.execSQL("DROP INDEX IF EXISTS entitlements_profile_isentitled");
			    db.execSQL("DROP INDEX IF EXISTS profileid_entitlements_index");
			    db.execSQL("DROP INDEX IF EXISTS entitlements_lockerid_index");

			    db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofilewithoutsideloadeditems");
			    db.execSQL("DROP VIEW IF EXISTS productswithfakecolsforsort");

			    db.execSQL("DROP VIEW IF EXISTS productsforcurrentprofile");
			    db.execSQL("DROP VIEW IF EXISTS allproductsforcurrentprofile");
			    db.execSQL("DROP VIEW IF EXISTS libraryitems2withoutsideloaded");
			    db.execSQL("DROP VIEW IF EXISTS libitemsforcurrentprofile");
			    db.execSQL("DROP VIEW IF EXISTS libraryitems2");
			    db.execSQL("DROP VIEW IF EXISTS libraryitems");

			    db.execSQL("DROP TABLE IF EXISTS Products");

			    // These DELETE statements carry no IF EXISTS. A missing table raises
			    // SQLiteException, which the catch below rethrows to the caller.
			    db.execSQL("DELETE FROM ProfileSettings");

			    db.execSQL("DROP TABLE IF EXISTS Entitlements");

			    db.execSQL("DELETE FROM PersistingLastReadValues");
			    databaseHelper.onCreate(db);
			} else if ( uriCode == 109 ) {
				SQLiteDatabase db = databaseHelper.getWritableDatabase();
				// Removes every Docs row without notifying observers and returns null instead of a
				// cursor.
				int rowsAffected = db.delete("Docs", null, null);
			    if (DebugLog.enabled) 
			    {
			        DebugLog.log("ProductsProvider", "DELETED ALL " + rowsAffected + " records from MY DOCS");
			    }
				return null;
			} else if ( uriCode == 110 ) {
				// The duplicate count runs only while debug logging is enabled, and returns null
				// otherwise. It yields one cnt row per distinct ean, so any value above 1 marks an
				// ean stored more than once.
				if (DebugLog.enabled) {
					final SQLiteDatabase db= databaseHelper.getReadableDatabase();
					String dupeQueryString = "(SELECT COUNT(*) AS cnt FROM Products GROUP BY ean)";
					c = db.query(dupeQueryString, projection, whereClause, selectionArgs, null, null, null);
				} else {
					return null;
				}
			} else if ( uriCode == 121 ) {
					final SQLiteDatabase db= databaseHelper.getReadableDatabase();
					String queryString = "(SELECT COUNT(*) AS cnt FROM Products)";
					// Returns a single row with column cnt holding the Products row count. Any
					// caller selection applies to that one-row result, not to Products.
					c = db.query(queryString, projection, whereClause, selectionArgs, null, null, null);
			} else if ( uriCode == 133 ) {
				final SQLiteDatabase db= databaseHelper.getReadableDatabase();
				String queryString = "(SELECT COUNT(*) AS cnt FROM Docs)";
				c = db.query(queryString, projection, whereClause, selectionArgs, null, null, null);
			}else  {
				if (DebugLog.enabled) {
					StringBuilder sqlStrBuilder = new StringBuilder();
					sqlStrBuilder
					.append("ProductProvider SYNC Query : ").append(uri)
					.append(" Select *  From ").append(table)
					.append(" Where  : ").append((selectionArgs != null && projection != null && projection.length>0)? d.a(projection, " , ") : " " )
					.append(" Order By ").append(sortOrder)
					.append(" URICode :").append(uriCode);
					DebugLog.log("ProductsProvider", sqlStrBuilder.toString());
				}
				// Every remaining code, including the sync paths and
				// productregardlessofsyncstatus, is answered by the superclass.
				c = super.query(uri, projection, whereClause, selectionArgs, sortOrder);
			}
		} catch (SQLiteException e) {
            // SQLiteException is always rethrown. Only for the stack code, and only with debug
            // logging on, is the sqlite_master schema dumped first.
            if (DebugLog.enabled) {
				if (uriCode == 115) {
					DebugLog.log("ProductsProvider", "SQLiteException occurred for uri code LIB_STACK_FOR_CURRENT_PROFILE, dumping sqlite_master");
					Cursor schema = this.databaseHelper.getReadableDatabase().rawQuery("select * from sqlite_master", new String[]{});
					DatabaseUtils.dumpCursor(schema);
					schema.close();
				}
            }
            throw e;
		} finally {
			if (DebugLog.enabled) {
				long queryStop = System.currentTimeMillis();
				DebugLog.log("ProductsProvider", "Query URI : " + uri +  " Time : " + Long.toString((queryStop - queryStart)));
			}
		}
		return c;
		
	}

	@Override
	public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
		// The table name is resolved before the try block, and the debug log describes the request
		// before any SQL runs.
		String table = getTableName( uri );
		if ( DebugLog.enabled) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("URI : ").append(uri).append(" Update Query :  ").append("Update  ").append("  From ").append(table)
			.append(" Where  : ").append(selection).append("  ")
			.append((selectionArgs != null && selectionArgs.length>0)? d.a(selectionArgs, " , ") : " " )
			.append(" notifyClients : true ");
			DebugLog.log("ProductsProvider", sqlBuilder.toString());
		}	
		long updateStart = 0;
		if (DebugLog.enabled) {
			updateStart = System.currentTimeMillis();
		}
		try {
			int result = 0;
			int uriCode = matchSameIdCode(uri);
			// These codes are updated directly in the resolved table. A null values map is
			// replaced with an empty one before calling SQLiteDatabase.update.
			if (   uriCode == 100 
				|| uriCode == 101 
				|| uriCode == 102 
				|| uriCode == 103 
				|| uriCode == 106
				|| uriCode == 111
				|| uriCode == 118) {
				if( initialValues == null ) {
					initialValues = new ContentValues();
				}
				int rowCount;
				SQLiteDatabase db;
				db = databaseHelper.getWritableDatabase();
			
					rowCount = db.update ( table, initialValues, selection, selectionArgs );
					// ProfileSettings updates (111) never notify. The other direct codes notify
					// only when at least one row changed.
					if( rowCount > 0 && uriCode != 111 ) {
						notifyClients( uri );
					}
					result = rowCount;
			}else{
				// Every other code, including the filter views and search URIs, is updated through
				// the superclass.
				result = super.update(uri, initialValues, selection, selectionArgs);
			}
			return result;
		} finally {
			if (DebugLog.enabled) {
				long updateStop = System.currentTimeMillis();
				long updateTime = updateStop - updateStart;
				DebugLog.log("ProductsProvider", "update URI : " + uri +  " Time : " + Long.toString(updateTime));
			}
		}
	}
	
	
	/**
	 * Opens products.db by path from the application context, separately from databaseHelper, and
	 * runs ANALYZE on it. Any exception is printed and swallowed, and the connection is always
	 * closed in finally. EReaderApp.appContext must already be set, or the resulting exception is
	 * only printed.
	 */
	public static void analyzeDatabase() {
		// request analysis of index data and update sqlite_stat tables
		DebugLog.log( "ProductsProvider", "Starting analyze" );
		SQLiteDatabase mProdDb = null;
		try {
			long tstamp = System.currentTimeMillis();
			mProdDb = SQLiteDatabase.openDatabase(EReaderApp.appContext.getDatabasePath("products.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			mProdDb.execSQL("analyze");
			tstamp = System.currentTimeMillis() - tstamp;
			DebugLog.log( "ProductsProvider", "analyze finished in " + tstamp + " ms" );
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if( mProdDb != null ) {
				mProdDb.close();
			}
		}
	}
}
