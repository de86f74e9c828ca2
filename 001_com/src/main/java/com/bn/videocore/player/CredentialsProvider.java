/*
 * Holds a user ID and a password given at construction and returns them, as given, through the
 * locker credentials interface.
 */
package com.bn.videocore.player;

import com.norradex.videocore.player.IDeluxeLockerCredentialsProvider;

public final class CredentialsProvider implements
        IDeluxeLockerCredentialsProvider {
    private String pwd;
    private String uid;

    public CredentialsProvider(final String userID, final String password) {
        uid = userID;
        pwd = password;
    }

    @Override
    public String getTemporaryPassword() {
        return pwd;
    }

    @Override
    public String getUserID() {
        return uid;
    }
}
