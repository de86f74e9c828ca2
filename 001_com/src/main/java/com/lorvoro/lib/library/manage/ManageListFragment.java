/*
 * Shows the library list in multi-select manage mode on top of LibraryBaseFragment, driving it
 * from a ManageContentViewModel built from the fragment arguments. onCreateView looks up the
 * button bar, select-all row, tri-state box and extra-info text; onActivityCreated then observes
 * count and finish events and calls bindViewModel, which wires buttons and LiveData observers onto
 * those views, so the view lookup must come first. The positive button either asks for
 * confirmation of a mark action or applies the chosen profile and starts the action directly.
 * Shelf mode, when the view model's media type is MY_SHELVES, changes the titles type, grid counts
 * and list style. setPendingRefresh stores a flag that the next user-visible transition consumes
 * to reload products.
 */
package com.lorvoro.lib.library.manage;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import app.library.base.LibraryDataSource.TitlesType;
import app.library.base.LibraryListView;
import app.library.base.TitlesResult;
import app.model.KidsMode;
import app.model.ProfileHelper;

import com.lorvoro.app.lib.R;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.manage.ManageActions.ActionType;
import com.lorvoro.lib.library.view.ToolbarSearchView;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.view.NookButtonBar;
import com.lorvoro.view.DialogBuilder;
import com.lorvoro.view.NookInfoButtonBar;

import md.ContentAdapter;
import md.GridMetrics;


import java.util.List;

/**
 * The view fields stay null until onCreateView has run; needsReload is set from outside through
 * setPendingRefresh and cleared only by applyPendingUpdate.
 */
public class ManageListFragment extends LibraryBaseFragment {
    private NookButtonBar buttonBar;
    private View selectAllView;
    private TriBox triBox;
    private TextView extraInfoView;
    private boolean needsReload = false;

