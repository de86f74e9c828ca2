/*
 * Fragment that lists library items in selection mode so the user can pick items or shelves and
 * confirm or cancel, driving a button bar, a tri-state select-all box and a sort header from a
 * ManageContentViewModel. The inherited viewModel field is type-checked everywhere, and most
 * features fall back to defaults when it is another kind of data source. onCreate turns on
 * selection mode, onCreateView looks up the controls, and onActivityCreated then attaches LiveData
 * observers and calls bindViewModel, which dereferences those controls, so this order must hold.
 * For a child profile, the archive and unarchive checks hide the controls and make the list count
 * as empty.
 */
package com.lorvoro.lib.library.manage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import app.library.base.LibraryListView;
import app.library.base.TitlesResult;
import app.model.KidsMode;
import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.view.ToolbarSearchView;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.productview.ProductView;
import com.lorvoro.view.NookButtonBar;
import com.lorvoro.view.NookInfoButtonBar;

import java.util.List;

import ui.ContentAdapter;
import ui.GridMetrics;

import com.lorvoro.app.lib.R;

public class ManageArchiveFragment extends LibraryBaseFragment {
    /**
     * Log tag, used only when the search view is missing in onCreateOptionsMenu.
     */
    private static final String TAG = "LibraryBaseFragment";

    /**
     * The four views below are found in onCreateView and stay null until then, or for good if the
     * base layout is not created.
     */
    private TextView extraInfoView;
    private View selectAllView;
    private TriBox selectAllBox;
    private NookButtonBar buttonBar;

    /**
     * On e-paper (EPD) devices the subtitle goes into the button bar's extra-info slot, and only
     * if the bar is a NookInfoButtonBar; otherwise it is dropped there. On other devices it fills
     * extraInfoView.
     */
    private void updateExtraInfo(String str) {
        if (EpdUtils.isEpd()) {
            if (buttonBar instanceof NookInfoButtonBar) {
                ((NookInfoButtonBar)buttonBar).setExtraInfoButtonPositive(str);
            }
        }
        else {
            extraInfoView.setText(str);
        }
    }

    /**
     * Leaving goes through the activity's back handling; requireActivity throws if the fragment is
     * detached.
     */
    private void onCancelClicked(View v) {
        Activity activity = requireActivity();
        activity.onBackPressed();
    }

    /**
     * A click can arrive after detach, hence the guard. getArguments() is not null-checked, so the
     * fragment must be created with arguments. The profile id, or Long.MIN_VALUE when absent, is
     * applied before confirmAndStart runs.
     */
    private void onConfirmClicked(ManageContentViewModel model, View v) {
        if (getActivity() != null && isAdded()) {
            long profileId = getArguments().getLong("selected_profile_id", Long.MIN_VALUE);
            KidsMode.setProfile(getActivity(), profileId);
            model.confirmAndStart(getActivity());
        }
    }

    /**
     * A null LiveData value counts as disabled.
     */
    private void updatePositiveEnabled(Boolean enabled) {
        buttonBar.setButtonPositiveEnabled(enabled != null && enabled);
    }

