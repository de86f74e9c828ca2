package bn.ereader.util;

/**
 * Folders of the app's own storage.
 */
public final class StoragePaths {

    /** Under the app's files folder: the copies of documents opened from the device's storage. */
    public static final String ADE_STORAGE_DIR = "/Digital Editions/";

    private StoragePaths() {
    }
}
