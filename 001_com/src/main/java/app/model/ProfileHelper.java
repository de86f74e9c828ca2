package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profiles;

import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in account and its current profile, read from the profiles provider. The current
 * profile is the one row whose userid is not -1; with nobody signed in there is none, and the
 * state has profile id 0.
 */
public final class ProfileHelper {
    private static final String TAG = "ProfileHelper";

    /**
     * Profile types: 0 the primary adult, 1 another adult, 2 a child
     */
    public static final int TYPE_PRIMARY = 0;
    public static final int TYPE_ADULT = 1;
    public static final int TYPE_CHILD = 2;

    private final ContentResolver mResolver;

    private ProfileHelper(ContentResolver resolver) {
        mResolver = resolver;
    }

    public static ProfileHelper getInstance(ContentResolver resolver) {
        return new ProfileHelper(resolver);
    }

    public long getCurrentProfileId() {
        return getAccountState(mResolver).getProfileId();
    }

    public boolean isChildProfile() {
        return getAccountState(mResolver).isChildProfile();
    }

    /**
     * The current profile; an empty state when nobody is signed in or the query fails
     */
    public static AccountState getAccountState(ContentResolver resolver) {
        AccountState state = new AccountState();
        if (resolver == null) {
            return state;
        }
        try (Cursor c = resolver.query(Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, "userid!=-1", null, null)) {
            if (c != null && c.moveToFirst()) {
                state.profileId = c.getLong(c.getColumnIndexOrThrow("profileId"));
                state.profileType = c.getInt(c.getColumnIndexOrThrow("type"));
                state.name = c.getString(c.getColumnIndexOrThrow("firstName"));
                state.accountId = c.getLong(c.getColumnIndexOrThrow("userid"));
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getAccountState: " + e);
        }
        readRestrictions(resolver, state);
        return state;
    }

    public static AccountState getCurrentProfile(ContentResolver resolver) {
        return getAccountState(resolver);
    }

    public static AccountState loadProfile(ContentResolver resolver) {
        return getAccountState(resolver);
    }

    public static AccountState getProfile(ContentResolver resolver) {
        return getAccountState(resolver);
    }

    public static AccountState getProfile(Context context) {
        return getAccountState(context.getContentResolver());
    }

    /**
     * The profile with this id, current or not; an empty state when there is none
     */
    public static AccountState getProfile(Context context, long profileId) {
        AccountState state = new AccountState();
        try (Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI_CLIENT, Profiles.DEFAULT_PROFILE_PROJECTION, "profileId=?", new String[]{String.valueOf(profileId)}, null)) {
            if (c != null && c.moveToFirst()) {
                state.profileId = c.getLong(c.getColumnIndexOrThrow("profileId"));
                state.profileType = c.getInt(c.getColumnIndexOrThrow("type"));
                state.name = c.getString(c.getColumnIndexOrThrow("firstName"));
                state.accountId = c.getLong(c.getColumnIndexOrThrow("userid"));
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getProfile: " + e);
        }
        readRestrictions(context.getContentResolver(), state);
        return state;
    }

    public static Set<Long> getProfileIds(Context context) {
        Set<Long> profileIds = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI_CLIENT, new String[]{"profileId"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                profileIds.add(c.getLong(0));
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getProfileIds: " + e);
        }
        return profileIds;
    }

    public static long getCurrentProfileId(Context context) {
        return getAccountState(context.getContentResolver()).getProfileId();
    }

    /** The number of profiles of the signed-in account. */
    public static int getProfileCount(Context context) {
        return getProfileIds(context).size();
    }

    public static boolean isSignedIn(Context context) {
        return getAccountState(context.getContentResolver()).isSignedIn();
    }

    public static boolean isKidsProfile(Context context) {
        return getAccountState(context.getContentResolver()).isKidsProfile();
    }

    /**
     * The built-in default avatar of a profile type: -2 for a child, -1 for an adult
     */
    public static int getDefaultAvatarId(int profileType) {
        return profileType == TYPE_CHILD ? -2 : -1;
    }

    /**
     * The profile's permissions and preferences that are on
     */
    public static FeatureFlags getFeatureFlags(Context context, long profileId) {
        FeatureFlags flags = new FeatureFlags();
        readFlags(context.getContentResolver(), Profiles.CONTENT_URI_PERMISSIONS, profileId, flags.mEnabled);
        readFlags(context.getContentResolver(), Profiles.CONTENT_URI_PREFS, profileId, flags.mEnabled);
        return flags;
    }

    /**
     * A child profile may share and use social features only where its permissions allow it;
     * adult profiles have no such restrictions
     */
    private static void readRestrictions(ContentResolver resolver, AccountState state) {
        if (!state.isChildProfile()) {
            return;
        }
        Set<String> permissions = new HashSet<>();
        readFlags(resolver, Profiles.CONTENT_URI_PERMISSIONS, state.profileId, permissions);
        state.restrictionFlags = (permissions.contains("share") ? 0 : AccountState.RESTRICT_SHARE)
                | (permissions.contains("social") ? 0 : AccountState.RESTRICT_SOCIAL);
    }

    /**
     * A column counts as on when its value is "true" (in any case) or "1"
     */
    private static void readFlags(ContentResolver resolver, android.net.Uri uri, long profileId, Set<String> enabled) {
        try (Cursor c = resolver.query(uri, null, "profileId=?", new String[]{String.valueOf(profileId)}, null)) {
            if (c != null && c.moveToFirst()) {
                for (String column : c.getColumnNames()) {
                    String value = c.getString(c.getColumnIndex(column));
                    if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                        enabled.add(column);
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "readFlags " + uri + ": " + e);
        }
    }

    public static class FeatureFlags {
        final Set<String> mEnabled = new HashSet<>();

        public boolean isEnabled(String flag) {
            return mEnabled.contains(flag);
        }
    }

    /**
     * A profile of the signed-in account. Children's profiles are restricted
     */
    public static class AccountState {
        public long profileId = 0;
        public long accountId = -1;
        public int profileType = TYPE_PRIMARY;
        public String name = null;
        /** Bits of the features that the profile's permissions withhold */
        public int restrictionFlags = 0;
        public static final int RESTRICT_SHARE = 1;
        public static final int RESTRICT_SOCIAL = 2;

        /** The reader's column mode in the account's settings: 0 automatic, 1 two columns in landscape, 2 one column */
        public int getLayoutMode() {
            return reader.state.DeviceHelper.getColumnMode(com.bn.nook.app.NookApplication.getContext(), accountId);
        }

        public long getProfileId() {
            return profileId;
        }

        public long getId() {
            return profileId;
        }

        /**
         * The profile that the library filters on
         */
        public long getDsnId() {
            return profileId;
        }

        public long getAccountId() {
            return accountId;
        }

        public int getProfileType() {
            return profileType;
        }

        public String getName() {
            return name;
        }

        public String getProfileName() {
            return name;
        }

        public boolean isSignedIn() {
            return profileId != 0;
        }

        /** No one is signed in: the device is used as a guest, with no account. */
        public boolean isGuest() {
            return !isSignedIn();
        }

        /** The name that the screens show for the profile. */
        public String getDisplayName() {
            return name;
        }

        public boolean isChildProfile() {
            return profileType == TYPE_CHILD;
        }

        public boolean isChild() {
            return isChildProfile();
        }

        /**
         * A profile that is offered only its own lists, not those of the account's other
         * profiles: a child's
         */
        public boolean isSingleProfile() {
            return isChildProfile();
        }

        public boolean isKidsProfile() {
            return isChildProfile();
        }

        public boolean isChildMode() {
            return isChildProfile();
        }

        public boolean isRestricted() {
            return isChildProfile();
        }

        public int getRestrictionFlags() {
            return restrictionFlags;
        }

        public boolean isSharingAllowed() {
            return (restrictionFlags & RESTRICT_SHARE) == 0;
        }

        public boolean isSocialAllowed() {
            return (restrictionFlags & RESTRICT_SOCIAL) == 0;
        }

        public boolean isAdult() {
            return profileType == TYPE_PRIMARY || profileType == TYPE_ADULT;
        }

        public boolean isPrimary() {
            return profileType == TYPE_PRIMARY;
        }
    }
}
