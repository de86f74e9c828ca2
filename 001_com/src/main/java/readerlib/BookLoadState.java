package readerlib;

/**
 * How far the open of a book has come: started, opened, first page shown.
 */
public class BookLoadState {
    private boolean started;
    private boolean opened;
    private boolean pageShown;

    public synchronized void setStarted() {
        started = true;
    }

    public synchronized void setOpened() {
        opened = true;
    }

    public synchronized void setPageShown() {
        pageShown = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized boolean isPageShown() {
        return pageShown;
    }

    public synchronized void reset() {
        started = false;
        opened = false;
        pageShown = false;
    }

    /** Starts the tracking of a new open. */
    public synchronized void restart() {
        reset();
        started = true;
    }
}
