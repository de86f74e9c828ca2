/*
 * Keeps two SQLite tables for the play panel. The first holds one row per local app with its game
 * flags, cached game JSON and play count. The second holds one row per featured game with its
 * JSON, display position, third-party flag and screenshot bytes. A single shared helper comes from
 * getInstance, and every query goes through the mDatabase handle, which only openDatabase sets, so
 * callers must open before querying and pair each open with closeDatabase. Local-app lookups match
 * the numeric apk id first and then compare package names ignoring case. Featured games are read
 * into a cached list whose order depends on a server flag and from which games already installed
 * on the device are dropped.
 */
package com.adobe.mobile_playpanel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.exception.DataTransferException;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile_playpanel.adclients.BaseAdClient;
import com.adobe.mobile_playpanel.imp.DatabaseInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Most DatabaseInterface methods here are thin wrappers: they wrap a package name in a new ApkInfo
 * and call the ApkInfo-based overload against the apk table.
 */
public class SQLhelper extends SQLiteOpenHelper implements DatabaseInterface {
    private static final String TAG = "SQLhelper";

    public static final String DB_NAME = "PlayPanel_Info";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * database, which rebuilds the featured table.
     */
    public static final int DB_VERSION = 8;

    /**
     * Starts false and becomes true, at most once per process, when a constructor run finds no
     * database file on disk; nothing in this class sets it back to false.
     */
    private static boolean sIsDataBaseExist = false;

    /**
     * Shared handle used by every query method; it is null until the first openDatabase call and
     * is closed when the open count returns to zero.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is read and changed only
     * under this instance's monitor.
     */
    private int mOpenCounter;

    private static SQLhelper instance = null;

    /**
     * Filled by getFeaturedGames and rebuilt only when null or empty, so changes to the featured
     * table after a non-empty fill are not seen through getFeaturedGames.
     */
    private List<FeaturedGamesInfo> mFeaturedGamesList = null;

    public static final String PLAYPANEL_TABLE_NAME = "ApkInfo";
    public static final String FEATURED_TABLE_NAME = "FeaturedGamesInfo";

    public static final String APK_ID = "apkid";
    /**
     * FEATURED_GAME_ID and FEATURED_GAME_OBJECT carry the same column names as GAME_ID and
     * GAME_OBJECT, which is why the apk-table code uses either constant for its gameid and
     * gameObject columns.
     */
    public static final String FEATURED_GAME_ID = "gameid";
    public static final String FEATURED_GAMES_IMAGE = "gameimage";
    public static final String FEATURED_GAME_OBJECT = "gameObject";
    public static final String FEATURED_GAMES_POSITION = "gameposition";
    public static final String FEATURED_IS_THIRD_PARTY = "thirdParty";

    public static final String PACKAGE_NAME = "packname";
    public static final String APP_NAME = "appname";
    public static final String IS_APP_GAME = "isgame";
    public static final String IS_APP_CHECKED = "ischecked";

    public static final String GAME_ID = "gameid";
    public static final String GAME_OBJECT = "gameObject";

    public static final String GAME_PLAYED_COUNT = "gameplayedcount";
    /**
     * Static monitor used only by getUncheckedGames; it is separate from the instance monitor
     * taken by the synchronized methods, so getUncheckedGames does not wait on them.
     */
    private static final Object getUncheckedGamesLock = new Object();

    private Context mContext;

