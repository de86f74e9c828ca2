/*
 * Shows the library items of one media type, optionally narrowed to a subtype, a shelf or a stack,
 * in whichever of two list views the view switcher holds. Each refresh builds an immutable
 * UpdateViewTaskInput from the arguments bundle and preferences. UpdateViewTask queries the DAO or
 * MediaStore in the background and then, on the UI thread, swaps the view, picks or reuses an
 * adapter, and sizes covers, grid columns and footer pages. onStart triggers the first query;
 * onStop saves the selected subtype into the arguments bundle, cancels pending tasks and releases
 * the cursor, so the subtype survives the view being rebuilt.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.AccessibilityUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdGridView;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants.LocationType;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.StorageType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.model.StackKey;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.library.common.dao.LibraryDao.DaoQueryType;
import com.lorvoro.library.common.dao.LibraryDao.DaoSortType;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.styleutils.NookStyle;

import java.io.PrintWriter;

/**
 * Requires the hosting activity to implement ContentManager, which supplies the touch handler,
 * location, storage, profile and apps-only state used throughout.
 */
public class CategoryFragment extends Fragment implements ContentContainer {
    private static final String TAG = "Lib_" + CategoryFragment.class.getSimpleName();

    private static final String ARG_MEDIA_TYPE = "MEDIA_TYPE";
    private static final String ARG_IS_SCREENSAVER = "args_is_screen_saver";
    private static final String ARG_MEDIA_SUBTYPE = "MEDIA_SUBTYPE";
    private static final String ARG_QUERY = "QUERY";
    private static final String ARG_ITEM_KEY = "ITEM_KEY";
    private static final String ARG_ITEM_ID = "ITEM_ID";
    private static final String ARG_ITEM_MEDIA_TYPE = "ITEM_MEDIA_TYPE";
    private static final String ARG_ITEM_TITLE = "ITEM_TITLE";

    private MediaType mediaType;
    private MediaType mediaSubtype;

    private ViewGroup groupSubtypes;

    private LibraryPreferences prefs;
    private UpdateViewTask updateViewTask;

    private ViewSwitcher viewSwitcher;
    private AbsListView lstCategoryChildren;

    /**
     * Row count above which adapters bind items asynchronously, checked in runOnUi for both
     * LibraryItemCursorAdapter and FilesAdapter.
     */
    private final int ASYNC_LOAD_LIMIT = 600;
    private ContentManager contentManager;
    /**
     * Last provider change count seen by refreshView; starting at -1 lets the first non-forced
     * refresh run whenever the DAO reports any other count.
     */
    private int databaseChangeCount = -1;
    /**
     * Set by executeUpdate when the new query keeps the previous location, media and sort type;
     * runOnUi then scrolls back to preRefreshPosition.
     */
    private boolean restorePreRefreshPosition;
    private int preRefreshPosition;
    private ViewType mCurrentViewType;
    /**
     * Kept only to compare location, media and sort type against the next query in executeUpdate.
     */
    private UpdateViewTaskInput prevTaskInput;
    private EpdListFooterView mFooterView;
    /**
     * Title plus row count, for example "Books (12)", rebuilt on every UI update and pushed into
     * the action bar.
     */
    private String mTitleWithCount = "";
    /**
     * Defaults used when the integer resources are missing; mGridViewColumns is later overwritten
     * per view type by updateGridViewColumns.
     */
    private int mGridViewColumns = 3;
    private int mGridViewRows = 2;
    private int mListViewItemCount = 4;    
    /**
     * Cover widths cached per orientation; -1 means not yet computed, and updateGridViewColumns
     * resets both to -1 whenever the column count may change.
     */
    private int mPv2WidthInPortrait = -1;
    private int mPv2WidthInLandscape = -1;
    private TextView title;

    /**
     * Plain category flow with no item key, so the fragment lists the whole media type.
     */
    public static CategoryFragment newInstance(MediaType mediaType) {
        return newInstance(mediaType, null, null);
    }

    /**
     * Category flow scoped to a shelf or stack key.
     */
    public static CategoryFragment newInstance(MediaType mediaType, ItemKey itemKey) {
        return newInstance(mediaType, null, itemKey);
    }

