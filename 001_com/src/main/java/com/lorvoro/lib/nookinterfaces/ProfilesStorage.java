package com.lorvoro.lib.nookinterfaces;

/**
 * Read access to the device profiles.
 */
public interface ProfilesStorage {

    interface Profile {
        long getId();

        /**
         * @return true if the profile is a child profile
         */
        boolean isChild();

        int getType();

        String getFirstName();
    }

    /**
     * Returns the profile that is active at the time of the call.
     */
    Profile getCurrentProfile();
}
