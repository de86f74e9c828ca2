/*
 * Checks off the UI thread whether the current profile owns any library items, then reports the
 * answer to an optional listener on the UI thread.
 */
package com.lorvoro.lib.library.alltitles;

import android.os.AsyncTask;

import app.model.ProfileHelper;
import com.bn.nook.app.NookApplication;
import com.lorvoro.library.common.dao.LibraryDao;

public class LibraryItemCheckTask extends AsyncTask<Void, Void, Boolean> {
    private ResultListener listener;

    public LibraryItemCheckTask(ResultListener l){
        this.listener = l;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        long currentProfile = ProfileHelper.getCurrentProfile(  NookApplication.getContext().getContentResolver()).getProfileId();
        long count = LibraryDao.getItemCount(NookApplication.getContext().getContentResolver(),currentProfile);
        // Any positive count gives true; zero gives false.
        if(count > 0){
            return true;
        }else{
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no listener the result is dropped.
        if (listener != null){
            listener.onResult(result.booleanValue());
        }

    }

    public interface ResultListener{
        public void onResult(boolean hasItem);
    }
}
