package oobeview;

import oobehost.OobeInterface;

/**
 * A first-run tutorial view of the reader, which tells its host when the user has finished it.
 */
public interface OobeView {
    void setOobeInterface(OobeInterface oobeInterface);
}
