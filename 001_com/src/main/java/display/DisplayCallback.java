package display;

/**
 * Told when the reader's display configuration changes.
 */
public interface DisplayCallback {
    void onDisplayChanged(DisplayConfig config);
}
