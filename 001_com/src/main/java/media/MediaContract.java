package media;

import android.net.Uri;

import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

/**
 * The sideloaded media contract: the docs rows of files found on the device's storage.
 */
public final class MediaContract {

    /**
     * Path segment of the docs rows that stand for a file not yet on the device; such rows are
     * left out of the profile entitlement updates.
     */
    public static String sPlaceHolderPath = "/.placeholder/";

    /** The docs rows of the sideloaded files. */
    public static final Uri CONTENT_URI = PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI;

    private MediaContract() {
    }
}
