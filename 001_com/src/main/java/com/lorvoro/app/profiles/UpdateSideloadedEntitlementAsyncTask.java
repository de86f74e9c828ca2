/*
 * Updates sideloaded-content entitlements for profile ids off the main thread, applying the one
 * entitled flag fixed at construction to every id passed to execute.
 */
package com.lorvoro.app.profiles;

import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Entitlements;

import java.util.Arrays;

public class UpdateSideloadedEntitlementAsyncTask extends AsyncTask<Long, Void, Void> {

    private boolean mIsEntitled;

    public UpdateSideloadedEntitlementAsyncTask(boolean isEntitled) {
        super();
        mIsEntitled = isEntitled;
    }

    @Override
    protected Void doInBackground(Long... profileIds) {
        // All varargs ids go in as one list, so a single execute call covers several profiles.
        Entitlements.updateSideloadedEntitlementsForProfile(
            NookApplication.getContext(), mIsEntitled, Arrays.asList(profileIds));
        return null;
    }
}
