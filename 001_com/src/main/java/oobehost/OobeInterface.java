package oobehost;

/**
 * The host of a first-run tutorial view (an {@code oobeview.OobeView}): it is told when the user
 * skips or finishes the tutorial.
 */
public interface OobeInterface {
    void finishOobe();
}
