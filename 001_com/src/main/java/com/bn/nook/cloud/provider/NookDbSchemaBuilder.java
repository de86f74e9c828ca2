package com.bn.nook.cloud.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * NookDbSchemaBuilder is an utility to provide simplified APIs to setup
 * sqlite databases' schema on Android platform. It supports most frequently
 * used SQLite features. 
 * 
 *@example 
 *	NookDbSchemaBuilder schemaBuilder = new NookDbSchemaBuilder();
 *
 *	NookDbSchemaBuilder.Table table = schemaBuilder.addTable("tableName");
 * 
 *	//** add property with String type
 *	table.addProperty("name", NookDbSchemaBuilder.Type.TEXT)
 *		.notNull();
 *	 
 *	//** add property with integer type and given it a default value(3) 
 *	table.addProperty("age", NookDbSchemaBuilder.Type.INTEGER)
 *		.defaultValue(3);
 *
 *	//setup a foreign key, and references the parenttable's uniqueID
 *	table.foreignKey("parentID", "parentTable", "uniqueID", true);
 * 
 *	//setup a constraint, and with.IGNORE action if constraint is violated.
 * 	table.addConstraint("constraintName", NookDbSchemaBuilder.ConflictAction.IGNORE, "name", "phoneNumber");
 *
 *	//generate the sql statement
 * 	String sql = table.toString();
 * 
 */
public class NookDbSchemaBuilder {
	private static final String TAG = NookDbSchemaBuilder.class.getSimpleName();
	private LinkedHashMap<String, Table> mTableList = new LinkedHashMap<String, Table>();
	private LinkedHashMap<String, String> mViewList = new LinkedHashMap<String, String>();
	private ArrayList<String> mRawSql = new ArrayList<String>();
	
	public NookDbSchemaBuilder() {
	}
	
	/**
	 * Add a new table mapping to db schema. 
	 * 
	 * @param name The name of the new table.
	 * @return the new table object.
	 */
	public Table addTable(String name) {
		Table t = new Table(name);
		// Adding a table under an existing name replaces it. LinkedHashMap keeps the first
		// position in the schema order.
		mTableList.put(name, t);
		return t;
	}
	
	/**
	 * Get the table by name.
	 * @param name The table name.
	 * @return A table object.
	 */
	public Table getTable(String name) {
		return mTableList.get(name);		
	}
	
	public void addView(String viewName, String viewSQL) {
		mViewList.put(viewName, viewSQL);
	}
	
	/**
	 * Tables come first, then views, then raw SQL, so views and raw statements can refer to tables
	 * that already exist.
	 */
	public String[] buildSchema() {
		ArrayList<String> sql = new ArrayList<String>();
		Collection<Table> collection = mTableList.values();		
		for (Table t : collection) {
			Log.d(TAG, "Generate table " + t.getName() + " schema");		
			sql.add(t.toString());
		}
		Collection<String> viewSQLList = mViewList.values();
		for (String s : viewSQLList) {
			sql.add(s);
		}
		for (String s : mRawSql) {
			sql.add(s);
		}
		String[] dbSchemas = new String[sql.size()];
		return sql.toArray(dbSchemas);
	}	
	
	public View createInnerJoinView(String viewName, TableInterface baseTable, String refColumnName, Table...tables) {	
		return createJoinView(viewName, baseTable, "JOIN", refColumnName, tables);
	}
	
	public View createLeftJoinView(String viewName, TableInterface baseTable, String refColumnName, Table...tables) {
		return createJoinView(viewName, baseTable, "LEFT JOIN", refColumnName, tables);
	}
	
	private View createJoinView(String viewName, TableInterface baseTable, String action, String refColumnName, Table...tables) {
		View sqlView = new View(viewName);
		sqlView.addColumns(baseTable.getColumns());
		// merge all SQL statement.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE VIEW ");
		sb.append(viewName);
		sb.append(" AS SELECT * FROM ").append(baseTable.getName());
		// SELECT * keeps same-named columns from every joined table. The view's own column set
		// holds each name only once. Both sides of the ON clause use the same column name.
		for (Table table : tables) {
			sb.append(" " + action + " ");
			sb.append(table.getName());
			sb.append(String.format(" ON %s.%s = %s.%s ", baseTable.getName(), refColumnName, 
					table.getName(), refColumnName));
			sqlView.addColumns(table.getColumns());
		}
		
		sqlView.setSqlStatement(sb.toString());
		mViewList.put(viewName, sqlView.toString());
		return sqlView;
		 
	}

