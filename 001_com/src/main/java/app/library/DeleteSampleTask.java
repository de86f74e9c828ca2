/*
 * Deletes a sample by its ean on a background thread, reports the change to analytics, and hands
 * the deletion result to the callback on the main thread.
 */
package app.library;

import android.os.AsyncTask;

import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;

public class DeleteSampleTask extends AsyncTask<Void, Void, Boolean> {
    private LibraryDao dao;
    private String ean;
    private String title;
    private ProductListener callback;

    public DeleteSampleTask(LibraryDao dao, String ean, String title, ProductListener callback) {
        this.dao = dao;
        this.ean = ean;
        this.title = title;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = dao.deleteSampleByEan(ean);
        // The analytics report is sent whether or not the deletion succeeded.
        AnalyticsManager.reportLibraryModified("SDELETE", "NA", title);
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback simply drops the result.
        if (callback != null) {
            callback.onComplete(result, this);
        }
    }
}
