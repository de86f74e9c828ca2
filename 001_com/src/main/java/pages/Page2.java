package pages;

/**
 * One page of the open book as the page controller lists it: its index, its start location and
 * its label.
 */
public class Page2 {
    private final int index;
    private final String location;
    private final String label;
    private boolean visible = true;

    public Page2(int index, String location, String label) {
        this.index = index;
        this.location = location;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public String getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
