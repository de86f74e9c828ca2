/*
 * Wraps one row of the profiles content provider in a Profile backed by a SmartProfileCursor, and
 * gathers blocking static helpers that query the Profiles URIs for profiles, permissions and
 * preferences, wishlist rows, avatar URIs and profile switches. A Profile returned by a loader
 * owns its cursor, so the caller must call closeBackingCursor when done. Profile id 0 means "no
 * current profile" throughout, and the wishlist also uses it for the deferred list. Wishlist edits
 * record their last ean in static lists that mergeDBAfterWishlistConflict replays and clears.
 * syncProfile and userProfileRefresh both broadcast a user-profile sync but set the shared refresh
 * flag to opposite values. ProfileSwitchedListener subclasses receive the sticky profile-switched
 * broadcast through registerProfileSwitchedListener.
 */
package com.bn.nook.model.profile;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.DeferredSignin;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.ProfilesStorage;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Alias for Profiles. This the wrapper class which will handles most of the profiles operations
 * </p>
 */
public class Profile
{
    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Computed once when the class loads, from the application context's files directory. The
     * application context must therefore exist before Profile is first touched. The directory's
     * existence decides whether findBuiltinAvatarResIds adds an extra entry.
     */
    public static final String SOCIAL_AVATAR_PATH = NookApplication.getContext().getFilesDir() + "/" + "social_avatar/";

    /**
     * Set once in the constructor and read by every instance getter, so closing it through
     * closeBackingCursor makes those getters unusable.
     */
    private final SmartProfileCursor mCursor;

    /**
     * Set to true by userProfileRefresh and back to false by syncProfile. Both methods send the
     * same sync broadcast, so this flag is what tells the two requests apart.
     */
    public static boolean syncProfileAfterProfileRefresh = false;

    /**
     * The position given is kept in a new SmartProfileCursor wrapper. The blocking loaders pass 0
     * or -1 after moveToFirst, and loadProfileFromAdapter passes the adapter row.
     */
    public Profile(final SmartProfileCursor cursor, final int position)
    {
        // Cursors aren't thread-safe, but this one will have a position that
        // survives the lifespan of this instance
        mCursor = new SmartProfileCursor(cursor, position);
    }

    // *****************************************************************************************
    // Public fields
    // @formatter:off
    public long getProfileId() { return mCursor.getLong(SmartProfileCursor.Columns.profileId); }
    /**
     * Type codes as tested by the is-methods below: 0 is primary adult, 1 is non-primary adult, 2
     * is child.
     */
    public int getType() { return mCursor.getInt(SmartProfileCursor.Columns.type); }
    public String getFirstName() { return mCursor.getString(SmartProfileCursor.Columns.firstName); }
    public String getAvatarLocalPath() { return mCursor.getString(SmartProfileCursor.Columns.avatarLocalUrl); }
    /**
     * Read as epoch milliseconds by getAgeInYears.
     */
    public long getBirthdate() { return mCursor.getLong(SmartProfileCursor.Columns.birthDate); }
    public String getLuid() { return mCursor.getString(SmartProfileCursor.Columns.luid); }
    // @formatter:on

    public final int getAgeInYears() {
        // Turns the stored birthdate into a Calendar and counts whole years with computeAge. A
        // birthdate in the future gives 0.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getBirthdate());
        return computeAge(calendar);
    }

    // *****************************************************************************************
    // Boolean client-side methods and classes for Profile

    
    public final boolean isCurrentProfile()
    {
        // The same userid test that queryCurrentProfile uses to pick the current row.
        return mCursor.getLong(SmartProfileCursor.Columns.userid) != -1L;
    }

    public final boolean isChild()
    {
        return getType() == 2;
    }

    public final boolean isNonPrimaryAdult()
    {
        return getType() == 1;
    }

    public final boolean isPrimaryAdult()
    {
        return getType() == 0;
    }

    // *****************************************************************************************
    // Blocking Profile static loaders and factories

    public static Profile loadMasterProfile(Context context)
    {
        // Only the first row with type 0 is used. On success the open cursor passes to the
        // returned Profile, and the caller closes it. On a miss the cursor is closed here before
        // the exception is thrown.
        Cursor cr = context.getContentResolver().query(
                Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION,
                "type=?", new String[]
                {
                    String.valueOf(0)
                }, null);
        if (cr != null && cr.moveToFirst())
        {
            return new Profile(new SmartProfileCursor(cr, Profiles.DEFAULT_PROFILE_PROJECTION), 0);
        }

        if (cr != null)
        {
            cr.close();
        }
        throw new RuntimeException("No master profile exists");
    }

    public static boolean hasAdult(Context context)
    {
        // Counts only type 1 rows (non-primary adults), so a device with only the primary adult
        // returns false.
        Cursor cr = context.getContentResolver().query(Profiles.CONTENT_URI_CLIENT,
                new String[] {
                    "count(*) AS count"
                }, "type=?", new String[] {
                    String.valueOf(1)
                }, null);

        int count = 0;
        if (cr != null)
        {
            if (cr.moveToFirst())
            {
                count = cr.getInt(0);
            }
            cr.close();
        }
        return count > 0 ? true : false ;
    }

