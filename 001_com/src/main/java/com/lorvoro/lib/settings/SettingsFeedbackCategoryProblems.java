/*
 * Lets the user tick library items with wrong category data and returns a text description of them
 * to the calling activity. The base activity loads the current profile through onCreateBlocking
 * and fills the list from query without stacks. It shows the five media types from getMediaTypes
 * through CategoryProblemsAdapter, which has a mark-all checkbox. On save, the text is built on
 * the background handler, the first ticked EAN goes into the analytics feedback data, and the UI
 * handler sets the result and finishes.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.view.BulkManageContentActivity;
import com.lorvoro.lib.library.view.ItemsAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Collection;

public class SettingsFeedbackCategoryProblems extends BulkManageContentActivity {
    private static final String TAG = SettingsFeedbackCategoryProblems.class.getSimpleName();
    private Profile.ProfileInfo mCurrentProfile;
    private LibraryConstants.MediaType mMediaType = LibraryConstants.MediaType.BOOKS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Profile.ProfileInfo onCreateBlocking() {
        // The profile is kept in a field as well as returned to the base activity.
        mCurrentProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mCurrentProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    protected void onSave() {

        showSaving();

        // Deselected items are only counted for the log line. Only the ticked items make it into
        // the report.
        final Collection<Product> deletes = mItemsAdapter.getDeletes();
        final Collection<Product> adds = mItemsAdapter.getAdds();

        // The builder is written on the background thread and read later on the UI thread, after
        // the background work has posted the result.
        final StringBuilder bookData = new StringBuilder();

        Log.d(TAG, "onSave: deletes=" + deletes.size() + " adds=" + adds.size());

        mBgHandler.post(new Runnable() {
            @Override
            public void run() {

                // Holds the first ticked product's EAN. Later products leave it as it is.
                String ean = null;

                for (Product product : adds) {
                    // Each product gets a blank-line separator, then its title, author, series
                    // title, EAN, and a line with series ID and series number. Each line comes
                    // from a format string resource.
                    bookData.append("\n\n");
                    bookData.append(product.getTitle());
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.by_author_), product.getAuthor()));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_series),
                            (product.getSeriesTitle() != null)? product.getSeriesTitle() : ""));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_ean),
                            product.getEan()));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_sid),
                            product.getSeriesId(), product.getSeriesNumber()));

                    if(ean == null)
                        ean = product.getEan();
                }

                // With nothing ticked the EAN stays null and the analytics EAN is not touched.
                if(ean != null)
                    LocalyticsUtils.getInstance().sendFeedBackData.mEAN = ean;

                // Setting the result and finishing are posted back to the UI handler, after the
                // text is complete.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = SettingsFeedbackCategoryProblems.this.getIntent();
                        // The caller reads the report from the "BookData" extra. With no ticks it
                        // is an empty string.
                        intent.putExtra("BookData", bookData.toString());
                        SettingsFeedbackCategoryProblems.this.setResult(Activity.RESULT_OK, intent);

                        SettingsFeedbackCategoryProblems.this.finish();
                    }
                });
            }
        });


    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(ItemsAdapter.OnChangedCountListener listener, Profile.ProfileInfo currentProfileInfo, LibraryItemCursor c, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType )
    {
        ItemsAdapter adapter = new CategoryProblemsAdapter(SettingsFeedbackCategoryProblems.this, listener, c, mediaType, sortType);
        // Relays checked and total counts to the mark-all checkbox, so it stays in step with the
        // user's individual ticks.
        adapter.setManageParentCheckBoxListener(new ItemsAdapter.MarlAllCheckboxClickListener() {

            @Override
            public void onChangedCount(int checked, int total) {
                SettingsFeedbackCategoryProblems.this.updateMarkAllCheckBoxState(checked, total);
            }
        });
        return adapter;
    }

    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // Queries without stacks, so every item shows as its own row.
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS);
    }

    @Override
    public boolean hasMarkAllCheckBox() {
        return true;
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.nook_app_feedback_book_problems);
    }

    @Override
    public LibraryConstants.MediaType[] getMediaTypes()
    {
        // Books, magazines, comics, newspapers and archived items can all be reported.
        return new LibraryConstants.MediaType[]{
                LibraryConstants.MediaType.BOOKS, LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.NEWSPAPERS,  LibraryConstants.MediaType.ARCHIVED
        };
    }
}
