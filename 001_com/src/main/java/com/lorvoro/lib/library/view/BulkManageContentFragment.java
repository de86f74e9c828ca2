/*
 * Shows a grid of library items for bulk management, with a category spinner and a sort spinner
 * that choose which items load. onStart runs updateView, which builds the category list in the
 * background and fills the category spinner. Picking a category sets the media type and rebuilds
 * the sort spinner, and picking a sort starts updateCategoryView. That method queries a lazily
 * created LibraryDao off the main thread and shows an adapter that is cached per (media type, sort
 * type) pair. mCursorList both collects every cursor for closing in clearAdapters and serves as
 * the lock that guards mDao and mDestroyed against onDestroy.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.widget.TriBox;
import com.bn.nook.widget.TriBox.State;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdGridView;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2.ProductMix;
import com.lorvoro.productview.ProductView2.CoverSizeMode;
import com.lorvoro.util.LocalizationUtils;
import com.lorvoro.web.QRDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity must implement ManageContentInterface, and onAttach enforces this; when
 * feature 29 is on, the activity layout must also contain an EpdListFooterView with id footer.
 */
public class BulkManageContentFragment extends Fragment {
    private String TAG = BulkManageContentFragment.class.getSimpleName();

    private Activity mActivity;

    /**
     * Set when a view is built and after each category load finishes; onStart consumes it to run
     * updateView once and then clears it.
     */
    private boolean mViewCreated;

    /**
     * Callbacks into the host activity. onCreateBlocking, onInitBlocking and query run on an
     * AsyncTask background thread, and query runs while the mCursorList lock is held.
     * createAdapter runs on the main thread. getMediaTypes is called from both threads, and
     * updateWaitMode runs after every load, including one that produced no cursor.
     */
    protected interface ManageContentInterface {
        public ProfileInfo onCreateBlocking();
        public void onInitBlocking(LibraryDao dao);
        public boolean hasMarkAllCheckBox();
        public ItemsAdapter createAdapter(LibraryItemCursor cursor, MediaType mediaType, SortType sortType);
        public LibraryItemCursor query(LibraryDao dao, MediaType sort, SortType order);
        public MediaType[] getMediaTypes();
        public void updateWaitMode();
    };

    ManageContentInterface mCallback;

    /**
     * Adapter cache keyed by media type and sort type; android.util.Pair compares both members, so
     * a new Pair with the same values finds an earlier entry.
     */
    private HashMap<Pair<MediaType, SortType>, ItemsAdapter> mAdapterList
    = new HashMap<Pair<MediaType, SortType>, ItemsAdapter>();

    /**
     * Last mark-all state per media type, so returning to a category restores its checkbox; all
     * sort orders of one category share a single entry.
     */
    private HashMap<MediaType, State> mMarkAllCheckBoxState
    = new HashMap<MediaType, State>();

    /**
     * Created on a background thread by initBlocking on the first load, and released and nulled in
     * onDestroy; both happen under the mCursorList lock.
     */
    LibraryDao mDao = null;

    // for GridView
    private GridView mGridView;

    /**
     * Adapter currently attached to the grid; it stays null until the first load and becomes null
     * again after clearAdapters.
     */
    private ItemsAdapter mItemsAdapter;

    /**
     * Defaults for when the grid_num_columns or grid_num_rows resource is missing;
     * updateGridViewColumns later recomputes the column count.
     */
    private int mGridViewColumns = 3;
    private int mGridViewRows = 2;

    private int mSelectedCategoryIndex;
    /**
     * Kept across category changes so updateSortSpinner can reselect the same sort for the new
     * category.
     */
    private int mSelectedSortIndex;

    private MediaType mCurrentMediaType;
    private SortType mCurrentSortType;
    private ViewType mCurrentViewType = ViewType.GRID;

    private CategoriesQueryHelper mCategoriesQueryHelper;

    private ArrayAdapter<String> mCategorySpinnerAdapter;
    private ArrayAdapter<CharSequence> mSortSpinnerAdapter;
    private Spinner mCategorySpinner;
    private Spinner mSortSpinner;

    private EpdListFooterView mFooterView;

