/*
 * Process-wide singleton that owns the list screen's sort state and its two pop-over menus. One
 * menu switches the sort order and requeries the list; the other offers delete-all and import,
 * each behind a confirmation dialog. setActivity must be called before setupPopOverMenus or
 * showImportDialog, because both use the stored activity. getSortOrder turns the current SortOrder
 * into the ORDER BY clause that LookupWordsCursorAdapter uses for the word list.
 */
package com.lorvoro.app.dictionarylookup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.AlertDialog;

public class SystemBarMenuHelper {

    private static SystemBarMenuHelper sInstance = null;

    /**
     * Creates the instance on the first call. Since the instance is static, the chosen sort order
     * carries over to every later activity that uses it.
     */
    public static SystemBarMenuHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SystemBarMenuHelper();
        }
        return sInstance;
    }

    /**
     * Set by setActivity. Used as the context for the menus and the import dialog, and as the
     * source of the list's cursor adapter.
     */
    private LookupWordListActivity mActivity;

    // Pop over menu objects and content
    private PopOver mMenuAZPopOver;
    private PopOver mMenuTOCPopOver;

    /**
     * Starts as word A-Z ascending. Each menu tap either flips direction or switches to a new sort
     * key.
     */
    protected Constants.SortOrder mSortOrder = Constants.SortOrder.SORT_BY_AZ_ASC;

    /**
     * This is essentially the "external constructor"
     *
     * @param activity - the activity to which the popovers belong (owning activity)
     */
    public void setActivity(LookupWordListActivity activity) {

        mActivity = activity;
    }

    /**
     * Creates the sort and table-of-contents pop over menus, loads their items and sets
     * a click listener for each.
     */
    public void setupPopOverMenus() {

        // Sort menu: A-Z, book title, date
        mMenuAZPopOver = PopOver.createVerticalPopOver(mActivity, PopOver.Type.MAIN);
        AdapterView.OnItemClickListener onMenuAZItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMenuAZPopOver.dismiss();

                // The ids match the second column of Constants.MENU_AZ_ITEMS. Choosing the current
                // key again flips its direction; choosing another key starts it ascending. For
                // example, AZ_ASC then "date" gives DATE_ASC, and "date" again gives DATE_DESC.
                switch ((int)id) {
                    case 1: {
                        //change sort order
                        if (mSortOrder == Constants.SortOrder.SORT_BY_AZ_ASC) {
                            mSortOrder = Constants.SortOrder.SORT_BY_AZ_DESC;
                        }
                        else {
                            mSortOrder = Constants.SortOrder.SORT_BY_AZ_ASC;
                        }
                        Log.v("SystemBarMenuHelper", "SORT BY AZ");
                        break;
                    }
                    case 2: {
                        //change sort order
                        if (mSortOrder == Constants.SortOrder.SORT_BY_BOOK_ASC) {
                            mSortOrder = Constants.SortOrder.SORT_BY_BOOK_DESC;
                        }
                        else {
                            mSortOrder = Constants.SortOrder.SORT_BY_BOOK_ASC;
                        }
                        Log.v("SystemBarMenuHelper", "SORT BY BOOK");
                        break;
                    }
                    case 3: {
                        //change sort order
                        if (mSortOrder == Constants.SortOrder.SORT_BY_DATE_ASC) {
                            mSortOrder = Constants.SortOrder.SORT_BY_DATE_DESC;
                        }
                        else {
                            mSortOrder = Constants.SortOrder.SORT_BY_DATE_ASC;
                        }
                        Log.v("SystemBarMenuHelper", "SORT BY DATE");
                        break;
                    }

                    default:
                    {
                        // Unknown id.
                        Log.v("SystemBarMenuHelper", "Got unknown id: "+id);
                        break;
                    }

                }

                // The requery runs for every id, including unknown ones. changeCursor swaps in a
                // cursor with the new ORDER BY and closes the old cursor.
                mActivity.getCursorAdapter().changeCursor(LookupWordsCursorAdapter.queryDictionaryLookupWordsDB(mActivity));
            }
        };
        mMenuAZPopOver.setContentList(onMenuAZItemClickListener);
        mMenuAZPopOver.updateContentList(Constants.MENU_AZ_ITEMS, null);
        mMenuAZPopOver.setShowArrow(false);

        // TOP of screen ToC menu, e.g. 'Delete All'
        mMenuTOCPopOver = PopOver.createVerticalPopOver (mActivity, PopOver.Type.MAIN);
        AdapterView.OnItemClickListener onMenuTOCItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMenuTOCPopOver.dismiss();

                // The ids match the second column of Constants.MENU_TOC_ITEMS.
                switch ((int)id) {
                    case 1: {
                        showDeleteAllDialog(mActivity);
                        break;
                    }
                    case 2: {
                        showImportDialog(mActivity);
                        break;
                    }

                    default:
                    {
                        // Unknown id.
                        Log.v("SystemBarMenuHelper", "Got unknown id: "+id);
                        break;
                    }

                }
            }
        };
        mMenuTOCPopOver.setContentList (onMenuTOCItemClickListener);
        mMenuTOCPopOver.updateContentList(Constants.MENU_TOC_ITEMS, null);
        mMenuTOCPopOver.setShowArrow(false);

    }

    /**
     * Builds the import confirmation on the stored activity. OK calls the activity's
     * importFromHighlights; Cancel only closes the dialog.
     */
    public void showImportDialog(Context mContext) {

        final AlertDialog.Builder builder = new AlertDialog.Builder (mActivity);
        builder.setMessage(mActivity.getResources().getString(R.string.dl_import_existing_confirm));
        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), (dialog, which) -> mActivity.importFromHighlights());
        builder.setNegativeButton(mActivity.getResources().getString(android.R.string.cancel), null);
        builder.show();

    }

    /**
     * mContext must be a LookupWordListActivity, because the OK handler casts it to call
     * onDeleteAllSelected.
     */
    public void showDeleteAllDialog(final Context mContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
        builder.setMessage (mContext.getResources().getString(R.string.dl_delete_all_confirm));
        builder.setNegativeButton (mContext.getResources().getString(android.R.string.cancel), null);
        builder.setPositiveButton (mContext.getResources().getString(android.R.string.ok), (dialog, which) -> {
            // user is sure they want to delete all
            Log.v("SystemBarMenuHelper", "User clicked delete all!!");
            // The rows are deleted before the activity is told, so the activity is notified only
            // after the current profile's history is gone.
            LookupWordsCursorAdapter.deleteDictionaryLookupHistory(mContext);
            ((LookupWordListActivity)mContext).onDeleteAllSelected();
        });
        builder.show();
    }

    /**
     * Maps each SortOrder to an ORDER BY clause. Word ordering ignores case through COLLATE
     * NOCASE, so "apple" and "Apple" sort together; date and book-title ordering compare the
     * stored values directly. Any unmatched value falls back to word A-Z.
     */
    public String getSortOrder() {
        if (mSortOrder.equals(Constants.SortOrder.SORT_BY_AZ_ASC)) {
            //sort in A to Z order
            return "lookupword COLLATE NOCASE ASC";
        }
        else if (mSortOrder.equals(Constants.SortOrder.SORT_BY_AZ_DESC)) {
            //Sort in Z to A order
            return "lookupword COLLATE NOCASE DESC";
        }
        else if (mSortOrder.equals(Constants.SortOrder.SORT_BY_DATE_ASC)) {
            //Sort by date
            return "lastupdated ASC";
        }
        else if (mSortOrder.equals(Constants.SortOrder.SORT_BY_DATE_DESC)) {
            //Sort in reverse date order
            return "lastupdated DESC";
        }
        else if (mSortOrder.equals(Constants.SortOrder.SORT_BY_BOOK_ASC)) {
            //Sort by book title
            return "book_title ASC";
        }
        else if (mSortOrder.equals(Constants.SortOrder.SORT_BY_BOOK_DESC)) {
            //Sort in reverse book order
            return "book_title DESC";
        }
        else {
            //this is the default sort order
            return "lookupword COLLATE NOCASE ASC";
        }
    }
}
