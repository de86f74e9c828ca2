package pages;

import app.reader.addon.AddOnManager;

/**
 * Whether the pages of the open book are laid out: the add-ons are told when the pages are
 * laid out again (message 11).
 */
public class PageLoader {
    private final AddOnManager addOns;
    private boolean ready;

    public PageLoader(AddOnManager addOns) {
        this.addOns = addOns;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The pages are laid out again: they are not ready until the engine has them, and come back
     * as the page that the engine is on (message 33, a page event).
     */
    public void resetPages() {
        setReady(false);
        addOns.sendMessageWithArg(11, 0);
        addOns.getActivity().sendReaderMessage(33, 0, 0, null);
    }

    public void close() {
        setReady(false);
    }
}