    /**
     * Private so that instances come only from getInstance; the existence check runs before any
     * open, because getWritableDatabase would create the file.
     */
    private SQLhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        doesDataBaseExist(context, DB_NAME);
    }

    /**
     * call this to get an instance of SQLHelper class
     * 
     * @param context
     * @return
     */
    public static synchronized SQLhelper getInstance(Context context) {
        // The Context from the first call is kept for the life of the process; later calls ignore
        // their argument.
        if (instance == null) {
            instance = new SQLhelper(context);
        }
        return instance;
    }

    private void doesDataBaseExist(Context context, final String dbName) {
        if (!getDataBaseExist()) {
            // getDatabasePath only builds the path; exists() tells whether SQLite has created the
            // file yet.
            File dbFile = context.getApplicationContext().getDatabasePath(dbName);
            if (!dbFile.exists()) {
                PanelLog.Debug(TAG, "db:" + dbName + "does not exist");
                updateDatabaseExistFlag();
            }
        }
    }

    /**
     * Static synchronized, so the check and the set run under the class lock.
     */
    private static synchronized void updateDatabaseExistFlag() {
        if (!sIsDataBaseExist) {
            PanelLog.Debug(TAG, "flag updated");
            sIsDataBaseExist = true;
        }
    }

    private static boolean getDataBaseExist() {
        return sIsDataBaseExist;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order fixes the cursor indexes the readers use: 0 apkid, 1 packname, 2 appname, 3
        // isgame, 4 ischecked, 5 gameid, 6 gameObject, 7 gameplayedcount. Boolean flags are stored
        // as int 0 or 1.
        String create = "create table if not exists " + PLAYPANEL_TABLE_NAME + "(" + APK_ID +
                " int primary key," + PACKAGE_NAME + " varchar(50)," + APP_NAME +
                " varchar(50)," + IS_APP_GAME + " int," + IS_APP_CHECKED + " int," + FEATURED_GAME_ID +
                " varchar(50)," + FEATURED_GAME_OBJECT + " varchar(4096)," +
                        GAME_PLAYED_COUNT + " int)";
        db.execSQL(create);

        // Featured-table indexes: 0 gameid, the primary key, so an insert with the same id
        // replaces the row; 1 gameObject; 2 gameposition; 3 thirdParty; 4 gameimage bytes.
        String featuredGamestable = "create table if not exists " + FEATURED_TABLE_NAME + "(" +
                FEATURED_GAME_ID + " varchar(50) primary key," + FEATURED_GAME_OBJECT +
                " varchar(4096)," + FEATURED_GAMES_POSITION + " int," + FEATURED_IS_THIRD_PARTY +
                " int," + FEATURED_GAMES_IMAGE + " BLOB )";
        db.execSQL(featuredGamestable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the featured table is dropped on a version change. The apk table survives with its
        // rows and its old columns, because onCreate uses create if not exists, while the featured
        // table is rebuilt empty.
        String dropFeaturedTable = "drop table if exists " + FEATURED_TABLE_NAME;
        db.execSQL(dropFeaturedTable);
        try {
            onCreate(db);
        } catch (Exception e) {
        }
    }

    /**
     * Reference-counted open: only the first caller actually opens, and later callers share the
     * same handle. Example: open, open, close leaves the count at 1 and the database open; a
     * second close brings it to 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = this.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Must be paired with an earlier openDatabase; the handle is closed only when the count drops
     * to exactly zero.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }

    /**
     * Insert local apk into the Table specified in tableName
     * 
     * @param apkInfo apk info
     * @param tableName table name
     * @return result of operation
     */
    public boolean InsertApkInfo(ApkInfo apkInfo, String tableName) {

        boolean result = true;

        ContentValues values = new ContentValues();

        values.put(APK_ID, apkInfo.getApkId());
        values.put(PACKAGE_NAME, apkInfo.getPackageName());
        values.put(APP_NAME, apkInfo.getAppName());
        values.put(FEATURED_GAME_ID, apkInfo.getGameId());
        // Flags become 1 or 0 so the queries below can filter with ischecked=1 and isgame=1.
        values.put(IS_APP_GAME, apkInfo.isGame() ? 1 : 0);
        values.put(IS_APP_CHECKED, apkInfo.isChecked() ? 1 : 0);
        // Stores null when there is no game, unlike updateApkInfo's empty string, which keeps the
        // row out of getLocalCachedGame's is-not-null query.
        values.put(GAME_OBJECT, (apkInfo.getGame() == null) ? null : apkInfo.getGame().toString());

        values.put(GAME_PLAYED_COUNT, apkInfo.getGamePlayedCount());

        try {
            // CONFLICT_REPLACE means an existing row with the same apkid primary key is deleted
            // and replaced by this one, so every column is written here. The result is false only
            // when the insert throws.
            mDatabase.insertWithOnConflict(tableName, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            PanelLog.e("SQLHelper", "Error in save apk" + apkInfo.getPackageName());
            PanelLog.printStackTrace(e);
            result = false;
        }

        return result;
    }

    /**
     * Insert into default PlayPanel table
     * 
     * @param apkInfo apk info
     * @return result of operation
     */
    public boolean InsertApkInfo(ApkInfo apkInfo) {
        return InsertApkInfo(apkInfo, PLAYPANEL_TABLE_NAME);
    }

    /**
     * check is the local apk had been saved into database
     * 
     * @param apkInfo apk info to check
     * @param tableName table ti look for
     * @return result of operation
     */
    public boolean isApkSaved(ApkInfo apkInfo, String tableName) {
        boolean result = true;

        // The apkid match can return a row for another package, so the loop confirms the package
        // name at column 1 ignoring case. The result is false when there are no rows, no match or
        // any exception.
        String selectCommandString = "select * from " + PLAYPANEL_TABLE_NAME + " where "
                + APK_ID + "=" + apkInfo.getApkId();
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(selectCommandString, null);
            if (cursor != null && cursor.getCount() != 0) {
                boolean found = false;

                while (cursor.moveToNext()) {
                    String packageString = cursor.getString(1);
                    if (packageString.equalsIgnoreCase(apkInfo.getPackageName())) {
                        found = true;
                        break;
                    }
                }
                result = found;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * check whether the apk has been saved in Database
     * 
     * @param apkInfo apk info to look for
     * @return whether saved
     */
    public boolean isApkSaved(ApkInfo apkInfo) {
        return isApkSaved(apkInfo, PLAYPANEL_TABLE_NAME);
    }

    @Override
    public boolean isApkSaved(String packagename) {
        // Wraps the package name in a new ApkInfo, whose apk id comes from the ApkInfo class, and
        // checks the default apk table.
        return isApkSaved(new ApkInfo(packagename));
    }

    @Override
    public boolean isApkChecked(String packagename) {
        return isApkChecked(new ApkInfo(packagename));
    }

    public boolean isApkChecked(ApkInfo apkInfo) {
        boolean result = true;

        // A row counts only when its package matches ignoring case and its ischecked column is
        // non-zero; a matching package with ischecked 0 lets the loop go on.
        String selectCommandString = "select * from " + PLAYPANEL_TABLE_NAME + " where "
                + APK_ID + "=" + apkInfo.getApkId();
        Cursor cursor = null;
        try {
            cursor = this.mDatabase.rawQuery(selectCommandString, null);
            if (cursor != null && cursor.getCount() > 0) {
                boolean found = false;
                while (cursor.moveToNext()) {
                    String packageString = cursor.getString(1);
                    if (packageString.equalsIgnoreCase(apkInfo.getPackageName())) {
                        int checked = cursor.getInt(cursor.getColumnIndex(IS_APP_CHECKED));
                        if (checked != 0) {
                            found = true;
                            break;
                        }
                    }
                }
                result = found;
            } else {
                result = false;
            }

        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * get the list of checked local apps that are games, most played first
     * 
     * @return list of local games
     */
    @Override
    public List<ApkInfo> getLocalGames() {
        List<ApkInfo> apkInfos = new ArrayList<ApkInfo>();
        
        // The where clause guarantees both flags, so the loop sets checked and game to true
        // without reading columns 3 and 4. Sorting by play count descending puts the most played
        // game first.
        String sql = "select * from " + PLAYPANEL_TABLE_NAME + " where " + IS_APP_CHECKED + "=1 and "
                + IS_APP_GAME + "=1 ORDER BY " + GAME_PLAYED_COUNT
                + " DESC";

        Cursor cursor =  mDatabase.rawQuery(sql, null);
        while (cursor != null
                && !cursor.isClosed() && cursor.moveToNext()) {

            // A row that throws while being read, for example when the JSON in column 6 does not
            // parse, is left out, and the loop continues with the next row.
            try {
            ApkInfo apkInfo = new ApkInfo(cursor.getString(1));
            apkInfo.setAppName(cursor.getString(2));
            apkInfo.setChecked(true);
            apkInfo.setGame(true);
            apkInfo.setGameId(cursor.getString(5));
            // This overload of setGame attaches the parsed Game object; the boolean call above
            // only marks the app as a game.
            apkInfo.setGame(Utils.createFromJson(cursor.getString(6), Game.class));
            apkInfo.setGamePlayedCount(cursor.getLong(7));
            apkInfos.add(apkInfo);
            } catch (Exception e) {
            }
        }
        cursor.close();

        return apkInfos;
    }

    /**
     * get a list of unchecked games
     * 
     * @return the list
     */
    public List<ApkInfo> getUncheckedGames() {
        synchronized (getUncheckedGamesLock) {
            List<ApkInfo> apkInfos = new ArrayList<ApkInfo>();

            // Reads every unchecked row; unlike getUncheckedApkList, it does not copy the play
            // count from column 7.
            String sql = "select * from " + PLAYPANEL_TABLE_NAME + " where " + IS_APP_CHECKED + "=0";
            Cursor cursor = null;

                cursor = mDatabase.rawQuery(sql, null);
                while (cursor != null && cursor.moveToNext()) {
                    ApkInfo apkInfo = new ApkInfo(cursor.getString(1));
                    apkInfo.setAppName(cursor.getString(2));
                    apkInfo.setChecked(false);
                    apkInfo.setGame(false);
                    apkInfo.setGameId(cursor.getString(5));
                    apkInfos.add(apkInfo);
                }

                cursor.close();

            return apkInfos;
        }
    }

    /**
     * update local apk status
     * 
     * @param apkInfo apk info
     * @return result of operation
     */
    public boolean updateApkInfo(ApkInfo apkInfo) {

        // Only the flags, game JSON, game id and play count change. The row must match both the
        // apk id and the package name, nothing is inserted when none matches, and true means at
        // least one row was updated.
        int affectRows = 0;
        ContentValues values = new ContentValues();

        values.put(IS_APP_GAME, apkInfo.isGame() ? 1 : 0);
        values.put(IS_APP_CHECKED, apkInfo.isChecked() ? 1 : 0);
        // An empty string rather than null is written for a missing game, so a row updated this
        // way still passes the is-not-null filter of getLocalCachedGame.
        values.put(GAME_OBJECT, (apkInfo.getGame() == null) ? "" : apkInfo.getGame()
                .toString());
        values.put(FEATURED_GAME_ID, (apkInfo.getGameId() == null) ? "" : apkInfo.getGameId());
        values.put(GAME_PLAYED_COUNT, apkInfo.getGamePlayedCount());

        affectRows = mDatabase.update(PLAYPANEL_TABLE_NAME, values, APK_ID + "=" + apkInfo.getApkId()
               + " and " + PACKAGE_NAME + "=?", new String[]{String.valueOf(apkInfo.getPackageName())});

        return affectRows > 0;
    }

    /**
     * get gameid of the game by it packagename
     * 
     * @param packageName Package Name
     * @return Game ID string
     */
    @Override
    public String getGameIdByPackname(String packageName) {
        String gameId = null;

        String sql = "select " + FEATURED_GAME_ID + " from " + PLAYPANEL_TABLE_NAME + " where "
                + PACKAGE_NAME + "=?";

        // Only the first matching row is read; null comes back when the package is not in the
        // table.
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(packageName)});

        if (cursor != null && cursor.moveToNext()) {

            gameId = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return gameId;
    }

    /**
     * check whether the app is game
     * 
     * @param apkInfo apk info to check
     * @return result of operation
     */
    public boolean isGame(ApkInfo apkInfo) {
        boolean result = true;

        // Filters on isgame=1 in SQL and then confirms the package name ignoring case, as
        // isApkSaved does.
        String selectCommand = "select * from " + PLAYPANEL_TABLE_NAME + " where "
                + APK_ID + "=" + apkInfo.getApkId() + " and " + IS_APP_GAME + "=1";
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(selectCommand, null);

            if (cursor != null && cursor.getCount() > 0) {
                boolean found = false;
                while (cursor.moveToNext()) {
                    String packageString = cursor.getString(1);
                    if (packageString.equalsIgnoreCase(apkInfo.getPackageName())) {
                        found = true;
                        break;
                    }
                }
                result = found;
            } else {
                result = false;
            }
        } catch (Exception e) {
            PanelLog.e("SQLHelper", "Error in DATABASE" + e.getMessage());
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public boolean judgeGame(String packagename) {
        return judgeGame(new ApkInfo(packagename));
    }

    /**
     * check whether this app is a game
     */
    @Override
    public synchronized boolean judgeGame(ApkInfo apkInfo) {
        // An unknown app is inserted with the ApkInfo's current fields and reported as not a game.
        // The first query for a package therefore records it, and later queries read its stored
        // isgame flag.
        boolean result = false;
        if (this.isApkSaved(apkInfo, PLAYPANEL_TABLE_NAME)) {
            result = isGame(apkInfo);
        } else {
            result = false;
            this.InsertApkInfo(apkInfo);
        }
        return result;
    }

    @Override
    public void saveGame(String packagename) {
        saveGame(new ApkInfo(packagename, true, true));
    }

    @Override
    public synchronized void saveGame(ApkInfo apkInfo) {
            saveGameIntoApkTable(apkInfo);
    }

    /**
     * save a game
     */
    public void saveGameIntoApkTable(ApkInfo apkInfo) {

        // A new app is always inserted. An existing row is overwritten only when the incoming
        // ApkInfo is checked, so an unchecked ApkInfo never changes a stored row.
        if (!isApkSaved(apkInfo, PLAYPANEL_TABLE_NAME)) {
            this.InsertApkInfo(apkInfo);
        } else {
            if (apkInfo.isChecked()) {
                this.updateApkInfo(apkInfo);
            }
        }
    }

    @Override
    public void showAllDatabase() {
        // Logs each apk-table row for debugging, one pipe-separated line per row, under the header
        // line below.
        String selectCommand = "select * from " + PLAYPANEL_TABLE_NAME;

        Cursor cursor = mDatabase.rawQuery(selectCommand, null);
        PanelLog.d("DatabaseData", "apkid|packname|appname|isgame|ischecked|gameid|GameObject");
        while (cursor != null && cursor.moveToNext()) {
            PanelLog.d("DatabaseData",
                    cursor.getInt(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2)
                            + "|" + cursor.getInt(3) + "|" + cursor.getInt(4) + "|"
                            + cursor.getString(5));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public List<ApkInfo> getUncheckedApks() {
        return this.getUncheckedGames();
    }

    /**
     * method to update an apk into database
     * @param apkInfo apk to update 
     * @return result
     */
    @Override
    public boolean UpdateApkInfo(ApkInfo apkInfo) {
        return updateApkInfo(apkInfo);
    }

    /**
     * method to get the Game object
     * @param packageName packageName of the game
     * @param tableName table name
     * @return game if found
     */
    public Game getLocalGameObject(String packageName, String tableName) {
        // Reads only the first row for the package. It returns null when the handle is closed, no
        // row matches, or parsing throws DataTransferException.
        String sql = "select * from " + tableName + " where " + PACKAGE_NAME + "=?";
        Cursor cursor = null;
        Game touchedGame = null;
        try {
            if(mDatabase.isOpen()){
            cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(packageName)});
            if (cursor != null
                    && !cursor.isClosed() && cursor.moveToNext()) {
                    touchedGame = Utils.createFromJson(cursor.getString(6), Game.class);
            }
            }
        } catch (DataTransferException e) {
            PanelLog.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return touchedGame;
    }

    @Override
    public Game getLocalGameObject(String packageName) {
        return getLocalGameObject(packageName, PLAYPANEL_TABLE_NAME);
    }

    @Override
    public synchronized List<ApkInfo> getUncheckedApkList() {
        // Same query as getUncheckedGames, but run under the instance monitor and also copying the
        // play count from column 7.
        List<ApkInfo> apkInfos = new ArrayList<ApkInfo>();

        String sql = "select * from " + PLAYPANEL_TABLE_NAME + " where " + IS_APP_CHECKED + "=0";
        Cursor cursor =  mDatabase.rawQuery(sql, null);
        while (cursor != null && cursor.moveToNext()) {
                ApkInfo apkInfo = new ApkInfo(cursor.getString(1));
                apkInfo.setAppName(cursor.getString(2));
                apkInfo.setChecked(false);
                apkInfo.setGame(false);
                apkInfo.setGameId(cursor.getString(5));
                apkInfo.setGamePlayedCount(cursor.getLong(7));
                apkInfos.add(apkInfo);
        }
        cursor.close();
        return apkInfos;
    }

    @Override
    public Game getLocalGameObjectById(String gameId) {
        Cursor cursor = null;
        try {
            // A null column list selects all columns, so column 6 is the game JSON; only the first
            // row with this game id is parsed.
            cursor = mDatabase.query(PLAYPANEL_TABLE_NAME, null,
                    FEATURED_GAME_ID + "=?", new String[]{gameId}, null, null,
                    null);
            if (cursor != null && cursor.moveToNext()) {
                String objString = cursor.getString(6);
                    return Utils.createFromJson(objString, Game.class);
            }
        } catch (DataTransferException e) {
            PanelLog.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public List<Game> getLocalCachedGame() {
        // Rows with null game JSON are skipped in SQL, and rows whose JSON parses to null are
        // skipped in the loop. An exception stops the scan and returns the games read so far.
        String sql = "select * from " + PLAYPANEL_TABLE_NAME + " where "
                + GAME_OBJECT + " is not null";
        List<Game> listgame = new ArrayList<Game>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                Game game = Utils.createFromJson(cursor.getString(6), Game.class);
                if (game != null) {
                    listgame.add(game);
                }
            }
        } catch (Exception e) {
            PanelLog.e(TAG, "Error in getLocalCachedGame");
            PanelLog.printStackTrace(e);
        }
        if (cursor != null) {
            cursor.close();
        }
        return listgame;
    }

    /**
     * This method removes all occurrences of the specified package name from the side menu and panel content database.
     * @return true when at least one row was deleted
     */
    @Override
    public boolean removeAppByPackageName(String packageName) {
        // Deletes rows only from the apk table; the featured table is not touched.
        int updateCount = mDatabase.delete(com.adobe.mobile_playpanel.util.SQLhelper.PLAYPANEL_TABLE_NAME,
                PACKAGE_NAME + " = ? ", new String[]{packageName});
        return updateCount > 0;
    }

    /**
     * This method will return the list of featured game to be displayed in the
     * playpanels horizontal scroll list.
     */
    public List<FeaturedGamesInfo> getFeaturedGames() {
        // The list is built only when the cache is empty. When getFirstGameSentFromServer returns
        // 0, third-party games come first; otherwise Adobe games come first. Example: two
        // third-party rows, three Adobe rows and a non-zero flag give the three shuffled Adobe
        // games, then the two third-party ones.
        if(mFeaturedGamesList == null || mFeaturedGamesList.isEmpty()) {
            List<FeaturedGamesInfo> thirdPartyFeatured = getThirdPartyFeaturedGames();
            List<FeaturedGamesInfo> adobeFeatured = getAdobeFeaturedGames();
            if(GamesService.getFirstGameSentFromServer() == 0) {
                thirdPartyFeatured.addAll(adobeFeatured);
                mFeaturedGamesList = thirdPartyFeatured;
            }
            else {
                adobeFeatured.addAll(thirdPartyFeatured);
                mFeaturedGamesList = adobeFeatured;
            }
            // Installed games are removed from the cached list itself, so a game installed later
            // stays in the cache until it is rebuilt.
            removeInstalledGames(mFeaturedGamesList);
        }
        return mFeaturedGamesList;
    }
    
    /**
     * This method will return a list of third party featured games saved in db
     * @return
     */
    public List<FeaturedGamesInfo> getThirdPartyFeaturedGames() {
        // if there's a crash for any reason, return an empty list
        List<FeaturedGamesInfo> featuredGamesInfos;
        Cursor cursor = null;
        try {
            // thirdParty holds the flag written by InsertFeaturedGame; this query takes the rows
            // equal to 1.
            String sql = "select * from " + FEATURED_TABLE_NAME + " where " + FEATURED_IS_THIRD_PARTY + " = 1";
            
            featuredGamesInfos = new ArrayList<FeaturedGamesInfo>();
            cursor = mDatabase.rawQuery(sql, null);
            while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
                FeaturedGamesInfo gameInfo = new FeaturedGamesInfo();
                gameInfo.setGameId(cursor.getString(0));
                gameInfo.setGame(Utils.createFromJson(cursor.getString(1), Game.class));
                gameInfo.setPosition(cursor.getInt(2));
                gameInfo.setGameImageAsByteArray(cursor.getBlob(4));
                featuredGamesInfos.add(gameInfo);
                // update ad client for each third party featured game
                BaseAdClient adClient = gameInfo.getGame().getGame().getAdClient();
                gameInfo.getGame().getGame().updateAdClient(adClient);
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            featuredGamesInfos = new ArrayList<FeaturedGamesInfo>();
        }

        return featuredGamesInfos;
    }
    
    /**
     * This method will return a list of adobe featured games saved in db
     * @return
     */
    public List<FeaturedGamesInfo> getAdobeFeaturedGames() {
     // if there's a crash for any reason, return an empty list
        List<FeaturedGamesInfo> featuredGamesInfos;
        Cursor cursor = null;
        try {
            String sql = "select * from " + FEATURED_TABLE_NAME + " where " + FEATURED_IS_THIRD_PARTY + " = 0";
            featuredGamesInfos = new ArrayList<FeaturedGamesInfo>();
            cursor = mDatabase.rawQuery(sql, null);
            while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
                FeaturedGamesInfo gameInfo = new FeaturedGamesInfo();
                gameInfo.setGameId(cursor.getString(0));
                gameInfo.setGame(Utils.createFromJson(cursor.getString(1), Game.class));
                gameInfo.setPosition(cursor.getInt(2));
                gameInfo.setGameImageAsByteArray(cursor.getBlob(4));
                featuredGamesInfos.add(gameInfo);
                
                BaseAdClient adClient = gameInfo.getGame().getGame().getAdClient();
                gameInfo.getGame().getGame().updateAdClient(adClient);
            }
            cursor.close();
            // Only the Adobe list is shuffled, so its order changes each time the cache is
            // rebuilt, while third-party rows keep the query order.
            Collections.shuffle(featuredGamesInfos);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            featuredGamesInfos = new ArrayList<FeaturedGamesInfo>();
        }
        
        return featuredGamesInfos;
    }
    /**
     * This method returns the image byte array for game with gameId {@code gameId}
     * @param gameId Id of the game for which the image byte array has to be returned
     * @return
     */
    public byte[] getImageByteArray(String gameId) {
        byte[] imageByteArray = null;
        // A null gameId returns null without a query. Otherwise the result is the blob of the
        // first matching row, or null when no row matches or no image was stored.
        if (gameId != null) {
            String sql = "select " + FEATURED_GAMES_IMAGE + " from " + FEATURED_TABLE_NAME + " where "
                    + FEATURED_GAME_ID + "=?";
            Cursor cursor = mDatabase.rawQuery(sql, new String[]{gameId});
            if (cursor != null && cursor.moveToNext()) {
                imageByteArray = cursor.getBlob(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageByteArray;
    }
    
    /**
     * Method to check if game is installed for featured game in particular.
     * @param gameInfo
     * @return true, if the game is installed, otherwise false.
     */
    private boolean isGameInstalled(FeaturedGamesInfo gameInfo) {
        // An entry missing any level of the nested game counts as not installed, so
        // removeInstalledGames keeps it and InsertFeaturedGame stores it.
        if(gameInfo == null || gameInfo.getGame() == null || gameInfo.getGame().getGame() == null) {
            return false;
        }
        return GameStatuUti.checkAppInstalled(mContext, gameInfo.getGame().getGame().getPackageName());
    }
    
    /**
     * This method removes the games that are already installed from the given list.
     */
    public void removeInstalledGames(List<FeaturedGamesInfo> gameInfos) {
        if(gameInfos != null) {
            // Stepping i back after a removal makes the loop re-check the index the next element
            // shifted into. Example: for [A installed, B], A is removed at 0, i goes to -1 and
            // then 0, and B is checked.
            for (int i = 0; i < gameInfos.size(); i++) {
                FeaturedGamesInfo gameInfo = gameInfos.get(i);
                if(isGameInstalled(gameInfo)) {
                    gameInfos.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * This method stores a featured game onto the db
     * @param gameInfo FeaturedGamesInfo object which has to be stored in db
     * @return true if stored successfully
     */
    public boolean InsertFeaturedGame(FeaturedGamesInfo gameInfo) {
        boolean result = false;
        // An installed game is not stored, and the method returns false.
        if (!isGameInstalled(gameInfo)) {
            ContentValues values = new ContentValues();
            values.put(FEATURED_GAME_ID, gameInfo.getGameId());
            values.put(FEATURED_GAME_OBJECT, (gameInfo.getGame() != null) ? gameInfo.getGame().toString() : null);
            values.put(FEATURED_GAMES_POSITION, gameInfo.getPosition());
            boolean isThirdParty = (gameInfo.getGame() != null) && (gameInfo.getGame().getGame() != null)
                    && (gameInfo.getGame().getGame().getAdClient() != null)
                    && gameInfo.getGame().getGame().getAdClient().isThirdParty();
            // ContentValues keeps a Boolean here; the featured readers match this column against 1
            // and 0.
            values.put(FEATURED_IS_THIRD_PARTY, isThirdParty);

            try {
                // CONFLICT_REPLACE deletes any existing row with the same gameid before inserting.
                // A screenshot saved in gameimage is therefore lost and must be set again through
                // updateFeaturedGameScreenshot.
                mDatabase.insertWithOnConflict(FEATURED_TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                result = true;
            } catch (Exception e) {
                PanelLog.e("SQLHelper", "Error in save featuredGame" + gameInfo.getGameId());
                PanelLog.printStackTrace(e);
                result = false;
            }
        }
        return result;
    }

    /**
     * delete a featured game using gameId
     * 
     * @param gameId game Id to delete
     * @return removal status
     */
    public boolean removeFeaturedGameByID(String gameId) {
        boolean wasGameRemoved = false;
        int updateCount = mDatabase.delete(FEATURED_TABLE_NAME,
                FEATURED_GAME_ID + " = ? ", new String[] {
                        gameId
                });
        // True when exactly one row was deleted, false for zero rows or
        // several.
        if (updateCount == 1) {
            wasGameRemoved = true;
        }
        return wasGameRemoved;
    }

    /**
     * method to delete all the unused featured games
     * @return result
     */
    public boolean deleteAllUnusedGames() {
        boolean wasGameRemoved = false;
        // Removes every row whose position equals StoredFeaturedGames.UNUSED_POSITION; the
        // constant is concatenated into the SQL text.
        int updateCount = mDatabase.delete(FEATURED_TABLE_NAME,
                FEATURED_GAMES_POSITION  + " = "
                        + StoredFeaturedGames.UNUSED_POSITION, null);
        // Returns true when at least one unused row was deleted.
        if (updateCount > 0) {
            wasGameRemoved = true;
        }
        return wasGameRemoved;
    }

    public List<FeaturedGamesInfo> getFeaturedGamesWithoutScreenShot() {
        List<FeaturedGamesInfo> gamesWithoutScreenshot;
        // Works from the cached, installed-filtered list from getFeaturedGames, so games dropped
        // as installed never appear here; an entry whose image getter throws is skipped.
        List<FeaturedGamesInfo> featuredGamesList = this.getFeaturedGames();
        
        gamesWithoutScreenshot = new ArrayList<FeaturedGamesInfo>();
        
        if (featuredGamesList != null) {
            for (FeaturedGamesInfo featuredGame : featuredGamesList) {
                try {
                    if (featuredGame.getGameImageAsByteArray() == null) {
                        gamesWithoutScreenshot.add(featuredGame);
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return gamesWithoutScreenshot;
    }
    
    /**
     * Writes only the image, keyed by game id; a game id that is not in the table updates nothing,
     * and the affected row count is not reported.
     */
    public synchronized void updateFeaturedGameScreenshot(FeaturedGamesInfo gameInfo) {
        ContentValues values = new ContentValues();
        
        values.put(FEATURED_GAME_ID, gameInfo.getGameId());
        values.put(FEATURED_GAMES_IMAGE, gameInfo.getGameImageAsByteArray());
        
        mDatabase.update(FEATURED_TABLE_NAME, values, FEATURED_GAME_ID + "=?",
                new String[]{String.valueOf(gameInfo.getGameId())});
    }
    
    /***
     * reset the position of the featured games to -1.
     */
    public boolean resetFeaturedGameInfoPositions() {
        // Sets the position of every featured row to -1 and returns true when the table had at
        // least one row.
        ContentValues values = new ContentValues();
        values.put(FEATURED_GAMES_POSITION, -1);

        int affectRows = mDatabase.update(FEATURED_TABLE_NAME, values,
                null, null);

        return affectRows > 0;
    }
    
    /**
     * Update position for a featured game.
     */
    public boolean updateFeaturedGameInfo(FeaturedGamesInfo gameInfo) {
        // Changes the game JSON and the position but leaves the thirdParty flag and the image as
        // stored; returns false when no row has this game id.
        ContentValues values = new ContentValues();

        values.put(FEATURED_GAME_ID, gameInfo.getGameId());
        values.put(FEATURED_GAME_OBJECT, (gameInfo.getGame() == null) ? null : gameInfo.getGame()
                .toString());
        values.put(FEATURED_GAMES_POSITION, gameInfo.getPosition());

        int affectRows = mDatabase.update(FEATURED_TABLE_NAME, values,
                FEATURED_GAME_ID + "=?", new String[]{String.valueOf(gameInfo.getGameId())});

        return affectRows > 0;
    }
    
    public Game getGameForPackage(String pkg) {
        String packageName;
        // Searches the cached featured list, not the table, so installed games are never found;
        // the package comparison ignores case and the first match wins.
        List<FeaturedGamesInfo> featuredGames = getFeaturedGames();      
        FeaturedGamesInfo item;
        if(featuredGames != null && featuredGames.size() > 0) {
            for(Iterator<FeaturedGamesInfo> iterator = featuredGames.iterator(); iterator.hasNext();){
             item = iterator.next();
                packageName = item.getGame().getGame().getPackageName();
                if(pkg.equalsIgnoreCase(packageName)) {
                    return item.getGame();
                }
            }
        }
        return null;
    }

    /**
     * method to get the featuredGame position from db
     * @param gameId
     * @return position
     */
    public int featuredGamePositionInDB(String gameId) {
        // Returns StoredFeaturedGames.INVALID_POSITION when no row has this id.
        // isFeaturedGamePresent relies on that, so a stored row whose position equals that
        // constant also reads as absent.
        int position = StoredFeaturedGames.INVALID_POSITION;
        String sql = "select " + FEATURED_GAMES_POSITION + " from " + FEATURED_TABLE_NAME + " where "
                + FEATURED_GAME_ID + "=?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(gameId)});
        if (cursor != null && cursor.moveToNext()) {
            position = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return position;
    }

    public boolean isFeaturedGamePresent(String gameId) {
        return featuredGamePositionInDB(gameId) != StoredFeaturedGames.INVALID_POSITION;
    }

    /**
     * locks the database
     */
    public void lockDB() {
        // Begins a transaction on the shared handle. The calls must run in the order lockDB,
        // dbOperationSuccessful, unlockDB, because endTransaction rolls back unless the
        // transaction was marked successful. Exceptions are swallowed, so a call made out of order
        // is not reported.
        try {
            mDatabase.beginTransaction();
        } catch(Exception e) {
        }
    }

    /**
     * marks DB operation successful
     */
    public void dbOperationSuccessful() {
        try {
            // Must run before unlockDB and on the thread that began the transaction; without it
            // the changes are rolled back.
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
        }
    }

    /**
     * unlocks database
     */
    public void unlockDB() {
        try {
            // Commits when the transaction was marked successful and rolls back otherwise.
            mDatabase.endTransaction();
        } catch(Exception e) {
        }
    }
}
