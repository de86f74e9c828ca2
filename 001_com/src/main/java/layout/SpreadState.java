package layout;

import java.util.Objects;

/**
 * How the EPUB3 reader lays out its pages: one page or spreads, the book's page progression,
 * orientation and flow, and whether the layout is locked. The reader keeps one to restore after
 * record mode, which shows single pages.
 */
public class SpreadState {

    public enum SpreadMode { AUTO, SINGLE }

    private final SpreadMode spreadMode;
    private final String pageProgression;
    private final String orientation;
    private final String flow;
    private boolean locked;

    public SpreadState(SpreadMode spreadMode, String pageProgression, String orientation, String flow) {
        this.spreadMode = spreadMode;
        this.pageProgression = pageProgression;
        this.orientation = orientation;
        this.flow = flow;
    }

    public SpreadState(SpreadState other) {
        this(other.spreadMode, other.pageProgression, other.orientation, other.flow);
        this.locked = other.locked;
    }

    public SpreadMode getSpreadMode() {
        return spreadMode;
    }

    public String getPageProgression() {
        return pageProgression;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getFlow() {
        return flow;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpreadState)) {
            return false;
        }
        SpreadState s = (SpreadState) o;
        return spreadMode == s.spreadMode && locked == s.locked && Objects.equals(pageProgression, s.pageProgression)
                && Objects.equals(orientation, s.orientation) && Objects.equals(flow, s.flow);
    }

    @Override
    public int hashCode() {
        return Objects.hash(spreadMode, pageProgression, orientation, flow, locked);
    }
}
