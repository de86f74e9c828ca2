package app.model;

import android.net.Uri;

import com.bn.nook.model.profile.Profiles;

/**
 * The profiles provider's URIs under the names the shop screens use.
 */
public final class ProfileContract {

    /** The profiles; an observer of it with descendants sees every profile change. */
    public static final Uri CONTENT_URI = Profiles.CONTENT_URI;

    /** The profiles' permissions; its "shop" column lets a child's profile use the shop. */
    public static final Uri SHOP = Profiles.CONTENT_URI_PERMISSIONS;

    private ProfileContract() {
    }
}
