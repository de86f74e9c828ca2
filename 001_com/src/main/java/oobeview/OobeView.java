package oobeview;

import oobehost.OobeInterface;

/**
 * A first-run tutorial view of the reader, which tells its host when the user has finished it.
 */
public interface OobeView {
    void setOobeInterface(OobeInterface oobeInterface);

    /** The tutorial pages seen so far. */
    int getPageCompleted();

    int getTotalPages();
}
