/*
 * Lets the user pick one or more titles across books, magazines, newspapers, kids, comics and
 * catalogs to attach to feedback. The picker shows no titles preselected and excludes stacks. Each
 * row carries the book-data text from ProductInfoUtils as its value. executeEditInBackground joins
 * the texts of the added rows into one string and records the first selected EAN for feedback
 * analytics. It stores that string in a result Intent, which getResultIntent returns; that call
 * returns null until executeEditInBackground has run.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ProductInfoUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.Set;

public class SelectFeedbackProductInterface implements ManageContentInterface {

    /**
     * The six media types offered as filters in the picker.
     */
    private final LibraryConstants$MediaType[] desiredMediaType = {
            LibraryConstants$MediaType.BOOKS, LibraryConstants$MediaType.MAGAZINES,
            LibraryConstants$MediaType.NEWSPAPERS, LibraryConstants$MediaType.KIDS,
            LibraryConstants$MediaType.COMICS, LibraryConstants$MediaType.CATALOGS
    };

    private final LibraryConstants$SortType[] desiredSortType = {LibraryConstants$SortType.MOST_RECENT, LibraryConstants$SortType.TITLE, LibraryConstants$SortType.AUTHOR};

    /**
     * Stays null until executeEditInBackground runs, then holds the "BookData" extra.
     */
    private Intent mResultIntent;

    @Override
    public LibraryBaseViewModel.TitlesType getInitialType() {
        return LibraryBaseViewModel.TitlesType.ALL;
    }

    @Override
    public String getActionString(int selectedCount) {
        return NookApplication.getContext().getString(R.string.button_ok);
    }

    @Override
    public boolean hasConfirmDialog() {
        return false;
    }

    @Override
    public void getConfirmDialog(Context context, Product origProduct, DialogInterface.OnClickListener clickListener) {
    }

    @Override
    public LibraryConstants$MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants$SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public LibraryConstants$SortType getDefaultSortType() {
        // No default sort is given here, unlike the shelf variant.
        return null;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return true;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return true;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return true;
    }

    @Override
    public boolean supportSelectAll() {
        return false;
    }

    @Override
    public boolean supportMultiSelect() {
        return true;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }

    @Override
    public boolean isShowingProductTitle() {
        return false;
    }

    @Override
    public int getUnQueriedSelectedCount(int initialSelectedCount) {
        return 0;
    }

    @Override
    public boolean isContentInitSelected(Product product) {
        // Nothing starts checked; only rows the user ticks arrive in addedItems.
        return false;
    }

    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    @Override
    public void showLimitMessage(boolean isMin) {
    }

    @Override
    public int getMinLimitCount() {
        return -1;
    }

    @Override
    public int getMaxLimitCount() {
        return -1;
    }

    @Override
    public Object getProductInfo(Product product, LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // The descriptive text is computed per row and later concatenated as the feedback payload.
        return ProductInfoUtils.getBookDataAsString(NookApplication.getContext(), product, null);
    }

    @Override
    public Cursor queryContentInBackground(LibraryDao libraryDao, Profile.ProfileInfo activeProfile,
                                           LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // Stacked entries are left out of the query. The extra filter is given the active profile
        // id, so the shelf-related filter state is computed for that profile.
        return libraryDao.query(
                mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITHOUT_STACKS
                , new LibraryDao.ExtraFilter[]{
                        new LibraryDao.IsInShelfExtraFilter(activeProfile.getId())
                });
    }

    @Override
    public int executeEditInBackground(Context context, LibraryDao libraryDao, Profile.ProfileInfo activeProfile,
                                        HashMap<String, Object> extraSelectedItems, HashMap<String, Object> selectedItems,
                                        Set<String> addedItems, Set<String> deletedItems) {
        // Each added row contributes its stored book-data text followed by a newline; for example,
        // two picks give "A\nB\n". No picks give an empty string.
        StringBuilder selectedBookData = new StringBuilder();
        String selectedEan = null;
        for (String item : addedItems) {
            selectedBookData.append(selectedItems.get(item)).append("\n");
            // Keeps the first key the set's iteration yields, which depends on the set's ordering,
            // not on when items were ticked.
            if (TextUtils.isEmpty(selectedEan)) {
                selectedEan = item;
            }
        }
        // The analytics EAN is left unchanged when nothing was added.
        if (!TextUtils.isEmpty(selectedEan)) {
            LocalyticsUtils.getInstance().sendFeedBackData.mEAN = selectedEan;
        }
        // The result Intent is replaced on every call, even when the book-data string is empty.
        setResultIntent(selectedBookData.toString());
        return 0;
    }

    @Override
    public String getExtraInfo(HashMap<String, Object> allItems) {
        return null;
    }

    @Override
    public Intent getResultIntent() {
        return mResultIntent;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    private void setResultIntent(String bookData) {
        // Each call makes a fresh Intent, so data from an earlier run is not carried over.
        mResultIntent = new Intent();
        mResultIntent.putExtra("BookData", bookData);
    }

    @Override
    public void done() {
    }

}
