package refresh;

/**
 * The e-paper panel's update waveforms, as EpdUtils hands them to the view refresh.
 */
public final class WaveformMode {
    /** Full update with flashing: clears ghosting. */
    public static final int GC16 = 2;
    /** Fast partial update for page turns. */
    public static final int DU = 1;

    private WaveformMode() {
    }

    public static int getDefault() {
        return GC16;
    }
}
