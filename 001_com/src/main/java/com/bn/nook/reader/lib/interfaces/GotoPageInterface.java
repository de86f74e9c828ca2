/*
 * Single-method callback that records a location pointer string in a history.
 */
package com.bn.nook.reader.lib.interfaces;

public interface GotoPageInterface {
    void addHistory(String pointer);
}
