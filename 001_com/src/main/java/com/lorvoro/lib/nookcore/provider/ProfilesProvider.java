/*
 * Supplies SyncedContentProvider with the profiles database: profile_info, plus four tables keyed
 * by profileId for each profile's preferences, permissions, interests and wish list. All five
 * tables are created together when profile_info.db is first opened, and all five are registered,
 * with profile_info alone flagged true. The helper is not cached, so each call to
 * getDatabaseHelper builds a new one over the same file.
 */
package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.SyncedContentProvider;

/**
 * The profiles of the account (Profiles' URIs): profile_info is synced with the cloud's profiles
 * category; the preferences, permissions, interests and wish list of each profile are kept beside
 * it. The current profile is the profile_info row whose userid is not -1.
 */
public class ProfilesProvider extends SyncedContentProvider {

    /**
     * Unlike the other providers' helpers, this one holds no static instance. Its tables are
     * created only when the file does not exist yet.
     */
    private static class ProfilesDbHelper extends SQLiteOpenHelper {

        ProfilesDbHelper(Context context) {
            super(context, "profile_info.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only this table has luid and sync_status columns, and only it is flagged true below.
            // userid defaults to 0 when an insert omits it.
            db.execSQL("CREATE TABLE profile_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId LONG, firstName TEXT, "
                    + "lastName TEXT, nickName TEXT, username TEXT, password TEXT, pin TEXT, type INT, gender TEXT, "
                    + "birthDate LONG, avatarLocalUrl TEXT, userid INT DEFAULT 0, luid TEXT, sync_status INT DEFAULT 0);");
            // The four tables after profile_info link to it only through a profileId value. There
            // is no foreign key and no unique constraint, so deleting a profile_info row leaves
            // their rows in place, and the schema accepts several rows for one profile.
            db.execSQL("CREATE TABLE profile_prefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId LONG, avatarId TEXT, "
                    + "passwordProtectPurchase TEXT, entitleBooks TEXT, entitleMagazines TEXT, entitleNewspapers TEXT, "
                    + "entitleExtras TEXT, entitleVideos TEXT, entitleVideoRatedG TEXT, entitleVideoRatedPG TEXT, "
                    + "entitleVideoRatedPG13 TEXT, entitleVideoRatedTVY TEXT, entitleVideoRatedTVY7 TEXT, "
                    + "entitleVideoRatedTVG TEXT, entitleVideoRatedTV14 TEXT, entitleVideoUKRatedU TEXT, "
                    + "entitleVideoUKRatedPG TEXT, entitleVideoUKRated12 TEXT, entitleVideoUKRated12A TEXT, "
                    + "entitleVideoUKRated15 TEXT, entitleGames TEXT, unpickedTopics TEXT);");
            db.execSQL("CREATE TABLE profile_permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId LONG, shop TEXT, "
                    + "purchase TEXT, purchaseBook TEXT, purchaseMag TEXT, purchaseNP TEXT, purchaseVideo TEXT, "
                    + "purchaseApp TEXT, purchaseCatalog TEXT, rate TEXT, recommend TEXT, review TEXT, share TEXT, "
                    + "readInStore TEXT, useBrowser TEXT, lending TEXT, social TEXT, settings TEXT, viewSideloaded TEXT, "
                    + "viewKidsContentOnly TEXT);");
            db.execSQL("CREATE TABLE profile_interests (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId LONG, "
                    + "interestID TEXT, title TEXT, description TEXT, imageURL TEXT);");
            // markForDeletion is 0 unless an insert sets it.
            db.execSQL("CREATE TABLE profile_wishlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileId LONG, ean TEXT, "
                    + "markForDeletion INT DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        // A new helper is built on each call, and each one opens profile_info.db on its own.
        return new ProfilesDbHelper(getContext());
    }

    @Override
    protected SyncedContentProvider.SyncedTable[] getSyncedTables() {
        return new SyncedContentProvider.SyncedTable[] {
                new SyncedContentProvider.SyncedTable("profile_info", true),
                new SyncedContentProvider.SyncedTable("profile_prefs", false),
                new SyncedContentProvider.SyncedTable("profile_permissions", false),
                new SyncedContentProvider.SyncedTable("profile_interests", false),
                new SyncedContentProvider.SyncedTable("profile_wishlist", false)
        };
    }

    @Override
    protected String getAuthority() {
        return "com.lorvoro.app.lib.providers.profiles";
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same directory type for every URI, whereas the bookmark, history and
        // reading-point providers return item types.
        return "vnd.android.cursor.dir/vnd.nook.profiles";
    }
}
