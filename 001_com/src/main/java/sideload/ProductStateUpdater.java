package sideload;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.constants.ShopItems.Mappings;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;

/**
 * Keeps the shop's product states (the products the shop screens fetched) in step with the
 * screens that show them.
 */
public final class ProductStateUpdater {

    private ProductStateUpdater() {
    }

    /**
     * A store screen stopped: the products it fetched are dropped, so the next screen reads their
     * states afresh.
     */
    public static void onActivityStopped(Activity activity) {
        Products.releasePurchasableProductCache();
    }

    /** Whether the current profile's wishlist in the shop's cache holds any product. */
    public static boolean hasWishlistItems(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String profileId = String.valueOf(Profile.getCurrentProfileInfo(resolver).getId());
        try (Cursor c = resolver.query(Mappings.CONTENT_URI, new String[]{"count(*) AS count"},
                "relation=3 AND parent_id='My Wishlist' AND extra=?", new String[]{profileId}, null)) {
            return c != null && c.moveToFirst() && c.getInt(0) > 0;
        }
    }
}