    public static Profile loadProfileFromAdapter(BaseAdapter adapter, final int position)
    {
        // The adapter's item must be a SmartProfileCursor, or the cast throws ClassCastException.
        Profile p = new Profile((SmartProfileCursor) adapter.getItem(position), position);
        return p;
    }


    public static Profile loadCurrentProfileBlocking(Context context)
    {
        final ContentResolver cr = context.getContentResolver();
        // Same ownership rule as loadMasterProfile: the returned Profile holds the open cursor,
        // and no current row means a RuntimeException.
        Cursor cur = queryCurrentProfile(cr);

        if (cur != null && cur.moveToFirst())
        {
            return new Profile(new SmartProfileCursor(cur, Profiles.DEFAULT_PROFILE_PROJECTION), -1);
        }

        if (cur != null)
        {
            cur.close();
        }

        throw new RuntimeException("loadCurrentProfileBlocking(): No current profile.");
    }

    public static Profile loadProfileBlocking(final Context context, final long profileId)
    {
       // Looks up a row by profileId. The cursor is kept on success and closed before the throw on
       // a miss.
       Cursor cr = context.getContentResolver().query(
                Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION,
                "profileId=?", new String[] {
                    String.valueOf(profileId)
                }, null);

        if (cr != null && cr.moveToFirst())
        {
            return new Profile(new SmartProfileCursor(cr, Profiles.DEFAULT_PROFILE_PROJECTION), -1);
        }

        if (cr != null)
        {
            cr.close();
        }

        throw new RuntimeException("loadProfileBlocking(): No profile with id " + profileId + " exists");
    }

    public static ProfileInfo createInfoFromProfile(final Profile profile)
    {
        // Any getter failure, such as a closed cursor, is logged and swallowed. The result is then
        // partly filled, and id stays 0 if the first read fails.
        ProfileInfo info = new ProfileInfo();
        try
        {
            info.id = profile.getProfileId();
            info.type = profile.getType();
            info.firstName = profile.getFirstName();
            info.avatarUrl = profile.getAvatarLocalPath();
            info.birthdate = profile.getBirthdate();
        }
        catch (Exception e)
        {
            Log.d(TAG, "createInfoFromProfile Failed. " + e.getMessage());
        }
        return info;
    }

    public static ProfileInfo getProfileFromProfileId(final Context context, final long profileId)
    {
        ProfileInfo info = new ProfileInfo();
        try
        {
            // A missing profile makes loadProfileBlocking throw, which the catch turns into a
            // default ProfileInfo with id 0 and type 0.
            final Profile profile = loadProfileBlocking(context, profileId);
            info.id = profile.getProfileId();
            info.type = profile.getType();
            info.firstName = profile.getFirstName();
            info.avatarUrl = profile.getAvatarLocalPath();
            info.birthdate = profile.getBirthdate();
            // The loaded Profile is only needed for this copy, so its cursor is closed here.
            profile.closeBackingCursor();
        }
        catch (Exception e)
        {
            Log.d(TAG, "getProfileFromProfileId Failed. " + e.getMessage());
        }
        return info;
    }

    public static boolean isSetPermOrPrefBlocking(Context context, long profileId, Uri cursor, String column)
    {
        // Queries just the one column, so the set holds at most that name, and isSet reports
        // whether its stored value counted as true.
        final PermissionsAndPreferences permsOrPrefs = new PermissionsAndPreferences(profileId);
        populateColumnSetBlocking(context, permsOrPrefs.mSet, profileId, cursor, new String[] {column});
        final boolean allowed = permsOrPrefs.isSet(column);
        return allowed;
    }

    /** @returns a set() of permissions attributes */
    public static PermissionsAndPreferences loadPermsAndPrefsBlocking(Context context, long profileId)
    {
        final PermissionsAndPreferences permsOrPrefs = new PermissionsAndPreferences(profileId);
        // Both tables fill one shared set, so a column name that is true in either table reads as
        // set.
        populateColumnSetBlocking(context, permsOrPrefs.mSet, profileId, Profiles.CONTENT_URI_PERMISSIONS, null);
        populateColumnSetBlocking(context, permsOrPrefs.mSet, profileId, Profiles.CONTENT_URI_PREFS, null);
        return permsOrPrefs;
    }

    private static void populateColumnSetBlocking(Context context, Set<String> supervisorPermissionsSet, long profileId,
            Uri uri, String[] columns)
    {
        final ContentResolver cr = context.getContentResolver();
        // Only the first matching row is read, and each column name whose value counts as true is
        // added to the caller's set.
        Cursor cursor = cr.query(uri, columns, "profileId=?", new String[] {
                String.valueOf(profileId)
        }, null);

        if (cursor.moveToFirst())
        {
            final String[] columnNames = cursor.getColumnNames();
            final int numColumns = columnNames.length;
            for (int i = 0; i < numColumns; i++)
            {
                String col = columnNames[i];
                String permVal = cursor.getString(cursor.getColumnIndex(col));
                // For example, "TRUE" and "1" add the column, while "0", "false" and a null value
                // do not.
                boolean permValAsBool = "true".equalsIgnoreCase(permVal) || "1".equals(permVal);
                if (permValAsBool)
                {
                    supervisorPermissionsSet.add(col);
                }
            }
        }

        cursor.close();
    }

