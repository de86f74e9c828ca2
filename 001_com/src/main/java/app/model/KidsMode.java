package app.model;

import android.content.Context;

import com.bn.nook.model.product.Product;

/**
 * What a child's profile may do: it opens only the products that it is entitled to.
 */
public final class KidsMode {

    private KidsMode() {
    }

    /**
     * Whether the profile may open the product: any product for an adult's profile or none at
     * all, for a child's only those assigned to it.
     */
    public static boolean isAllowed(Context context, ProfileHelper.AccountState profile, Product product) {
        if (profile == null || !profile.isChildProfile() || product == null) {
            return true;
        }
        return EntitlementChecker.isEntitled(context.getContentResolver(), profile.getId(), product.getEan());
    }

    public static boolean isKidsProfile(int profileType) {
        return profileType == ProfileHelper.TYPE_CHILD;
    }

    /** Whether the current profile opens titles from the shop's pages: a child's opens them from its library. */
    public static boolean canOpenContent(Context context) {
        ProfileHelper.AccountState profile = ProfileHelper.getCurrentProfile(context.getContentResolver());
        return profile == null || !profile.isChildProfile();
    }
}
