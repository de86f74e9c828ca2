package reader.navigation;

/**
 * The JavaScript bridge that a page snapshot script calls back with the page drawn, as base64 PNG
 * data.
 */
public interface SnapshotCallback {

    void onSnapshot(String file);
}