    /**
     * Off EPD, a full adapter refresh redraws every row's check mark; on EPD that refresh is
     * skipped and onSelectAllToggled updates the visible views directly.
     */
    private void applyTriState(TriBox.CheckState state) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && !EpdUtils.isEpd()) {
            adapter.notifyDataSetChanged();
        }
        if (selectAllBox != null) {
            selectAllBox.setState(state);
        }
    }

    /**
     * Hands the model to the host only when the host is a ManageArchiveActivity; called both from
     * onResume and when the page becomes visible to the user.
     */
    private void deliverToArchiveActivity() {
        if (getActivity() instanceof ManageArchiveActivity && viewModel instanceof ManageContentViewModel) {
            ((ManageArchiveActivity)getActivity()).setManageState((ManageContentViewModel)viewModel);
        }
    }

    /**
     * The select-all row and the subtitle are wired only for sortable models. The observers use
     * the view lifecycle, so they stop when the view is destroyed and are added again on the next
     * bind.
     */
    private void bindViewModel() {
        if (!(viewModel instanceof ManageContentViewModel)) return;
        final ManageContentViewModel model = (ManageContentViewModel)viewModel;

        if (model.isSortable()) {
            selectAllView.setVisibility(View.VISIBLE);
            selectAllBox.setOnClickListener((v) -> onSelectAllToggled(model, v));

            model.getSubtitleText().observe(getViewLifecycleOwner(), (str) -> updateExtraInfo(str));
        }
        buttonBar.setVisibility(View.VISIBLE);
        buttonBar.setButtonNegative(R.string.cancel_label);
        buttonBar.setButtonNegativeOnClickListener((v) -> onCancelClicked(v));
        buttonBar.setButtonPositiveOnClickListener((v) -> onConfirmClicked(model, v));

        // The positive button's label follows the title text, its enabled state follows
        // getPaginable, and the select state drives the tri-state box.
        model.getTitleText().observe(getViewLifecycleOwner(), buttonBar::setButtonPositive);
        model.getPaginable().observe(getViewLifecycleOwner(), (enabled) -> updatePositiveEnabled(enabled));

        model.getSelectState().observe(getViewLifecycleOwner(), (state) -> applyTriState(state));
    }

    /**
     * Used when a child profile is restricted, leaving only the list or empty state.
     */
    private void hideControls() {
        selectAllView.setVisibility(View.GONE);
        filterBar.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a sort type. Without a media type, the header reads blank, the
     * sort_header string and the sort name; with one, it reads the media name, "by" and the sort
     * name.
     */
    private void updateSortHeader(LibrarySection mediaType, LibrarySortType sortType) {
        if (sortType == null) return;

        if (mediaType == null) {
            filterBar.setSortText("",
                    getResources().getString(R.string.sort_header),
                    sortType.toString());
        }
        else {
            filterBar.setSortText(mediaType.toString(),
                    "by",
                    sortType.toString());
        }
    }

    /**
     * True only for a child profile while the model is not selecting a shelf; with no activity,
     * the profile counts as not a child.
     */
    private boolean isArchiveRestricted() {
        final boolean isChild = (getActivity() != null)?
                ProfileHelper.getInstance(getActivity().getContentResolver()).isChildProfile():
                false;
        final boolean selecting = (viewModel instanceof ManageContentViewModel)
                && !((ManageContentViewModel)viewModel).isSelectingShelf();
        return selecting && isChild;
    }

    /**
     * Unlike the archive check, selecting defaults to true for other view models. For an attached
     * child profile exactly one of the two checks is therefore true, so callers testing both
     * always treat a child profile as restricted.
     */
    private boolean isUnarchiveRestricted() {
        final boolean isChild = (getActivity() != null)?
                ProfileHelper.getInstance(getActivity().getContentResolver()).isChildProfile():
                false;
        final boolean selecting = (viewModel instanceof ManageContentViewModel)?
                ((ManageContentViewModel)viewModel).isSelectingShelf():
                true;
        return selecting && isChild;
    }

    /**
     * Picks the ALL_ITEMS rather than the ARCHIVE empty category; false for other view models.
     */
    private boolean isNotArchived() {
        if (!(viewModel instanceof ManageContentViewModel)) return false;
        return !((ManageContentViewModel)viewModel).isSelectingShelf();
    }

    /**
     * Compares the media type LiveData value, read with a null titles type, to MY_SHELVES; this
     * decides the titles type, the view type and the grid size.
     */
    private boolean isShelvesSelected() {
        return
                viewModel instanceof ManageContentViewModel
                && (viewModel.getMediaType(null).getValue() == LibrarySection.MY_SHELVES);
    }

    private void selectAllItems(View v) {
        viewModel.setAllSelected(true);
    }

    /**
     * Runs on each change-count update: rebuilds the header with the current selection, relays out
     * for the current media type, and enables select-all only when the adapter's content count is
     * above zero.
     */
    private void onCountChanged(Integer count) {
        if (recyclerView.getAdapter() instanceof ContentAdapter) {
            final ContentAdapter adapter = (ContentAdapter)recyclerView.getAdapter();
            // Update the header.
            adapter.updateHeader(
                    getHeaderLabel(),
                    viewModel.getSelection(),
                    getHeaderClickListener());
            final LibrarySection currentMedia = (LibrarySection)viewModel.getMediaType(null).getValue();
            rebuildLayout(currentMedia);
            selectAllBox.setEnabled(adapter.getContentCount() > 0);
            filterBar.setCount(adapter.getContentCount());
        }

        // Off EPD, a full refresh redraws the check marks after any change.
        if (recyclerView.getAdapter() != null && !EpdUtils.isEpd()) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Ignores null or false. Once finished, the activity always closes, but it sets RESULT_OK only
     * when the model supplies an intent.
     */
    private void finishIfDone(ManageContentViewModel model, Boolean finished) {
        if (finished != null && finished.booleanValue()
                && getActivity() != null) {
            final Intent intent = model.getIntent();
            if (intent != null) {
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            getActivity().finish();
        }
    }

    /**
     * Search uses SHELVES or the null default titles type, and null text is passed on as null.
     */
    private void onSearchTextChanged(ManageContentViewModel model, CharSequence str) {
        model.search(getContext(), getTitlesType(),
                (str == null)? null: str.toString());
    }

    /**
     * The box's checked state after the click is sent to the model. On EPD each ProductView on
     * screen is also checked or unchecked directly, because applyTriState does not refresh the
     * adapter there.
     */
    private void onSelectAllToggled(ManageContentViewModel model, View v) {
        boolean selectAll = selectAllBox.isChecked();
        model.selectAll(getActivity(), getTitlesType(), selectAll);
        if(EpdUtils.isEpd()) {
            // Apply the state to every visible product view.
            for(int index = 0; index < recyclerView.getChildCount(); index++) {
                final View child = recyclerView.getChildAt(index);
                if (child instanceof ProductView) {
                    ((ProductView)child).setChecked(selectAll);
                }
            }
        }
    }

    @Override
    protected void updateCursorView(@NonNull LibraryListView view,
            LibrarySection mediaType, LibrarySortType sortType) {
        // The list view is hidden before the base update runs.
        view.setVisible(false);
        super.updateCursorView(view, mediaType, sortType);
        // Disable select all when no item to select
        selectAllBox.setEnabled(!listState.isEmpty());

        // Restricted profiles lose the select-all row, filter bar and button bar even when items
        // are present.
        if (isArchiveRestricted() || isUnarchiveRestricted()) {
            hideControls();
        }
    }

    @Override
    protected void setMediaType(LibrarySection mediaType) {
        // With a single filter the media type is dropped, so the header shows the generic sort
        // label.
        final boolean showAll = (viewModel instanceof ManageContentViewModel)? ((ManageContentViewModel)viewModel).hasMultipleFilters(): true;
        mediaType = showAll? mediaType: null;
        updateSortHeader(mediaType,
                (LibrarySortType)(viewModel.getSortType(getTitlesType()).getValue()));
    }

    @Override
    protected void setSortType(LibrarySortType sortType) {
        // Same rule as setMediaType, but the media type comes from the model instead of the
        // caller.
        final boolean showAll = (viewModel instanceof ManageContentViewModel)? ((ManageContentViewModel)viewModel).hasMultipleFilters(): true;
        final LibrarySection mediaType = showAll? ((LibrarySection)viewModel.getMediaType(getTitlesType()).getValue()): null;
        updateSortHeader(mediaType, sortType);
    }

    @Override
    protected boolean isMediaTypeVisible(LibrarySection mediaType) {
        // Availability is checked against all titles, whatever the current titles type.
        return viewModel.isMediaTypeAvailable(mediaType, LibraryDataSource.TitlesType.ALL);
    }

    @Override
    protected LibraryListView wrapAdapter(LibraryListView listView) {
        // Rows become clickable only for a supported filter; multi-select models get the header
        // row layout.
        if (viewModel instanceof ManageContentViewModel) {
            if (!((ManageContentViewModel)viewModel).isUnsupportedFilter()) {
                listView.setClickable(true);
            }
        }
        if (hasSubHeader()) {
            listView.setLayoutRes(R.layout.shelf_manage_content_header_item);
        }
        return listView;
    }

    @IdRes
    @Override
    protected int getBaseLayoutId() {
        return R.id.manage_archive_base_layout;
    }

    @Override
    protected int adjustGridItemWidth(int itemWidth, boolean showTitle) {
        // On EPD the width shrinks by a dimension that depends on whether titles show; for example
        // 300 px minus an adjustment of 24 px yields 276 px.
        if (EpdUtils.isEpd()) {
            final Resources res = getResources();
            @DimenRes final int adjustId = showTitle?
                    R.dimen.manage_content_grid_item_adjust_width:
                    R.dimen.manage_content_grid_item_adjust_width_no_label;
            final int adjustedWidth = res.getDimensionPixelSize(adjustId);
            itemWidth -= adjustedWidth;
        }
        return itemWidth;
    }

    @Override
    protected View.OnClickListener getHeaderClickListener() {
        return (v) -> selectAllItems(v);
    }

    @Override
    protected Point computeItemCounts(LibraryViewType viewType, LibrarySection mediaType) {
        // Off EPD, shelves use the shelf grid size instead of the base computation.
        if (isShelvesSelected() && !EpdUtils.isEpd()) {
            return GridMetrics.getShelfGridSize(getContext());
        }
        else {
            return super.computeItemCounts(viewType, mediaType);
        }
    }

    @Override
    protected List<LibrarySection> getMediaTypeOptions() {
        // Cast of the LiveData value, which is null until the model has posted media types.
        return (List<LibrarySection>)viewModel.getMediaTypes().getValue();
    }

    @Override
    protected void showEmptyState() {
        // A restricted child profile gets a fixed not-allowed message with no icon or actions, and
        // the controls are hidden.
        if (isArchiveRestricted()) {
            emptyView.showMessage(-1, getString(R.string.child_profile_not_allowed_to_archive_title),
                    getString(R.string.child_profile_not_allowed_to_archive_message), null, null);
            hideControls();
        }
        else {
            emptyView.setCategory((isNotArchived()? EmptyStateView.EmptyCategory.ALL_ITEMS: EmptyStateView.EmptyCategory.ARCHIVE));
        }

        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected View.OnTouchListener getTouchListener() {
        // Casts without a check, so the fragment must be hosted by a ManageArchiveActivity.
        return ((ManageArchiveActivity)getActivity()).getNavigationHelper();
    }

    @Override
    protected boolean isListEmpty() {
        boolean isEmpty = false;

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A ContentAdapter with content returns false at once; otherwise the adapter's total item
        // count, which can differ from its content count, and the restriction checks decide.
        if (adapter instanceof ContentAdapter) {
            if ((((ContentAdapter)recyclerView.getAdapter()).getContentCount()) == 0) {
                if (((ContentAdapter)
                        recyclerView.getAdapter()).getCursor() instanceof WrappedCursorHolder) {
                    final WrappedCursorHolder holder = (WrappedCursorHolder)
                            ((ContentAdapter)
                            recyclerView.getAdapter()).getCursor();
                    if (holder.getWrappedCursor() != null) {
                    }
                }
            }
            else {
                return false;
            }
        }
        isEmpty = (adapter != null && adapter.getItemCount() == 0)
                || isArchiveRestricted()
                || isUnarchiveRestricted();

        return isEmpty;
    }

    @Override
    protected List<LibrarySortType> getSortTypeOptions() {
        // Null for other view models.
        if (viewModel instanceof ManageContentViewModel) {
            return ((ManageContentViewModel)viewModel).getSortList();
        }
        return null;
    }

    @Override
    protected LibraryDataSource.TitlesType getTitlesType() {
        // Null selects the data source's default titles type.
        if (isShelvesSelected()) {
            return LibraryDataSource.TitlesType.SHELVES;
        }
        return null;
    }

    @Override
    protected LibraryDataSource createViewModel() {
        // The factory is built from the fragment arguments, and the model is scoped to this
        // fragment.
        final ViewModelProvider.Factory factory =
                new ArchiveViewModelFactory(
                        getArguments());
        return new ViewModelProvider(this, factory).get(
                ManageContentViewModel.class);
    }

    @Override
    protected LibraryViewType getViewType() {
        // Shelves have no list-with-cover layout, so LIST maps to LIST_WITHOUT_COVER; other modes
        // pass through.
        if (isShelvesSelected()) {
            // No LIST support.
            final LibraryViewType viewType = (LibraryViewType)viewModel.getViewModes(getTitlesType()).getValue();
            return (viewType == LibraryViewType.LIST)?
                    LibraryViewType.LIST_WITHOUT_COVER:
                    viewType;
        }
        else {
            return super.getViewType();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewModel instanceof ManageContentViewModel) {
            final ManageContentViewModel model = (ManageContentViewModel)viewModel;
            // Both observers are attached before bindViewModel; the change count refreshes the
            // header and layout, and the finished flag closes the activity.
            model.getChangeCount().observe(getViewLifecycleOwner(), (count) -> onCountChanged(count));
            model.getFinished().observe(getViewLifecycleOwner(),(finished) -> finishIfDone(model, finished));
            if (model.canSelect()) {
                setAdjustWidthForLargeCover(true);
            }
            // When products are already loaded, the current view mode is applied again so they are
            // laid out in it.
            final TitlesResult result = (TitlesResult) model.getProducts(null).getValue();
            final long[] uids = result == null? null: result.getKeys();
            if (uids != null) {
                model.setViewMode((LibraryViewType) model.getViewModes(null).getValue(), null);
            }
        }
        // Must follow onCreateView, since binding uses the looked-up controls.
        bindViewModel();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before views are created so the base list starts in selection mode.
        listState.setSelectionMode(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (viewModel instanceof ManageContentViewModel) {
            final ManageContentViewModel model = (ManageContentViewModel)viewModel;
            // Only the shelf-content pick mode gets a search item. Expand and collapse are
            // forwarded to the search view, and returning true lets the item change state.
            if (model.getPickMode() == ManageIntentHelper.ActionType.SelectShelfContent) {
                inflater.inflate(R.menu.manage_shelf_content, menu);

                final MenuItem searchItem = menu.findItem(R.id.action_search);
                final ToolbarSearchView searchView = (ToolbarSearchView) searchItem.getActionView();
                if (searchView != null) {
                    searchView.setOnTextChangedListener((str) -> onSearchTextChanged(model, str));
                    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            searchView.onActionViewExpanded();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            searchView.onActionViewCollapsed();
                            return true;
                        }
                    });
                }
                else {
                    Log.e(TAG, "Can't find ToolbarSearchView");
                }
            }
        }
        // The base menu items are added after this fragment's.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must precede menu creation so onCreateOptionsMenu is called.
        setHasOptionsMenu(true);

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a root view the control fields stay null.
        if (rootView == null) return null;

        buttonBar = rootView.findViewById(R.id.button_bar);
        selectAllView = rootView.findViewById(R.id.select_all);
        selectAllBox = rootView.findViewById(R.id.tribox);
        extraInfoView = rootView.findViewById(R.id.extra_info);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Delivered only when the page is both shown and marked visible to the user.
        if (isVisible() && getUserVisibleHint()) {
            deliverToArchiveActivity();
        }
    }

    @Override
    protected boolean hasSubHeader() {
        if (viewModel instanceof ManageContentViewModel) {
            // Multi-select models show the header row, which uses the shelf header layout.
            return ((ManageContentViewModel)viewModel).isMultiSelect();
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Also delivered when a page becomes visible without a resume.
        if (isVisibleToUser) {
            deliverToArchiveActivity();
        }
    }
}
