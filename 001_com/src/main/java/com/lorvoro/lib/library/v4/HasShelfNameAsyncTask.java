/*
 * Checks in the background whether a shelf with the given name already exists and passes the
 * answer to an optional listener on the main thread.
 */
package com.lorvoro.lib.library.v4;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvoro.library.common.dao.LibraryDao;

public class HasShelfNameAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private LibraryDao libraryDao;
    private String shelfName;
    private OnProductActionCompleteListener onProductActionCompleteListener;

    public HasShelfNameAsyncTask(LibraryDao libraryDao,
                                 String shelfName,
                                 OnProductActionCompleteListener onProductActionCompleteListener) {
        this.libraryDao = libraryDao;
        this.shelfName = shelfName;
        this.onProductActionCompleteListener = onProductActionCompleteListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A shelf exists when the DAO finds a non-empty id for the name. A null or empty id means
        // the name is free.
        String shelfId = libraryDao.getShelfId(shelfName);
        boolean result = !TextUtils.isEmpty(shelfId);
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // true means the name is already taken, not that an action succeeded.
        if (onProductActionCompleteListener != null) {
            onProductActionCompleteListener.onActionComplete(result);
        }
    }
}