    /** This method is private as to differentiate between query and category flows */
    private static CategoryFragment newInstance(MediaType mediaType,
            String searchFor, ItemKey itemKey) {

        // Everything the fragment needs is stored in the arguments bundle, so the same values are
        // read back after the fragment is recreated.
        CategoryFragment fragment = new CategoryFragment();
        Bundle extras = new Bundle();
        extras.putSerializable(ARG_MEDIA_TYPE, mediaType);
        if (searchFor != null) {
            extras.putString(ARG_QUERY, searchFor);
        }
        // itemId and itemMediaType stay null for a null key or any key that is neither a ShelfKey
        // nor a StackKey, though the key and its title are still stored when non-null.
        String itemId = null;
        MediaType itemMediaType = null;
        // A shelf is identified by its id and inherits the fragment's media type; a stack is
        // identified by its selector and carries its own media type.
        if (itemKey instanceof ShelfKey) {
            itemId = ((ShelfKey) itemKey).getId();
            itemMediaType = mediaType;
        } else if (itemKey instanceof StackKey) {
            itemId = ((StackKey) itemKey).getStackSelector();
            itemMediaType = ((StackKey) itemKey).getMediaType();
        }
        // Without a key none of the item entries are written, and getCurrentTitle then falls back
        // to the media type's title.
        if (itemKey != null) {
            extras.putSerializable(ARG_ITEM_KEY, itemKey);
            extras.putString(ARG_ITEM_ID, itemId);
            extras.putSerializable(ARG_ITEM_MEDIA_TYPE, itemMediaType);
            extras.putString(ARG_ITEM_TITLE, itemKey.getTitle());
        }
        Log.d(TAG, "Created new CategoryFragment with mediaType: " + mediaType
                + " itemId: " + itemId + ", itemMediaType:" + itemMediaType);                        
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // The cast throws ClassCastException if the activity does not implement ContentManager.
        contentManager = (ContentManager) activity;
        try {
            mGridViewColumns = getResources().getInteger(R.integer.grid_num_columns);
            mGridViewRows = getResources().getInteger(R.integer.grid_num_rows);
            mListViewItemCount = getResources().getInteger(R.integer.list_per_page_item_count);
          
            // lstCategoryChildren is still null on the first attach, so this branch only takes
            // effect when the fragment is attached again after its view already exists.
            if (NookApplication.hasFeature(29)) {
                if (lstCategoryChildren != null) {
                    if (lstCategoryChildren instanceof GridView) {
                        ((EpdGridView)lstCategoryChildren)
                                .setPerPageCount(mGridViewColumns * mGridViewRows);
                    } else {
                        ((EpdListView)lstCategoryChildren).setPerPageCount(mListViewItemCount);
                    }            
                }
            }  
        } catch (Resources.NotFoundException e) {
            //In case some resources are not defined.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure to use getCurrentMediaType() for any media type reference other than #setArguments
        Bundle args = getArguments();
        // mediaType stays null without arguments, and onCreateView dereferences it, so callers are
        // expected to use newInstance.
        if (args != null) {
            mediaType = (MediaType)args.getSerializable(ARG_MEDIA_TYPE);
        }

        // A missing resource keeps the field defaults of 3 columns and 2 rows.
        try {
            mGridViewColumns = getResources().getInteger(R.integer.grid_num_columns);
            mGridViewRows = getResources().getInteger(R.integer.grid_num_rows);
        } catch (Resources.NotFoundException e) {
            //Use default value - this is a fail safe
        }

        // The preferences supply the per-media-type view and sort choices read in executeUpdate.
        prefs = LibraryApplication.getPreferences();
        // A single task instance is reused; each executeUpdate only replaces its input before
        // resubmitting it.
        updateViewTask = new UpdateViewTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.cv_frag_category, container, false);

        // The switcher holds two list views; only the current one is visible and used, and
        // switchViewIfNeeded flips between them.
        viewSwitcher = (ViewSwitcher)view.findViewById(R.id.view_switcher);
        lstCategoryChildren = (AbsListView)viewSwitcher.getCurrentView();
        final TouchHandler touchHandler = contentManager.getTouchHandler();
        // Both children get the touch handler now, so switching later needs no listener changes.
        lstCategoryChildren.setOnTouchListener(touchHandler);
        viewSwitcher.getNextView().setOnTouchListener(touchHandler);
        lstCategoryChildren.setVisibility(View.VISIBLE);
        viewSwitcher.getNextView().setVisibility(View.INVISIBLE);

        mFooterView = (EpdListFooterView) view.findViewById(R.id.footer);
        // With feature 29 the footer pages the current view, with per-page counts of columns times
        // rows for a grid, or mListViewItemCount for a list; otherwise the footer is removed from
        // layout.
        if (NookApplication.hasFeature(29)) {
            mFooterView.setVisibility(View.VISIBLE);                   
            if (lstCategoryChildren instanceof GridView) {
                ((EpdGridView)lstCategoryChildren).setFooterView(mFooterView);
                ((EpdGridView)lstCategoryChildren)
                        .setPerPageCount(mGridViewColumns * mGridViewRows);            
            } else {
                ((EpdListView)lstCategoryChildren).setFooterView(mFooterView);
                ((EpdListView)lstCategoryChildren).setPerPageCount(mListViewItemCount);
            }            
            // Cast assumes both list views implement EpdPageInterface when this feature is on.
            mFooterView.setPageInterface((EpdPageInterface)lstCategoryChildren);  
        } else {
            mFooterView.setVisibility(View.GONE);          
        }                

        // Only media types that declare subtypes get the segmented filter bar; for others
        // mediaSubtype stays null and getCurrentMediaType returns mediaType.
        MediaType[] subtypes = mediaType.getSubtypes();
        if (subtypes != null) {
            // Retrieve subtype from args if one has been stored after previous #onStop
            mediaSubtype = (CategoryFragment.this.getArguments().getSerializable(ARG_MEDIA_SUBTYPE)) == null
                    ? null
                    : (MediaType)CategoryFragment.this.getArguments().getSerializable(ARG_MEDIA_SUBTYPE);
            Log.d(TAG, "Obtained subtype from args: " + mediaSubtype);
            // With no saved subtype the "All" segment is selected, which is represented by the
            // parent media type itself.
            if (mediaSubtype == null) {
                mediaSubtype = mediaType;
            }

            // The stub is inflated only here, so groupSubtypes is null for media types without
            // subtypes and updateSubFilters does nothing.
            ViewStub stubSubtypes = (ViewStub)view.findViewById(R.id.stub_sub_filters);
            groupSubtypes = (ViewGroup)stubSubtypes.inflate();

            // Child order is All, divider, subtype, divider, subtype, and so on; with two subtypes
            // there are five children and only the last subtype gets the right-hand background.
            groupSubtypes.addView(newSubtypeFilter(inflater,
                    R.string.category_subtype_all, this.mediaType, groupSubtypes, true, false));
            for (int i = 0; i < subtypes.length; i++) {
                final MediaType subtype = subtypes[i];

                // Dividers have no tag, so updateSubFilters never marks them selected while a
                // subtype is set.
                groupSubtypes.addView(inflater.inflate(
                        R.layout.divider_sub_filter, groupSubtypes, false));
                groupSubtypes.addView(newSubtypeFilter(inflater,
                        subtype.getTitleId(), subtype, groupSubtypes, false, i == subtypes.length - 1));
            }
        }

         final View rootView = view;
         // The announcement is posted 400 ms later on the main looper rather than made during view
         // creation.
         if (AccessibilityUtils.isAccessibilityOn(getActivity())) {
              Handler handler = new Handler(getActivity().getMainLooper());
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   rootView.announceForAccessibility(CategoryFragment.this.mediaType.name());
                }
             }, 400);
         }

        title = (TextView)view.findViewById(R.id.category_title_count);

        // For search the title shows the results format with an empty count until the first query
        // finishes.
        if (mediaType == MediaType.SEARCH) {
            title.setText(Html.fromHtml(String.format(
                    getString(R.string.search_results_title_count),
                    "")), TextView.BufferType.SPANNABLE);
        }

        Log.d(TAG, "Created View " + getCurrentTitle());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView " + getCurrentTitle());
    }

    /**
     * Builds one segment button tagged with its MediaType; first and last choose the left and
     * right end backgrounds, everything else gets the centre one.
     */
    private View newSubtypeFilter(LayoutInflater inflater, int labelId,
            MediaType subtype, ViewGroup parent, boolean first, boolean last) {

        Button view = (Button)inflater.inflate(R.layout.btn_sub_filter, parent, false);
        view.setText(labelId);
        view.setTag(subtype);
        // Comparison by identity works because MediaType values are compared as enum constants
        // throughout this class.
        view.setSelected(subtype == mediaSubtype);
        view.setBackgroundResource(first ? R.drawable.bn_bg_seg_left :
                (last ? R.drawable.bn_bg_seg_right : R.drawable.bn_bg_seg_center));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MediaType subtype = (MediaType)view.getTag();
                Log.d(TAG, "Clicked subtype " + subtype);

                // Selecting a segment changes getCurrentMediaType, so the refresh queries, sorts
                // and picks its view type by the new subtype.
                CategoryFragment.this.mediaSubtype = subtype;
                updateSubFilters();
                executeUpdate();
            }
        });
        return view;
    }

    private void updateSubFilters() {
        if (groupSubtypes != null) {
            Log.d(TAG, "Updating sub-filters");

            int count = groupSubtypes.getChildCount();
            for (int i = 0; i < count; i++) {
                final View subtypeFilter = groupSubtypes.getChildAt(i);
                // Reselects by the tag stored in newSubtypeFilter, so exactly the segment whose
                // tag equals mediaSubtype ends up selected.
                subtypeFilter.setSelected(subtypeFilter.getTag() == mediaSubtype);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Each start, including a return from the background, re-runs the query because onStop
        // released the cursor.
        executeUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " + getCurrentTitle());
        // The value is read back from the same arguments bundle in onCreateView when the view is
        // rebuilt.
        if (mediaSubtype != null) {
            // Save subtype in args for selection to persist across this fragment's lifecycle
            Log.d(TAG, "Addding subtype to args: " + mediaSubtype);
            CategoryFragment.this.getArguments()
                    .putSerializable(ARG_MEDIA_SUBTYPE, CategoryFragment.this.mediaSubtype);
        }
        // Cancels pending tasks for this fragment and detaches the cursor so it is not held while
        // stopped.
        clearAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        // Make sure to set the new view to the same dimensions as the current
        final GridView gridView;
        // Whichever child is the GridView is reconfigured; when the list is current, the next view
        // is cast to GridView, so the switcher is expected to hold one grid and one list.
        if (lstCategoryChildren instanceof GridView) {
            gridView = (GridView)lstCategoryChildren;
            gridView.setSelection(lstCategoryChildren.getFirstVisiblePosition());
        } else {
            // Configuring the hidden grid now means it already has the new dimensions if a later
            // refresh switches to it.
            gridView = (GridView)viewSwitcher.getNextView();
        }

        Resources res = getResources();
        int grid_num_columns = mediaType == MediaType.APPS
                ? R.integer.grid_num_columns_apps : R.integer.grid_num_columns;

        updateGridViewColumns(mCurrentViewType);
        // An empty result uses a single column, matching the rule in runOnUi so the empty view
        // spans the grid.
        int columnCount = getItemCount() == 0 ? 1 : mGridViewColumns;
        int horzSpacing = res.getDimensionPixelSize(R.dimen.grid_horz_spacing);
        int vertSpacing = res.getDimensionPixelSize(R.dimen.grid_vert_spacing);
        int leftPadding = res.getDimensionPixelSize(R.dimen.grid_left_padding);
        int topPadding   = res.getDimensionPixelSize(R.dimen.grid_top_padding);
        int rightPadding = res.getDimensionPixelSize(R.dimen.grid_right_padding);
        int bottomPadding = res.getDimensionPixelSize(R.dimen.grid_bottom_padding);
        Log.d(TAG, "Updating Grid attrs: # of columns = "+columnCount+" horz spacing = "+horzSpacing+
                " vert spacing = "+vertSpacing+" left padding = "+leftPadding);

        // Spacing and padding are re-read because resource values can differ between orientations.
        gridView.setNumColumns(columnCount);
        gridView.setHorizontalSpacing(horzSpacing);
        gridView.setVerticalSpacing(vertSpacing);
        gridView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        // Calculate the best pv2 width in GridView for both portrait and landscape mode
        calculateBestPv2Width((Context) contentManager, gridView);

        // Attach the new pv2 width to the adapter 
        if (lstCategoryChildren instanceof GridView
                && lstCategoryChildren.getAdapter() instanceof LibraryItemCursorAdapter) {
            LibraryItemCursorAdapter adapter =
                    (LibraryItemCursorAdapter) lstCategoryChildren.getAdapter();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                adapter.setProductViewCustomeSize(mPv2WidthInPortrait);
            } else {
                adapter.setProductViewCustomeSize(mPv2WidthInLandscape);
            }
            // Detaching and reattaching the same adapter forces every item to be rebound with the
            // new cover size.
            lstCategoryChildren.setAdapter(null);
            lstCategoryChildren.setAdapter(adapter);
        }
    }
       
    /**
     * Computes the cover width only for the current orientation and only once until
     * updateGridViewColumns resets it, so rotating back reuses the cached value.
     */
    private void calculateBestPv2Width(Context context, GridView gridView) {
        // The width depends on mGridViewColumns, so the column count must already be up to date
        // when this runs.
        if (mPv2WidthInPortrait < 0
                && context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
            mPv2WidthInPortrait =
                LibraryUtils.calculateBestPv2Width(context, gridView, mGridViewColumns,
                    Configuration.ORIENTATION_PORTRAIT);
            Log.d(TAG, "Portrait mode best pv2 width:" + mPv2WidthInPortrait);
            
        } else if (mPv2WidthInLandscape < 0
                && context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
            mPv2WidthInLandscape =                       
                LibraryUtils.calculateBestPv2Width(context, gridView, mGridViewColumns,
                    Configuration.ORIENTATION_LANDSCAPE);
            Log.d(TAG, "Landscape mode best pv2 width:" + mPv2WidthInLandscape);            
        }        
    }    

    @Override
    public void refreshView(boolean force) {
        // A forced refresh skips the change-count check but leaves databaseChangeCount as it was.
        boolean needsUpdate = false;
        if (!force) {
            int dbChangeCount = LibraryApplication.getDao().queryProviderChangeCount();
            // Equal counts mean the provider has not changed since the last refresh, so nothing is
            // queried.
            if (dbChangeCount != databaseChangeCount) {
                databaseChangeCount = dbChangeCount;
                needsUpdate = true;
                Log.d(TAG, "DB change, need refresh");
            }
        }
        if (force || needsUpdate) {
            Log.d(TAG, "Refreshing content view...");
            // The position is saved before the query; it is only restored if executeUpdate finds
            // the location, media and sort type unchanged.
            preRefreshPosition = lstCategoryChildren.getFirstVisiblePosition();
            Log.d(TAG, "Saving scroll position " + preRefreshPosition);
            executeUpdate();
        }
    }

    @Override
    public MediaType getMediaType() {
        return getCurrentMediaType();
    }

    @Override
    public void setMediaType(MediaType mediaType) {
    }

    private MediaType getCurrentMediaType() {
        // A selected subtype overrides the base media type, including the "All" segment, whose tag
        // is the base type itself.
        return mediaSubtype != null ? mediaSubtype : mediaType;
    }

    @Override
    public String getTitle() {
        return getCurrentTitle();
    }

    public String getTitleWithCount() {
        return mTitleWithCount;
    }

    @Override
    public ItemKey getItemKey() {
        return (ItemKey)getArguments().getSerializable(ARG_ITEM_KEY);
    }

    private int getItemCount() {
        BaseAdapter adapter = (BaseAdapter)lstCategoryChildren.getAdapter();
        // An EmptyCategoryAdapter counts as zero items even if it reports placeholder rows.
        return adapter == null || adapter instanceof EmptyCategoryAdapter ? 0 : adapter.getCount();
    }

    private String getCurrentTitle() {
        String itemTitle = getArguments().getString(ARG_ITEM_TITLE);
        // An item title from the shelf or stack key takes precedence; otherwise the title follows
        // the current subtype.
        return itemTitle != null ? itemTitle : getString(getCurrentMediaType().getTitleId());
    }

    private void executeUpdate() {
        final Bundle args = getArguments();
        // A query string marks the search flow; itemId and itemMediaType are null unless the
        // fragment was created with a shelf or stack key.
        final String searchFor = args.getString(ARG_QUERY);
        final boolean isSearch = searchFor != null;
        final String itemId = args.getString(ARG_ITEM_ID);
        final MediaType itemMediaType = (MediaType)args.getSerializable(ARG_ITEM_MEDIA_TYPE);

        executeUpdate(isSearch, searchFor, itemId, itemMediaType);
    }

    private void executeUpdate(boolean isSearch, final String searchFor,
            final String itemId, final MediaType itemMediaType) {
        // Make sure that subtype (if any) is always used
        final MediaType mediaType = getCurrentMediaType();
        Log.d(TAG, "Querying content and updating view...");

        final ViewType viewType;
        // Videos always use the list view type regardless of the stored preference.
        if (itemMediaType == MediaType.VIDEOS) {
            // Videos must use ViewType.LIST - not ViewType.COVER
            viewType = ViewType.LIST;
        } else {
            viewType = prefs.getViewType(mediaType);
        }

        // Clearing the adapter on a view-type change makes runOnUi build a fresh adapter instead
        // of reusing one configured for the old layout.
        if (viewType != mCurrentViewType) {
            mCurrentViewType = viewType;
            //The view type has changed, we need to reset the adapter.
            lstCategoryChildren.setAdapter(null);
        }
        // The sort type and view type are looked up per current media type, so each subtype keeps
        // its own preferences.
        final UpdateViewTaskInput taskInput = new UpdateViewTaskInput(getActivity(),
                contentManager.getLocationType(), contentManager.getStorageType(), mediaType,
                prefs.getSortType(mediaType, true), viewType,
                isSearch, searchFor, itemId, itemMediaType);

        // Storage and view type are not compared, so a change in only those still restores the
        // scroll position.
        if (prevTaskInput != null && prevTaskInput.locationType == taskInput.locationType
                && prevTaskInput.mediaType == taskInput.mediaType
                && prevTaskInput.sortType == taskInput.sortType) {
            restorePreRefreshPosition = true;
        } else {
            restorePreRefreshPosition = false;
            Log.d(TAG, "Scroll position won't be restored since location/media/sort types are not the same.");
        }
        // Saved before submission, so the next call compares against this input even if this task
        // is cancelled.
        prevTaskInput = taskInput;

        Bundle args = getArguments();            
        // The screensaver flag is set after construction because the constructor does not take it.
        taskInput.setIsScreensaver(args.getBoolean(ARG_IS_SCREENSAVER));

        updateViewTask.setInput(taskInput);
        // The fragment is passed as the owner that clearAdapter later hands to cancelTasks.
        LibraryApplication.executeFirst(updateViewTask, this);
    }

    private void switchViewIfNeeded(ViewType viewType, boolean clearAdapter) {
        // The switch happens only when the visible view's class disagrees with the requested view
        // type, for example a ListView shown while a grid type is requested.
        final boolean isGridView = LibraryUtils.isGridView(viewType);
        if (lstCategoryChildren instanceof GridView && !isGridView ||
                lstCategoryChildren instanceof ListView && isGridView) {

            // The old adapter's cursor is released before its view is hidden, because the newly
            // shown view starts with its own adapter.
            if (clearAdapter) {
                clearAdapter();
            }
            Log.d(TAG, "Switching view to " + viewType);
            // After showNext the field points at the other child, so every later reference in the
            // UI update uses the newly visible view.
            viewSwitcher.showNext();
            lstCategoryChildren.setVisibility(View.INVISIBLE);
            lstCategoryChildren = (AbsListView)viewSwitcher.getCurrentView();
            lstCategoryChildren.setVisibility(View.VISIBLE);
        }

        // The footer is re-pointed even when no switch happened.
        if (NookApplication.hasFeature(29)) {
            if (lstCategoryChildren instanceof EpdPageInterface) {
                mFooterView.setPageInterface((EpdPageInterface)lstCategoryChildren);          
            }
        }

        // Recomputing columns also resets the cached cover widths, so runOnUi recomputes them for
        // the new column count.
        if (isGridView) {                     
            updateGridViewColumns(viewType);
        }
    }

    private void clearAdapter() {
        // Cancelling first keeps a finishing task from installing a cursor after it has been
        // released.
        LibraryApplication.cancelTasks(this);

        BaseAdapter adapter = (BaseAdapter)lstCategoryChildren.getAdapter();
        // changeCursor(null) closes the old cursor; adapters that are not CursorAdapters are left
        // untouched.
        if (adapter instanceof CursorAdapter) {
            Log.d(TAG, "Clearing adapter");
            ((CursorAdapter)adapter).changeCursor(null);
        }
    }

    private void updateGridViewColumns(ViewType viewType) {
        // Columns depend on the view type and the base mediaType, not the selected subtype.
        mGridViewColumns = LibraryUtils.getGridViewColumnV4((Context) contentManager, viewType, mediaType);
        //Reset the pv2 width for later calculation 
        mPv2WidthInLandscape = -1;
        mPv2WidthInPortrait = -1;        
    }

    public GridView getGridView() {
        if (lstCategoryChildren instanceof GridView) {
            return (GridView) lstCategoryChildren;
        }
        return null;
    }

    /**
     * Background half builds a cursor for the input and reads the kids-profile shop permission;
     * the UI half installs the cursor into the visible view.
     */
    private class UpdateViewTask extends LibraryApplication.BgUiTask<UpdateViewTaskInput,Pair<Cursor, Boolean[]>> {
        @Override
        protected Pair<Cursor, Boolean[]> runInBg(UpdateViewTaskInput taskInput, LibraryDao dao) {
            Cursor cursor;
            Log.d(TAG, "Querying content on thread id=" + LibraryApplication.currentThreadId());

            // Screensaver mode ignores the library and lists every external image from MediaStore.
            if (taskInput.isScreensaver()) {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);           
            } else {
                // Search spans all media types with stacks, limited to apps or to non-apps
                // depending on the apps-only mode.
                if (taskInput.isSearch) {
                    cursor = dao.search(DaoMediaType.ALL, taskInput.
                            sortType.getDaoSortType(),
                            DaoQueryType.WITH_STACKS, taskInput.searchFor,
                            new DaoExtraFilter[]
                                { contentManager.isAppsOnly() ? DaoExtraFilter.APP : DaoExtraFilter.NOT_APP});
                } else if (taskInput.mediaType == MediaType.SHELF_ITEM_SET) {
                    // Shelf contents are looked up by the shelf id stored in the arguments.
                    cursor = dao.queryShelfItems(taskInput.itemId, taskInput.sortType.getDaoSortType());
                } else if (taskInput.mediaType == MediaType.STACK_ITEM_SET) {
                    // The stack branches cast the stored key to StackKey, so this media type
                    // expects the fragment to have been created with a StackKey.
                    final ItemKey itemKey = getItemKey();
                    DaoMediaType parentMediaType = taskInput.itemMediaType.getDaoMediaType();
                    // A stack inside a shelf uses the stack's own sort type and shelf id rather
                    // than the preference sort.
                    if (parentMediaType == LibraryDao.DaoMediaType.SHELF_ITEM_SET) {
                        cursor = dao.queryShelfStackItems(parentMediaType,
                                ((StackKey)itemKey).getSortType().getDaoSortType(),
                                ((StackKey)itemKey).getShelfId(),
                                ((StackKey)itemKey).getStackSelector());
                    } else if(parentMediaType == null) {
                        // When the stack's media type has no DAO type, the parent media type from
                        // the key is used and the preference sort applies.
                        parentMediaType = ((StackKey)itemKey).getParentMediaType().getDaoMediaType();
                        cursor = dao.queryStackItemSet(parentMediaType, taskInput.itemId,
                                taskInput.sortType.getDaoSortType());
                    } else {
                        // Any other stack is a sub-stack, queried by selector, the key's sort type
                        // and the author's first and last name.
                        cursor = dao.querySubStackItemSet(parentMediaType,
                                ((StackKey)itemKey).getStackSelector(),
                                ((StackKey)itemKey).getSortType().getDaoSortType(),
                                ((StackKey)itemKey).getAuthorFirstName(),
                                ((StackKey)itemKey).getAuthorLastName());
                    }
                } else if (taskInput.mediaType == MediaType.MY_SHELVES) {
                    // Shelves have no title column to sort by, so a title sort is mapped to
                    // sorting by shelf name.
                    cursor = dao.query(taskInput.mediaType.getDaoMediaType(), taskInput.sortType.
                            getDaoSortType() == DaoSortType.TITLE ? DaoSortType.SHELF_NAME : taskInput.sortType.getDaoSortType());
                } else {
                    cursor = dao.query(taskInput.mediaType.getDaoMediaType(), taskInput.sortType.getDaoSortType());
                    // App results are rewrapped: the DAO returns a CursorWrapper whose inner
                    // cursor is wrapped in AppItemCursorWrapper and then in a LibraryItemCursor
                    // with the inner cursor's column names.
                    if (taskInput.mediaType == MediaType.APPS) {
                        final CursorWrapper wrapper = (CursorWrapper)cursor;
                        cursor = new LibraryItemCursor(
                                new AppItemCursorWrapper(wrapper.getWrappedCursor(),
                                        taskInput.context), wrapper.getWrappedCursor().getColumnNames());
                    }
                }
            }
            // Non-child profiles always keep shop access; only child profiles look up the
            // permission.
            boolean allowShopAccess = true;
            final boolean isKidsProfile = ProfileUtils.isChild(contentManager.getProfileType());
            if (isKidsProfile) {
                final long profileId = contentManager.getProfileId();
                Log.d(TAG, "Checking if Shop access should be allowed for profile with Id " + profileId);
                allowShopAccess = Profile.isSetPermOrPrefBlocking(getActivity(),
                        profileId, Profiles.CONTENT_URI_PERMISSIONS, "shop");
            }

            Log.d(TAG, "Kids Profile = " + isKidsProfile + "Allow Shop access = " + allowShopAccess);
            // The Boolean array is ordered as shop access first and kids profile second, matching
            // the indexes read in runOnUi.
            return Pair.create(cursor, new Boolean[] { allowShopAccess, isKidsProfile });
        }

        @Override
        protected void runOnUi(UpdateViewTaskInput taskInput,
                Pair<Cursor, Boolean[]> result) {

            // The task may complete after the fragment has been detached from its activity.
            Activity activity = getActivity();
            // Returning here skips every UI change, since getActivity and getView would be null
            // for a detached fragment.
            if (activity == null) {
                Log.d(TAG, "Detached from the activity. Skipping UI update.");
                return;
            }
            // Switch view (cover flow, grid, etc.)
            switchViewIfNeeded(taskInput.viewType, true);

            final Cursor cursor = result.first;
            final boolean allowShopAccess = result.second[0];
            final boolean isKidsProfile = result.second[1];
            // Read after switchViewIfNeeded, so this is the adapter of the view that is now
            // visible, often null after a switch.
            BaseAdapter adapter = (BaseAdapter)lstCategoryChildren.getAdapter();

            // Tracks whether a new adapter must be attached in the finally block after it has been
            // configured.
            boolean setAdapter = false;
            // A null cursor is treated as an empty result.
            int cursorCount = cursor != null ? cursor.getCount() : 0;
            mTitleWithCount = getTitle() + " (" + cursorCount + ")";
            NookStyle.applyActionBarTitle(activity, mTitleWithCount);
            final String actionBarTitle = activity.getActionBar().getTitle().toString();
            final View fragmentView = getView();
            // The action bar title is announced 400 ms later, after the title update has been
            // applied.
            if (AccessibilityUtils.isAccessibilityOn(getActivity())) {
                 Handler handler = new Handler(getActivity().getMainLooper());
                 handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          fragmentView.announceForAccessibility(actionBarTitle);
                      }
                 }, 400);
            }
            // Exceptions while choosing an adapter are logged and swallowed, so the finally block
            // still sizes the view and updates the title.
            try {
                // Screensaver mode always builds a new adapter and releases the old cursor first.
                if (taskInput.isScreensaver()) {
                    if (adapter instanceof CursorAdapter) {
                        ((CursorAdapter)adapter).changeCursor(null);
                    }
                    adapter = new ScreenSaverAdapter(getActivity(), cursor, true);
                    setAdapter = true;                    
                } else if (adapter == null || (cursorCount > 0
                        && adapter instanceof EmptyCategoryAdapter)
                        || (cursorCount == 0 && adapter instanceof CursorAdapter)) {
                    // A replaced adapter is cleared so its cursor is closed before the new one is
                    // installed.
                    if (adapter != null) {
                        clearAdapter();
                        adapter = null;
                    }

                    // The search title stays hidden until the first result arrives.
                    if (mediaType == MediaType.SEARCH) {
                        title.setVisibility(View.VISIBLE);
                    }

                    // The adapter class follows the cursor class; any other cursor is cast to
                    // LibraryItemCursor.
                    if (cursor instanceof FilesCursor) {
                        adapter = new FilesAdapter(activity, (FilesCursor)cursor,
                                    taskInput.sortType, taskInput.viewType);
                    } else {
                        adapter = new LibraryItemCursorAdapter(activity, (LibraryItemCursor)cursor,
                                taskInput.mediaType, taskInput.sortType, taskInput.viewType);

                        // With feature 29 a grid adapter is asked to fill its pages to columns
                        // times rows items.
                        if (NookApplication.hasFeature(29)) {
                            if (lstCategoryChildren instanceof GridView) {
                                ((LibraryItemCursorAdapter)adapter).setFillPageItemCount(true,
                                        mGridViewColumns * mGridViewRows);
                            }
                        }
                    }
                    Log.d(TAG, "set new adapter,item count:" + adapter.getCount());
                    setAdapter = true;
                } else if (adapter instanceof CursorAdapter) {
                    // Reusing the adapter keeps the scroll state; setData also passes the new
                    // media, sort and view types, while other cursor adapters only swap the
                    // cursor.
                    if (adapter instanceof LibraryItemCursorAdapter
                            && cursor instanceof LibraryItemCursor) {
                        Log.d(TAG, "setData case, count:" + adapter.getCount());
                        ((LibraryItemCursorAdapter)adapter).setData((LibraryItemCursor)cursor,
                                taskInput.mediaType, taskInput.sortType, taskInput.viewType);
                    } else {
                        Log.d(TAG, "change count, count:" + adapter.getCount());
                        ((CursorAdapter)adapter).changeCursor(cursor);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            } finally {
                // A cursor with no rows is closed here once the adapter has been chosen.
                if (cursorCount == 0 && cursor != null) {
                    cursor.close();
                }
                final int pv2Size;
                // Grid configuration runs for every outcome, including after a swallowed
                // exception.
                if (lstCategoryChildren instanceof GridView) {
                    final GridView gridView = (GridView)lstCategoryChildren;
                    final int numColumns = taskInput.mediaType == MediaType.APPS
                            ? R.integer.grid_num_columns_apps : R.integer.grid_num_columns;
                    // Empty results use one column; apps take their column count from resources,
                    // everything else from mGridViewColumns.
                    gridView.setNumColumns(cursorCount == 0
                            ? 1 : (taskInput.mediaType == MediaType.APPS
                                    ? getResources().getInteger(numColumns)
                                            : mGridViewColumns));
                    final int columns = gridView.getNumColumns();
                    // A column count of -1 triggers a dump of the fragment manager state to
                    // standard output for diagnosis.
                    if (columns == -1) {
                        Log.d(TAG, "GridView column: -1");
                        CategoryFragment.this.getFragmentManager();
                        FragmentManager.enableDebugLogging(true);
                        CategoryFragment.this.getFragmentManager().
                                dump("", null, new PrintWriter(System.out, true), null);
                    }

                    // Appliance mode hides the scroll bar and, below, never enables asynchronous
                    // binding.
                    if (EpdUtils.isApplianceMode()) {
                        gridView.setVerticalScrollBarEnabled(false);
                    }

                    if (adapter instanceof LibraryItemCursorAdapter) {
                        LibraryItemCursorAdapter itemAdapter = (LibraryItemCursorAdapter)adapter;

                        // Asynchronous binding turns on only for more than 600 rows, for example
                        // 601 rows outside appliance mode.
                        if (!(EpdUtils.isApplianceMode()) && cursor.getCount() > ASYNC_LOAD_LIMIT) {
                            itemAdapter.setAsyncBinderEnable(true);
                        } else {
                            itemAdapter.setAsyncBinderEnable(false);
                        }
                        // The adapter also becomes the grid's scroll listener, so it sees scroll
                        // state changes that drive its binder.
                        itemAdapter.setAsyncBinderDelays(25,16);
                        gridView.setOnScrollListener(itemAdapter);
                        gridView.setScrollingCacheEnabled(false);

                        if (NookApplication.hasFeature(29)) {
                            //Set it for performance.
                            gridView.setVerticalFadingEdgeEnabled(false);
                            // The measured height can still be 0 before the first layout pass,
                            // which makes the row height negative.
                            final int gridViewHeight = gridView.getMeasuredHeight();
                            // Row height is the usable height split across rows; with height 1000,
                            // padding 20 and 20, spacing 10 and 2 rows it is (1000 - 40 - 20) / 2
                            // = 470.
                            int per_row_height = (gridViewHeight - gridView.getPaddingTop()
                                    - gridView.getPaddingBottom()-gridView.getVerticalSpacing() * mGridViewRows) / mGridViewRows;                        
                            itemAdapter.setProductViewHint(ProductView2.ProductMix.MIXED, 1,
                                    ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, per_row_height);
                        } else {
                            // Otherwise covers have a fixed width computed per orientation, and
                            // the height follows each cover.
                            calculateBestPv2Width((Context) contentManager, gridView);
                            ProductView2.ProductMix productMix = LibraryUtils.getProductTypeFromMediaType(mediaType);
                            if (((Context) CategoryFragment.this.contentManager).getResources()
                                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                pv2Size = mPv2WidthInPortrait;
                            } else {
                                pv2Size = mPv2WidthInLandscape;
                            }
                            itemAdapter.setProductViewHint(productMix, 1,
                                    ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, pv2Size);                             
                        }                            

                    } else if (adapter instanceof FilesAdapter) {
                        FilesAdapter filesAdapter = (FilesAdapter)adapter;
                        if (cursor.getCount() > ASYNC_LOAD_LIMIT) {
                            filesAdapter.setAsyncBinderEnable(true);
                        } else {
                            filesAdapter.setAsyncBinderEnable(false);
                        }
                        filesAdapter.setAsyncBinderDelays(25,16);
                        gridView.setOnScrollListener(filesAdapter);
                        gridView.setScrollingCacheEnabled(false);
                    } else if (adapter instanceof ScreenSaverAdapter) {
                        // A screensaver grid always lays out two rows.
                        gridView.setVerticalFadingEdgeEnabled(false);
                        int height = gridView.getMeasuredHeight();  
                        // A height of 0 means the grid has not been measured yet, so a one-shot
                        // layout listener rebuilds the adapter once a real height exists.
                        if (height == 0) {
                            gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { 
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right,
                                        int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                                    int height = gridView.getMeasuredHeight();   
                                    if (height != 0) {
                                    // The GridView has been measured
                                        gridView.setAdapter(null);                              
                                        // The cursor may have been closed by clearAdapter in the
                                        // meantime, and then no adapter is installed.
                                        if (!cursor.isClosed()) {
                                            ScreenSaverAdapter screenSaveradapter = new ScreenSaverAdapter(getActivity(), cursor, true);
                                            int itemHeight = (height - gridView.getPaddingTop()
                                                - gridView.getPaddingBottom()-gridView.getVerticalSpacing() * 2) / 2;
                                            screenSaveradapter.setProductViewHeight(itemHeight);
                                            gridView.setAdapter(screenSaveradapter);
                                        }
                                        // Removing the listener after the first non-zero height
                                        // means the rebuild happens once.
                                        gridView.removeOnLayoutChangeListener(this);
                                    }
                                }
                            });
                        } 
                        // Applied even when the height is still 0; with height 600, padding 0 and
                        // spacing 10 the item height is (600 - 20) / 2 = 290.
                        int screensaverItemHeight = (height - gridView.getPaddingTop()
                            - gridView.getPaddingBottom()-gridView.getVerticalSpacing() * 2)/2;
                        ((ScreenSaverAdapter)adapter).setProductViewHeight(screensaverItemHeight);
                        
                    }
                } else if (lstCategoryChildren instanceof ListView) {
                    // The list path only sets cover hints with feature 29, using a fixed number of
                    // items per page.
                    if (NookApplication.hasFeature(29)) {
                        ListView lstView = (ListView) lstCategoryChildren;
                        int listViewHeight = lstView.getHeight();                   
                        // Per-item height is rounded up; with height 800, no padding, divider 2
                        // and 4 items it is ceil(792 / 4) = 198.
                        int per_item_height = (int)Math.ceil((float)(listViewHeight - lstView.getPaddingTop()
                                - lstView.getPaddingBottom() - lstView.getDividerHeight() * mListViewItemCount)
                                / mListViewItemCount);
                        if (adapter instanceof LibraryItemCursorAdapter) {
                            ((LibraryItemCursorAdapter)adapter).setProductViewHint(mediaType.getProductMix(),
                                    5, ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, per_item_height);
                        }
                    }
                }

                // The adapter is attached only after its scroll listener and size hints are set,
                // so the first bind already uses them.
                if (setAdapter) {
                    lstCategoryChildren.setAdapter(adapter);
                }

                // Search results get the results panel background; every other category has its
                // background cleared.
                if (mediaType == MediaType.SEARCH) {
                    if (adapter instanceof EmptyCategoryAdapter) {
                        ((EmptyCategoryAdapter)adapter).setSearchString(taskInput.searchFor);
                    }
                    lstCategoryChildren.setBackgroundResource(R.drawable.bn_results_panel);
                } else {
                    lstCategoryChildren.setBackground(null);
                }

                // The apps-only format takes precedence over the search and category formats, and
                // each is filled with the row count.
                if (title != null) {
                    title.setText(Html.fromHtml(String.format(getString(
                            contentManager.isAppsOnly()
                                ? R.string.apps_title_count
                                : (taskInput.mediaType == MediaType.SEARCH
                                ? R.string.search_results_title_count
                                : R.string.category_title_count)),
                            cursorCount)), TextView.BufferType.SPANNABLE);
                }
            }

            // The previous query's scroll position is restored only when executeUpdate found the
            // location, media and sort type unchanged.
            if (restorePreRefreshPosition) {
                Log.d(TAG, "Restoring scroll position " + preRefreshPosition);
                lstCategoryChildren.setSelection(preRefreshPosition);
            }  
            
            // Page count is the item count divided by the page size, rounded up; 13 items in a 2
            // by 3 grid give ceil(13 / 6) = 3.
            if (NookApplication.hasFeature(29)) {
                int pages;
                if (lstCategoryChildren instanceof GridView) {
                    pages = (int) Math.ceil((float)adapter.getCount()/(mGridViewRows * mGridViewColumns)) ;
                } else {
                    pages = (int) Math.ceil((float)adapter.getCount()/mListViewItemCount);              
                }
                // Zero pages leave the footer's previous total unchanged.
                if (pages != 0) {
                    mFooterView.setTotalPages(pages);
                }
            }
            Log.d(TAG, "Finished updating view on thread id=" + LibraryApplication.currentThreadId());            
        }
    }

    /**
     * Snapshot of one query, built on the UI thread and read by both halves of UpdateViewTask;
     * only the screensaver flag can change after construction.
     */
    private static class UpdateViewTaskInput {
        final Context context;
        final LocationType locationType;
        final StorageType storageType;
        final MediaType mediaType;
        final SortType sortType;
        final ViewType viewType;
        final boolean isSearch;
        final String searchFor;
        final String itemId;
        final MediaType itemMediaType;
        /**
         * Defaults to false and is set from the arguments in executeUpdate right after
         * construction.
         */
        private boolean isScreensaver = false;

        UpdateViewTaskInput(Context context, LocationType locationType, StorageType storageType,
                MediaType mediaType, SortType sortType, ViewType viewType,
                boolean isSearch, String searchFor, String itemId, MediaType itemMediaType) {
            this.context = context;
            this.locationType = locationType;
            this.storageType = storageType;
            this.mediaType = mediaType;
            this.sortType = sortType;
            this.viewType = viewType;
            this.isSearch = isSearch;
            this.searchFor = searchFor;
            this.itemId = itemId;
            this.itemMediaType = itemMediaType;
        }
        
        public void setIsScreensaver(boolean isScreensaver) {
            this.isScreensaver = isScreensaver;
        }
        
        public boolean isScreensaver() {
            return isScreensaver;
        }
    }
}
