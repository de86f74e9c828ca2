package com.bn.nook.cloud.profile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;

/**
 * Blocking reads and writes of the profiles provider (Profiles' URIs) for the profile set-up
 * screens. Call them off the main thread.
 */
public final class ProfileProvider {

    private ProfileProvider() {
    }

    /**
     * Makes the profile the current one: as in Profile, the current profile is the row whose
     * userid is not -1, and the others hold -1.
     */
    public static void updateProfileBlocking(Context context, long profileId) {
        ContentResolver resolver = context.getContentResolver();
        synchronized (Profile.class) {
            ContentValues previous = new ContentValues();
            previous.put("userid", -1);
            resolver.update(Profiles.CONTENT_URI_CLIENT, previous, "userid!=-1 AND profileId!=?",
                    new String[] {String.valueOf(profileId)});
            ContentValues current = new ContentValues();
            current.put("userid", 0);
            resolver.update(Profiles.CONTENT_URI_CLIENT, current, "profileId=?",
                    new String[] {String.valueOf(profileId)});
        }
    }

    /**
     * Writes the given properties of a profile; a null name or gender and a zero birth date are
     * left as they are. The avatar id (0 for none) is kept in the profile's preferences.
     */
    public static void updateProfileBlocking(Context context, long profileId, String firstName,
            long birthDate, String gender, int avatarId) {
        ContentValues values = new ContentValues();
        if (firstName != null) {
            values.put("firstName", firstName);
        }
        if (birthDate != 0) {
            values.put("birthDate", birthDate);
        }
        if (gender != null) {
            values.put("gender", gender);
        }
        String avatarUri = Profile.getBuiltInAvatarDrawableUri(avatarId);
        if (avatarUri != null) {
            values.put("avatarLocalUrl", avatarUri);
        }
        context.getContentResolver().update(Profiles.CONTENT_URI_CLIENT, values, "profileId=?",
                new String[] {String.valueOf(profileId)});
        ContentValues prefs = new ContentValues();
        prefs.put("avatarId", avatarId);
        Profile.upsertForProfileBlocking(context, profileId, Profiles.CONTENT_URI_PREFS, prefs);
    }

    /**
     * Renames a profile; the change goes to the cloud with the next sync of the profiles. The
     * current profile is the same row as the others, so isCurrent changes nothing here.
     */
    public static void updateProfileNameBlocking(Context context, long profileId, boolean isCurrent, String firstName) {
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        context.getContentResolver().update(Profiles.CONTENT_URI_CLIENT, values, "profileId=?",
                new String[] {String.valueOf(profileId)});
    }

    /**
     * Gives a profile another built-in avatar (0 for none), as updateProfileBlocking does.
     */
    public static void updateProfileAvatarBlocking(Context context, long profileId, boolean isCurrent, int avatarId) {
        updateProfileBlocking(context, profileId, null, 0, null, avatarId);
    }

    /**
     * Whether a profile of the type exists (type 0 is the master profile).
     */
    public static boolean hasProfileTypeBlocking(ContentResolver resolver, int type) {
        Cursor cursor = resolver.query(Profiles.CONTENT_URI_CLIENT, new String[] {"count(*) AS count"},
                "type=?", new String[] {String.valueOf(type)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
