/*
 * Declares the operations a manage-content mode supplies to the shared screen. These cover which
 * filters, sort types and media types it offers, whether multi-select and select-all apply, and
 * its selection limits. It also covers how it queries content and applies edits through a
 * LibraryDao, and which confirm dialog, extra info, action label and result intent it produces.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.HashMap;
import java.util.Set;

public interface ManageContentInterface {

    IntentFilter getIntentFilter();

    Intent getResultIntent();

    /**
     * The label is built from a count, such as the number of selected items.
     */
    String getActionString(int size);

    Object getProductInfo(Product p, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType);

    boolean supportMultiSelect();

    boolean supportShowDownloadItemOnlyFilter();

    boolean supportShowInShelfFilter();

    boolean supportShowSampleFilter();

    boolean supportSelectAll();

    LibraryConstants.SortType[] getDesiredSortType();

    LibraryConstants.SortType getDefaultSortType();

    LibraryConstants.MediaType[] getDesiredMediaType();

    /**
     * Receives the view model's size and returns a selected count that is not covered by the
     * query; how it is derived is up to the implementation.
     */
    int getUnQueriedSelectedCount(int viewModelSize);

    LibraryBaseViewModel.TitlesType getInitialType();

    /**
     * Gets both the current selection map and the initial one, the initial content ids, and the
     * set of ids to add or remove, along with the DAO and profile info to apply them with.
     */
    int executeEditInBackground(Context context, LibraryDao dao, Profile.ProfileInfo result, HashMap<String, Object> selectList, HashMap<String, Object> initSelectedList, Set<String> mInitContentIds, Set<String> contentIdsToAddRemove);


    void done();

    /**
     * Returns the cursor of content for the given media type and sort type, read through the DAO
     * for the given profile info.
     */
    Cursor queryContentInBackground(LibraryDao dao, Profile.ProfileInfo result, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType);


    /**
     * whether the content is suggested
     *
     * @param p Product to be queried
     * @return boolean
     */
    boolean isContentSuggested(Product p);

    /**
     * whether the content is initially selected
     *
     * @param p Product to be queried
     * @return boolean
     */
    boolean isContentInitSelected(Product p);

    String getExtraInfo(HashMap<String, Object> result);

    boolean hasConfirmDialog();

    void getConfirmDialog(Context context, Product currentProduct, DialogInterface.OnClickListener positiveListener);

    boolean isShowingProductTitle();

    boolean isProfileBased();

    void showLimitMessage(boolean needShowDialog);

    int getMaxLimitCount();

    int getMinLimitCount();
}