	/**
	 * Creates a view over the base table that exposes the base table's columns merged
	 * with the given extra columns. Columns missing in the base table are selected as NULL.
	 * When reserveOriginalID is set, the _id column of the base table is exposed as
	 * baseTableId||_id, and the original _id is exposed as row_id.
	 *  
	 * @param viewName view name, it should be different from base and edit table name.
	 * @param baseTable the base table.
	 * @param reserveOriginalID prefix the _id of the base table and keep the original value as row_id.
	 * @param baseTableId the prefix used for the _id column.
	 * @param editColumns extra column lists to merge into the view.
	 * @return The SQL view object.
	 */
	public View createUnionView(String viewName, TableInterface baseTable,
			boolean reserveOriginalID, String baseTableId,
			ArrayList<String>... editColumns) {		
		if (baseTable == null)
			return null;
		
		ArrayList<String> baseColumns = baseTable.getColumns();
		
		View sqlView = new View(viewName);
		
		// merge all tables' columns into an LinkedHashSet to remove duplication.
		LinkedHashSet<String> set = new LinkedHashSet<String>();

		for (String column : baseColumns) 
			set.add(column);
		
		for (ArrayList<String> columns : editColumns) {
			for (String column : columns) {
				set.add(column);
			}
		}
		
		// generate SQL statement			
		StringBuilder sb = new StringBuilder();
		
		// With reserveOriginalID, _id becomes baseTableId||_id and the raw value becomes row_id.
		// For example, base columns [_id, title], edit columns [[title, note]] and baseTableId "2"
		// give SELECT 2||_id as _id, _id AS row_id,NULL AS note,title.
		if (reserveOriginalID && set.contains("_id")) {
			String newID = baseTableId + "||" + "_id";
			sb.append(newID + " as " + "_id");
			sb.append(", " + "_id" + " AS " + "row_id");
			// The view records the expression itself, not "_id", as its column name.
			sqlView.addColumn(newID);
			sqlView.addColumn("row_id");					
			// remove old ID since we add a new rowID for it	
			set.remove("_id");
			 
			if (set.size() > 0)
				sb.append(",");
		}		
					
		String[] columns = new String[set.size()];
		set.toArray(columns);
		// The remaining columns come out in alphabetical order, after the two id columns when
		// reserveOriginalID applies.
		Arrays.sort(columns); // make sure all view columns in the right position, just in case.
		
		for (int i = 0; i < columns.length; i++) {
			String attr = columns[i];
			// columns missing in the base table are selected as NULL
			if (baseColumns.contains(attr))
				sb.append(attr);
			else 
				sb.append("NULL AS " + attr);

			if (i < columns.length - 1) 
				sb.append(",");
			sqlView.addColumn(attr);
		}
				
		String sql = "CREATE VIEW " + viewName + " AS SELECT " + sb.toString() + " FROM " + baseTable.getName();
						
		sqlView.setSqlStatement(sql);
		mViewList.put(viewName, sqlView.toString());
		
		return sqlView;
	}
	
	public void addRawSql(String sql) {
		mRawSql.add(sql);
	}
	
