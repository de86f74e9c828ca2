/*
 * Hands out the current profile by reading it through the context's content resolver on every
 * call, so callers always get a fresh lookup rather than a cached value.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.Context;

import com.lorvoro.lib.nookinterfaces.ProfilesStorage;

public class ProfilesStorageImpl implements ProfilesStorage {
    private static final String TAG = ProfilesStorageImpl.class.getSimpleName();
    private final Context mContext;

    public ProfilesStorageImpl(Context context) {
        mContext = context;
    }

    @Override
    public Profile getCurrentProfile() {
        // The result of getCurrentProfileInfo is returned as the interface's Profile type, with
        // nothing wrapped or converted.
        return com.bn.nook.model.profile.Profile.getCurrentProfileInfo(mContext.getContentResolver());
    }
}
