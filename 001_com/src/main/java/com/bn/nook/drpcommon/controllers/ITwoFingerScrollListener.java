package com.bn.nook.drpcommon.controllers;

/**
 * Called at most once per two-finger scroll, when a finger lifts.
 */
public interface ITwoFingerScrollListener {
    /**
     * @param scrollUp true if the fingers moved up
     */
    public void onScroll(boolean scrollUp);
}