    /**
     * onConfigurationChanged only relayouts the grid while this is false; flipToMainView resets it
     * to false.
     */
    private boolean isStackView = false;
    /**
     * Every cursor opened by updateCategoryView, including cursors of cached adapters and inner
     * cursors of wrapped app cursors. The list also serves as the lock for mDao and mDestroyed.
     */
    private List<Cursor> mCursorList = new ArrayList<Cursor>();
    /**
     * Once set by onDestroy, background queries return before touching the DAO.
     */
    private boolean mDestroyed;

    private Parcelable mListViewState;

    private View mMarkAllView;
    private TriBox mMarkAllCheckBoxView;
    private TextView mHint;

    @Override
    public void onAttach(Activity activity) {
        // The cast comes before the resource reads so a host that does not implement the interface
        // fails before anything else runs.
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (ManageContentInterface) activity;
            mActivity = activity;

            if (LibraryConstants.D_2) Log.d(TAG, "onAttach");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ManageContentInterface");
        }
        // Rows and columns together set the page size; for example, the defaults of 3 by 2 give 6
        // items per page.
        try {
            mGridViewColumns = getResources().getInteger(R.integer.grid_num_columns);
            mGridViewRows = getResources().getInteger(R.integer.grid_num_rows);
        } catch (NotFoundException e) {
            // keep the default grid size
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LibraryConstants.D_2) Log.d(TAG, "onDestroy");

        if (LibraryConstants.D_2) Log.d(TAG, "Closing category cursors & clearing category adapters");

