/*
 * Renames a shelf through the DAO on a background thread and gives the outcome to the optional
 * listener on the UI thread. A rename that a database constraint rejects is reported as false
 * instead of being thrown.
 */
package com.lorvoro.lib.library.v4;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

public class RenameShelfAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private LibraryDao libraryDao;
        private String shelfId;
        private String shelfName;

        private OnProductActionCompleteListener onProductActionCompleteListener;

        public RenameShelfAsyncTask(LibraryDao libraryDao, String shelfId, String shelfName, OnProductActionCompleteListener onProductActionCompleteListener) {

            this.libraryDao = libraryDao;
            this.shelfId = shelfId;
            this.shelfName = shelfName;
            this.onProductActionCompleteListener = onProductActionCompleteListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when renameShelf throws the constraint exception, so the listener sees a
            // failed rename and the exception does not leave the worker thread.
            boolean result = false;
            try {
                result = libraryDao.renameShelf(shelfId, shelfName);
            } catch (SQLiteConstraintException e) {
                // Shelf already exist
            }
            // Placed after the try block, so the rename event is logged with the requested name
            // even when the rename failed.
            LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.SRENAME, "NA", shelfName);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (onProductActionCompleteListener != null) {
                onProductActionCompleteListener.onActionComplete(result);
            }
        }
    }
