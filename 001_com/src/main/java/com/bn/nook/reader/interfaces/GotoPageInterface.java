package com.bn.nook.reader.interfaces;

/**
 * Implemented by the screen that owns the goto-page dialog and its history.
 */
public interface GotoPageInterface {
    /**
     * Add a history string (e.g. location, page number)
     * so that we can support history for the goto page dialog
     */
    public void addHistory( String location);
}