        // The DAO is released and nulled, and no later query creates a fresh one.
        synchronized (mCursorList) {
            // Setting this under the same lock that doInBackground holds means a query either
            // finishes before the release or sees the flag and skips its work.
            mDestroyed = true;
            if (mDao != null) {
                mDao.release();
                mDao = null;
            }
        }
        // Adapters and cursors are dropped after the DAO is released.
        clearAdapters();
    }

    private void setPerpageCount() {
        if (NookApplication.hasFeature(29)) {
            GridView gridView = mGridView;
            // The grid must implement EpdPageInterface for the page size to be set.
            if (gridView != null && gridView instanceof EpdPageInterface) {
                ((EpdGridView)gridView).setPerPageCount(mGridViewColumns*mGridViewRows);
            }
        }
    }

    public void clearAdapters() {
        // The adapter is detached from the grid before it is cleared, so the grid never draws from
        // a cleared adapter.
        if (mItemsAdapter != null) {
            mGridView.setAdapter(null);
            mItemsAdapter.clear();
            mItemsAdapter = null;
        }
        mAdapterList.clear();

        // Closes every tracked cursor, skipping null entries and cursors that are already closed,
        // then empties the list so a cursor is never closed twice.
        synchronized (mCursorList) {
            for (Cursor cursor : mCursorList) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            mCursorList.clear();
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (LibraryConstants.D_2) Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.manage_content_fragment, container, false);

        mCategorySpinner = (Spinner) rootView.findViewById(R.id.category_filters);
        mSortSpinner = (Spinner) rootView.findViewById(R.id.sort_filters);

        mGridView = (GridView) rootView.findViewById(R.id.list);

        mMarkAllView = rootView.findViewById(R.id.select_all);
        mMarkAllCheckBoxView = (TriBox) mMarkAllView.findViewById(R.id.checkBox_parent);

        mHint = (TextView) rootView.findViewById(R.id.manage_hint);

        mMarkAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the TriBox first, so isChecked already holds the new state
                // when it is applied to every item.
                mMarkAllCheckBoxView.performClick();
                if (mItemsAdapter != null) {
                    mItemsAdapter.setAllChildrenChecked(mMarkAllCheckBoxView.isChecked());
                }
            }
        });



        // On the first onCreateView, mCurrentMediaType has not yet been assigned, so the column
        // count uses whatever value it holds at that point.
        updateGridViewColumns(mCurrentViewType);

        if (mCategorySpinner != null) {
            if (EpdUtils.isApplianceMode()) {
                mCategorySpinner.setPopupBackgroundResource(R.drawable.menu_dropdown_panel);
            }
            AdapterView.OnItemSelectedListener onCategorySelected = new OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    mSelectedCategoryIndex = position;
                    // The position indexes the same category order that updateView used to fill
                    // this spinner's titles.
                    CategoriesCursor.Category ci = mCategoriesQueryHelper.getCategoryInfo(mSelectedCategoryIndex);

                    mCurrentMediaType = ci.mediaType;
                    // Rebuilding the sort spinner also reselects a sort position, which leads to
                    // the sort listener and a fresh load.
                    updateSortSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            mCategorySpinner.setOnItemSelectedListener(onCategorySelected);
        }

        if (mSortSpinner != null) {
            if (EpdUtils.isApplianceMode()) {
                mSortSpinner.setPopupBackgroundResource(R.drawable.menu_dropdown_panel);
            }
            AdapterView.OnItemSelectedListener onSortSelected = new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    if (LibraryConstants.D_2) Log.d(TAG, "Sort Spinner, onItemSelected:"+position);
                    // Stored even for positions outside 0 to 2, although only those three change
                    // the sort and reload.
                    mSelectedSortIndex = position;

                    switch (position)
                    {
                        case 0:
                            Log.d(TAG, "Recent");
                            mCurrentSortType = SortType.MOST_RECENT;
                            updateCategoryView();
                            break;
                        case 1:
                            Log.d(TAG, "Title");
                            mCurrentSortType = SortType.TITLE;
                            updateCategoryView();
                            break;
                        case 2:
                            Log.d(TAG, "Author");
                            mCurrentSortType = SortType.AUTHOR;
                            updateCategoryView();
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            mSortSpinner.setOnItemSelectedListener(onSortSelected);

        }

        // The footer is looked up in the activity's hierarchy, not in this fragment's layout.
        mFooterView = (EpdListFooterView) mActivity.findViewById(R.id.footer);
        if (NookApplication.hasFeature(29)) {
            GridView gridView = mGridView;
            if (gridView instanceof EpdGridView) {
                ((EpdGridView)gridView).setPerPageCount(mGridViewColumns*mGridViewRows);
                ((EpdGridView)gridView).setFooterView(mFooterView);
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPageInterface((EpdPageInterface)gridView);
            }
        } else {
            // Without feature 29 there is no paging, so the footer takes no space.
            mFooterView.setVisibility(View.GONE);
        }

        // This tells onStart that the new views still need their content.
        mViewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (LibraryConstants.D_2) Log.d(TAG, "onDestroyView");
    }



    @Override
    public void onStart()
    {
        super.onStart();

        if (LibraryConstants.D_2) Log.d(TAG, "onStart");
        if (mViewCreated) {
            if (LibraryConstants.D_2) Log.d(TAG, "Views (re)created. Refreshing...");
            // Runs only once per created view; the flag is cleared right after.
            updateView();
            mViewCreated = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LibraryConstants.D_2) Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LibraryConstants.D_2) Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (LibraryConstants.D_2) Log.d(TAG, "onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (!isStackView) {
            // The first visible item is kept so the grid can scroll back to it after the adapter
            // is reattached.
            int currentItem = 0;
            if (mGridView != null) {
                currentItem = mGridView.getFirstVisiblePosition();
            }
            Resources res = getResources();
            updateGridViewColumns(mCurrentViewType);
            int numColumns = mGridViewColumns;
            // An empty grid, or one without an adapter, is laid out with a single column.
            if (mItemsAdapter == null || mItemsAdapter.getCount() == 0) {
                numColumns = 1;
            }

            int horzSpacing = res.getDimensionPixelSize(R.dimen.grid_horz_spacing);
            int vertSpacing = res.getDimensionPixelSize(R.dimen.grid_vert_spacing);

            int leftPadding = res.getDimensionPixelSize(R.dimen.gutter_left);
            int rightPadding = res.getDimensionPixelSize(R.dimen.gutter_right);
            int bottomPadding = res.getDimensionPixelSize(R.dimen.grid_bottom_padding);

            Log.d(TAG, "Updating Grid attrs: # of columns = "+numColumns+" horz spacing = "+horzSpacing+" vert spacing = "+vertSpacing+" left padding = "+leftPadding);

            mGridView.setNumColumns(numColumns);
            mGridView.setHorizontalSpacing(horzSpacing);
            mGridView.setVerticalSpacing(vertSpacing);
            // The top padding is kept as is; only the left, right and bottom padding come from
            // resources.
            mGridView.setPadding(leftPadding, mGridView.getPaddingTop(), rightPadding,
                    bottomPadding);

            // Reattaching the adapter makes the grid rebuild its item views with the new column
            // count and spacing.
            if (mItemsAdapter != null) {
                // clear the adapter first, then set it again
                mGridView.setAdapter(null);
                mGridView.setAdapter(mItemsAdapter);
                // After setting a new adapter, need to restore the grid to the current position
                mGridView.setSelection(currentItem);
            }
        }
    }

    /**
     * The column count depends on both the view type and the current media type, so it can change
     * when the category changes.
     */
    private void updateGridViewColumns(ViewType viewType) {
        mGridViewColumns = LibraryUtils.getGridViewColumnV4(mActivity, viewType, mCurrentMediaType);
    }

    /**
     * Resets to the first media type the host offers, or to ALL when the host offers none, and to
     * the first category.
     */
    private void updateView() {
        MediaType mediaTypes[] = mCallback.getMediaTypes();

        if (mediaTypes != null && mediaTypes.length > 0) {
            mCurrentMediaType = mediaTypes[0];
        } else {
            mCurrentMediaType = MediaType.ALL;
        }
        mSelectedCategoryIndex = 0;

        // The category helper is built off the main thread; the spinner is filled in onPostExecute
        // on the main thread. Setting the spinner adapter lets the spinner report its initial
        // selection, which starts the chain of category, then sort, then load.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                // Assigned on the background thread; the category listener only reads it after
                // onPostExecute has set the spinner adapter.
                mCategoriesQueryHelper = new CategoriesQueryHelper(mActivity, true, true, mCallback.getMediaTypes());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<String> spinnerList = new ArrayList<String>();

                for (int i = 0; i < mCategoriesQueryHelper.getCategoryCount(); i++)
                {
                    spinnerList.add(mCategoriesQueryHelper.getCategoryTitle(i));
                }

                // Titles are added in helper index order, so a spinner position equals a category
                // index for getCategoryInfo.
                mCategorySpinnerAdapter = new ArrayAdapter<String>(mActivity, R.layout.library_spinner_item_layout,
                        spinnerList);
                mCategorySpinnerAdapter
                .setDropDownViewResource(R.layout.library_spinner_dropdown_layout);
                mCategorySpinner.setAdapter(mCategorySpinnerAdapter);
            }

        }.execute();
    }

    /**
     * Swaps in the sort list that fits the current media type, then reselects the earlier sort
     * when possible.
     */
    private void updateSortSpinner() {
        if (LibraryConstants.D_2) Log.d(TAG, "updateSortSpinner");
        int sortTypeArray = R.array.sort_types_limited;

        // ALL, BOOKS, KIDS and COMICS get the full sort_types array; every other media type gets
        // sort_types_limited.
        if ((mCurrentMediaType == MediaType.ALL)  || (mCurrentMediaType == MediaType.BOOKS)
                || (mCurrentMediaType == MediaType.KIDS) || (mCurrentMediaType == MediaType.COMICS) ) {
            sortTypeArray = R.array.sort_types;
        }

        mSortSpinnerAdapter =ArrayAdapter
                .createFromResource(mActivity, sortTypeArray, R.layout.library_spinner_item_layout);

        mSortSpinnerAdapter
                .setDropDownViewResource(R.layout.library_spinner_dropdown_layout);
        mSortSpinner.setAdapter(mSortSpinnerAdapter);

        // The saved spinner position is compared with the SortType ordinals; a value that matches
        // none of them falls back to position 0 and MOST_RECENT.
        if (mSelectedSortIndex == SortType.MOST_RECENT.ordinal()) {
            mSortSpinner.setSelection(0);
            mCurrentSortType = SortType.MOST_RECENT;
        } else if (mSelectedSortIndex == SortType.TITLE.ordinal()) {
            mSortSpinner.setSelection(1);
            mCurrentSortType = SortType.TITLE;
        } else if (mSelectedSortIndex == SortType.AUTHOR.ordinal()) {
            mSortSpinner.setSelection(2);
            mCurrentSortType = SortType.AUTHOR;
        } else {
            mSortSpinner.setSelection(0);
            mCurrentSortType = SortType.MOST_RECENT;
        }
    }

    /**
     * Loads items for the current media type and sort type. The query runs in the background and
     * the adapter is chosen and shown on the main thread.
     */
    private void updateCategoryView() {
        if (LibraryConstants.D_2) Log.d(TAG, "Start updateCategoryView() bg thread");

        new AsyncTask<Void, Void, Void>()
        {
            // Handed from doInBackground to onPostExecute of the same task; it stays null when the
            // fragment was destroyed first.
            private Cursor cursor = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Holding the lock for the whole query stops onDestroy from releasing the DAO
                // mid-query, and stops clearAdapters from walking the list while it changes.
                synchronized (mCursorList) {
                if (mDestroyed) {
                    return null;
                }
                // The DAO is created on the first load, on this background thread, because
                // initBlocking calls the host's blocking setup.
                if (mDao==null) {
                    mDao = initBlocking();
                }

                cursor = mCallback.query(mDao, mCurrentMediaType, mCurrentSortType);

                // For APPS the result is cast to CursorWrapper. Its inner cursor is wrapped again
                // by AppItemCursorWrapper and put in a LibraryItemCursor with the same column
                // names.
                if (mCurrentMediaType == MediaType.APPS && cursor != null) {
                    Cursor wrappedCursor = ((CursorWrapper)cursor).getWrappedCursor();
                    cursor = new LibraryItemCursor(new AppItemCursorWrapper(wrappedCursor, mActivity), wrappedCursor.getColumnNames());
                    // The inner cursor is tracked on its own so clearAdapters closes it as well as
                    // the new wrapper.
                    mCursorList.add(wrappedCursor);
                }

                // The cursor is added even when a cached adapter ends up being used or the query
                // returned null, so its lifetime always ends in clearAdapters.
                mCursorList.add(cursor);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (cursor != null)
                {
                    // Reads the media type and sort type again on the main thread to build the
                    // cache key.
                    final Pair<MediaType, SortType> currentPair = new Pair<MediaType, SortType>(mCurrentMediaType, mCurrentSortType);
                    // A cached adapter is reused only while some adapter is current; after
                    // clearAdapters the cache is empty anyway.
                    if (mItemsAdapter != null && mAdapterList.containsKey(currentPair)) {
                        mItemsAdapter = mAdapterList.get(currentPair);
                    } else {
                        if (mItemsAdapter == null) {
                            // warning: make sure to create checked status before create adapter!!!
                            ItemsAdapter.createCheckedStatus();
                        }
                        // Quick reads get an adapter without a cursor, and only when articles
                        // exist, the profile is not a child profile and addCategory allows the
                        // type. Otherwise mItemsAdapter keeps its earlier value, and that adapter
                        // is the one shown below.
                        if (mCurrentMediaType == MediaType.QUICKREADS) {
                            if (QRDownloadManager.getArticleCount(mActivity) > 0 &&
                                    !Profile.isCurrentProfileChild(mActivity)) {
                                if (addCategory(mCurrentMediaType)) {
                                    ItemsAdapter itemAdapter = mCallback.createAdapter(null, mCurrentMediaType, mCurrentSortType);
                                    mItemsAdapter = itemAdapter;
                                    mAdapterList.put(currentPair, mItemsAdapter);
                                }
                            }
                        } else {
                            // Every other media type gets an adapter over the freshly queried
                            // cursor, and it is cached under the current pair.
                            ItemsAdapter itemAdapter = mCallback.createAdapter((LibraryItemCursor)cursor, mCurrentMediaType, mCurrentSortType);

                            mItemsAdapter = itemAdapter;
                            mAdapterList.put(currentPair, mItemsAdapter);
                        }

                    }
                    // flipToMainView comes before the count check because it attaches the adapter
                    // and sets up the mark-all row and the footer.
                    if (mItemsAdapter != null) {
                        // flip to the main view before checking the item count
                        flipToMainView();

                        // The hint appears only when there are items. On an empty list the footer
                        // becomes INVISIBLE rather than GONE, so it keeps its space.
                        if (mItemsAdapter.getCount() > 0) {
                            mHint.setVisibility(View.VISIBLE);
                            if (NookApplication.hasFeature(29)) {
                                mFooterView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mHint.setVisibility(View.GONE);
                            if (NookApplication.hasFeature(29)) {
                                mFooterView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                // Runs after every load, including one skipped because the fragment was destroyed.
                mCallback.updateWaitMode();
                // Setting the flag here means the next onStart runs updateView again.
                mViewCreated = true;
            }
        }.execute();
    }

    /**
     * Restores the stored state for the current media type; when there is none, the adapter works
     * out the state from its items.
     */
    private void setMarkAllCheckBox() {
        if (mMarkAllCheckBoxState.containsKey(mCurrentMediaType)) {
            mMarkAllCheckBoxView.setState(mMarkAllCheckBoxState.get(mCurrentMediaType));
        } else {
            mItemsAdapter.updateMarkAllCheckBoxState();
        }
    }

    /**
     * Updates the checkbox and records the state under the current media type, which
     * setMarkAllCheckBox later restores.
     */
    public void setMarkAllCheckBoxState(State state) {
        mMarkAllCheckBoxView.setState(state);
        mMarkAllCheckBoxState.put(mCurrentMediaType, state);
    }

    /**
     * Attaches the current adapter and brings the grid, the spinners and, with feature 29, the
     * paging footer in line with it. It needs a non-null mItemsAdapter.
     */
    public void flipToMainView() {
        mGridView.setAdapter(mItemsAdapter);
        // The mark-all row appears only when the host wants it and the adapter has at least one
        // item.
        if (mCallback.hasMarkAllCheckBox() && mItemsAdapter.getCount() > 0) {
            mMarkAllView.setVisibility(View.VISIBLE);
            setMarkAllCheckBox();
        } else {
            mMarkAllView.setVisibility(View.GONE);
        }

        mCategorySpinner.setVisibility(View.VISIBLE);
        mSortSpinner.setVisibility(View.VISIBLE);

        if (mListViewState != null) {
            mGridView.onRestoreInstanceState(mListViewState);
        }
        // The column count is applied again because it may have changed since the grid was last
        // laid out.
        mGridView.setNumColumns(mGridViewColumns);
        isStackView = false;

        if (NookApplication.hasFeature(29)) {
            GridView gridView = mGridView;
            gridView.setVerticalFadingEdgeEnabled(false);
            // Hint height is the measured grid height minus one vertical spacing per row, divided
            // by the rows. For example, 800 px with 20 px spacing and 2 rows gives (800 - 40) / 2 =
            // 380.
            int measuredHeight = gridView.getMeasuredHeight();
            measuredHeight -= gridView.getVerticalSpacing() * mGridViewRows;
            measuredHeight = measuredHeight / mGridViewRows;
            mItemsAdapter.setProductViewHint(ProductMix.MIXED,
                    1,
                    CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH,
                    measuredHeight);

            if (gridView instanceof EpdPageInterface) {
                mFooterView.setPageInterface((EpdPageInterface) gridView);
                setPerpageCount();
            }
            // The page count rounds up; for example, 13 items on a 3 by 2 grid gives ceil(13 / 6)
            // = 3 pages, and 0 items gives 0 pages.
            mFooterView.setTotalPages((int)Math.ceil((float)mItemsAdapter.getCount()/(float)(mGridViewColumns*mGridViewRows)));
            mFooterView.setPageNumber(1);
        }
    }

    /**
     * Called on the background thread from updateCategoryView while the mCursorList lock is held.
     * It builds a DAO on the application context for the profile returned by the host, then lets
     * the host set it up.
     */
    public LibraryDao initBlocking() {
        ProfileInfo profile = mCallback.onCreateBlocking();
        long profileId = profile.getId();
        int profileType = profile.getType();
        boolean enableSideload = ProfileUtils.hasSideloadedPermission(mActivity, profileId, profileType);
        LibraryDao dao = new LibraryDao(mActivity.getApplicationContext(), false);

        // When the profile id is 0, this method sets no profile on the DAO.
        if (profileId != 0) {
            dao.setCurrentProfile(profileId, profileType, enableSideload);
        }
        // The host sees the DAO before it is stored in mDao and queried.
        mCallback.onInitBlocking(dao);
        return dao;
    }

    /**
     * Returns true whenever LocalizationUtils.isCorUS() is true; otherwise the media type itself
     * decides through isAvailableOutsideUS.
     */
    public boolean addCategory(MediaType mediaType) {
        boolean isCorUS = LocalizationUtils.isCorUS();

        return isCorUS || mediaType.isAvailableOutsideUS();
    }
}
