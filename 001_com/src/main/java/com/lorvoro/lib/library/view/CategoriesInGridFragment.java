/*
 * Shows the library's categories in an expandable grid with a sticky view, sized from the shorter
 * side of the display. The host activity must implement ContentManager, and the background task
 * reads the profile id and type from it. updateView builds the adapter off the UI thread. It then
 * attaches the adapter on the UI thread, expands every group and restores the saved scroll
 * position. onStart builds the first adapter once after onCreateView. refreshView, onPause and
 * onResume share the refreshNeeded flag so that a rebuild waits until the fragment is resumed.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.widget.ExpandableGridView;
import com.bn.nook.widget.StickyExpandableGridView;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.library.common.dao.LibraryDao;

public class CategoriesInGridFragment extends Fragment implements
        ContentContainer {

    private static final String TAG = CategoriesInGridFragment.class.getSimpleName();
    private Activity mActivity;
    private ExpandableGridView mCategoriesListView;
    protected CategoriesInGridAdapter mItemsAdapter;
    private TouchHandler mTouchCallback;
    private ContentManager contentManager;

    private int preRefreshPosition;

    private float SIDE_MARGIN_RATIO=0.06f;
    private float GRID_HORIZONTAL_SPACE_RATIO=0.011f;

    private boolean refreshNeeded;

    private int mItemWidthIn2Column = 0;
    private int mItemWidthIn3Column = 0;

    private boolean viewCreated;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // This cast throws ClassCastException if the activity does not implement ContentManager.
        contentManager = (ContentManager) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearAdapters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cv_frag_grid_categories, container, false);
        mCategoriesListView = (ExpandableGridView)view.findViewById(R.id.exp_list);

        WindowManager wm=(WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
        // use the shorter side of the display as the width
        int screenWidth=Math.min(wm.getDefaultDisplay().getWidth(),wm.getDefaultDisplay().getHeight());
        // The side margin and the grid spacing both scale with the shorter screen side, so the
        // layout matches in both orientations.
        int sideMargin=(int) (screenWidth*SIDE_MARGIN_RATIO);

        // set new side margins for mCategoriesListView
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCategoriesListView.getLayoutParams();
        // The cast assumes the layout gives the grid margin-capable params, and both sides get the
        // same inset.
        params.rightMargin=sideMargin;
        params.leftMargin=sideMargin;
        mCategoriesListView.setLayoutParams(params);

        // One spacing value is used both ways. The item widths subtract both side margins and four
        // gaps (two columns) or six gaps (three columns) before dividing. For example, screenWidth
        // 1200 gives sideMargin 72 and gridHspace 13, so the 2-column width is (1200-144-52)/2=502
        // and the 3-column width is (1200-144-78)/3=326.
        int gridHspace=(int) (screenWidth*GRID_HORIZONTAL_SPACE_RATIO);
        mCategoriesListView.setHorizontalSpacing(gridHspace);
        mCategoriesListView.setVerticalSpacing(gridHspace);

        // 2 column item width
        mItemWidthIn2Column = (screenWidth-sideMargin*2-gridHspace*4)/2;

        // 3 column item width
        mItemWidthIn3Column = (screenWidth-sideMargin*2-gridHspace*(3+3))/3;

        StickyExpandableGridView stickyExpandableGridView =(StickyExpandableGridView)view.findViewById(R.id.sticky_view);
        // The sticky view is linked to this grid and gets the same side margin as the grid.
        stickyExpandableGridView.setExpandableGridView(mCategoriesListView);
        stickyExpandableGridView.setSideMargin(sideMargin);
        stickyExpandableGridView.setBackgroundColor(getResources().getColor(R.color.category_adapter_background), 0.95f);
        stickyExpandableGridView.setShadow(2, Color.BLACK, 0.25f);

        setupListeners();
        // This flag tells the next onStart to load data once for this new view, and onStart clears
        // it afterwards.
        viewCreated=true;
        return view;
    }

    private void setupListeners() {
        mCategoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning false lets ExpandableListView run its default expand and collapse
                // handling for group clicks.
                return false; // do not consume the event
            };
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first onStart after onCreateView loads data, and later restarts depend on
        // onResume and refreshNeeded.
        if (viewCreated) {
            updateView();
            viewCreated=false;
        }
        mCategoriesListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshOrCreateAdapters builds only when no adapter exists yet.
        if (refreshNeeded) {
            refreshOrCreateAdapters();
            refreshNeeded = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause marks a pending refresh that the next onResume consumes.
        refreshNeeded = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The grid is hidden while stopped, and onStart makes it visible again.
        mCategoriesListView.setVisibility(View.GONE);
    }

    public void clearAdapters() {
        // The check skips clearing when no adapter has been built yet, for example when onDestroy
        // runs before the background task.
        if (mItemsAdapter != null) {
            mCategoriesListView.setAdapter((ExpandableListAdapter) null);
            mItemsAdapter.clear();
        }
    }

    private void updateView() {
        LibraryApplication.BgUiTask<Void, boolean[]> bgUiTask = new LibraryApplication.BgUiTask<Void, boolean[]>() {
            @Override
            protected boolean[] runInBg(Void input, LibraryDao dao) {
                long profileId = contentManager.getProfileId();
                boolean showKids = true;
                boolean showMyFiles = true;
                boolean allowShopAccess = true;
                if (ProfileUtils.isChild(contentManager.getProfileType())) {
                    showKids = false;
                    allowShopAccess = Profile.isSetPermOrPrefBlocking(getActivity(), profileId, Profiles.CONTENT_URI_PERMISSIONS, "shop");
                }
                mItemsAdapter = new CategoriesInGridAdapter(mActivity, contentManager, mItemWidthIn2Column, mItemWidthIn3Column, showKids, showMyFiles, allowShopAccess);
                mItemsAdapter.setProductViewTouchCallback(mTouchCallback);
                mItemsAdapter.initBlocking(profileId, contentManager.getProfileType());
                return new boolean[]{showKids, showMyFiles, allowShopAccess};
            }

            @Override
            protected void runOnUi(Void input, boolean[] permissions) {
                mCategoriesListView.setAdapter(mItemsAdapter);

                for(int i=0;i<mItemsAdapter.getGroupCount();i++)
                    mCategoriesListView.expandGroup(i);

                // This restores the position saved by refreshOrCreateAdapters, and it is 0 on the
                // first load.
                mCategoriesListView.setSelection(preRefreshPosition);
            }
        };

        LibraryApplication.execute(bgUiTask, this);
    }

    /**
     * The count starts at -1 so the first unforced refreshView counts as a change unless the
     * provider reports -1.
     */
    private int databaseChangeCount = -1;

    @Override
    public void refreshView(boolean status) {
        boolean refresh = false;

        // A true status forces a refresh. Otherwise a refresh happens only when the provider's
        // change count differs from the last one seen, and that new count is then recorded.
        if (status){
        	refresh = true;
        }else{
        	int changecount = LibraryApplication.getDao().queryProviderChangeCount();
        	if (changecount != databaseChangeCount)
        	{
        		refresh = true;
        		databaseChangeCount = changecount;
        	}
        }
        
        if (refresh){
           // When the fragment is not resumed, the refresh waits for onResume.
           if (isResumed()) {
        		refreshOrCreateAdapters();
        	} else {
        		refreshNeeded = true;
        	}
        }
    }

    private void refreshOrCreateAdapters() {
        // The first visible position is saved before rebuilding so that runOnUi can scroll back to
        // it.
        if (mItemsAdapter == null) {                    
            preRefreshPosition = mCategoriesListView.getFirstVisiblePosition();
            updateView();
        }
    }

    public void recreateView() {
        // Unlike refreshOrCreateAdapters, this rebuilds even when an adapter already exists.
        clearAdapters();
        updateView();
    }
    
    @Override
    public LibraryConstants.MediaType getMediaType() {
        return LibraryConstants.MediaType.ALL;
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_label_library);
    }

    @Override
    public ItemKey getItemKey() {
        return null;
    }
    
    public void setProductViewTouchHandler(TouchHandler handler){
        // The handler reaches the adapter only when updateView builds one, so it must be set
        // before that build.
        mTouchCallback = handler;
     }

}
