/*
 * Deletes a shelf through the DAO on a background thread, logs a shelf-delete analytics event, and
 * passes the DAO's Boolean to the optional listener on the UI thread.
 */
package com.lorvoro.lib.library.v4;

import android.os.AsyncTask;

import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

public class RemoveShelfAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private LibraryDao libraryDao;
        private String shelfId;
        private String shelfName;
        private OnProductActionCompleteListener onProductActionCompleteListener;
        public RemoveShelfAsyncTask(LibraryDao libraryDao, String shelfId, String shelfName, OnProductActionCompleteListener onProductActionCompleteListener) {

            this.libraryDao = libraryDao;
            this.shelfId = shelfId;
            this.shelfName = shelfName;
            this.onProductActionCompleteListener = onProductActionCompleteListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = libraryDao.deleteShelf(shelfId);
            // The event is sent even when deleteShelf returns false. shelfName is used only for
            // this report, and the deletion itself goes by shelfId.
            LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.SDELETE, "NA", shelfName);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null listener is allowed, and the result is then dropped.
            if (onProductActionCompleteListener != null) {
                onProductActionCompleteListener.onActionComplete(result);
            }
        }
    }
