/*
 * Shows the library's all-titles tab as a filtered, sorted item list drawn from the
 * activity-scoped LibraryViewModel, with an optional side panel, a settings pop-over and one-time
 * tooltips. The view model's side-panel flag decides whether a child side fragment is added or
 * removed, and the panel's width is recomputed on configuration changes. The base class reports
 * media-type and sort changes, which feed updateFilterHeader to write "<media> by <sort>" into the
 * filter header. Tooltips are tracked in default SharedPreferences, and each tip's key is cleared
 * before it is shown, so displayTips picks the first tip still unseen in the order filter, more,
 * view type.
 */
package com.lorvoro.lib.library.v4;

import static com.bn.nook.util.SystemUtils.isMarshmallowAndPermissionDenied;
import static com.lorvoro.lib.library.LibraryConstants.SortType.AUTHOR;
import static com.lorvoro.lib.library.LibraryConstants.SortType.MOST_RECENT;
import static com.lorvoro.lib.library.LibraryConstants.SortType.TITLE;
import static com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType.ALL;
import static com.lorvoro.util.AndroidUtils.checkStoragePermission;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.model.LibraryBaseFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.lib.library.view.LibrarySettingsPopOver;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.Arrays;
import java.util.List;

/**
 * Library tab listing all titles.
 **/
public class LibraryAllTitlesFragment extends LibraryBaseFragment {
    private static final String TAG = LibraryAllTitlesFragment.class.getSimpleName();

    /**
     * Sort choices returned by getSortTypeList, in this display order.
     */
    private static final LibraryConstants.SortType[] SORT_TYPES = {
            MOST_RECENT, TITLE, AUTHOR
    };

    /**
     * Container for the side stack fragment; stays null if the layout has no
     * side_fragment_container, and then setupStackSideView and removeStackSideView do nothing.
     */
    private View mSideFragmentContainer;
    /**
     * Created lazily by showLibrarySettings and then reused; set to null on a configuration change
     * so that a fresh pop-over is built.
     */
    private LibrarySettingsPopOver librarySettingsPopOver;
    /**
     * The tooltip now on screen, or null; its dismiss listener clears it, and setupTipsRunnable
     * checks it so that a second tip is not stacked on top.
     */
    private PopOver mToolTips;

    @Override
    public void onViewCreated(View v, Bundle args) {
        super.onViewCreated(v, args);
        mSideFragmentContainer = v.findViewById(R.id.side_fragment_container);
    }

