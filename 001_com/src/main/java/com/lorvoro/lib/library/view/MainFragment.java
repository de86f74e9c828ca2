package com.lorvoro.lib.library.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.PopOver;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdGridView;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.library.ContentManagementActivity;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryApplication.BgUiTask;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.RUNNING_MODE;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.model.StackKey;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.lib.library.view.CategoriesCursor.Category;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.productview.ProductView2.ProductMix;
import com.lorvoro.view.NookButtonBar;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements EpdPageKeyEventInterface,
        ContentContainer, GetNumberOfItemsInterface {
    private static final String TAG = MainFragment.class.getSimpleName();

    private Activity mActivity;
    private AbsListView mMainListView; // Main view.
    private ViewSwitcher mViewSwitcher; // View switcher for grid and list.
    private LibraryItemCursorAdapter mListViewAdapter;
    private EmptyCategoryView mEmptyView;
    private View mSyncingLayout;
    private View mQueryLoadingView;
    private TextView mStackHeader; // Only for stack view
    private ContentManager contentManager;

    // Related to ListView
    private static int sQueryAllLastDbChangeCount = -1;
    /**
     * Static, so the value is shared by all instances. It is written only after a query for
     * MediaType.ALL and is -1 until then.
     */
    private static int sAllItemCount = -1;
    // Latest stack info, only for view stack mode.
    private ItemKey mItemKey;
    private String mStackTitle;
    // Current counter of the database for main view.
    private int databaseChangeCount = -1;
    /**
     * Saved by refreshOrCreateAdapters and consumed once after the next adapter swap, then
     * cleared.
     */
    private Parcelable mLastListViewState;
    private MediaType mLastViewMediaType;
    private MediaType mLastMediaType;
    private SortType mLastSortType;
    private int mLastViewPosition;
    /**
     * Set when a refresh is requested while not resumed, and consumed in onResume.
     */
    private boolean refreshNeeded;

    /**
     * True only between onCreateView and the following onStart, so each new view loads once.
     */
    private boolean viewCreated;

    // Params for notify view.
    private LibraryPreferences prefs;
    private MediaType mCurrentMediaType = MediaType.ALL;
    private ViewType mCurrentViewType;
    private SortType mCurrentSortType;
    private int mGridViewColumns = 3;
    private int mGridViewRows = 2;
    private int mListViewItemCount = 4;
    private ArrayAdapter mSortSpinnerAdapter;

    // Footer view
    private EpdListFooterView mFooterView;

    /*
     * Params for Category
     */
    private View mManageLayout;
    private TextView mSpaceSelected;
    private TextView mManageHintText;
    private TriBox mManageTribox;
    // Adapter for category dropdown list
    private CustomCategoryAdapter mCategorySpinnerAdapter;
    private Spinner mCategorySpinner; // Spinner for category menu
    private Spinner mSortSpinner; // Spinner for Sort Types menu
    // The index of selected items.
    private int mSelectedCategoryIndex = 0;
    // Query helper class for categories.
    private CategoriesQueryHelper mCategoriesQueryHelper;

    // Cached params for recalculating Pv2 width when configuration changed.
    private int mPv2WidthInPortrait = -1;
    /**
     * -1 means not yet computed for that orientation.
     */
    private int mPv2WidthInLandscape = -1;
    private boolean mIsKisProfile = false;
    private boolean mAllowShopAccess = true;

    // Running mode params.
    // This is the runtime mode, basically we have two modes:
    // Library & View Stack. Library mode is for common use. View stack mode
    // is for shelf and stack of items.
    private RUNNING_MODE mRunningMode = RUNNING_MODE.LIBRARY;
    // Running mode of current fragment.
    private RunningModeInterface mRunningModeHandler = null;

    // FPS test
    private TextView mFpsText;
    private int mListViewHeight;
    private long firstDrawTime = -1;
    private long lastDrawTime = -1;
    private long drawCount = 0;

    /**
     * Fps debug checking staff
     */
    private int mScrollDirection = 0; /* 0: scroll down, 1. scroll up */
    private int mHighestFps = 0;
    private boolean mAutoScroll = false;

    /**
     * Compared with each new first visible item to tell the scroll direction, and updated only
     * when it changes.
     */
    private int mLastFirstVisibleItem = 0;
    private Animation mSlideUp;
    private Animation mSlideDown;
    private View mScrollHeader;

    /**
     * Read by background tasks before and after the query to drop results.
     */
    private boolean isDestroyed = false;

    // Whether selecting Title also updates the global sort type
    private boolean updateSortTypeForAll = true;

    public MainFragment() {
    }

    /**
     * A handler passed in here survives onCreate, which only replaces it in view-stack mode or
     * when it is null. When the system recreates the fragment through the no-arg constructor, the
     * handler is null and the main-mode handler is installed.
     */
    @SuppressLint("ValidFragment")
    public MainFragment(RunningModeInterface runningMode) {
        mRunningModeHandler = runningMode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Log.d(TAG, "onAttach");
        // make sure the parent class implement the
        // ContentManager interface
        contentManager = (ContentManager) activity;
        // The defaults 3, 2 and 4 stay in place for any resource that is missing. A missing
        // resource also skips setPerpageCount. On the first attach mMainListView is still null, so
        // setPerpageCount does nothing until a view exists.
        try {
            mGridViewColumns = getResources().getInteger(R.integer.grid_num_columns);
            mGridViewRows = getResources().getInteger(R.integer.grid_num_rows);
            mListViewItemCount = getResources().getInteger(R.integer.list_per_page_item_count);

            // initialize again
            setPerpageCount();
        } catch (NotFoundException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mRunningMode = (RUNNING_MODE) args.getSerializable("mode");
        }

        if (mRunningMode == null) {
            mRunningMode = RUNNING_MODE.LIBRARY;
        }

        // VIEW_STACK can only come from the arguments, so args is non-null here. "media_type_arg"
        // and "item_key" must be present for the stack handler's queries.
        if (isViewStack()) {
            mCurrentMediaType = (MediaType) args
                    .getSerializable("media_type_arg");
            mItemKey = (ItemKey) args.getSerializable("item_key");
            mRunningModeHandler = new LibraryViewStackModeHandler(mCurrentMediaType, mItemKey);
        }

        if (mRunningModeHandler == null) {
            mRunningModeHandler = new LibraryMainModeHandler();
        }

        Log.d(TAG, "onCreate, running mode = " + mRunningMode);
    }

    public boolean isViewStack() {
        return mRunningMode == RUNNING_MODE.VIEW_STACK;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set before cancelling tasks, so a query already inside runInBg sees it and
        // drops its adapter instead of attaching it.
        isDestroyed = true;
        LibraryApplication.cancelTasks(this);

        Log.d(TAG, "onDestroy");

        // Clear for cursors & adapters.
        Log.d(TAG, "Closing category cursors & clearing category adapters");
        clearAdapters();

        // Clean runtime handle(going to destroy)
        if (mRunningModeHandler != null) {
            mRunningModeHandler.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView");

        prefs = LibraryApplication.getPreferences();

        View rootView = inflater.inflate(R.layout.lib_main_fragment, container, false);

        mFpsText = (TextView) rootView.findViewById(R.id.fps_info);
        if (mFpsText != null && LibraryApplication.isEnableFpsTest()) {
            mFpsText.setVisibility(View.VISIBLE);
            mFpsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAutoScroll = !mAutoScroll;
                }
            });
        }

        // Setup view switcher based on type view.
        mViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.view_switcher);
        // Default current view.
        mMainListView = (AbsListView) mViewSwitcher.getCurrentView();

        mEmptyView = (EmptyCategoryView) rootView.findViewById(R.id.empty_view);
        mSyncingLayout = rootView.findViewById(R.id.sync_message);
        mQueryLoadingView = rootView.findViewById(R.id.query_progress);
        NookButtonBar buttonBar = (NookButtonBar) rootView.findViewById(R.id.button_bar);

        // Initialize View stack header if in view stack mode.
        if (isViewStack()) {
            ViewStub viewStackHeaderStub = (ViewStub) rootView
                    .findViewById(R.id.library_header_view_stack_stub);
            View v = viewStackHeaderStub.inflate();
            mStackHeader = (TextView) v.findViewById(R.id.stack_title);
            mScrollHeader = v.findViewById(R.id.lib_stack_scroll_header);
        } else {
            if (NookApplication.hasFeature(29)) {
                ViewStub normalHeaderStub = (ViewStub) rootView
                        .findViewById(R.id.library_header_normal_stub_piper);
                View v = normalHeaderStub.inflate();
                mCurrentMediaType = prefs.getMediaType();
                mScrollHeader = v.findViewById(R.id.lib_scroll_header);  
            } else {
                ViewStub normalHeaderStub = (ViewStub) rootView
                        .findViewById(R.id.library_header_normal_stub);
                View v = normalHeaderStub.inflate();
                mCurrentMediaType = prefs.getMediaType();
                mScrollHeader = v.findViewById(R.id.lib_scroll_header);  
            }
        }

        // The header is measured up front so getMeasuredHeight() has a value before the first
        // layout pass.
        if (mScrollHeader != null) {
        	
        	mScrollHeader.measure( 
        			View.MeasureSpec.makeMeasureSpec(FrameLayout.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST), 
        			View.MeasureSpec.makeMeasureSpec(FrameLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
        	Log.d(TAG, "onCreateView, scrollHeader width:" + mScrollHeader.getMeasuredWidth() 
        			+ ", height:" + mScrollHeader.getMeasuredHeight());

	        // Add padding to Grid View top
        	updateListViewPaddingMargin(false);
        	
        	// In case onCreateView is called before onMeasure/onLayout, add a listener to update top padding if get
        	// correct height after layout.
        	mScrollHeader.getViewTreeObserver().addOnGlobalLayoutListener(
        			new ViewTreeObserver.OnGlobalLayoutListener() {
        				@Override
        				public void onGlobalLayout() {
        					// One-shot: the height is re-applied once the real layout is known,
        					// then the listener removes itself so later layouts keep the padding.
        					updateListViewPaddingMargin(true);
        					mScrollHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        				}
        			});
	
	        // mSlideUp hides the header (GONE when it ends) and mSlideDown shows it (VISIBLE when
	        // it starts), despite the resource names.
	        mSlideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_exit);
	        mSlideUp.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	
	            }
	
	            @Override
	            public void onAnimationEnd(Animation animation) {
	                mScrollHeader.setVisibility(View.GONE);
	            }
	
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	
	            }
	        });
	
	        mSlideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_enter);
	        mSlideDown.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	                mScrollHeader.setVisibility(View.VISIBLE);
	            }
	
	            @Override
	            public void onAnimationEnd(Animation animation) {
	
	            }
	
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	
	            }
	        });
        }

        mCategorySpinner = (Spinner) rootView.findViewById(R.id.category_filters);
        mSortSpinner = (Spinner) rootView.findViewById(R.id.sort_filters);

        mManageLayout = rootView.findViewById(R.id.manage_hint);
        mManageHintText = (TextView) rootView.findViewById(R.id.manage_hint_text);
        mManageTribox = (TriBox) rootView.findViewById(R.id.manage_hint_check);
        mSpaceSelected = (TextView) rootView.findViewById(R.id.space_selected);

        // Switch between grid and list.
        mCurrentViewType = prefs.getViewType(mCurrentMediaType);
        // This must run after the slide animations are loaded, because it starts mSlideDown when
        // not in appliance mode. mFooterView is still null at this point, so the footer is bound
        // further below rather than inside the switch.
        switchViewIfNeeded(mCurrentViewType, false);

        Log.d(TAG, "Current media type:" + mCurrentMediaType + ", view type:" + mCurrentViewType);


        if (mRunningModeHandler != null) {
            // Only show button bar in edit mode for items with or without
            // stacks.
            if (mRunningModeHandler instanceof  EditModeHandler && !NookApplication.hasFeature(33)) {
                // Setup button bar, button info.
                mRunningModeHandler.setupButtonBar(buttonBar);
                buttonBar.setVisibility(View.VISIBLE);
            }

            // Setup action bar, title etc.
            mRunningModeHandler.setupActionBar(mActivity);

            if (!isViewStack()) {
                if (mRunningModeHandler.hasSupportText() || mRunningModeHandler.hasSupportTriBox()) {
                    mManageLayout.setVisibility(View.VISIBLE);
                }
                // Hint text area for Manage more & manage some screen.
                if (mRunningModeHandler.hasSupportText()) {
                    mManageHintText.setText(mRunningModeHandler.getSupportText(mActivity));
                    mManageHintText.setVisibility(View.VISIBLE);
                } else {
                    mManageHintText.setVisibility(View.GONE);
                }

                // TriBox area for Manage more & manage some screen.
                if (mRunningModeHandler.hasSupportTriBox()) {
                    mRunningModeHandler.setupSupportTriBox(mManageTribox);
                    mManageTribox.setVisibility(View.VISIBLE);
                } else {
                    mManageTribox.setVisibility(View.GONE);
                }

                // Space selected area for bulk screen.
                if (mRunningModeHandler.isBulkManageScreen()) {
                    mRunningModeHandler.setUpSpaceSelected(mSpaceSelected);
                    mSpaceSelected.setVisibility(View.VISIBLE);
                } else {
                    mSpaceSelected.setVisibility(View.GONE);
                }
            }
        }

        mFooterView = (EpdListFooterView) rootView.findViewById(R.id.footer);

        if (NookApplication.hasFeature(29)) {
            if (mMainListView instanceof EpdGridView) {
                // Notify EpdGridView how many items each page displays
                ((EpdGridView) mMainListView).setPerPageCount(mGridViewColumns * mGridViewRows);
                ((EpdGridView) mMainListView).setFooterView(mFooterView);
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPageInterface((EpdPageInterface) mMainListView);
            } else if (mMainListView instanceof EpdListView) {
                ((EpdListView) mMainListView).setPerPageCount(mListViewItemCount);
                ((EpdListView) mMainListView).setFooterView(mFooterView);
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPageInterface((EpdPageInterface) mMainListView);
            }
        } else {
            mFooterView.setVisibility(View.GONE);
        }

        if (mCategorySpinner != null) {
            if (EpdUtils.isApplianceMode()) {
                // apply the different style for Drop list on EPD device
                mCategorySpinner.setPopupBackgroundResource(R.drawable.menu_dropdown_panel);
            }

            AdapterView.OnItemSelectedListener categorySpinnerListener = new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Current selection index
                    mSelectedCategoryIndex = position;

                    // mCategoriesQueryHelper is built in updateView's background task. The spinner
                    // gets its adapter only after that, so the helper exists before any selection
                    // reaches here.
                    final Category currentCategory = mCategoriesQueryHelper.getCategoryInfo(mSelectedCategoryIndex);
                    // Get the media type from current selection
                    mCurrentMediaType = currentCategory.mediaType;
                    prefs.setMediaType(mCurrentMediaType);

                    // The list itself reloads through the sort spinner's listener when the rebuilt
                    // sort spinner selects a position. The end of updateSortSpinner is the
                    // fallback when that spinner is hidden.
                    updateSortSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            mCategorySpinner.setOnItemSelectedListener(categorySpinnerListener);
        }

        if (mSortSpinner != null) {
            if (EpdUtils.isApplianceMode()) {
                mSortSpinner.setPopupBackgroundResource(R.drawable.menu_dropdown_panel);
            }

            AdapterView.OnItemSelectedListener sortSpinnerListener = new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The 'position' is the sort type index, the sort type is
                    // defined by strings.xml -> string-array name="sort_types"
                    Log.d(TAG, "Sort Spinner, onItemSelected:" + position);

                    // Each selection refers to 'Most Recent', 'Title', 'Author', 'File Size'.
                    switch (position) {
                    // Most Recent is stored for the current media type. For shelves it is also
                    // stored as the global sort type.
                    case 0:
                        Log.d(TAG, "Recent");
                        // Only store the most recent settings for one media
                        // type
                        LibraryApplication.getPreferences().setSortType(mCurrentMediaType,
                                SortType.MOST_RECENT, false);
                        if (mCurrentMediaType == MediaType.MY_SHELVES) {
                            LibraryApplication.getPreferences().setSortType(SortType.MOST_RECENT);
                        }

                        updateCategoryView();
                        break;
                    case 1:
                        Log.d(TAG, "Title");

                        // updateSortTypeForAll is false only right after updateSortSpinner picked
                        // the shelf default. That one Title selection writes only the
                        // per-media-type value and re-arms the flag.
                        if (updateSortTypeForAll) {
                            LibraryApplication.getPreferences().setSortType(mCurrentMediaType,
                                    SortType.TITLE, false);

                            if (mCurrentMediaType == MediaType.MY_SHELVES) {
                                // Also set the global sort type for shelves
                                LibraryApplication.getPreferences().setSortType(SortType.TITLE);
                            }
                        } else {
                            LibraryApplication.getPreferences().setSortType(mCurrentMediaType,
                                    SortType.TITLE, false);
                            updateSortTypeForAll = true;
                        }

                        updateCategoryView();
                        break;
                    case 2:
                        Log.d(TAG, "Author");
                        LibraryApplication.getPreferences().setSortType(mCurrentMediaType,
                                SortType.AUTHOR, false);

                        updateCategoryView();
                        break;
                    case 3:
                        Log.d(TAG, "File Size");
                        LibraryApplication.getPreferences().setSortType(mCurrentMediaType,
                                SortType.FILE_SIZE, false);

                        updateCategoryView();
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            mSortSpinner.setOnItemSelectedListener(sortSpinnerListener);
        }

        viewCreated = true;

		return rootView;
	}

    /**
     * Offsets the list below the scroll header. isLayouted picks the laid-out height over the
     * pre-layout measured height. Values are assigned, not added, so repeated calls do not stack.
     * Example on LCD: header 60 px and grid_top_padding 12 give the grid a top padding of 72, the
     * list 60 and the empty view 72. On EPD the whole switcher is pushed down by a 60 px margin
     * and keeps its own padding, and the empty view gets a 72 px margin with no padding.
     */
    private void updateListViewPaddingMargin(boolean isLayouted) {
        View gridView = mViewSwitcher.findViewById(R.id.grid_category_children);
        View listView = mViewSwitcher.findViewById(R.id.lst_category_children);

        if (EpdUtils.isApplianceMode()) {
            int scrollViewHeight = isLayouted ? mScrollHeader.getHeight() : mScrollHeader.getMeasuredHeight();
            int gridPaddingTop = mActivity.getResources().getDimensionPixelSize(R.dimen.grid_top_padding);

            Log.d(TAG, "EPD case, update list view top margin & padding, scroll header height:" + scrollViewHeight);
            // scroll header height + padding top = new padding or margin.
            updateViewTopMarginAndPadding(mViewSwitcher, scrollViewHeight, mViewSwitcher.getPaddingTop());
            updateViewTopMarginAndPadding(mEmptyView, scrollViewHeight + gridPaddingTop, 0);
        } else {
            Log.d(TAG, "LCD case, update list view top margin & padding");
            // Scroll header height is the list view top padding.
            int listPaddingTop = isLayouted ? mScrollHeader.getHeight() : mScrollHeader.getMeasuredHeight();
            // Grid view padding will be added with list padding + padding top.
            int gridPaddingTop = listPaddingTop + mActivity.getResources().getDimensionPixelSize(R.dimen.grid_top_padding);

            // grid_category_children, grid_top_padding
            updateViewTopMarginAndPadding(gridView, 0, gridPaddingTop);
            // lst_category_children
            updateViewTopMarginAndPadding(listView, 0, listPaddingTop);
            // Empty view
            updateViewTopMarginAndPadding(mEmptyView, 0, gridPaddingTop);
        }
    }

    /**
     * The view's layout params must be MarginLayoutParams. A null view is ignored. Only the top
     * margin and top padding change.
     */
    private void updateViewTopMarginAndPadding(View view, int margin, int paddingTop) {
        if (view != null) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = margin;
            view.setLayoutParams(layoutParams);
            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if (viewCreated) {
            Log.d(TAG, "Views (re)created. Refreshing...");
            updateView();
            viewCreated = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        isPaused = false;

        if (refreshNeeded) {
            Log.d(TAG, "Refresh needed. Refreshing...");
            refreshOrCreateAdapters();
            refreshNeeded = false;

            // we display the popover after spinners are drawn
            // so we have to wait for the draw to call
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The hint is shown at most once: the flag is cleared before checking isPaused, so if
            // the fragment is paused when the runnable fires, the hint is never shown.
            if (prefs.getBoolean("pref_spinner_hint", true)) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // not attached to activity
                        if (mActivity == null || !isAdded() || mActivity.isFinishing() || mCategorySpinner == null) {
                            return;
                        }

                        prefs.edit().putBoolean("pref_spinner_hint", false).apply();
                        // We only show tool tip if user interact w/ current
                        // screen. If user switch to different screen (Backup,
                        // Settings etc), we shouldn't show it.
                        if (!isPaused) {
                            displayPopOver();
                        }
                    }

                }, 500);
            }
        }
    }

    /**
     * The anchor rectangle is in window coordinates and moved up by a third of the spinner height.
     * Example: top 100, height 48 gives top 84 and bottom 132. The spinner's layout params must be
     * MarginLayoutParams.
     */
    private void displayPopOver() {
        final PopOver p = PopOver.createVerticalPopOver(mActivity, PopOver.Type.TIP);
        p.setMessageOnlyContent(mActivity.getString(R.string.library_spinner_tool_tip_text));

        // position the tool tip pointer to below the spinner
        int[] location = new int[2];
        final View anchor = mCategorySpinner;

        anchor.getLocationInWindow(location);
        final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        anchorRect.top -= anchor.getHeight() / 3;
        anchorRect.bottom -= anchor.getHeight() / 3;

        // offset the popup by the spinner's left margin
        final int offset = ((MarginLayoutParams) anchor.getLayoutParams()).leftMargin;

        // we want to display it after the spinner draws
        mCategorySpinner.post(new Runnable() {

            @Override
            public void run() {
                // Posted to the spinner so it runs after the spinner's pending layout and draw.
                p.show(mCategorySpinner, anchorRect, offset);
            }

        });
    }

    private boolean isPaused;

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        isPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Synchronized because it runs both on the UI thread (onDestroy, runOnUi) and from the
     * background query task when the fragment was destroyed mid-query. Both the attached adapter
     * and mListViewAdapter are cleared, since a freshly built adapter may not be attached yet.
     * changeCursor(null) closes the cursor each one held.
     */
    public synchronized void clearAdapters() {
        Log.d(TAG, "clearAdapters");

        if (mMainListView != null) {
            if (mMainListView.getAdapter() instanceof CursorAdapter) {
                ((CursorAdapter) mMainListView.getAdapter()).changeCursor(null);
            }

            mMainListView.setAdapter(null);
        }

        if (mListViewAdapter != null) {
            mListViewAdapter.changeCursor(null);
        }
    }

    private void updateView() {
        // gets the media type & view type
        ViewType newViewType = prefs.getViewType(mCurrentMediaType);
        // A stack takes its view type from its own media type, and video stacks are always shown
        // as a list.
        if (isViewStack() && mItemKey != null && mItemKey instanceof StackKey) {
            // Special handle for view stack.
            MediaType itemMediaType = ((StackKey) mItemKey).getMediaType();
            if (itemMediaType == MediaType.VIDEOS) {
                newViewType = ViewType.LIST;
            } else {
                newViewType = prefs.getViewType(itemMediaType);
            }
        }

        // check for view type, if changed, reset the view
        if (mCurrentViewType != newViewType) {
            Log.d(TAG, "View type changed, old view type:" + mCurrentViewType
                    + ", new view type:" + newViewType);
            mCurrentViewType = newViewType;
            switchViewIfNeeded(mCurrentViewType, false);
        }

        // Important!! Put this at least once be called in fragment
        // when use MainFragment.
        if (mRunningModeHandler != null) {
            mRunningModeHandler.setupAbsListViewBehavior(mMainListView);
        } else {
            mMainListView.setOnTouchListener(contentManager.getTouchHandler());
        }

        // The list query starts with the current media type before the category task may correct
        // it.
        updateCategoryView();

        BgUiTask<Void, boolean[]> task = new BgUiTask<Void, boolean[]>() {

            @Override
            protected boolean[] runInBg(Void input, LibraryDao dao) {

                long profileId = contentManager.getProfileId();
                boolean showKids = true;
                boolean showMyFiles = true;
                // For a child profile the Kids category is hidden. My Files and shop access then
                // depend on feature 8 and the profile's permissions. Other profiles keep all three
                // true.
                if (ProfileUtils.isChild(contentManager.getProfileType())) {
                    mIsKisProfile = true;
                    showKids = false;

                    if (!NookApplication.hasFeature(8)) {
                        showMyFiles = false;
                    } else {
                        // see if My Files category should be enabled for this child profile
                        Log.d(TAG, "Checking if My Files category should be enabled for profile with Id " + profileId);
                        showMyFiles = Profile.isSetPermOrPrefBlocking(getActivity(), profileId,
                                Profiles.CONTENT_URI_PERMISSIONS, "viewSideloaded");
                    }

                    Log.d(TAG, "Checking if Shop access should be allowed for profile with Id " + profileId);
                    mAllowShopAccess = Profile.isSetPermOrPrefBlocking(getActivity(), profileId,
                            Profiles.CONTENT_URI_PERMISSIONS, "shop");
                }

                Log.d(TAG, "Enable My Files = " + showMyFiles + " Shop access = "
                        + mAllowShopAccess);

                // retrieves all of the categories from this database and
                // intializes.
                mCategoriesQueryHelper = new CategoriesQueryHelper(mActivity, showKids, showMyFiles,
                        mRunningModeHandler.getDesiredMediaType());

                // Category position initialization
                // Bulk screen always use recent selection
                if (mRunningModeHandler != null && mRunningModeHandler.isBulkManageScreen()) {
                    mSelectedCategoryIndex = 0;
                } else {
                    mSelectedCategoryIndex = mCategoriesQueryHelper
                            .getCategoryIdxByMediaType(mCurrentMediaType);
                }

                // Fall back to the first category if the media type is not found.
                if (mSelectedCategoryIndex < 0) {
                    Log.e(TAG, "Error!! Can't get correct media type position");
                    mSelectedCategoryIndex = 0;
                    // getCategoryIdxByMediaType returns a negative index when the media type is
                    // not offered. The media type is moved to the first category too, so the
                    // spinner and the query agree.
                    mCurrentMediaType = mCategoriesQueryHelper.getCategoryMediaType(mSelectedCategoryIndex);
                }

                List<String> lstString = new ArrayList<String>();
                List<Integer> lstIcon = new ArrayList<Integer>();
                // initializes the adapter with all of the category titles
                for (int i = 0; i < mCategoriesQueryHelper.getCategoryCount(); i++) {
                    // Titles and icons are parallel lists indexed by category position.
                    lstString.add(mCategoriesQueryHelper.getCategoryTitle(i));
                    lstIcon.add(mCategoriesQueryHelper.getCategoryImage(i));
                }

                mCategorySpinnerAdapter = new CustomCategoryAdapter(mActivity, R.layout.library_category_spinnner_layout, lstString, lstIcon);

                return new boolean[] { showKids, showMyFiles, mAllowShopAccess };
            }

            @Override
            protected void runOnUi(Void input, boolean[] permissions) {
                Log.d(TAG, "Set Category Spinner adapter & selection:" + mSelectedCategoryIndex);

                // Finally! Set the adapter with category data.
                mCategorySpinner.setAdapter(mCategorySpinnerAdapter);
                // Selecting here lets the category listener persist the media type and rebuild the
                // sort spinner.
                mCategorySpinner.setSelection(mSelectedCategoryIndex);
            }
        };

        LibraryApplication.execute(task, this);
    }

    /**
     * Spinner positions must match the order of the chosen string array: 0 Most Recent, 1 Title, 2
     * Author, 3 File Size. The initial position comes from the sort type stored for the current
     * media type.
     */
    private void updateSortSpinner() {
        Log.d(TAG, "updateSortSpinner");
        // Temp for current sort types.
        int sortTypeArray = R.array.sort_types;

        // make a list of sort types based on category
        if (mCurrentMediaType == MediaType.BOOKS || mCurrentMediaType == MediaType.COMICS
                || mCurrentMediaType == MediaType.DOCS) {
            sortTypeArray = R.array.sort_types_author;
        } else if (mCurrentMediaType == MediaType.VIDEOS
                || mCurrentMediaType == MediaType.MAGAZINES 
                || mCurrentMediaType == MediaType.NEWSPAPERS
                || mCurrentMediaType == MediaType.NOOK_APPS) {
            sortTypeArray = R.array.sort_types_publisher;
        } else if (mCurrentMediaType == MediaType.MY_SHELVES) {
            sortTypeArray = R.array.sort_types_shelf;
        }

        // Bulk screen uses its own sort types.
        if (mRunningModeHandler != null && mRunningModeHandler.isBulkManageScreen()) {
            sortTypeArray = R.array.sort_types_bulk;
        }

        // Use simple adapter for sort spinner
        mSortSpinnerAdapter = ArrayAdapter.createFromResource(mActivity, sortTypeArray,
                R.layout.library_spinner_item_layout);
        mSortSpinnerAdapter.setDropDownViewResource(R.layout.library_spinner_dropdown_layout);
        mSortSpinner.setAdapter(mSortSpinnerAdapter);

        // gets the sort type & set the position
        SortType currentSortType = LibraryApplication.getPreferences().getSortType(mCurrentMediaType,
                false);
        if (currentSortType.ordinal() == SortType.MOST_RECENT.ordinal()) {
            mSortSpinner.setSelection(0);
        } else if (currentSortType.ordinal() == SortType.TITLE.ordinal()) {
            mSortSpinner.setSelection(1);
        } else if (currentSortType.ordinal() == SortType.AUTHOR.ordinal()) {
            // for shelf, we need to set position
            if (sortTypeArray == R.array.sort_types_shelf) {
                // For shelves, the ordinal of the shelf default sort type is used directly as the
                // position, so sort_types_shelf must list entries in SortType order up to it. The
                // flag stops the resulting Title selection from also overwriting the global sort
                // type.
                mSortSpinner.setSelection(mCurrentMediaType.getDefaultSortType().ordinal());
                // Don't update sort type for all when changing media type in shelf screen
                updateSortTypeForAll = false;
            } else {
                mSortSpinner.setSelection(2);
            }
        } else {
            mSortSpinner.setSelection(0);
        }

        // for bulk screen, we need to set position
        if (mRunningModeHandler != null && mRunningModeHandler.isBulkManageScreen()) {
            // The bulk screen always starts on position 3, whatever sort type is stored.
            mSortSpinner.setSelection(3);
        }

        if (mSortSpinner.getVisibility() != View.VISIBLE) {
            // This probably won't ever be called, but if the sort spinner is
            // always hidden, the adapter of main list view will never be
            // initialized. Just for a backup plan here.
            updateCategoryView();
        }
    }

    /**
     * Update category view by media type.
     */
    private void updateCategoryView() {
        // The loading indicator appears only when the media type differs from the last query, so a
        // re-sort or refresh does not flash it. On LCD it fades in from 0 to full alpha over 750
        // ms. runOnUi hides it again.
        if (mQueryLoadingView != null && mCurrentMediaType != mLastMediaType) {
            mLastMediaType = mCurrentMediaType;
            if (EpdUtils.isApplianceMode()) {
                mQueryLoadingView.setVisibility(View.VISIBLE);
            } else {
                mQueryLoadingView.setAlpha(0.f);
                mQueryLoadingView.setVisibility(View.VISIBLE);
                mQueryLoadingView.animate().alpha(1.0f).setDuration(750).start();
            }
        }

        BgUiTask<Void, Void> task = new BgUiTask<Void, Void>() {

            @Override
            protected Void runInBg(Void input, LibraryDao dao) {
                if (isDestroyed) {
                    // activity has been destroyed, so stop any queries on the database
                    return null;
                }

                Log.d(TAG, "Start updateCategoryView() bg thread");
                mCurrentSortType = prefs.getSortType(mCurrentMediaType, false);

                Cursor result = null;
                if (mRunningModeHandler != null) {
                    result = mRunningModeHandler.queryContent(dao, mCurrentMediaType, mCurrentSortType);
                } else {
                    result = dao.query(mCurrentMediaType.getDaoMediaType(),
                            mCurrentSortType.getDaoSortType());
                }

                // filter out the android apps whose package was not found on
                // the device
                if (mCurrentMediaType == MediaType.APPS && result != null) {
                    // The APPS result is assumed to be a CursorWrapper. It is unwrapped, filtered,
                    // and rewrapped in a LibraryItemCursor with the same columns, so the adapter
                    // cast below still holds.
                    Cursor delegateC = ((CursorWrapper) result).getWrappedCursor();
                    AppItemCursorWrapper filterWrapper = new AppItemCursorWrapper(delegateC,
                            mActivity);
                    result = new LibraryItemCursor(filterWrapper, delegateC.getColumnNames());
                }

                // adapter created does not interact with ui
                mListViewAdapter = new LibraryItemCursorAdapter(mActivity, (LibraryItemCursor) result,
                        mCurrentMediaType, mCurrentSortType, mCurrentViewType,
                        mRunningModeHandler.showProductDownloadIcon());

                // On a paged grid the adapter fills out a whole page of columns × rows items, 6
                // with the defaults.
                if (NookApplication.hasFeature(29) && (mMainListView instanceof GridView)) { 
                    mListViewAdapter.setFillPageItemCount(true, mGridViewColumns * mGridViewRows);                    
                }

                // Update stack title if in view stack mode.
                // e.g. Shelf(5)
                if (isViewStack() && mStackHeader != null && mItemKey != null) {
                    // A shelf title is looked up by shelf id, while other keys carry their own
                    // title. The real item count is then appended, e.g. "Fiction (12)".
                    if (mItemKey instanceof ShelfKey) {
                        // For shelf title, we have to get the shelf name.
                        mStackTitle = dao.getShelfName(((ShelfKey) mItemKey).getId());
                    } else {
                        mStackTitle = mItemKey.getTitle();
                    }

                    // Add item count into stack title string.
                    mStackTitle = mStackTitle + " (" + mListViewAdapter.getRealCount() + ")";
                }

                // Items already in the edit list are marked from the result cursor before the
                // adapter is attached.
                if (mRunningModeHandler.isEditMode()
                        && mRunningModeHandler instanceof EditModeHandler) {
                    // After edit mode enabled, we have to mark the checkboxes that are already
                    // in the edit list.
                    EditModeHandler editModeHandler = (EditModeHandler) mRunningModeHandler;
                    // The media type limits the populated check status to the current category.
                    editModeHandler.populateCheckedStatus(mCurrentMediaType, result);
                    mListViewAdapter.enableStackEditMode(editModeHandler.getCurrentEditList(),
                            editModeHandler.showCheckBoxOnStack());
                }

                // Cache the item count and DB change count of the All query
                if (mCurrentMediaType == MediaType.ALL) {
                    // The ALL item count is stored together with the provider change count it was
                    // read at, so a reader can tell whether the count is stale. Both stay -1 until
                    // the first ALL query.
                    sAllItemCount = mListViewAdapter.getCount();
                    sQueryAllLastDbChangeCount = dao.queryProviderChangeCount();
                }

                // Release the adapter if the fragment was destroyed meanwhile
                if(isDestroyed) {
                    // The fragment was destroyed while the query ran, so the new adapter's cursor
                    // is closed here and the adapter is never attached.
                    mListViewAdapter.changeCursor(null);
                    mListViewAdapter = null;
                }

                // if activity has been destroyed then clean up adapters
                if (isDestroyed) {
                    // close all adapters
                    clearAdapters();
                }

                return null;
            }

            @Override
            protected void runOnUi(Void input, Void param) {
                // Destruction can happen between the background query and this UI step, so the
                // flag is checked again before touching any view.
                if (isDestroyed) {
                    // close all adapters
                    clearAdapters();
                } else {
                    if (mMainListView instanceof GridView) {
                        final GridView gridView = (GridView) mMainListView;
                        gridView.setNumColumns(mGridViewColumns);

                        // For Piper the ProductView will be a fixed height item but dynamic width,
                        // computed from the visible height of the Grid.
                        if (NookApplication.hasFeature(29)) {
                            gridView.setVerticalFadingEdgeEnabled(false);
                            // Row height for the fixed-height product views, e.g. measured 900 px
                            // and spacing 20 with 2 rows gives (900 - 40) / 2 = 430 px.
                            int height =  gridView.getMeasuredHeight();
                            int heightPerItem = (height - (gridView.getVerticalSpacing() * mGridViewRows)) / mGridViewRows;
                            mListViewAdapter.setProductViewHint(ProductMix.MIXED, 1,
                                    ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, heightPerItem);

                            // Page count rounds up, e.g. 13 items on a 3 × 2 grid give ceil(13 /
                            // 6) = 3. Every reload goes back to page 1.
                            mFooterView.setTotalPages((int) Math.ceil((float) mListViewAdapter.getCount()
                                            / (mGridViewColumns * mGridViewRows)));
                            mFooterView.setPageNumber(1);
                        }
                        else {
                            // calculate the best width of product view2 for current grid view.
                            calculateBestPv2Width(mActivity, gridView);
                            // Only the width for the current orientation is computed. The other
                            // one stays -1 until that orientation is used.
                            ProductMix pvMix = LibraryUtils.getProductTypeFromMediaType(mCurrentMediaType);
                            // Set the product with all variable ProductView hint.
                            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                mListViewAdapter.setProductViewHint(pvMix, 1,
                                        ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2WidthInPortrait);
                            } else {
                                mListViewAdapter.setProductViewHint(pvMix, 1,
                                        ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, mPv2WidthInLandscape);
                            }
                        }
                    }
                    else if (NookApplication.hasFeature(29)) {
                        // Any non-grid view is taken to be a ListView here.
                        final ListView listView = (ListView) mMainListView;

                        // For Piper the ProductView will be a fixed height item but dynamic width,
                        // computed from the visible height of the list.
                        listView.setVerticalFadingEdgeEnabled(false);
                        // getHeight() is the laid-out height. Example: 1002 px, 20 px top and
                        // bottom padding, 2 px dividers, 4 items give ceil((1002 - 40 - 8) / 4) =
                        // ceil(238.5) = 239 px per row.
                        int height =  listView.getHeight();
                        // Get the height per ProductView row
                        int heightPerItem = (int) Math
                                .ceil((float) (height - listView.getPaddingTop() - listView.getPaddingBottom()
                                        - (listView.getDividerHeight() * mListViewItemCount))
                                        / mListViewItemCount);
                        mListViewAdapter.setProductViewHint(ProductMix.MIXED, 5,
                                ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, heightPerItem);

                        // e.g. 9 items at 4 per page give ceil(9 / 4) = 3 pages.
                        mFooterView.setTotalPages((int) Math.ceil((float) mListViewAdapter.getCount()
                                        / mListViewItemCount));
                        mFooterView.setPageNumber(1);
                    }

                    // Update running mode empty view(Bulk Empty view)
                    if (mRunningModeHandler instanceof EditModeHandler) {
                        // Inside ContentManagementActivity the empty message follows the
                        // activity's manage type. Otherwise it follows this fragment's own mode.
                        RUNNING_MODE emptyHintMode = mRunningMode;
                        if (contentManager instanceof ContentManagementActivity) {
                            emptyHintMode = ((ContentManagementActivity) contentManager).getManageType();
                        }

                        mEmptyView.setParamsForBulkEmptyScreen(mCurrentMediaType,
                                getResources().getString(emptyHintMode.getEmptyCategoryMessage()));
                    } else {
                        // Refresh the empty view
                        mEmptyView.setParams(mCurrentMediaType,
                                prefs.getDefaultLocationType(), mIsKisProfile, mAllowShopAccess);
                    }

                    // Set new adapter by setting adapter to null in advance.
                    Adapter curAdapter = mMainListView.getAdapter();
                    // The old adapter is detached first and its cursor closed only afterwards, so
                    // the view never binds rows from a cursor that is already closed.
                    mMainListView.setAdapter(null);
                    mMainListView.setEmptyView(mEmptyView);

                    if (mQueryLoadingView != null) {
                        mQueryLoadingView.setVisibility(View.GONE);
                    }

                    // changeCursor(null) closes the previous adapter's cursor. By now
                    // mListViewAdapter holds the adapter built in runInBg, so this only releases
                    // the one being replaced.
                    if (curAdapter != null && curAdapter instanceof CursorAdapter) {
                        curAdapter = ((CursorAdapter) curAdapter);
                        // Cursor which is empty and return a base cursor should be closed
                        ((CursorAdapter) curAdapter).changeCursor(null);
                    }

                    mMainListView.setAdapter(mListViewAdapter);

                    // Reset old cursor selection also
                    if (mLastViewMediaType == mCurrentMediaType && mLastSortType == mCurrentSortType) {
                        if (mLastListViewState != null) {
                            // For complex screen with adapter item checkbox & EPD list, grid view.
                            // We currently call onRestoreInstanceState, and grids works fine. 
                            // But EPD list will auto scroll to top. So we have to manually call onRestoreInstanceState
                            // after update new adapter, if there is a previous cached stage.
                            mMainListView.onRestoreInstanceState(mLastListViewState);
                            mLastListViewState = null;
                        } else {
                            // Move view to the last position if in the same screen.
                            // e.g. when click back button quickly, we may get a
                            // different position. Move to position after creating adapter.
                            mMainListView.setSelection(mLastViewPosition);
                        }
                    }
                    // These are recorded after the restore, so the next reload only restores
                    // scroll state if neither the media type nor the sort type changed.
                    mLastViewMediaType = mCurrentMediaType;
                    mLastSortType = mCurrentSortType;

                    if (D.D) {
                        Log.d(TAG, "Items count:" + mMainListView.getCount());
                    }

                    if (NookApplication.hasFeature(29)) {
                        // we need to show the empty filler layout if there are no items and we can't just show as GONE
                        // as that will make the whole footer disappear
                        if (mListViewAdapter.getCount() > 0) {
                            mFooterView.setVisibility(View.VISIBLE);
                        } else {
                            mFooterView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Show the item count in the category spinner.
                    if (mCategorySpinner != null) {
                        // The selected view can be null before the spinner lays out. The count is
                        // written only when it has a text1 TextView.
                        View spinnerRootView = mCategorySpinner.getSelectedView();
                        View spinnerView = null;
                        if (spinnerRootView != null) {
                            spinnerView = spinnerRootView.findViewById(R.id.text1);
                        }

                        // With stacks enabled the total count is shown, otherwise the real count.
                        final boolean stackMode = PreferenceManager
                                .getDefaultSharedPreferences(mActivity.getApplicationContext())
                                .getBoolean("pref_lib_enable_stacks", true);

                        if (spinnerView != null && spinnerView instanceof TextView) {
                            int count = mListViewAdapter.getRealCount();
                            if (stackMode) {
                                count = mListViewAdapter.getTotalCount();
                            }

                            // Exclude one item from the shelves count
                            if (mCurrentMediaType == MediaType.MY_SHELVES && count > 0) {
                                count--;
                            }

                            String text = mCategoriesQueryHelper.getCategoryTitle(mCategorySpinner.getSelectedItemPosition());
                            // Add support to remove everything else count if needed, but we
                            // still need to show it currently. 
                            if (mActivity.getResources().getBoolean(R.bool.show_everything_else_count)
                                    || !text.equals(mActivity.getString(R.string.everything_else_title))) {
                                text += " (" + count + ")";
                            }

                            ((TextView) spinnerView).setText(text);
                        }
                    }

                    // Refresh stack title for view stack
                    if (isViewStack() && mStackHeader != null) {
                        String replacedValue = ProductView2.getReplacedValue(mStackTitle);
                        mStackHeader.setText(replacedValue);
                    }

                    // While the initial sync is incomplete, an empty list under a non-zero profile
                    // id shows the syncing layout instead of the empty view.
                    if (mListViewAdapter.isEmpty()
                            && !SystemUtils.isInitialSyncCompleted(mActivity)
                            && contentManager.getProfileId() != 0) {
                        mMainListView.setEmptyView(mSyncingLayout);
                        mSyncingLayout.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mSyncingLayout.setVisibility(View.GONE);
                    }

                    if (isDestroyed) {
                        // close all adapters
                        clearAdapters();
                    }
                }
            }
        };

        LibraryApplication.execute(task, this);
    }

    /**
     * Refreshes the data set asynchronously if required. A data refresh is only
     * performed if the fragment is not paused (in the background) otherwise a
     * refresh is scheduled for when the fragment resumes (in the foreground).
     * Asynchronous data loading is performed so that the main thread is
     * available.
     */
    public void refreshView(boolean force) {
        boolean needRefresh = false;

        // A forced refresh skips the change-count query and leaves databaseChangeCount as it is.
        // The stored count starts at -1.
        if (!force) {
            // only check for changes if this isn't a forced refresh
            int newProviderChangeCount = LibraryApplication.getDao().queryProviderChangeCount();
            if (newProviderChangeCount != databaseChangeCount) {
                databaseChangeCount = newProviderChangeCount;
                Log.d(TAG, "DB change(#" + databaseChangeCount + "), need refresh");
                needRefresh = true;
            }
        }

        if (force || needRefresh) {
            // need to refresh the collection data
            if (isResumed()) {
                Log.d(TAG, "Main view visible/active so proceeding with refresh");
                // active, so proceed with the refresh
                refreshOrCreateAdapters();
            } else {
                Log.d(TAG, "Main view hidden/inactive so scheduling a refresh upon restart");
                // in background so schedule for a refresh later
                refreshNeeded = true;
            }
        }
    }

    /**
     * Updates the adapter for the current category asynchronously. The scroll
     * position from the previous and current state of the ListView on the UI
     * display is also saved for future reference.
     */
    private void refreshOrCreateAdapters() {
        // Scroll state is saved only while an adapter is showing. Otherwise the next load starts
        // at the top.
        if (mListViewAdapter != null && mMainListView != null) {
            // when there is at least one adapter then
            Log.d("Nook", TAG + ": refreshOrCreateAdapters adapter exists");

            // save the current scroll position of the list view on the display
            mLastViewPosition = mMainListView.getFirstVisiblePosition();
            mLastListViewState = mMainListView.onSaveInstanceState();
        } else {
            Log.d("Nook", TAG + ": refreshOrCreateAdapters, mListViewAdapter = " + mListViewAdapter);
            // when there aren't any adapters then
            mLastViewPosition = 0;
            mLastListViewState = null;
        }

        updateView();
    }

    public void recreateView() {
        updateView();
    }

    public MediaType getMediaType() {
        return mCurrentMediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mCurrentMediaType = mediaType;
        this.prefs.setMediaType(mediaType);
    }

    @Override
    public String getTitle() {
        return mActivity != null ? mActivity.getString(R.string.app_label_library) : null;
    }

    @Override
    public ItemKey getItemKey() {
        return mItemKey;
    }

    /**
     * New column count, so both cached product view widths are invalidated.
     */
    private void updateGridViewColumns(ViewType viewType) {
        mGridViewColumns = LibraryUtils.getGridViewColumnV4(mActivity, viewType, mCurrentMediaType);
        // Grid view columns changed, reset avail pv2 width
        mPv2WidthInLandscape = -1;
        mPv2WidthInPortrait = -1;
    }

    /**
     * The ViewSwitcher holds one grid and one list, so showNext() toggles between them. The first
     * visible position is kept in mLastViewPosition for the next reload.
     */
    private void switchViewIfNeeded(ViewType viewType, boolean recoverseLastSelection) {
        boolean isGridView = LibraryUtils.isGridView(viewType);

        if ((mMainListView instanceof GridView && !isGridView)
                || (mMainListView instanceof ListView && isGridView)) {
            // Keep last view selection. e.g. last position of grid view or ListView
            mLastViewPosition = mMainListView.getFirstVisiblePosition();
            Log.d(TAG, "Switching view to " + viewType);

            mMainListView.setVisibility(View.GONE);

            mViewSwitcher.showNext();
            mMainListView = (AbsListView) mViewSwitcher.getCurrentView();
            mMainListView.setVisibility(View.VISIBLE);

            // After we switch view, we have to call this again.
            if (mRunningModeHandler != null) {
                mRunningModeHandler.setupAbsListViewBehavior(mMainListView);
            } else {
                mMainListView.setOnTouchListener(contentManager.getTouchHandler());
            }

            // We have to set this here.
            if (NookApplication.hasFeature(29) &&
            		mFooterView != null && mMainListView instanceof EpdPageInterface) {
            	mFooterView.setPageInterface((EpdPageInterface) mMainListView);

                setPerpageCount();
            }
        }

        /*
         * Scroll the header out if the scroll down, and scrolling the header back in if the
         * scrolling up. We need to skip this function when in Appliance mode.
         */
        if (!EpdUtils.isApplianceMode()) {
            // Shows the header at once when no show animation has run yet. mSlideDown keeps
            // duration 0 from here on, so later shows from onScroll are instant as well.
            if (!mSlideDown.hasStarted()) {
                mSlideUp.reset();
                // make sure slide down animation finished.
                mSlideUp.setStartTime(0);
                mSlideDown.setDuration(0);
                mScrollHeader.startAnimation(mSlideDown);
            }

            // Replaces any earlier scroll listener on this view. Scroll events are still forwarded
            // to the adapter when one exists.
            mMainListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                    if (mListViewAdapter != null) {
                        mListViewAdapter.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    if (mListViewAdapter != null) {
                        mListViewAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }

                    if (mScrollHeader != null) {
                        // Scrolling back toward the top shows the header, and scrolling further
                        // down hides it. An unchanged first item does nothing. The opposite
                        // animation is reset so its hasStarted() goes false and it can be started
                        // again on the next direction change. The hasStarted() guard stops a
                        // running animation from restarting on every scroll event.
                        if (firstVisibleItem < mLastFirstVisibleItem) {
                            if (!mSlideDown.hasStarted()) {
                                mSlideUp.reset();
                                // make sure slide down animation finished.
                                mSlideUp.setStartTime(0);
                                mScrollHeader.startAnimation(mSlideDown);
                            }

                            mLastFirstVisibleItem = firstVisibleItem;
                        } else if (firstVisibleItem > mLastFirstVisibleItem) {
                            if (!mSlideUp.hasStarted()) {
                                mSlideDown.reset();
                                // make sure slide up animation finished.
                                mSlideDown.setStartTime(0);
                                mScrollHeader.startAnimation(mSlideUp);
                            }

                            mLastFirstVisibleItem = firstVisibleItem;
                        }
                    }
                }
            });
        }

		// Should always keep over scroll mode set.
		mMainListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Columns are recomputed on every call for grid types, even without a switch, which also
        // drops the cached product view widths.
        if (isGridView) {
            updateGridViewColumns(viewType);
        }

        if (LibraryApplication.isEnableFpsTest()) {
            mMainListView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Draws are not counted until the layout listener has recorded the list
                    // height.
                    if (mListViewHeight == 0) {
                        // Wait for inflate complete.
                        return true;
                    }

                    if (firstDrawTime < 0) {
                        firstDrawTime = System.currentTimeMillis();
                    }
                    drawCount += 1;

                    lastDrawTime = System.currentTimeMillis();
                    if (lastDrawTime - firstDrawTime >= 1000) {
                        // Frames per second round up, e.g. 45 draws over 1200 ms give ceil(45 /
                        // 1.2) = 38. Counting restarts each time at least one second has passed.
                        int fps = (int) Math.ceil((float) drawCount
                                / ((float) (lastDrawTime - firstDrawTime) / 1000f));
                        firstDrawTime = lastDrawTime;
                        drawCount = 0;
                        // Update highest fps recorded
                        if (fps > mHighestFps) {
                            mHighestFps = fps;
                        }

                        // Update fps info on TextView
                        mFpsText.setText("Current FPS:" + fps + ", highest:" + mHighestFps);
                    }

                    // Auto scroll list view to check performance.
                    if (mAutoScroll) {
                        final int perScroll = 20;
                        if (mScrollDirection == 0) {
                            // Scrolling down
                            if (Math.abs(mMainListView.getScrollY()) > mListViewHeight * 5) {
                                mScrollDirection = 1;
                            } else {
                                mMainListView.scrollListBy(perScroll);
                            }
                        } else {
                            // Scrolling up.
                            if (mMainListView.getScrollY() == 0) {
                                mScrollDirection = 0;
                            } else {
                                mMainListView.scrollListBy(-perScroll);
                            }
                        }
                    }

                    return true;
                }
            });

            // Must ensure this call back is called after calling
            // addOnPreDrawListener(), so that we always record the measured
            // height.
            mMainListView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Records the height once from the first layout and then unregisters.
                            mListViewHeight = mMainListView.getHeight();
                            Log.d(TAG, "onLayout, height:" + mMainListView.getHeight());
                            mMainListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * Calculate 'best' layout width of product view2 for current screen(grid). By calculating the
     * best width, we can make all product padded without stretch on the right side.
     */
    private void calculateBestPv2Width(Context context, GridView gridView) {
        if (mPv2WidthInPortrait < 0
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPv2WidthInPortrait = LibraryUtils.calculateBestPv2Width(context, gridView,
                    mGridViewColumns, Configuration.ORIENTATION_PORTRAIT);
            Log.d(TAG, "Portrait mode best pv2 width:" + mPv2WidthInPortrait);
        } else if (mPv2WidthInLandscape < 0
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPv2WidthInLandscape = LibraryUtils.calculateBestPv2Width(context, gridView,
                    mGridViewColumns, Configuration.ORIENTATION_LANDSCAPE);
            Log.d(TAG, "Landscape mode best pv2 width:" + mPv2WidthInLandscape);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");

        // The first visible position is read before the configuration is applied and the grid
        // re-laid out.
        int lastSelection = 0;
        if (mMainListView != null) {
            lastSelection = mMainListView.getFirstVisiblePosition();
        }

        super.onConfigurationChanged(newConfig);
        Resources res = getResources();

        if (mMainListView instanceof GridView) {
            final GridView gridView = (GridView) mMainListView;

            int gridColumn = mCurrentMediaType == MediaType.APPS ?
                    R.integer.grid_num_columns_apps : R.integer.grid_num_columns;
			updateGridViewColumns(mCurrentViewType);
            // One column with no adapter or no items, otherwise the computed column count.
            int columnCount = mListViewAdapter == null || mListViewAdapter.getCount() == 0 ? 1
                    : mGridViewColumns;
            // other layout properties
            int grid_horz_spacing = res.getDimensionPixelSize(R.dimen.grid_horz_spacing);
            int grid_vert_spacing = res.getDimensionPixelSize(R.dimen.grid_vert_spacing);
            int gridPaddingStart = res.getDimensionPixelSize(R.dimen.gutter_left);
            int gridPaddingEnd = res.getDimensionPixelSize(R.dimen.gutter_right);
            // Top padding includes the current header height, e.g. grid_top_padding 12 + header 60
            // = 72 px.
            int gridPaddingTop = res.getDimensionPixelSize(R.dimen.grid_top_padding)
                    + (mScrollHeader == null ? 0 : mScrollHeader.getHeight());
            int gridPaddingBottom = res.getDimensionPixelSize(R.dimen.grid_bottom_padding);


            Log.d(TAG, "Updating Grid attrs: # of columns = "
                    + columnCount + " horz spacing = " + grid_horz_spacing
                    + " vert spacing = " + grid_vert_spacing + " left padding = "
                    + gridPaddingStart);

            // tell the grid view the number of columns it will contain
            gridView.setNumColumns(columnCount);

            // set the properties of the grid view
            gridView.setHorizontalSpacing(grid_horz_spacing);
            gridView.setVerticalSpacing(grid_vert_spacing);
            gridView.setPadding(gridPaddingStart, gridPaddingTop,
                    gridPaddingEnd, gridPaddingBottom);

            // contentManager is the host activity, used here as the Context.
            calculateBestPv2Width((Context) contentManager, gridView);
            if (mListViewAdapter != null) {
                // We need to also set ProductView hint for re-layout PV2 item views due to grid
                // column count or left/right padding etc. changed.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mListViewAdapter.setProductViewCustomeSize(mPv2WidthInPortrait);
                } else {
                    mListViewAdapter.setProductViewCustomeSize(mPv2WidthInLandscape);
                }

                //we need to invalidate it again or the adapter will hold on to the old size
                gridView.setAdapter(null);
                gridView.setAdapter(mListViewAdapter);

                // If there are items in the list, it is not possible to
                // simply restore the list state yet because at this point the
                // list hasn't been laid out. So, at least set the selection manually.
                gridView.setSelection(lastSelection);
            }
        }
        else {
            // Add padding to the top of the ListView to account for the scroll
            // header.
            int gridPaddingStart = res.getDimensionPixelSize(R.dimen.gutter_left);
            // The list's top padding equals the header height, and its bottom padding is 0.
            int gridPaddingEnd = res.getDimensionPixelSize(R.dimen.gutter_right);
            int gridPaddingTop = mScrollHeader == null ? 0 : mScrollHeader.getHeight();
            int gridPaddingBottom = 0;
            mMainListView.setPadding(gridPaddingStart, gridPaddingTop, gridPaddingEnd, gridPaddingBottom);
        }
    }

    /**
     * Only applies when feature 29 is on and the view is paged. A GridView here must be an
     * EpdGridView. With defaults a grid page holds 3 × 2 = 6 items and a list page 4.
     */
    private void setPerpageCount() {
        if (NookApplication.hasFeature(29)) {
            if (mMainListView != null && mMainListView instanceof EpdPageInterface) {
                if (mMainListView instanceof GridView) {
                    ((EpdGridView) mMainListView).setFooterView(mFooterView);
                    ((EpdGridView) mMainListView).setPerPageCount(mGridViewColumns * mGridViewRows);
                } else {
                    ((EpdListView) mMainListView).setFooterView(mFooterView);
                    ((EpdListView) mMainListView).setPerPageCount(mListViewItemCount);
                }
            }
        }
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent keyEvent) {
        if (mMainListView != null && mFooterView != null) {
            mFooterView.onNextPageKeyEvent(keyEvent);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent keyEvent) {
        if (mMainListView != null && mFooterView != null) {
            mFooterView.onPreviousPageKeyEvent(keyEvent);
        }
    }

    /**
     * Default library mode: no edit mode, no manage area, and every category in the list below can
     * be offered.
     */
    private class LibraryMainModeHandler implements RunningModeInterface {
        @Override
        public boolean isEditMode() {
            return false;
        }

        @Override
        public void setupActionBar(Activity activity) {
        }

        @Override
        public MediaType[] getDesiredMediaType() {
            return new MediaType[] {MediaType.ALL, MediaType.COMICS, MediaType.BOOKS,
                    MediaType.MAGAZINES, MediaType.NEWSPAPERS, MediaType.APPS,
                    MediaType.VIDEOS, MediaType.CATALOGS, MediaType.KIDS,
                    MediaType.MY_SHELVES, MediaType.DOCS, MediaType.UNSUPPORTED,
                    MediaType.ARCHIVED };
        }

        @Override
        public Cursor queryContent(LibraryDao dao, MediaType mediaType, SortType sortType) {
            // Shelves sort by shelf name where Title is chosen. Other sort types pass through
            // unchanged.
            if (mediaType == MediaType.MY_SHELVES) {
                // Shelves sort by shelf name instead of title.
                LibraryDao.DaoSortType realSortType = sortType.getDaoSortType() == LibraryDao.DaoSortType.TITLE ?
                        LibraryDao.DaoSortType.SHELF_NAME : sortType.getDaoSortType();
                return dao.query(mediaType.getDaoMediaType(), realSortType);
            } else if (mediaType == MediaType.APPS && NookApplication.hasFeature(59)) {
                return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                        DaoExtraFilter.EXCLUDE_AUDIOBOOK);
            } else
                return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType());
        }

        @Override
        public void setupAbsListViewBehavior(AbsListView listView) {
            listView.setOnTouchListener(contentManager.getTouchHandler());
        }

        @Override
        public boolean hasSupportText() {
            return false;
        }

        @Override
        public String getSupportText(Context context) {
            return null;
        }

        @Override
        public boolean hasSupportTriBox() {
            return false;
        }

        @Override
        public void setupSupportTriBox(TriBox availTriBox) {
        }

        @Override
        public void setUpSpaceSelected(TextView textView) {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void setupButtonBar(NookButtonBar buttonBar) {
            // No default button bar information.
        }

        @Override
        public boolean showProductDownloadIcon() {
            return true;
        }

        @Override
        public boolean isBulkManageScreen() {
            return false;
        }
    }

    /**
     * The query depends on this handler's own media type and key: SHELF_ITEM_SET needs a ShelfKey,
     * and STACK_ITEM_SET needs a StackKey. Any other media type yields a null cursor.
     */
    private class LibraryViewStackModeHandler implements RunningModeInterface {
        private final MediaType mediaType;
        private final ItemKey itemKey;

        public LibraryViewStackModeHandler(MediaType mediaType,
                ItemKey itemKey) {
            this.mediaType = mediaType;
            this.itemKey = itemKey;
        }

        @Override
        public boolean isEditMode() {
            return false;
        }

        @Override
        public void setupActionBar(Activity activity) {
            // View stack has its own header defined in layout.
        }

        @Override
        public MediaType[] getDesiredMediaType() {
            return new MediaType[] { mediaType };
        }

        @Override
        public Cursor queryContent(LibraryDao dao, MediaType mediaType, SortType sortType) {
            LibraryItemCursor result = null;
            if (this.mediaType == MediaType.SHELF_ITEM_SET) {
                result = dao.queryShelfItems(((ShelfKey) itemKey).getId(),
                        sortType.getDaoSortType());
            } else if (this.mediaType == MediaType.STACK_ITEM_SET) {
                // Stack queries use the key's own sort type, not the one passed in.
                DaoMediaType daoMediaType = ((StackKey) itemKey).getMediaType().getDaoMediaType();
                if (daoMediaType == DaoMediaType.SHELF_ITEM_SET) {
                    result = dao.queryShelfStackItems(daoMediaType,
                            ((StackKey) itemKey).getSortType().getDaoSortType(),
                            ((StackKey) itemKey).getShelfId(),
                            ((StackKey) itemKey).getStackSelector());
                } else if (daoMediaType == null) {
                    // A stack key without a media type falls back to the globally stored media
                    // type.
                    daoMediaType = LibraryApplication.getPreferences().getMediaType().getDaoMediaType();
                    result = dao.queryStackItemSet(daoMediaType,
                            ((StackKey) itemKey).getStackSelector(),
                            ((StackKey) itemKey).getSortType().getDaoSortType());
                } else {
                    result = dao.querySubStackItemSet(
                            daoMediaType,
                            ((StackKey) itemKey).getStackSelector(),
                            ((StackKey) itemKey).getSortType().getDaoSortType(),
                            ((StackKey) itemKey).getAuthorFirstName(),
                            ((StackKey) itemKey).getAuthorLastName());
                }
            }
            return result;
        }

        @Override
        public void setupAbsListViewBehavior(AbsListView listView) {
            // Stack view always uses the default touch listener.
            listView.setOnTouchListener(contentManager.getTouchHandler());
        }

        @Override
        public boolean hasSupportText() {
            return false;
        }

        @Override
        public String getSupportText(Context context) {
            return null;
        }

        @Override
        public boolean hasSupportTriBox() {
            return false;
        }

        @Override
        public void setupSupportTriBox(TriBox triBox) {
        }

        @Override
        public void setUpSpaceSelected(TextView textView) {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void setupButtonBar(NookButtonBar buttonBar) {
            // No default button bar information.
        }

        @Override
        public boolean showProductDownloadIcon() {
            return true;
        }

        @Override
        public boolean isBulkManageScreen() {
            return false;
        }
    }

    /**
     * Decides per mode what is queried and which list behaviour, action bar, manage area and
     * button bar are shown. onCreate guarantees a handler before any view is built.
     */
    public interface RunningModeInterface {
        /**
         * This will be called when creating adapter. Make sure current mode get desired media type
         * for main view query.
         */
        MediaType[] getDesiredMediaType();

        /**
         * This will be called when creating adapter. Make sure current mode properly initialize for
         * query.
         */
        Cursor queryContent(LibraryDao dao, MediaType mediaType, SortType sortType);

        /**
         * For bulk modes & selection mode that allow multiple selection.
         */
        boolean isEditMode();

        /**
         * ABL titles for different modes
         */
        void setupActionBar(Activity activity);

        /**
         * Setup list view behaviors. e.g. Click or long click.
         */
        void setupAbsListViewBehavior(AbsListView listView);

        /**
         * Support text for manage some/manage more screens.
         */
        String getSupportText(Context context);

        /**
         * Whether has support text.
         */
        boolean hasSupportText();

        /**
         * Whether this work flow wants to use a TriBox, e.g. for select all.
         */
        boolean hasSupportTriBox();

        /**
         * TriBox supports.
         */
        void setupSupportTriBox(TriBox triBox);

        /**
         * Select space selected TextView, restore last selection etc.
         */
        void setUpSpaceSelected(TextView textView);

        /**
         * When current fragment is going to destroy, will always call this.
         */
        void onDestroy();

        /**
         * Button bar setup.
         */
        void setupButtonBar(NookButtonBar buttonBar);

        /**
         * Whether we will show product view download icon.
         */
        boolean showProductDownloadIcon();

        /**
         * Whether current screen is a bulk manage screen
         */
        boolean isBulkManageScreen();
    }
}
