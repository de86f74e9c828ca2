/*
 * Configures the bulk-manage selection screen for downloading titles that are not yet on the
 * device. It sets which sections and sort orders it offers, which library rows it lists, how it
 * labels sizes, and what happens on confirm. queryItems builds its filter from getQueryColumns,
 * which also adds the _size column that getItemSize later reads from the same cursor.
 * downloadSelected then submits each chosen product id for download. Filtering, select-all, and
 * per-item locking or disabling are off, while multi-select is on.
 */
package com.lorvoro.lib.library.manage

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import app.library.base.LibraryDataSource
import app.model.ProfileHelper
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.ProductHelper
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor
import com.lorvoro.library.common.dao.LibraryDao
import com.peldavex.entity.ProductDTOKey
import com.lorvoro.app.lib.R

class SelectDownloadManager : ContentSelectInterface {
    override fun getMediaTypes(): Array<LibrarySection> {
        return arrayOf(
            LibrarySection.ALL,
            LibrarySection.AUDIOBOOKS,
            LibrarySection.BOOKS,
            LibrarySection.CATALOGS,
            LibrarySection.COMICS,
            LibrarySection.KIDS,
            LibrarySection.MAGAZINES,
            LibrarySection.NEWSPAPERS
        )
    }

    override fun getSortTypes(): Array<LibrarySortType> {
        return arrayOf<LibrarySortType>(
            LibrarySortType.FILE_SIZE,
            LibrarySortType.MOST_RECENT,
            LibrarySortType.TITLE,
            LibrarySortType.AUTHOR
        )
    }

    override fun getFilterType(): LibraryDataSource.TitlesType {
        return LibraryDataSource.TitlesType.ALL
    }

    override fun isFilterEnabled(): Boolean {
        return false
    }

    override fun isMultiSelectEnabled(): Boolean {
        return true
    }

    override fun isSelectionLocked(productDtoKey: ProductDTOKey?): Boolean {
        return false
    }

    override fun isSelectAllEnabled(): Boolean {
        return false
    }

    override fun queryItems(
        libraryDao: LibraryDao?,
        accountState: ProfileHelper.AccountState?,
        section: LibrarySection?,
        sortType: LibrarySortType?
    ): Cursor? {
        // Without a section or sort order there is nothing to query, so the caller gets a null
        // cursor; the DAO itself must be non-null here.
        if (section == null || sortType == null) return null
        val columns = getQueryColumns()
        // The criteria list is copied into an array so it can be spread into the DAO's varargs
        // query, keeping the order built by getQueryColumns.
        val args = arrayOfNulls<LibraryDao.Criteria>(columns.size)
        columns.toArray(args)
        return libraryDao!!.query(
            section.daoMediaType,
            sortType.daoSortType,
            LibraryDao.StackMode.WITHOUT_STACKS,
            *args
        )
    }

    fun getQueryColumns(): ArrayList<LibraryDao.Criteria> {
        val queryColumns = ArrayList<LibraryDao.Criteria>()
        queryColumns.add(LibraryDao.StandardCriteria.DTO_KEY_ONLY)
        queryColumns.add(LibraryDao.StandardCriteria.FILE_NOT_DOWNLOADED)
        queryColumns.add(LibraryDao.StandardCriteria.NOT_PREORDER_ITEM)
        queryColumns.add(LibraryDao.StandardCriteria.HIDE_UNSUPPORTED)
        // Subscription rows take stackTitle from subscriptionTitle, and all other rows take it
        // from title.
        queryColumns.add(
            LibraryDao.RawCriteria(
                null,
                "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle"
            )
        )
        // If the application lacks feature 65, audiobook rows are filtered out as well.
        if (!NookApplication.hasFeature(65))
        // no audiobooks
        {
            queryColumns.add(LibraryDao.StandardCriteria.NO_AUDIOBOOKS)
        }
        // _size is requested so getItemSize can read each row's size from this cursor.
        queryColumns.add(LibraryDao.RawCriteria(null, "_size"))
        return queryColumns
    }

    override fun getIntent(): Intent? {
        return null
    }

    override fun getIntentFilter(): IntentFilter? {
        return null
    }

    override fun refresh() {
    }

    override fun downloadSelected(
        context: Context?,
        libraryDao: LibraryDao?,
        accountState: ProfileHelper.AccountState?,
        allItems: MutableMap<String?, out ProductDTOKey?>?,
        selectedItems: MutableMap<String?, out ProductDTOKey?>?,
        productsToDownload: MutableSet<String?>?,
        productsToDownloadAndDecrypt: MutableSet<String?>?
    ): Int {
        // Only productsToDownload is read. Each id is looked up and submitted with a null third
        // argument and the flags true and false. The product is released in the completion
        // callback once the task reports back. The count returned is 0 however many were
        // submitted.
        for (product in productsToDownload!!) {
            val p: Product? = ProductHelper.getProduct(context, product)
            ProductTaskExecutor.getInstance().submitProductWithContext(
                context!!,
                p!!,
                null,
                true,
                false
            ) { success, err ->
                Log.d("SelectDownloadInterface", "success: $success")
                p.release()
            }
        }
        return 0
    }

    override fun getSpinnerPosition(sortType: Int): Int {
        return 0
    }

    /**
     * The section size fills the placeholder of the manage_download_btn string.
     */
    override fun getDownloadButtonLabel(sectionSize: Int): String {
        return NookApplication
            .getContext()
            .getString(R.string.manage_download_btn, sectionSize)
    }

    /**
     * This matches the first entry of getSortTypes, so the list opens sorted by file size.
     */
    override fun getDefaultSortType(): LibrarySortType? {
        return LibrarySortType.FILE_SIZE
    }

    override fun getDefaultPosition(): Int {
        return -1
    }

    override fun hasDownloadAction(): Boolean {
        return true
    }

    override fun getTotalSpaceText(selectedItems: MutableMap<String?, out ProductDTOKey?>?): String {
        // The sizes of the selected entries are summed and formatted by
        // DeviceUtils.humanReadableByteCount with true, and that text fills the
        // bulk_manage_total_space string.
        val sizeString = DeviceUtils.humanReadableByteCount(
            sumTagSizes(selectedItems), true
        )
        return NookApplication
            .getContext()
            .getString(R.string.bulk_manage_total_space, sizeString)
    }

    override fun isItemDisabled(productDtoKey: ProductDTOKey?): Boolean {
        return false
    }

    override fun onSelectionChanged(productSelected: Boolean, totalSelected: Int) {
    }

    override fun getItemSize(
        cursor: Cursor?,
        selectedSection: LibrarySection?,
        selectedSortBy: LibrarySortType?
    ): Any? {
        // Reads the _size column added by getQueryColumns, so the cursor must come from
        // queryItems; a null cursor yields null.
        return cursor?.getLong(cursor.getColumnIndex("_size"))
    }

    override fun showConfirmDialog(
        context: Context?,
        product: Product?,
        dialog: DialogInterface.OnClickListener?
    ) {
    }
}
