package media;

/**
 * The sideloaded media contract: the docs rows of files found on the device's storage.
 */
public final class MediaContract {

    /**
     * Path segment of the docs rows that stand for a file not yet on the device; such rows are
     * left out of the profile entitlement updates.
     */
    public static String sPlaceHolderPath = "/.placeholder/";

    private MediaContract() {
    }
}