    /** Returns a column value for a profileId; otherwise null if it doesn't exist. This is a valid opposed to querying
     * the value of false, which is also a legal value */
    public static String getColumnBlocking(Context context, final long profileId, final Uri uri, final String theColumn)
    {
        final ContentResolver cr = context.getContentResolver();
        // Returns the first matching row's value for the one requested column, or null when no row
        // matches the profile. A stored "false" therefore stays distinguishable from a missing
        // row.
        Cursor cursor = cr.query(uri, new String[] {theColumn}, "profileId=?", new String[] {
                String.valueOf(profileId)
        }, null);

        String theColumnValue = null;
        if (cursor.moveToFirst())
        {
            final String[] columnNames = cursor.getColumnNames();
            final int numColumns = columnNames.length;
            for (int i = 0; i < numColumns; i++)
            {
                String col = columnNames[i];
                // The value is fetched by the requested column's index on every pass but kept only
                // when the current column name matches it.
                String colValue = cursor.getString(cursor.getColumnIndex(theColumn));
                if (col.equals(theColumn))
                {
                    theColumnValue = colValue;
                }
            }
        }

        cursor.close();
        return theColumnValue;
    }

    public final void closeBackingCursor()
    {
        mCursor.close();
    }

    public final boolean isBackingCursorClosed()
    {
        // True when there is no cursor or the wrapped cursor has been closed.
        return mCursor == null || mCursor.isClosed();
    }

    public static Cursor loadWishlistBlocking(final ContentResolver cr, final long profileId)
    {
        // Rows with markForDeletion=1 are left out, so items removed through
        // removeFromWishListByProfileId do not appear. The caller owns and closes the returned
        // cursor.
        Cursor mCursor = cr.query(Profiles.CONTENT_URI_WISHLIST, new String[] {
                "ean"
        }, "profileId=? AND markForDeletion=?", new String[] {
                String.valueOf(profileId), String.valueOf(0)
        }, null);

        return mCursor;
    }

    public static ArrayList<String> getWishListProducts(final ContentResolver cr)
    {
        // With no current profile this id is 0, so the deferred wishlist is read instead.
        final long profileId = getCurrentProfileInfo(cr).getId();
        if (D.D) Log.d(TAG, "getWishListProducts: Profile = " + profileId);

        final Cursor c = loadWishlistBlocking(cr, profileId);

        final ArrayList<String> wishList = new ArrayList<String>();

        if (c != null)
        {
            if (D.D) Log.d(TAG, "getWishListProducts: joinedCursor length = " + c.getCount());
            if (c.moveToFirst())
            {
                int iId = c.getColumnIndex("ean");

                do
                {
                    String ean = c.getString(iId);
                    wishList.add(ean);
                }
                while (c.moveToNext());
            }
            c.close();
        }

        return wishList;
    }

    public static boolean isInWishList(final ContentResolver cr, final String ean, final long profileId)
    {
        try{
            // Counts live rows (markForDeletion 0) matching this profile and ean.
            Cursor cr1 = cr.query(Profiles.CONTENT_URI_WISHLIST, new String[] {
                "count(*) AS count"
            }, "profileId=? AND ean=? AND markForDeletion=?", new String[] {
                String.valueOf(profileId),ean, "0"}, null);
    
        int count = 0;
        if (cr1 != null)
        {
            if (cr1.moveToFirst())
            {
                count = cr1.getInt(0);
            }
            cr1.close();
        }
        // Any count above zero means the ean is already listed.
        return count > 0 ? true : false ;
        }catch(Exception pe){
            // A failed query is recorded as a breadcrumb and reported as "not in list".
            CrashTracker.leaveBreadcrumb(ean + " isInWishList with exception:" + pe.getMessage());
        }
        
        return false;
    }

