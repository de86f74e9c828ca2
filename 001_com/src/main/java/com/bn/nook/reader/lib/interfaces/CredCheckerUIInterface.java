/*
 * UI hooks for a credential check that show or hide it and return the entered password text.
 */
package com.bn.nook.reader.lib.interfaces;

public interface CredCheckerUIInterface {
    void onShow(int message);

    void onInit();

    void onHide();

    String getPasswordText();
}