	public String[] recreateViewsSchema() {
		ArrayList<String> sql = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> itr = mViewList.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			// Each view is dropped before it is created again, in the order the views were added.
			sql.add("DROP VIEW IF EXISTS " + entry.getKey() + ";");
			sql.add(entry.getValue());
		}
		String[] viewSchema = new String[sql.size()];
		return sql.toArray(viewSchema);
	}

	public class View implements TableInterface {
		private LinkedHashSet<String> mColumns = new LinkedHashSet<String>();
		private String mName;
		private String mSqlStatement;
				
		public View(String name) {
			mName = name;
		}
		
		@Override
		public String getName() {
			return mName;
		}
		
		public void addColumns(ArrayList<String> columns) {
			for (String column : columns) {
				mColumns.add(column);
			}			
		}
		
		public void addColumn(String column) {
			mColumns.add(column);
		}
		
		@Override
		public ArrayList<String> getColumns() {
			// Returns a copy, so callers cannot change the view's column set.
			ArrayList<String> list = new ArrayList<String>();
			for (String col : mColumns) {
				list.add(col);
			}
			return list;
		}

		public void setSqlStatement(String sqlStatement) {
			mSqlStatement = sqlStatement;
		}
		
		@Override
		public String toString() {
			return mSqlStatement;	
		}
		
	}
	
	public class Table implements TableInterface {
		private LinkedHashMap<String, Property> mProperties = new LinkedHashMap<String, Property>();
		private ArrayList<Constraint> mConstraints = new ArrayList<Constraint>();
		private ForeignKey mForeignKey = null;
		private String mName;
		private SQLiteStatement mInsertStatement = null;
		
		public Table(String name) {
			this.mName = name; 
		}
		
		@Override
		public String getName() {
			return mName;
		}
		
		public Property addProperty(String name, Type type) {
			Property p = new Property(name, type);
			mProperties.put(name, p);
			return p;
		}
		
		public void foreignKey(String keyName, String refTable, String refColumnName, boolean deleteCascade) {
			// Only one foreign key is kept. A later call replaces the earlier one.
			mForeignKey = new ForeignKey(keyName, refTable, refColumnName, deleteCascade);
		}
		
		public void addConstraint(String name, ConflictAction action, String... keys) {
			Constraint constraint = new Constraint(name, action, keys);
			mConstraints.add(constraint);
		}
		
		@Override
		public ArrayList<String> getColumns() {
			ArrayList<String> columns = new ArrayList<String>();
			Collection<Property> props = mProperties.values();
			for (Property p : props) 
				columns.add(p.getName());
			return columns;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
				
			sb.append("CREATE TABLE " + mName + " (");
			int count = 0;
			Collection<Property> props = mProperties.values();
			for (Property p : props) {
				sb.append(p.toString());
				// Commas go only between properties. The foreign key and constraints add their own
				// leading comma, so at least one property is needed for valid SQL.
				if (count != mProperties.size() - 1)
					sb.append(",");
				count++;
			}
			if (mForeignKey != null) {
				sb.append(",");
				sb.append(mForeignKey.toString());
			}
			
			for (Constraint constraint : mConstraints) {
				sb.append(",");
				sb.append(constraint.toString());
			}
			sb.append(");");
			return sb.toString();
		}
		
		private void prepareInsertSqlStatement(SQLiteDatabase db) {
			StringBuilder props = new StringBuilder("INSERT INTO ").append(mName);
			StringBuilder columns = new StringBuilder(" (");
			StringBuilder values = new StringBuilder(" VALUES (");
			int i = 0;
			// Loop all property.
			for (Property property : mProperties.values()) {				
				// A primary key named _id is left out of the column list so that SQLite assigns
				// it.
				if (property.isPrimary() && property.getName().equals("_id"))
					continue; // skip the column "_Id".
				else {
					columns.append(i > 0 ? "," : "");
					columns.append(property.getName());
					values.append(i > 0 ? ",?" : "?");
					i++;
				}
			} // end of for (Property property in mProperties)
			props.append(columns.append(')').toString());
			props.append(values.append(')').toString());
			props.append(';');
			String sql = props.toString();
			mInsertStatement = db.compileStatement(sql);				
		} // end of prepareInsertSqlStatement
		
		public boolean bulkInsert(SQLiteDatabase db, ContentValues[] values) {
			if (values == null || values.length == 0) {
				return false;
			}
			
			// The statement is compiled once per Table against the first database passed in, and
			// reused afterwards. Its column list is fixed at that moment.
			if (mInsertStatement == null) {
				prepareInsertSqlStatement(db);
			}
			
			db.beginTransaction();
			boolean success = false; 
			try {
				for (ContentValues value : values) {
					mInsertStatement.clearBindings();
					int index = 1, count = 0;
					// The bind index must follow the same property order and the same _id skip as
					// prepareInsertSqlStatement. Otherwise the values land in the wrong
					// placeholders.
					for (Property property : mProperties.values()) {					
						String columnName = property.getName();
						if (property.isPrimary() && columnName.equals("_id"))
							continue; // skip the column "_Id".
						if (value.containsKey(columnName)) {	
							count++;
							Object obj = value.get(columnName);
							long bindId;
							// A null BLOB is serialized like a set one; a null of any other type binds NULL.
							if (obj == null && property.getType() != Type.BLOB) {
								mInsertStatement.bindNull(index++);
								continue;
							}
							switch (property.getType()) {
							case INTEGER:
							case LONG:
								// A Boolean stored for an integer column binds as 1 or 0.
								if (obj instanceof Boolean) {
									bindId = value.getAsBoolean(columnName) ? 1 : 0;
								} else {
									bindId = value.getAsLong(columnName);
								}
								mInsertStatement.bindLong(index++, bindId);
								break;
							case TEXT:
								String strObj = value.getAsString(columnName);
								mInsertStatement.bindString(index++, strObj);
								break;
							case BLOB:
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								ObjectOutputStream out = new ObjectOutputStream(baos);
								// The value is stored with Java object serialization, so reading
								// it back requires ObjectInputStream.
								out.writeObject(obj);
								out.close();
								mInsertStatement.bindBlob(index++, baos.toByteArray());
								break;
							case BOOLEAN:
								// A string maps to 1 only for "1" or "true" in any letter case.
								// Every other string binds 0.
								if (obj instanceof String) {
									String completedBoolean = (String) obj;
									if (completedBoolean.equals("1") || 
											completedBoolean.toLowerCase().equals("true")){
										mInsertStatement.bindLong(index++, 1);	
									} else {
										mInsertStatement.bindLong(index++, 0);
									}							
								} else {
									boolean booleanAttr = value.getAsBoolean(columnName);									
									mInsertStatement.bindLong(index++, booleanAttr ? 1 : 0);
								} 								
								break;
							case REAL:
								// The value is read as a double before binding, so it keeps full
								// double precision.
								double f = value.getAsDouble(columnName);
								mInsertStatement.bindDouble(index++, f);
								break;
							default:
								throw new RuntimeException("Unsupported data type" + property.getType());
							}
						} //end of if (value.containsKey(columnName))
						else {
							String optionalValue = property.getDefaultValue();
							if (optionalValue != null) {
								// set to defaultValue
								switch (property.getType()) {
								case BOOLEAN:
								case INTEGER:
								case LONG:
									// A default for these types must parse as a long. A BLOB
									// default has no branch here and throws.
									mInsertStatement.bindLong(index++, Long.parseLong(optionalValue));
									break;
								case TEXT:
									mInsertStatement.bindString(index++, optionalValue);
									break;
								case REAL:
									mInsertStatement.bindDouble(index++, Double.parseDouble(optionalValue));
									break;
									default:
										throw new RuntimeException("No value for property:" + columnName);
								}
							} else {
								// With no value and no default, NOT NULL is enforced here, before
								// SQLite sees the row.
								if (property.isNotNull()) 
									throw new RuntimeException("Missing value for not null property:" + columnName);
								mInsertStatement.bindNull(index++);
							}
						} // end of else 
					} // end of for (Property property : mProperties.values())
					// Every key in the ContentValues must have been bound to a column, otherwise
					// the row is rejected. This also rejects a value that carries _id for a
					// primary _id column, because that column is skipped before the key is
					// counted.
					if (count != value.size()) {
						if (D.D) {
							Log.e(TAG, "Can't find some columns in table:" + mName);
							Log.d(TAG, value.toString());
						}
						// Any exception here, including a parse or serialization failure, is
						// caught below. The transaction then ends without being marked successful,
						// so the whole batch is rolled back and false is returned.
						throw new RuntimeException();
					}
					mInsertStatement.execute();
				} //end of for (value : values)					
				db.setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "bulkInsert", e);
				success = false;
			} finally {
				db.endTransaction();
			}
			
			return success;
		} //end of bulkInsert
	}

	interface TableInterface {
		ArrayList<String> getColumns();

		String getName();
	}
	
	public enum ConflictAction {
		ABORT,
		IGNORE
	} 
	
	private class Constraint {
		ConflictAction mConflictAction;
		private String[] mKeys;
		private String mName;
		
		public Constraint(String name, ConflictAction action, String...keys) {
			this.mName = name;
			mKeys = keys;
			mConflictAction = action; 
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// This is emitted as a table-level UNIQUE constraint whose ON CONFLICT clause picks
			// how a duplicate row is handled.
			sb.append("CONSTRAINT " + mName + " UNIQUE (");
			for (int i = 0; i < mKeys.length; i++) {
				sb.append(mKeys[i]);
				if ((i != mKeys.length - 1)) 
					sb.append(","); 
			}
			sb.append(")");			
			sb.append(" ON CONFLICT " + mConflictAction.name());
			return sb.toString();
		}
	}
		
	private class ForeignKey {
		private String mKeyName, mRefTableName, mRefKeyName;
		private boolean mDeleteCascade = false;
		
		/**
		 * @param deleteCascade if delete parent table record, delete the child table records.
		 * 		only affect child table records that have equivalent foreign key column values as the row 
		 * 		that is deleted from the parent. 
		 */
		public ForeignKey(String keyName, String refTableName, String refKeyName, boolean deleteCascade) {
			mKeyName = keyName;
			mRefTableName = refTableName;
			mRefKeyName = refKeyName;
			mDeleteCascade = deleteCascade;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("FOREIGN KEY(" + mKeyName + ") REFERENCES " + mRefTableName + "(" + mRefKeyName + ")");
			if (mDeleteCascade) {
				// The ON DELETE CASCADE clause means that when a row of the parent table is deleted, 
				// any rows of the child table that are linked to the deleted row shall also be automatically deleted. 
				sb.append("ON DELETE CASCADE ");
			}
			
			return sb.toString();
		}
	}
	
	public class Property {
		private String mName, mRefTable, mRefKey;
		private Type mType;
		private boolean isPrimary = false;
		private boolean isNotNull = false;
		private boolean isUnique = false;
		private boolean isDefaultNull = false;
		private String mDefaultValue;
				
		public Property(String name, Type type) {
			mName = name;
			mType = type;
		}
		
		public Property notNull() {
			isNotNull = true;
			return this;
		}
		
		public Property primaryKey() {
			isPrimary = true;
			return this;
		}
		
		public Property unique() {
			isUnique = true;
			return this;			
		}
		
		public Property defaultNull() {
			isDefaultNull = true;
			return this;			
		}
		
		public Property defaultValue(long value) {
			defaultValue(String.valueOf(value));
			return this;
		}
		
		public Property defaultValue(String value) {
			mDefaultValue = value;
			return this;
		}
		
		public String getDefaultValue() {
			return mDefaultValue;
		}
		
		public String getName() {
			return mName;
		}
		
		public Type getType() {
			return mType;
		}
		
		public boolean isPrimary() {
			return isPrimary;
		}
		
		public boolean isNotNull() {
			return isNotNull;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(mName);
			sb.append(" "); // one empty space.
			sb.append(mType.name());

			// defaultNull takes precedence over defaultValue. An empty default value is left out
			// of the DDL.
			if (isDefaultNull) {
				sb.append(" DEFAULT NULL ");
			} else if (!TextUtils.isEmpty(mDefaultValue)) {
				sb.append(" DEFAULT ");
				sb.append(mDefaultValue);
			} 
			// PRIMARY KEY suppresses NOT NULL and UNIQUE in the generated DDL.
			if (isPrimary) {
				sb.append(" PRIMARY KEY");
			} else {
				if (isNotNull)
					sb.append(" NOT NULL");
				if (isUnique) 
					sb.append(" UNIQUE");
			}
			
			if (mRefTable != null && mRefKey != null) {
				sb.append(String.format(" REFERENCES %s(%s)", mRefTable, mRefKey));
			}
			return sb.toString();
		}
	}
	
	/**
	 * The names are written verbatim into the DDL. SQLite gives BOOLEAN and LONG NUMERIC affinity,
	 * because neither contains "INT".
	 */
	public enum Type {
		INTEGER,
		TEXT,
		BLOB,
		BOOLEAN,
		LONG,
		REAL
	}

	public String buildColumns(String tableName) {
		return buildColumns(tableName, null);
	}
	
	public String buildColumns(String tableName, ArrayList<String> extraColumns) {
		return buildColumns(tableName, null, extraColumns);
	}
	
	/**
	 * Names listed in extraColumns are left out, not added. For example, columns [_id,title,note],
	 * prefix "b." and extra [note] give "b._id,b.title". tableName must have been added with
	 * addTable, or getTable returns null and getColumns throws.
	 */
	public String buildColumns(String tableName, String prefix, ArrayList<String> extraColumns) {
		StringBuilder sb = new StringBuilder();
		Table table = getTable(tableName);
		ArrayList<String> columns = table.getColumns();
		int count = 0;
		for (String column : columns) {
			if (extraColumns != null && extraColumns.contains(column)) {
				continue;
			}
			if (count > 0) {
				sb.append(',');
			}
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(column);
			count++;
		}
		return sb.toString();
	}
	
}