    /**
     * Each list holds the last ean added or removed, and mergeDBAfterWishlistConflict replays it.
     * Every add or remove replaces the list before adding, so it never holds more than one entry.
     */
    private static ArrayList<String> addWishlistEans = new ArrayList<String>();
    private static ArrayList<String> removeWishlistEans = new ArrayList<String>();
    public static void addToWishList(final Context context, final String ean)
    {
        // Cleared before the duplicate check, so a repeat add of a listed ean leaves the list
        // empty.
        addWishlistEans = new ArrayList<String>();
        final ProfileInfo profileInfo = getCurrentProfileInfo(context.getContentResolver());
        final long profileId =  profileInfo.getId();
 
        // Prevents a second live row for the same ean and profile.
        if (isInWishList(context.getContentResolver(), ean, profileId))
        {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("profileId", profileId);
        values.put("markForDeletion", 0);
        context.getContentResolver().insert(Profiles.CONTENT_URI_WISHLIST,
                values);
        
        addWishlistEans.add(ean);
        
        // Profile id 0 is the deferred list with no signed-in profile, so no sync is requested for
        // it.
        if (profileId != 0)
            syncProfile(context);
    }

    public static void removeFromWishList(final Context context, final String ean)
    {
        final ProfileInfo profileInfo = getCurrentProfileInfo(context.getContentResolver());
        final long profileId =  profileInfo.getId();
        // Resolves the current profile, 0 when none, and delegates.
        removeFromWishListByProfileId(context, ean, profileId);
        
    }
    
    public static void removeFromWishListByProfileId(final Context context, final String ean, final long profileId)
    {
        removeWishlistEans = new  ArrayList<String>();
        removeWishlistEans.add(ean);
        // Deletes every row for this ean and profile, marked or not, and returns how many went.
        int deleted = context.getContentResolver().delete(Profiles.CONTENT_URI_WISHLIST,
                "profileId=? AND ean=?", new String[] {
                        String.valueOf(profileId), ean
                });

        // When something was removed, a row with markForDeletion=1 is written in its place.
        // Wishlist reads skip such rows, and removeDeletedWishlistFromDB later purges them.
        if(deleted > 0)
        {
            final ContentValues values = new ContentValues();
            values.put("ean", ean);
            values.put("profileId", profileId);
            values.put("markForDeletion", 1);
            context.getContentResolver().insert(Profiles.CONTENT_URI_WISHLIST,
                    values);
        }
        
        if (D.D) Log.d(TAG, "removeFromWishList " + ean + " deleted = " + deleted);

        // As in addToWishList, the deferred list (id 0) triggers no sync.
        if (profileId != 0)
            syncProfile(context);
    }

    public static void removeDeletedWishlistFromDB(final Context context)
    {
        final ProfileInfo profileInfo = getCurrentProfileInfo(context.getContentResolver());
        final long profileId =  profileInfo.getId();
        
        // Purges the markForDeletion=1 rows of the current profile left by
        // removeFromWishListByProfileId.
        int deleted = context.getContentResolver().delete(Profiles.CONTENT_URI_WISHLIST,
                "profileId=? AND markForDeletion=?", new String[] {
                        String.valueOf(profileId), "1"
                });
        
        Log.d(TAG,"removeDeletedWishlistFromDB: " + (deleted > 0));
        
        if (deleted > 0)
        {
            ContentValues values = new ContentValues();
            values.put("sync_status", 0);

            // Only after a purge is sync_status set to 0 on this profile's sync-in row.
            final int updated = context.getContentResolver().update(Profiles.CONTENT_URI_SYNC_IN,
                    values,
                    "profileId=?", new String[] {
                        String.valueOf(profileId)
                    });
            if (updated > 0)
            {
                Log.d(TAG, " Updated the profile info with synced status");
            }
        }
    }

    public static void importDeferredWishList(final Context context)
    {
        final ContentResolver cr = context.getContentResolver();
        final ArrayList<String> deferredEanList = new ArrayList<String>();

        // Collects the live eans stored under profile id 0, the deferred list.
        final Cursor mCursor = cr.query(Profiles.CONTENT_URI_WISHLIST, new String[] {
                "ean"
        }, "profileId=? AND markForDeletion=?", new String[] {
                String.valueOf(0) /* 0 profileId for deferred list */, "0"
        }, null);

        if(mCursor != null)
        {
            int iId = mCursor.getColumnIndex("ean");
            if (mCursor.moveToFirst())
            {
                do
                {
                    String ean = mCursor.getString(iId);
                    deferredEanList.add(ean);
                }
                while (mCursor.moveToNext());
            }
            mCursor.close();
        }

        // With nothing deferred, nothing is copied, deleted or synced.
        if (deferredEanList.isEmpty()) return;

        final long profileId = getCurrentProfileInfo(cr).getId();
        if (D.D) Log.d(TAG, "importDeferredWishList " + profileId + " deferred wishlists size " + deferredEanList.size());

        final ContentValues values = new ContentValues();
        // One ContentValues is reused for each insert. profileId is set once, and ean and
        // markForDeletion are overwritten on every pass.
        values.put("profileId", profileId);

        for (final String ean : deferredEanList)
        {
            // Skips eans the current profile already has, so importing twice does not duplicate
            // rows.
            if (!isInWishList(cr, ean, profileId))
            {
                values.put("ean", ean);
                values.put("markForDeletion", 0);
                context.getContentResolver().insert(Profiles.CONTENT_URI_WISHLIST, values);
            }
        }

        // The id-0 rows, removed ones included, are deleted only after the others have been
        // copied into the current profile.
        cr.delete(Profiles.CONTENT_URI_WISHLIST,"profileId=?",new String[] {String.valueOf(0)});
        // Always requested once deferred rows existed, even if every ean was already present.
        syncProfile(context);
    }

    public static int removePurchasedItemFromWishList(final ContentResolver cr, final List<String> eanList)
    {
        // Without this guard, the substring calls below would be passed a length of -1 on an empty
        // string and throw.
        if (eanList.isEmpty())
        {
            return 0;
        }

        String ean = "";
        String placeholders = "";
        // One "?" per ean. For example, ["a","b"] gives the selection "ean IN (?,?)" with
        // arguments a and b, while the joined ean string is only logged.
        for (String eTemp : eanList)
        {
            ean += eTemp+",";
            placeholders += "?,";
        }

        ean = ean.substring(0,ean.length()-1);
        placeholders = placeholders.substring(0, placeholders.length() - 1);
        // There is no profileId or markForDeletion filter, so matching rows of every profile,
        // including marker rows, are deleted.
        final int deleted = cr.delete(Profiles.CONTENT_URI_WISHLIST,
                "ean IN (" + placeholders + ")", eanList.toArray(new String[0]));

        if (D.D) Log.d(TAG, "removePurchasedItemFromWishList deleted = " + deleted + " ean = " + ean);
        return deleted;
    }

    public static void syncProfile(final Context context)
    {
        // Clears the refresh flag, marks the user-profile category on the shared usage sync data,
        // then broadcasts the sync request.
        syncProfileAfterProfileRefresh = false;
        
        LocalyticsUtils.getInstance().syncData.userprofileCategory = true;
        
        // The extra carries the numeric value of the USERPROFILES sync category, the same extra
        // userProfileRefresh sends.
        final Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.USERPROFILES.getNumber());
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    // *****************************************************************************************
    // Other db methods of queries

    public static int getProfileCountBlocking(Context context)
    {
        int count = 0;


        // No selection, so every profile row is counted. A null cursor gives 0.
        Cursor cr = context.getContentResolver().query(Profiles.CONTENT_URI_CLIENT,
                new String[]
                {
                    "count(*) AS count"
                }, null ,
                null, null);

        if (cr != null)
        {
            if (cr.moveToFirst())
            {
                count = cr.getInt(0);
            }
            cr.close();
        }
        return count;
    }

    public static Set<Long> getProfileIds(Context context)
    {
        final Set<Long> profileIds = new HashSet<Long>();
        // Collected into a set, so duplicate ids from the provider collapse into one entry.
        final Cursor cursor = context.getContentResolver().query(Profiles.CONTENT_URI_CLIENT, new String[] {
                "profileId"
        }, null, null,
                null);
        if (cursor != null)
        {
            final int idColumn = cursor.getColumnIndex("profileId");
            if (cursor.moveToFirst())
            {
                do
                {
                    profileIds.add(cursor.getLong(idColumn));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return profileIds;
    }

    // *****************************************************************************************
    // Public static utilities

    // Return a cursor on the current profile. If the user is signed out this will be an invalid profile. Therefore the
    // caller needs to make a check on the return value of [ profiles.getLong(profiles.getColumnIndex("profileId")) ]
    // to determine if the user is currently signed in or not.
    private static Cursor queryCurrentProfile(final ContentResolver cr)
    {
        // Picks every row whose userid is not -1. Callers read only the first row.
        return cr.query(Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, "userid!=-1", null,
                null);
    }

    public static ProfileInfo getCurrentProfileInfo(final ContentResolver cr)
    {
        // Returns a default ProfileInfo with id 0 when there is no current row or the query fails.
        // The cursor is closed in the finally block on every path.
        final ProfileInfo info = new ProfileInfo();
        Cursor c = null;

        try
        {
            c = queryCurrentProfile(cr);
            if (c != null && c.moveToFirst())
            {
                info.id = c.getInt(c.getColumnIndex("profileId"));
                info.type = c.getInt(c.getColumnIndex("type"));
                info.firstName = c.getString(c.getColumnIndex("firstName"));
                info.avatarUrl = c.getString(c.getColumnIndex("avatarLocalUrl"));
                info.birthdate = c.getLong(c.getColumnIndex("birthDate"));
            }
        }
        catch (Exception e)
        {
            final String mesg = "getCurrentProfileInfo(): Failed. " + e.getMessage();
            Log.d(TAG, mesg);
            CrashTracker.leaveBreadcrumb(mesg);
        }
        finally
        {
            // Runs on success, miss and exception alike, so the cursor never outlives this call.
            if (c != null)
            {
                c.close();
            }
        }
        return info;
    }

    /**
     * If a profile exists then returns the related profileId; otherwise the profileId from
     * the deferred singin 
     */
    public static long getCurrentProfileIdOrDeferredSigninProfileId(final Context cntx)
    {
        long profileId = getCurrentProfileInfo(cntx.getContentResolver()).getId();
        // An id of 0 means no current profile, so the id comes from DeferredSignin instead.
        if (profileId == 0 )
        {
            profileId = DeferredSignin.getDeferredProfileId(cntx);            
        }
        return profileId;
    }

    public static boolean isCurrentProfileChild(final Context context)
    {
        final Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(context.getContentResolver());
        // With no current profile (id 0) the answer is false, because the default type 0 is never
        // a child.
        if (profileInfo.getId() == 0)
        {
            return false;
        }
        else
        {
            return profileInfo.isChild();
        }
    }

    public static int getAvatarId(long profileId, final ContentResolver cr)
    {
        // Returns the avatarId from the profile's preferences row, or 0 when there is no row or
        // the cursor is null.
        Cursor c =  cr.query(Profiles.CONTENT_URI_PREFS, new String[] {
            "avatarId"
        }, "profileId=?", new String [] {
            String.valueOf(profileId)
        }, null);

        int avatarId = 0;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                avatarId = c.getInt(c.getColumnIndex("avatarId"));
            }

            c.close();
        }
        return avatarId;
    }

    public static String getAndroidDrawableScheme()
    {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + NookApplication.getContext().getPackageName()+ "/drawable/";
    }

    public static String getDefaultAvatarUriFromDrawable(final int profileType)
    {
        // For example, type 2 yields ".../drawable/bn_profile_child_default", and any other type
        // yields ".../drawable/bn_profile_default".
        return getUriToDrawable(0, getDefaultAvatarDrawableName(profileType));
    }

    public static String getUriToDrawable(int drawableId, String drawableName)
    {
        // With no name given, drawableId is treated as a profile type and mapped to the matching
        // default avatar name.
        if (drawableName == null)
        {        
            return getAndroidDrawableScheme() + getDefaultAvatarDrawableName(drawableId);
        }
        else
        {
            return getAndroidDrawableScheme() + drawableName;
        }
    }

    public static ArrayList<Integer> findBuiltinAvatarResIds(final Context cntx)
    {
        int resourceId = 0;
        int i = 1;
        final ArrayList<Integer> builtinIds = new ArrayList<Integer>();
        while (true)
        {
            // Probes bn_avatar_builtin1, 2, 3 and so on until getIdentifier returns 0 for a
            // missing resource. The list then holds the ids of a gap-free run starting at 1.
            resourceId = getDrawableId(cntx, "bn_avatar_builtin" + i);
            if (resourceId == 0) break;

            builtinIds.add(resourceId);
            i += 1;
        }

        final File socialAvatarPath = new File(SOCIAL_AVATAR_PATH);

        // When the social avatar directory exists, the id of bn_profile_default is appended, which
        // makes the list one entry longer.
        if (socialAvatarPath.exists())
        {
            Log.d(TAG, " Social Avatar Exist. Adding dummy resource id for the exsiting list of built-in ids");
            Collections.addAll(builtinIds, getDrawableId(cntx, "bn_profile_default"));
        }
        else
        {
            Log.d(TAG, "No Social Avatar Downloaded");
        }
        return builtinIds;
    }

    private static int getDrawableId(final Context context, String resName)
    {
        return context.getResources().getIdentifier(resName, "drawable",
                context.getPackageName());
    }

    /**
     * Mapping: 0 gives null; 1 to 18 give bn_avatar_builtinN; 19 gives the social avatar file URI;
     * anything else is negated and used as a profile type. The default ids -2 and -1 from
     * getDefaultAvatarId thus give the child and adult defaults.
     */
    public static String getBuiltInAvatarDrawableUri(final int avatarId)
    {
        if (avatarId == 0)
        {
            return null;
        }
        else if (avatarId > 0  
                && avatarId < 19)
        {
            return getUriToDrawable(0, "bn_avatar_builtin" + avatarId);
        }
        else if (avatarId == 19)
        {
                return getSocialAvatarUri();
        }
        else
        {
            // For example, -2 becomes type 2 and maps to bn_profile_child_default. Values above
            // 19, such as 20, become -20 and fall to bn_profile_default.
            return getUriToDrawable(-1 * avatarId, null);
        }
   }

    public static String getSocialAvatarUri()
    {
        String socialAvatarFile = SOCIAL_AVATAR_PATH + "social_avatar" + ".png";
        File avatar = new File(socialAvatarFile);
        String filePath =  Uri.fromFile(avatar).toString();
        return filePath;
    }


    // *****************************************************************************************
    // General static utilities

    public static int computeAge(Calendar birthday)
    {
        // The copy is stepped a year at a time while it is not after today, starting from -1. For
        // a birthday 23 years and 11 months ago, the copy stays on or before today for 24 steps,
        // giving -1 + 24 = 23.
        int age = -1;
        final Calendar today = Calendar.getInstance();
        // Work on a copy so the caller's calendar is left untouched
        final Calendar date = (Calendar) birthday.clone();
        while(!date.after(today))
        {
            date.add(Calendar.YEAR, 1);
            age++;
        }
        // A birthday in the future never enters the loop, so -1 is clamped to 0.
        return Math.max(0, age);
    }

    // To be implemented by anything that wants to be told about profile switches.
    public abstract static class ProfileSwitchedListener
    {
        /**
         * Non-null exactly while the listener is registered. The register and unregister methods
         * use it as the registered state.
         */
        private BroadcastReceiver mBroadcastReceiver;
        private long mCurrentProfileId;

        public ProfileSwitchedListener()
        {
            // Starts below any real id, so the first intent carrying a profileId fires
            // profileChanged. An intent without the extra also reads Long.MIN_VALUE and is
            // ignored.
            mCurrentProfileId = Long.MIN_VALUE;
        }

        abstract public void profileChanged(long profileId, int type, String firstName);
    }

    public static void registerProfileSwitchedListener(final Context cntx, final ProfileSwitchedListener listener)
    {
        // Registering the same listener twice is rejected, because the second receiver would
        // overwrite the first one's reference.
        if (listener.mBroadcastReceiver != null)
        {
            throw new IllegalArgumentException("This listener is already registered");
        }

        listener.mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleProfileSwitchedIntent(intent, listener);
            }
        };

        // The receiver must be assigned before registerInternal, which registers it only when
        // non-null.
        registerInternal(cntx, listener);
    }

