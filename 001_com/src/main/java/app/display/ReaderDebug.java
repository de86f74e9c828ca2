package app.display;

/**
 * Whether the reader logs its page-turn decisions: in debug builds.
 */
public final class ReaderDebug {
    public static final boolean ENABLED = DebugFlags.DEBUG;

    private ReaderDebug() {
    }
}
