package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Entitlements;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which titles each profile is entitled to, as the library, the profiles and the shop ask it: a
 * title is in a profile's library while the profile's entitlement row for it is entitled. Reads
 * and writes the entitlements table through {@link Entitlements}.
 */
public final class EntitlementChecker {

    private EntitlementChecker() {
    }

    public static Uri getContentUri() {
        return Entitlements.CONTENT_URI;
    }

    public static boolean isEntitled(ContentResolver resolver, long profileId, String ean) {
        return Entitlements.isEntitledBlocking(resolver, profileId, ean);
    }

    public static boolean hasEntitlement(ContentResolver resolver, long profileId, String ean) {
        return isEntitled(resolver, profileId, ean);
    }

    public static boolean isInLibrary(ContentResolver resolver, long profileId, String ean) {
        return isEntitled(resolver, profileId, ean);
    }

    /**
     * The entitled products of a profile, subscriptions left out
     */
    public static int countEntitlements(ContentResolver resolver, String profileId) {
        return Entitlements.queryEntitlementProductCount(resolver, profileId);
    }

    /**
     * Gives the profile the titles of a SQL list of EANs, through the cloud service
     */
    public static boolean assignToProfile(Context context, String eanList, long profileId) {
        return Entitlements.insertEntitlements(context, eanList, profileId);
    }

    public static void removeFromProfile(Context context, long profileId, Set<String> eans) {
        Entitlements.deleteEntitlements(context, profileId, eans);
    }

    /**
     * Takes the titles of a comma-separated list of EANs from the profile
     */
    public static void removeEntitlements(Context context, String eanList, long profileId) {
        Set<String> eans = new HashSet<>();
        if (!TextUtils.isEmpty(eanList)) {
            for (String ean : eanList.split(",")) {
                if (!ean.trim().isEmpty()) {
                    eans.add(ean.trim());
                }
            }
        }
        removeFromProfile(context, profileId, eans);
    }

    /**
     * Entitles (or not) the profile to a sideloaded document
     */
    public static void updateForProfile(boolean entitled, long profileId, String ean) {
        updateLocalProfiles(entitled, Collections.singleton(profileId), Collections.singleton(ean));
    }

    /**
     * Entitles (or not) each profile to each sideloaded document
     */
    public static void updateLocalProfiles(boolean entitled, Set<Long> profileIds, Set<String> eans) {
        Context context = NookApplication.getContext();
        for (String ean : eans) {
            Entitlements.updateSideLoadedEntitlements(context, profileIds, ean, entitled ? 1 : 0);
        }
    }
}