    static private void handleProfileSwitchedIntent(final Intent intent, final ProfileSwitchedListener listener)
    {
        // Missing extras default to Long.MIN_VALUE for the id, 0 for the type and null for the
        // name.
        final long thisProfileId = intent.getLongExtra("profileId", Long.MIN_VALUE);
        final int type = intent.getIntExtra("profileType", 0);
        final String firstName = intent.getStringExtra("profileName");

        // Fires only when the id differs from the last one seen. The sticky intent handled during
        // registration, and delivered again to the new receiver, therefore produces one callback,
        // not two.
        if (listener.mCurrentProfileId != thisProfileId)
        {
            listener.mCurrentProfileId = thisProfileId ;
            listener.profileChanged(thisProfileId, type, firstName);
        }
    }

    static private void registerInternal(final Context cntx, final ProfileSwitchedListener listener)
    {
        // Registering a null receiver returns the current sticky intent without registering
        // anything. This gives the listener the current profile right away.
        final Intent sticky = cntx.registerReceiver(null, new IntentFilter(
                "com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
        final boolean handledStickyBroadcast = sticky != null;
        if (handledStickyBroadcast)
        {
            handleProfileSwitchedIntent(sticky, listener);
        }
        else
        {
            if (D.D) Log.d(TAG, "Sticky profile intent not found, loading it slowly and telling Profiles to send it for the benefit of others");
        }

        // Register the receiver for future changes
        if (listener.mBroadcastReceiver != null)
        {
            // Registers the real receiver for later switches. Android also hands it the sticky
            // intent, which the id check in handleProfileSwitchedIntent filters out.
            cntx.registerReceiver(listener.mBroadcastReceiver, new IntentFilter(
                    "com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
        }
    }

    public static void unregisterProfileSwitchedListener(final Context cntx, final ProfileSwitchedListener listener)
    {
        // Unregistering a listener that is not registered does nothing.
        if (listener.mBroadcastReceiver != null)
        {
            Log.d(TAG, "unregisterProfileSwitchedListener");

            cntx.unregisterReceiver(listener.mBroadcastReceiver);
            // Cleared so the same listener can be registered again later.
            listener.mBroadcastReceiver = null;
        }
    }

    public static void switchToProfileBlocking(Context context, long newProfileId, long oldProfileId)
    {
        // When SystemUtils reports switching as unavailable, neither row is changed.
        if(!SystemUtils.isProfileSwitchable(context))
        {
            return;
        }
        // Both updates run inside one lock on Profile.class, so two calls to this method in one
        // process cannot interleave their writes.
        synchronized(Profile.class)
        {
            ContentValues values = new ContentValues();
            values.put("userid", 0);
            context.getContentResolver().update(Profiles.CONTENT_URI_CLIENT, values,
                    "profileId" + "=?", new String[] {String.valueOf(oldProfileId)});
            
            values = new ContentValues();
            values.put("userid", -1);
            context.getContentResolver().update(Profiles.CONTENT_URI_CLIENT, values,
                    "profileId" + "=?", new String[] {String.valueOf(newProfileId)});
        }       
    }

    public static void upsertForProfileBlocking(Context c, long profileId, Uri uri, ContentValues values)
    {
        if (D.D) Log.d(TAG, "upsertForProfileBlocking " + uri);

        // Updates the rows matching the profile, and inserts only when none matched.
        int updated = c.getContentResolver().update(uri, values, "profileId=?", new String[] {
                String.valueOf(profileId)
        });

        if (updated == 0)
        {
            // The caller's ContentValues gains a profileId entry here, and that change persists
            // after the call.
            values.put("profileId", profileId);
            c.getContentResolver().insert(uri, values);
        }
    }

    public static void userProfileRefresh(final Context context)
    {
        Log.d(TAG, "make userprofile sync to get the wishlist items from cloud ");
        // Set before the broadcast so the flag is already true when the sync request goes out.
        syncProfileAfterProfileRefresh = true;
        final Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.USERPROFILES.getNumber());
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    public static void mergeDBAfterWishlistConflict(final Context context)
    {
        final ProfileInfo profileInfo = getCurrentProfileInfo(context.getContentResolver());
        final long profileId =  profileInfo.getId();
        
        Log.d(TAG, " mergeDBAfterWishlistConflict");
        // Re-applies the last ean added by addToWishList to the current profile, which may be 0
        // when no one is signed in.
        if(addWishlistEans.size() > 0)
        {
            Log.d(TAG, "Add to wishlist size " + addWishlistEans.size());
            final ContentValues values = new ContentValues();
            values.put("ean", addWishlistEans.get(0));
            values.put("profileId", profileId);
            values.put("markForDeletion", 0);
            context.getContentResolver().insert(Profiles.CONTENT_URI_WISHLIST,
                    values);
        }

        if(removeWishlistEans.size() > 0)
        {
            Log.d(TAG, "Remove wishlist items " + removeWishlistEans.size());
            // Deletes the last removed ean outright, with no markForDeletion=1 row, unlike
            // removeFromWishListByProfileId.
            int deleted = context.getContentResolver().delete(Profiles.CONTENT_URI_WISHLIST,
                    "profileId=? AND ean=?", new String[] {
                            String.valueOf(profileId), removeWishlistEans.get(0)
                    });
            Log.d(TAG, "Deleted successfully from DB after conflict"+(deleted > 0));
        }
        // Both lists are replaced whether or not they were used, so a later conflict replays
        // nothing until new edits occur.
        addWishlistEans = new ArrayList<String>();
        removeWishlistEans  = new ArrayList<String>();
    }

    public static String getDefaultAvatarDrawableName(int profileType)
    {
        // Only type 2 gets the child image. Types 0, 1 and any unknown value get the adult
        // default.
        if (profileType == 2)
        {
            return "bn_profile_child_default";
        }
        else
        {
            return "bn_profile_default";
        }
    }

    public static int getDefaultAvatarId(int profileType)
    {
        // These negative ids feed back through getBuiltInAvatarDrawableUri, which negates them
        // into profile types.
        if (profileType == 2)
        {
            return -2;
        }
        else
        {
            return -1;
        }
    }

    // *****************************************************************************************
    // Public static nested classes

    public static class PermissionsAndPreferences
    {
        /**
         * Filled directly by Profile's static populate method. It holds only column names whose
         * value counted as true.
         */
        private final HashSet<String> mSet = new HashSet<String>();
        private final long mProfileId;

        public PermissionsAndPreferences(long profileId)
        {
            mProfileId = profileId;
        }

        /** @returns true if a corresponding entry exists within the table and if false is not a legal value
         * such as true or 1 */
        public boolean isSet(String column)
        {
            // True only if the column was read and its value was "true" (any case) or "1".
            return mSet.contains(column);
        }

        public long getProfileId()
        {
            return mProfileId;
        }

        @Override
        public String toString()
        {
            return "PermissionsAndPreferences{" + "mProfileId=" + mProfileId + ", mSet=" + mSet + '}';
        }
    }

    /**
     * A plain value copy of a profile row that stays usable after its cursor closes. It can be
     * passed between components as a Parcelable.
     */
    public static class ProfileInfo implements Parcelable, ProfilesStorage.Profile
    {
        public long id ;
        public int type ;
        public String firstName ;
        public String avatarUrl ;
        public long birthdate;

        public ProfileInfo()
        {
            // With these defaults, an empty ProfileInfo reports id 0 and type 0, so isPrimary and
            // isAdult return true for it. birthdate stays 0, the epoch.
            id = 0;
            type = 0;
            firstName = null;
            avatarUrl = null;
        }

        public long getId()
        {
            return id;
        }

        public int getType()
        {
            return type;
        }

        /**
         * Types 0 and 1 count as adult, and type 2 or any other value does not.
         */
        public boolean isAdult()
        {
            return (type == 1 || type == 0);
        }

        public boolean isNonPrimaryAdult()
        {
            return (type == 1);
        }

        public boolean isChild()
        {
            return (type == 2);
        }

        public boolean isPrimary()
        {
            return (type == 0);
        }

        public String getFirstName()
        {
            return firstName;
        }

        public String getAvatarUrl()
        {
            return avatarUrl;
        }

        /**
         * Same whole-year count as Profile.getAgeInYears. An unset birthdate of 0 counts years
         * from the epoch.
         */
        public int getAge()
        {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(birthdate);
            return computeAge(c);
        }

        @Override
        public String toString()
        {
            return "id = " + id+ ", type = " + type + ", firstName=" + firstName;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Written as long, int, String, String, long. CREATOR must read in exactly this order,
            // or every field after the first mismatch is misread.
            dest.writeLong(this.id);
            dest.writeInt(this.type);
            dest.writeString(this.firstName);
            dest.writeString(this.avatarUrl);
            dest.writeLong(this.birthdate);
      }

        public static final Creator<ProfileInfo> CREATOR = new Creator<ProfileInfo>() {
            // Rebuilds the fields in the same order writeToParcel wrote them.
            public ProfileInfo createFromParcel(Parcel source) {
                ProfileInfo profileInfo = new ProfileInfo();
                profileInfo.id = source.readLong();
                profileInfo.type = source.readInt();
                profileInfo.firstName = source.readString();
                profileInfo.avatarUrl = source.readString();
                profileInfo.birthdate = source.readLong();
                return profileInfo;
              }

            public ProfileInfo[] newArray(int size)
            {
                return new ProfileInfo[size];
            }
        };
    }
}