    /**
     * Only the two mark modes get a confirmation dialog, with a count-formatted message when more
     * than one item is selected and a singular message otherwise. Every other pick mode skips the
     * dialog and runs the same steps as confirmMarkAction. Returns early once the fragment is
     * detached, because the dialog needs a context.
     */
    private <T extends ManageContentViewModel> void showMarkConfirmDialog(T viewModel, View v) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (viewModel.getPickMode() == ActionType.SelectMarkAsCompleted ||
                viewModel.getPickMode() == ActionType.SelectMarkAsNotStarted) {
            DialogBuilder.Builder d = new DialogBuilder.Builder(getContext());
            if (viewModel.getPickMode() == ActionType.SelectMarkAsCompleted) {
                if (viewModel.getPageState().getSelectedCount() > 1) {
                    d.setTitle(R.string.mark_as_read)
                            .setMessageText(getString(R.string.mark_as_completed_confirm, viewModel.getPageState().getSelectedCount()));
                } else {
                    d.setTitle(R.string.mark_as_read)
                            .setMessageText(getString(R.string.mark_as_completed_confirm_1));
                }
            } else if (viewModel.getPickMode() == ActionType.SelectMarkAsNotStarted) {
                if (viewModel.getPageState().getSelectedCount() > 1) {
                    d.setTitle(R.string.mark_as_unread)
                            .setMessageText(getString(R.string.mark_as_unread_confirm, viewModel.getPageState().getSelectedCount()));
                } else {
                    d.setTitle(R.string.mark_as_unread)
                            .setMessageText(getString(R.string.mark_as_unread_confirm_1));
                }
            }

            d.setPositiveButton(R.string.btn_confirm, (dialog, which) -> confirmMarkAction(viewModel, dialog, which))
                    .setNegativeButton(R.string.cancel_label, ManageListFragment::cancelDialog);
            d.create().show();
        } else {
            // Reads the profile id from the fragment arguments, so arguments must have been set; a
            // missing key yields Long.MIN_VALUE, which is passed to applyProfile before the action
            // starts.
            long profile_id = getArguments().getLong("selected_profile_id", Long.MIN_VALUE);
            KidsMode.applyProfile(getActivity(), profile_id);
            viewModel.confirmAndStart(getActivity());
        }
    }

    /**
     * A null LiveData value is treated as disabled.
     */
    private void updatePositiveButton(Boolean enable) {
        buttonBar.setButtonPositiveEnabled(enable != null && enable);
    }

    /**
     * Redraws every row because a select-all or clear changes the checkbox shown on each item,
     * then mirrors the new state in the tri-state box if it exists.
     */
    private void updateTriBoxState(TriBox.CheckState state) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        if (triBox != null) {
            triBox.setState(state);
        }
    }

    private <T extends ManageContentViewModel> void onSelectAllClick(T viewModel, View view) {
        // Reads the box's checked state after the click has toggled it, so the view model selects
        // all when the box is now checked.
        viewModel.selectAll(getActivity(), getTitlesType(), triBox.isChecked());
    }

    /**
     * E-paper devices show the subtitle on the button bar when it is a NookInfoButtonBar; other
     * devices write it into the separate extra-info text view, which must then exist in the
     * layout.
     */
    private void showExtraInfo(String extraInfo) {
        if (EpdUtils.isEpdDevice()) {
            if (buttonBar instanceof NookInfoButtonBar) {
                ((NookInfoButtonBar) buttonBar).setExtraInfoButtonPositive(extraInfo);
            }
        } else {
            extraInfoView.setText(extraInfo);
        }
    }

    private void onBackClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Positive-button handler of the mark dialog; it repeats the no-dialog path of
     * showMarkConfirmDialog so both routes apply the profile before the action starts.
     */
    private void confirmMarkAction(ManageContentViewModel viewModel, DialogInterface d, int which) {
        long profile_id = getArguments().getLong("selected_profile_id", Long.MIN_VALUE);
        KidsMode.applyProfile(getActivity(), profile_id);
        viewModel.confirmAndStart(getActivity());
    }
    private static void cancelDialog(DialogInterface d, int i) {
        d.cancel();
    }

    /**
     * Handles the enable-sideloading button of the empty view. Under scoped storage without a
     * granted folder URI it only asks for folder access; otherwise, if sideloading is off, it
     * forces a sideload scan, records the setting as on, replaces the empty message and then
     * requests storage permission. When both checks pass nothing is done.
     */
    private void onSideloadClick(MediaType mediaType, View view) {
        if (ActivityHelper.usesScopedStorage() && !AppSettingsUtils.hasNookFolderUri(getContext())) {
            ActivityHelper.requestNookFolderAccess(getContext(),"launch_sideload");

        } else if (!AppSettingsUtils.isSideloadPermissionEnabled(getContext())) {
            Intent intent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
            ActivityHelper.sendBroadcast(getContext(), intent);
            AppSettingsUtils.setSideloadPermissionEnabled(getContext(), true);
            emptyView.setEmptyState(-1, null, getString(mediaType.getEmptyDeviceMsg()), null, null);
            requestSideloadPermission();
        }
    }

    /**
     * Runs only when setPendingRefresh(true) was called earlier. Reloads products, and when a
     * result with keys is already present reapplies the current view mode so the list is rebuilt
     * with it. The flag is cleared even when the view model is of another type, so a pending
     * reload is attempted at most once.
     */
    private void applyPendingUpdate() {
        if (!needsReload) {
            return;
        }

        LibraryDataSource viewModel = this.viewModel;
        if (viewModel instanceof ManageContentViewModel) {
            ((ManageContentViewModel) viewModel).loadProducts(getActivity(), true);
            TitlesResult result = viewModel.getProducts(null).getValue();

            if ((result == null ? null : result.getKeys()) != null) {
                LibraryViewType viewType = viewModel.getViewModes(null).getValue();
                viewModel.setViewMode(viewType, null);
            }
        }

        needsReload = false;
    }

    /**
     * Hands this fragment's view model to the host activity so the activity acts on the same
     * selection the visible page shows.
     */
    private void syncActivityState() {
        if (getActivity() instanceof ManageContentActivity && viewModel instanceof ManageContentViewModel) {
            ((ManageContentActivity) getActivity()).setViewModel((ManageContentViewModel) viewModel);
        }
    }

    /**
     * Must run after onCreateView has filled the view fields. The select-all row and subtitle
     * appear only for sortable view models. Observers use the view lifecycle owner so they are
     * removed when the view is destroyed and not duplicated when it is recreated.
     */
    private void bindViewModel() {
        LibraryDataSource viewModel = this.viewModel;

        if (viewModel instanceof ManageContentViewModel) {
            ManageContentViewModel manageViewModel = (ManageContentViewModel) viewModel;

            if (manageViewModel.isSortable()) {
                selectAllView.setVisibility(View.VISIBLE);
                triBox.setOnClickListener(v -> this.onSelectAllClick(manageViewModel, v));
                manageViewModel.getSubtitleText().observe(getViewLifecycleOwner(), this::showExtraInfo);
            }

            buttonBar.setVisibility(View.VISIBLE);
            buttonBar.setButtonNegative(R.string.cancel_label);
            buttonBar.setButtonNegativeOnClickListener(this::onBackClick);
            buttonBar.setButtonPositiveOnClickListener(
                    v -> showMarkConfirmDialog(manageViewModel, v));

            manageViewModel.getTitleText().observe(getViewLifecycleOwner(), buttonBar::setButtonPositive);
            manageViewModel.getPaginable().observe(getViewLifecycleOwner(), this::updatePositiveButton);
            manageViewModel.getSelectState().observe(getViewLifecycleOwner(), this::updateTriBoxState);
        }
    }

    /**
     * A null sort leaves the header untouched. Without a media filter the header reads as the
     * localized sort heading followed by the sort; with one it reads, for example, the media type,
     * "by", then the sort.
     */
    private void updateHeaderTitle(MediaType mediaFilter, LibrarySortType sort) {
        if (sort == null) {
            return;
        }

        if (mediaFilter == null) {
            filterBar.setHeaderText(
                    /* left */ "",
                    /* middle */ getResources().getString(R.string.sort_header),
                    /* right */ sort.toString(),
                    true);
        } else {
            filterBar.setHeaderText(
                    /* left */ mediaFilter.toString(),
                    /* middle */ "by",
                    /* right */ sort.toString(),
                    true);
        }
    }

    /**
     * Applies only when the current media type is DOCS. The internal folder permission is
     * requested first; the SD card folder permission is requested only when the internal one is
     * not needed.
     */
    private void requestSideloadPermission() {
        Context context = getContext();
        if (context == null
                || viewModel.getMediaType(getTitlesType()).getValue() != MediaType.DOCS) {
            return;
        }
        if (AppSettingsUtils.needsNookFolderPermission(context)) {
            ActivityHelper.requestNookFolderPermission(context, false, "launch_sideload");
        } else if (AppSettingsUtils.needsSdCardNookFolderPermission(
                context, LaunchUtils.getMountedVolumeName())) {
            ActivityHelper.requestSdCardNookFolderPermission(context, false, "launch_sideload");
        }
    }

    /**
     * Shelf mode needs both a ManageContentViewModel and the MY_SHELVES media type; getTitlesType,
     * computeItemCounts and getViewType all branch on it.
     */
    private boolean isShelfMode() {
        LibraryDataSource viewModel = this.viewModel;
        return viewModel instanceof ManageContentViewModel
            && viewModel.getMediaType(null).getValue() == MediaType.MY_SHELVES;
    }

    private void selectAllItems(View view) {
        viewModel.setAllSelected(true);
    }

    /**
     * Reacts to selection-count changes by refreshing the adapter with the current selection and
     * rebuilding the layout. The select-all box is enabled only while there is at least one data
     * row, and the filter bar shows the data count. Nothing happens if the adapter is not a
     * ContentAdapter.
     */
    private void onItemCountChanged(Integer count) {
        if (recyclerView.getAdapter() instanceof ContentAdapter) {
            ContentAdapter ca = (ContentAdapter) recyclerView.getAdapter();
            ca.refresh(getDisplayOptions(), viewModel.getSelection(), getHeaderClickListener());
            rebuildLayout(viewModel.getMediaType(null).getValue());
            triBox.setEnabled(ca.getDataCount() > 0);
            filterBar.setCount(ca.getDataCount());
        }
    }

    /**
     * Ignores null and false. When finishing, the view model's intent, if any, becomes an OK
     * result for the caller before the activity closes.
     */
    private void onFinishRequested(ManageContentViewModel viewModel, Boolean checkValue) {
        if (checkValue == null || checkValue == false) {
            return;
        }

        if (getActivity() != null) {
            // Set intent result if one is available
            Intent result = viewModel.getIntent();
            if (result != null) {
                getActivity().setResult(Activity.RESULT_OK, result);
            }

            getActivity().finish();
        }
    }

    /**
     * A cleared search field is passed on as a null query rather than an empty string.
     */
    private void onSearchTextChanged(ManageContentViewModel viewModel, CharSequence newText) {
        viewModel.search(getContext(), getTitlesType(),
                newText == null ? null : newText.toString());
    }

    /**
     * Hides the list before the base class reloads it, and disables select-all while the
     * controller is busy so a selection cannot start mid-load.
     */
    @Override
    protected void updateCursorView(LibraryListView libraryList, MediaType mediaFilter, LibrarySortType sort) {
        libraryList.setVisible(false);
        super.updateCursorView(libraryList, mediaFilter, sort);
        triBox.setEnabled(!controller.isBusy());
    }

    /**
     * View models with a single filter drop the media filter, so the header shows the sort-only
     * form described in updateHeaderTitle.
     */
    @Override
    protected void setMediaType(MediaType mediaFilter) {
        LibraryDataSource viewModel = this.viewModel;

        if (viewModel instanceof ManageContentViewModel &&
                !((ManageContentViewModel) viewModel).hasMultipleFilters()) {
            mediaFilter = null;
        }

        updateHeaderTitle(
                mediaFilter,
                this.viewModel.getSortType(getTitlesType()).getValue());
    }

    /**
     * Applies the same single-filter rule as setMediaType so both header paths render the same
     * text.
     */
    @Override
    protected void setSortType(LibrarySortType sort) {
        LibraryDataSource viewModel = this.viewModel;

        updateHeaderTitle(
                viewModel instanceof ManageContentViewModel &&
                        !((ManageContentViewModel) viewModel).hasMultipleFilters()
                        ? null : this.viewModel.getMediaType(getTitlesType()).getValue(),
                sort);
    }

    /**
     * Only records the request; applyPendingUpdate performs the reload the next time the fragment
     * becomes visible to the user.
     */
    public void setPendingRefresh(boolean needsUpdate) {
        needsReload = needsUpdate;
    }

    @Override
    protected boolean isMediaTypeVisible(MediaType mediaType) {
        // Checks availability against TitlesType.ALL whatever titles type this page uses.
        return viewModel.isMediaTypeAvailable(mediaType, TitlesType.ALL);
    }

    /**
     * Rows are always selectable here, but clickable only when the filter is supported. Pages that
     * allow search use the shelf header row layout.
     */
    @Override
    protected LibraryListView wrapAdapter(LibraryListView adapter) {
        adapter.setSelectable(true);
    
        LibraryDataSource viewModel = this.viewModel;
        if (viewModel instanceof ManageContentViewModel &&
                !((ManageContentViewModel) viewModel).isUnsupportedFilter()) {
            adapter.setClickable(true);
        }
        if (hasSubHeader()) {
            adapter.setLayoutRes(R.layout.shelf_manage_content_header_item);
        }

        return adapter;
    }

    @Override
    @IdRes
    protected int getBaseLayoutId() {
        return R.id.manage_base_layout;
    }

    /**
     * On e-paper devices the grid cell is narrowed by a dimension that depends on whether the item
     * has a label; other devices keep the width passed in.
     */
    @Override
    protected int adjustGridItemWidth(int itemWidth, boolean hasLabel) {
        if (EpdUtils.isEpdDevice()) {
            return itemWidth
                    - getResources().getDimensionPixelSize(hasLabel ?
                        R.dimen.manage_content_grid_item_adjust_width :
                        R.dimen.manage_content_grid_item_adjust_width_no_label);
        } else {
            return itemWidth;
        }
    }

    @Override
    protected View.OnClickListener getHeaderClickListener() {
        return this::selectAllItems;
    }

    /**
     * Shelf mode on non-e-paper devices uses the shelf grid counts instead of the base class
     * computation.
     */
    @Override
    protected Point computeItemCounts(LibraryViewType viewType, MediaType mediaType) {
        if (isShelfMode() && !EpdUtils.isEpdDevice()) {
            return GridMetrics.getShelfItemCounts(getContext());
        }
        return super.computeItemCounts(viewType, mediaType);
    }

    @Override
    protected List<MediaType> getMediaTypeOptions() {
        LibraryDataSource viewModel = this.viewModel;
        // Casts the LiveData value to a list of media types, so the view model must publish that
        // type; a missing value comes back as null.
        return (List<MediaType>) viewModel.getMediaTypes().getValue();
    }

    /**
     * First shows the generic bulk-empty message so the view is not blank when the media filter is
     * null or a type without its own case. ALL then shows a kids message when a kids profile lacks
     * the book entitlement, or, for a ManageContentViewModel, the no-download message with an icon
     * in remove-product mode and the view model's own message otherwise. DOCS chooses between the
     * kids no-sideload text, an enable-sideloading action when read storage permission is missing,
     * and the media type's empty message.
     */
    @Override
    protected void showEmptyState() {
        emptyView.setEmptyState(-1, null,
                getString(R.string.bulk_empty_view_message), null, null);
        emptyView.setVisibility(View.VISIBLE);

        ContentResolver resolver = getContext().getContentResolver();
        ProfileHelper.AccountState state = ProfileHelper.getCurrentProfile(resolver);
        ProfileHelper.FeatureFlags flags = ProfileHelper.getFeatureFlags(
                getContext(), state.profileId);
        MediaType mediaFilter = viewModel.getMediaType(getTitlesType()).getValue();
        if (mediaFilter == null) {
            return;
        }

        switch (mediaFilter) {
            case ALL:
                if (state.isKidsProfile() && !flags.hasEntitlement("entitleBooks")) {
                    emptyView.setEmptyState(-1, null,
                            getString(R.string.empty_state_desc_all_items_for_kids, state.getProfileName()), null, null);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    LibraryDataSource viewModel = this.viewModel;
                    if (viewModel instanceof ManageContentViewModel) {
                        if (((ManageContentViewModel) viewModel).getPickMode() == ActionType.SelectRemoveProduct) {
                            emptyView.setEmptyState(R.drawable.bn_lib_all_titles, null,
                                    getString(R.string.empty_device_no_title_download), null, null);
                        } else {
                            emptyView.setEmptyState(-1, null,
                                    ((ManageContentViewModel) this.viewModel).getEmptyMessage(), null, null);
                        }
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case DOCS:
                Log.d("LibraryBaseFragment", "setupEmptyView --> Permission Enable: " + AppSettingsUtils.isPermissionMissing(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) +
                        " StorageUriRequested: " + AppSettingsUtils.hasNookFolderUri(getContext())
                        + " isSideloadPermissionEnable: " + AppSettingsUtils.isSideloadPermissionEnabled(getContext()));
                // Kids profiles without the sideload entitlement get their own message.
                if ((state.isKidsProfile() && !flags.hasEntitlement("viewSideloaded"))) {
                    emptyView.setEmptyState(-1, null,
                            getString(R.string.empty_device_files_sideloading_disabled_kids, state.getProfileName()),
                            null, null);
                } else if (AppSettingsUtils.isPermissionMissing(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    emptyView.setEmptyState(-1, null,
                            getString(R.string.empty_device_files_sideloading_disabled),
                            getString(R.string.action_enable_sideloading),
                            v -> onSideloadClick(mediaFilter, v));
                } else {
                    emptyView.setEmptyState(-1, null,
                            getString(mediaFilter.getEmptyDeviceMsg()),
                            null, null);

                }
                // Keeps the list visible on a white background when the base class still reports
                // rows, so the message does not cover existing items.
                if (!super.isListEmpty()) {
                    recyclerView.setBackgroundResource(R.color.solid_white);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected View.OnTouchListener getTouchListener() {
        // Assumes the host is a ManageContentActivity and takes its overscroll handler.
        return ((ManageContentActivity)getActivity()).getOverscrollTouchListener();
    }

    /**
     * Whether the list is empty.
     *
     * @return true if the list view is empty.
     */
    @Override
    protected boolean isListEmpty() {
        // With a ContentAdapter the list is empty only when it has no data rows and no adapter
        // items. Otherwise, after the base check, a list also counts as empty when its single item
        // is its only content row, or when a DOCS list's single item is its header. For example, a
        // DOCS adapter with item count 1 and header count 1 returns true.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (recyclerView.getAdapter() instanceof ContentAdapter) {
            if (((ContentAdapter) recyclerView.getAdapter()).getDataCount() != 0) {
                return false;
            }

            // Only accesses the wrapped cursor; the result is not used.
            if (((ContentAdapter) recyclerView.getAdapter()).getCursor() instanceof WrappedCursorHolder) {
                (
                            (WrappedCursorHolder) ((ContentAdapter) recyclerView.getAdapter()).getCursor()
                        ).getWrappedCursor();
            }
            return adapter != null && adapter.getItemCount() == 0;
        }

        if (super.isListEmpty()) {
            return true;
        }
        MediaType mediaFilter = viewModel.getMediaType(getTitlesType()).getValue();
        LibraryListView listView = adapter instanceof LibraryListView
                ? (LibraryListView) adapter : null;

        return (listView != null && listView.getContentCount() == 1 &&
                adapter != null && adapter.getItemCount() == 1) ||
                (mediaFilter == MediaType.DOCS &&
                        adapter != null && adapter.getItemCount() == 1 &&
                        listView != null && listView.getHeaderCount() == 1);
    }

    @Override
    protected List<LibrarySortType> getSortTypeOptions() {
        LibraryDataSource viewModel = this.viewModel;

        if (viewModel instanceof ManageContentViewModel) {
            return ((ManageContentViewModel) viewModel).getSortList();
        }

        // Returns null for any view model other than ManageContentViewModel.
        return null;
    }

    /**
     * SHELVES in shelf mode; otherwise null, which is passed as-is to the view model's
     * per-titles-type getters.
     */
    @Override
    protected TitlesType getTitlesType() {
        if (isShelfMode()) {
            return TitlesType.SHELVES;
        }
        return null;
    }

    @Override
    protected LibraryDataSource createViewModel() {
        ArchiveViewModelFactory factory = new ArchiveViewModelFactory(getArguments());
        return new ViewModelProvider(this, factory).get(ManageContentViewModel.class);
    }

    @Override
    protected LibraryViewType getViewType() {
        // In shelf mode the plain LIST style becomes LIST_WITHOUT_COVER; grid styles pass through
        // unchanged.
        if (isShelfMode()) {
            LibraryViewType viewType = viewModel.getViewModes(getTitlesType()).getValue();
            if (viewType == LibraryViewType.LIST) {
                viewType = LibraryViewType.LIST_WITHOUT_COVER;
            }
            return viewType;
        }

        return super.getViewType();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Observers are registered after the base class has created the view model and view. If
        // products were already loaded, for example after a configuration change, the stored view
        // mode is reapplied so the list matches it. bindViewModel runs last because it depends on
        // the view fields and view model being ready.
        super.onActivityCreated(savedInstanceState);

        LibraryDataSource viewModel = this.viewModel;
        if (viewModel instanceof ManageContentViewModel) {
            ManageContentViewModel manageViewModel = (ManageContentViewModel) viewModel;

            manageViewModel.getChangeCount().observe(getViewLifecycleOwner(), this::onItemCountChanged);
            manageViewModel.getFinished().observe(getViewLifecycleOwner(),
                    (checkValue) -> onFinishRequested(manageViewModel, checkValue));

            if (manageViewModel.canSelect()) {
                setAdjustWidthForLargeCover(true);
            }

            TitlesResult result = manageViewModel.getProducts(null).getValue();

            if ((result == null ? null : result.getKeys()) != null) {
                LibraryViewType viewType = manageViewModel.getViewModes(null).getValue();
                manageViewModel.setViewMode(viewType, null);
            }
        }

        bindViewModel();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switches the shared controller into manage mode right after the base class creates it,
        // before any view is built.
        controller.setManageMode(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        LibraryDataSource viewModel = this.viewModel;
        if (viewModel instanceof ManageContentViewModel) {
            ManageContentViewModel manageViewModel = (ManageContentViewModel) viewModel;
            if (manageViewModel.getPickMode() == ActionType.SelectShelfContent) {
                inflater.inflate(R.layout.manage_shelf_content, menu);

                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                ToolbarSearchView searchView = (ToolbarSearchView) searchMenuItem.getActionView();

                if (searchView != null) {
                    searchView.setOnTextChangedListener(
                            (newText) -> onSearchTextChanged(manageViewModel, newText));
                    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            searchView.onActionViewCollapsed();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            searchView.onActionViewExpanded();
                            return true;
                        }
                    });
                } else {
                    Log.e("LibraryBaseFragment", "Can't find ToolbarSearchView");
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Enables the options menu before building the view so onCreateOptionsMenu is called. A
        // null base view is returned unchanged and the fields stay null.
        setHasOptionsMenu(true);

        View base = super.onCreateView(inflater, container, savedInstanceState);
        if (base == null) {
            return null;
        }

        buttonBar = base.findViewById(R.id.button_bar);
        selectAllView = base.findViewById(R.id.select_all);
        triBox = base.findViewById(R.id.tribox);
        extraInfoView = base.findViewById(R.id.extra_info);

        return base;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncs the activity only when this page is both shown and marked user-visible, matching
        // the visible-hint path.
        if (isVisible() && getUserVisibleHint()) {
            syncActivityState();
        }
    }

    @Override
    protected boolean hasSubHeader() {
        LibraryDataSource viewModel = this.viewModel;
        return (viewModel instanceof ManageContentViewModel) && ((ManageContentViewModel) viewModel).isSearchAllowed();
    }

    @Override
    protected boolean hasMarkVisibleText() {
        // Assumes the view model is a ManageContentViewModel, unlike the other overrides that
        // check the type first.
        return ((ManageContentViewModel) viewModel).isSpecialSource();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Syncs the activity before applying the pending reload, so the activity already points at
        // this view model when products are reloaded.
        if (isVisibleToUser) {
            syncActivityState();
            applyPendingUpdate();
        }
    }
}
