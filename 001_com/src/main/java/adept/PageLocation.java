package adept;

/**
 * A page of the open document as the engine names it: its location and its page number.
 */
public class PageLocation {
    private final String location;
    private final int page;

    public PageLocation(String location, int page) {
        this.location = location;
        this.page = page;
    }

    public String getLocation() {
        return location;
    }

    public int getPage() {
        return page;
    }

    /** True when the engine gave a location and a page for it. */
    public boolean isValid() {
        return location != null && !location.isEmpty() && page >= 0;
    }
}