    /**
     * Registers the side-panel observer here, after the base class has set mViewModel. The
     * view is the lifecycle owner, so callbacks stop when it is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        if (mViewModel instanceof LibraryViewModel) {
            ((LibraryViewModel) mViewModel).getSidePanelEnable().observe(getViewLifecycleOwner(), isEnable -> {
                // A null flag counts as disabled, so the panel stays removed until the value is
                // explicitly true.
                if (Boolean.TRUE == isEnable) {
                    setupStackSideView();
                } else {
                    removeStackSideView();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_all_titles, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Child profiles lose the archive entry; the profile LiveData must already hold a value
        // when the menu is prepared.
        final ProfileInfo profileInfo = ((LibraryViewModel) mViewModel).getProfileInfo().getValue();
        if (profileInfo.isChild()) {
            menu.removeItem(R.id.action_view_archive);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dismisses any product snackbar before handling every item, including items passed on to the
     * base class; assumes the host is a LibraryActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ((LibraryActivity) getActivity()).getProductHandler().dismissSnackBar();
        int itemId = item.getItemId();
        if (itemId == R.id.action_manage_storage) {
            LaunchUtils.launchManageStorageActivity(getActivity());
            return true;
        } else if (itemId == R.id.action_settings) {
            showLibrarySettings();
            return true;
        } else if (itemId == R.id.action_view_archive) {
            ((LibraryActivity) getActivity()).viewArchive();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LibraryBaseViewModel getViewModel() {
        // Scoped to the activity, so this tab and the shelves tab share one LibraryViewModel
        // instance.
        return ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    }

    @Override
    protected View.OnTouchListener getProductTouchListener() {
        // Null when the fragment is hosted outside LibraryActivity.
        return (getActivity() instanceof LibraryActivity) ? ((LibraryActivity) getActivity()).getProductTouchListener() : null;
    }

    @Override
    protected LibraryBaseViewModel.TitlesType getTitlesType() {
        return ALL;
    }

    @Override
    protected void setupEmptyView() {
        // Three cases follow: any type other than DOCS or UNSUPPORTED, including a null type, gets
        // the generic all-items state; DOCS with the storage read permission denied gets a prompt
        // whose button requests it; any other DOCS or UNSUPPORTED case shows that type's own
        // empty-device message.
        final LibraryConstants.MediaType mediaType = mViewModel.getMediaType(getTitlesType()).getValue();
        if (mediaType != LibraryConstants.MediaType.DOCS && mediaType != LibraryConstants.MediaType.UNSUPPORTED) {
            mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.ALL_ITEMS);
        } else {
            if (mediaType == LibraryConstants.MediaType.DOCS &&
                    isMarshmallowAndPermissionDenied(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mEmptyView.setCustomized(-1, null,
                        getString(R.string.empty_device_files_sideloading_disabled),
                        getString(R.string.action_enable_sideloading),
                        v -> checkStoragePermission(getContext(), null)
                );
            } else {
                mEmptyView.setCustomized(-1, null, getString(mediaType.getEmptyDeviceMsg()), null, null);
            }
        }
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateCursorView(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType, SortType sortType) {
        // After the base class binds the new cursor, scrolls back to the product shown in the side
        // panel; this is skipped while the panel is off or no side product is set.
        super.updateCursorView(cursor, mediaType, sortType);
        if (mViewModel instanceof LibraryViewModel) {
            if (Boolean.TRUE == ((LibraryViewModel) mViewModel).getSidePanelEnable().getValue()
                    && ((LibraryViewModel) mViewModel).getSideProduct() != null) {
                setScrollToProduct(((LibraryViewModel) mViewModel).getSideProduct());
            }
        }
    }

    @Override
    protected void onMediaTypeChanged(LibraryConstants.MediaType type) {
        // Each change handler pairs the new value with the stored value of the other setting;
        // updateFilterHeader ignores the call while either one is still null.
        updateFilterHeader(type, mViewModel.getSortType(getTitlesType()).getValue());
    }

    @Override
    protected void onSortTypeChanged(SortType type) {
        updateFilterHeader(mViewModel.getMediaType(getTitlesType()).getValue(), type);
    }

    @Override
    protected List<SortType> getSortTypeList() {
        // A fixed-size list backed by SORT_TYPES.
        return Arrays.asList(SORT_TYPES);
    }

    @Override
    protected List<LibraryConstants.MediaType> getMediaTypeList() {
        return mViewModel.getMediaTypeList().getValue();
    }

    @Override
    protected boolean clickOnMediaTypeList(LibraryConstants.MediaType mediaType) {
        // Stores the choice in the view model under this tab's ALL titles type and always reports
        // the click as handled.
        mViewModel.setMediaType(mediaType, getTitlesType());
        return true;
    }

    @Override
    protected boolean isFooterItemNeeded() {
        if (mViewModel instanceof LibraryViewModel) {
            // The footer opens settings through getFooterClickListener and appears when any
            // setting narrows the list: downloaded-only or unread-only on, or samples or shelved
            // items hidden. Unset values trigger none of these.
            return Boolean.TRUE == ((LibraryViewModel) mViewModel).getShowDownloadedItemsOnly().getValue()
                    || Boolean.TRUE == ((LibraryViewModel) mViewModel).getShowUnreadItemsOnly().getValue()
                    || Boolean.FALSE == ((LibraryViewModel) mViewModel).getShowSamples().getValue()
                    || Boolean.FALSE == ((LibraryViewModel) mViewModel).getShowItemsInShelves().getValue();
        }
        return super.isFooterItemNeeded();
    }

    @Override
    protected View.OnClickListener getFooterClickListener() {
        return v -> showLibrarySettings();
    }

    @Override
    protected boolean isSideFilterEmptyFooterNeeded(Cursor cursor) {
        if (mViewModel instanceof LibraryViewModel) {
            // True when the side panel is not explicitly enabled, or when the cursor is still open
            // and has no rows; a closed cursor is not treated as empty.
            return Boolean.TRUE != ((LibraryViewModel) mViewModel).getSidePanelEnable().getValue()
                    || (!cursor.isClosed() && cursor.getCount() == 0);
        }
        return super.isSideFilterEmptyFooterNeeded(cursor);
    }

    /**
     * Sizes and shows the container, then attaches the side fragment under its simple-class-name
     * tag, reusing any tagged instance; it returns early when that fragment is already added, so
     * repeated true emissions add it only once. commitAllowingStateLoss lets this run from the
     * observer even after state is saved, and then the change is not kept in the saved state.
     */
    protected void setupStackSideView() {
        if (mSideFragmentContainer == null) {
            return;
        }
        mSideFragmentContainer.getLayoutParams().width = LibraryUtils.getSideFragmentWidth();
        mSideFragmentContainer.setVisibility(View.VISIBLE);

        LibrarySideStackTitlesFragment sideFragment = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(LibrarySideStackTitlesFragment.class.getSimpleName());
        if (fragment instanceof LibrarySideStackTitlesFragment) {
            sideFragment = (LibrarySideStackTitlesFragment) fragment;
        } else {
            sideFragment = new LibrarySideStackTitlesFragment();
        }
        if (sideFragment.isAdded()) {
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(
                R.id.side_fragment_container,
                sideFragment,
                LibrarySideStackTitlesFragment.class.getSimpleName()
        );
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides the container and removes the tagged side fragment if one exists; it must use the same
     * tag as setupStackSideView to find it.
     */
    protected void removeStackSideView() {
        if (mSideFragmentContainer == null) {
            return;
        }
        mSideFragmentContainer.setVisibility(View.GONE);
        Fragment fragment = getChildFragmentManager().findFragmentByTag(LibrarySideStackTitlesFragment.class.getSimpleName());
        if (fragment instanceof LibrarySideStackTitlesFragment) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tips show only when the tab is both visible and the current pager page, and
        // setupTipsRunnable checks this again when it runs.
        if (isVisible() && getUserVisibleHint()) {
            displayTips();
        }
    }

    @Override
    public void onDestroy() {
        if (mToolTips != null && mToolTips.isShowing()) {
            mToolTips.dismiss();
        }
        if (librarySettingsPopOver != null && librarySettingsPopOver.isShowing()) {
            librarySettingsPopOver.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Width is recomputed only while the panel is showing; a hidden container gets its width
        // when setupStackSideView runs again.
        if (null != mSideFragmentContainer && mSideFragmentContainer.getVisibility() == View.VISIBLE) {
            mSideFragmentContainer.getLayoutParams().width = LibraryUtils.getSideFragmentWidth();
        }
        if (null != librarySettingsPopOver && librarySettingsPopOver.isShowing()) {
            // An open settings pop-over is thrown away and rebuilt after showLibrarySettings'
            // delay, so it is laid out for the new configuration.
            librarySettingsPopOver.dismiss();
            librarySettingsPopOver = null;
            showLibrarySettings();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // No isVisible check here; setupTipsRunnable checks visibility when its delayed task runs.
        if (isVisibleToUser && getActivity() instanceof LibraryActivity) {
            displayTips();
        }
    }

    private void updateFilterHeader(LibraryConstants.MediaType mediaType, SortType sortType) {
        if (mediaType == null || sortType == null) {
            return;
        }
        // The media-type toggle is enabled and the three parts are passed separately; both values
        // are enum toString results.
        mFilterHeader.showTypeToggle(true);
        mFilterHeader.setTitleText(mediaType.toString(), " by ", sortType.toString());
    }

    public String getFilterText() {
        // Null until the base class has created the header.
        if (null != mFilterHeader) {
            return mFilterHeader.getTitletext();
        }
        return null;
    }

    public void showLibrarySettings() {
        // Runs 500 ms later on the calling thread's looper, and by then the fragment may be
        // detached, which the activity check handles.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }
            if (librarySettingsPopOver == null) {
                librarySettingsPopOver = new LibrarySettingsPopOver(getActivity());
            }
            // Anchors below the last action-menu item when one is found, otherwise below the whole
            // toolbar, and gives up silently if neither view exists.
            View popOverAnchor = getTipsAnchor(TipsType.MORE);
            if (popOverAnchor == null) {
                popOverAnchor = getActivity().findViewById(R.id.toolbar);
            }
            if (popOverAnchor == null) {
                return;
            }
            librarySettingsPopOver.showBelow(popOverAnchor, false);
            librarySettingsPopOver.setDimBackground();
        }, 500);
    }

    private void displayTips() {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The order of checks fixes the tip sequence; a missing key counts as unseen, and once all
        // three keys are false nothing is shown.
        if (sharedPreferences.getBoolean(TipsType.FILTER.mKey, true)) {
            setupTipsRunnable(context, sharedPreferences, TipsType.FILTER);
        } else if (sharedPreferences.getBoolean(TipsType.MORE.mKey, true)) {
            setupTipsRunnable(context, sharedPreferences, TipsType.MORE);
        } else if (sharedPreferences.getBoolean(TipsType.VIEW_TYPE.mKey, true)) {
            setupTipsRunnable(context, sharedPreferences, TipsType.VIEW_TYPE);
        }
    }

    /**
     * After 1000 ms, shows one tooltip for tipsType if no tip is showing, the tab is still visible
     * and current, and an anchor view exists. The key is cleared only just before the tip is
     * shown, so an early return leaves the tip pending for a later call, while a shown tip is
     * never repeated.
     */
    private void setupTipsRunnable(final Context context, final SharedPreferences sharedPreferences, final TipsType tipsType) {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (mToolTips != null && mToolTips.isShowing()) {
                return;
            }
            //still visible?
            if (context == null || !isVisible() || !getUserVisibleHint() || mFilterHeader == null) {
                return;
            }
            final View anchor = getTipsAnchor(tipsType);
            if (anchor == null) {
                return;
            }
            //tips displayed once only
            sharedPreferences.edit().putBoolean(tipsType.mKey, false).apply();

            // Builds the anchor rectangle in window coordinates, stretches it to the window top,
            // then trims the bottom by height / mPositionHackParam using integer division: a
            // 48-pixel anchor loses 16 pixels for FILTER or MORE (divisor 3) and 4 for VIEW_TYPE
            // (divisor 12).
            int[] loc = new int[2];
            anchor.getLocationInWindow(loc);
            Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
            anchorRect.top = 0;
            //shrink the anchor rect by a fraction of its height
            anchorRect.bottom -= anchor.getHeight() / tipsType.mPositionHackParam;
            mToolTips = PopOver.createVerticalPopOver(context, PopOver.Type.TIP_V5);
            mToolTips.setMessageOnlyContent(getString(tipsType.mTipResId));
            // Only the filter tip is offset from the edge, by the anchor's x position.
            mToolTips.setEdgeDistance(tipsType == TipsType.FILTER ? loc[0] : 0);
            // Dismissal frees the slot; only FILTER then chains to displayTips, which skips FILTER
            // because its key is already false and shows MORE or VIEW_TYPE.
            mToolTips.setOnDismissListener(() -> {
                mToolTips = null;
                if (tipsType.mShowNextTip) {
                    displayTips();
                }
            });
            // Posted through the anchor, so show runs on its UI thread after the current message.
            anchor.post(() -> mToolTips.show(anchor, anchorRect));

        }, 1000);
    }

