package display;

/**
 * The size and density of the display that the reader lays pages out for.
 */
public class DisplayConfig {
    private final int width;
    private final int height;
    private final int densityDpi;

    public DisplayConfig(int width, int height, int densityDpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDensityDpi() {
        return densityDpi;
    }
}
