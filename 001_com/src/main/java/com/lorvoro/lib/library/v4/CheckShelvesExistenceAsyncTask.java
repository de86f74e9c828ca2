/*
 * Checks in the background whether the current profile has any shelves and passes the answer to an
 * optional listener on the main thread.
 */
package com.lorvoro.lib.library.v4;

import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.library.common.dao.LibraryDao;

public class CheckShelvesExistenceAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnGetShelvesExistenceListener {
        void onGetShelvesExistence(boolean isExistence);
    }

    private OnGetShelvesExistenceListener listener;

    public CheckShelvesExistenceAsyncTask(OnGetShelvesExistenceListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Shelves are counted for the current profile only, so another profile's shelves do not
        // count.
        final long profileId = Profile.getCurrentProfileInfo(NookApplication.getContext().getContentResolver()).getId();
        final long numShelves = LibraryDao.getNumberOfShelves(NookApplication.getContext().getContentResolver(), profileId);
        // Zero shelves gives false; any positive count gives true.
        return numShelves > 0;
    }

    @Override
    protected void onPostExecute(Boolean isExistsShelves) {
        if (listener != null) {
            listener.onGetShelvesExistence(isExistsShelves);
        }
    }

}