    /**
     * Resolves the view each tip points at; for MORE it scans toolbar children from last to first
     * for the ActionMenuView and returns that view's last child. Any exception, such as a missing
     * activity or toolbar, is logged and gives null, and so does a toolbar with no ActionMenuView.
     */
    private View getTipsAnchor(final TipsType tipsType) {
        try {
            if (tipsType == TipsType.FILTER) {
                return mFilterHeader.getFilterAnchor();
            } else if (tipsType == TipsType.VIEW_TYPE) {
                return mFilterHeader.getViewToggleAnchor();
            } else if (tipsType == TipsType.MORE) {
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                for (int index = toolbar.getChildCount() - 1; index >= 0; --index) {
                    if (toolbar.getChildAt(index) instanceof ActionMenuView) {
                        ActionMenuView actionMenuView = (ActionMenuView) toolbar.getChildAt(index);
                        return actionMenuView.getChildAt(actionMenuView.getChildCount() - 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getTipsAnchor failed " + tipsType + ", " + e);
            return null;
        }
        Log.d(TAG, "getTipsAnchor with type: " + tipsType + " failed.");
        return null;
    }

    /**
     * Each tip holds its preference key (set to false once shown), its message string, the divisor
     * that trims the anchor rectangle, and whether dismissing it chains to the next tip.
     */
    private enum TipsType {
        FILTER("pref_lib_filter_hint", R.string.library_filter_sort_tip_text, 3, true),
        MORE("pref_lib_more_hint", R.string.library_more_tip_text, 3, false),
        VIEW_TYPE("pref_lib_view_toggle_hint", R.string.library_view_toggle_tip_text, 12, false);

        public final String mKey;
        public final int mTipResId;
        public final int mPositionHackParam;
        public final boolean mShowNextTip;

        TipsType(final String key, final int tipResId, final int positionHackParam, final boolean showNextTip) {
            mKey = key;
            mTipResId = tipResId;
            mPositionHackParam = positionHackParam;
            mShowNextTip = showNextTip;
        }
    }
}
