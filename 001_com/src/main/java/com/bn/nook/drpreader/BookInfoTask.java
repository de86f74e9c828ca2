/*
 * Looks up details for one EAN on a background thread and applies them to the reader activity.
 * doInBackground queries the media provider for comic books or the product store for everything
 * else, and pushes the page count, plus the large-screen flag for store rows, straight into the
 * activity. It returns whether the row is marked as a sample. onPostExecute then records that flag
 * on the UI thread and shows or hides the buy text, wiring it to DetailsClickListener, which reads
 * this task's ean and activity fields.
 */
package com.bn.nook.drpreader;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.lorvoro.app.lib.R;

import media.MediaContract;

import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

class BookInfoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * DetailsClickListener reads both fields, so they stay package-visible.
     */
    final DRPReaderActivity activity;
    final String ean;

    BookInfoTask(DRPReaderActivity activity, String ean) {
        this.activity = activity;
        this.ean = ean;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Cursor c = null;
        try {
            // The media provider projection below has no isSample column, so the comic branch
            // never changes isSample and returns false.
            final String[] BOOK_COLUMNS = new String[] {
                    "title",
                    "product_type",
                    "publisher",
                    "date_published",
                    "isSample",
                    "page_count"
            };

            final String[] SIDELOAD_COLUMNS = new String[] {
                    "title",
                    "product_type",
                    "publisher",
                    "date_published",
                    "page_count"
            };

            boolean isSample = false;
            // Comic books are looked up in the media provider, and only their page count is read.
            if (activity.isComicBook()) {
                c = activity.getContentResolver().query(MediaContract.CONTENT_URI, SIDELOAD_COLUMNS, "ean=?",
                        new String[]{ean}, null);
                if (c != null && c.moveToFirst()) {
                    if (c.getCount() > 0) {
                        int index = c.getColumnIndex("page_count");
                        activity.setPageCount(c.getInt(index));
                    }
                }
            } else {
                // Store rows supply the sample flag, where 1 means sample, and product_type; a
                // product_type of 3 sets the activity's isLargeScreen flag.
                c = activity.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT, BOOK_COLUMNS, "ean=?", new String[] { ean }, null);
                if (c != null && c.moveToFirst()) {
                    if (c.getCount() > 0) {
                        int index = c.getColumnIndex("isSample");
                        isSample = (c.getInt(index) == 1);
                        index = c.getColumnIndex("product_type");
                        activity.isLargeScreen = c.getInt(index) == 3;
                        index = c.getColumnIndex("page_count");
                        activity.setPageCount(c.getInt(index));
                    }
                }
            }
            // Stays false when the cursor is null or empty, so a missing row counts as a
            // non-sample.
            return isSample;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isSample) {
        // Runs on the UI thread, so the view changes below are allowed here.
        activity.setIsSample(isSample);
        // If this is a sample, show the buy text in the footer.
        if (activity.getBuyText() != null) {
            if (isSample) {
                // For a sample, the end container replaces the page info, and tapping the buy text
                // opens the product's details through DetailsClickListener.
                activity.findViewById(R.id.end_container).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.page_info).setVisibility(View.GONE);
                activity.getBuyText().setVisibility(View.VISIBLE);
                activity.getBuyText().setOnClickListener(new DetailsClickListener(this));
            } else {
                // INVISIBLE rather than GONE keeps the buy text's space in the layout.
                activity.getBuyText().setVisibility(View.INVISIBLE);
            }
        }
    }
}
